/*
 * Settings screen built from R.xml.preferences that keeps its summaries in step with the stored
 * values. onCreate disables overAllTotal when the ttPointe extra is set, and names its current
 * user from ttPointePar. updateSummaries then runs on create, on resume, and after every
 * shared-preference change while the screen is in front, because the listener is registered in
 * onResume and removed in onPause.
 */
package com.melsatro.calc1.main;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;

import com.melsatro.calc1.free.R;

@SuppressWarnings("deprecation")
public class Preference extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);
		// The launching intent must carry extras, because the lookups below read the bundle
		// directly.
		Bundle extras = getIntent().getExtras();
		
		//overAllTotal grise s'il est deja utilise
		if (extras.getBoolean("ttPointe")){
			//noinspection deprecation
			getPreferenceScreen().findPreference("overAllTotal").setEnabled(false);
			getPreferenceScreen().findPreference("overAllTotal").setSummary(getString(R.string.usedBy_menu)+" ["+extras.getString("ttPointePar")+"]");
		}else{
			//noinspection deprecation
			getPreferenceScreen().findPreference("overAllTotal").setEnabled(true);
		}
		
		updateSummaries();
	}
	
	public void updateSummaries(){
		//amélioration affichage du nombre de décimales sélectionné
		ListPreference decimalsPref=(ListPreference) findPreference("nbDecPref");
		// The decimal count shown is the stored value's length minus one: a four-character value
		// shows 3.
		decimalsPref.setSummary(getString(R.string.numberDecDisp_menu)+" ("+Integer.toString(decimalsPref.getValue().length()-1)+") ");
		
		ListPreference formatPref=(ListPreference) findPreference("formatNombre");
		// The format summary shows the label of the selected entry rather than its stored value.
		formatPref.setSummary(formatPref.getEntry().toString());

		//desactive les options qui ne correspondent pas a l'achat
		if(!AppSettings.inAppPurchasesList.contains("edit_calculus")
				& !AppSettings.isPackageInstalled("com.melsatro.givingchange",getBaseContext())){
			CheckBoxPreference cbp=(CheckBoxPreference) findPreference("runDirect");
	        cbp.setEnabled(false); 
	        cbp.setSummary(getString(R.string.reservedPaid_dialog));
		}
	}	
	
	//touche volume haut
	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
		switch(keycode) {
		
		case KeyEvent.KEYCODE_VOLUME_UP:
			// Volume up closes the screen only when undoWithVolume is set; returning false lets
			// the system handle the key otherwise.
			if(AppSettings.undoWithVolume){
				this.finish();
				return true;
			}else{
				return false;
			}
		default:
	            return super.onKeyDown(keycode, e);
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
