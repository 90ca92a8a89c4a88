/*
 * Builds an .xls workbook of calculation lines with the Apache POI HSSF API, saves it to the temp
 * directory and offers saved files through a share chooser. The constructor creates the workbook,
 * fonts and cell styles once. resetSheet replaces the single sheet and writes the header row.
 * exportRows then appends one row per parsed line at the shared rowNum counter, exportToFile
 * writes everything gathered so far, and shareExports attaches the saved files. Rows accumulate
 * across exportRows calls until resetSheet runs, and the header exists only after resetSheet, so
 * without it row 0 stays empty.
 */
package com.melsatro.calc1.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.format.DateFormat;

import com.melsatro.calc1.free.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFHyperlink;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class ExcelExporter extends Activity{
	
	/**
	 * Owns every font and style below; styles must come from this same workbook, which is why
	 * resetSheet replaces only the sheet and keeps the workbook.
	 */
	private Workbook workbook;
	private CreationHelper creationHelper;
	private DataFormat dataFormat;
	private Sheet sheet;
	/**
	 * row and cel are scratch fields shared by all methods for the row and cell being filled; each
	 * method overwrites them before use.
	 */
	private Row row;
	private Cell cel;
	private CellStyle dateStyle;
	private HSSFHyperlink hyperlink;
	
    private HSSFFont whiteFont;
    private HSSFFont greenFont;
    private HSSFFont redFont;
    private HSSFFont turquoiseFont;
    private HSSFFont italicFont;
    private HSSFFont blueFont;
    private CellStyle headerStyle;
    private CellStyle turquoiseStyle;
    private CellStyle redStyle;
    private CellStyle greenStyle;
    private CellStyle wrapStyle;
    private CellStyle wrapCenterStyle;
    private CellStyle numberStyle;
    private CellStyle italicTextStyle;
    private CellStyle linkStyle;
    /**
     * Point size of the four bold Arial fonts; the italic and link fonts keep the workbook's
     * default size.
     */
    private short fontHeight = 10;
	
	private Context context;
	
	/**
	 * Widths are in POI units of 1/256 of a character, so 9000 gives column 1 about 35 characters
	 * and 1977 gives column 2 about 7.
	 */
	private int colWidth0 = 4516; // Largeurs de colonnes
	private int colWidth1 = 9000;
	private int colWidth2 = 1977;
	private int colWidth3 = 3657;
	private int colWidth4 = 3657;
	private int colWidth5 = 3657;
	private int colWidth6 = 7000;

	/**
	 * Next free row index; starts at 1 because row 0 holds the header written by resetSheet, and
	 * only resetSheet sets it back to 1.
	 */
	private int rowNum = 1;
	
	public ExcelExporter(Context context) {
		this.context = context;
		workbook = new HSSFWorkbook();
		creationHelper = workbook.getCreationHelper();
		dataFormat = workbook.createDataFormat();
		sheet = workbook.createSheet("Calc'1");
		// Four bold Arial fonts that differ only in color, each paired below with a black-filled,
		// centered header style.
		whiteFont = (HSSFFont) workbook.createFont();
	    whiteFont.setFontHeightInPoints(fontHeight);
	    whiteFont.setFontName("Arial"); // Police
	    whiteFont.setBoldweight(Font.BOLDWEIGHT_BOLD); // Gras
	    whiteFont.setColor(IndexedColors.WHITE.getIndex()); // Couleur de police
	    greenFont = (HSSFFont) workbook.createFont();
	    greenFont.setFontHeightInPoints(fontHeight);
	    greenFont.setFontName("Arial"); // Police
	    greenFont.setBoldweight(Font.BOLDWEIGHT_BOLD); // Gras
	    greenFont.setColor(IndexedColors.BRIGHT_GREEN.getIndex()); // Couleurs de police
	    redFont = (HSSFFont) workbook.createFont();
	    redFont.setFontHeightInPoints(fontHeight);
	    redFont.setFontName("Arial"); // Police
	    redFont.setBoldweight(Font.BOLDWEIGHT_BOLD); // Gras
	    redFont.setColor(IndexedColors.RED.getIndex()); // Couleurs de police
	    turquoiseFont = (HSSFFont) workbook.createFont();
	    turquoiseFont.setFontHeightInPoints(fontHeight);
	    turquoiseFont.setFontName("Arial"); // Police
	    turquoiseFont.setBoldweight(Font.BOLDWEIGHT_BOLD); // Gras
	    turquoiseFont.setColor(IndexedColors.TURQUOISE.getIndex()); // Couleurs de police
	    italicFont = (HSSFFont) workbook.createFont();
	    italicFont.setItalic(true);
	    blueFont = (HSSFFont) workbook.createFont();
	    blueFont.setColor(IndexedColors.BLUE.getIndex()); // Couleurs de police
	    blueFont.setItalic(true);
	    blueFont.setUnderline(HSSFFont.U_SINGLE);
	    dateStyle = workbook.createCellStyle();
		// Date cells show the device's localized date pattern followed by the time, e.g. a pattern
		// dd/MM/yyyy becomes dd/MM/yyyy hh:mm:ss.
		dateStyle.setDataFormat(creationHelper.createDataFormat().getFormat(localizedDatePattern()+" hh:mm:ss"));
		headerStyle = workbook.createCellStyle();
		headerStyle.setFillForegroundColor(IndexedColors.BLACK.getIndex());
		headerStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
		headerStyle.setAlignment(CellStyle.ALIGN_CENTER);
		headerStyle.setFont(whiteFont);
		turquoiseStyle = workbook.createCellStyle();
		turquoiseStyle.setFillForegroundColor(IndexedColors.BLACK.getIndex());
		turquoiseStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
		turquoiseStyle.setAlignment(CellStyle.ALIGN_CENTER);
		turquoiseStyle.setFont(turquoiseFont);
	    greenStyle = workbook.createCellStyle();
	    greenStyle.setFillForegroundColor(IndexedColors.BLACK.getIndex()); // le foreground devient normalement le background
	    greenStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
	    greenStyle.setAlignment(CellStyle.ALIGN_CENTER);
	    greenStyle.setFont(greenFont);
	    redStyle = workbook.createCellStyle();
	    redStyle.setFillForegroundColor(IndexedColors.BLACK.getIndex());
	    redStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
	    redStyle.setAlignment(CellStyle.ALIGN_CENTER);
	    redStyle.setFont(redFont);
	    wrapStyle = workbook.createCellStyle();
	    wrapStyle.setWrapText(true);
	    wrapCenterStyle = workbook.createCellStyle();
	    wrapCenterStyle.setWrapText(true);
	    wrapCenterStyle.setAlignment(CellStyle.ALIGN_CENTER);
	    numberStyle = workbook.createCellStyle();
	    italicTextStyle = workbook.createCellStyle();
	    linkStyle = workbook.createCellStyle();
	    // Thousands-separated integer pattern with the suffix held in AppSettings.decimalPref
	    // appended for the decimal part.
	    numberStyle.setDataFormat(dataFormat.getFormat("#,##0"+AppSettings.decimalPref));
	    italicTextStyle.setFont(italicFont);
	    linkStyle.setFont(blueFont);
	}
	
	/**
	 * Asks Android for the user's date format, which this cast requires to be a SimpleDateFormat,
	 * and returns its pattern written with localized pattern letters.
	 */
	private String localizedDatePattern() {
		SimpleDateFormat formatter = (SimpleDateFormat) DateFormat.getDateFormat(context);
		return formatter.toLocalizedPattern();
	}
	
	/**
	 * Column widths are applied just before writing, then the whole workbook is saved under a name
	 * made unique in the temp directory. The returned name has no ".xls", e.g. "Budget" becomes
	 * "Budget (1)" when Budget.xls already exists. Try-with-resources closes the stream even when
	 * write fails, and the IOException reaches the caller.
	 */
	public String exportToFile(String callFileName) throws IOException {
		sheet.setColumnWidth(0, colWidth0); // fixe la largeur de la colonne
		sheet.setColumnWidth(1, colWidth1);
		sheet.setColumnWidth(2, colWidth2);
		sheet.setColumnWidth(3, colWidth3);
		sheet.setColumnWidth(4, colWidth4);
		sheet.setColumnWidth(5, colWidth5);
		sheet.setColumnWidth(6, colWidth6);
		String newFileName = new FileManager(context).uniqueFileName(AppSettings.tmpDirectory, callFileName, ".xls");
		try (FileOutputStream os = new FileOutputStream(AppSettings.tmpDirectory+newFileName+".xls")) {
			workbook.write(os);
		}
		return newFileName;
	}
	
	public String exportRows(String formules, String nomFichier) {
		// Memory operations are applied to the whole parsed list before any single row's value is
		// computed in the loop below.
		ArrayList<CalcLine> listOperations = new IdGenerator().parseLines(formules); // Tableau dynamique => passage de parametres à la fonction
		Calc.applyMemoryOps(context, listOperations, 0, true, "exportxls"); // Calcul des resultats partiels
		Calendar cal = Calendar.getInstance();		
		// Characters not allowed in file names become spaces and line breaks become " - ", so
		// "Rent/Bills\nJune" turns into "Rent Bills - June"; this cleaned name fills column 6 and
		// is returned.
		nomFichier = nomFichier.replaceAll("[.\\\\/:*?\"`<>|]", " ");
		nomFichier = nomFichier.replaceAll("\n", " - ");
		int count = listOperations.size();
		// Without the export_excel purchase only the first 10 lines are exported, e.g. 25 lines
		// give 10 rows; the single & evaluates both sides, which changes nothing here.
		if (!AppSettings.inAppPurchasesList.contains("export_excel") & count > 10) {
			count = 10;
		}
		for (int i = 0; i< count; i++) {
			String type = listOperations.get(i).type;
			// Row indices pass through a short cast, so rowNum has to stay below 32768.
			this.row = sheet.createRow((short)(rowNum));
			rowNum++;
			// Only M-, = and M+ lines get a date; for them, stamp must be epoch milliseconds in
			// text.
			if ((type.equals("M-") | type.equals("=") | type.equals("M+"))) {
				this.cel = row.createCell(0);
				// Date
				cal.setTimeInMillis(Long.parseLong(listOperations.get(i).stamp));
				cel.setCellValue(cal.getTime());
				cel.setCellStyle(dateStyle);
			}
			// Libellé et commentaires
			String libelle = listOperations.get(i).label;
			String commentaire = "";
			// Only the label's first line goes to column 1; everything after the first line break
			// goes to column 2, e.g. "Rent\nJune\npaid" gives "Rent" and "June\npaid"; a label
			// without a break leaves column 2 empty.
			if (libelle.contains("\n")) {
				commentaire = libelle.substring(libelle.indexOf("\n"), libelle.length());
				commentaire = commentaire.substring(1, commentaire.length()); // Supprimer le saut de ligne en début
				libelle = libelle.substring(0, libelle.indexOf("\n")); // Libellé avant le saut de ligne 
			}
			this.cel = row.createCell(1);
			cel.setCellValue(libelle);
			cel.setCellStyle(wrapStyle);
			this.cel = row.createCell(2);
			cel.setCellValue(commentaire);
			cel.setCellStyle(wrapCenterStyle);
			// Montant
			switch(type) {
			case "M-":
				this.cel = row.createCell(3);
				break;							
			case "=":
				this.cel = row.createCell(4);
				break;
			case "M+":
				this.cel = row.createCell(5);
				break;
			default:
				this.cel = row.createCell(5);				
			}
			// Lines whose detail is the "####" marker get 0; every other line is evaluated by Calc
			// with the whole list and its own index i.
			if (!listOperations.get(i).detail.equals("####")) { // Pour exclure les cas ou le format des chiffres n'est pas compris
				cel.setCellValue(Calc.computeLineValue(listOperations, listOperations.get(i).detail, i, "exportxls").doubleValue());
			}
			else {
				cel.setCellValue(0);
			}
			// The cell is forced to numeric type so the spreadsheet stores the amount as a number
			// shown through numberStyle.
			cel.setCellType(Cell.CELL_TYPE_NUMERIC);
			cel.setCellStyle(numberStyle);
			// Nom de la formule
			this.cel = row.createCell(6);
			cel.setCellValue(nomFichier);
			cel.setCellStyle(wrapStyle);
		}
		// Afficher les informations liées à la version de démonstration
		if (!AppSettings.inAppPurchasesList.contains("export_excel")) {
			this.row = sheet.createRow((short)(rowNum++));
			this.cel = row.createCell((short)(0));
			cel.setCellValue(context.getString(R.string.limitExportXls_exportXls));
			cel.setCellStyle(italicTextStyle);
			this.row = sheet.createRow((short)(rowNum++));
			this.cel = row.createCell((short)(0));
			cel.setCellValue(context.getString(R.string.downloadFullVersion_exportXls));
			hyperlink = new HSSFHyperlink(HSSFHyperlink.LINK_URL);
			hyperlink.setAddress("http://play.google.com/store/apps/details?id=com.melsatro.calc1.full");
			cel.setHyperlink(hyperlink);
			cel.setCellStyle(linkStyle);
		}
	    return nomFichier;	    
	}
	
	//Effacer toutes les lignes et vider le tableau	
	public void resetSheet() {
		// Removing sheet 0 and creating a fresh one drops every earlier row; rowNum must be reset
		// with it or new rows would start far below the header.
		workbook.removeSheetAt(0);
		sheet = workbook.createSheet("Calc'1");
		rowNum = 1;
		// Header
		this.row = sheet.createRow(0);		
		this.cel = row.createCell(0);
		cel.setCellValue(context.getString(R.string.date_prefs));
		cel.setCellStyle(headerStyle);
		this.cel = row.createCell(1);
		cel.setCellValue(context.getString(R.string.label_tvaRem));
		cel.setCellStyle(greenStyle);
		this.cel = row.createCell(2);
		cel.setCellValue(context.getString(R.string.unit_prefs));
		cel.setCellStyle(greenStyle);
		this.cel = row.createCell(3);
		cel.setCellValue(context.getString(R.string.debit_debut));
		cel.setCellStyle(redStyle);
		this.cel = row.createCell(4);
		cel.setCellValue(context.getString(R.string.variable_debut));
		cel.setCellStyle(turquoiseStyle);
		this.cel = row.createCell(5);
		cel.setCellValue(context.getString(R.string.credit_debut));
		cel.setCellStyle(headerStyle);
		this.cel = row.createCell(6);
		cel.setCellValue(context.getString(R.string.name_prefs));
		cel.setCellStyle(greenStyle);
	}

	public void shareExports(String[] fileNames, String formuleNom) {
		ArrayList<Uri> files =new ArrayList<Uri>();
		int fileCount;
		// Counts leading non-null names and never reads the array's last slot, so fileCount ends
		// as the number of files attached. Each name loses disallowed characters, gets " - " for
		// line breaks, and is turned into a content URI for tmpDirectory/name.xls through the
		// app's FileProvider authority.
		for(fileCount = 0; fileCount < fileNames.length - 1 && fileNames[fileCount] != null; fileCount++) {
			fileNames[fileCount] = fileNames[fileCount].replaceAll("[.\\\\/:*?\"`<>|]", "");
			fileNames[fileCount] = fileNames[fileCount].replaceAll("\n", " - ");
			files.add(FileProvider.getUriForFile(context, "com.melsatro.calc1.free.provider", new File(AppSettings.tmpDirectory+fileNames[fileCount]+".xls")));
		}
		String content = "";
		// Both message variants end with the attached file count in parentheses, e.g. "(3)"; the
		// demo one puts the limit notice and download line first.
		if (AppSettings.inAppPurchasesList.contains("export_excel")) { // Version complete exportée
			content = context.getString(R.string.textExportXls_debut)+" ("+fileCount+")";

		}
		else { // Version demo exportee
			content = context.getString(R.string.limitExportXls_exportXls)+"\n";
			content = content + context.getString(R.string.downloadFullVersion_exportXls)+"\n\n";			
			content = content + context.getString(R.string.textExportXls_debut)+" ("+fileCount+")";
		}
		// Construction du sujet pour qu'il soit différent des précédents partages
		Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE); // Partage
		String subResult = "";
		// One file uses its full name as subject; more use the first name cut to 10 characters
		// plus the last name, e.g. "Shopping list" and "Rent" give "Shopping l - Rent" for two
		// files and "Shopping l … Rent" for three.
		if (fileCount == 1) {
			subResult = fileNames[0];
		}
		else {
			int txtSize;
			if (fileNames[0].length() < 10) {
				txtSize = fileNames[0].length();
			}
			else {
				txtSize = 10;
			}
			if (fileCount == 2) { // Si 2 éléments, utiliser un hiphen
				subResult = fileNames[0].substring(0,txtSize)+" - "+fileNames[fileCount-1];
			}
			else {
				subResult = fileNames[0].substring(0,txtSize)+" \u2026 "+fileNames[fileCount-1];
			}
		}
		// Non-breaking spaces are appended until the subject no longer appears inside formuleNom,
		// e.g. "Rent" becomes "Rent" plus one such space when formuleNom already contains "Rent".
		while (formuleNom.contains(subResult)) {
			subResult = subResult + "\u00A0";
		}
		formuleNom = formuleNom+subResult;
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subResult);
		shareIntent.putExtra(Intent.EXTRA_TEXT, content);
		// The URIs travel in EXTRA_STREAM with the Excel MIME type, and the chooser lets the user
		// pick the receiving app.
		shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
		shareIntent.setType("application/vnd.ms-excel");
		context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.exportWith_debut)));
	}

	
}
