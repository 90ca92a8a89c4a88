/*
 * Robolectric tests that write the default SharedPreferences, build an AppSettings on the test
 * application, and then read the static fields it fills. load commits the language, number format
 * and decimals values before it constructs AppSettings, because loadPreferences reads them from
 * the stored preferences. The second test round-trips clientId through buildVariables and
 * parseVariables.
 */
package com.melsatro.calc1.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

	private AppSettings load(String numberFormat, String decimals) {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
		editor.putString("langageSystem", Locale.getDefault().toString());
		editor.putString("formatNombre", numberFormat).putString("nbDecPref", decimals).commit();
		AppSettings settings = new AppSettings(app);
		settings.loadPreferences();
		return settings;
	}

	@Test
	public void theAppStartsWithItsManifestAndLoadsTheSettingsFromItsResources() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof DefAnalytics);
		// The format string holds the grouping separator first and the decimal separator second: "
		// ," gives a space for grouping and a comma for decimals.
		load(" ,", "0.0");
		assertEquals(" ", AppSettings.groupingSeparator);
		assertEquals(",", AppSettings.decimalSeparator);
		// A stored "0.0" is rewritten to two decimals.
		assertEquals(".00", AppSettings.decimalPref);
		assertEquals(".00", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("nbDecPref", ""));
	}

	@Test
	public void theQuoteKeepsItsLinkedContactAcrossARestart() {
		AppSettings.clientId = "42";
		String saved = AppSettings.buildVariables();
		// Clearing clientId before parsing proves that the value comes back from the saved string
		// and is not a leftover in the field.
		AppSettings.clientId = "";
		AppSettings.parseVariables(saved);
		assertEquals("42", AppSettings.clientId);
	}
}
