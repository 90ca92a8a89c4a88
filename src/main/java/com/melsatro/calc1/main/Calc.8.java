package com.melsatro.calc1.main;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.melsatro.calc1.free.R;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class Calc extends Activity implements View.OnClickListener {

    private static TextView display;
    /**
     * Static, so its value survives across instances of this activity.
     */
    private static int mm = 0;
    private Button clearButton;
    private Button validPlusButton;
    private Button validMinusButton;
    private Button totalButton;
    private Button actionButton;
    private boolean isNew;
    private String[] labels;
    private boolean[] flags;
    private boolean[] canDot;
    private boolean[] groupFlags;
    private boolean[] nestedEntry;
    private boolean[] flagM;
    private boolean[] canSign;
    private boolean[] operatorAllowed;
    private boolean[] inIntegerPart;
    private boolean[] dirtyFlags;
    private boolean[] flagR;
    private boolean[] flagS;
    private boolean[] clearEnabled;
    private boolean[] flagU;
    private boolean[] flagV;
    private boolean[] errorFlags;
    private boolean[] equalsEnabled;
    private boolean[] cancelEnabled;
    private boolean[] backspaceEnabled;
    private LinearLayout commentsLayout;
    private int[] appendKinds;
    private int[] decimalDigits;
    private int[] separatorCounts;
    private String[] inputParts;
    private String[] operandTexts;
    private String[] displayTexts;
    private ListView listView;
    private LinearLayout keypadLayout;
    private CalcListAdapter adapter;
    private int itemCount;
    private Button operationButton;
    private Button digit2Button;
    private Button digit3Button;
    private Button digit4Button;
    private Button digit5Button;
    private Button backspaceButton;
    private Button pourMilleButton;
    private Button decimalPointButton;
    private Button percentButton;
    /**
     * Beeps play on the notification stream at volume 100.
     */
    final ToneGenerator toneGenerator = new ToneGenerator(
            AudioManager.STREAM_NOTIFICATION, 100);
    private final Context context = this;
    private final CalcApplication dataStore = new CalcApplication(context);
    private final FormulaSerializer pour = new FormulaSerializer();
    private final StringBuilder expression2;
    private int currentIndex;
    private int insertIndex;
    private int editIndex;
    private boolean editing;
    private boolean memorySumFlag;
    private boolean busy;
    private int lastIndex;
    private int selectedRow;
    private int editMode;
    private boolean animationDone;
    private int displayOrder;
    private String funcKey;
    private ArrayList<CalcLine> history;
    private ArrayList<UndoState> history2;
    private String title;
    private String buildDevis;
    private Integer calculationId;
    private String md5All;
    private String md5AllNoDates;
    private String currentLabel;
    private String cachedText;
    private String cachedStatus;
    private String decimalSep;
    private String defaultCurrency;
    private String extraStr5;
    private String extraStr4;
    private int posDsListFormule;
    private int cursorA;
    private int colCursor;
    private boolean savePrefEnCours2;
    private boolean autoSave;
    private int lineNumber;
    private boolean backDoublePress;
    private boolean canRedo;
    private int extraState;

    class SwipeListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                e1.getY();
                e2.getY();
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    // Only vertical swipes longer than 120 px and faster than 200 px/s trigger a
                    // callback.
                    if (Math.abs(diffX) > 120.0F && Math.abs(velocityX) > 200.0F) {
                        int direction = diffX > 0.0F ? 1 : diffX == 0.0F ? 0 : -1;
                    }
                } else if (Math.abs(diffY) > 120.0F && Math.abs(velocityY) > 200.0F) {
                    // vertical swipe
                    if (diffY > 0.0F) {
                        Calc.this.onSwipeDown();
                    } else {
                        Calc.this.onSwipeUp();
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // Always returns false, so the fling is never consumed and the views underneath still
            // receive it.
            return false;
        }

    }

    public void deleteLine(int position) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();

        // The type must be read before the removal, because the "TT" check at the end needs it.
        String teteLigne = history.get(position).type;
        history.remove(position);

        // the deleted line lies inside the range: clear the range, otherwise shift it
        if ((position <= colCursor) & (position >= cursorA)) {
            cursorA = 0;
            colCursor = 0;
        } else {
            if (cursorA > 0) {
                cursorA--;
                colCursor--;
            }
        }
        pushUndoState(position, 99);

        displaySubtotals(context, history, position, true, "");
        invalidateOptionsMenu();
        scrollToEntry(position, 0, false, "", 1, true);

        display.setText(CalcApplication.decimalZeros);
        resetDisplay();

        if (history.size() > 0) {
            if (displayOrder == 0) {
                // With displayOrder 0 the row above the deleted one is selected; otherwise no row
                // is selected.
                selectedRow = position - 1;
            } else {
                selectedRow = -1;
            }
            // When the last remaining line is "MP", the action button is hidden and disabled.
            if (history.get(history.size() - 1).type.equals("MP")) {
                actionButton.setVisibility(View.GONE);
                actionButton.setEnabled(false);
            }
        } else {
            // The list is now empty. Unless editMode is 1, the display switches back and is reset
            // to zero.
            if (editMode != 1) {
                toggleDisplay(2, 0);
                display.setText(CalcApplication.decimalZeros);
                resetDisplay();
            }
        }

        // if deleting "total", show the right buttons
        if (teteLigne.equals("TT")) {
            // Deleting the overall-total line switches the overall total off and persists that, so
            // it is not rebuilt on the next load.
            CalcApplication.showOverallTotal = false;
            editor.putBoolean("overAllTotal", CalcApplication.showOverallTotal);
            editor.commit();

            displayAllSubtotals(context, history, "");
            pushUndoState(history.size() - 1, 99);
            invalidateOptionsMenu();
            if (displayOrder == 0) {
                selectedRow = history.size() - 1;
            } else {
                selectedRow = -1;
            }
        }
    }

    // Opens the discount/tax entry screen for the last line
    void openTaxDialog() {
        addMemoryProduct("", false);

        // A last line whose formattedText is "####" is an error line. It is not sent to the tax
        // screen; the user is offered to delete it instead.
        if (!(history.get(history.size() - 1).formattedText.equals("####"))) {
            Intent intent = new Intent(this, SaisieRemTva.class);
            intent.putExtra("tot",
                    history.get(history.size() - 1).value.toString());

            // The last row is removed before the screen starts. The result comes back with request
            // code 0 and is expected to supply the replacement.
            removeLastRow(false);
            startActivityForResult(intent, 0);
        } else {
            confirmDelete(history.size() - 1,
                    getString(R.string.fixError_calc));
        }
    }

    public void showLineContextMenu(final int index) {

        // The context menu opens only when no insert or edit is in progress and no entry is busy.
        if (insertIndex == -1 & editIndex == -1 && !busy) {

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context,
                    AlertDialog.THEME_HOLO_LIGHT);
            LayoutInflater inflater = getLayoutInflater();
            final View dialogView = inflater.inflate(
                    R.layout.liste_dialog_as_contextual_menu, null);
            dialogBuilder.setView(dialogView);
            // Stored texts use "." and a non-breaking space. They are converted to the user's
            // decimal and grouping separators only for the title.
            String fTxt = history.get(index).formattedText.replace(".",
                    CalcApplication.decimalSeparator).replace("\u00a0",
                    CalcApplication.groupingSeparator);

            dialogBuilder.setTitle(fTxt);
            dialogBuilder.setCancelable(true);

            final ListView listContext = (ListView) dialogView
                    .findViewById(R.id.listContext);
            listContext.setBackgroundColor(Color.WHITE);

            final ArrayList<Item> menuItems = buildMenu(index);

            ContextMenuAdapter contextAdapter = new ContextMenuAdapter(context,
                    menuItems);

            listContext.setAdapter(contextAdapter);

            final AlertDialog alert = dialogBuilder.create();

            listContext.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Items with action 0 do nothing and leave the dialog open.
                    if (menuItems.get(position).action != 0) {
                        Calc.this.performAction(
                                menuItems.get(position).action, index);
                        alert.dismiss();
                    }
                }
            });

            alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface arg0, int keyCode,
                                     KeyEvent event) {
                    // When undo-by-volume is enabled, volume up only closes the menu and the key
                    // is consumed.
                    if (CalcApplication.undoWithVolume && keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                        alert.dismiss();
                        return true;
                    }
                    return false;
                }
            });

            // on affiche l'AlertDialog
            alert.show();
        }
    }

    /**
     * Requires a non-empty history and a non-null calculationId, or it throws. With empty formulas
     * only the metadata is updated: date_mod is left unchanged and no toast is shown.
     */
    void saveCalculation(String formulas) {
        autoSave = true;

        // The backup is taken before the row is overwritten.
        Debut.finalBackup(context, -1, "(\u2260) " + applyTitleFormat(title));

        buildDevis = CalcApplication.buildDevisSettings(defaultCurrency, decimalSep,
                CalcApplication.overallTotalTitle, cursorA, colCursor);

        ContentValues values = new ContentValues();
        // date_mod is written only together with new formulas.
        Long dateTime = System.currentTimeMillis();
        values.put("titre", applyTitleFormat(title));
        if (!formulas.equals("")) {
            values.put("formules", formulas);
            values.put("date_mod", dateTime);
        }
        String dTexte;
        values.put("last_type",
                dTexte = history.get(history.size() - 1).type);
        // "=" lines are stored with US symbols at 6 decimals, rounded HALF_EVEN. For example,
        // 1.0000005 becomes 1.000000.
        if (dTexte.equals("=")) {
            values.put(
                    "last_ligne",
                    new DecimalFormat("@###,###,###,###,###", CalcApplication.symbolsUs).format(history
                            .get(history.size() - 1).value.setScale(6,
                            RoundingMode.HALF_EVEN)));
        } else {
            // Other lines use the user's decimal count, which is decimalPref.length() - 1. For
            // example, ".00" gives 2.
            values.put(
                    "last_ligne",
                    CalcApplication.decimalFormat.format(history
                            .get(history.size() - 1).value.setScale(
                            CalcApplication.decimalPref.length() - 1,
                            RoundingMode.HALF_EVEN)));
        }
        values.put("first_ligne",
                history.get(history.size() - 1).entryText);

        values.put("first_type", "");
        values.put("str1", buildDevis);
        values.put("str4", "1");

        Uri uri = Uri.withAppendedPath(CalculsColumns.CONTENT_URI,
                calculationId.toString());
        getContentResolver().update(uri, values,
                calculationId.toString(), null);

        if (!formulas.equals("")) {
            Toast msg = Toast.makeText(
                    this,
                    getString(R.string.changesSaved_toast) + " <"
                            + applyTitleFormat(title) + ">", Toast.LENGTH_LONG);
            msg.setGravity(Gravity.BOTTOM, 0, 0);
            msg.show();
        }
    }

    String applyTitleFormat(String t) {
        // The title is decorated unless the default text equals cachedText. It is also left plain
        // when currentLabel equals md5AllNoDates and cachedStatus equals the hash of the fixed
        // date-field string.
        if (!getDefaultText().equals(cachedText)
                && (!currentLabel.equals(md5AllNoDates)
                | (currentLabel.equals(md5AllNoDates) & !cachedStatus
                .equals(md5Hex("dateDevis;\u00b5dateFinDevis;\u00b5"))))) {

            return (buildResultText(t));
        } else {
            return t;
        }
    }

    public void savePreferences() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this)
                .edit();
        // A half-typed entry is removed first, so it is never serialized with the history. The
        // non-short-circuit "|" evaluates all three tests.
        if (busy | insertIndex != -1 | editIndex != -1) {
            removeCurrent();
        }
        editor.putString("savedFormules",
                pour.serialiserFormules(history));
        editor.putString("savedUndolisteCalculs",
                pour.serialiserUndoList(history2));

        // calculationId is unboxed here, so a null id throws.
        editor.putInt("savedIdCalcul", calculationId);
        editor.putString("savedTitreCalcul", title);
        editor.putString("savedPrefsCalcul",
                CalcApplication.buildDevisSettings(defaultCurrency, decimalSep,
                        CalcApplication.overallTotalTitle, cursorA, colCursor));
        editor.putString("savedStr5", extraStr5);
        editor.putString("savedStr4", extraStr4);
        editor.putBoolean("savedPreferencesEnCours", savePrefEnCours2);

        editor.putString("savedMd5ToutSansDatesDevisAvant", md5AllNoDates);
        editor.putString("savedMd5ToutAvant", md5All);
        editor.putString("savedMd5VariablesDevisAvant", cachedText);
        editor.putString("savedMd5DatesDevisAvant", cachedStatus);
        editor.putBoolean("savedNouveauCalcul", isNew);
        editor.putInt("savedNumLigDo", lineNumber);
        editor.putBoolean("savedUndoActif", backDoublePress);
        editor.putBoolean("savedRedoActif", canRedo);
        editor.putInt("savedLigSel", lastIndex);
        editor.putInt("savedClavierVisible", editMode);
        editor.putInt("savedPosDsListFormule", posDsListFormule);

        editor.commit();

    }

    /*
     * saves number of decimal places in a preference and refresh screen
     */

    void setDecimalPlaces(final int groupChecked) {
        // Values 0 to 6 select that many decimal places. Any other value leaves decimalPref
        // unchanged, but it is still persisted and the screen is refreshed.
        switch (groupChecked) {
            case 0:
                CalcApplication.decimalPref = ".";
                break;
            case 1:
                CalcApplication.decimalPref = ".0";
                break;
            case 2:
                CalcApplication.decimalPref = ".00";
                break;
            case 3:
                CalcApplication.decimalPref = ".000";
                break;
            case 4:
                CalcApplication.decimalPref = ".0000";
                break;
            case 5:
                CalcApplication.decimalPref = ".00000";
                break;
            case 6:
                CalcApplication.decimalPref = ".000000";
                break;
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        editor.putString("nbDecPref", CalcApplication.decimalPref);
        editor.commit();

        // update
        dataStore.getPreferences();
        displaySubtotals(context, history, 0, true, "");

        adapter.notifyDataSetChanged();
        display.setText(CalcApplication.decimalZeros);

        // Selecting position history.size() scrolls the list to its end.
        listView.setSelection(history.size());
    }

    public void handleClick(View v) {

        // Clicks are ignored until animationDone is set.
        if (animationDone) {

            vibrateIfEnabled();

            selectedRow = -1;

            if (v.getId() == R.id.buttonPourcent) {
                // While the percent button shows "±", it changes the sign of the selected line and
                // no key is dispatched. Any other key resets its label to "%", or to ")" when
                // flagM is set at the current level.
                if (percentButton.getText().equals("\u00b1")) {
                    changeSign(lastIndex);
                    return;
                } else {
                    percentButton.setText("%");
                }
            } else {
                if (!flagM[currentIndex]) {
                    percentButton.setText("%");
                } else {
                    percentButton.setText(")");
                }
            }

            onButtonPressed(v.getId());
        }
    }

    BigDecimal evaluateResult(final String eMsg) {
        BigDecimal result = evaluateHistory(history, localizeNumber(display
                        .getText().toString()), -1,
                "");

        // A magnitude at or above maxAmount is clamped to positive maxAmount, so the sign is lost.
        // For example, -maxAmount returns +maxAmount. The display also shows eMsg, and an error
        // dialog opens.
        if (result.abs().compareTo(CalcApplication.maxAmount) >= 0) {

            result = CalcApplication.maxAmount;

            display.setText(eMsg);
            AlertDialog.Builder resultAlertBuilder = new AlertDialog.Builder(this,
                    AlertDialog.THEME_HOLO_LIGHT);
            resultAlertBuilder.setTitle(getString(R.string.resultError_dialog));
            resultAlertBuilder.setMessage(eMsg);
            resultAlertBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            resultAlertBuilder.setPositiveButton(R.string.ok_alert,
                    null);
            resultAlertBuilder.show();
        }
        return result;
    }

    /*
     * Resets the flags and strings of the current entry and the visibility of the
     * validation and total buttons for a new entry.
     */

    void resetDisplay() {
        // Every per-level array holds 200 entries, so currentIndex must stay below 200. The arrays
        // are recreated on each call, and only index 0 is seeded; deeper levels start at false, 0
        // or null.
        initViews();

        funcKey = "";
        expression2.delete(0, expression2.length());
        currentIndex = 0;

        canDot = new boolean[200];
        canDot[currentIndex] = true;

        canSign = new boolean[200];
        canSign[currentIndex] = true;

        decimalDigits = new int[200];
        decimalDigits[currentIndex] = 0;

        groupFlags = new boolean[200];
        groupFlags[currentIndex] = false;

        nestedEntry = new boolean[200];
        nestedEntry[currentIndex] = false;

        flagM = new boolean[200];
        flagM[currentIndex] = false;

        operatorAllowed = new boolean[200];
        operatorAllowed[currentIndex] = true;

        inIntegerPart = new boolean[200];
        inIntegerPart[currentIndex] = true;

        dirtyFlags = new boolean[200];
        dirtyFlags[currentIndex] = false;

        flagR = new boolean[200];
        flagR[currentIndex] = true;

        flagS = new boolean[200];
        flagS[currentIndex] = false;

        backspaceEnabled = new boolean[200];
        backspaceEnabled[currentIndex] = false;

        clearEnabled = new boolean[200];
        clearEnabled[currentIndex] = false;

        flagV = new boolean[200];
        flagV[currentIndex] = false;

        flagU = new boolean[200];
        flagU[currentIndex] = false;

        errorFlags = new boolean[200];
        errorFlags[currentIndex] = false;

        equalsEnabled = new boolean[200];
        equalsEnabled[currentIndex] = true;

        cancelEnabled = new boolean[200];
        cancelEnabled[currentIndex] = true;

        appendKinds = new int[200];
        appendKinds[currentIndex] = 0;

        separatorCounts = new int[200];
        separatorCounts[currentIndex] = 0;

        inputParts = new String[200];
        inputParts[currentIndex] = "";

        operandTexts = new String[200];
        operandTexts[currentIndex] = "";

        displayTexts = new String[200];
        displayTexts[currentIndex] = "";

        labels = new String[200];

        flags = new boolean[200];

        decimalPointButton.setText(CalcApplication.decimalSeparator);

        if (history.size() == 0) {
            setBackspaceIcon();
            clearEnabled[currentIndex] = false;
            groupFlags[currentIndex] = true;
            display.setText(CalcApplication.decimalZeros);
            validPlusButton.setVisibility(View.VISIBLE);
            validMinusButton.setVisibility(View.VISIBLE);
            totalButton.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
            labels[currentIndex] = "";
            busy = false;
            invalidateOptionsMenu();

        } else {
            if (display.getText().toString().equals(CalcApplication.decimalZeros)) {
                busy = false;
                display.setText(CalcApplication.decimalZeros);
                // mm is static and shared by every instance. With mm below 1, or with an insert or
                // edit in progress, the validate buttons are shown instead of the total and action
                // buttons.
                boolean flag = mm < 1 | insertIndex != -1 | editIndex != -1;
                updateShareButton();
                if (flag) {
                    validPlusButton.setVisibility(View.VISIBLE);
                    validMinusButton.setVisibility(View.VISIBLE);
                    totalButton.setVisibility(View.GONE);
                    actionButton.setVisibility(View.GONE);
                } else {
                    validPlusButton.setVisibility(View.GONE);
                    validMinusButton.setVisibility(View.GONE);
                    totalButton.setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.VISIBLE);
                }
                labels[currentIndex] = "";
                clearEnabled[currentIndex] = true;
            } else {
                boolean flag = mm < 1 | insertIndex != -1 | editIndex != -1;
                if (flag) {
                    validPlusButton.setVisibility(View.VISIBLE);
                    validMinusButton.setVisibility(View.VISIBLE);
                    totalButton.setVisibility(View.GONE);
                    actionButton.setVisibility(View.GONE);
                } else {
                    validPlusButton.setVisibility(View.GONE);
                    validMinusButton.setVisibility(View.GONE);
                    totalButton.setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.VISIBLE);
                }
                clearButton.setText("C");
                labels[currentIndex] = history.get(history.size() - 1).label;
                flagS[currentIndex] = true;
                dirtyFlags[currentIndex] = false;
                backspaceEnabled[currentIndex] = true;
                clearEnabled[currentIndex] = true;
            }
        }
        updateButtonStates();
    }

    /**
     * saves the zoom level and updates the text size
     */
    void setZoomLevel(int v) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this)
                .edit();
        CalcApplication.zoomLevel = v;
        editor.putString("zoomLevel", String.valueOf(CalcApplication.zoomLevel));
        editor.commit();
        adapter.notifyDataSetChanged();

        // The display size is the zoom level plus 22 sp. For example, zoom 4 gives 26 sp.
        display.setTextSize(TypedValue.COMPLEX_UNIT_SP, CalcApplication.zoomLevel + 22.0F);
        listView.setSelection(history.size());
    }

    public void clearAll() {
        history2.clear();
        // The undo list always restarts with one blank baseline state, which lineNumber 0 points
        // to.
        history2.add(new UndoState("", 0, 0, 0, 0));
        lineNumber = 0;
        setHighlightMode(false);
        setSplitMode(false);
    }

    /**
     * Appends one key to the current entry. It updates the per-level flags at currentIndex, the
     * raw digits in inputParts, the grouped text in displayTexts and the shared expression2.
     */
    void appendKey(int id) {
        editing = false;
        memorySumFlag = false;
        if (id == R.id.button0) {
            if (groupFlags[currentIndex]) {
                flagS[currentIndex] = false;
            }

            // Zero typed while a decimal point is still allowed, or as the first key of a group,
            // blocks operators, sign change and backspace.
            if ((canDot[currentIndex] | groupFlags[currentIndex])) {
                operatorAllowed[currentIndex] = false;
                canSign[currentIndex] = false;
                flagR[currentIndex] = false;
                backspaceEnabled[currentIndex] = false;
            } else {
                operatorAllowed[currentIndex] = true;
                canSign[currentIndex] = true;
            }
            // At level 1 a zero re-enables the validate buttons and hides the total and action
            // buttons.
            if (currentIndex == 1) {
                dirtyFlags[currentIndex] = false;
                errorFlags[currentIndex] = true;
                flagV[currentIndex] = true;
                flagU[currentIndex] = true;
                validPlusButton.setVisibility(View.VISIBLE);
                validMinusButton.setVisibility(View.VISIBLE);
                totalButton.setVisibility(View.GONE);
                actionButton.setVisibility(View.GONE);

            }
            backspaceEnabled[currentIndex] = flagS[currentIndex];
            groupFlags[currentIndex] = false;

        } else { // any other key
            backspaceEnabled[currentIndex] = true;
            flagS[currentIndex] = true;
            if (groupFlags[currentIndex]
                    | decimalDigits[currentIndex] > 0) {
                dirtyFlags[currentIndex] = true;
            }
            if (nestedEntry[currentIndex]) {
                dirtyFlags[currentIndex] = flagM[currentIndex];
            }
            flagS[currentIndex] = true;
            flagR[currentIndex] = true;
            groupFlags[currentIndex] = false;
            if (!flagM[currentIndex]) {
                errorFlags[currentIndex] = true;
                flagV[currentIndex] = true;
                flagU[currentIndex] = true;
            } else {
                errorFlags[currentIndex] = false;
                flagV[currentIndex] = false;
                flagU[currentIndex] = false;
            }
            validPlusButton.setVisibility(View.VISIBLE);
            validMinusButton.setVisibility(View.VISIBLE);
            totalButton.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);

        }
        // updates display strings
        inputParts[currentIndex] = inputParts[currentIndex]
                + findViewById(id).getContentDescription();
        displayTexts[currentIndex] = displayTexts[currentIndex]
                + findViewById(id).getContentDescription();

        // integer part: insert a grouping separator every three digits
        if (inIntegerPart[currentIndex]
                & inputParts[currentIndex].length() > 3) {

            if (inputParts[currentIndex].length() > 12) {
                displayTexts[currentIndex] = inputParts[currentIndex]
                        .substring(0, inputParts[currentIndex].length() - 12);
                displayTexts[currentIndex] = displayTexts[currentIndex]
                        + CalcApplication.groupingSeparator;
                displayTexts[currentIndex] = displayTexts[currentIndex]
                        + inputParts[currentIndex]
                        .substring(
                                inputParts[currentIndex].length() - 12,
                                inputParts[currentIndex].length() - 9);
                displayTexts[currentIndex] = displayTexts[currentIndex]
                        + CalcApplication.groupingSeparator;
                displayTexts[currentIndex] = displayTexts[currentIndex]
                        + inputParts[currentIndex]
                        .substring(
                                inputParts[currentIndex].length() - 9,
                                inputParts[currentIndex].length() - 6);
                displayTexts[currentIndex] = displayTexts[currentIndex]
                        + CalcApplication.groupingSeparator;
                displayTexts[currentIndex] = displayTexts[currentIndex]
                        + inputParts[currentIndex]
                        .substring(
                                inputParts[currentIndex].length() - 6,
                                inputParts[currentIndex].length() - 3);
                displayTexts[currentIndex] = displayTexts[currentIndex]
                        + CalcApplication.groupingSeparator;
                displayTexts[currentIndex] = displayTexts[currentIndex]
                        + inputParts[currentIndex]
                        .substring(
                                inputParts[currentIndex].length() - 3,
                                inputParts[currentIndex].length());

                separatorCounts[currentIndex] = 4;
            } else if (inputParts[currentIndex].length() > 9) {
                displayTexts[currentIndex] = inputParts[currentIndex]
                        .substring(0, inputParts[currentIndex].length() - 9);
                displayTexts[currentIndex] = displayTexts[currentIndex]
                        + CalcApplication.groupingSeparator;
                displayTexts[currentIndex] = displayTexts[currentIndex]
                        + inputParts[currentIndex]
                        .substring(
                                inputParts[currentIndex].length() - 9,
                                inputParts[currentIndex].length() - 6);
                displayTexts[currentIndex] = displayTexts[currentIndex]
                        + CalcApplication.groupingSeparator;
                displayTexts[currentIndex] = displayTexts[currentIndex]
                        + inputParts[currentIndex]
                        .substring(
                                inputParts[currentIndex].length() - 6,
                                inputParts[currentIndex].length() - 3);
                displayTexts[currentIndex] = displayTexts[currentIndex]
                        + CalcApplication.groupingSeparator;
                displayTexts[currentIndex] = displayTexts[currentIndex]
                        + inputParts[currentIndex]
                        .substring(
                                inputParts[currentIndex].length() - 3,
                                inputParts[currentIndex].length());
                separatorCounts[currentIndex] = 3;
            } else if (inputParts[currentIndex].length() > 6) {
                displayTexts[currentIndex] = inputParts[currentIndex]
                        .substring(0, inputParts[currentIndex].length() - 6);
                displayTexts[currentIndex] = displayTexts[currentIndex]
                        + CalcApplication.groupingSeparator;
                displayTexts[currentIndex] = displayTexts[currentIndex]
                        + inputParts[currentIndex]
                        .substring(
                                inputParts[currentIndex].length() - 6,
                                inputParts[currentIndex].length() - 3);
                displayTexts[currentIndex] = displayTexts[currentIndex]
                        + CalcApplication.groupingSeparator;
                displayTexts[currentIndex] = displayTexts[currentIndex]
                        + inputParts[currentIndex]
                        .substring(
                                inputParts[currentIndex].length() - 3,
                                inputParts[currentIndex].length());
                separatorCounts[currentIndex] = 2;
            } else {
                displayTexts[currentIndex] = inputParts[currentIndex]
                        .substring(0, inputParts[currentIndex].length() - 3);
                displayTexts[currentIndex] = displayTexts[currentIndex]
                        + CalcApplication.groupingSeparator;
                displayTexts[currentIndex] = displayTexts[currentIndex]
                        + inputParts[currentIndex]
                        .substring(
                                inputParts[currentIndex].length() - 3,
                                inputParts[currentIndex].length());
                separatorCounts[currentIndex] = 1;
            }

            // The text written last for this entry is cut from expression2 using the digit and
            // separator counts stored at currentIndex - 1. The regrouped text then replaces it, so
            // the expression and the display never hold two copies of the same digits.
            expression2.delete(
                    expression2.length()
                            - inputParts[currentIndex - 1].length()
                            - separatorCounts[currentIndex - 1],
                    expression2.length());
            expression2.append(displayTexts[currentIndex]);
            // appendKinds records how the last key was written: 0 means regrouped with separators,
            // 1 means appended as it is.
            appendKinds[currentIndex] = 0;
        } else { // plain case: append the key as it is

            // Digits after the decimal point are never regrouped. They are also collected in
            // operandTexts, and separatorCounts drops to 0.
            if (!inIntegerPart[currentIndex]) {
                operandTexts[currentIndex] = operandTexts[currentIndex]
                        + findViewById(id).getContentDescription();
            }
            expression2.append(findViewById(id).getContentDescription());
            separatorCounts[currentIndex] = 0;
            appendKinds[currentIndex] = 1;
        }

        labels[currentIndex] = "";

        if (currentIndex == 1) {
            dirtyFlags[currentIndex] = false;
        }

    }

}
