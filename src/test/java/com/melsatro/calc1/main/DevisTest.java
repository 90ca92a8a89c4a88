/*
 * Robolectric tests of the quote screens: DevisActivity, its settings screen
 * ParametresDevisActivity, the ContactManager picker, the ListeFichiers file list, and PdfBuilder
 * on its own. Before each test, a fake contacts provider with one contact and a PDF viewer are
 * registered, and the static AppSettings and DevisActivity fields are reset, because those statics
 * carry state from test to test. Each test starts DevisActivity with FORMULAS, a currency pair and
 * a rate, then drives clicks and edit dialogs. Results pass between activities by hand through
 * receiveResult, and the tests check AppSettings, the started intents or the text extracted from
 * the generated PDF. PDFs are written on a worker thread, so the tests poll the static path fields
 * before idling the main looper.
 */
package com.melsatro.calc1.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.OpenableColumns;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.melsatro.calc1.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class DevisTest {

	// Two items and their total, as Calc's send item passes them
	static final String FORMULAS = "aaa;1700000000000;Widget\nblue;2 * 15.00;M+;0\u00b5bbb;1700000000000;Setup;40;M+;0\u00b5"
			+ "ccc;1700000000000;Hours;3 * 8;=;0\u00b5ddd;;Total;70.00;MT;0\u00b5";

	/**
	 * Contacts provider with one contact, Jean Dupont (id 7), one mail and one address, in the platform's
	 * data columns: data1 the mail or formatted address, data2 the type, data4 a mail's own name (empty)
	 * or an address's street.
	 */
	public static class Contacts extends ContentProvider {
		/**
		 * In-memory database (null path), made in onCreate. Its one table, data, answers both the
		 * contact list and the mail and postal lookups.
		 */
		private SQLiteDatabase db;

		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE data (contact_id TEXT, display_name TEXT, mimetype TEXT, data1 TEXT, data2 TEXT, data4 TEXT)");
			// Only the MIME type is bound; the other values are literals. Both rows share
			// contact_id 7, so the contact list yields a single contact.
			db.execSQL("INSERT INTO data VALUES ('7', 'Jean Dupont', ?, 'jean@dupont.fr', '2', '')", new Object[] { Email.CONTENT_ITEM_TYPE });
			db.execSQL("INSERT INTO data VALUES ('7', 'Jean Dupont', ?, '1 rue Haute, Paris', '2', '1 rue Haute')",
					new Object[] { StructuredPostal.CONTENT_ITEM_TYPE });
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
				// The contact list is a subquery over data: DISTINCT folds contact 7's two rows
				// into one, and contact_id is renamed _id, the column cursor adapters require.
				return db.query("(SELECT DISTINCT contact_id AS _id, display_name FROM data)", projection, selection, args, null, null, sort);
			}
			// The e-mail and postal URIs hold their kind's rows only
			String kind = uri.equals(Email.CONTENT_URI) ? Email.CONTENT_ITEM_TYPE : uri.equals(StructuredPostal.CONTENT_URI) ? StructuredPostal.CONTENT_ITEM_TYPE : null;
			if (kind != null) {
				// The caller's selection is wrapped in parentheses so that an OR inside it cannot
				// escape the mimetype filter. The kind goes first in args to match the first
				// placeholder, which means callers of these two URIs must pass both a selection
				// and its args.
				selection = "mimetype = ? AND (" + selection + ")";
				args = Stream.concat(Stream.of(kind), Arrays.stream(args)).toArray(String[]::new);
			}
			// Any other URI queries the data table unchanged.
			return db.query("data", projection, selection, args, null, null, sort);
		}
		/**
		 * Only queries are served; the other operations do nothing.
		 */
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Field initialiser runs for each test instance, so every test gets the current application.
	 */
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// one external storage for all tests: AppSettings fixed its paths at class load
		ShadowEnvironment.setExternalStorageDirectory(new File(AppSettings.appDirectory).getParentFile().toPath());
		// Both permissions are granted up front so the screens go straight to their work; one test
		// later denies storage to reach the permission request.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
		// Registers Contacts under the contacts authority, so ContactsContract URIs reach it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		// Viewer lets ACTION_VIEW intents for application/pdf resolve to an activity.
		ResolveInfo viewer = new ResolveInfo();
		viewer.activityInfo = new ActivityInfo();
		viewer.activityInfo.packageName = "pdf.viewer";
		viewer.activityInfo.name = "pdf.viewer.View";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType("application/pdf"), viewer);
		// Static state outlives each test, so the quote fields are reset and both paths emptied.
		// preview() waits for previewPath to become non-empty and must not find an older path.
		AppSettings.resetDevisFields(app);
		DevisActivity.previewPath = "";
		DevisActivity.attachmentName = "";
	}

	// A customer linked to contact 7, as a previous visit leaves it
	void linkContact() {
		// Saved with AppSettings' other fields, so the next DevisActivity starts with the customer
		// of contact 7, whose name and address then appear in the PDF.
		AppSettings.clientId = "7";
		AppSettings.saveVariables(app);
	}

	ActivityController<DevisActivity> devis() {
		// Converts from EUR to USD at 1.1, so the 70.00 total also appears as 77.00 (USD).
		Intent intent = new Intent(app, DevisActivity.class).putExtra("formules", FORMULAS).putExtra("todevise", "USD")
				.putExtra("fromdevise", "EUR").putExtra("taux", 1.1f);
		ActivityController<DevisActivity> controller = Robolectric.buildActivity(DevisActivity.class, intent).setup();
		focus(controller.get());
		return controller;
	}

	// Robolectric's activity reports no focus unless told
	void focus(Activity activity) {
		// Idles first so the layout's posted work is done before focus is set on LA_Main.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(activity).setCurrentFocus(activity.findViewById(R.id.LA_Main));
	}

	void editDialog(String text) {
		// Edits go through the latest dialog's ED_modifLibelleDefaut field; the positive button
		// applies the text, and idling runs what it posts.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.ED_modifLibelleDefaut)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Preview: waits for the worker thread's PDF, returns its text
	String preview(Activity activity) throws Exception {
		activity.findViewById(R.id.BT_Preview).performClick();
		// Waits up to 400 × 50 ms, 20 seconds in all, for the worker to set previewPath.
		for (int i = 0; i < 400 && DevisActivity.previewPath.equals(""); i++) {
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return new PdfTextExtractor(new PdfReader(DevisActivity.previewPath)).getTextFromPage(1);
	}

	@Test
	public void calcsSendItemOpensTheQuoteOfItsTape() throws Exception {
		// Calc is opened on a new calculation with every extra it reads, empty where unused.
		Calc calc = Robolectric.buildActivity(Calc.class, new Intent(app, Calc.class).putExtra("Formules", "New").putExtra("Titre", "")
				.putExtra("prefsCalcul", "").putExtra("Id", 0).putExtra("str5", "").putExtra("str4", "").putExtra("posDsListFormule", 0)).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Presses 2, 5, validate, total: a tape with one line of 25 and its total, which the quote
		// preview must show as 25.00.
		for (int id : new int[] { R.id.button2, R.id.button5, R.id.buttonValidPlus, R.id.buttonTot }) {
			calc.findViewById(id).performClick();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Storage is reported mounted before the send item is used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(calc).clickMenuItem(R.id.send);
		ShadowActivity.IntentForResult started = shadowOf(calc).getNextStartedActivityForResult();
		// Calc starts the quote for a result with request code 1, and the intent it passes carries
		// the tape.
		assertEquals(1, started.requestCode);
		DevisActivity devis = Robolectric.buildActivity(DevisActivity.class, started.intent).setup().get();
		focus(devis);
		String text = preview(devis);
		assertTrue(text, text.contains("25.00") && text.contains(app.getString(R.string.quote_prefs)));
	}

	@Test
	public void documentTypeLabelsNumberAndDates() {
		// a stored date without its validity date
		AppSettings.quoteDate = "1700000000000";
		AppSettings.saveVariables(app);
		ActivityController<DevisActivity> controller = devis();
		DevisActivity activity = controller.get();
		// This choice is stored as titleType "2", as asserted below.
		activity.findViewById(R.id.RB_estimateG).performClick();
		activity.findViewById(R.id.TV_number).performClick();
		editDialog("D-42");
		activity.findViewById(R.id.TV_titre_number).performClick();
		// A label of one space hides the number field (TV_number becomes GONE after
		// updateSendButtons) while the number itself stays D-42.
		editDialog(" ");
		// Index 0 opens the picker for the document date.
		activity.showDatePicker(0);
		shadowOf(Looper.getMainLooper()).idle();
		// turned while the picker is open: the date goes to the new screen
		activity = controller.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The picker shown after recreate belongs to the new activity; tomorrow's date is set on
		// it and confirmed.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 1);
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The date field shows the chosen day with its year and an abbreviated month.
		assertEquals(DateUtils.formatDateTime(app, day.getTimeInMillis(), DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH),
				((TextView) activity.findViewById(R.id.TV_date)).getText().toString());
		activity.updateSendButtons();
		assertEquals("2", AppSettings.titleType);
		assertEquals("D-42", AppSettings.quoteNumber);
		assertEquals(" ", AppSettings.numberLabel);
		assertEquals(android.view.View.GONE, activity.findViewById(R.id.TV_number).getVisibility());
		// validity = date + validityDuration ("2": months)
		Calendar validity = Calendar.getInstance();
		validity.setTimeInMillis(Long.valueOf(AppSettings.quoteDate));
		validity.add(Calendar.MONTH, Integer.valueOf(AppSettings.validityDuration));
		// Compared in milliseconds, since quoteEndDate is stored as the same epoch-millisecond
		// text as quoteDate. Calendar clamps month ends: for example, 31 January plus one month
		// lands on the last day of February.
		assertEquals(validity.getTimeInMillis(), (long) Long.valueOf(AppSettings.quoteEndDate));
	}

	@Test
	public void customerPickedFromContacts() {
		ActivityController<DevisActivity> controller = devis();
		DevisActivity activity = controller.get();
		((TextView) activity.findViewById(R.id.TV_customer)).setText("Jean");
		activity.findViewById(R.id.BT_contacts).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals("Jean", pick.getStringExtra("query"));
		// Paused as when the picker covers it. The later resume() then pause() is what stores the
		// picked customer in AppSettings, checked at the end.
		controller.pause();
		ContactManager manager = Robolectric.buildActivity(ContactManager.class, pick).setup().get();
		ListView list = (ListView) manager.findViewById(R.id.contactList);
		// One row: the DISTINCT subquery makes one contact of two data rows, and the row's mail
		// and address come from the two kind URIs.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Jean Dupont", ((TextView) row.findViewById(R.id.tv_Name)).getText().toString());
		assertEquals("jean@dupont.fr", ((TextView) row.findViewById(R.id.tv_Email)).getText().toString());
		assertEquals("1 rue Haute, Paris", ((TextView) row.findViewById(R.id.tv_Postal)).getText().toString());
		list.performItemClick(null, 0, 0);
		// The picker's result intent is delivered by hand, since Robolectric does not pass results
		// between activities.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(manager).getResultIntent());
		controller.resume().pause();
		assertEquals("7", AppSettings.clientId);
		assertEquals("Jean Dupont", AppSettings.clientName);
		assertEquals("jean@dupont.fr", AppSettings.clientMail);
		assertEquals("1 rue Haute, Paris", AppSettings.clientAddress);
	}

	@Test
	public void settingsScreenWithLetterheadPicker() throws Exception {
		DevisActivity devis = devis().get();
		((TextView) devis.findViewById(R.id.TV_number)).setText("D-7");
		devis.findViewById(R.id.BT_letterHead).performClick();
		Intent open = shadowOf(devis).getNextStartedActivity();
		assertEquals("D-7", open.getStringExtra("num"));
		ActivityController<ParametresDevisActivity> controller = Robolectric.buildActivity(ParametresDevisActivity.class, open).setup();
		ParametresDevisActivity settings = controller.get();
		focus(settings);
		// These clicks and the edits that follow lead to the values asserted after pause().
		settings.findViewById(R.id.TV_custom).performClick();
		settings.findViewById(R.id.RB_Letter).performClick();
		settings.findViewById(R.id.TV_Vert).performClick();
		settings.findViewById(R.id.ED_Nom).performClick();
		editDialog("ACME");
		((EditText) settings.findViewById(R.id.ED_Gauche)).setText("12.5");
		((EditText) settings.findViewById(R.id.ED_Haut)).setText("30.5");
		((EditText) settings.findViewById(R.id.ED_Gauche)).setText("123");
		settings.findViewById(R.id.BT_letterHead1).performClick();
		Intent pick = shadowOf(settings).getNextStartedActivity();
		assertEquals("pdf", pick.getStringExtra("typeFichiers"));
		// a PDF in Downloads is offered, and copied into the templates when picked
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downloads.mkdirs();
		// Copies the bundled letterhead asset into Downloads, so the file list has an outside
		// entry to offer.
		new FileManager(app).copyAsset("pdf/calc1_free_fili.pdf", downloads + "/entete.pdf");
		ListeFichiers files = Robolectric.buildActivity(ListeFichiers.class, pick).setup().get();
		ListView list = files.getListView();
		int last = list.getAdapter().getCount() - 1;
		// The Downloads entry is the list's last item, shown with a seven-space indent that sets
		// it apart from own templates.
		assertEquals("       entete.pdf", list.getAdapter().getItem(last));
		list.performItemClick(list.getAdapter().getView(last, null, list), last, last);
		// The picked Downloads file is copied into templatesDirectory and stored as
		// headerFileNameValue without its indent.
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, shadowOf(files).getResultIntent());
		settings.findViewById(R.id.IM_Logo).performClick();
		pick = shadowOf(settings).getNextStartedActivity();
		files = Robolectric.buildActivity(ListeFichiers.class, pick).setup().get();
		list = files.getListView();
		int free = 0;
		while (!"Calc1-free.png".equals(list.getAdapter().getItem(free))) free++;
		list.performItemClick(list.getAdapter().getView(free, null, list), free, free);
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, shadowOf(files).getResultIntent());
		// The asserts come after pause(), when the screen's fields have been stored in
		// AppSettings.
		controller.pause();
		assertEquals("2", AppSettings.headerType);
		assertEquals("entete.pdf", AppSettings.headerFileNameValue);
		assertTrue(new File(AppSettings.templatesDirectory + "entete.pdf").exists());
		assertEquals("1", AppSettings.pageSize);
		assertEquals("LightGreen.png", AppSettings.backgroundColor);
		assertEquals("ACME", AppSettings.companyName);
		assertEquals("Calc1-free.png", AppSettings.logoFileName);
		assertEquals("30.5", AppSettings.marginTop);
		// over 99.99: refused, the field's own last valid value comes back
		assertEquals("12.5", AppSettings.marginLeft);
	}

	@Test
	public void fileListPreviewsATemplateOrADownloadForTheViewer() throws Exception {
		// Downloads under the external storage, as on a device
		ShadowEnvironment.setExternalStoragePublicDirectory(new File(AppSettings.appDirectory).getParentFile().toPath());
		File download = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "entete.pdf");
		download.getParentFile().mkdirs();
		new FileManager(app).copyAsset("pdf/calc1_free_fili.pdf", download.getPath());
		// An empty nomFichierChoisi means no file has been chosen yet.
		Intent pick = new Intent(app, ListeFichiers.class).putExtra("typeFichiers", "pdf").putExtra("nomFichierChoisi", "");
		ListeFichiers files = Robolectric.buildActivity(ListeFichiers.class, pick).setup().get();
		ListView list = files.getListView();
		// Row 0 is an own template, whatever its name; the Downloads entry is then found by its
		// indented name.
		String own = (String) list.getAdapter().getItem(0);
		// the preview item of each row's context menu, on an own template, then on the Downloads entry
		for (String name : new String[] {own, "       entete.pdf"}) {
			int row = 0;
			while (!name.equals(list.getAdapter().getItem(row))) row++;
			// Opens the row's context menu; item 0 starts the viewer on a content URI with read
			// permission granted.
			list.showContextMenuForChild(list.getChildAt(row));
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			Intent view = shadowOf(files).getNextStartedActivity();
			assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
			// Querying the served URI returns OpenableColumns. Its SIZE must equal the length of
			// the right file: the template for the own entry, the Downloads copy for the other.
			Cursor served = app.getContentResolver().query(view.getData(), null, null, null, null);
			assertTrue(served.moveToFirst());
			File file = name.equals(own) ? new File(AppSettings.templatesDirectory, own) : download;
			assertEquals(file.length(), served.getLong(served.getColumnIndex(OpenableColumns.SIZE)));
			served.close();
		}
		// Back returns the own template previewed: the download is not in the templates
		files.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The result's name extra is the own template that was previewed, not the Downloads entry.
		assertEquals(own, shadowOf(files).getResultIntent().getStringExtra("name"));
	}

	@Test
	public void previewWritesThePdfAndOpensIt() throws Exception {
		linkContact();
		DevisActivity activity = devis().get();
		// The preview must then carry title3 as its heading.
		activity.findViewById(R.id.RB_quotationD).performClick();
		((TextView) activity.findViewById(R.id.TV_number)).setText("D-7");
		String text = preview(activity);
		assertTrue(text, text.contains(AppSettings.title3) && text.contains("Jean Dupont") && text.contains("D-7")
				&& text.contains("1 rue Haute, Paris"));
		assertTrue(text, text.contains("Widget") && text.contains("blue") && text.contains("15.00") && text.contains("70.00"));
		// converted with the rate, as the tape's unit line
		assertTrue(text, text.contains("77.00 (USD)"));
		// The preview also opens the PDF in the registered viewer.
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// The preview file is written under finalDirectory.
		assertTrue(DevisActivity.previewPath.startsWith(AppSettings.finalDirectory));
	}

	@Test
	public void sendMailsThePreviewedPdf() throws Exception {
		linkContact();
		DevisActivity activity = devis().get();
		// Two copy recipients separated by a newline become two CC entries.
		AppSettings.copyFor = "cc@a.fr\ncc@b.fr";
		preview(activity);
		// Consumes the viewer intent started by the preview, so the next started intent is the
		// send chooser.
		shadowOf(activity).getNextStartedActivity();
		activity.findViewById(R.id.BT_Send).performClick();
		// Send starts a chooser that wraps the ACTION_SEND intent.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("jean@dupont.fr", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("(" + app.getString(R.string.attachment_devis) + ")"));
		assertEquals(AppSettings.mailBody, mail.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("cc@b.fr", mail.getStringArrayExtra(Intent.EXTRA_CC)[1]);
		// The PDF is attached through the app's provider authority as a content URI.
		assertTrue(mail.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://com.melsatro.calc1.free.provider/"));
		// a changed form withdraws Send
		activity.findViewById(R.id.RB_estimateD).performClick();
		activity.findViewById(R.id.BT_Send).performClick();
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void sendAttachesTheSettingsPreviewOfTheChosenDocument() throws Exception {
		linkContact();
		DevisActivity devis = devis().get();
		// This choice lists the tape's own lines, such as 2 * 15.00, checked in the attachment at
		// the end.
		devis.findViewById(R.id.RB_exact_copyD).performClick();
		devis.findViewById(R.id.BT_letterHead).performClick();
		Intent open = shadowOf(devis).getNextStartedActivity();
		ParametresDevisActivity settings = Robolectric.buildActivity(ParametresDevisActivity.class, open).setup().get();
		focus(settings);
		settings.findViewById(R.id.BT_Preview).performClick();
		// The settings screen writes its own preview; documentPath is polled like previewPath, for
		// up to 20 seconds.
		for (int i = 0; i < 400 && ParametresDevisActivity.documentPath.equals(""); i++) {
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue((shadowOf(settings).getNextStartedActivity().getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Back returns the settings result, which carries the previewed document to DevisActivity
		// so that Send attaches it.
		settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(devis).receiveResult(open, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
		devis.findViewById(R.id.BT_Send).performClick();
		Intent mail = shadowOf(devis).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		// The attachment is read back through the content resolver, so the provider must be able
		// to serve it.
		String text = new PdfTextExtractor(new PdfReader(app.getContentResolver().openInputStream(attached))).getTextFromPage(1);
		// the tape's own lines, converted with the quote's rate
		assertTrue(text, text.contains("2 * 15.00") && text.contains("77.00 (USD)"));
	}

	@Test
	public void exactCopyOnLetterheadShowsIntermediateLinesOnlyOnRequest() throws Exception {
		devis();
		// Starting the screen and prepareFiles set up the state PdfBuilder reads; the four fields
		// below are then overridden directly.
		new FileManager(app).prepareFiles();
		AppSettings.numberLabel = " ";
		AppSettings.quoteNumber = "N-1";
		AppSettings.headerType = "2";
		AppSettings.pageSize = "1";
		// Built twice, without and with intermediate lines. Hours, the line of type = between the
		// items, must appear only when interim is true.
		for (boolean interim : new boolean[] { false, true }) {
			ArrayList<CalcLine> lines = new IdGenerator().parseLines(FORMULAS);
			PdfReader pdf = new PdfReader(new PdfBuilder(app, lines, Locale.getDefault(), true, interim, "Copy", "1 Jan 2026",
					"fromDevise", BigDecimal.ZERO, "toDevise", 30f, 30f, 30f, 40f, "1 Mar 2026").build());
			String text = new PdfTextExtractor(pdf).getTextFromPage(1);
			assertEquals(text, interim, text.contains("Hours"));
			assertTrue(text, text.contains("2 * 15.00") && text.contains("Copy"));
			// a label of one space hides its field; no rate, no conversion
			assertFalse(text, text.contains("N-1") || text.contains("77.00"));
			// Letter page, letterhead and the free version's mark drawn as forms
			assertEquals(612, pdf.getPageSize(1).getWidth(), 0);
			assertEquals(2, pdf.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT).size());
		}
	}

	@Test
	public void permissionAnswersUseTheRequestCodes() {
		DevisActivity activity = devis().get();
		// Storage is denied after the screen is built, so Parametres has to ask for it, with
		// request code 11.
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.Parametres(null);
		assertEquals(11, shadowOf(activity).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Granted answer for code 11 carries out the waiting action and opens the settings screen.
		activity.onRequestPermissionsResult(11, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(ParametresDevisActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
