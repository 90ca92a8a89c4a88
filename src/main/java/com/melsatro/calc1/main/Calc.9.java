package com.melsatro.calc1.main;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.melsatro.calc1.free.R;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

public class Calc extends Activity implements View.OnClickListener {

    private static TextView display;
    public static final BigDecimal zero = new BigDecimal(0.0d);
    final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
    private final Context context = this;
    private final IdGenerator idGenerator = new IdGenerator();
    private final StringBuilder expression;
    private ArrayList<CalcLine> history;
    private ResultAdapter adapter;
    private String[] operands, integerParts, decimalParts, displayTexts;

    // per-state flags, indexed by currentIndex
    private boolean[] operatorEntered, firstKey, afterOperator, percentBlocked, powerOpen, digitsEnabled,
            zeroEnabled, pointEnabled, percentEnabled, minusEnabled, operatorsEnabled, clearEnabled, validEnabled,
            validPlusEnabled, validMinusEnabled, totalEnabled, actionEnabled, divideEnabled;
    private int[] cursorPositions, operatorCounts, entryLengths;
    private Button clearButton, validButton, validPlusButton, validMinusButton, totalButton, actionButton,
            button0, button1, button2, button3, button4, button5, button6, button7, button8, button9, pointButton,
            plusButton, minusButton, divideButton, multiplyButton, percentButton;
    private int position, baseTextSize, currentIndex, insertIndex, editIndex, editState, quoteStartIndex,
            quoteEndIndex, savedPosition;
    private long lastClickTime;
    private boolean allowNegative, canRedo;
    private String defaultCurrency;
    private LinearLayout keypadLayout;

    void addNewEntry() {
        String time = String.valueOf(System.currentTimeMillis());
        // A blank line with a zero value is inserted at insertIndex, and the display and
        // expression are reset to match it.
        history.add(insertIndex,
                new CalcLine(idGenerator.nextId(), time, "",
                        localizeNumber(CalcApplication.defaultText), BigDecimal.valueOf(0.0d), zero, zero,
                        "vierge", 0, "0", 0, 0));
        display.setText(CalcApplication.defaultText);
        resetDisplay();
        invalidateOptionsMenu();
        expression.delete(0, expression.length());
        scrollToEntry(insertIndex, 2, false, "", 2, true);
        // An insertion strictly inside the quoted range drops the range. Otherwise a set range
        // (start > 0) moves down by one; a start of 0 means no range.
        if ((insertIndex <= quoteEndIndex) & (insertIndex > quoteStartIndex)) {
            quoteStartIndex = 0;
            quoteEndIndex = 0;
        } else if (quoteStartIndex > 0) {
            quoteStartIndex++;
            quoteEndIndex++;
        }
    }

    void handleOperatorKey(final int i) {
        String expr, s;

        onClearPressed();
        operatorEntered[currentIndex] = true;
        pointEnabled[currentIndex] = true;
        afterOperator[currentIndex] = true;
        percentBlocked[currentIndex] = false;
        operatorCounts[currentIndex]++;
        percentEnabled[currentIndex] = false;
        entryLengths[currentIndex] = 0;
        integerParts[currentIndex] = "";
        decimalParts[currentIndex] = "";
        displayTexts[currentIndex] = "";
        // After a division the percent key stays blocked for this operand.
        if (i == R.id.buttonDiv)
            percentBlocked[currentIndex] = true;
        // While a power is open, the percent key acts as ")". Closing it restores the percent
        // label and the power hint on the multiply key.
        if (i == R.id.buttonPourcent) {
            if (powerOpen[currentIndex]) {
                // closes the parenthesis opened by the power key
                expression.append(")");
                powerOpen[currentIndex] = false;
                percentButton.setText("%");
                // Html.fromHtml renders the power symbol as a small superscript beside the
                // multiply sign.
                multiplyButton.setText(Html.fromHtml(CalcApplication.multiplySymbol + " <small><sup>"
                        + CalcApplication.powerSymbol + "</sup></small>"));
            } else
                expression.append(findViewById(i).getContentDescription());
            operatorsEnabled[currentIndex] = true;
            minusEnabled[currentIndex] = true;
            digitsEnabled[currentIndex] = false;
            zeroEnabled[currentIndex] = false;
            pointEnabled[currentIndex] = false;
            validMinusEnabled[currentIndex] = validPlusEnabled[currentIndex] = validEnabled[currentIndex] = true;
            divideEnabled[currentIndex] = true;
            cursorPositions[currentIndex] = 1;
        } else {
            expr = expression.toString();
            if (expression.length() > 0)
                s = expr.substring(expr.length() - 1);
            else
                s = expr;
            // A minus typed first with no pending operand is a sign, appended without spaces. The
            // non-short-circuit & still reads operands[currentIndex], which must not be null.
            final boolean minus = (i == R.id.buttonMoins & firstKey[currentIndex] & operands[currentIndex].length() == 0);
            // After "(" (opened by the power key) an operator is appended without spaces, so the
            // exponent can be negative.
            if (s.equals("(") | minus) {
                expression.append(findViewById(i).getContentDescription());
                // cursorPositions holds how many characters the last key appended: 1 for a sign or
                // ")", 3 for " + ", 4 for " ^ (".
                cursorPositions[currentIndex] = 1;
                percentBlocked[currentIndex] = true;
            } else if (operands[currentIndex].length() == 0) {
                // 2131240958: power key
                if (i == 2131240958) {
                    expression.append(" ^ (");
                    percentButton.setText(")");
                    multiplyButton.setText(CalcApplication.multiplySymbol);
                    cursorPositions[currentIndex] = 4;
                } else {
                    expression.append(" ").append(findViewById(i).getContentDescription()).append(" ");
                    cursorPositions[currentIndex] = 3;
                }
            } else {
                int length;
                // operatorEntered was set at the top of this method, so whenever an operand is
                // pending the expression restarts from that operand.
                if (operatorEntered[currentIndex]) {
                    expression.delete(0, expression.length());
                    cursorPositions[currentIndex] = 3;
                    digitsEnabled[currentIndex] = false;
                    pointEnabled[currentIndex] = false;
                    zeroEnabled[currentIndex] = false;
                }
                if (i == 2131240958) {
                    expression.append(operands[currentIndex]).append(" ^ (");
                    percentButton.setText(")");
                    multiplyButton.setText(CalcApplication.multiplySymbol);
                    length = 4;
                } else {
                    expression.append(operands[currentIndex]).append(" ").append(findViewById(i).getContentDescription())
                            .append(" ");
                    length = 3;
                }

                validMinusEnabled[currentIndex] = validPlusEnabled[currentIndex] = validEnabled[currentIndex] = true;

                // The length is written after shiftStateArrays, so it lands in whatever state that
                // call leaves current.
                shiftStateArrays();
                cursorPositions[currentIndex] = length;
                animateButtonPress(display);
            }

            operands[currentIndex] = "";
            operatorsEnabled[currentIndex] = false;
            divideEnabled[currentIndex] = false;
            // After the power key, minus stays enabled for a signed exponent. powerOpen records
            // the parenthesis that the percent key must close.
            if (i == 2131240958)
                minusEnabled[currentIndex] = powerOpen[currentIndex] = true;
            else
                minusEnabled[currentIndex] = false;
            digitsEnabled[currentIndex] = true;
            zeroEnabled[currentIndex] = true;
            pointEnabled[currentIndex] = true;
            validMinusEnabled[currentIndex] = false;
            validPlusEnabled[currentIndex] = false;
            validEnabled[currentIndex] = false;
        }
    }

    // replays the expression of the edited entry through the key logic
    void replayEntry() {
        int id;

        percentButton.setText("%");
        display.setText(CalcApplication.defaultText);
        expression.delete(0, expression.length());
        resetDisplay();
        invalidateOptionsMenu();
        invalidateOptionsMenu();
        // Both normal and non-breaking spaces are stripped, so each remaining character maps to
        // exactly one key.
        final String existingEntry = history.get(editIndex).expressionText.replace("\u00a0", "").replace(" ",
                "");
        for (int i = 0; i < existingEntry.length(); i++) {
            final char c = existingEntry.charAt(i);
            if (c == '0')
                id = R.id.button0;
            else if (c == '1')
                id = R.id.button1;
            else if (c == '2')
                id = R.id.button2;
            else if (c == '3')
                id = R.id.button3;
            else if (c == '4')
                id = R.id.button4;
            else if (c == '5')
                id = R.id.button5;
            else if (c == '6')
                id = R.id.button6;
            else if (c == '7')
                id = R.id.button7;
            else if (c == '8')
                id = R.id.button8;
            else if (c == '9')
                id = R.id.button9;
            else if (c == '.')
                id = R.id.buttonPoint;
            else if (c == '+')
                id = R.id.buttonPlus;
            else if (c == '-')
                id = R.id.buttonMoins;
            else if (c == '*')
                id = R.id.buttonMult;
            else if (c == '^')
                id = 2131240958;
            else if (c == '/')
                id = R.id.buttonDiv;
            else if (c == '%' || c == ')')
                id = R.id.buttonPourcent;
            else if (c == '(')
                continue;
            else
                id = 0;
            // Every replayed key starts a new state, so each keeps its own flags.
            shiftStateArrays();
            if (id == R.id.buttonDiv | id == R.id.buttonMult | id == 2131240958 | id == R.id.buttonMoins
                    | id == R.id.buttonPlus | id == R.id.buttonPourcent)
                handleOperatorKey(id);
            else if (id == R.id.buttonPoint)
                startDecimal();
            else if (id == 0) {
                // any other character starts a three-character token
                expression.append(c).append(existingEntry.charAt(++i)).append(existingEntry.charAt(++i));
                cursorPositions[currentIndex] = 3;
                // Percent becomes available on this token only after an operator, unless
                // percentBlocked (set by a division or sign) forbids it.
                if (afterOperator[currentIndex] | operatorCounts[currentIndex] > 0)
                    percentEnabled[currentIndex] = true;
                if (percentBlocked[currentIndex])
                    percentEnabled[currentIndex] = false;
                operatorsEnabled[currentIndex] = divideEnabled[currentIndex] = minusEnabled[currentIndex] = true;
                afterOperator[currentIndex] = false;
                validMinusEnabled[currentIndex] = validPlusEnabled[currentIndex] = validEnabled[currentIndex] = true;
                digitsEnabled[currentIndex] = pointEnabled[currentIndex] = zeroEnabled[currentIndex] = false;
            } else
                appendKey(id);
            firstKey[currentIndex] = false;
            clearEnabled[currentIndex] = true;
        }
        updateButtonStates();
        display.setText(expression);
        onClearPressed();
        scrollToEntry(editIndex, 2, false, "", 2, true);
    }

    // changes the sign of an entry, asking first unless it is the last one
    void changeSign(final int i) {

        // The last entry, or any entry when confirmation is off, changes sign at once.
        if (i == history.size() - 1 || !CalcApplication.askConfirmation)
            toggleSign(i);
        else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
            alert.setTitle(history.get(i).expressionText);
            alert.setMessage(R.string.changeSign_alert);
            alert.setIcon(android.R.drawable.ic_dialog_alert);
            // The dialog is not cancelable, so only its buttons or the volume key close it.
            alert.setCancelable(false);
            alert.setPositiveButton(R.string.yes_alert, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int whichButton) {
                    toggleSign(i);
                }
            });
            alert.setNegativeButton(R.string.no_alert, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int whichButton) {
                    dialogInterface.cancel();
                }
            });
            final AlertDialog dialog = alert.create();
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    // With undo on the volume key, volume up dismisses the dialog without changing
                    // the sign. Returning true consumes the key.
                    if (CalcApplication.undoWithVolume && keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                        dialog.dismiss();
                        return true;
                    }
                    return false;
                }
            });
            dialog.show();
        }
    }

    // update the enabled/disabled state of the keys from the flags
    void updateButtonStates() {

        // limits related to the number of states and to the field lengths
        if (currentIndex == 196) {
            digitsEnabled[currentIndex] = false;
            zeroEnabled[currentIndex] = false;
            pointEnabled[currentIndex] = false;
            operatorsEnabled[currentIndex] = false;
            minusEnabled[currentIndex] = false;
            percentEnabled[currentIndex] = false;
        }

        // Integer parts stop at 13 digits and decimal parts at 6. The == tests rely on a length
        // never growing past these limits.
        if (integerParts[currentIndex].length() == 13)
            digitsEnabled[currentIndex] = zeroEnabled[currentIndex] = false;
        if (decimalParts[currentIndex].length() == 6)
            digitsEnabled[currentIndex] = zeroEnabled[currentIndex] = false;

        // edit mode: only the Ok key is shown among the action keys
        if (this.editState != -1) {
            validPlusButton.setVisibility(View.GONE);
            validMinusButton.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
            totalButton.setVisibility(View.VISIBLE);
            totalButton.setText("Ok");
            totalEnabled[currentIndex] = true;
            divideEnabled[currentIndex] = operatorsEnabled[currentIndex] = minusEnabled[currentIndex] = validEnabled[currentIndex] = false;
            if (expression.length() == 0) {
                // On an empty expression, minus is allowed only when negatives are permitted.
                minusEnabled[currentIndex] = allowNegative;
                totalEnabled[currentIndex] = true;
            } else {
                // Ok is refused while the expression is a bare "-".
                totalEnabled[currentIndex] = !expression.toString().equals("-");
                minusEnabled[currentIndex] = false;
            }
            clearEnabled[currentIndex] = true;
            clearButton.setEnabled(clearEnabled[currentIndex]);
            minusButton.setEnabled(minusEnabled[currentIndex]);
            totalButton.setEnabled(totalEnabled[currentIndex]);
        }

        clearButton.setEnabled(clearEnabled[currentIndex]);
        plusButton.setEnabled(operatorsEnabled[currentIndex]);
        minusButton.setEnabled(minusEnabled[currentIndex]);
        divideButton.setEnabled(operatorsEnabled[currentIndex]);
        multiplyButton.setEnabled(operatorsEnabled[currentIndex]);
        percentButton.setEnabled(percentEnabled[currentIndex]);
        // This runs after the operators line, so the divide key follows divideEnabled rather than
        // operatorsEnabled.
        divideButton.setEnabled(divideEnabled[currentIndex]);
        validPlusButton.setEnabled(validPlusEnabled[currentIndex]);
        validButton.setEnabled(validEnabled[currentIndex]);
        validMinusButton.setEnabled(validMinusEnabled[currentIndex]);
        totalButton.setEnabled(totalEnabled[currentIndex]);
        actionButton.setEnabled(actionEnabled[currentIndex]);
        button0.setEnabled(zeroEnabled[currentIndex]);
        button1.setEnabled(digitsEnabled[currentIndex]);
        button2.setEnabled(digitsEnabled[currentIndex]);
        button3.setEnabled(digitsEnabled[currentIndex]);
        button4.setEnabled(digitsEnabled[currentIndex]);
        button5.setEnabled(digitsEnabled[currentIndex]);
        button6.setEnabled(digitsEnabled[currentIndex]);
        button7.setEnabled(digitsEnabled[currentIndex]);
        button8.setEnabled(digitsEnabled[currentIndex]);
        button9.setEnabled(digitsEnabled[currentIndex]);
        pointButton.setEnabled(pointEnabled[currentIndex]);
    }

    // stores the chosen currency as the default one
    void saveDefaultCurrency() {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // The assignment also updates CalcApplication.defaultCurrency before it is stored.
        // commit() writes synchronously.
        editor.putString("defaultCurrency", CalcApplication.defaultCurrency = defaultCurrency);
        editor.commit();
    }

    String getDefaultFormatted() {
        return md5Hex(CalcApplication.quoteDatesString);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                String labelEntry = "", s, operation = "";
                String lineLabel, formula;
                addMemoryProduct("", false);
                // quoteStartIndex and quoteEndIndex (set below) bracket the lines this quote adds.
                // addNewEntry keeps them in step with insertions.
                quoteStartIndex = history.size() - 1;
                String[] value = data.getStringExtra("Result").split("\u00b5");
                CalcApplication.parseTotals(data.getStringExtra("libelleSaisieAuto"));
                CalcApplication.taxPercent = data.getStringExtra("pourcenTva");
                CalcApplication.saveLibelles(context);
                // labels and kind of total depending on discount and tax
                if (value[2].equals("")) {
                    if (value[0].equals("") & value[1].equals("")) {
                        s = CalcApplication.decimalPrefDisplay;
                        operation = "";
                    } else {
                        s = CalcApplication.totalBeforeDiscountNoTax;
                        labelEntry = CalcApplication.totalAfterDiscountNoTax;
                        operation = "R";
                    }
                } else {
                    if (value[0].equals("") & value[1].equals("")) {
                        s = CalcApplication.totalNoDiscountWithTax;
                        operation = "T";
                    } else {
                        s = CalcApplication.totalBeforeDiscountWithTax;
                        labelEntry = CalcApplication.totalAfterDiscountWithTax;
                        operation = "RT";
                    }
                }
                // total label setting
                if (operation.equals(""))
                    if (!value[3].equals(""))
                        history.set(
                                history.size() - 1,
                                new CalcLine(history.get(history.size() - 1).reference, history.get(history.size() - 1).timestamp, s,
                                        history.get(history.size() - 1).expressionText, history.get(history.size() - 1).value,
                                        history.get(history.size() - 1).valueTva, history.get(history.size() - 1).valueTtc,
                                        history.get(history.size() - 1).operation, history.get(history.size() - 1).group,
                                        history.get(history.size() - 1).editable, history.get(history.size() - 1).title,
                                        history.get(history.size() - 1).number));
                    else
                        history.set(
                                history.size() - 1,
                                new CalcLine(history.get(history.size() - 1).reference, history.get(history.size() - 1).timestamp, s,
                                        history.get(history.size() - 1).expressionText, history.get(history.size() - 1).value,
                                        history.get(history.size() - 1).valueTva, history.get(history.size() - 1).valueTtc, "MT",
                                        history.get(history.size() - 1).group, history.get(history.size() - 1).editable,
                                        history.get(history.size() - 1).title, history.get(history.size() - 1).number));
                else {
                    renameEntry(history.size() - 1, s);
                    // Discount for percentage
                    if (!value[1].equals("")) {
                        // The "%" in the label template is replaced by the rate, shown with the
                        // local decimal separator and followed by "%".
                        lineLabel = CalcApplication.discountPercent.replace("%", value[1].replace(".",
                                CalcApplication.decimalSeparator)
                                + "%");
                        // The formula names the reference of the relabelled total that the
                        // percentage applies to.
                        formula = history.get(history.size() - 1).reference + " * " + value[1].replace(".", CalcApplication.decimalSeparator)
                                + "%";
                        // Dividing by 100 always terminates, so divide() without a MathContext
                        // cannot throw here. The scale is decimalPref.length() - 1; with a length
                        // of 3 that is 2 places: 199.99 * 10 / 100 = 19.999 -> 20.00 (HALF_EVEN).
                        BigDecimal montant = history.get(history.size() - 1).value.multiply(new BigDecimal(value[1]))
                                .divide(new BigDecimal("100.0")).setScale(CalcApplication.decimalPref.length() - 1,
                                        RoundingMode.HALF_EVEN);
                        history.add(new CalcLine(idGenerator.nextId(), String.valueOf(System.currentTimeMillis()),
                                lineLabel, localizeNumber(formula), montant, zero, zero, "M+", 0, "1", 0, 0));
                        updateListEntry(context, history, history.size() - 1, true, "");
                        invalidateOptionsMenu();
                    }
                    // Discount for amount
                    if (!value[0].equals("")) {
                        history.add(new CalcLine(idGenerator.nextId(), String.valueOf(System.currentTimeMillis()),
                                CalcApplication.discountAmount,
                                localizeNumber("-" + value[0].replace(".", CalcApplication.decimalSeparator)),
                                new BigDecimal(value[0]).multiply(new BigDecimal("-1")), zero, zero, "M+", 0, "0", 0, 0));
                        updateListEntry(context, history, history.size() - 1, true, "");
                        invalidateOptionsMenu();
                    }
                    // amount without taxes display
                    if (operation.equals("RT"))
                        addMemoryProduct(labelEntry, false);
                    // Tax Rate
                    if (!value[2].equals("")) {
                        lineLabel = CalcApplication.taxLabel.replace("%", value[2].replace(".",
                                CalcApplication.decimalSeparator)
                                + "%");
                        BigDecimal montant;
                        if (new BigDecimal(value[4]).compareTo(BigDecimal.ZERO) != 0) {
                            if (new BigDecimal(value[4]).compareTo(BigDecimal.ZERO) == -1)
                                formula = history.get(history.size() - 1).reference + " * "
                                        + value[2].replace(".", CalcApplication.decimalSeparator) + "% - "
                                        + value[4].replace(".", CalcApplication.decimalSeparator).replace("-", "");
                            else
                                formula = history.get(history.size() - 1).reference + " * "
                                        + value[2].replace(".", CalcApplication.decimalSeparator) + "% + "
                                        + value[4].replace(".", CalcApplication.decimalSeparator);
                            // A positive value[4] is added and a negative one subtracted. The
                            // formula prints its absolute value after "+" or "-": 100 * 20% + 1.50
                            // gives 21.50.
                            montant = history
                                    .get(history.size() - 1).value
                                    .multiply(new BigDecimal(value[2])).divide(new BigDecimal("100.0")).add(new BigDecimal(value[4]))
                                    .setScale(CalcApplication.decimalPref.length() - 1, RoundingMode.HALF_EVEN);
                        } else {
                            // The reference is whatever line is last at this point. With discounts
                            // in "RT" mode that is the subtotal added above; in "T" mode it is the
                            // relabelled total.
                            formula = history.get(history.size() - 1).reference + " * "
                                    + value[2].replace(".", CalcApplication.decimalSeparator) + "%";
                            montant = history.get(history.size() - 1).value.multiply(new BigDecimal(value[2]))
                                    .divide(new BigDecimal("100.0")).setScale(CalcApplication.decimalPref.length() - 1, RoundingMode.HALF_EVEN);
                        }
                        history.add(new CalcLine(idGenerator.nextId(), String.valueOf(System.currentTimeMillis()),
                                lineLabel, localizeNumber(formula), montant, zero, zero, "M+", 0, "0", 0, 0));
                    }
                    // amount with taxes display
                    if (!value[3].equals(""))
                        addMemoryProduct(CalcApplication.totalWithTaxLabel, false);
                }
                // Paid
                if (!value[3].equals("")) {
                    // The paid amount is stored positive under "M-", so it is subtracted before
                    // the amount due is committed.
                    history.add(new CalcLine(idGenerator.nextId(), String.valueOf(System.currentTimeMillis()),
                            CalcApplication.paidLabel, localizeNumber(value[3]), new BigDecimal(value[3]), zero, zero, "M-", 0, "0", 0, 0));
                    // A paid amount turns the closing line into the amount due; otherwise a quote
                    // with discount or tax closes with the total including tax.
                    commitInput(CalcApplication.amountDueLabel, false);
                } else if (!operation.equals(""))
                    commitInput(CalcApplication.totalWithTaxLabel, false);
                updateListEntry(context, history, 0, false, "");
                scrollToEntry(history.size() - 1, 0, false, "", 1, true);
                quoteEndIndex = history.size() - 1;
                pushUndoState(history.size() - 1, 1);
            } else {
                // A cancelled quote clears the range, so later insertions do not shift it.
                quoteStartIndex = 0;
                quoteEndIndex = 0;
            }
        } else if (requestCode == 1) {
            // Validated completion
            if (resultCode == Activity.RESULT_OK) {
                // Parameters and variables are stored only when the completion screen returns
                // RESULT_OK.
                CalcApplication.parseParametres(data.getStringExtra("parametresDevis"));
                CalcApplication.saveParametres(context);
                CalcApplication.parseVariables(data.getStringExtra("variablesDevis"));
                CalcApplication.saveVariables(context);
            }
        } else if (requestCode == 2) {
            // Request 2 resets the history whatever the result code is.
            resetHistory();
            updateListEntry(context, history, 0, true, "");
            invalidateOptionsMenu();
        }
    }

}
