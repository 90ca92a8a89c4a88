/*
 * Imports a calc1 data file opened from another app. onCreate shows a progress dialog and starts a
 * worker thread, which reads the intent's URI with readStream, checks the header and version in
 * importContent, and hands accepted content to FileManager.importData. Results come back as
 * strings, either "ok" or a message, and the thread chooses the toast, beep and next step from
 * them. On success it stores view mode 2 and relaunches the app's launch activity. On every path
 * the thread ends by finishing this activity.
 */
package com.melsatro.calc1.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.melsatro.calc1.free.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Cette activity importe les fichiers de calculs liés à calc1.
 */
public class ImportCalculs extends Activity {
	
	// Audio effect for errors
	final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
	
	protected ProgressDialog progressDialog;
	
	// The file content
	String fileContent = "";
	
	/**
	 * Get The response string from an InputStream
	 * @param is InputStream
	 * @return String The response string
	 */
	public static String readStream(InputStream is) {
	    // Lines are joined with no separator because readLine strips the line breaks, while the
	    // tab after the version header is kept.
	    StringBuilder sb = new StringBuilder();
	    BufferedReader r;
        try {
        	/* First, we need a buffered reader */
        	r = new BufferedReader(new InputStreamReader(is));				
	        String line;
	        while ((line = r.readLine()) != null) {
	            sb.append(line);
	        }
        } catch (IOException e) {
			e.printStackTrace();
			// un contenu tronqué n'est pas importé
			return "Memory error !";
		}
	    return sb.toString();
	}

	//IMPORT du contenu du fichier 
	public String importContent(final String fileContent, final FileManager fileManager) {
		//vérification du fichier, texte commencant par "calc1-v"
		if ( fileContent.indexOf("calc1-v") == 0 ) {
			//get the version number
			String version = fileContent.substring(7, fileContent.indexOf("\t"));
			// For a header of "calc1-v1\t…", substring(7, tab position) gives "1", so the file is
			// imported. For "calc1-v2\t…" the result is 2, and the download-latest message is
			// returned.
			Integer versionNumber = Integer.valueOf(version);
			
			//la version du fichier doit être inférieur ou égale à la version actuelle
			if (versionNumber <= 1) {
				try {
					// Format version 1 is passed to importData. "ok" is the only value onCreate
					// treats as success.
					fileManager.importData(fileContent, 1);
					return "ok";
				}
				//on ne peut pas écrire
				catch (IOException e2) {
					return "Memory error !";
				}
			}
			
			return getString(R.string.downloadLast_import)+".";
			
		// format de fichier non reconnu
		} else {
			// Content that does not start exactly with "calc1-v" ends here. That includes the
			// empty string left when the stream could not be opened.
			return getString(R.string.badFileFormat_import)+".";
		}
	}
	
	public void showToast(final String msg, final int length) {
	    // This is called from the worker thread, so the toast is posted to the UI thread.
	    runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	// A length of 1 gives a short toast. Any other value, such as the 2 used for
	        	// errors, gives a long one.
	        	Toast.makeText(ImportCalculs.this, msg, (length == 1) ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
	        }
	    });
	}

	/**
	 * Launches when this activity is created
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Le layout de base
		super.onCreate(savedInstanceState);
		
		Calc.expression="oat;";
		// The FileManager is created on the UI thread and later handed by the worker thread to
		// importContent.
		final FileManager fileManager = new FileManager(getBaseContext());
		
		//Sablier						
		progressDialog = ProgressDialog.show(ImportCalculs.this, getString(R.string.pleaseWait_debut),
		getString(R.string.importing_import)+"\u2026", true);
		
		// Reading and importing run off the UI thread. Toasts go through showToast, and the
		// relaunch is started from the thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				
			    try {
		            // Storing in String
					InputStream is = getContentResolver().openInputStream(getIntent().getData());
		            
					// fileContent is a field, so the result outlives the try. If openInputStream
					// throws, it stays "", and importContent then reports a bad format.
					fileContent = readStream(is);
					is.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}			            
				
				//Memory error
				if ( fileContent.equals("Memory error !") ) {	//Tell user
					progressDialog.dismiss();
					showToast(fileContent, 2);
					toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
				}
				//si la version du fichier est correcte, l'import s'execute
				else {
					String result = importContent(fileContent, fileManager);
					
					// Aucune erreur, tout s'est bien passé
					if (result.equals("ok")) {
						progressDialog.dismiss();
						//Notifie user
						showToast(getString(R.string.importCompleted_import), 1);
						
						//Relance calc1, hack de reboot
						Intent launchIntent = getBaseContext()
								.getPackageManager().getLaunchIntentForPackage(
										getBaseContext().getPackageName());
						
						//Force le chargement des préférences par défaut et du mode d'affichage
						PreferenceManager.setDefaultValues(getBaseContext(), R.xml.preferences, false);	    
						SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
						SharedPreferences.Editor editor = sharedPrefs.edit();
						AppSettings.viewMode = 2;
						// The view mode is stored under the "viende" key. AppSettings.viewMode is
						// set first, so the static field and the stored preference agree.
						editor.putInt("viende", AppSettings.viewMode);		
				    	editor.commit();
				    	
						//Lance
						launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(launchIntent);
					}
					// Une erreur s'est produite
					else {
						progressDialog.dismiss();
						//Notifie user
						showToast(getString(R.string.importInterrupted_import)+"\u2026\n"+result, 2);
						toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
					}			
				}
				
				// This is reached on every path, so the activity never stays open after the thread
				// ends.
				finish();
			}
		}
		).start();
	}
	
	@Override
    public void onStart() {
    	super.onStart();
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the ToneGenerator that each instance creates when it is constructed.
		toneGenerator.release();
	}
}
