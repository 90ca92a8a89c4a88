/*
 * Robolectric tests of the discount and tax entry screen SaisieRemTva, of the Preference and
 * PreferenceGenerale screens, and of how Calc shows settings and tax lines coming back from them.
 * Activities are built with intents that carry the same extras Calc sends, then driven by typing,
 * clicks and dialogs. Results are read back from the result intent, the views and Calc's list. The
 * tests share state through the default shared preferences and static AppSettings members: setUp
 * seeds the system language before loadPreferences, and one test sets undoWithVolume directly.
 */
package com.melsatro.calc1.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melsatro.calc1.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() {
		// Same language as the system, so loadPreferences does not import the starter calculations.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("langageSystem", Locale.getDefault().toString()).commit();
		// This runs after the commit so that loadPreferences reads the seeded language rather than
		// an empty value.
		new AppSettings(RuntimeEnvironment.getApplication()).loadPreferences();
	}

	/**
	 * The total arrives as a string in the "tot" extra, which is the extra Calc's own intent
	 * carries in the last test.
	 */
	private SaisieRemTva openTaxScreen(String total) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SaisieRemTva.class).putExtra("tot", total);
		// setup() takes the activity through create, start and resume, so its views and listeners
		// are live before anything is typed.
		SaisieRemTva a = Robolectric.buildActivity(SaisieRemTva.class, intent).setup().get();
		// Robolectric's getCurrentFocus only reports what the test sets.
		shadowOf(a).setCurrentFocus(a.getWindow().getDecorView().findFocus());
		return a;
	}

	/**
	 * This works for EditText fields too, because they are TextViews; it returns the displayed
	 * text, formatting included.
	 */
	private String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * setText alone is enough: the recomputed amounts and the refusals asserted below follow from
	 * the text change, with no key events.
	 */
	private void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/**
	 * The click goes to the first child of the LA_TotOk container rather than to the container
	 * itself.
	 */
	private Intent clickOk(SaisieRemTva a) {
		((ViewGroup) a.findViewById(R.id.LA_TotOk)).getChildAt(0).performClick();
		// Callers rely on these checks, so the returned extras always come from an accepted
		// result.
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		return shadowOf(a).getResultIntent();
	}

	/**
	 * Worked through: 200 less 10% is 200 - 20 = 180; 20% tax on 180 is 36, giving 216; 216 less
	 * the 50 already paid leaves 166 due.
	 */
	@Test
	public void discountTaxAndPaymentOnATotalComeBackAsTheResult() {
		SaisieRemTva a = openTaxScreen("200");
		type(a, R.id.ED_PourcenRem, "10");
		type(a, R.id.ED_PourcenTva, "20");
		type(a, R.id.ED_MtPaiements, "50");
		assertEquals("Discount 10%", text(a, R.id.TV_LibPourcenRemise));
		assertEquals("-20.00", text(a, R.id.TV_PourcenRemise));
		assertEquals("180.00", text(a, R.id.TV_TotalApresRemise));
		assertEquals("Tax 20%", text(a, R.id.TV_LibTva));
		assertEquals("36.00", text(a, R.id.TV_Tva));
		assertEquals("216.00", text(a, R.id.TV_Ttc));
		assertEquals("166.00", text(a, R.id.TV_MtDu));
		Intent result = clickOk(a);
		// The µ-separated fields hold the discount percent, tax percent and payment in that order,
		// between an empty first field and the trailing "0" and " Fin".
		assertEquals("\u00b510\u00b520\u00b550\u00b50\u00b5 Fin", result.getStringExtra("Result"));
		assertEquals("20", result.getStringExtra("pourcenTva"));
		// Labels come back as key;text pairs, each ended by µ, with the tax percent added as its
		// own pair.
		assertTrue(result.getStringExtra("libelleSaisieAuto").endsWith("libMtDu;Amount due\u00b5pourcenTva;20\u00b5"));
	}

	@Test
	public void tooLargeOrTooPreciseEntriesAreRefused() {
		SaisieRemTva a = openTaxScreen("100");
		// The valid "5" is typed first so that there is a previous value for the refused entry to
		// fall back to.
		type(a, R.id.ED_MtRem, "5");
		// The eleven-digit amount is refused with a toast, and the field goes back to its previous
		// "5".
		type(a, R.id.ED_MtRem, "99999999999");
		assertEquals("Value too large", ShadowToast.getTextOfLatestToast());
		assertEquals("5", text(a, R.id.ED_MtRem));
		type(a, R.id.ED_PourcenTva, "5.5");
		// Seven decimals are also refused, but no toast is checked; only the kept "5.5" is
		// asserted.
		type(a, R.id.ED_PourcenTva, "5.1234567");
		assertEquals("5.5", text(a, R.id.ED_PourcenTva));
	}

	@Test
	public void anEditedLabelIsReturnedUnderItsKeyAndAnEmptyOneFallsBackToTheDefault() {
		SaisieRemTva a = openTaxScreen("100");
		editLabel(a, R.id.TV_LibTotHt, "Grand total");
		assertEquals("Grand total", text(a, R.id.TV_LibTotHt));
		// buildLibelles already reflects the edit before OK is pressed, with TV_LibTotHt stored
		// under the key libTotalSansRemiseSansTva.
		assertTrue(AppSettings.buildLibelles().startsWith("libTotalSansRemiseSansTva;Grand total\u00b5"));
		// An empty label is not kept as written: the default "Total" is shown and returned
		// instead.
		editLabel(a, R.id.TV_LibTotHt, "");
		assertEquals("Total", text(a, R.id.TV_LibTotHt));
		assertTrue(clickOk(a).getStringExtra("libelleSaisieAuto").startsWith("libTotalSansRemiseSansTva;Total\u00b5"));
	}

	private void editLabel(SaisieRemTva a, int id, String label) {
		a.findViewById(id).performClick();
		// Clicking a label opens an AlertDialog whose ED_modifLibelleDefaut field holds the new
		// text.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.ED_modifLibelleDefaut)).setText(label);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the positive button, so the label is
		// updated before the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void aRoundedTotalBecomesAnExtraDiscount() {
		SaisieRemTva a = openTaxScreen("123.45");
		a.findViewById(R.id.TV_TotHt).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// For 123.45, four choices are offered; the one at index 3 is 120.00.
		assertEquals(4, dialog.getListView().getAdapter().getCount());
		assertEquals("120.00", dialog.getListView().getAdapter().getItem(3));
		shadowOf(dialog).clickOnItem(3);
		assertEquals("120.00", text(a, R.id.TV_TotalApresRemise));
		// The first field now holds 3.45, which is 123.45 - 120.00: the rounding is returned as a
		// discount amount, and the percent and payment fields stay empty.
		assertEquals("3.45\u00b5\u00b5\u00b5\u00b50\u00b5 Fin", clickOk(a).getStringExtra("Result"));
	}

	@Test
	public void preferenceScreenShowsTheSettingsAndKeepsPaidOptionsLocked() {
		// With ttPointe true and ttPointePar "L3", the overall total option is locked and its
		// summary names that row.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Preference.class)
				.putExtra("ttPointe", true).putExtra("ttPointePar", "L3");
		Preference p = Robolectric.buildActivity(Preference.class, intent).setup().get();
		android.preference.Preference overall = p.findPreference("overAllTotal");
		assertFalse(overall.isEnabled());
		assertEquals("Used by the row [L3]", overall.getSummary());
		assertFalse(p.findPreference("runDirect").isEnabled());
		assertEquals("System format", p.findPreference("formatNombre").getSummary());
		ListPreference decimals = (ListPreference) p.findPreference("nbDecPref");
		// The summary counts the decimals of the value: ".000" has three digits after the point,
		// so it shows 3 once set.
		assertEquals("Number of decimals displayed (2) ", decimals.getSummary());
		decimals.setValue(".000");
		assertEquals("Number of decimals displayed (3) ", decimals.getSummary());

		// The general preferences are reached through the intent attached to that preference, and
		// this checks that it targets PreferenceGenerale.
		Intent general = p.findPreference("preferencesGenerales").getIntent();
		PreferenceGenerale g = Robolectric.buildActivity(PreferenceGenerale.class, general).setup().get();
		assertFalse(g.findPreference("runDirect").isEnabled());
		assertEquals("com.melsatro.calc1.main.PreferenceGenerale", general.getComponent().getClassName());
	}

	@Test
	public void volumeUpClosesThePreferenceScreenOnlyWhenUndoWithVolumeIsSet() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Preference.class);
		intent.putExtra("ttPointe", false);
		Preference p = Robolectric.buildActivity(Preference.class, intent).setup().get();
		// With ttPointe false, the overall total option stays enabled, unlike the previous test.
		assertTrue(p.findPreference("overAllTotal").isEnabled());
		// A null event is passed; the handler decides on the key code alone. While undoWithVolume
		// is off, it leaves the key unhandled.
		assertFalse(p.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
		// This is a static field, set directly without going through the preferences.
		AppSettings.undoWithVolume = true;
		assertTrue(p.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
		assertTrue(p.isFinishing());
	}

	/**
	 * These are the extras a new, empty calculation is opened with.
	 */
	private Calc startCalc() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Calc.class).putExtra("Formules", "New")
				.putExtra("Titre", "").putExtra("prefsCalcul", "").putExtra("Id", 0).putExtra("str5", "")
				.putExtra("str4", "").putExtra("posDsListFormule", 0);
		Calc calc = Robolectric.buildActivity(Calc.class, intent).setup().get();
		// Idling for a second lets delayed posts from Calc's start run before the test reads its
		// views.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return calc;
	}

	@Test
	public void settingsChangedInPreferenceShowInCalcOnReturn() {
		Calc calc = startCalc();
		shadowOf(calc).clickMenuItem(R.id.preferences);
		ShadowActivity.IntentForResult started = shadowOf(calc).getNextStartedActivityForResult();
		assertEquals(Preference.class.getName(), started.intent.getComponent().getClassName());
		// Preferences are started for result with request code 2, and that code is what Calc
		// reacts to on return.
		assertEquals(2, started.requestCode);
		// The settings are written directly into the preferences, standing for what the user would
		// change on the Preference screen.
		PreferenceManager.getDefaultSharedPreferences(calc).edit().putString("nbDecPref", ".000")
				.putString("formatNombre", " ,").putBoolean("listRightPref", true)
				.putBoolean("vibrePref", true).putBoolean("copyToClip", true).putBoolean("demanderConfirmation", true)
				.putBoolean("keepScreenOn", true).commit();
		// A cancelled result is enough for Calc to pick up the new settings; the result code does
		// not gate the reload.
		shadowOf(calc).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		TextView display = calc.findViewById(R.id.saisie);
		// With ".000" and the " ," format, zero shows three decimals and uses a comma as the
		// decimal separator.
		assertEquals("0,000", display.getText().toString());
		// Setting listRightPref to true is asserted to give left horizontal gravity to the
		// display.
		assertEquals(Gravity.LEFT, display.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		// The keys enter 2 and validate it as a row. C then asks for confirmation, because
		// demanderConfirmation is on.
		for (int id : new int[] {R.id.button2, R.id.buttonValidPlus, R.id.buttonC}) calc.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Since vibrePref is on, the key presses vibrate for 50 ms.
		assertEquals(50, shadowOf((Vibrator) calc.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(calc.getString(R.string.areYouSureDeleteOneRow_alert), shadowOf(confirm).getMessage());
		// Answering no keeps the row, so it can be tapped next.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ListView list = calc.findViewById(R.id.list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Because copyToClip is on, tapping the row copies its value as displayed, "2,000", not as
		// stored.
		assertEquals("2,000", ((ClipboardManager) calc.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
		// Long press then tap on the row hides the keypad, which keeps the screen on.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue((calc.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	@Test
	public void aDiscountAndTaxOnATapeTotalComeBackAsTheirLines() {
		Calc calc = startCalc();
		// These keys enter 200 as a validated row, which becomes the tape total.
		for (int id : new int[] {R.id.button2, R.id.button0, R.id.button0, R.id.buttonValidPlus}) calc.findViewById(id).performClick();
		calc.findViewById(R.id.buttonTot).performLongClick();
		ShadowActivity.IntentForResult started = shadowOf(calc).getNextStartedActivityForResult();
		// A long press on the total opens SaisieRemTva for result with request code 0.
		assertEquals(0, started.requestCode);
		// The screen is built from Calc's own intent, so it receives the tape's total rather than
		// a value set by the test.
		SaisieRemTva a = Robolectric.buildActivity(SaisieRemTva.class, started.intent).setup().get();
		type(a, R.id.ED_PourcenRem, "10");
		type(a, R.id.ED_PourcenTva, "20");
		type(a, R.id.ED_MtPaiements, "50");
		// The result from clickOk is delivered to Calc as if SaisieRemTva had returned it.
		shadowOf(calc).receiveResult(started.intent, Activity.RESULT_OK, clickOk(a));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ListView list = calc.findViewById(R.id.list);
		StringBuilder tape = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			CalcLine line = (CalcLine) list.getAdapter().getItem(i);
			tape.append(line.label).append('=').append(line.value.toPlainString()).append(';');
		}
		// The entered row has an empty label. Each amount follows the worked example of the first
		// test: 200, -20, 180, 36, 216, 50 and 166.
		assertEquals("=200.00;Total before discount, excluding tax=200.00;Discount 10%=-20.00;"
				+ "Total after discount, excluding tax=180.00;Tax 20%=36.00;Total including tax=216.00;Already paid=50.00;Amount due=166.00;", tape.toString());
	}
}
