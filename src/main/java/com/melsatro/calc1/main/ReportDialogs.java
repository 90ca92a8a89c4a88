/*
 * Builds a non-cancelable dialog showing an HTML message with tappable links inside a scroll view.
 * Its three buttons record the user's answer in AppSettings.reportUsageCount and persist it under
 * "utilisationsNbReports". The never and yes buttons set the count to 999, yes also starts the
 * given share intent, and later adds one.
 */
package com.melsatro.calc1.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melsatro.calc1.free.R;

public class ReportDialogs {
	
	@SuppressLint("NewApi")
	public static AlertDialog createDialog (final Context context, final int icon, final String title, final String message, final Intent shareIntent) {
		TextView textView = new TextView(context);
		textView.setText(Html.fromHtml(message));
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setTextSize(16);
		textView.setPadding(15, 0, 15, 0);
		ScrollView scrollView = new ScrollView(context);
		scrollView.addView(textView);
		// Initialiser la gestion des préférences
		PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = prefs.edit();
		AlertDialog.Builder alertDialogBuilder;
		// Before Honeycomb the text view gets an explicit white background with black text and
		// blue links; later versions use the light Holo theme and set only text colors. Both
		// branches register the same two buttons.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			textView.setBackgroundColor(Color.WHITE);
			textView.setTextColor(Color.BLACK);
			textView.setLinkTextColor(Color.BLUE);
			alertDialogBuilder = new AlertDialog.Builder(context)
					.setTitle(title)
					.setCancelable(false) 
					.setIcon(icon)
					.setPositiveButton(R.string.never_dialogAlert, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int id) {
							// The field is updated first and then committed synchronously, so
							// memory and preferences hold the same count once the dialog closes.
							AppSettings.reportUsageCount = 999;
							editor.putInt("utilisationsNbReports", AppSettings.reportUsageCount); // Value to store
							editor.commit();
							dialog.cancel();
						}
					})
					.setNegativeButton(R.string.yes_alert, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int id) {
							AppSettings.reportUsageCount = 999;
							editor.putInt("utilisationsNbReports", AppSettings.reportUsageCount); // Value to store
							editor.commit();
							// The share intent starts before the dialog is dismissed, using the
							// caller's context.
							context.startActivity(shareIntent);
							dialog.cancel();
						}
					});
		}
		else {
			textView.setTextColor(Color.BLACK);
			textView.setLinkTextColor(Color.BLUE);
			alertDialogBuilder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
					.setTitle(title)
					.setCancelable(false) 
					.setIcon(icon)
					.setPositiveButton(R.string.never_dialogAlert, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int id) {
							AppSettings.reportUsageCount = 999;
							editor.putInt("utilisationsNbReports", AppSettings.reportUsageCount); // Value to store
							editor.commit();
							dialog.cancel();
						}
					})
					.setNegativeButton(R.string.yes_alert, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int id) {
							AppSettings.reportUsageCount = 999;
							editor.putInt("utilisationsNbReports", AppSettings.reportUsageCount); // Value to store
							editor.commit();
							context.startActivity(shareIntent);
							dialog.cancel();
						}
					});
		}
		// The later button is added after either branch, so both themes show it; it raises the
		// stored count by one instead of setting it to 999.
		return alertDialogBuilder.setNeutralButton(R.string.later_dialogAlert, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int id) {
				AppSettings.reportUsageCount++;
				editor.putInt("utilisationsNbReports", AppSettings.reportUsageCount); // Value to store
				editor.commit();
				dialog.cancel();
			}
		})
		.setView(scrollView)
		.create();
	}

}
