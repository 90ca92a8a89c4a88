package com.melsatro.calc1.main;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.LogPrinter;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.melsatro.calc1.free.R;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class Calc extends Activity implements View.OnClickListener
{
    private static TextView display;

    /**
     * Static, so shared by every instance.
     */
    private static int mtCount = 0;

    private Button clearButton;
    private Button memoryButton;
    private Button validPlusButton;
    private Button validMinusButton;
    private Button totalButton;
    private Button actionButton;

    private String[] labels;

    private boolean[] flags, canDot, groupFlags, bracketFlags, flagM, canSign, divEnabled,
    decimalEnabled, dirtyFlags, recalcFlags, flagS, clearEnabled, flagU, flagV, errorFlags,
    backspaceEnabled;

    private LinearLayout keypadLayout;

    private int[] cursorPositions, decimalCounts, entryLengths;

    private String[] inputParts, operandTexts, displayTexts;

    private ListView listView;

    private ResultAdapter adapter;

    private int itemCount;

    private Button plusButton, minusButton, divideButton;
    private long lastButtonTime;
    private Button equalsButton, dotButton, multiplyButton, percentButton;
    private int baseTextSize;

    final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);

    private final Context context = this;
    private final IdGenerator idGenerator = new IdGenerator();
    private final StringBuilder expression2;

    private int currentIndex;
    private int insertIndex;
    private int editIndex;
    private boolean deleteFlag;
    private boolean busy;
    private int lastIndex;
    private int selectedRow;
    private int displayOrder;
    private int editState;

    private ArrayList<CalcLine> history;

    private int cursorA;
    private int colCursor;
    private int displayMode;

    // Sums the "MT" rows before the first "oat" row and inserts an overall total row after the last of them
    private static void addOverallTotal(Context context, List<CalcLine> history, String caller) {
        // mtCount is static and recounted from zero on every call.
        mtCount = 0;
        BigDecimal total = new BigDecimal(0.00); // value without taxes
        BigDecimal gst = new BigDecimal(0.00);	// value of GST
        BigDecimal totalPST = new BigDecimal(0.00);	// value with taxes
        int getTOTALlastindex = 0;
        int firstOATindex = 0;
        int quantitySum = 0;
        int lineCountSum = 0;

        // Old overall total rows ("TT") are dropped and rebuilt on each call. Only "MT" rows
        // before the first row whose description contains "oat" are summed, and an index of 0
        // doubles as "none found".
        for (int i = 0; i < history.size(); i++) {
            if (history.get(i).description.contains("oat")) {
                if (firstOATindex == 0)
                    firstOATindex = i;
            } else if (history.get(i).type.equals("TT")) {
                // previous overall total rows are rebuilt
                history.remove(i);
                // Step back so the row that moved into slot i after the removal is not skipped.
                --i;
            } else if (history.get(i).type.equals("MT") & firstOATindex == 0) {
                total = total.add(history.get(i).amount);
                gst = gst.add(history.get(i).gst);
                totalPST = totalPST.add(history.get(i).totalWithTax);
                quantitySum += history.get(i).quantity;
                lineCountSum += history.get(i).lineCount;
                ++mtCount;
                getTOTALlastindex = i;
            }
        }

        // A total row is added only when more than one MT row was summed; a single subtotal gets
        // no overall total.
        if (AppSettings.showOverallTotal & mtCount > 1) {
            if (firstOATindex == 0) {
                // The scale is one less than the length of decimalPref, so a three-character
                // decimalPref gives two decimals.
                String grandTotalStringLocalized = AppSettings.decimalFormat.format(total.setScale(AppSettings.decimalPref.length() - 1, RoundingMode.HALF_EVEN));
                grandTotalStringLocalized = localizeNumber(grandTotalStringLocalized);
                // Insert right after the last summed MT row. When that row is last in the history,
                // the total is appended instead, and for an empty caller the display is reset to
                // decimalZeros.
                if (getTOTALlastindex < history.size() - 1) {
                    history.add(getTOTALlastindex + 1, new CalcLine("oat",
                            "", AppSettings.overallTotalTitle, grandTotalStringLocalized, total, gst, totalPST, "TT", 0, "0", quantitySum, lineCountSum));
                } else {
                    history.add(new CalcLine("oat",
                            "", AppSettings.overallTotalTitle, grandTotalStringLocalized, total, gst, totalPST, "TT", 0, "0", quantitySum, lineCountSum));
                    if (caller.equals(""))
                        display.setText(AppSettings.decimalZeros);
                }
                int totalHistLength = history.size();
            } else {
                String grandTotalStringLocalized = AppSettings.decimalFormat.format(total.setScale(AppSettings.decimalPref.length() - 1, RoundingMode.HALF_EVEN));
                grandTotalStringLocalized = localizeNumber(grandTotalStringLocalized);
                history.add(getTOTALlastindex + 1, new CalcLine("oat",
                        "", AppSettings.overallTotalTitle, grandTotalStringLocalized, total, gst, totalPST, "TT", 0, "0", quantitySum, lineCountSum));
                if (caller.equals(""))
                    display.setText(AppSettings.decimalZeros);
            }
            if (firstOATindex != 0) {
                // firstOATindex was read before the insert, so from there on the rows have moved
                // down by one.
                addSubtotals(context, history, firstOATindex, false, "");
            }
        }
    }

    private static BigDecimal evaluateExpression(String expression, String memValue) {
        BigDecimal returnValue = new BigDecimal(0);
        BigDecimal hundredPercentValue = new BigDecimal(100);
        String[] operands = splitOperands(expression);
        String[] operators = splitTokens(expression);

        final SparseArray<BigDecimal> sa_nombresOperandes
                = new SparseArray<>(operands.length);
        boolean firstTime = true;//premier calcul de puissance
        int intervalMultiplication = 1, positionPrecedentePuissance = -1, positionPrecedenteOperation = -1;
        boolean firstTime2 = true;//premier calcul de division ou de multiplication

        for (int i = 0; i < operands.length; i++) {
            sa_nombresOperandes.append(i, new BigDecimal(operands[i]));
        }

        //Loop pour calculer les exposants.
        for (int i = 0; i < operands.length; i++) {
            if (operators[i].equals("^")) {
                if (firstTime) {
                    // A chain of powers folds left into the operand before the chain: 2 ^ 3 ^ 2
                    // gives (2^3)^2 = 64.
                    positionPrecedentePuissance = i - 1;
                    firstTime = false;
                }
                operators[i] = "";
                // 0 ^ 0 is refused. With an empty memValue the display shows "####" and maxAmount
                // is returned as the overflow marker; "exportxls" gets zero, and any other caller
                // gets the zero running total.
                if ((new BigDecimal(sa_nombresOperandes.get(i).doubleValue()).compareTo(BigDecimal.ZERO) == 0) & (new BigDecimal(sa_nombresOperandes.get(positionPrecedentePuissance).doubleValue()).compareTo(BigDecimal.ZERO) == 0)) {
                    if (memValue.equals("")) {
                        display.setText("####");
                        return AppSettings.maxAmount;
                    } else if (memValue.equals("exportxls"))
                        return BigDecimal.ZERO;
                    else
                        return returnValue;
                }
                // Math.pow can return NaN or infinity, which the BigDecimal constructor rejects
                // with NumberFormatException; that takes the same error path as 0 ^ 0.
                try {
                    sa_nombresOperandes.put(positionPrecedentePuissance, new BigDecimal(Math.pow(sa_nombresOperandes.get(positionPrecedentePuissance).doubleValue(), sa_nombresOperandes.get(i).doubleValue())));
                } catch (Exception e) {
                    if (memValue.equals("")) {
                        display.setText("####");
                        return AppSettings.maxAmount;
                    } else if (memValue.equals("exportxls"))
                        return BigDecimal.ZERO;
                    else
                        return returnValue;
                }
            } else firstTime = true;
        }
        //Loop pour les divisions et multiplications
        for (int i = 0; i < operands.length; i++) {
            switch (operators[i]) {
                case "/":
                    if (firstTime2) {
                        // Reaches back over operand slots already folded by the power pass. In "2
                        // ^ 3 * 4" the operators are "+", "", "*", so at i = 2 the interval is 2
                        // and the 4 multiplies slot 0, which already holds 8.
                        positionPrecedenteOperation = i - intervalMultiplication;
                        firstTime2 = false;
                    }

                    if (sa_nombresOperandes.get(i).compareTo(BigDecimal.ZERO) == 0) {
                        if (memValue.equals("")) {
                            display.setText("####");
                            return AppSettings.maxAmount;
                        } else if (memValue.equals("exportxls"))
                            return BigDecimal.ZERO;
                        else
                            return returnValue;
                    }
                    operators[i] = "";
                    // Division keeps 8 decimals with HALF_EVEN, so 1 / 3 gives 0.33333333.
                    sa_nombresOperandes.put(positionPrecedenteOperation, sa_nombresOperandes.get(positionPrecedenteOperation).divide(sa_nombresOperandes.get(i), 8, RoundingMode.HALF_EVEN));
                    break;
                case "*":
                    if (firstTime2) {
                        positionPrecedenteOperation = i - intervalMultiplication;
                        firstTime2 = false;
                    }

                    operators[i] = "";
                    sa_nombresOperandes.put(positionPrecedenteOperation, sa_nombresOperandes.get(positionPrecedenteOperation).multiply(sa_nombresOperandes.get(i)));
                    break;
                case "":
                    // Counts the cleared operators in a row, so the target slot stays the last
                    // operand that still carries its own operator.
                    intervalMultiplication++;
                    break;
                default:
                    intervalMultiplication = 1;
                    firstTime2 = true;
                    break;
            }
        }

        //Loop pour le reste des opérateurs.
        for (int i = 0; i < operands.length; i++) {
            // Powers, multiplications and divisions left "" in their slots, so only operands with
            // an additive or percent operator reach the total.
            if (!operators[i].equals("")) {
                switch (operators[i]) {
                    case "+":
                        returnValue = returnValue.add(sa_nombresOperandes.get(i));
                        break;
                    case "-":
                        returnValue = returnValue.subtract(sa_nombresOperandes.get(i));
                        break;
                    case "+%":
                        // Percent applies to the running total: 200 +% 10 gives 220 and 200 -% 10
                        // gives 180. Dividing by 100 always terminates, so divide without a scale
                        // cannot throw here.
                        returnValue = returnValue.add(returnValue.multiply(sa_nombresOperandes.get(i).divide(hundredPercentValue)));
                        break;
                    case "-%":
                        returnValue = returnValue.subtract(returnValue.multiply(sa_nombresOperandes.get(i).divide(hundredPercentValue)));
                        break;
                    case "*%":
                        returnValue = returnValue.multiply(sa_nombresOperandes.get(i).divide(hundredPercentValue));
                        break;
                }
            }
        }
        return returnValue;
    }

    public static String cleanText(String notCleaned, boolean useThinSpace) {
        // An empty string is returned unchanged, and whitespace-only text becomes " " or ""
        // depending on useThinSpace. Otherwise µ, ";", ¨ and tabs become spaces, and spaces before
        // line breaks are dropped.
        if (!notCleaned.equals(""))
            if (!notCleaned.trim().equals("")) {
                notCleaned = notCleaned.replaceAll("[\u00b5;\u00a8\t]", " ").replaceAll(" \\n", "\n").trim();
            } else {
                if (useThinSpace)
                    notCleaned = " ";
                else
                    notCleaned = "";
            }
        return notCleaned;
    }

    private static String[] splitOperands(String expression) {
        // Operators split only when surrounded by spaces. Grouping spaces (U+00A0) and percent
        // signs are removed, so "1 000 + 10%" gives "1000" and "10".
        return expression.replaceAll("--", "")
                .replaceAll(" [\\+\\-/\\*^] ", ";")
                .replaceAll("[ %]", "")
                .replace("\u00a0", "")
                .replace("%", "")
                .split(";");

    }

    private static String[] splitTokens(String expression) {
        // The leading "+;" gives the first operand an operator of its own, keeping operators[i]
        // aligned with operands[i]. Digit runs are removed along with any minus signs stuck to
        // them, so -5 leaves no operator behind. A percent is merged onto the operator before it,
        // so "200 + 10%" gives "+" and "+%".
        return "+;".concat(expression
                .replaceAll("(-*\\d+)", "")
                .replace(".", "")
                .replaceAll("([\\+\\-/%\\*^] )", "$1;")
                .replace("\u00a0", "")
                .replaceAll("(;%)", "%")
                .replace(" ", "")).split(";");
    }

    private static String localizeNumber(String notLocalized) {
        // Grouping is replaced first. With "." grouping and "," decimals, "1.234,5" becomes "1
        // 234.5"; the reverse order would turn the new decimal point into a space.
        return notLocalized.replace(AppSettings.groupingSeparator, "\u00a0").replace(AppSettings.decimalSeparator, ".");
    }

    public static String buildResultText(String result) {
        switch (AppSettings.titleType) {
            case "1":
                break;
            case "2":
                result = AppSettings.title2;
                break;
            case "3":
                result = AppSettings.title3;
                break;
            default:
                result = "";
                break;
        }
        // Title type "1" keeps the given result and adds no client details. Types "2" and "3" use
        // their stored titles, and anything else starts empty. A clientName of a single space
        // counts as no name.
        if (!AppSettings.titleType.equals("1")) {
            if (!AppSettings.clientName.equals(" "))
                result += " " + AppSettings.clientName;
            if (!AppSettings.quoteNumber.equals(""))
                result += " (" + AppSettings.quoteNumber + ")";
            if (!AppSettings.quoteSubject.equals(""))
                result += "\n" + AppSettings.quoteSubject;
        }
        return result;
    }

    private void selectRow(int position) {
        lastIndex = position;
        if (AppSettings.copyToClipboard) {
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // The clipboard gets the raw amount with the decimal point swapped for the user's
            // decimal separator.
            ClipData clip = ClipData.newPlainText("Copied Text", history.get(lastIndex).amount.toString().replace(".", AppSettings.decimalSeparator));
            cm.setPrimaryClip(clip);
        }
        // strip trailing separators and zeros from the expression
        if (expression2.length() > 0)
            do {
                // Each removed character also steps currentIndex back by one. The loop stops at
                // any other character or when the expression is empty.
                boolean isEndOfString = ((expression2.substring(expression2.length() - 1).equals(",")) |
                        (expression2.substring(expression2.length() - 1).equals(".")) |
                        (expression2.substring(expression2.length() - 1).equals("0")));
                if (isEndOfString) {
                    expression2.setLength(expression2.length() - 1);
                    currentIndex--;
                } else {
                    break;
                }
                if (expression2.length() == 0)
                    break;
            }
            while (true);
        // A row goes straight into the display only when no insert or edit is in progress and the
        // current slot is not flagged.
        boolean isValid = ((insertIndex == -1) & (editIndex == -1) & (!flags[currentIndex]));

        if (isValid) {
            // Amounts whose size reaches maxAmount are shown as "####", the same marker
            // evaluateExpression uses.
            if (history.get(position).amount.abs().compareTo(AppSettings.maxAmount) >= 0) {
                expression2.delete(0, expression2.length());
                display.setText(expression2.append("####"));
                resetDisplay();
                canSign[currentIndex] = false;
                divEnabled[currentIndex] = false;
                decimalEnabled[currentIndex] = false;
                recalcFlags[currentIndex] = false;
                flagS[currentIndex] = false;
                flagU[currentIndex] = false;
                flagV[currentIndex] = false;
                errorFlags[currentIndex] = false;
            } else {
                resetDisplay();
                labels[currentIndex] = history.get(position).displayValue;
                canSign[currentIndex] = false;
                decimalEnabled[currentIndex] = false;
                divEnabled[currentIndex] = false;
                expression2.delete(0, expression2.length());
                display.setText(expression2.append(labels[currentIndex]));
                errorFlags[currentIndex] = true;
                flagV[currentIndex] = flagU[currentIndex] = true;
                shiftStateArrays();
                cursorPositions[currentIndex] = 3;
                validPlusButton.setVisibility(View.VISIBLE);
                validMinusButton.setVisibility(View.VISIBLE);
                totalButton.setVisibility(View.GONE);
                actionButton.setVisibility(View.GONE);
                clearButton.setText("C");
                flagS[currentIndex] = true;
                animateView(display);
                // Total rows (MP, MT, TT) and a missing selection leave dirtyFlags unchanged.
                // Other rows set it and turn the percent key into ±.
                if (history.get(position).type.equals("MP") | history.get(position).type.equals("MT") | history.get(position).type.equals("TT") | selectedRow == -1) {
                    //do nothing
                } else {
                    dirtyFlags[currentIndex] = true;
                    percentButton.setText("\u00b1");
                }
            }
            backspaceEnabled[currentIndex] = true;
            updateButtonStates();
            labels[currentIndex] = history.get(position).displayValue;

            if (history.get(history.size() - 1).type.equals("MP")) {
                actionButton.setVisibility(View.GONE);
                actionButton.setEnabled(false);
            }
        } else if ((((insertIndex >= 0) & (position < insertIndex)) | ((editIndex >= 0) & (position < editIndex)) | ((insertIndex == -1) & (editIndex == -1)))) {
            if (!flagS[currentIndex] | !flags[currentIndex]) {
                if (!flags[currentIndex] & flagS[currentIndex] | (editState != -1 & !display.getText().toString().equals("-"))) {
                    display.setText(AppSettings.decimalZeros);
                    resetDisplay();
                    flags[currentIndex] = false;
                }
                shiftStateArrays();
                display.setText(expression2.append(history.get(position).displayValue));
                cursorPositions[currentIndex] = 3;
                flags[currentIndex] = true;
                divEnabled[currentIndex] = false;
                canSign[currentIndex] = false;
                decimalEnabled[currentIndex] = false;
                if (editState != -1) {
                    clearButton.setText("C");
                }
                if (groupFlags[currentIndex] | decimalCounts[currentIndex] > 0)
                {
                    dirtyFlags[currentIndex] = true;
                }
                if (bracketFlags[currentIndex])
                {
                    if (flagM[currentIndex]) {
                        dirtyFlags[currentIndex] = true;
                    } else
                        dirtyFlags[currentIndex] = false;
                }
                flagS[currentIndex] = true;
                backspaceEnabled[currentIndex] = true;
                recalcFlags[currentIndex] = true;
                groupFlags[currentIndex] = false;

                if (flagM[currentIndex]) {
                    errorFlags[currentIndex] = false;
                    flagV[currentIndex] = false;
                    flagU[currentIndex] = false;
                } else {
                    errorFlags[currentIndex] = true;
                    flagV[currentIndex] = flagU[currentIndex] = true;
                }
                canDot[currentIndex] = false;
                clearEnabled[currentIndex] = true;
                validPlusButton.setVisibility(View.VISIBLE);
                validMinusButton.setVisibility(View.VISIBLE);
                totalButton.setVisibility(View.GONE);
                actionButton.setVisibility(View.GONE);

                animateView(display);
                updateButtonStates();
            }
        } else {
            // a row at or after the one being inserted or edited cannot be referenced
            final AlertDialog.Builder builderCircularReference = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
            if (insertIndex != -1) {
                builderCircularReference.setTitle(R.string.insertMode_alert);
            } else if (editIndex != -1) {
                builderCircularReference.setTitle(R.string.editMode_alert);
            }
            builderCircularReference
                    .setMessage(R.string.circularReferences_alert)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.ok_alert, null);
            builderCircularReference.show();
        }
    }

    public static String normalizeNumber(String text) {
        String[] memOperands = text.split(" [\\+\\-/\\*^] ");
        // Removing "(-" first keeps a bracketed negative sign from being read as an operator.
        String[] memOperators = text.replace("(-", "").split("[a-z0-9., %()]+");

        for (int i = 0; i < memOperands.length; i++) {
            String memClear = memOperands[i].replaceAll("[()]", "");
            String memOriginal = memOperands[i];
            if (AppSettings.decimalSeparator.equals(",")) {
                if (!memClear.contains(",")) {
                    memOperands[i] = memClear;
                } else {
                    // Trailing zeros are stripped only from operands holding the separator, so
                    // 2.50 becomes 2.5 and 3.0 becomes 3 while 100 stays.
                    memOperands[i] = memClear.replaceAll("0*$", "").replaceAll("\\.$", "");
                }
            } else {
                if (!memClear.contains(".")) {
                    memOperands[i] = memClear;
                } else {
                    memOperands[i] = memClear.replaceAll("0*$", "").replaceAll("\\.$", "");
                }
            }
            // put the brackets back around the cleaned operand
            if (!memClear.equals(memOriginal)) {
                if (memOriginal.contains("("))
                    memOperands[i] = "(" + memOperands[i];
                if (memOriginal.contains(")"))
                    memOperands[i] = memOperands[i] + ")";
            }
        }
        return joinTokens(memOperands, memOperators);
    }


    void onClearPressed() {
        final boolean isDisplayEmpty = (display.getText().toString().equals(""));
        if (expression2.length() == 0 | isDisplayEmpty) {
            if ((insertIndex == -1) & (editIndex == -1)) {
                if ((!AppSettings.askConfirmation))
                    if (System.currentTimeMillis() - lastButtonTime < 2000) {
                        onKeyPressed();
                        resetDisplay();
                        invalidateOptionsMenu();
                    } else {
                        removeLastRow(true);
                    }
                else {
                    // The clear key stays disabled while the dialog is open; only the No button
                    // turns it back on.
                    clearEnabled[currentIndex] = false;
                    clearButton.setEnabled(false);
                    listView.setSelection(history.size());
                    final AlertDialog.Builder builderDeleteAll = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
                    // When a span from cursorA to colCursor ends at the last row and covers more
                    // than two rows, the dialog reports how many rows will go: cursorA 5 and
                    // colCursor 8 gives (4).
                    if ((colCursor != 0) & (colCursor == history.size() - 1) & (colCursor - cursorA > 1)) {
                        builderDeleteAll
                                .setTitle(R.string.delete_alert)
                                .setMessage(getString(R.string.deleteAuto_calc) + " (" + (colCursor - cursorA + 1) + ")");
                    } else {
                        builderDeleteAll
                                .setTitle(history.get(history.size() - 1).description)
                                .setMessage(R.string.areYouSureDeleteOneRow_alert);
                    }
                    builderDeleteAll
                            .setIcon(android.R.drawable.ic_delete)
                            .setCancelable(false)
                            .setPositiveButton(R.string.yes_alert,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            removeLastRow(true);

                                        }
                                    })
                            .setNegativeButton(R.string.no_alert, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            dialog.cancel();
                                            resetDisplay();
                                            updateShareButton();
                                            clearEnabled[currentIndex] = true;
                                            clearButton.setEnabled(true);
                                        }
                                    });

                    final AlertDialog dialog = builderDeleteAll.create();
                    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialogLocal, int keyCode, KeyEvent event) {
                            // The dialog cannot be cancelled with back. With undoWithVolume on,
                            // volume up dismisses it without running either button.
                            if (AppSettings.undoWithVolume && (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
                                dialog.dismiss();
                                return true;
                            }
                            return false;
                        }
                    });
                    dialog.show();
                }
            } else {
                int index = 0;
                if (insertIndex != -1) {
                    // Insert mode added a row at insertIndex that is removed on clear; edit mode
                    // keeps its row.
                    history.remove(insertIndex);
                    index = insertIndex;
                    insertIndex = -1;
                    deleteFlag = false;
                    busy = false;
                    invalidateOptionsMenu();
                } else if (editIndex != -1) {
                    index = editIndex;
                    editIndex = -1;
                    busy = false;
                    invalidateOptionsMenu();
                    if (editState != -1) {
                        display.setText(AppSettings.decimalZeros);
                        editState = -1;
                        validPlusButton.setVisibility(View.VISIBLE);
                        validMinusButton.setVisibility(View.VISIBLE);
                        totalButton.setVisibility(View.GONE);
                    }
                }
                scrollToEntry(index, 0, false, "", 1, true);
                display.setText(AppSettings.decimalZeros);
                resetDisplay();
                toggleDisplay(displayOrder, 0);
                // The restored row is selected only in display order 0.
                if (displayOrder == 0) {
                    selectedRow = index;
                } else selectedRow = -1;
            }
        } else {

            // Stamps the deletion time read by the 2000 ms check.
            lastButtonTime = System.currentTimeMillis();

            // Removes the last two entries at once and restores the display text saved two slots
            // back; this needs currentIndex of at least 2.
            if (decimalEnabled[currentIndex] & inputParts[currentIndex].length() > 3) {
                expression2.delete(expression2.length() - inputParts[currentIndex - 1].length()
                        - entryLengths[currentIndex - 1], expression2.length());
                display.setText(expression2.append(displayTexts[currentIndex - 2]));
            } else {
                String memFilteredClearString = expression2.toString();
                if (memFilteredClearString.substring(memFilteredClearString.length() - 1).equals(")"))
                    multiplyButton.setText(AppSettings.multiplySymbol);
                else if (memFilteredClearString.substring(memFilteredClearString.length() - 1).equals("(")) {
                    multiplyButton.setText(Html.fromHtml(AppSettings.multiplySymbol + " <small><sup>" + AppSettings.powerSymbol + "</sup></small>"));
                    LogPrinter printer = new LogPrinter(Log.DEBUG, "TAG");
                    TextUtils.dumpSpans(multiplyButton.getText(), printer, "spam: ");
                }
                // cursorPositions holds how many characters the current entry appended, so exactly
                // those are deleted.
                display.setText(expression2.delete(expression2.length() - cursorPositions[currentIndex],
                        expression2.length()));
            }
            if (display.getText().toString().length() == 0) {
                if ((editIndex != -1) | (insertIndex != -1)) {
                    updateShareButton();
                    display.setText(AppSettings.decimalZeros);
                    resetDisplay();
                } else {
                    display.setText(AppSettings.decimalZeros);
                    resetDisplay();
                    removeCurrent();
                }
            } else {
                // After a partial delete the state arrays step back two slots to the previous
                // entry.
                currentIndex -= 2;
            }
            if (flagM[currentIndex])
                percentButton.setText(")");
            else
                percentButton.setText("%");
        }
    }

    void startDecimal() {
        cursorPositions[currentIndex] = 1;
        canSign[currentIndex] = true;
        inputParts[currentIndex] = "";
        flagS[currentIndex] = false;
        recalcFlags[currentIndex] = false;
        backspaceEnabled[currentIndex] = false;

        // A leading separator gets a "0" in front when canDot or groupFlags is set. That appends
        // two characters, and cursorPositions records 2 for the clear key to remove.
        if (canDot[currentIndex] | groupFlags[currentIndex]) {
            expression2.append("0").append(AppSettings.decimalSeparator);
            cursorPositions[currentIndex] = 2;
        } else {
            expression2.append(AppSettings.decimalSeparator);
        }
        flagV[currentIndex] = false;
        errorFlags[currentIndex] = false;
        flagU[currentIndex] = false;
        dirtyFlags[currentIndex] = false;
        canSign[currentIndex] = true;
        divEnabled[currentIndex] = true;
        decimalEnabled[currentIndex] = false;
        groupFlags[currentIndex] = false;
        operandTexts[currentIndex] = "";
    }

}
