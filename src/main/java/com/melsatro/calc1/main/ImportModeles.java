/*
 * Imports a PDF sent or opened from another app as a template in AppSettings.templatesDirectory.
 * onCreate works out sourcePath, a bare fileName, baseName and destPath, copying content URIs
 * first to a fixed temporary attachment.pdf, and then asks for confirmation. On yes, copyPdf
 * checks that the file opens with PdfReader, copies it under a free name and reports the result,
 * after which the main activity is relaunched. On no, the activity just finishes. ImportImages
 * also calls the static getDisplayName for its own content URIs.
 */
package com.melsatro.calc1.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.Toast;

import com.lowagie.text.pdf.PdfReader;
import com.melsatro.calc1.free.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * Cette activité traite les fichiers PDF reçus. 
 * Les enregistre comme modèles si ce sont bien des PDF.
 */
@SuppressLint("NewApi")
public class ImportModeles extends Activity {
	
	// Audio effect for errors
	final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
	
	private String fileName = "";
	private String sourcePath = "";
	private String destPath = "";
	private String baseName = "";
	
	/**
	 * Queries all columns of the URI and reads DISPLAY_NAME from the first row. It returns null
	 * when that column is absent, and the cursor is closed on every path.
	 */
	public static String getDisplayName(ContentResolver contentResolver, Uri uri) {
        Cursor cursor = contentResolver.query(uri, null, null, null, null);
        try {
            cursor.moveToFirst();

            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (nameIndex >= 0) {
                return cursor.getString(nameIndex);
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
	}
	
	//garde uniquement le nom du fichier, sans aucun répertoire
	private static String baseFileName(final String name) {
		// getName keeps only what follows the last separator, so "docs/../letter.pdf" gives
		// "letter.pdf". A null name throws from the File constructor, and onCreate's catch turns
		// that into the bad-format message.
		String n = new File(name).getName();
		// An empty name, "." or ".." is rejected, which reaches the same bad-format message.
		if (n.length() == 0 || n.equals(".") || n.equals("..")) {
			throw new IllegalArgumentException(name);
		}
		return n;
	}
	
	//affiche un message avant de quitter l'activity 
	private void showMessage(final String msg, final boolean error) {
		// Errors add a beep. Every message also vibrates for 50 ms and shows a long toast.
		if ( error ) toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
		
		// Get instance of Vibrator from current Context
		Vibrator vb = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrate for 50 milliseconds
		vb.vibrate(50);
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
	
	//Copie le fichier, si l'utilisateur a confirmé
	private void copyPdf(String inputPath, String outputPath) {
		// On vérifie si c'est un PDF
		PdfReader reader = null;
		try {
		    // Opening the file with PdfReader is the format check. Any exception, not only an
		    // IOException, stops the import.
		    reader = new PdfReader(inputPath);
		    reader.close();
		} catch (Exception e) {
			showMessage(getString(R.string.badFileFormat_import), true);
			return;
		}

		//Sinon on copie
		try {
			//Rep de destination
			File destinationDir = new File(AppSettings.templatesDirectory);
			//open streams
			File fin = new File(inputPath);
			File fout = new File(outputPath);
			// re-set output in case of duplication!!!
			if (fout.exists()) {
				// Renamed copies always end in lowercase .pdf. If letter.pdf exists the copy
				// becomes "letter (1).pdf", then "letter (2).pdf" if that is taken too.
				int i = 1;
				while (fout.exists() ) {
					String newBaseName = baseName+" ("+i+")"+".pdf";
					fout = new File(destinationDir, newBaseName);
					i++;
				}
			}
			//Copie, les flux sont fermés aussi en cas d'erreur
			try (InputStream in = new FileInputStream(fin); OutputStream out = new FileOutputStream(fout)) {
				// Transfer bytes from in to out
				byte[] buf = new byte[4096];
				int len;
				// read returns -1 at the end of the stream, which ends the loop.
				while ((len = in.read(buf)) > 0) {
				    out.write(buf, 0, len);
				}
			}
			//show message
			showMessage(getString(R.string.importCompleted_import), false);
			return;
		}
		catch ( IOException e ) {
			showMessage(getString(R.string.importInterrupted_import), true);
		    return;
		}
	}
	
	//MODELE PDF - Message de demande de confirmation pour importer le PDF
    @SuppressLint("NewApi")
	public void showConfirmDialog(String title, String message) {
    
        AlertDialog.Builder b;
        // Below Honeycomb the plain builder is used. From Honeycomb on, the Holo light theme is
        // applied.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            b = new AlertDialog.Builder(ImportModeles.this);
        }
        else {
            b = new AlertDialog.Builder(ImportModeles.this,
            AlertDialog.THEME_HOLO_LIGHT);
        }
        b.setTitle(title);
        b.setMessage(message);
        b.setIcon(android.R.drawable.ic_dialog_alert);
        // The dialog cannot be cancelled, so only yes or no ends it.
        b.setCancelable(false);
        //commun au deux cas
        b.setPositiveButton(getString(R.string.yes_alert), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
				// On copie si le media externe est monté
				if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
					copyPdf(sourcePath, destPath);	
				}
				//la mémoire n'est pas accessible
				else {
					showMessage(getString(R.string.opeCanceled_mail), true);
				}

				//Relance calc1 main activity si OK ou sinon
				Intent launchIntent = getBaseContext()
						.getPackageManager().getLaunchIntentForPackage(
								getBaseContext().getPackageName());
			    
				//Lance
			    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    // The relaunch happens whether the copy succeeded, failed or was skipped.
			    startActivity(launchIntent);
			    
			    //On quitte
				finish();
                dialog.cancel();
            }
        });
        b.setNegativeButton(getString(R.string.no_alert), new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int id) {
				finish();				
                dialog.cancel();
            }
        });
        b.create().show(); 
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		//Si aucun répertoire
		(new File(AppSettings.appDirectory)).mkdirs();
		(new File(AppSettings.tmpDirectory)).mkdirs();
		(new File(AppSettings.templatesDirectory)).mkdirs();
							
		Intent intent = getIntent();              
        String action = intent.getAction();
        
        try {
	        // SEND hands the file as EXTRA_STREAM, VIEW as the data; both may be file or content URIs
	        Uri dataUri = Intent.ACTION_SEND.equals(action) ? intent.getParcelableExtra(Intent.EXTRA_STREAM) : intent.getData();
	        	// compareTo returning 0 is an exact, case-sensitive match with "content". A null
	        	// URI or scheme throws here and lands in the bad-format catch.
	        	if ( dataUri.getScheme().compareTo("content") == 0 ) {
	        		
	        	        // Save the attachment as a file
	        	        InputStream attachment = getContentResolver().openInputStream(dataUri);
	        	        OutputStream tmp;
	        	        // openInputStream may return null, and that case is treated as an
	        	        // attachment that cannot be read.
	        	        if (attachment == null) {
	        	            Log.e("onCreate", "cannot access mail attachment");
	        	            throw new IOException("cannot access mail attachment");
	        	        } else {
	        	            // Every content import writes to the same attachment.pdf and
	        	            // overwrites the previous one.
	        	            tmp = new FileOutputStream(AppSettings.tmpDirectory+ "attachment.pdf");
	        	            byte[] buffer = new byte[1024];
	        	            int len;
	        	            // Copies in 1 KB chunks until read returns -1.
	        	            while ((len = attachment.read(buffer)) > 0) {
	        	                tmp.write(buffer, 0, len);
	        	            }
	        	            tmp.close();
	        	            attachment.close();
	        	        }	                	  
	        
	        		this.sourcePath = AppSettings.tmpDirectory+ "attachment.pdf";
	        		// The provider's display name, not the temp file name, decides the stored
	        		// name. "Report.PDF" gives fileName "Report.PDF" and baseName "Report".
	        		this.fileName = baseFileName(getDisplayName(getContentResolver(), dataUri));
	        		this.baseName = fileName.replaceAll("(?i).pdf$", "");
	        		this.destPath = AppSettings.templatesDirectory + fileName;	
	        	} else {
	        		// For file URIs, the last path segment gives the name and the path itself is
	        		// read directly.
	        		this.fileName = baseFileName(dataUri.getLastPathSegment());
	        		this.baseName = fileName.replaceAll("(?i).pdf$", "");
	        		this.sourcePath = dataUri.getPath();
	        		this.destPath = AppSettings.templatesDirectory + fileName;	
	        	}
       	 
	       final String title = getString(R.string.importing_import);
	       final String message = getString(R.string.importLetterhead_import);
	       
	       // Nothing is copied until the user answers.
	       showConfirmDialog(title, message);

        } catch (Exception e) {
	       		// Catches any failure while resolving the source, including a missing display name
	       		// or an unreadable stream.
	       		showMessage(getString(R.string.badFileFormat_import), true);
        }							
	}	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the ToneGenerator that each instance creates when it is constructed.
		toneGenerator.release();
	}
}
