/*
 * Manages the app's working files: it creates the app directories on construction, copies bundled
 * assets and raw resources into them, picks non-clashing file names, and loads exported
 * calculation data into the calculations content provider. prepareFiles runs the copies in a fixed
 * order, and several steps read or update shared AppSettings paths and names, so changing those
 * fields moves where later copies land.
 */
package com.melsatro.calc1.main;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.melsatro.calc1.free.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileManager {
	private Context context;
	
	public FileManager(Context context) {
		// Every instance creates all six app directories; mkdirs leaves existing ones alone, so
		// the methods here write into them without checking.
		this.context = context;
		// Creation des repertoires de l'application
		new File(AppSettings.appDirectory).mkdirs();
		new File(AppSettings.logosDirectory).mkdirs();
		new File(AppSettings.templatesDirectory).mkdirs();
		new File(AppSettings.tmpDirectory).mkdirs();
		new File(AppSettings.finalDirectory).mkdirs();
		new File(AppSettings.backupDirectory).mkdirs();
	}
	
	public String readRawResource(int id) {
		try (InputStream ins = context.getResources().openRawResource(id)) {
			// available() is taken as the full resource size and read in one call; the bytes are
			// decoded with the platform default charset, and any failure returns the fixed error
			// text instead of throwing.
			int size = ins.available();
			// Read the entire resource into a local byte buffer.
			byte[] buffer = new byte[size];
			ins.read(buffer);
			return new String(buffer);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return "Error: can't show help.";
	}
	
	/*
	 * Creation d'un nomFichier unique en ajoutant " (n)" si necessaire
	 */
	public String uniqueFileName(String repertoire, String nomFichier, String extension) {
		// Tries the plain name first, then " (1)", " (2)" and so on until no file exists; e.g.
		// with Report.xls and Report (1).xls present it returns "Report (2)", always without the
		// extension.
		File file = new File(repertoire + nomFichier + extension); 
		if (file.exists()) {
			String newFileName;
			String filePath;
			int cptFichier = 0;
			do {
				cptFichier++;
				newFileName = nomFichier + " (" + cptFichier + ")";
				filePath = repertoire + newFileName + extension;
				file = new File(filePath); 
			} while (file.exists());
			nomFichier = newFileName;
		}
		return nomFichier;
	}
	
	/**
	 * Copies fromFile to toFile and returns the file name actually written. The target name must
	 * contain a dot, because the split at its last dot has to yield a name and an extension, e.g.
	 * "letter.head.pdf" gives "letter.head" and "pdf".
	 */
	public String copyFileUnique(String fromFile, String toFile, boolean deleteExisting) throws IOException {
		InputStream in = new FileInputStream(fromFile);
		File file = new File(toFile);
		String repertoire = file.getParentFile().getAbsolutePath();
		String fileBaseName = Uri.parse(toFile).getLastPathSegment();
		// rsplit => sépare en deux (pour avoir le nom de fichier et son extension) : on separe l'extension au dernier . du nom
		String[] fileBaseNameSplit = fileBaseName.split("\\.(?=[^\\.]+$)"); // rsplit
		String fileName = fileBaseNameSplit[0];
		String fileExtension = fileBaseNameSplit[1];
		OutputStream out = null;
		// With deleteExisting false an existing target is kept and the copy goes to "name (n).ext"
		// in the same directory, using the first free n; otherwise the target is overwritten.
		if (!deleteExisting) {
			if (file.exists()) {
				int cptFichier = 0;
				do {
					cptFichier++;
					fileBaseName = fileName + " (" + cptFichier + ")" + "."+fileExtension;
					file = new File(repertoire, fileBaseName) ;
				} while (file.exists());
				out = new FileOutputStream(file);
			}
			else {
				out = new FileOutputStream(toFile);
			}
		}
		else {
			out = new FileOutputStream(toFile);
		}
		copyStream(in, out);
		return fileBaseName;
	}
	
	public void copyFiliPdf() throws IOException {
		copyAsset("pdf/calc1_free_fili.pdf", AppSettings.tmpDirectory+"fili.pdf");
	}
	
	/**
	 * Copies in 1 KB chunks until end of stream, then closes both streams, so callers hand them
	 * over and must not use them afterwards.
	 */
	void copyStream(InputStream in, OutputStream out) throws IOException {
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) != -1){
	      out.write(buffer, 0, read);
	    }
        in.close();
        out.flush();
        out.close();
	}
	
	public void copyFacture(String factureName) throws IOException {
		// Writes the bundled raw invoice to templatesDirectory as "<factureName> (calc'1).pdf",
		// overwriting any file of that name; the finally block closes both streams even if a read
		// or write fails.
		InputStream invoiceStream = context.getResources().openRawResource(R.raw.facture);
		OutputStream invoiceStreamOut = new FileOutputStream(AppSettings.templatesDirectory+factureName+" (calc'1).pdf");
		byte[] buff = new byte[1024];
	    int len;
	    try {
			while ((len = invoiceStream.read(buff)) > 0) {
				invoiceStreamOut.write(buff, 0, len);
			}
	    }
	    finally {
	    	invoiceStream.close();
	    	invoiceStreamOut.close();
	    }
	}
	
	/**
	 * Rows are separated by a tab followed by µ and fields by tabs; the literal token "antislashn"
	 * in titles, formulas and str1 becomes a line break again. Fields 1 to 3, 5 to 8 and 10 to 13
	 * are always read, plus 14 outside mode 1, so shorter rows throw.
	 */
	public void importData(String importedData, final int mode) throws IOException {
		Long now = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		String databaseRows[] = importedData.split("\t"+"\u00b5"); // Separateur de lignes
		values.put("checked", 0);
		// Every calculation with _id above 1 is unchecked first, so after a mode 1 import only the
		// inserted rows are checked.
		context.getContentResolver().update(CalculsColumns.CONTENT_URI, values, "_id > 1", null) ;

		if (mode == 0) {
			// In mode 0, rows whose str5 starts with the quoted prefix are deleted before the new
			// rows are inserted.
			context.getContentResolver().delete(CalculsColumns.CONTENT_URI, "str5 LIKE 'Ne pas effacer:%'", null) ;
		}
		// Pour chaque ligne du contenu
		for (int i = 0; i< databaseRows.length; i++) {
			String row[] = databaseRows[i].split("\t");
			values.put("titre", row[1].replaceAll("antislashn", "\n"));
			values.put("formules", row[2].replaceAll("antislashn", "\n"));
			values.put("date_cre", row[3]);
			// Mode 1 stamps date_mod as now minus the row index, so row 0 is newest; other modes
			// use 1000 minus the index, e.g. 1000, 999, 998, keeping the file's order in
			// descending date_mod.
			if (mode == 1) {
				Long dateMod = now - i;
				values.put("date_mod", dateMod);
			}
			else {
				Long dateMod = 1000L - i; // Force le mode affichage par nom pour garder l'ordre
				values.put("date_mod", dateMod);
			}
			values.put("last_ligne", row[5]);
			values.put("last_type", row[6]);
			values.put("first_ligne", row[7]);
			values.put("first_type", row[8]);
			if (mode == 1) { // Remplacement => selection du nouveau calcul
				values.put("checked", 1);
			}
			else {
				values.put("checked", 0);
			}
			values.put("str1", row[10].replaceAll("antislashn", "\n"));
			values.put("str2", row[11]);
			values.put("str3", row[12]);
			values.put("str4", row[13]);
			if (mode == 1) { // Remplacement => nommage
				values.put("str5", "Import");
			}
			else {
				values.put("str5", row[14]);
			}
			// date1 and date2 always get the import time, whatever the row holds.
			values.put("date1", now);
			values.put("date2", now);
			context.getContentResolver().insert(CalculsColumns.CONTENT_URI, values);
		}
	}
	
	public void copyAsset(String assetName, String destFullPath) throws IOException {
		InputStream ins = context.getAssets().open(assetName);
		OutputStream outs = new FileOutputStream(destFullPath);
	    copyStream(ins, outs);
	}
	
	public void copyLogos() throws IOException {
		// Sauve les logos dans logosDirectory pour memoires
		copyAsset("logos/Calc1-free.png", AppSettings.logosDirectory+"Calc1-free.png");
		copyAsset("logos/Calc1-full.png", AppSettings.logosDirectory+"Calc1-full.png");
	}
	
	// couleurFond est en fait le nom du fichier image de fond
	public void copyBackground(String couleurFond) throws IOException {
		// An empty name copies nothing; otherwise the name must contain a dot and its extension is
		// replaced by .png, e.g. "blue.jpg" copies fonds/blue.png and fonds/blueRtl.png to
		// fond.png and rtlfond.png in tmpDirectory.
		if (!couleurFond.equals("")) {
			int suffixe = couleurFond.lastIndexOf('.');
			couleurFond = couleurFond.substring(0, suffixe);
			copyAsset("fonds/"+couleurFond+".png", AppSettings.tmpDirectory+"fond.png");
			copyAsset("fonds/"+couleurFond+"Rtl.png", AppSettings.tmpDirectory+"rtlfond.png");
		}
	}
	
	public void copyLetterhead() throws IOException {
		if (AppSettings.headerFileNameValue.equals("")) {
			AppSettings.headerFileNameValue = context.getString(R.string.invoicePdf_raw) + " (calc'1).pdf";
		}
		// Always overwrites calc1_letterhead.pdf in tmpDirectory with the chosen template.
		copyFileUnique(AppSettings.templatesDirectory+AppSettings.headerFileNameValue, AppSettings.tmpDirectory+"calc1_letterhead.pdf", true);
	}
	
	public void prepareFiles() throws IOException {
		// ensureDefaults runs first so the header and logo settings name existing files or
		// defaults; copyFacture must come before copyLetterhead because the default header name is
		// exactly the file copyFacture writes into templatesDirectory.
		ensureDefaults();
		copyFacture(context.getString(R.string.invoicePdf_raw));
		copyLogos();
		copyFiliPdf();
		copyLetterhead();
		copyBackground(AppSettings.backgroundColor);
	}
	
	public void ensureDefaults() {
		// Si entête de facture inexistant => entête par defaut
		if (!new File(AppSettings.templatesDirectory+AppSettings.headerFileNameValue).exists()) {
			AppSettings.headerFileNameValue = context.getString(R.string.invoicePdf_raw) + " (calc'1).pdf";
		}
		// Si logo de facture inexistant => logo par defaut
		if (!new File(AppSettings.logosDirectory+AppSettings.logoFileName).exists()) {
			AppSettings.logoFileName = "Calc1-free.png";
		}
		// Settings are saved even when neither default was applied.
		AppSettings.saveParametres(context);
	}
	
}
