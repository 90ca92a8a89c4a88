/*
 * Builds a dialog that shows HTML text with clickable links in a scrolling view and a single OK
 * button. The dialog is created but not shown, so the caller must call show().
 */
package com.melsatro.calc1.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melsatro.calc1.free.R;

public class DialogHelper {
	
	
@SuppressLint("NewApi")
public static AlertDialog buildHtmlDialog( Context context, int iconId, String title, String textContent) {
		
		TextView textView = new TextView(context);
		textView.setMovementMethod(LinkMovementMethod.getInstance()); //
		// Raw newlines are turned into <br> first, because HTML rendering would otherwise fold
		// them into spaces.
		textView.setText(Html.fromHtml(textContent.replaceAll("(?:\n)","<br>"))); // Importation du texte code html
		textView.setLinksClickable(true);
		 textView.setTextSize(14);
			   textView.setPadding(15,0,15,0);

			   
			// ScrollView
			final ScrollView scrollView = new ScrollView(context);
			scrollView.addView(textView);	   
		 
		 AlertDialog.Builder builder;
			   
	    // Before Honeycomb, the text gets its own white background and the builder takes no theme.
	    // Later versions use the Holo Light theme, so only the text and link colours are set.
	    if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB){
	    	textView.setBackgroundColor(Color.WHITE);
			   textView.setTextColor(Color.BLACK);
	    	
	    	 textView.setLinkTextColor(Color.BLUE);
			 builder = new AlertDialog.Builder(context);
			 } else{
					textView.setTextColor(Color.BLACK);
					textView.setLinkTextColor(Color.BLUE);
				 builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT); // 3 = Theme.Holo.Light
			 }
			   
			   // A null listener on the positive button means a tap just closes the dialog.
			   return builder.setTitle(title)
				   .setCancelable(true)
				   .setIcon(iconId)
				   .setPositiveButton(R.string.ok_alert, null)
				   .setView(scrollView)
				   .create();
										
		
		
	}
}
