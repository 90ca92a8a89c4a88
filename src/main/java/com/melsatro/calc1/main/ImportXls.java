/*
 * Imports a binary .xls workbook, read with Apache POI HSSF, into the app's own record text and
 * hands that text to FileManager. onCreate takes the file from a SEND or VIEW intent. It copies
 * content URIs to a temporary file or checks that a file path lies outside the app's data
 * directory, then asks for confirmation. On yes, a worker thread runs importSheet, which scans the
 * first sheet twice: once to find the rows and precision of numeric cells, and once to turn each
 * row into a record. filePath, fileName, progressDialog and exportBuffer are shared between
 * onCreate, the dialog and the worker thread, and after the import attempt the app is relaunched
 * and this activity finishes.
 */
package com.melsatro.calc1.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.Toast;

import com.melsatro.calc1.free.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Iterator;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;

public class ImportXls extends Activity {
	
	  /**
	   * Plays on the notification stream at full volume; released in onDestroy.
	   */
	  final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME); 
   /**
    * Created in showImportConfirmation, shown when the user accepts, and dismissed by the worker
    * thread after importSheet returns or fails.
    */
   protected ProgressDialog progressDialog; 
    IdGenerator idGenerator= new IdGenerator();
   
    
    /**
     * Set in onCreate and read later by the import thread: the local path of the sheet and the
     * name written into the import header.
     */
    String filePath="";
    String fileName="";

    /**
     * Accumulates the whole import text; starts at 2 KB and grows as rows are added.
     */
    StringBuilder exportBuffer = new StringBuilder(2*1024);
    
	/**
	 * Reads the OpenableColumns display name of a content URI and returns null when the provider
	 * has no such column; the cursor is closed in finally on both returns.
	 */
	public static String getDisplayName(ContentResolver cr, Uri uriUse) {
	        Cursor metaCursor =
	     cr.query(uriUse, null, null, null, null);
	        try {
	            metaCursor.moveToFirst();
	            int nameIndex = metaCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
	            if(nameIndex >= 0){

	                return metaCursor.getString(nameIndex);
	            }else{
	                return null;
	            }
	        } finally {
	            metaCursor.close();
	        }
	    }

	/**
	 * Returns the canonical form of path, or null for null, and throws if it is the app's data
	 * directory or inside it. Canonical paths resolve '..' and links first, so a path that reaches
	 * the data directory through them is refused too; the separator in the prefix test keeps a
	 * sibling directory such as dataDir followed by '2' from matching.
	 */
	private String outsideDataDir(String path) throws IOException {
		if (path == null) return null;
		String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
		String canonical = new File(path).getCanonicalPath();
		if (canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator))
			throw new IOException("File not accessible: " + path);
		return canonical;
	}
  
 /**
  * Beeps, vibrates for 50 ms and shows a long toast; it calls Toast directly, so it is used from
  * the UI thread.
  */
 private void alertUser(String errorStr,boolean isVibrate)
   {
    toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
    Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(50); 
    Toast.makeText(this,errorStr,Toast.LENGTH_LONG).show();
   }
 /**
  * Posts the toast to the UI thread so the import worker can report results; toStyle 1 gives a
  * short toast and any other value a long one.
  */
 public void showToast(final String toast,final int toStyle)
 {
	this.runOnUiThread(new Runnable() {
		  public void run() {

	 Toast toastAlert=
	  toStyle==1? Toast.makeText(ImportXls.this, toast, Toast.LENGTH_SHORT)
	            :Toast.makeText(ImportXls.this, toast, Toast.LENGTH_LONG);

			toastAlert.show();

		  }
		});

}   

	  /**
	   * Builds the yes/no dialog that starts the import; the progress dialog is prepared here but
	   * only shown once the user says yes.
	   */
	  @SuppressLint("NewApi")
	  public void showImportConfirmation(String titre,String description)
	  {

		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getString(R.string.pleaseWait_debut));
		progressDialog.setMessage(getString(R.string.importing_import)+"\u2026");
	     AlertDialog.Builder builder;
	      // The Holo light theme constructor exists only from Honeycomb on, so older devices use
	      // the default builder.
	      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { 
	          builder = new AlertDialog.Builder(ImportXls.this);
	      } else {
	          builder = new AlertDialog.Builder(ImportXls.this, AlertDialog.THEME_HOLO_LIGHT);
	      }
	      builder.setTitle(titre);
	      builder.setMessage(description);
	      builder.setIcon(android.R.drawable.ic_dialog_alert);
	      // Not cancelable, so the user must pick yes or no; no simply finishes the activity.
	      builder.setCancelable(false);
	      builder.setPositiveButton(getString(R.string.yes_alert), new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
			progressDialog.show();
	    		 // The import goes on only with external storage mounted; otherwise the user is
	    		 // alerted and nothing is read.
	    		 final String state = Environment.getExternalStorageState();
	    	    
	    		  if ( Environment.MEDIA_MOUNTED.equals(state) ) {
					// importSheet parses the workbook and writes data off the UI thread; results
					// come back through showToast, which posts to the UI thread.
					new Thread(new Runnable() {
						public void run() {
							boolean importOK=true;
							try{
	    		  importSheet(filePath,fileName);

							}catch(Exception e) // unchecked too: a newer-format or malformed sheet						
			    {

					// Any exception from importSheet, including its 'no row to import'
					// IOException, ends up here as a bad-format toast.
					showToast(getString(R.string.badFileFormat_import), 0);
						importOK=false;
						
			    }
		         progressDialog.dismiss();
		         if(importOK) showToast(getString(R.string.importCompleted_import), 1);
		            
		       
                 //Reload calc1
				Intent launchIntent = getBaseContext().getPackageManager()
					      .getLaunchIntentForPackage( getBaseContext().getPackageName() );
					  // The relaunch runs whether or not the import succeeded; CLEAR_TOP closes
					  // activities above an existing instance of the launched one.
					  launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
							// setDefaultValues with false only fills keys not yet set; then view
							// mode 2 is stored under 'viende' before the app restarts.
							PreferenceManager.setDefaultValues(getBaseContext(), R.xml.preferences, false);
							SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
							SharedPreferences.Editor editor=sp.edit();
						
							AppSettings.viewMode=2;
							editor.putInt("viende", AppSettings.viewMode);
							editor.commit();
			
					  startActivity(launchIntent);
					  finish();
    		  
						}
					}).start();
    		  
		        }else  alertUser(getString(R.string.opeCanceled_mail),true);
	          dialog.cancel();
	        }
	      });
	      builder.setNegativeButton(getString(R.string.no_alert), new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	finish();
	          dialog.cancel();
	        }
	      });
	      AlertDialog alert = builder.create();
	      alert.show();
	      
	  }
	  

     
    	
    	     
         /**
          * Builds the import text from the first sheet and passes it to FileManager, throwing
          * IOException when the file cannot be read or no row holds an operation. The text starts
          * with 'calc1-v1', the name and a tab, then one record per row ending in the µ sign, then
          * a tab-separated trailer.
          */
         public void importSheet(String filePath,String addonTitle) throws IOException
         {
  			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor=sp.edit();
        	
        	 AppSettings appSettings = new AppSettings(getBaseContext());
        	 
        	 
        	 // HSSFWorkbook reads only the binary .xls format; other content throws here, and the
        	 // caller reports it as a bad format.
        	 InputStream inp = new FileInputStream(filePath);
        	 HSSFWorkbook wb=new HSSFWorkbook(inp);
        	 String comment="";
        	 String comment1="";
        	 long dateL=System.currentTimeMillis();

						exportBuffer.append("calc1-v1\t");
	    	               exportBuffer.append(addonTitle);

	    	        exportBuffer.append("\t");
        
     	 // First pass: over every cell of sheet 0, find the row range holding plain numbers and
     	 // their largest decimal count.
     	 HSSFSheet sheet0 = wb.getSheetAt(0);
         Iterator<Row> sheet0Iterator = sheet0.iterator();
         int firstRow=-1;
         int lastRow=-1;
 
         int nbDec=0;
         while (sheet0Iterator.hasNext()) {

             Row row = sheet0Iterator.next();
           
             Iterator<Cell> cellIterator = row.iterator();
             while (cellIterator.hasNext()) {

                 Cell cell = cellIterator.next();
					
                 // Text, blank and date-formatted cells are ignored, so a date in column A neither
                 // widens the range nor sets the precision.
                 if(cell.getCellType()!=Cell.CELL_TYPE_NUMERIC || DateUtil.isCellDateFormatted(cell)) continue;
                 // firstRow is the row of the first numeric cell, lastRow that of the latest one;
                 // the second pass walks only this range.
                 if(firstRow==-1) firstRow=cell.getRowIndex(); lastRow=cell.getRowIndex();
                // BigDecimal.valueOf uses the shortest decimal text of the double; for 100.0,
                // stripping zeros leaves a scale of -2, which the max below clamps to 0.
                BigDecimal bigDecimal=BigDecimal.valueOf(cell.getNumericCellValue());
                // Digits after the point without trailing zeros, e.g. 2.25 gives 2 and 5.0 gives 0.
                int cellDecimals=Math.max(0, bigDecimal.stripTrailingZeros().scale());

				//Keep the highest number of decimals
				if(cellDecimals>nbDec) nbDec=cellDecimals;
			
             }

         }
         //Adjust the display to the precision max
         if(nbDec>6) nbDec=6;
    	   // Precision is capped at 6 above; for example nbDec 2 gives '.00' and 0 gives '.'.
    	   String nbDigitsStr="."+"0000000000000".substring(0,nbDec);
   	 
			// The precision is saved and the settings reloaded before the second pass, so the
			// reload sees the new value before rows are formatted.
			editor.putString("nbDecPref", nbDigitsStr);
			editor.commit();
   	 
			//Refresh the settings
   	  		  appSettings.loadPreferences();	
   	  		
   	   //Loop to fill exportBuffer
         String operationStart="";
         String operationEnd="";
         double endValue=0d;
         double startValue=0d;
		 boolean importOK=false;
         
         // Second pass over the range found by the first; rows that were never created return null
         // and are skipped.
         for(int i=firstRow;i<=lastRow;i++)
      	   {
      	   Row row=sheet0.getRow(i);
      	   if(row==null) continue; 
       
       // getLastCellNum is one past the last cell index, or -1 for an empty row. The floor of 5
       // always visits columns A to E, so the date and both comments are reset for every row,
       // while column F is read only when the row reaches it.
       int columnCount=Math.max(row.getLastCellNum(), 5);
       double rowValue=0d;
       String operation="";
             for(int k=0;k<columnCount;k++){
           	   // Blank cells come back as null, so they take the empty or default branch below.
           	   Cell cell = row.getCell(k , Row.RETURN_BLANK_AS_NULL);
           	   
           	   
           	   // Columns: A date, B and C comments, and D, E and F hold the value for M-, = and
           	   // M+. When more than one of D to F is numeric the rightmost wins, since each
           	   // overwrites rowValue and operation.
           	   switch(k)
           	   { 
           	   //date
           	   case 0:
           	   // A missing or non-date first cell stamps the record with the current time.
           	   if(cell!=null && cell.getCellType()==Cell.CELL_TYPE_NUMERIC && DateUtil.isCellDateFormatted(cell)){
				dateL=cell.getDateCellValue().getTime();
           	   }else dateL=System.currentTimeMillis();
           	   break;   
           	   //comment
	           	   case 1:
	               if(cell==null) { comment="";break;}

                   if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
						comment=Calc.cleanText(cell.getStringCellValue(),true);
                   } else  comment="#####";
                   break;
	          //comment1	               
	           	   case 2:
	               if(cell==null) { comment1="";break;}

                   if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
						comment1=Calc.cleanText(cell.getStringCellValue(),true);
                   } else  comment1="#####";
                   break;
	           //minus
	           	   case 3:
	
                   if(cell!=null && cell.getCellType()==Cell.CELL_TYPE_NUMERIC) {
                	   	
                	   rowValue=cell.getNumericCellValue();
           	        operation="M-";

                   }  
                   break;
	          //equal 
	           	   case 4:

                   if(cell!=null && cell.getCellType()==Cell.CELL_TYPE_NUMERIC) {

                	 rowValue=cell.getNumericCellValue();
           	        operation="=";
                   }                   
                   break;
	        //M+
	           	   case 5:


                   if(cell!=null && cell.getCellType()==Cell.CELL_TYPE_NUMERIC) {

                	 rowValue=cell.getNumericCellValue();
           	        operation="M+";
                         
                   }    
                   break;
           	   }

           	 if(!operation.equals("")) {
           		 // Start value and operation come only from the row at firstRow; endValue and
           		 // operationEnd end up holding the last imported row's.
           		 if(i==firstRow) { operationStart=operation; startValue=rowValue;}
           		 operationEnd=operation;
           		 endValue=rowValue;
           	 }
             }
              // Rows with no number in D to F produce no record.
              if(operation.equals("")) continue;
           
             //id
         	exportBuffer.append(idGenerator.nextId());
         	exportBuffer.append(";");
					//date
         	exportBuffer.append(dateL);		
         	exportBuffer.append(";");
					//comment
         	if(comment1.equals("")) exportBuffer.append(comment);
         	else
         	{
         		exportBuffer.append(comment);
         		exportBuffer.append("antislashn");
         		exportBuffer.append(comment1);

         	}
    
        	exportBuffer.append(";");
					//raw result
        	
        	// The text holds the magnitude; a negative value is marked by the flag below.
        	String amountText=AppSettings.decimalFormat.format(Math.abs(rowValue)); 
        	// Grouping is replaced before the decimal separator, so with '.' grouping and ','
        	// decimal, '1.234,5' becomes '1 234.5' with a non-breaking space rather than a mix of
        	// points.
        	amountText=amountText.replace(AppSettings.groupingSeparator, "\u00A0").replace(AppSettings.decimalSeparator, ".");

        	exportBuffer.append(Calc.normalizeNumber(amountText));
        	exportBuffer.append(";");
        	exportBuffer.append(operation);
        	exportBuffer.append(";");
        	// Flag 1 marks a negative value and 0 any other; the µ sign closes the record. For
        	// example, -50 in column D gives id;time;comment;text for 50;M-;1µ.
        	if(  rowValue<0) exportBuffer.append("1"+"\u00b5");
			else   exportBuffer.append("0"+"\u00b5");
             importOK=true;
	       }
                 
         	// Trailer: the start and end values keep their sign, unlike the row amounts.
         	if(importOK)
         	{
            	String startText=AppSettings.decimalFormat.format(startValue); 
            	startText=startText.replace(AppSettings.groupingSeparator, "\u00A0").replace(AppSettings.decimalSeparator, ".");
				// For an '=' result, trailing decimal zeros are trimmed: '12.2500' becomes '12.25'
				// and '3.000' becomes '3'.
				if(operationStart.equals("=")) startText=startText.replaceAll("([.][0123456789]+[123456789]+)0+([ %])","$1$2").replaceAll("([.][0123456789]+[123456789]+)0+([%]?)$","$1$2").replaceAll("[.][0]+(?![0-9])","");

            	String endText=AppSettings.decimalFormat.format(endValue); 
            	endText=endText.replace(AppSettings.groupingSeparator, "\u00A0").replace(AppSettings.decimalSeparator, ".");
				if(operationEnd.equals("=")) endText=endText.replaceAll("([.][0123456789]+[123456789]+)0+([ %])","$1$2").replaceAll("([.][0123456789]+[123456789]+)0+([%]?)$","$1$2").replaceAll("[.][0]+(?![0-9])","");

				//current date
				dateL=System.currentTimeMillis(); 
				
		         	exportBuffer.append("\t");       
		         	
		         	// The current time is written twice here and twice again near the end.
		         	exportBuffer.append(dateL);
		         	exportBuffer.append("\t");
		         	exportBuffer.append(dateL);
		         	exportBuffer.append("\t");
		         	exportBuffer.append(endText);
		         	exportBuffer.append("\t");
		         	exportBuffer.append(operationEnd);
		         	exportBuffer.append("\t");
		         	exportBuffer.append(startText);
		         	exportBuffer.append("\t");
		         	exportBuffer.append(operationStart);
		         	
		         	
			exportBuffer.append("\t"+"1");
			
			// Currency settings built from the default currency with empty and zero arguments.
			exportBuffer.append("\t"+AppSettings.buildDevisSettings(AppSettings.defaultCurrency, "", "", 0,0));
			exportBuffer.append("\t"+"");
			
			exportBuffer.append("\t"+"");
			exportBuffer.append("\t"+"");
			exportBuffer.append("\t"+"");

			exportBuffer.append("\t"+dateL);
			exportBuffer.append("\t"+dateL);

			exportBuffer.append("\t"+"\u00b5");
    	     // Only reached when at least one record was written.
    	     new FileManager(getBaseContext()).importData( exportBuffer.toString(), 1); 
    		 }else throw new IOException("no row to import");
     	  
         }
 
    	
   
         /**
          * Resolves the incoming file to a local path and name, then asks for confirmation; any
          * failure here, such as a missing URI, only shows the bad-format toast.
          */
         @Override
         public void onCreate(final Bundle savedInstanceState)
         {
             super.onCreate(savedInstanceState);
 
         Intent intent=getIntent();
         final String action=intent.getAction();
        
         Calc.expression="oat;";
         
 
     
         try{
        	String dataTitle=""; 
        	String dataExplanation=""; 
        	String importTemplate="";
        	
         // SEND hands the file as EXTRA_STREAM, VIEW as the data; both may be file or content URIs
         Uri dataUri= Intent.ACTION_SEND.equals(action) ? intent.getParcelableExtra(Intent.EXTRA_STREAM) : intent.getData();
        	//Launch the import of the file	
     		if (dataUri.getScheme().compareTo(ContentResolver.SCHEME_CONTENT) == 0){
				// A content URI has no usable path, so its stream is copied in 1 KB chunks to
				// attachment.xls in the temp directory, replacing any earlier copy.
				InputStream attachment = getContentResolver().openInputStream(dataUri);
			if(attachment == null) {
				Log.e("onCreate", "cannot access mail attachment");
				throw new IOException("cannot access mail attachment");
				}else{
			(new File(AppSettings.tmpDirectory)).mkdirs();
			FileOutputStream tmp = new FileOutputStream(AppSettings.tmpDirectory+"attachment.xls");
			byte[] buffer = new byte[1024];
			int count;
			while((count = attachment.read(buffer)) > 0) {
			tmp.write(buffer, 0, count);
			}
					tmp.close();
					attachment.close();
			}

			 // For content URIs the name comes from the provider's display name and may be null.
			 filePath=AppSettings.tmpDirectory+"attachment.xls";	
        	   fileName=getDisplayName(getContentResolver(),dataUri);
			}else{
			 // A file path is canonicalized and refused if it points into the app's own data
			 // directory.
			 filePath=outsideDataDir(dataUri.getPath());	
        	  fileName=dataUri.getLastPathSegment();		
			}
	
         // SEND gets a short prompt; VIEW also lists the expected format.
         if( Intent.ACTION_SEND.equals(action)) {
        		 dataTitle=getString(R.string.importing_import);
        		dataExplanation=getString(R.string.importXls_import); 
         }else {
        	   
      	    dataTitle=getString(R.string.importXls_import);
        	   importTemplate="\n\u2666\u00a0"+getString(R.string.importTemplate_debut);
       	
       	dataExplanation=getString(R.string.importFormat_debut)+
        	"\n\n\u2666\u00a0"+getString(R.string.formatXls_debut)+
        	importTemplate+
        	"\n\u2666\u00a0"+getString(R.string.importNoImported_debut);       
       
         } 
         showImportConfirmation(dataTitle,dataExplanation);  
        	 
         }catch(Exception ex) {
         	showToast(getString(R.string.badFileFormat_import), 0);
            
           
         }
 
   
         }     

         /**
          * Frees the tone generator's native resources once the activity is gone.
          */
         @Override
         protected void onDestroy() {
             super.onDestroy();
             toneGenerator.release();
         }
}
