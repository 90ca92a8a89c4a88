/*
 * Binds each calculation line of a list to a recycled row of five text views, taking number
 * formats and colours from the shared AppSettings values. getView first resets every view to a
 * default look, then takes one of two paths. Summary rows (types MT, MP, TT) show plus and minus
 * totals, optionally converted by exchangeRate into targetCurrency. Every other row shows its
 * amount, with the formula beside it when the formula holds operators, letters or brackets. The
 * row at selectedIndex gets the mode's highlight colour, an optional animation and, for ordinary
 * rows, a black-on-white span whose bounds come from formulaSpec.
 */
package com.melsatro.calc1.main;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsatro.calc1.free.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.List;

public class ResultAdapter extends BaseAdapter {

	/**
	 * Used for resources, date formatting and animations. On a menu click it is cast to Calc, so
	 * it must be a Calc instance.
	 */
	private Context context;
	/**
	 * Rows are read by position on every bind, straight from the list passed to the constructor.
	 */
	private List<CalcLine> items;
	private LayoutInflater inflater;
	/**
	 * Position of the row drawn highlighted; a value outside 0 to getCount()-1 highlights nothing.
	 */
	private int selectedIndex;
	/**
	 * Fields separated by the micro sign: a marker, then the start and end offsets of the
	 * selection span on the selected row.
	 */
	private String formulaSpec;
	/**
	 * Chooses the highlight colour and the selected-row drawables; only values 1 and 2 set them.
	 */
	private int mode;
	private String targetCurrency;
	private BigDecimal exchangeRate;
	private String defaultCurrency;
	/**
	 * Reassigned to the current row's root child on each getView call; no other method reads it.
	 */
	private LinearLayout masterLayout;
	/**
	 * When false, animateIn and animateOut do nothing.
	 */
	private Boolean animated;
	
	public ResultAdapter(Context context, List<CalcLine> items, int selectedIndex, String formulaSpec, int mode, String targetCurrency, BigDecimal exchangeRate, String defaultCurrency, boolean animated) {
		this.context = context;
		this.items = items;
		inflater = LayoutInflater.from(context);
		this.selectedIndex = selectedIndex;
		this.formulaSpec = formulaSpec;
		this.mode = mode;
		this.targetCurrency = targetCurrency;
		this.exchangeRate = exchangeRate;
		this.defaultCurrency = defaultCurrency;
		this.animated = animated;
	}

    public int getCount() {
		return items.size();
    }
 
    public Object getItem(int position) {
		return items.get(position);
    }

    /**
     * The position doubles as the id, so an id stays tied to a row only while the list order does
     * not change.
     */
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Shows the bold label, then the stamp parsed as epoch milliseconds and formatted twice: an
     * abbreviated date, then the time. A stamp that is not a decimal long throws
     * NumberFormatException.
     */
    private void showLabelAndTime(int position, TextView tv) {
		tv.setText(Html.fromHtml("<b>" + items.get(position).label + "</b>" + " : " + 
				DateUtils.formatDateTime(context, Long.parseLong(items.get(position).stamp), DateUtils.FORMAT_ABBREV_ALL) + 
				" - " + 
				DateUtils.formatDateTime(context, Long.parseLong(items.get(position).stamp), DateUtils.FORMAT_ABBREV_TIME | DateUtils.FORMAT_SHOW_TIME)
			));
    }

    /**
     * Plays the ligne animation. animateOut plays lignemoins instead; it is used for selected
     * minus lines and for selected totals without plus entries.
     */
    private void animateIn(TextView textView) {
    	if (animated)
        	textView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.ligne));
	}

    private void animateOut(TextView textView) {
       	if (animated)
           	textView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.lignemoins));
   	}
    
    /**
     * Turns the stored detail text into display form. Each '.' becomes the decimal separator, each
     * non-breaking space becomes the grouping separator, and a negated line is wrapped. Example:
     * detail "1.5+2" with separator "," and negated "1" gives "-(1,5+2)".
     */
    public String formatValue(int position) {
		String formula = items.get(position).detail.replace(".", AppSettings.decimalSeparator).replace("\u00A0", AppSettings.groupingSeparator);
    	if (items.get(position).negated.equals("1"))
   			formula = "-(" + formula + ")";
    	return formula;
    }
    
    
    /**
     * Recycled views keep the colours, sizes, texts, spans and visibility of the row they last
     * showed. So every view is first set back to a default, and each branch then sets what it
     * needs; anything a branch leaves untouched keeps that default.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        LinearLayout calcTraceLine = null;
        // With no recycled row, the ligne layout is inflated without attaching it to parent;
        // otherwise the old row is reused.
        if (convertView == null) {
        	calcTraceLine = (LinearLayout) inflater.inflate(R.layout.ligne, parent, false);
        } else {
            calcTraceLine = (LinearLayout) convertView;
        }

        // decPref's length minus one is the number of decimals for totals and ordinary amounts. A
        // three-character decPref gives scale 2, so 2.345 rounds HALF_EVEN to 2.34.
        String decPref = AppSettings.decimalPref;
		// An empty target currency turns off the extra converted line. It must be non-null.
		boolean showConversion = !targetCurrency.equals("");
		// The spec is split afresh on each call, so the later overwrite of field 2 never carries
		// over into another row.
		String[] formulaContent = formulaSpec.split("\u00b5");
		String amountText = "";
		BigDecimal amount;

		// Used only for lines of type "=", which are scaled to six decimals before formatting
		// rather than to the decPref scale.
		final DecimalFormat df = new DecimalFormat("@###,###,###,###,###", AppSettings.symbolsUs);

		masterLayout = (LinearLayout)calcTraceLine.findViewById(R.id.LA_Master);
		TextView dateText = (TextView) calcTraceLine.findViewById(R.id.tv_Horodat);
		TextView calcContent = (TextView) calcTraceLine.findViewById(R.id.tv_Calcul);
		TextView labelText = (TextView) calcTraceLine.findViewById(R.id.tv_Libelle);
		TextView otherText = (TextView) calcTraceLine.findViewById(R.id.tv_Autre);
		TextView menuContent = (TextView) calcTraceLine.findViewById(R.id.tv_menu_1);

		Typeface font = FontLoader.load(context, "fonts/fontawesome-webfont.ttf");
		
		menuContent.setTypeface(font);
		menuContent.setText(context.getResources().getString(R.string.menu_in_list));
		menuContent.setTextColor(AppSettings.colorLightGrey);
		// position is final, so the listener set on this bind always reports the row now shown,
		// even on a recycled view.
		menuContent.setOnClickListener(new View.OnClickListener() {
			 
            @Override
            public void onClick(final View v) {
                Calc main = (Calc)context;
                main.showLineContextMenu(position);
            }
        });
		// Only modes 1 and 2 change these. With any other mode the selected row's highlight is
		// colour 0, fully transparent, and setBackgroundResource(0) clears the background.
		int rowHighlightColor = 0;
        int selectedLabelBackground = 0;
        int selectedDateBackground = 0;

		// Reset to black on every bind so that a recycled row that was selected loses its
		// highlight.
		masterLayout.setBackgroundColor(AppSettings.colorBlack);
		if(mode == 2)
		{
			rowHighlightColor = AppSettings.themeAccentColor;
			selectedLabelBackground = R.drawable.totalpartiel;
			selectedDateBackground = R.drawable.debcred;
		}
		else if(mode == 1)
		{
			rowHighlightColor = AppSettings.themeSurfaceColor;
			selectedLabelBackground = R.drawable.totalpartiel;
			selectedDateBackground = R.drawable.debcred;
		}
		
		labelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 + AppSettings.zoomLevel);
		labelText.setText(items.get(position).stamp);
		labelText.setGravity(Gravity.LEFT);
		labelText.setBackgroundColor(Color.TRANSPARENT);
		labelText.setTextColor(AppSettings.colorWhite);
		labelText.setTypeface(Typeface.DEFAULT);
		labelText.setVisibility(View.VISIBLE);
		
		dateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 + AppSettings.zoomLevel);    
		dateText.setGravity(Gravity.RIGHT);
		dateText.setTypeface(Typeface.DEFAULT);
		dateText.setBackgroundColor(Color.TRANSPARENT);
		dateText.setVisibility(View.VISIBLE);

		otherText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 + AppSettings.zoomLevel);
		otherText.setBackgroundColor(Color.TRANSPARENT);
		otherText.setTypeface(Typeface.DEFAULT_BOLD);
		otherText.setVisibility(View.VISIBLE);
		
		calcContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18 + AppSettings.zoomLevel);
		calcContent.setBackgroundColor(Color.TRANSPARENT);
		calcContent.setVisibility(View.VISIBLE);
		
		// The non-short-circuit | evaluates all three checks; only MT, MP and TT take the totals
		// path.
		boolean summaryRow = items.get(position).type.equals("MT") | items.get(position).type.equals("MP") | items.get(position).type.equals("TT") ;

		if (summaryRow) {
			String amountValueText = "";
			// A magnitude at or above AppSettings.maxAmount is shown as ####, here and for both
			// totals below, instead of the formatted text.
			if (items.get(position).value.abs().compareTo(AppSettings.maxAmount) >= 0) {
				amountValueText = "####";
			} else {
				amountValueText = formatValue(position);
			}

			String plusTotalText = "";
			if (items.get(position).plusTotal.abs().compareTo(AppSettings.maxAmount) >= 0) {
				plusTotalText = "####";
			} else {
				plusTotalText = AppSettings.decimalFormat.format(items.get(position).plusTotal.setScale(decPref.length() - 1, RoundingMode.HALF_EVEN));
			}

			if (items.get(position).minusTotal.abs().compareTo(AppSettings.maxAmount) >= 0) {
				amountText = "####";
			} else {
				amountText = AppSettings.decimalFormat.format(items.get(position).minusTotal.setScale(decPref.length() - 1, RoundingMode.HALF_EVEN));
			}

			labelText.setVisibility(View.VISIBLE);
			labelText.setTypeface(Typeface.DEFAULT_BOLD);
			labelText.setTextColor(AppSettings.colorWhite);
			labelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 + AppSettings.zoomLevel);

			dateText.setVisibility(View.VISIBLE);
			dateText.setTypeface(Typeface.DEFAULT_BOLD);
			dateText.setTextColor(AppSettings.colorLime);
			dateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 + AppSettings.zoomLevel);
			dateText.setText(items.get(position).id);
			dateText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			otherText.setVisibility(View.VISIBLE);
			otherText.setTypeface(Typeface.DEFAULT_BOLD);
			calcContent.setVisibility(View.VISIBLE);
			calcContent.setTypeface(Typeface.DEFAULT_BOLD);
			calcContent.setGravity(Gravity.RIGHT);

			int rowDefaultUnderline = 0;
			int rowTextSize = 0;
			int textColor = 0;
			// MP, MT and any other summary type (TT) differ only in text size, colour and the
			// underline drawable used when the row is not selected.
			if(items.get(position).type.equals("MP")) {
				rowTextSize = 18;
				textColor = AppSettings.colorOrange;
				rowDefaultUnderline = R.drawable.totalpartiel;
				// partial totals use the partial-total drawable when selected
				selectedDateBackground = selectedLabelBackground;
			} else if (items.get(position).type.equals("MT")) {
				rowTextSize = 20;
				textColor = AppSettings.colorYellow;
				rowDefaultUnderline = R.drawable.debcred;
			} else {
				rowTextSize = 22;
				textColor = AppSettings.colorMagenta;
				rowDefaultUnderline = R.drawable.debcred;
			}
			
			
			// If either count is zero, the row is drawn as a one-sided total. Only when both
			// counts are non-zero does the general total with both sides appear.
			if(items.get(position).plusCount == 0 | items.get(position).minusCount == 0) {
				labelText.setText(items.get(position).label);

				otherText.setTextColor(textColor);
				otherText.setTextSize(TypedValue.COMPLEX_UNIT_SP, rowTextSize + AppSettings.zoomLevel);

				calcContent.setTextColor(textColor);
				calcContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, rowTextSize + AppSettings.zoomLevel);
				
				// Plus entries exist here, so minusCount is 0 and the plus total fills
				// calcContent. When plusCount is also 0, the else branch shows the minus total
				// instead.
				if(items.get(position).plusCount != 0) { 
					//Montant
					if (position == selectedIndex){
						masterLayout.setBackgroundColor(rowHighlightColor);
						dateText.setBackgroundResource(selectedDateBackground);
						animateIn(calcContent);
					} else {
						labelText.setBackgroundColor(Color.TRANSPARENT);
						dateText.setBackgroundResource(rowDefaultUnderline);
					}

					if(showConversion) {
						otherText.setVisibility(View.VISIBLE);
						otherText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 + AppSettings.zoomLevel);
						otherText.setTextColor(textColor);
						// Example: a total of 2.5 at an exchange rate of 4 shows 10 at the decPref
						// scale, followed by the target currency.
						BigDecimal convertedAmount = items.get(position).plusTotal.multiply(exchangeRate);
						String convertedText = AppSettings.decimalFormat.format(convertedAmount.setScale(decPref.length() - 1, RoundingMode.HALF_EVEN));
						otherText.setText(convertedText + " (" + targetCurrency + ")");
						labelText.setText(labelText.getText() + " - (" + defaultCurrency + ") "+ "\u21b4");
						
					} else {
						otherText.setVisibility(View.GONE);
					}
					calcContent.setText(plusTotalText);					
				} else { 
					//TOTAL
					if (position == selectedIndex){
						// A total with no plus entries: the minus total goes into otherText, and
						// calcContent holds the converted minus total or is hidden.
						masterLayout.setBackgroundColor(rowHighlightColor);
						labelText.setBackgroundResource(selectedDateBackground);
						animateOut(otherText);
					} else {
						labelText.setBackgroundResource(rowDefaultUnderline);
						dateText.setBackgroundColor(Color.TRANSPARENT);
					}
					otherText.setText(amountText);

					if(showConversion) {
						calcContent.setVisibility(View.VISIBLE);
						calcContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 + AppSettings.zoomLevel);
						BigDecimal convertedAmount = items.get(position).minusTotal.multiply(exchangeRate);
						String convertedText = AppSettings.decimalFormat.format(convertedAmount.setScale(decPref.length() - 1, RoundingMode.HALF_EVEN));
						calcContent.setText(convertedText + " (" + targetCurrency + ")");
						labelText.setText(labelText.getText() + " - (" + defaultCurrency + ") "+ "\u21b4");
					} else {
						calcContent.setVisibility(View.GONE);
					}
				}
							
			} else {
				//TOTAL GENERAL
				dateText.setGravity(Gravity.RIGHT);

				// A general total with both sides: the label carries the minus total, the date
				// view carries the plus total and the id, and calcContent carries the formatted
				// detail text.
				if (position == selectedIndex){
					masterLayout.setBackgroundColor(rowHighlightColor);
					labelText.setBackgroundResource(selectedDateBackground);
					dateText.setBackgroundResource(selectedDateBackground);
					animateIn(calcContent);
				} else {
					labelText.setBackgroundResource(rowDefaultUnderline);
					dateText.setBackgroundResource(rowDefaultUnderline);
				}

				labelText.setVisibility(View.VISIBLE);
				labelText.setTypeface(Typeface.DEFAULT_BOLD);
				labelText.setTextColor(AppSettings.colorRed);
				labelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 + AppSettings.zoomLevel);
				// The label becomes the minus total, a newline, then the label. The span from the
				// newline to the end paints the label part white, while the total keeps the red
				// set just above.
				labelText.setText(amountText + "\n" + items.get(position).label);
				labelText.setText(labelText.getText(), TextView.BufferType.SPANNABLE );
				Spannable s = (Spannable)labelText.getText();
				s.setSpan(new ForegroundColorSpan(AppSettings.colorWhite), labelText.getText().toString().indexOf("\n"), labelText.getText().toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				labelText.setText(s);
	

				dateText.setVisibility(View.VISIBLE);
				dateText.setTypeface(Typeface.DEFAULT_BOLD);
				dateText.setTextColor(AppSettings.colorWhite);
				dateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 + AppSettings.zoomLevel);

				// With an empty id, the date view holds only the plus total and no second line.
				if (items.get(position).id.length() != 0) {
					dateText.setText(plusTotalText + "\n" + items.get(position).id);
					dateText.setText(dateText.getText(), TextView.BufferType.SPANNABLE );
					Spannable d = (Spannable)dateText.getText();
					d.setSpan(new ForegroundColorSpan(AppSettings.colorLime), dateText.getText().toString().indexOf("\n"), dateText.getText().toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					dateText.setText(d);
				} else {
					dateText.setText(plusTotalText);
				}
				
				if(showConversion) {
					otherText.setTextColor(textColor);
					otherText.setVisibility(View.VISIBLE);
					otherText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 + AppSettings.zoomLevel);
					// The general total converts the line's value by exchangeRate, not either
					// side's total.
					BigDecimal convertedAmount = items.get(position).value.multiply(exchangeRate);
					String convertedText = AppSettings.decimalFormat.format(convertedAmount.setScale(decPref.length() - 1, RoundingMode.HALF_EVEN));
					otherText.setText(convertedText + " (" + targetCurrency + ")");
					labelText.setText(labelText.getText() + " - (" + defaultCurrency + ") "+ "\u21b4");
					labelText.setText(labelText.getText(), TextView.BufferType.SPANNABLE );
					Spannable l = (Spannable)labelText.getText();
					// The span is reapplied because appending the currency replaced the text and
					// dropped the earlier span.
					l.setSpan(new ForegroundColorSpan(AppSettings.colorWhite), labelText.getText().toString().indexOf("\n"), labelText.getText().toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					labelText.setText(l);
				} else {
					otherText.setVisibility(View.GONE);
				}

				calcContent.setVisibility(View.VISIBLE);
				calcContent.setTypeface(Typeface.DEFAULT_BOLD);
				calcContent.setTextColor(textColor);
				calcContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, rowTextSize + AppSettings.zoomLevel);
				calcContent.setGravity(Gravity.RIGHT);
				calcContent.setText(amountValueText);
			}

		} else {

			// Ordinary lines (M+, M- and any other type, such as "="): the amount text is built
			// first, then each type decides how the amount and formula are combined and coloured.
			calcContent.setTypeface(Typeface.DEFAULT);
			labelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 + AppSettings.zoomLevel);
			dateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 + AppSettings.zoomLevel);
			otherText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 + AppSettings.zoomLevel);
			calcContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18 + AppSettings.zoomLevel);
			
			String amountHtml;
			String formulaText = formatValue(position);
			amount = items.get(position).value;
			if (items.get(position).value.abs().compareTo(AppSettings.maxAmount) >= 0) {
				amountText = "####";
			} else {
				// Result lines ("=") are formatted to six decimals with df, and a fraction made
				// only of zeros is stripped. "12,000000" becomes "12", while "12,500000" is kept
				// because the pattern needs the separator directly before the zeros. All other
				// lines use the decPref scale.
				if (items.get(position).type.equals("=")) {
					if (!amount.equals(BigDecimal.ZERO)) {
						amountText = df.format(amount.setScale(6, RoundingMode.HALF_EVEN));
						if (amountText.contains(AppSettings.decimalSeparator)) {
							amountText = amountText.replaceAll("[.," + "]0+$","");
							// Only text consisting of the separator and zeros alone is emptied by
							// the strip; it is then shown as 0.
							if (amountText.length() == 0)
								amountText = "0";
						}
					} else {
						amountText = "0";
					}
				} else {
					amountText = AppSettings.decimalFormat.format(amount.setScale(decPref.length() - 1, RoundingMode.HALF_EVEN));
				}
			}

			// M+ lines put the formula first, then " = " and the bold amount; a plain number shows
			// only the bold amount. Negative values are red, all others whiteAlt.
			if(items.get(position).type.equals("M+"))
			{
				showLabelAndTime(position, labelText);
				dateText.setTextColor(AppSettings.colorLime);
				amountHtml = "<b>";

				if((decPref.length() - 1)== 0)  {
					// The first character is skipped, so a leading '-' alone does not select the
					// expression form. A negative value shown as "-(...)" still contains '(' and
					// does. formulaText must be non-empty, or substring(1) throws.
					if(!formulaText.substring(1).matches(".*[A-Za-z\\+\\-/\\*\\(].*")) {
						amountHtml = amountHtml + amountText;
					} else {
						amountHtml = formulaText + "\u00a0= \u00a0" + "<b>" + amountText;
					}
				} else {
					if(!formulaText.substring(1).matches(".*[A-Za-z\\+\\-/\\*\\(].*")) {
						amountHtml = amountHtml + amountText;
					} else {
						amountHtml = formulaText + "\u00a0= \u00a0" + "<b>" + amountText + "</b>";
					}
				}

				calcContent.setText(Html.fromHtml(amountHtml));

				if (items.get(position).value.compareTo(BigDecimal.ZERO) == -1) {
					calcContent.setTextColor(AppSettings.colorRed);
				} else {
					calcContent.setTextColor(AppSettings.colorWhiteAlt);
				}

				calcContent.setGravity(Gravity.RIGHT);
				dateText.setText(items.get(position).id);
				dateText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

				otherText.setVisibility(View.GONE);

			} else if (items.get(position).type.equals("M-")) {
				// M- lines put the bold amount first and the formula after " = ", left-aligned.
				// The colours are swapped compared with M+: a non-negative amount is red and a
				// negative one whiteAlt.
				showLabelAndTime(position, labelText);

				amountHtml = "<b>";
				amount = items.get(position).value;
				if((decPref.length() - 1)== 0)  {
					if(!formulaText.substring(1).matches(".*[A-Za-z\\+\\-/\\*\\(].*"))
						amountHtml = amountHtml + amountText ;
					else
						amountHtml = amountHtml + amountText + "</b>\u00a0 = " + formulaText;
				} else {
					if(!formulaText.substring(1).matches(".*[A-Za-z\\+\\-/\\*\\(].*"))
						amountHtml = amountHtml + amountText;
					else
						amountHtml = amountHtml + amountText + "</b>\u00a0 = " + formulaText;
				}

				calcContent.setText(Html.fromHtml(amountHtml));

				if (items.get(position).value.compareTo(BigDecimal.ZERO) == -1) {
					calcContent.setTextColor(AppSettings.colorWhiteAlt);
				} else {
					calcContent.setTextColor(AppSettings.colorRed);
				}

				dateText.setTextColor(AppSettings.colorLime);
				calcContent.setGravity(Gravity.LEFT);
				dateText.setText(items.get(position).id);

			} else {
				// Any other type, including results "=", shows the formula, then the amount,
				// centred. Results are dodger blue, the rest gray.
				showLabelAndTime(position, labelText);
				
				amountHtml = "<b>";
				amount = items.get(position).value;
				if((decPref.length() - 1)== 0)  {
					if(!formulaText.substring(1).matches(".*[A-Za-z\\+\\-/\\*\\(].*")) {
						amountHtml = amountHtml + amountText;
					} else {
						amountHtml = formulaText + "\u00a0= " + "<b>" + amountText;
					}
				} else {
					if(!formulaText.substring(1).matches(".*[A-Za-z\\+\\-/\\*\\(].*")) {
						amountHtml = amountHtml + amountText;
					} else {
						amountHtml = formulaText + "\u00a0= " + "<b>" + amountText + "</b>";
					}
				}

				calcContent.setText(Html.fromHtml(amountHtml));
				
				dateText.setTextColor(AppSettings.colorWhite);
				if(items.get(position).type.equals("=")) {
					calcContent.setTextColor(AppSettings.colorDodgerBlue);
				} else {
					calcContent.setTextColor(Color.GRAY);
				}
				calcContent.setGravity(Gravity.CENTER_HORIZONTAL);
				dateText.setText(items.get(position).id);
				dateText.setTextColor(AppSettings.colorLime);
			}
			
			// Applied to every ordinary line; otherText is never shown for these lines.
			dateText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			otherText.setVisibility(View.GONE);

			if (position == selectedIndex){
				if(formulaContent[0].length() > 0)	{
					String calcStr = calcContent.getText().toString();
					// inc moves the span past the "-(" that formatValue puts before a negated
					// formula.
					int inc = 0;
					
					if(calcStr.contains("-("))
						inc = 2;
					else
						inc = 0;

					// Without an "=" in the shown text, the row is a bare amount, so the span end
					// is recomputed from the text. It is the full length, or the integer part plus
					// decPref's length when a decimal separator appears. Example: "125,50" with
					// separator "," and a three-character decPref gives 3 + 3 = 6. formulaSpec
					// must then have at least three fields.
					if (!calcStr.contains("=") & !items.get(position).type.equals("=")) {
						if(!calcStr.contains(AppSettings.decimalSeparator)) {
							formulaContent[2] = ""+calcStr.length();
						} else { 
							formulaContent[2] = "" + (calcStr.substring(0, calcStr.indexOf(AppSettings.decimalSeparator)).length() + decPref.length());
						}
					}
					
					// Only the Formule marker adds the highlight. Fields 1 and 2, plus the offsets
					// added to them, must fall within the shown text, or setSpan throws.
					if(formulaContent[0].equals("Formule")) {
						if(!items.get(position).type.equals("M-")) {
							calcContent.setText(calcContent.getText(), TextView.BufferType.SPANNABLE );
							Spannable s = (Spannable)calcContent.getText();
							s.setSpan(new ForegroundColorSpan(Color.BLACK), Integer.parseInt(formulaContent[1])+inc, Integer.parseInt(formulaContent[2])+inc, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							s.setSpan(new BackgroundColorSpan(Color.WHITE), Integer.parseInt(formulaContent[1])+inc, Integer.parseInt(formulaContent[2])+inc, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						    calcContent.setText(s);
						} else {
							// M- text starts with the amount, so the offsets move past the "= ".
							// For the amount 12, a non-breaking space, a space, '=', a space and
							// the formula 3+9, the '=' is at index 4 and the formula starts at 6.
							int decalageMoinsRest = 0;
							if(calcStr.contains("=")) {
								decalageMoinsRest = calcStr.indexOf("=") + 2;
							} else {
								decalageMoinsRest = 0;
							}
							calcContent.setText(calcContent.getText(), TextView.BufferType.SPANNABLE );
							Spannable s = (Spannable)calcContent.getText();
							s.setSpan(new ForegroundColorSpan(Color.BLACK), Integer.parseInt(formulaContent[1])+ decalageMoinsRest + inc, Integer.parseInt(formulaContent[2]) + decalageMoinsRest+inc, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							s.setSpan(new BackgroundColorSpan(Color.WHITE), Integer.parseInt(formulaContent[1])+ decalageMoinsRest + inc, Integer.parseInt(formulaContent[2])+ decalageMoinsRest+inc, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						    calcContent.setText(s);
						}
					}
			    }
				// The highlight is set after the span step, so it applies whether or not a span
				// was added.
				masterLayout.setBackgroundColor(rowHighlightColor);

				// Selected minus lines play lignemoins and every other selected ordinary line
				// plays ligne, in both cases only when animated is true.
				if(items.get(position).type.equals("M-"))
					animateOut(calcContent);
				else
					animateIn(calcContent);
			}
			
		} 

        return calcTraceLine;
    }
}
