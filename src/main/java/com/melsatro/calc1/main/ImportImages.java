/*
 * Takes an image sent or opened from another app, checks that it decodes as a bitmap and, once the
 * user agrees, copies it into AppSettings.logosDirectory. onCreate resolves a readable file path
 * from the URI in one of three ways: directly, through the MediaStore DATA column, or by copying a
 * content stream to the tmp directory. It then splits the file name into baseName and extension
 * and stores sourcePath and destPath in fields. The dialog's yes button passes those fields to
 * copyFile and then relaunches the main activity, while no just closes. Any failure during
 * preparation shows the bad-format message.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.widget.Toast;

import com.melsatro.calc1.free.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * Cette activité traite les images reçues. 
 * Les enregistre dans /calc1/logos si elles sont des images valides.
 */
public class ImportImages extends Activity {
	
	// Audio effect for errors
	final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
	
	/**
	 * This is the source URI, taken from EXTRA_STREAM for SEND and from the intent data otherwise.
	 */
	private Uri dataUri;
	private String fileName = "";
	private String sourcePath = "";
	private String destPath = "";
	/**
	 * baseName and extension come from splitting the file name at its last dot. copyFile rebuilds
	 * renamed copies from them.
	 */
	private String baseName = "";
	private String extension = "";
	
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
	private void copyFile(String inputPath, String outputPath) {
		try {
			//Rep de destination
			File destinationDir = new File(AppSettings.logosDirectory);
			//open streams
			File fin = new File(inputPath);
			File fout = new File(outputPath);
			// re-set output in case of duplication!!!
			if (fout.exists()) {
				// Tries "name (1).ext", "name (2).ext" and so on in the logos directory until a
				// name is free. If photo.png and photo (1).png both exist, the copy becomes photo
				// (2).png.
				int i = 1;
				while (fout.exists() ) {
					String newBaseName = baseName+" ("+i+")"+"."+extension;
					fout = new File(destinationDir, newBaseName);
					i++;
				}
			}
			//Copie, les flux sont fermés aussi en cas d'erreur
			try (InputStream in = new FileInputStream(fin); OutputStream out = new FileOutputStream(fout)) {
				// Transfer bytes from in to out
				byte[] buf = new byte[4096];
				int len;
				// read returns -1 at the end of the stream, which ends the loop. The fixed 4 KB
				// buffer keeps memory use flat for large images.
				while ((len = in.read(buf)) > 0) {
				    out.write(buf, 0, len);
				}
			}
			//show message
			showMessage(getString(R.string.importCompleted_import), false);
			// Success and failure both only show a message. The dialog handler continues with the
			// relaunch either way.
			return;
		}
		catch ( IOException e ) {
			showMessage(getString(R.string.importInterrupted_import), true);
		    return;
		}
	}
	
	public String getPathFromUri(Uri uri){
	    String[] projection = { MediaStore.Images.Media.DATA };
	    // Only the DATA column, the file path MediaStore keeps for the image, is requested. The
	    // first row is read, and the cursor is closed even if getString throws.
	    Cursor cursor = getContentResolver().query(uri, projection, null, null, null); 
	    int column_index = cursor
	            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    cursor.moveToFirst();
	    try {
	        return cursor.getString(column_index);
	    } finally {
	        cursor.close();
	    }
	}
	
	//CONFIRM - Message de demande de confirmation pour importer l'image
    @SuppressLint("NewApi")
	public void showConfirmDialog(String title, String message) {
    
        AlertDialog.Builder b;
        // Below Honeycomb the plain builder is used. From Honeycomb on, the two-argument
        // constructor applies the Holo light theme.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            b = new AlertDialog.Builder(ImportImages.this);
        }
        else {
            b = new AlertDialog.Builder(ImportImages.this,
            AlertDialog.THEME_HOLO_LIGHT);
        }
        b.setTitle(title);
        b.setMessage(message);
        b.setIcon(android.R.drawable.ic_dialog_alert);
        // The dialog cannot be cancelled, so back or a touch outside does not dismiss it; only yes
        // or no ends it.
        b.setCancelable(false);
        //commun au deux cas
        b.setPositiveButton(getString(R.string.yes_alert), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
				// On copie si le media externe est monté
				if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
					copyFile(sourcePath, destPath);	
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
		(new File(AppSettings.logosDirectory)).mkdirs();
					
		Intent intent = getIntent();              
        String action = intent.getAction();
        
        try {
	        // SEND delivers the file as the EXTRA_STREAM extra, and other actions such as VIEW
	        // deliver it as the intent data.
	        if (Intent.ACTION_SEND.equals(action)) {	
	            dataUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
	        }
	        else {	
	       		dataUri = intent.getData();	       	             		
	        }

	       	// Other providers give no file path: the stream is copied to tmp under its display name
	       	if (ContentResolver.SCHEME_CONTENT.equals(dataUri.getScheme()) && !dataUri.getPath().contains("external/images/media")) {
	       		// Only the last element of the display name is kept before it is joined to the tmp
	       		// directory, so "a/b/c.png" becomes "c.png".
	       		sourcePath = AppSettings.tmpDirectory + new File(ImportModeles.getDisplayName(getContentResolver(), dataUri)).getName();
	       		new FileManager(this).copyStream(getContentResolver().openInputStream(dataUri), new FileOutputStream(sourcePath));
	       	} else
	       	sourcePath = !dataUri.getPath().contains("external/images/media") ?
        		dataUri.getPath() : 
        		getPathFromUri(dataUri);
		
       		// decodeFile returns null for a file it cannot decode.
       		Bitmap bitmap = BitmapFactory.decodeFile(sourcePath);
       		
       		//To test image file validity before copying:
       		//an undecodable image gives a null bitmap, which throws here
       		bitmap.equals(null);
		        
		    // The name is the part after the last slash. The regex splits only at the last dot, so
		    // "my.logo.png" gives baseName "my.logo" and extension "png". A name with no dot has
		    // no second part, and reading nameParts[1] then throws into the bad-format catch.
		    String[] parts = sourcePath.split("/");
		    String name = parts[parts.length - 1];
		    this.fileName = name;
		    String[] nameParts = name.split("\\.(?=[^\\.]+$)");
		    this.baseName = nameParts[0];
		    this.extension = nameParts[1];
		    
		    // destPath keeps the original name, and copyFile picks another name only if this one
		    // is taken.
		    this.destPath = AppSettings.logosDirectory + this.fileName;
		    
		    final String title = getString(R.string.importing_import);
		    final String message = getString(R.string.importLogo_import);
		    
		    // The copy waits for the user's answer in the dialog.
		    showConfirmDialog(title, message);
	       		
        } catch (Exception e) {
        	// Catches every failure above, including a null URI, an image that cannot be decoded
        	// and a name with no extension.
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
