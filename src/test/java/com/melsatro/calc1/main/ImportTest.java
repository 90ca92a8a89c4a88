package com.melsatro.calc1.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;
import com.melsatro.calc1.free.R;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// AppSettings computes its folders once per run: every test keeps the storage they point to
		ShadowEnvironment.setExternalStorageDirectory(new File(AppSettings.appDirectory).getParentFile().toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new FileManager(app); // creates calc1/ and its folders, as the app does at start
	}

	// Hands a file to an importer as another app would: VIEW with the URI as data, or SEND with EXTRA_STREAM
	private Activity handOver(Class<? extends Activity> importer, String action, Uri uri) {
		Intent intent = new Intent(action);
		if (action.equals(Intent.ACTION_SEND)) intent.putExtra(Intent.EXTRA_STREAM, uri);
		else intent.setData(uri);
		return Robolectric.buildActivity(importer, intent).setup().get();
	}

	// A content URI as a sharing app's FileProvider gives it. Its stream is served directly: closing a
	// provider's file descriptor needs java.io opened to Robolectric on JDK 17.
	private Uri contentUri(File file) throws Exception {
		Uri uri = FileProvider.getUriForFile(app, "com.melsatro.calc1.free.provider", file);
		shadowOf(app.getContentResolver()).registerInputStream(uri, new FileInputStream(file));
		return uri;
	}

	private void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertRelaunched(Activity activity) {
		assertTrue(activity.isFinishing());
		assertEquals("com.melsatro.calc1.main.Debut",
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	private File pdf(File file) throws Exception {
		Document document = new Document();
		PdfWriter.getInstance(document, new FileOutputStream(file));
		document.open();
		document.add(new Paragraph("Letterhead"));
		document.close();
		return file;
	}

	private File text(File file, String content) throws Exception {
		FileWriter writer = new FileWriter(file);
		writer.write(content);
		writer.close();
		return file;
	}

	// The importers of sheets and backups work on a thread, then relaunch and finish
	private void awaitImport(Activity activity) throws Exception {
		for (int i = 0; i < 500 && !activity.isFinishing(); i++) Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The imported row's columns, checked as imported
	private ContentValues imported(String title) {
		Cursor cursor = app.getContentResolver().query(CalculsColumns.CONTENT_URI, null, "titre = ?", new String[] {title}, null);
		assertTrue(cursor.moveToFirst());
		ContentValues row = new ContentValues();
		DatabaseUtils.cursorRowToContentValues(cursor, row);
		assertEquals("Import", row.getAsString("str5"));
		assertEquals(app.getString(R.string.importCompleted_import), ShadowToast.getTextOfLatestToast());
		return row;
	}

	@Test
	public void aSharedXlsSheetBecomesOneImportedCalculation() throws Exception {
		HSSFWorkbook workbook = new HSSFWorkbook();
		Sheet sheet = workbook.createSheet();
		sheet.createRow(0).createCell(1).setCellValue("Label");
		Row row = sheet.createRow(1);
		row.createCell(1).setCellValue("Courses");
		row.createCell(5).setCellValue(12.125);
		row = sheet.createRow(2);
		row.createCell(1).setCellValue("Avoir");
		row.createCell(2).setCellValue("magasin");
		row.createCell(5).setCellValue(-2);
		sheet.createRow(3).createCell(4).setCellValue(10.05);
		File xls = new File(AppSettings.finalDirectory, "releve.xls");
		FileOutputStream out = new FileOutputStream(xls);
		workbook.write(out);
		out.close();

		Activity activity = handOver(ImportXls.class, Intent.ACTION_SEND, contentUri(xls));
		confirm();
		awaitImport(activity);

		ContentValues calculation = imported("releve.xls");
		// one line per row holding a value: label, the value's magnitude, its column's operation, the sign flag
		String[] lines = calculation.getAsString("formules").split("\u00b5");
		assertEquals(3, lines.length);
		assertTrue(lines[0].endsWith(";Courses;12.125;M+;0"));
		assertTrue(lines[1].endsWith(";Avoir\nmagasin;2;M+;1"));
		assertTrue(lines[2].endsWith(";;10.05;=;0"));
		assertEquals("10.05", calculation.getAsString("last_ligne"));
		assertEquals(1, (int) calculation.getAsInteger("checked"));
		// the sheet's precision becomes the app's
		assertEquals(".000", PreferenceManager.getDefaultSharedPreferences(app).getString("nbDecPref", ""));
		assertRelaunched(activity);
	}

	@Test
	public void aBackupViewedFromAnotherAppComesBackAsImported() throws Exception {
		ContentValues values = new ContentValues();
		values.put("titre", "Budget\nmai");
		values.put("formules", "abc;1;Loyer;500;M+;0\u00b5");
		values.put("last_ligne", "500");
		values.put("str5", "");
		values.put("date1", 1L);
		values.put("date2", 1L);
		app.getContentResolver().insert(CalculsColumns.CONTENT_URI, values);
		for (File old : new File(AppSettings.backupDirectory).listFiles()) old.delete(); // other tests' backups
		Debut.backupDatabase(app, 0, "test");
		app.getContentResolver().delete(CalculsColumns.CONTENT_URI, "titre = ?", new String[] {"Budget\nmai"});
		File backup = new File(AppSettings.backupDirectory).listFiles()[0];

		// The manifest offers it to ImportCalculs
		Uri uri = contentUri(backup);
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, app.getContentResolver().getType(uri));
		assertEquals(ImportCalculs.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		Activity activity = handOver(ImportCalculs.class, Intent.ACTION_VIEW, uri);
		awaitImport(activity);

		assertEquals("abc;1;Loyer;500;M+;0\u00b5", imported("Budget\nmai").getAsString("formules"));
		assertRelaunched(activity);
	}

	@Test
	public void aSharedPngGoesToLogosUnderAUniqueName() throws Exception {
		File png = new File(AppSettings.finalDirectory, "logo.png");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
		assertTrue(new File(AppSettings.logosDirectory, "logo.png").createNewFile());

		Activity activity = handOver(ImportImages.class, Intent.ACTION_SEND, contentUri(png));
		confirm();

		assertEquals(png.length(), new File(AppSettings.logosDirectory, "logo (1).png").length());
		assertEquals(app.getString(R.string.importCompleted_import), ShadowToast.getTextOfLatestToast());
		assertRelaunched(activity);
	}

	@Test
	public void aPdfViewedThroughAContentUriBecomesATemplate() throws Exception {
		File source = pdf(new File(AppSettings.finalDirectory, "Entete.pdf"));

		Activity activity = handOver(ImportModeles.class, Intent.ACTION_VIEW, contentUri(source));
		confirm();

		assertEquals(source.length(), new File(AppSettings.templatesDirectory, "Entete.pdf").length());
		assertRelaunched(activity);
	}

	@Test
	public void aFileOfTheWrongKindIsRefusedWithTheImportersMessage() throws Exception {
		String badFormat = app.getString(R.string.badFileFormat_import);
		// A PDF is no image: refused before any question
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		handOver(ImportImages.class, Intent.ACTION_VIEW, Uri.fromFile(pdf(new File(AppSettings.appDirectory, "a.png"))));
		assertEquals(badFormat, ShadowToast.getTextOfLatestToast());
		assertFalse(new File(AppSettings.logosDirectory, "a.png").exists());

		// A text file is no PDF: iText's PdfReader refuses it once confirmed
		File notPdf = text(new File(AppSettings.finalDirectory, "b.pdf"), "text");
		handOver(ImportModeles.class, Intent.ACTION_SEND, contentUri(notPdf));
		confirm();
		assertEquals(badFormat, ShadowToast.getTextOfLatestToast());
		assertFalse(new File(AppSettings.templatesDirectory, "b.pdf").exists());

		// POI refuses a text file as a sheet
		Activity activity = handOver(ImportXls.class, Intent.ACTION_VIEW, Uri.fromFile(text(new File(AppSettings.appDirectory, "c.xls"), "text")));
		confirm();
		awaitImport(activity);
		assertEquals(badFormat, ShadowToast.getTextOfLatestToast());
		// and a newer-format (zip) sheet with an unchecked exception
		ShadowToast.reset();
		activity = handOver(ImportXls.class, Intent.ACTION_VIEW, Uri.fromFile(text(new File(AppSettings.appDirectory, "e.xls"), "PK\u0003\u0004" + new String(new char[508]))));
		confirm();
		awaitImport(activity);
		assertEquals(badFormat, ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());

		// A backup from a newer version asks for the latest app
		File newer = text(new File(AppSettings.appDirectory, "d.calc1"), "calc1-v2\tBudget\t\u00b5");
		activity = handOver(ImportCalculs.class, Intent.ACTION_VIEW, Uri.fromFile(newer));
		awaitImport(activity);
		assertEquals(app.getString(R.string.importInterrupted_import) + "\u2026\n" + app.getString(R.string.downloadLast_import) + ".",
				ShadowToast.getTextOfLatestToast());
	}
}
