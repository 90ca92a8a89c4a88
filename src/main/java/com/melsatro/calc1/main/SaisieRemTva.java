/*
 * Activity that takes a pre-tax total passed in as the "tot" extra and lets the user enter a
 * discount amount, a discount percentage, a VAT percentage and an amount already paid, then shows
 * the breakdown down to the amount due. Each edit goes through validateInput, which checks the
 * field and calls refreshDisplay; refreshDisplay runs computeAmounts to fill the BigDecimal
 * fields, then shows or hides each row according to which inputs are empty. Tapping a label opens
 * showEditDialog to rename it, and the new text is stored in the static fields of AppSettings.
 * Tapping the bold final amount or the total with tax opens showRoundingChoices, which turns a
 * chosen round figure into an extra discount plus a VAT correction. clickOk returns the inputs and
 * that correction as one µ-separated string and closes the activity.
 */
package com.melsatro.calc1.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;

/**
 * The four text fields are the source of truth for the inputs and are re-read on every refresh,
 * while totalAmount comes only from the launching intent.
 */
public class SaisieRemTva extends Activity {
	/**
	 * Percent texts as last shown, with trailing zeros and a bare trailing dot removed and '.'
	 * still as the decimal mark; they are also passed to showEditDialog to fill the '%'
	 * placeholder of a renamed percent label.
	 */
	private String lastVatPctText,
			lastDiscPctText;

	/**
	 * Label codes, 1 to 4 for the total row and 7 or 8 for the after-discount row, chosen by
	 * refreshDisplay for the current mix of discount and VAT, so the label dialog knows which
	 * default and which AppSettings field apply. They stay 0 until refreshDisplay first runs at
	 * the end of bindViews.
	 */
	private int totalRowKind = 0, 
			afterDiscountRowKind = 0;

	/**
	 * Only vatDelta and vatAdjustment start at zero; the rest stay null until set. totalAmount and
	 * hundred come from onCreate, and computeAmounts fills the derived amounts on each refresh.
	 * chosenAmount is set only by a rounding choice, and it is read only while vatAdjustment is
	 * non-zero, which can only follow such a choice. vatAdjustment accumulates the corrections
	 * from rounding choices and is added to the computed VAT.
	 */
	private BigDecimal totalAmount,
			vatAmount, 
			discountAmount, 
			discountFromPct,
			netHtAmount, 
			ttcAmount, 
			paidAmount,
			dueAmount, 
			hundred, 
			vatAdjustment,
			vatDetailAmount, 
			grossNetAmount,
			chosenAmount,
			vatDelta = vatAdjustment = BigDecimal.ZERO;

	/**
	 * totalOkLayout is the focus target after Done or after a rounding dialog closes; vatPctLayout
	 * takes focus when a saved VAT rate is prefilled.
	 */
	private LinearLayout totalOkLayout,vatPctLayout;
	/**
	 * discountAmountView, discountPctView, vatPctView and paidView are the four input fields, cast
	 * as EditText in bindViews; the others are the label and value pairs of the summary rows.
	 */
	private TextView discountAmountView, vatPctView, paidView, totHtView, discountValueView,
			discountPctValueView, afterDiscView, vatView, ttcView, paidValueView, dueAmountView,
			vatPctLabelView, totHtLabelView, discountLabelView, discountPctLabelView,
			afterDiscLabelView, vatLabelView, ttcLabelView, paidLabelView, dueLabelView,
			discountPctView;
	private View separator1, separator2, separator3;
	/**
	 * Beep played when validateInput rejects an entry; released in onDestroy.
	 */
	final ToneGenerator beep = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
	final Context context = this;
	/**
	 * Its loadPreferences runs at the top of bindViews, before any AppSettings label or format is
	 * read there.
	 */
	AppSettings labels =new AppSettings(context);

	/**
	 * Recomputes every amount, then shows each row only when its input is set. Values are
	 * formatted with AppSettings.decimalFormat at a scale of decimalPref's length minus one, so a
	 * decimalPref three characters long shows two decimals. Also sets totalRowKind and
	 * afterDiscountRowKind and picks which row is drawn bold, which decides where a tap opens the
	 * rounding dialog.
	 */
	private void refreshDisplay(){
		computeAmounts();

		// The pre-discount total is always shown; only its label and style change below.
		totHtView.setText(AppSettings.decimalFormat.format(totalAmount.setScale(AppSettings.decimalPref.length() - 1, BigDecimal.ROUND_HALF_EVEN)));

		if (discountAmountView.getText().toString().equals("")){
			discountLabelView.setVisibility(View.GONE);
			discountValueView.setVisibility(View.GONE);
		} else {
			discountLabelView.setVisibility(View.VISIBLE);
			discountLabelView.setText(AppSettings.discountAmount);
			highlightText(discountLabelView);
			discountValueView.setVisibility(View.VISIBLE);
			// Discounts and payments are shown negated, since they are taken off the amount above
			// them.
			discountValueView.setText(AppSettings.decimalFormat.format(discountAmount.multiply(new BigDecimal("-1")).setScale(AppSettings.decimalPref.length() - 1, BigDecimal.ROUND_HALF_EVEN)));
		}

		if (discountPctView.getText().toString().equals("")) {
			discountPctLabelView.setVisibility(View.GONE);
			discountPctValueView.setVisibility(View.GONE);	
		} else {
			discountPctLabelView.setVisibility(View.VISIBLE);
			// Trailing zeros are dropped only after a dot, then a dot left at the end: '5.50'
			// gives '5.5', '5.0' gives '5', and '50' stays as it is.
			lastDiscPctText = discountPctView.getText().toString();
			if (lastDiscPctText.contains(".")) lastDiscPctText = lastDiscPctText.replaceAll("0+$","");
			if (lastDiscPctText.indexOf(".") == lastDiscPctText.length() -1) lastDiscPctText = lastDiscPctText.substring(0, lastDiscPctText.length() -1);
			// The stored label keeps '%' as a placeholder, which becomes the current rate with the
			// locale separator: 'Discount %' with rate '5.5' and separator ',' gives 'Discount
			// 5,5%'.
			discountPctLabelView.setText(AppSettings.discountPercent.replace("%", lastDiscPctText.replace(".", AppSettings.decimalSeparator) + "%"));
			highlightText(discountPctLabelView);
			discountPctValueView.setVisibility(View.VISIBLE);
			discountPctValueView.setText(AppSettings.decimalFormat.format(discountFromPct.multiply(new BigDecimal("-1")).setScale(AppSettings.decimalPref.length() - 1, BigDecimal.ROUND_HALF_EVEN)));
		}

		// The after-discount row and its separator appear when either discount field is filled;
		// the non-short-circuit & still evaluates both sides.
		if (discountAmountView.getText().toString().equals("") & discountPctView.getText().toString().equals("") ) {
			separator1.setVisibility(View.GONE);
			afterDiscLabelView.setVisibility(View.GONE);
			afterDiscView.setVisibility(View.GONE);
		} else {
			separator1.setVisibility(View.VISIBLE);
			// With no VAT the after-discount amount is the final figure, so it is bold and black,
			// and the bold typeface is what lets a tap on afterDiscView open the rounding dialog.
			// With VAT it is grey and plain, and the total with tax takes that role.
			if (vatPctView.getText().toString().equals("")) {
				afterDiscLabelView.setText(AppSettings.totalAfterDiscountNoTax);
				afterDiscountRowKind = 7;
				highlightText(afterDiscLabelView);
				afterDiscView.setText(AppSettings.decimalFormat.format(netHtAmount.setScale(AppSettings.decimalPref.length() - 1, BigDecimal.ROUND_HALF_EVEN)));
				highlightText(afterDiscView);
				afterDiscView.setTextColor(Color.BLACK);
				afterDiscView.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				afterDiscLabelView.setText(AppSettings.totalAfterDiscountWithTax);
				afterDiscountRowKind = 8;
				highlightText(afterDiscLabelView);
				afterDiscView.setText(AppSettings.decimalFormat.format(netHtAmount.setScale(AppSettings.decimalPref.length() - 1, BigDecimal.ROUND_HALF_EVEN)));
				afterDiscView.setTextColor(Color.GRAY);
				afterDiscView.setTypeface(Typeface.DEFAULT);
			}
			afterDiscLabelView.setVisibility(View.VISIBLE);
			afterDiscView.setVisibility(View.VISIBLE);
		}

		// Without VAT the VAT and with-tax rows are hidden, and the first total row is the final
		// one, bold and roundable, only when no discount is entered either.
		if (vatPctView.getText().toString().equals("")) {
			if (discountAmountView.getText().toString().equals("") & discountPctView.getText().toString().equals("") ) {
				totHtLabelView.setText(AppSettings.totalNoDiscountNoTaxLabel);
				totalRowKind = 1;
				highlightText(totHtLabelView);
				totHtView.setTextColor(Color.BLACK);
				totHtView.setTypeface(Typeface.DEFAULT_BOLD);
				highlightText(totHtView);
			} else {
				totHtLabelView.setText(AppSettings.totalBeforeDiscountNoTax);
				totalRowKind = 2;
				highlightText(totHtLabelView);
				totHtView.setTextColor(Color.GRAY);
				totHtView.setTypeface(Typeface.DEFAULT);
			}
			vatLabelView.setVisibility(View.GONE);	
			vatView.setVisibility(View.GONE);
			separator2.setVisibility(View.GONE);
			ttcLabelView.setVisibility(View.GONE);
			ttcView.setVisibility(View.GONE);
		} else {
			// With VAT the first total row is never final, so it is always grey and plain; codes 3
			// and 4 tell the no-discount and before-discount labels apart.
			if (discountAmountView.getText().toString().equals("") & discountPctView.getText().toString().equals("")) {
				totHtLabelView.setText(AppSettings.totalNoDiscountWithTax);
				totalRowKind = 3;
			} else {
				totHtLabelView.setText(AppSettings.totalBeforeDiscountWithTax);
				totalRowKind = 4;
			}
			highlightText(totHtLabelView);
			totHtView.setTextColor(Color.GRAY);
			totHtView.setTypeface(Typeface.DEFAULT);

			vatLabelView.setVisibility(View.VISIBLE);
			// Same trimming and placeholder filling as for the discount percent above.
			lastVatPctText = vatPctView.getText().toString(); 
			if (lastVatPctText.contains(".")) lastVatPctText = lastVatPctText.replaceAll("0+$","");
			if (lastVatPctText.indexOf(".") == lastVatPctText.length() -1) lastVatPctText = lastVatPctText.substring(0, lastVatPctText.length() -1);
			vatLabelView.setText(AppSettings.taxLabel.replace("%", lastVatPctText.replace(".", AppSettings.decimalSeparator) + "%"));
			highlightText(vatLabelView);
			vatView.setVisibility(View.VISIBLE);
			vatView.setText(AppSettings.decimalFormat.format(vatAmount.setScale(AppSettings.decimalPref.length() - 1, BigDecimal.ROUND_HALF_EVEN)));
			separator2.setVisibility(View.VISIBLE);
			ttcLabelView.setVisibility(View.VISIBLE);
			ttcLabelView.setText(AppSettings.totalWithTaxLabel);
			highlightText(ttcLabelView);
			ttcView.setVisibility(View.VISIBLE);
			ttcView.setText(AppSettings.decimalFormat.format(ttcAmount.setScale(AppSettings.decimalPref.length() - 1, BigDecimal.ROUND_HALF_EVEN)));
			highlightText(ttcView);
		} 

		// The paid and due rows appear together, only when an amount paid is entered.
		if (paidView.getText().toString().equals("")) {
			paidLabelView.setVisibility(View.GONE);
			paidValueView.setVisibility(View.GONE);
			separator3.setVisibility(View.GONE);
			dueLabelView.setVisibility(View.GONE);
			dueAmountView.setVisibility(View.GONE);
		} else {
			paidLabelView.setVisibility(View.VISIBLE);
			paidLabelView.setText(AppSettings.paidLabel);
			highlightText(paidLabelView);
			paidValueView.setVisibility(View.VISIBLE);
			paidValueView.setText(AppSettings.decimalFormat.format(paidAmount.multiply(new BigDecimal("-1")).setScale(AppSettings.decimalPref.length() - 1, BigDecimal.ROUND_HALF_EVEN)));
			separator3.setVisibility(View.VISIBLE);
			dueLabelView.setVisibility(View.VISIBLE);
			dueLabelView.setText(AppSettings.amountDueLabel);
			highlightText(dueLabelView);
			dueAmountView.setVisibility(View.VISIBLE);
			dueAmountView.setText(AppSettings.decimalFormat.format(dueAmount.setScale(AppSettings.decimalPref.length() - 1, BigDecimal.ROUND_HALF_EVEN)));
		}
	}	

	/**
	 * Puts a light grey background over the whole text. Setting the text with BufferType.SPANNABLE
	 * makes getText return a Spannable, which the cast on the next line needs.
	 */
	private void highlightText(TextView myText) { 
		myText.setText(myText.getText(), TextView.BufferType.SPANNABLE);
		Spannable str = (Spannable) myText.getText();
		str.setSpan(new BackgroundColorSpan(Color.LTGRAY), 0, myText.getText().toString().length(), 
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		myText.setText(str);
	}

	/**
	 * Opens a dialog to rename the label viewToEdit. viewToEditItem picks the hint and the
	 * AppSettings field written on dismiss; messageText is the prompt; hideText, when not empty,
	 * replaces the '%' of the new text so the label shows the current rate. Both buttons cancel
	 * the dialog, so the dismiss listener runs on Cancel too and writes the label's current text
	 * back.
	 */
	@SuppressLint("NewApi")
	private void showEditDialog(final TextView viewToEdit, final String messageText, final String hideText, final int viewToEditItem) {
		InputMethodManager imm = (InputMethodManager)getSystemService(Service.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);//Hide keyboard
		// Re-setting the text as a plain String drops the highlight span; the dismiss listener
		// adds it back.
		viewToEdit.setText(viewToEdit.getText().toString());
		
		final View dPrompt = LayoutInflater.from(SaisieRemTva.this).inflate(com.melsatro.calc1.free.R.layout.modif_libelle_defaut, null);
		final EditText editText = (EditText) dPrompt.findViewById(com.melsatro.calc1.free.R.id.ED_modifLibelleDefaut);
		// Codes 1 to 12 pick the default label used as hint. They must match the codes in the
		// dismiss listener, totalRowKind and afterDiscountRowKind.
		if(viewToEditItem==12){	editText.setHint(AppSettings.amountDueDefault);
		} else if(viewToEditItem==11){	editText.setHint(AppSettings.paidDefault);
		} else if(viewToEditItem==10){	editText.setHint(AppSettings.totalWithTaxDefault);
		} else if(viewToEditItem==9){	editText.setHint(AppSettings.taxType);
		} else if(viewToEditItem==8){	editText.setHint(AppSettings.totalAfterDiscountWithTaxDefault);
		} else if(viewToEditItem==7){	editText.setHint(AppSettings.totalAfterDiscountDefault);
		} else if(viewToEditItem==6){	editText.setHint(AppSettings.discountPercentDefault);
		} else if(viewToEditItem==5){	editText.setHint(AppSettings.discountAmountDefault);
		} else if(viewToEditItem==4){	editText.setHint(AppSettings.totalBeforeDiscountWithTaxDefault);
		} else if(viewToEditItem==3){	editText.setHint(AppSettings.totalNoDiscountWithTaxDefault);
		} else if(viewToEditItem==2){	editText.setHint(AppSettings.totalBeforeDiscountDefault);
		} else if(viewToEditItem==1){	editText.setHint(AppSettings.totalNoDiscountNoTaxDefault);
		} 
		TextView question = (TextView) dPrompt.findViewById(com.melsatro.calc1.free.R.id.TV_lib);
		question.setText(messageText);

		InputMethodManager imm2 = (InputMethodManager)getSystemService(Service.INPUT_METHOD_SERVICE);
		imm2.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);//Display keyboard
		// The field is prefilled without the rate: the regex removes any run of digits, dots and
		// commas right before '%', so 'VAT 20.5%' becomes 'VAT %'.
		editText.setText(viewToEdit.getText().toString().replaceAll("[0,.123456789]*%","%")); 
		final String originalText = viewToEdit.getText().toString(); 
		Builder editTextBuilder;
		// Below Honeycomb the dialog uses the default theme, since the Builder constructor taking
		// a theme needs API 11.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			editTextBuilder = new Builder(SaisieRemTva.this); 
		} else {
			editTextBuilder = new AlertDialog.Builder(SaisieRemTva.this, AlertDialog.THEME_HOLO_LIGHT);
		}
		editTextBuilder.setView(dPrompt);
		// Not cancelable, so only the two buttons close it, and both hide the keyboard.
		editTextBuilder.setCancelable(false);

		editTextBuilder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id)	{
				// Text equal to the current label leaves it untouched. An emptied field falls back
				// to the hint, the row's default label; otherwise '%' is replaced by hideText when
				// given, so 'VAT %' with hideText '20%' gives 'VAT 20%'.
				String modifiedText = Calc.cleanText(editText.getText().toString(), false);
				if (modifiedText.equals(originalText) == false) {
					if (modifiedText.length() == 0) {
						modifiedText = editText.getHint().toString();
					} else if (!hideText.equals("")) {
						modifiedText = modifiedText.replaceAll("%", hideText);
					}
					viewToEdit.setText(modifiedText);
				}
				// Guards against a label left empty, which would leave the row with no visible
				// caption.
				if (viewToEdit.getText().toString().equals("")) viewToEdit.setText(editText.getHint());
				InputMethodManager imm2 = (InputMethodManager)getSystemService(Service.INPUT_METHOD_SERVICE);
				imm2.hideSoftInputFromWindow(editText.getWindowToken(), 0);//Hide keyboard
				dialog.cancel();
			}
		});

		editTextBuilder.setNegativeButton(
				SaisieRemTva.this
				.getString(com.melsatro.calc1.free.R.string.cancel_alert),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,	int id) {
				InputMethodManager imm2 = (InputMethodManager)getSystemService(Service.INPUT_METHOD_SERVICE);
				imm2.hideSoftInputFromWindow(editText.getWindowToken(), 0);//Hide keyboard
				dialog.cancel();
			}
		});

		final AlertDialog editTextDialog = editTextBuilder.create();
		// Runs after either button. Percent labels, codes 6 and 9, are stored with the rate
		// stripped back to '%' so refreshDisplay can insert whatever rate is current; the others
		// are stored as shown.
		editTextDialog.setOnDismissListener(new OnDismissListener() { 
			@Override
			public void onDismiss(DialogInterface dialog) { 
				highlightText(viewToEdit);
				if (viewToEditItem == 12) {
					AppSettings.amountDueLabel = viewToEdit.getText().toString();
				} else if (viewToEditItem == 11) {
					AppSettings.paidLabel = viewToEdit.getText().toString();
				} else if (viewToEditItem == 10) {
					AppSettings.totalWithTaxLabel = viewToEdit.getText().toString();
				} else if (viewToEditItem == 9) {
					AppSettings.taxLabel = viewToEdit.getText().toString().replaceAll("[0,.123456789]*%","%"); 
				} else if (viewToEditItem == 8) {
					AppSettings.totalAfterDiscountWithTax = viewToEdit.getText().toString();
				} else if (viewToEditItem == 7) {
					AppSettings.totalAfterDiscountNoTax = viewToEdit.getText().toString();
				} else if (viewToEditItem == 6) {
					AppSettings.discountPercent = viewToEdit.getText().toString().replaceAll("[0,.123456789]*%","%"); 
				} else if (viewToEditItem == 5) {
					AppSettings.discountAmount = viewToEdit.getText().toString();
				} else if (viewToEditItem == 4) {
					AppSettings.totalBeforeDiscountWithTax = viewToEdit.getText().toString();
				} else if (viewToEditItem == 3) {
					AppSettings.totalNoDiscountWithTax = viewToEdit.getText().toString();
				} else if (viewToEditItem == 2) {
					AppSettings.totalBeforeDiscountNoTax = viewToEdit.getText().toString();
				} else if (viewToEditItem == 1) {
					AppSettings.totalNoDiscountNoTaxLabel = viewToEdit.getText().toString();
				} 
			} 
		});

		editTextDialog.show();
	}
	
	/**
	 * Offers round figures of roundMe cut downward at fewer and fewer decimals, then turns the
	 * chosen one into an extra fixed discount, plus a VAT correction when the discount alone
	 * cannot reach it exactly.
	 */
	@SuppressLint("NewApi")
	private void showRoundingChoices(BigDecimal roundMe, final TextView viewToChange, final String title) {
		InputMethodManager imm = (InputMethodManager)getSystemService(Service.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);//Hide keyboard

		String roundedList = "";
		String lastAmount = "";
		String nextAmount;
		// One candidate per character of roundMe less two, plus one when there is no dot. At two
		// display decimals, 1234.56 has length 7 and gives 5 scales, 2 down to -2, for the values
		// 1234.56, 1234.5, 1234, 1230 and 1200.
		int maxRounds = roundMe.toString().length() - 2; 
		if (!roundMe.toString().contains(".")) {
			maxRounds += 1;
		} 
		for (int decimals = 0; decimals < maxRounds; decimals++) {
			// ROUND_FLOOR rounds toward negative infinity, so every candidate is at most roundMe;
			// a negative scale rounds down to tens, hundreds and so on.
			nextAmount = AppSettings.decimalFormat.format(  roundMe.setScale(AppSettings.decimalPref.length() - 1 - decimals, BigDecimal.ROUND_FLOOR));
			// Consecutive scales that format to the same text, as with a value already round, are
			// listed once.
			if (!lastAmount.equals(nextAmount)) {
				roundedList += nextAmount + "\u00b5"; 
				lastAmount = nextAmount;
			}
		}
		// µ separates the items; split drops the trailing empty piece left after the last
		// separator.
		final String[] items = roundedList.split("\u00b5");
		Builder roundAlert;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			roundAlert = new Builder(SaisieRemTva.this); 
		} else {
			roundAlert = new AlertDialog.Builder(SaisieRemTva.this, AlertDialog.THEME_HOLO_LIGHT);
		}
		roundAlert.setTitle(title);
		roundAlert.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// The displayed text is turned back into a plain number by dropping grouping
				// separators and making the decimal separator a dot.
				chosenAmount = new BigDecimal(items[item].replace(AppSettings.groupingSeparator, "").replace(AppSettings.decimalSeparator, "."));
				// Extra pre-tax reduction needed: the current net, or the total when no discount
				// is set, minus the chosen amount stripped of VAT. At two decimals, with total
				// 100, VAT 20 and 100.05 chosen: 100.05 / 1.20000000 = 83.375, rounded half-even
				// to 83.38, so 100 - 83.38 = 16.62 more discount.
				BigDecimal estimatedNetHT = (discountAmountView.getText().toString().equals("") & discountPctView.getText().toString().equals("")  ? totalAmount : netHtAmount)
						.subtract(vatPctView.getText().toString().equals("") ? chosenAmount : chosenAmount.divide(new BigDecimal("1.0").add(new BigDecimal(vatPctView.getText().toString()).divide(hundred, 8, BigDecimal.ROUND_HALF_EVEN)), AppSettings.decimalPref.length() - 1, BigDecimal.ROUND_HALF_EVEN));
				// The new fixed discount is the old one plus that gap; a zero result clears the
				// field rather than showing 0.
				if (discountAmount.add(estimatedNetHT).compareTo(BigDecimal.ZERO) != 0) {
					discountAmountView.setText(discountAmount.add(estimatedNetHT).toPlainString());
				} else {
					discountAmountView.setText("");	
				}

				// Setting discountAmountView above already ran its watcher, so ttcAmount here is
				// the total recomputed with the new discount and the adjustment in force. The gap
				// to the chosen amount is added to vatAdjustment, which computeAmounts then adds
				// to the VAT.
				vatAdjustment= vatAdjustment.add(chosenAmount.subtract(ttcAmount));
				// Continuing the example, a net of 83.38 gives VAT 16.676, rounded to 16.68, and a
				// total of 100.06, so vatAdjustment becomes -0.01; this refresh then shows VAT
				// 16.67 and a total of exactly 100.05.
				refreshDisplay();
				dialog.cancel();
			}
		});
		AlertDialog alert = roundAlert.create();
		// However the list closes, focus moves to totalOkLayout, away from the input fields.
		alert.setOnDismissListener(new OnDismissListener() { 
			@Override
			public void onDismiss(DialogInterface dialog) { 
				totalOkLayout.clearFocus();
				totalOkLayout.requestFocus();
			} 
		});
		alert.show();
	}

	/**
	 * Derives every amount from totalAmount and the four text fields, each rounded half-even to
	 * the display scale; an empty field counts as zero. Both discounts come off the original
	 * total: total 200, discount 10 and 5% give discountFromPct 10.00 and net 180.00; VAT 20 adds
	 * 36.00 for 216.00, and 50 paid leaves 166.00 due. new BigDecimal throws on a lone '.', so
	 * callers turn '.' into '0.' or skip refreshing on it.
	 */
	private void computeAmounts() {
		discountAmount = discountAmountView.getText().toString().equals("") ? BigDecimal.ZERO : 
			new BigDecimal(discountAmountView.getText().toString()).setScale(AppSettings.decimalPref.length() - 1, BigDecimal.ROUND_HALF_EVEN);
		discountFromPct = (discountPctView.getText().toString().equals("") ? BigDecimal.ZERO : 
			new BigDecimal(discountPctView.getText().toString()).multiply(totalAmount).divide(hundred).setScale(AppSettings.decimalPref.length() - 1, BigDecimal.ROUND_HALF_EVEN));
		netHtAmount = new BigDecimal("0.0").add(totalAmount).subtract(discountAmount).subtract(discountFromPct).setScale(AppSettings.decimalPref.length() - 1, BigDecimal.ROUND_HALF_EVEN);
		if (vatPctView.getText().toString().equals("")) {
			vatAmount = BigDecimal.ZERO;
		} else {
			// Dividing by 100 always terminates, so divide without a scale does not throw here.
			// vatAdjustment is added after rounding, so a non-zero correction shifts the shown VAT
			// and total by exactly its amount.
			vatAmount = new BigDecimal(vatPctView.getText().toString()).multiply(netHtAmount).divide(hundred).setScale(AppSettings.decimalPref.length() - 1, BigDecimal.ROUND_HALF_EVEN).add(vatAdjustment);
			if (vatAdjustment.compareTo(BigDecimal.ZERO) != 0) {
				// While an adjustment is in force, the VAT is recomputed at eight decimals and
				// kept one decimal wider than the display. vatDelta, net plus that VAT minus
				// chosenAmount, is returned in the result of clickOk.
				vatDetailAmount = new BigDecimal(vatPctView.getText().toString()).multiply(netHtAmount).divide(hundred, 8, BigDecimal.ROUND_HALF_EVEN).add(vatAdjustment).setScale(AppSettings.decimalPref.length(), BigDecimal.ROUND_HALF_EVEN);
				grossNetAmount = netHtAmount.add(vatDetailAmount).setScale(AppSettings.decimalPref.length(), BigDecimal.ROUND_HALF_EVEN);
				vatDelta = grossNetAmount.subtract(chosenAmount);
			}
		}

		paidAmount = paidView.getText().toString().equals("") ? BigDecimal.ZERO : 
			new BigDecimal(paidView.getText().toString()).setScale(AppSettings.decimalPref.length() - 1, BigDecimal.ROUND_HALF_EVEN);
		// The total with tax is net plus VAT; the amount due is that total minus the amount paid
		// and goes negative when more was paid.
		ttcAmount = netHtAmount.add(vatAmount).setScale(AppSettings.decimalPref.length() - 1, BigDecimal.ROUND_HALF_EVEN);
		dueAmount = ttcAmount.subtract(paidAmount).setScale(AppSettings.decimalPref.length() - 1, BigDecimal.ROUND_HALF_EVEN);	
	}

	/**
	 * Loads the label settings, binds every view, and wires the input checks, Done actions and tap
	 * handlers. It must run after totalAmount and hundred are set, since it ends with
	 * refreshDisplay.
	 */
	private void bindViews(){
    	
    	labels.loadPreferences();
    	
		discountAmountView = (EditText) findViewById(com.melsatro.calc1.free.R.id.ED_MtRem);
		discountPctView = (EditText) findViewById(com.melsatro.calc1.free.R.id.ED_PourcenRem);	
		vatPctLabelView = (TextView) findViewById(com.melsatro.calc1.free.R.id.TV_PourcenTva);
		// The tax type name serves both as the caption and as the hint of the VAT rate field.
		vatPctLabelView.setText(AppSettings.taxType);
		vatPctView = (EditText) findViewById(com.melsatro.calc1.free.R.id.ED_PourcenTva);
		vatPctView.setHint(AppSettings.taxType);
		paidView = (EditText) findViewById(com.melsatro.calc1.free.R.id.ED_MtPaiements);	
		totHtLabelView = (TextView) findViewById(com.melsatro.calc1.free.R.id.TV_LibTotHt);
		totHtView = (TextView) findViewById(com.melsatro.calc1.free.R.id.TV_TotHt);
		discountLabelView = (TextView) findViewById(com.melsatro.calc1.free.R.id.TV_LibMtRem);
		discountValueView = (TextView) findViewById(com.melsatro.calc1.free.R.id.TV_MtRem);
		discountPctLabelView = (TextView) findViewById(com.melsatro.calc1.free.R.id.TV_LibPourcenRemise);
		discountPctValueView = (TextView) findViewById(com.melsatro.calc1.free.R.id.TV_PourcenRemise);
		separator1 = findViewById(com.melsatro.calc1.free.R.id.separator1);
		afterDiscLabelView = (TextView) findViewById(com.melsatro.calc1.free.R.id.TV_LibTotalApresRemise);
		afterDiscView = (TextView) findViewById(com.melsatro.calc1.free.R.id.TV_TotalApresRemise);
		vatLabelView = (TextView) findViewById(com.melsatro.calc1.free.R.id.TV_LibTva);
		vatView = (TextView) findViewById(com.melsatro.calc1.free.R.id.TV_Tva);
		separator2 = findViewById(com.melsatro.calc1.free.R.id.separator2);
		ttcLabelView = (TextView) findViewById(com.melsatro.calc1.free.R.id.TV_LibTtc);
		ttcView = (TextView) findViewById(com.melsatro.calc1.free.R.id.TV_Ttc);
		paidLabelView = (TextView) findViewById(com.melsatro.calc1.free.R.id.TV_LibDejaPaye);
		paidValueView = (TextView) findViewById(com.melsatro.calc1.free.R.id.TV_DejaPaye);
		separator3 = findViewById(com.melsatro.calc1.free.R.id.separator3);
		dueLabelView = (TextView) findViewById(com.melsatro.calc1.free.R.id.TV_LibMtDu);
		dueAmountView = (TextView) findViewById(com.melsatro.calc1.free.R.id.TV_MtDu);	
		totalOkLayout = (LinearLayout) findViewById(com.melsatro.calc1.free.R.id.LA_TotOk);
		vatPctLayout = (LinearLayout) findViewById(com.melsatro.calc1.free.R.id.LA_PourcenTva);

		// Each input is checked after every change against its own ceiling: 9999999999 for
		// amounts, 99.999999 for percentages; validateInput then refreshes the display.
		discountAmountView.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {
				validateInput("9999999999",SaisieRemTva.this.discountAmountView.getText().toString(),SaisieRemTva.this.discountAmountView);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		discountPctView.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {
				validateInput("99.999999",SaisieRemTva.this.discountPctView.getText().toString(),SaisieRemTva.this.discountPctView);
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The discount percentage also refreshes while it changes, but not while the text
				// is a lone '.', which BigDecimal cannot parse; afterTextChanged, which runs after
				// this, turns it into '0.'.
				if(s.toString().equals(".")==false) { 
					refreshDisplay();
				}
			}
		});

		vatPctView.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				validateInput("99.999999",SaisieRemTva.this.vatPctView.getText().toString(),SaisieRemTva.this.vatPctView);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		paidView.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				validateInput("9999999999",SaisieRemTva.this.paidView.getText().toString(),SaisieRemTva.this.paidView);
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		// On Done, each input field hides the keyboard and hands focus to totalOkLayout; other
		// editor actions return false and keep the default handling.
		vatPctView.setOnEditorActionListener(new TextView.OnEditorActionListener() {   
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Service.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(vatPctView.getWindowToken(), 0);
					totalOkLayout.clearFocus();
					totalOkLayout.requestFocus();
					handled = true;
				}
				return handled;
			}
		});

		discountPctView.setOnEditorActionListener(new TextView.OnEditorActionListener() {   
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Service.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(discountPctView.getWindowToken(), 0);
					totalOkLayout.clearFocus();
					totalOkLayout.requestFocus();
					handled = true;
				}
				return handled;
			}
		});

		discountAmountView.setOnEditorActionListener(new TextView.OnEditorActionListener() {   
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Service.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(discountAmountView.getWindowToken(), 0);
					totalOkLayout.clearFocus();
					totalOkLayout.requestFocus();
					handled = true;
				}
				return handled;
			}
		});

		paidView.setOnEditorActionListener(new TextView.OnEditorActionListener() {   
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Service.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(paidView.getWindowToken(), 0);
					totalOkLayout.clearFocus();
					totalOkLayout.requestFocus();
					handled = true;
				}
				return handled;
			}
		});

		// Label taps open the rename dialog with the row's code; the two total rows pass
		// totalRowKind or afterDiscountRowKind, since their label depends on which inputs are set.
		totHtLabelView.setOnClickListener(new OnClickListener() {  
			public void onClick(View v) {
				showEditDialog(totHtLabelView, getString(com.melsatro.calc1.free.R.string.label_tvaRem), "", totalRowKind);
			}  
		});

		// The total can be rounded only while it is drawn bold, which refreshDisplay does only
		// when no discount and no VAT are entered.
		totHtView.setOnClickListener(new OnClickListener() {  
			public void onClick(View v) {
				if (totHtView.getTypeface() == Typeface.DEFAULT_BOLD) {
					showRoundingChoices(totalAmount, totHtView, 
							getString(com.melsatro.calc1.free.R.string.rounding_tvaRem) + ". " + 
									getString(com.melsatro.calc1.free.R.string.discAdded_tvaRem));
				} 
			} 
		});	

		discountLabelView.setOnClickListener(new OnClickListener() {  
			public void onClick(View v) {
				showEditDialog(discountLabelView, getString(com.melsatro.calc1.free.R.string.label_tvaRem), "", 5);
			}  
		});

		discountPctLabelView.setOnClickListener(new OnClickListener() {  
			public void onClick(View v) { 
				// Percent labels pass the current rate plus '%' as hideText, and their prompt adds
				// a note about that replacement.
				showEditDialog(discountPctLabelView, getString(com.melsatro.calc1.free.R.string.label_tvaRem) + ". (" + getString(com.melsatro.calc1.free.R.string.beReplaced_tvaRem) + ")", lastDiscPctText + "%", 6);
			}  
		});

		afterDiscLabelView.setOnClickListener(new OnClickListener() {  
			public void onClick(View v) {
				showEditDialog(afterDiscLabelView, getString(com.melsatro.calc1.free.R.string.label_tvaRem), "", afterDiscountRowKind);
			}  
		});

		afterDiscView.setOnClickListener(new OnClickListener() {  
			public void onClick(View v) {
				if (afterDiscView.getTypeface() == Typeface.DEFAULT_BOLD) {
					showRoundingChoices(netHtAmount, afterDiscView, 
							getString(com.melsatro.calc1.free.R.string.rounding_tvaRem) + ". " + 
									getString(com.melsatro.calc1.free.R.string.discAdded_tvaRem));
				} 
			} 
		});

		vatLabelView.setOnClickListener(new OnClickListener() {  
			public void onClick(View v) {
				showEditDialog(vatLabelView, getString(com.melsatro.calc1.free.R.string.label_tvaRem) + ". (" + getString(com.melsatro.calc1.free.R.string.beReplaced_tvaRem) + ")", lastVatPctText + "%", 9);
			}  
		});

		ttcLabelView.setOnClickListener(new OnClickListener() {  
			public void onClick(View v) {
				showEditDialog(ttcLabelView, getString(com.melsatro.calc1.free.R.string.label_tvaRem), "", 10);
			}  
		});

		// The total with tax is always offered for rounding; its row is only visible when a VAT
		// rate is set.
		ttcView.setOnClickListener(new OnClickListener() {  
			public void onClick(View v) {
				showRoundingChoices(ttcAmount, ttcView, 
						getString(com.melsatro.calc1.free.R.string.rounding_tvaRem) + ". " + 
								getString(com.melsatro.calc1.free.R.string.discAdded_tvaRem));
			} 
		});

		paidLabelView.setOnClickListener(new OnClickListener() {  
			public void onClick(View v) {
				showEditDialog(paidLabelView, getString(com.melsatro.calc1.free.R.string.label_tvaRem), "", 11);
			}  
		});

		dueLabelView.setOnClickListener(new OnClickListener() {  
			public void onClick(View v) {
				showEditDialog(dueLabelView, getString(com.melsatro.calc1.free.R.string.label_tvaRem), "", 12);
			}  
		});

		// Shows the first breakdown, which also sets the row codes before any label can be tapped.
		refreshDisplay();
	}
	
	/**
	 * Checks one input field after each change, normalises a few shapes of entry, and rolls back
	 * an entry that breaks the limits to the field's last accepted text, kept in its tag. Ends
	 * with refreshDisplay in every case, including an empty field, which counts as zero.
	 */
	protected void validateInput(String maxVal, String inputValue, TextView textViewToCheck) {
		boolean testOk = true;
		if (inputValue.length() > 0) {
			// A lone '.' is skipped here because Double.valueOf cannot parse it; a value over
			// maxVal gets a toast and is rolled back below.
			if ((inputValue.equals(".") == false) &&
					(Double.valueOf(inputValue) > Double.valueOf(maxVal))) { 
				Toast toastError = Toast.makeText(SaisieRemTva.this, SaisieRemTva.this.getString(com.melsatro.calc1.free.R.string.tooBig_paramDevis) , Toast.LENGTH_LONG);
				toastError.setGravity(Gravity.BOTTOM,0, 0);
				toastError.show();
				testOk = false;
			} 
			// A lone '.' becomes '0.' with the cursor at the end; setText runs the watcher again,
			// which checks '0.' before this call goes on.
			if (inputValue.equals(".")) { 
				inputValue = "0.";
				textViewToCheck.setTag("0.");
				textViewToCheck.setText("0.");
				((EditText) textViewToCheck).setSelection(textViewToCheck.getText().length());
			} 
			// A two-digit entry with a leading zero loses it, so '05' becomes '5'.
			if ((inputValue.contains(".") == false) & 
					(inputValue.length() == 2) & 
					(inputValue.substring(0, 1).equals("0"))) { 
				inputValue = inputValue.substring(1, 2);
				textViewToCheck.setTag(inputValue);
				textViewToCheck.setText(inputValue);
				((EditText) textViewToCheck).setSelection(textViewToCheck.getText().length());
			} 

			// Restore the last accepted value when the input is too large or has too many digits
			if (((inputValue.indexOf(".") > 0) &&
					(inputValue.length() > inputValue.indexOf(".")) &&
					((inputValue.substring(inputValue.indexOf("."), inputValue.length()).length() - 1 > 6) |
							(inputValue.substring(0, inputValue.indexOf(".")).length() > 13)))
					|| !testOk) {
				// Each field keeps its last accepted text in its tag, so a rejected entry is
				// replaced with that field's own. setText re-enters this method through the
				// field's watcher.
				textViewToCheck.setText((CharSequence) textViewToCheck.getTag());
				// A rejection is signalled by a beep and a 50 ms vibration.
				beep.startTone(ToneGenerator.TONE_PROP_BEEP);
				Vibrator myVib =(Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				myVib.vibrate(50);
				((EditText) textViewToCheck).setSelection(textViewToCheck.getText().length());
				testOk = false;
			} else {
				// An accepted value becomes the field's tag, the text restored on its next
				// rejection.
				textViewToCheck.setTag(inputValue);
			}
		}

		refreshDisplay();
	}

	/**
	 * Returns the inputs to the caller and closes. The Result extra holds the discount amount,
	 * discount percent, VAT percent, amount paid and vatDelta, each followed by µ, then ' Fin'; an
	 * empty field gives an empty piece, and vatDelta stays 0 until a rounding choice leaves a VAT
	 * correction.
	 */
	public void clickOk(View v) {

		Intent i=new Intent();
		i.putExtra("Result"
				,discountAmountView.getText().toString() + "\u00b5" 
				+ discountPctView.getText().toString() + "\u00b5"
				+ vatPctView.getText().toString() + "\u00b5"
				+ paidView.getText().toString() + "\u00b5"
				+ vatDelta.toPlainString() + "\u00b5 Fin");
		setResult(RESULT_OK,i);

		// The VAT rate is kept in AppSettings so onCreate prefills it next time; the labels and
		// the rate are also added as extras.
		AppSettings.taxPercent = vatPctView.getText().toString();
		i.putExtra("libelleSaisieAuto", AppSettings.buildLibelles());
		i.putExtra("pourcenTva", AppSettings.taxPercent);

		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView so the layout is inflated with it.
		setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
		this.setTitle(this.getString(com.melsatro.calc1.free.R.string.discTax_tvaRem));
		setContentView(com.melsatro.calc1.free.R.layout.rem_tva); 

		Bundle extras = getIntent().getExtras(); 
		// The pre-tax total arrives as the 'tot' string extra and must parse as a BigDecimal; it
		// is set before bindViews, whose refresh reads it.
		totalAmount = new BigDecimal(extras.getString("tot"));

		// computeAmounts divides by hundred, so it too is set before bindViews.
		hundred = new BigDecimal("100.0");

		bindViews();

		// With no saved rate, the VAT field takes focus and moving down goes to totalOkLayout;
		// otherwise the saved rate is filled in, which runs its watcher, and focus goes to the
		// rate's layout instead of the field.
		if (AppSettings.taxPercent.equals("")) {
			vatPctView.requestFocus();
			vatPctView.setNextFocusDownId(totalOkLayout.getId());
		} else {
			vatPctView.setText(AppSettings.taxPercent);
			refreshDisplay();
			vatPctLayout.requestFocus();
		}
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
		// Frees the tone generator created with the activity.
		beep.release();
	}
}
