/*
 * General settings screen built from R.xml.preferencesgenerales. It locks runDirect with the same
 * purchase check as the other preference screen. It repeats that check on create, on resume, and
 * on every preference change while the listener is registered between onResume and onPause.
 */
package com.melsatro.calc1.main;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;

import com.melsatro.calc1.free.R;

@SuppressWarnings("deprecation")
public class PreferenceGenerale extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferencesgenerales);
		getIntent().getExtras();
		
		updateSummaries();
	}
	
	public void updateSummaries(){
		//desactive les options qui ne correspondent pas a l'achat
		if(!AppSettings.inAppPurchasesList.contains("edit_calculus")
				& !AppSettings.isPackageInstalled("com.melsatro.givingchange",getBaseContext())){

			CheckBoxPreference cbp2=(CheckBoxPreference) findPreference("runDirect");
	        cbp2.setEnabled(false);
	        cbp2.setSummary(getString(R.string.reservedPaid_dialog));
		}
	}	
	
	@Override
	protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
	
	@Override
	protected void onResume(){
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        updateSummaries();
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		updateSummaries();
	}	
}
