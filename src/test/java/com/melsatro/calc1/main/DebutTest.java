/*
 * Robolectric tests of the Debut list screen. Each test seeds rows through the provider at
 * CalculsColumns.CONTENT_URI, starts Debut, then reads the list back from the static
 * CalculusListAdapter.calculus and Debut.calculs that the screen fills. The helpers insert rows,
 * read titles, count matching rows and pick row-menu entries. The tests drive search, the check
 * icon, the row menu, the Excel export, and the hand-off to Calc and back through receiveResult.
 * Billing ownership is set on IInAppBillingService.Stub before a start and emptied after it. The
 * main looper is idled after actions, since list updates and dialog clicks are posted to it.
 */
package com.melsatro.calc1.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.android.vending.billing.IInAppBillingService;
import com.melsatro.calc1.free.R;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DebutTest {
	private Application app;
	/**
	 * Two tape records separated by µ, each with six semicolon-separated fields. The third field
	 * is the label (Rent, Food) and the fourth the amount, which the Excel export writes as a
	 * number (300 for Food). Every row inserted by these tests carries this same text.
	 */
	private static final String FORMULES = "aaa;1577836800000;Rent;1200;M+;0\u00b5aab;1577836800000;Food;300;M-;0\u00b5";

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// AppSettings' folders are fixed at class load, by the first test: FileProvider must see the same root
		ShadowEnvironment.setExternalStorageDirectory(new File(AppSettings.appDirectory).getParentFile().toPath());
	}

	/**
	 * Inserts a complete row with FORMULES and returns its new id, parsed from the last path
	 * segment of the item URI the provider returns. The list is ordered by date_mod, so the value
	 * passed here sets the row's position.
	 */
	private long insert(String title, long dateMod) {
		ContentValues values = new ContentValues();
		values.put("titre", title);
		values.put("formules", FORMULES);
		values.put("date_cre", dateMod);
		values.put("date_mod", dateMod);
		values.put("last_ligne", "900");
		values.put("last_type", "M-");
		values.put("first_ligne", "Food");
		values.put("checked", 0);
		values.put("str1", "");
		values.put("str4", "1");
		values.put("str5", "");
		return Long.parseLong(app.getContentResolver().insert(CalculsColumns.CONTENT_URI, values).getLastPathSegment());
	}

	private Debut start() {
		// setup() runs create, start and resume, so the list is already loaded when the activity
		// is returned.
		return Robolectric.buildActivity(Debut.class).setup().get();
	}

	/**
	 * Reads the adapter's static list, so the result reflects the last load or filter of whichever
	 * Debut filled it.
	 */
	private ArrayList<String> titles() {
		ArrayList<String> titles = new ArrayList<String>();
		for (Calculus calcul : CalculusListAdapter.calculus) titles.add(calcul.title);
		return titles;
	}

	private int count(String selection) {
		// Takes a raw SQL selection over the provider's columns; the cursor is closed before the
		// count is returned.
		Cursor cursor = app.getContentResolver().query(CalculsColumns.CONTENT_URI, null, selection, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	// Picks an entry of the row menu of list position, as a tap does
	private void rowMenu(Debut debut, int position, int item) {
		debut.showContextMenu(position);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		((ListView) menu.findViewById(R.id.listContext)).performItemClick(null, item, item);
		// Idling runs what the click posted, such as the confirmation dialog or the share chooser.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startSeedsAndListsNewestFirst() {
		// The owned list is read during the start, so it is set first and emptied afterwards to
		// leave the other tests without purchases.
		IInAppBillingService.Stub.setOwnedItemsForTest(new ArrayList<String>(Arrays.asList("export_excel")));
		insert("Old", 5000);
		// A date_mod of now against 5000 puts Recent ahead of Old in the descending order.
		insert("Recent", System.currentTimeMillis());
		start();
		shadowOf(Looper.getMainLooper()).idle();
		IInAppBillingService.Stub.setOwnedItemsForTest(new ArrayList<String>());
		// new calculation row, then date_mod descending; the import_init template (date_mod 1000) comes last
		assertEquals(Arrays.asList("new_calc1", "Recent", "Old", "Tip calculation\nexample: change the bill"), titles());
		// The seeding leaves exactly one row whose str5 starts with this marker.
		assertEquals(1, count("str5 LIKE 'Ne pas effacer:%'"));
		// The seeded currency list holds at least 14 entries separated by µ.
		assertTrue(AppSettings.currencyList.split("\u00b5").length >= 14);
		assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString("versionCurrency", ""));
		// the seeded rates are undated: the first currency choice reads "1" as their date, and fetches
		assertEquals("1", AppSettings.currencyUpdateTime);
		// purchases restored through the billing service
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("achatsInApp", "").contains("export_excel"));
	}

	@Test
	public void importedRowIsHighlightedOnce() {
		insert("Imported", System.currentTimeMillis());
		// viende at 2 before the start makes Debut highlight the newest row, at position 1 after
		// the new-calculation row, and then reset viende to 0.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("viende", 2).commit();
		start();
		assertTrue(Debut.calculs.get(1).highlighted);
		assertFalse(Debut.calculs.get(2).highlighted);
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("viende", -1));
	}

	@Test
	public void searchFiltersTitlesAndClearingRestores() throws Exception {
		insert("Groceries march", 3000);
		insert("Rent", 2000);
		Debut debut = start();
		EditText search = (EditText) debut.findViewById(R.id.et_search);
		// Both words must match, ignoring case: "groc mar" keeps "Groceries march" although that
		// title does not contain the query as one piece, and it drops Rent.
		search.setText("groc mar");
		waitForCount(1);
		assertEquals(Arrays.asList("Groceries march"), titles());
		// no match, then one more character
		search.setText("groz");
		waitForCount(0);
		// A longer query after an empty result must stay empty.
		search.setText("groze");
		waitForCount(0);
		search.setText("");
		// Clearing brings back all four rows: the new-calculation row, both inserts and the seeded
		// template.
		waitForCount(4);
	}

	@Test
	public void reloadKeepsTheSearch() throws Exception {
		insert("Groceries", 3000);
		insert("Rent", 2000);
		Debut debut = start();
		((EditText) debut.findViewById(R.id.et_search)).setText("groc");
		// Position 0 below is Groceries, the only row left by the filter.
		waitForCount(1);
		((ListView) debut.findViewById(R.id.lv_calculs)).performItemClick(null, 0, 0);
		// back from Calc, saved: the list is loaded again
		shadowOf(debut).receiveResult(shadowOf(debut).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
		// One row after the reload, not four, shows that the query was applied again to the
		// reloaded list.
		waitForCount(1);
		assertEquals(Arrays.asList("Groceries"), titles());
	}

	// The filter works on a background thread and publishes on the main looper
	private void waitForCount(int expected) throws InterruptedException {
		// Polls up to 200 times, 10 ms apart (about two seconds), idling the main looper each time
		// so the published result reaches the adapter. If the count never arrives, the final
		// assert reports the actual size.
		for (int i = 0; i < 200 && CalculusListAdapter.calculus.size() != expected; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(expected, CalculusListAdapter.calculus.size());
	}

	@Test
	public void checkIconIsSavedForItsRowOnly() {
		long id = insert("A", 3000);
		insert("B", 2000);
		Debut debut = start();
		ListView list = (ListView) debut.findViewById(R.id.lv_calculs);
		// Position 1 is row A, the newer insert. A fresh row view is built and its check icon
		// clicked, which writes checked to the provider.
		list.getAdapter().getView(1, null, list).findViewById(R.id.imageCheck).performClick();
		// the item URI scopes the update although the bare id is passed as selection
		assertEquals(1, count("checked = 1"));
		// The single checked row is A's, so B was left alone.
		assertEquals(1, count("checked = 1 AND _id = " + id));
	}

	@Test
	public void tapOpensCalcWithTheRowAndQuitEnds() {
		long id = insert("Budget", 3000);
		Debut debut = start();
		ListView list = (ListView) debut.findViewById(R.id.lv_calculs);
		// Position 1 is the inserted row; position 0 is the new-calculation row.
		list.performItemClick(null, 1, 1);
		Intent intent = shadowOf(debut).getNextStartedActivity();
		assertEquals(Calc.class.getName(), intent.getComponent().getClassName());
		assertEquals(FORMULES, intent.getStringExtra("Formules"));
		assertEquals("Budget", intent.getStringExtra("Titre"));
		// Id travels as an int extra, so the long id is narrowed for the comparison.
		assertEquals((int) id, intent.getIntExtra("Id", 0));
		assertEquals(1, intent.getIntExtra("posDsListFormule", -1));
		Calc calc = Robolectric.buildActivity(Calc.class, intent).setup().get();
		// The two FORMULES records give Calc two list rows.
		assertEquals(2, ((ListView) calc.findViewById(R.id.list)).getAdapter().getCount());
		// Calc's quit
		shadowOf(debut).receiveResult(intent, 99, new Intent());
		assertTrue(debut.isFinishing());
	}

	@Test
	public void newCalculationSavedInCalcAppearsInTheList() {
		Debut debut = start();
		ListView list = (ListView) debut.findViewById(R.id.lv_calculs);
		// Position 0 hands Calc the text New instead of a tape.
		list.performItemClick(null, 0, 0);
		Intent intent = shadowOf(debut).getNextStartedActivity();
		assertEquals("New", intent.getStringExtra("Formules"));
		Calc calc = Robolectric.buildActivity(Calc.class, intent).setup().get();
		// Presses 4, 2 and validate, idling a second after each so posted work finishes; the new
		// line then reads 42.00 in Debut's list.
		for (int id : new int[] {R.id.button4, R.id.button2, R.id.buttonValidPlus}) {
			calc.findViewById(id).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		// back clears the pending entry, back again leaves (a new calculation is saved on leaving)
		for (int i = 0; i < 2; i++) calc.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_OK, shadowOf(calc).getResultCode());
		assertTrue(calc.isFinishing());
		// Handing Calc's own result to Debut reloads the list: three rows, with the new
		// calculation at position 1 between the new-calculation row and the template.
		shadowOf(debut).receiveResult(intent, shadowOf(calc).getResultCode(), shadowOf(calc).getResultIntent());
		assertEquals(3, Debut.calculs.size());
		assertEquals("42.00", Debut.calculs.get(1).lastLine);
	}

	@Test
	public void runDirectOpensANewCalculationOnAFreshStartOnly() {
		// the paid option, bought: the first start restores the purchase
		IInAppBillingService.Stub.setOwnedItemsForTest(new ArrayList<String>(Arrays.asList("edit_calculus")));
		start();
		IInAppBillingService.Stub.setOwnedItemsForTest(new ArrayList<String>());
		// With runDirect set, a fresh start opens Calc at once with a new calculation.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("runDirect", true).commit();
		ActivityController<Debut> controller = Robolectric.buildActivity(Debut.class).setup();
		assertEquals("New", shadowOf(controller.get()).getNextStartedActivity().getStringExtra("Formules"));
		// recreate() rebuilds the activity from saved state, and that rebuild must not open Calc
		// again.
		controller.recreate();
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	@Test
	public void backupsWithDotsInTheirNameReachTheImporter() {
		// Names with one, two and three dots before calc1, each as a file URI and as a content URI
		// with a generic MIME type, must all resolve to ImportCalculs.
		for (String name : new String[] {"b.calc1", "my.b.calc1", "my.old.b.calc1"}) {
			Intent file = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Download/" + name));
			Intent content = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://mail.files/" + name), "application/octet-stream");
			for (Intent view : new Intent[] {file, content}) {
				// The intent's text is the failure message, so a failing case names itself.
				assertEquals(view.toString(), ImportCalculs.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
			}
		}
	}

	@Test
	public void rowMenuDeletesAfterConfirmation() {
		insert("Keep", 2000);
		insert("Drop", 3000);
		Debut debut = start();
		// Position 1 is Drop, the newer insert. Menu entry 2 opens a confirmation whose positive
		// button deletes the row.
		rowMenu(debut, 1, 2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, count("titre = 'Drop'"));
		assertEquals(Arrays.asList("new_calc1", "Keep", "Tip calculation\nexample: change the bill"), titles());
	}

	@Test
	public void rowMenuExportsCheckedCalculationsToExcel() throws Exception {
		insert("January", 3000);
		insert("February", 2000);
		Debut debut = start();
		ListView list = (ListView) debut.findViewById(R.id.lv_calculs);
		// Checks both inserted rows, January at 1 and February at 2, so the export covers two
		// files.
		list.getAdapter().getView(1, null, list).findViewById(R.id.imageCheck).performClick();
		list.getAdapter().getView(2, null, list).findViewById(R.id.imageCheck).performClick();
		rowMenu(debut, 1, 1);
		// The started activity is a chooser, and the share intent is inside its EXTRA_INTENT.
		Intent send = shadowOf(debut).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, files.size());
		// Each file is named after its title in the tmp folder. Row 1 holds the first record,
		// Rent, and row 2 the second, whose amount cell reads 300.
		HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(AppSettings.tmpDirectory + "January.xls"));
		assertEquals("Rent", workbook.getSheetAt(0).getRow(1).getCell(1).getStringCellValue());
		assertEquals(300, workbook.getSheetAt(0).getRow(2).getCell(3).getNumericCellValue(), 0.001);
	}
}
