/*
 * Robolectric tests that drive the Calc activity as a user would. start builds it from an Intent
 * that carries a formula string and document settings. press clicks keys by id, and idle advances
 * the main looper so posted work settles. display, line and lineCount read the entry field and the
 * tape adapter. Values are compared through BigDecimal.compareTo, so scale differences such as 8
 * versus 8.00 never fail a test. Preferences are committed before start, because the activity
 * reads them while it is set up.
 */
package com.melsatro.calc1.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.math.BigDecimal;
import java.time.Duration;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melsatro.calc1.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
public class CalcTest {

	private static ActivityController<Calc> start(String formulas) {
		return start(formulas, "");
	}

	/**
	 * Seeds the stored currency list, fills every extra the activity reads on creation, builds it
	 * through setup (create, start, resume, visible) and idles once. This lets the first layout
	 * and posted tasks finish before a test touches views.
	 */
	private static ActivityController<Calc> start(String formulas, String settings) {
		// The currency list Debut seeds on the app's first start
		String currencies = "";
		for (String currency : RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.currencies_debut))
			currencies += currency + "\u00b5";
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("stringCurrencies", currencies).commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Calc.class);
		intent.putExtra("Formules", formulas);
		intent.putExtra("Titre", "Test");
		intent.putExtra("prefsCalcul", settings);
		intent.putExtra("Id", 0);
		intent.putExtra("str5", "");
		intent.putExtra("str4", "");
		intent.putExtra("posDsListFormule", 0);
		// A phone is in touch mode: selecting a list position programmatically is no row choice
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		ActivityController<Calc> controller = Robolectric.buildActivity(Calc.class, intent).setup();
		idle();
		return controller;
	}

	private static void idle() {
		// Advances the paused main looper by one second, running everything posted within that
		// time, delayed callbacks included.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static void press(Calc calc, int... ids) {
		for (int id : ids) {
			// Idling after each click lets one key's posted work finish before the next key
			// arrives, which keeps the order a user would produce.
			calc.findViewById(id).performClick();
			idle();
		}
	}

	private static String display(Calc calc) {
		return ((TextView) calc.findViewById(R.id.saisie)).getText().toString();
	}

	private static CalcLine line(Calc calc, int i) {
		// Casts the adapter item, so this only works while the tape adapter holds CalcLine
		// objects; an index out of range throws.
		return (CalcLine) ((ListView) calc.findViewById(R.id.list)).getAdapter().getItem(i);
	}

	private static int lineCount(Calc calc) {
		ListAdapter adapter = ((ListView) calc.findViewById(R.id.list)).getAdapter();
		// The adapter stays null until the activity sets one, which counts here as an empty tape.
		return adapter == null ? 0 : adapter.getCount();
	}

	@Test
	public void typesNumbersAndOperators() {
		Calc calc = start("New").get();
		press(calc, R.id.button1, R.id.button2, R.id.buttonPlus, R.id.button3, R.id.buttonMult, R.id.button4,
				R.id.buttonDiv, R.id.button2, R.id.buttonMoins, R.id.button5, R.id.buttonPourcent);
		// Here buttonPourcent appends % to the operand being typed. With a tape row selected, the
		// same key negates that row instead, as decimalPointAndSignKey checks.
		assertEquals("12 + 3 * 4 / 2 - 5%", display(calc));
		press(calc, R.id.buttonValidPlus, R.id.button2);
		// A long press on the multiply key enters the power operator. The resulting detail shows
		// the exponent in parentheses with no percent sign, and the value is 2 to the 3rd, 8.
		calc.findViewById(R.id.buttonMult).performLongClick();
		press(calc, R.id.button3, R.id.buttonPourcent, R.id.buttonEgal);
		assertEquals("2 ^ (3)", line(calc, 1).detail);
		assertEquals(0, new BigDecimal("8").compareTo(line(calc, 1).value));
	}

	@Test
	public void memoryKeysCommitLinesWithTheirValues() {
		Calc calc = start("New").get();
		// buttonValidPlus commits an M+ line worth 12 + 3 = 15. buttonValidMoins commits an M-
		// line whose stored value stays positive at 5. buttonEgal commits an = line worth 2 * 3 =
		// 6.
		press(calc, R.id.button1, R.id.button2, R.id.buttonPlus, R.id.button3, R.id.buttonValidPlus);
		press(calc, R.id.button5, R.id.buttonValidMoins);
		press(calc, R.id.button2, R.id.buttonMult, R.id.button3, R.id.buttonEgal);
		assertEquals(3, lineCount(calc));
		assertEquals("M+", line(calc, 0).type);
		assertEquals(0, new BigDecimal("15").compareTo(line(calc, 0).value));
		assertEquals("M-", line(calc, 1).type);
		assertEquals(0, new BigDecimal("5").compareTo(line(calc, 1).value));
		assertEquals("=", line(calc, 2).type);
		assertEquals(0, new BigDecimal("6").compareTo(line(calc, 2).value));
	}

	@Test
	public void totalKeysAddTotalAndSubtotal() {
		Calc calc = start("New").get();
		// Trace: 8 as M+, 3 as M-, then buttonTotPart appends an MP subtotal of 8 - 3 = 5 at index
		// 2. The 4 as M+ lands at index 3, and buttonTot appends MT at index 4 worth 9, so the
		// subtotal row is not added a second time.
		press(calc, R.id.button8, R.id.buttonValidPlus, R.id.button3, R.id.buttonValidMoins, R.id.buttonTotPart);
		press(calc, R.id.button4, R.id.buttonValidPlus, R.id.buttonTot);
		assertEquals("MP", line(calc, 2).type);
		assertEquals(0, new BigDecimal("5").compareTo(line(calc, 2).value));
		assertEquals("MT", line(calc, 4).type);
		assertEquals(0, new BigDecimal("9").compareTo(line(calc, 4).value));
	}

	@Test
	public void overallTotalTogglesFromTheMenu() {
		Calc calc = start("New").get();
		// Each buttonTot closes a group: 2 then MT at index 1, 3 then MT at index 3. A TT row
		// worth 2 + 3 = 5 appears at index 4 with no key of its own.
		press(calc, R.id.button2, R.id.buttonValidPlus, R.id.buttonTot, R.id.button3, R.id.buttonValidPlus, R.id.buttonTot);
		assertEquals("TT", line(calc, 4).type);
		assertEquals(0, new BigDecimal("5").compareTo(line(calc, 4).value));
		// Turning totGen off removes the TT row and leaves the four entered lines.
		shadowOf(calc).clickMenuItem(R.id.totGen);
		idle();
		assertEquals(4, lineCount(calc));
	}

	@Test
	public void clearKeyDeletesTheLastInputAndALongPressClearsAll() {
		Calc calc = start("New").get();
		// With 7 committed, buttonC removes only the last typed digit of 12, which leaves 1.
		press(calc, R.id.button7, R.id.buttonValidPlus, R.id.button1, R.id.button2, R.id.buttonC);
		assertEquals("1", display(calc));
		// The second buttonC empties the entry; the long press then clears the whole tape,
		// committed line included.
		press(calc, R.id.buttonC);
		calc.findViewById(R.id.buttonC).performLongClick();
		idle();
		assertEquals(0, lineCount(calc));
	}

	@Test
	public void volumeUpClosingTheDeleteConfirmationLeavesTheClearKeyUsable() {
		// undoWithVolume lets the volume keys undo and redo. demanderConfirmation makes buttonC on
		// an empty entry open a confirmation dialog instead of acting at once.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("undoWithVolume", true).putBoolean("demanderConfirmation", true).commit();
		Calc calc = start("New").get();
		press(calc, R.id.button7, R.id.buttonValidPlus, R.id.buttonC);
		// The key event goes to the dialog itself, not to the activity. The dialog must close and
		// leave buttonC enabled.
		ShadowAlertDialog.getLatestAlertDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		idle();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(calc.findViewById(R.id.buttonC).isEnabled());
	}

	@Test
	public void decimalPointAndSignKey() {
		Calc calc = start("New").get();
		press(calc, R.id.button1, R.id.buttonPoint, R.id.button5);
		assertEquals("1.5", display(calc));
		press(calc, R.id.buttonValidPlus);
		// Tapping row 0 selects it, so the next key acts on that line: buttonPourcent flips its
		// sign, sets negated to "1" and stores -1.5.
		selectRow(calc, 0);
		press(calc, R.id.buttonPourcent);
		assertEquals("1", line(calc, 0).negated);
		assertEquals(0, new BigDecimal("-1.5").compareTo(line(calc, 0).value));
	}

	private static void selectRow(Calc calc, int row) {
		ListView list = calc.findViewById(R.id.list);
		// performItemClick needs a row view, so one is built from the adapter instead of relying
		// on what the ListView has laid out; the position also serves as the id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		idle();
	}

	@Test
	public void tapeShowsLinesAndARowTapReferencesIt() {
		Calc calc = start("New").get();
		press(calc, R.id.button4, R.id.button2, R.id.buttonValidPlus);
		ListView list = calc.findViewById(R.id.list);
		// Without a recycled view, getView inflates a fresh row, so tv_Calcul reflects the
		// adapter's data for row 0.
		View row = list.getAdapter().getView(0, null, list);
		assertTrue(((TextView) row.findViewById(R.id.tv_Calcul)).getText().toString().contains("42"));
		// Tapping a row while the entry is empty inserts the row's id as a reference, so the new
		// detail reads id + 1 and evaluates to 42 + 1 = 43.
		selectRow(calc, 0);
		press(calc, R.id.buttonPlus, R.id.button1, R.id.buttonEgal);
		assertEquals(line(calc, 0).id + " + 1", line(calc, 1).detail);
		assertEquals(0, new BigDecimal("43").compareTo(line(calc, 1).value));
	}

	@Test
	public void rowTapKeepsAWholeNumberAndTakesALoneSeparator() {
		Calc calc = start("New").get();
		// The entry 1 + 100 is still being typed when row 0 is tapped. The display then reads 1 +
		// 100 + , so the tap left the whole number 100 untouched.
		press(calc, R.id.button7, R.id.buttonValidPlus, R.id.button1, R.id.buttonPlus, R.id.button1, R.id.button0, R.id.button0);
		selectRow(calc, 0);
		press(calc, R.id.buttonPlus);
		assertEquals("1 + 100 + ", display(calc));
		// A second activity starts from a fresh calculation. An entry holding only the decimal
		// separator is replaced by the row id when row 0 is tapped.
		calc = start("New").get();
		press(calc, R.id.button7, R.id.buttonValidPlus, R.id.buttonPoint);
		selectRow(calc, 0);
		assertEquals(line(calc, 0).id, display(calc));
	}

	// Opens a row's menu with a long press and taps the entry with the given action
	static void rowMenu(Calc calc, int row, int action) {
		// Calls the long-click listener directly, then clicks the first Item in the context dialog
		// whose action equals the argument. If no item matches, the test fails and names the
		// action.
		ListView list = calc.findViewById(R.id.list);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
		idle();
		ListView items = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listContext);
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (((Item) items.getAdapter().getItem(i)).action == action) {
				items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no action " + action);
	}

	private static void clickDialogButton(int which) {
		// which is a DialogInterface button constant such as BUTTON_POSITIVE.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	@Test
	public void rowMenuInsertsDeletesAndSwitchesRows() {
		Calc calc = start("New").get();
		// Tape before the menu actions: 2 as M+, 4 as M+, and an MT of 6 at index 2.
		press(calc, R.id.button2, R.id.buttonValidPlus, R.id.button4, R.id.buttonValidPlus, R.id.buttonTot);
		// As the next assert shows, action 5 turns the MT row at index 2 into an MP subtotal.
		rowMenu(calc, 2, 5);
		assertEquals("MP", line(calc, 2).type);
		// Action 2 deletes row 1, the 4, so the tape shrinks to two rows and the subtotal
		// recomputes to 2.
		rowMenu(calc, 1, 2);
		assertEquals(2, lineCount(calc));
		assertEquals(0, new BigDecimal("2").compareTo(line(calc, 1).value));
		// Action 3 inserts before row 1: 5 as M+ lands at index 1, and the subtotal, pushed to
		// index 2, becomes 2 + 5 = 7.
		rowMenu(calc, 1, 3);
		press(calc, R.id.button5, R.id.buttonValidPlus);
		assertEquals(0, new BigDecimal("5").compareTo(line(calc, 1).value));
		assertEquals(0, new BigDecimal("7").compareTo(line(calc, 2).value));
		// Action 4 again opens a place at row 1, here filled by buttonTot, which gives four rows
		// with an MT at index 1.
		rowMenu(calc, 1, 4);
		press(calc, R.id.buttonTot);
		assertEquals("MT", line(calc, 1).type);
		assertEquals(4, lineCount(calc));
	}

	@Test
	public void deletingARowAfterTheQuoteRangeKeepsTheRange() {
		// Five µ-terminated M+ lines with ids abc to abg, each holding id, a number, an empty
		// label, detail, type and a final 0. The document settings set the auto-entry range from 1
		// to 3.
		Calc calc = start("abc;1;;1;M+;0\u00b5abd;2;;2;M+;0\u00b5abe;3;;3;M+;0\u00b5abf;4;;4;M+;0\u00b5abg;5;;5;M+;0\u00b5",
				"saisieAutoDeb;1\u00b5saisieAutoFin;3\u00b5").get();
		// Deletes row 4, which lies after the range, then swipes up to show the keypad and presses
		// buttonC. Exactly one line must remain, which depends on the range staying 1 to 3 after
		// the deletion.
		rowMenu(calc, 4, 2);
		swipe(calc.findViewById(R.id.list), 500, 100);
		press(calc, R.id.buttonC);
		assertEquals(1, lineCount(calc));
	}

	@Test
	public void rowMenuEditsLabelOperatorOperandAndWholeLine() {
		Calc calc = start("New").get();
		// Commits 6 + 3 = 9 as row 0; each menu action below rewrites this row.
		press(calc, R.id.button6, R.id.buttonPlus, R.id.button3, R.id.buttonValidPlus);
		// Action 6 opens the label dialog, and the positive button saves the typed text as the
		// label.
		rowMenu(calc, 0, 6);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.modifLibel)).setText("Rent");
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Rent", line(calc, 0).label);
		// Action 101 edits the operator: choosing multiply turns 6 + 3 into 6 * 3 = 18.
		rowMenu(calc, 0, 101);
		((RadioButton) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.radioButtonMultiplier)).setChecked(true);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, new BigDecimal("18").compareTo(line(calc, 0).value));
		// Action 1001 replaces the operand: 4 followed by buttonTot gives 6 * 4 = 24.
		rowMenu(calc, 0, 1001);
		press(calc, R.id.button4, R.id.buttonTot);
		assertEquals(0, new BigDecimal("24").compareTo(line(calc, 0).value));
		// Action 1 loads the whole detail into the entry. buttonC then drops the 4, and typing 2
		// commits 6 * 2 = 12 into the same row 0.
		rowMenu(calc, 0, 1);
		assertEquals("6 * 4", display(calc));
		press(calc, R.id.buttonC, R.id.button2, R.id.buttonValidPlus);
		assertEquals(0, new BigDecimal("12").compareTo(line(calc, 0).value));
	}

	@Test
	public void operatorEditWithDecimalCommaDropsTheSeparatorOfAWholeOperand() {
		// ".," means a dot for grouping and a comma for decimals, following the order
		// AppSettingsTest establishes.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("formatNombre", ".,").commit();
		Calc calc = start("New").get();
		// buttonPoint types the decimal separator, so the operand is entered as 3, separator, 0.
		// After the operator edit the detail reads 6 * 3, without the separator and zero of that
		// whole operand.
		press(calc, R.id.button6, R.id.buttonPlus, R.id.button3, R.id.buttonPoint, R.id.button0, R.id.buttonValidPlus);
		rowMenu(calc, 0, 101);
		((RadioButton) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.radioButtonMultiplier)).setChecked(true);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("6 * 3", line(calc, 0).detail);
	}

	@Test
	public void undoAndRedoFromMenuAndVolumeKeys() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("undoWithVolume", true).commit();
		Calc calc = start("New").get();
		press(calc, R.id.button5, R.id.buttonValidPlus, R.id.button6, R.id.buttonValidPlus);
		// Undo returns to the state before the second commit, which leaves one line; redo brings
		// the second line back.
		shadowOf(calc).clickMenuItem(R.id.undo);
		idle();
		assertEquals(1, lineCount(calc));
		shadowOf(calc).clickMenuItem(R.id.redo);
		idle();
		assertEquals(2, lineCount(calc));
		// Each volume press follows a three-second idle. The keys go straight to onKeyDown: volume
		// up undoes and volume down redoes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		calc.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		idle();
		assertEquals(1, lineCount(calc));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		calc.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		idle();
		assertEquals(2, lineCount(calc));
	}

	@Test
	public void menuSetsDecimalsZoomThemeAndShowsHelpAndShare() {
		Calc calc = start("New").get();
		press(calc, R.id.button1, R.id.buttonPoint, R.id.button5, R.id.buttonValidPlus);
		// nbDec0 sets zero decimals, so the 1.5 line now compares equal to 2.
		shadowOf(calc).clickMenuItem(R.id.nbDec0);
		idle();
		assertEquals(0, new BigDecimal("2").compareTo(line(calc, 0).value));
		shadowOf(calc).clickMenuItem(R.id.zoom5);
		// The zoom5 item maps to level 4.
		assertEquals(4, AppSettings.zoomLevel);
		// A PopupMenu provides a real Menu to inflate into, so onPrepareOptionsMenu can be checked
		// for marking only the current zoom item.
		Menu menu = new PopupMenu(calc, calc.findViewById(R.id.list)).getMenu();
		calc.onCreateOptionsMenu(menu);
		calc.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.zoom5).isChecked());
		assertFalse(menu.findItem(R.id.zoom9).isChecked());
		shadowOf(calc).clickMenuItem(R.id.help);
		idle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		shadowOf(calc).clickMenuItem(R.id.partagerDb);
		// Sharing starts a chooser intent rather than a target activity.
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(calc).getNextStartedActivity().getAction());
		// startTheme is read before the toggle, because the stored themeDebut must then equal 1
		// minus the old value.
		int theme = AppSettings.startTheme;
		shadowOf(calc).clickMenuItem(R.id.theme);
		idle();
		assertEquals(1 - theme, PreferenceManager.getDefaultSharedPreferences(calc).getInt("themeDebut", -1));
	}

	@Test
	public void storedCalculationOpensAndIsKeptAcrossRecreation() {
		// The second line's detail, abc - 1, references the first line by its id, so its value is
		// 9 - 1 = 8.
		ActivityController<Calc> controller = start("abc;1700000000000;Lunch;9;M+;0\u00b5abd;1700000000001;;abc - 1;M-;0\u00b5");
		assertEquals(0, new BigDecimal("8").compareTo(line(controller.get(), 1).value));
		// The upward swipe brings back the keypad so digits can be typed.
		swipe(controller.get().findViewById(R.id.list), 500, 100);
		press(controller.get(), R.id.button2, R.id.buttonValidPlus);
		// After recreate, the three lines, the label and the new value must still be there, and
		// typing must still append.
		controller.recreate();
		idle();
		assertEquals(3, lineCount(controller.get()));
		assertEquals("Lunch", line(controller.get(), 0).label);
		assertEquals(0, new BigDecimal("2").compareTo(line(controller.get(), 2).value));
		press(controller.get(), R.id.button2, R.id.buttonValidPlus);
		assertEquals(4, lineCount(controller.get()));
		// The tape must also survive a change to landscape and still accept a commit, taking the
		// count from 4 to 5.
		Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		idle();
		assertEquals(4, lineCount(controller.get()));
		press(controller.get(), R.id.button2, R.id.buttonValidPlus);
		assertEquals(5, lineCount(controller.get()));
	}

	@Test
	public void quittingAnUnchangedCalculationSavesItsLastLine() {
		// Calc writes its last line, with two decimals, into the Debut.calculs entry at position 0
		// when quitting.
		Debut.calculs.add(new Calculus(0, "Test", 0, "", "", "", "", "", 0L));
		Calc calc = start("abc;1700000000000;Lunch;9;M+;0\u00b5").get();
		shadowOf(calc).clickMenuItem(R.id.quit);
		idle();
		assertEquals("9.00", Debut.calculs.get(0).lastLine);
		assertEquals(99, shadowOf(calc).getResultCode());
		assertTrue(calc.isFinishing());
	}

	@Test
	public void everyKeyOfBothKeypadsResponds() {
		// Builds both keypad layouts, chosen by listRightPref, and requires a click listener on
		// every Button inside linearLayout6.
		for (boolean leftHanded : new boolean[] {false, true}) {
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putBoolean("listRightPref", leftHanded).commit();
			assertKeysRespond(start("New").get().findViewById(R.id.linearLayout6));
		}
	}

	private static void assertKeysRespond(View view) {
		if (view instanceof Button) {
			assertTrue(((Button) view).getText() + " key", view.hasOnClickListeners());
		} else if (view instanceof ViewGroup) {
			// Walks the view tree depth-first; views that are neither buttons nor groups are
			// ignored.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) assertKeysRespond(((ViewGroup) view).getChildAt(i));
		}
	}

	@Test
	public void verticalSwipeSwitchesBetweenKeypadAndTape() {
		Calc calc = start("New").get();
		press(calc, R.id.button3, R.id.buttonValidPlus);
		View keypad = calc.findViewById(R.id.linearLayout6);
		assertEquals(View.VISIBLE, keypad.getVisibility());
		// A downward swipe on the tape hides the keypad, and an upward one shows it again.
		swipe(calc.findViewById(R.id.list), 100, 500);
		assertEquals(View.GONE, keypad.getVisibility());
		swipe(calc.findViewById(R.id.list), 500, 100);
		assertEquals(View.VISIBLE, keypad.getVisibility());
	}

	private static void swipe(View view, float fromY, float toY) {
		// One pointer at x 50: down at fromY, a move to the midpoint 50 ms later, up at toY at 100
		// ms. For example, 100 to 500 passes through 300.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, (fromY + toY) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, toY, 0));
		idle();
	}

	@Test
	public void lineValuesFollowOperatorPrecedencePercentAndReferences() {
		// Parsed with no activity: abc is 5, abd is 3, and abe is an MT line that applyMemoryOps
		// sets to 5 + 3 = 8.
		java.util.List<CalcLine> lines = new IdGenerator().parseLines("abc;1;;5;M+;0\u00b5abd;2;;3;M+;0\u00b5abe;;;0;MT;0\u00b5");
		Calc.applyMemoryOps(RuntimeEnvironment.getApplication(), lines, 0, false, "exportxls");
		// Multiplication binds tighter (2 + 3 * 4 = 14), 200 + 10% adds ten percent of 200 to give
		// 220, abe * 2 = 16, and division by zero yields zero rather than throwing.
		assertEquals(0, new BigDecimal("14").compareTo(Calc.computeLineValue(lines, "2 + 3 * 4", -1, "exportxls")));
		assertEquals(0, new BigDecimal("220").compareTo(Calc.computeLineValue(lines, "200 + 10%", -1, "exportxls")));
		assertEquals(0, new BigDecimal("16").compareTo(Calc.computeLineValue(lines, "abe * 2", -1, "exportxls")));
		assertEquals(0, BigDecimal.ZERO.compareTo(Calc.computeLineValue(lines, "1 / 0", -1, "exportxls")));
	}

	private static SaisieRemTva openDiscountScreen(String total) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SaisieRemTva.class).putExtra("tot", total);
		SaisieRemTva screen = Robolectric.buildActivity(SaisieRemTva.class, intent).setup().get();
		// Makes the view focused after setup the activity's current focus before any field is
		// edited.
		shadowOf(screen).setCurrentFocus(screen.getWindow().getDecorView().findFocus());
		return screen;
	}

	@Test
	public void aRefusedPercentageGetsBackItsOwnLastValue() {
		SaisieRemTva screen = openDiscountScreen("100");
		((EditText) screen.findViewById(R.id.ED_PourcenRem)).setText("10");
		((EditText) screen.findViewById(R.id.ED_MtRem)).setText("500");
		((EditText) screen.findViewById(R.id.ED_PourcenRem)).setText("150");
		// With a total of 100, 10 percent is accepted, then 500 is typed as the amount, then 150
		// percent. The field must show 10, its own last value, not a value derived from the 500.
		assertEquals("10", ((TextView) screen.findViewById(R.id.ED_PourcenRem)).getText().toString());
	}

	@Test
	public void aRoundedTotalWithTaxChosenTwiceStaysTheChosenAmount() {
		SaisieRemTva screen = openDiscountScreen("4.60");
		((EditText) screen.findViewById(R.id.ED_PourcenTva)).setText("10");
		// 5.06 rounded to 5.00: the tax on the net 4.55 is 0.46, so a 0.01 gap is kept
		for (int item : new int[] {1, 0}) {
			// Each pass opens the TV_Ttc choice dialog and picks item 1, then item 0. Both choices
			// must leave the total at 5.00.
			screen.findViewById(R.id.TV_Ttc).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
			assertEquals("5.00", ((TextView) screen.findViewById(R.id.TV_Ttc)).getText().toString());
		}
	}
}
