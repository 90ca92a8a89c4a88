/*
 * Runs a tape calculator screen on Android: keys build an expression in fullExpression, and each
 * validation (M+, M- or =) evaluates it through computeLineValue and evaluateExpression and stores
 * a CalcLine in history, while MP and MT rows total the memory entries and an optional TT row sums
 * the MT rows. Rows can refer to one another by three-letter ids, so any change goes through
 * applyMemoryOps, which evaluates every row again from the changed one onward. Key state lives in
 * parallel arrays indexed by currentIndex: shiftStateArrays copies the state up one level before
 * each key, and the clear key steps back two levels to undo that key. Every change is snapshotted
 * by pushUndoState for undo and redo, and the tape, settings and view state are written to the
 * preferences and to a content provider when the screen is left.
 */
package com.melsatro.calc1.main;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.melsatro.calc1.free.R;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.LogPrinter;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;
import android.content.ContentValues;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import java.text.DecimalFormat;
import android.graphics.Point;
import android.text.Spanned;
import android.view.Display;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.util.TypedValue;
import android.widget.AbsListView;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import android.net.Uri;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.view.Window;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import android.os.Environment;

public class Calc extends Activity implements View.OnClickListener {


	/**
	 * Static so that the static helpers evaluateExpression and addOverallTotal can write "####" or
	 * the zero text to it; initViews assigns it again each time the layout is rebuilt, so it
	 * always points at the field of the current layout.
	 */
	private static TextView display;
	/**
	 * Set in onCreate and read by muteAudio and restoreAudio to reach the application context;
	 * being static, it holds the most recently created Calc.
	 */
	private static Calc instance;
	/**
	 * Shared zero passed as the plus and minus totals of every new entry row; built from the
	 * double 0.0, so its scale is 0.
	 */
	public static final BigDecimal zero = new BigDecimal(0.0);
	private static final byte[] SALT = new byte[] {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	/**
	 * Three lowercase letters form a row id inside an expression: in "abc * 2" it matches "abc".
	 * computeLineValue swaps each match for that row's value, and substituteHistoryValue uses it
	 * to find labels.
	 */
	private static final Pattern WORD_PATTERN = Pattern.compile("[a-z]{3}");
	/**
	 * Lazy match from an opening parenthesis to the first closing one, so in "(2 + 3) * (4 - 1)"
	 * the two groups are found one after the other and each is evaluated on its own.
	 */
	private static final Pattern PARENTHESES_PATTERN = Pattern.compile("\\(.*?\\)");
	/**
	 * Entries in this string are each followed by ";". Code tests expression.contains(text + ";")
	 * to see whether the displayed text is a whole entry; with the value "oat;" that holds for the
	 * text "oat", and also for an empty text, since ";" alone is contained. clearHistory puts this
	 * value back.
	 */
	public static String expression = "oat;";
	/**
	 * Static count of M+ and M- rows since the last MT. applyMemoryOps recounts it,
	 * commitOperation and removeLastRow adjust it, and resetDisplay shows the total keys instead
	 * of the validate keys while it is at least 1.
	 */
	private static int memoryIndex = 0;
	/**
	 * Static count of the MT rows that precede the first row whose formula contains "oat",
	 * recounted by addOverallTotal; onPrepareOptionsMenu offers the overall-total item only when
	 * it exceeds 1.
	 */
	private static int mtCount = 0;
	private Button clearButton;
	AudioManager audioManager;
	private Button equalsButton;
	private Button validMinusButton;
	private Button validPlusButton;
	private Button totalButton;
	private Button actionButton;
	/**
	 * True after autoBackup or saveCalculation wrote the database, false after saveCurrentLine;
	 * finishWithResult turns true into RESULT_OK.
	 */
	private boolean autoSave;
	/**
	 * Per level: the integer digits of the operand being typed, with grouping separators put in by
	 * appendKey; the clear key takes the grouping of an older level to restore the text before the
	 * deleted digit.
	 */
	private String[] groupedDigits;
	private boolean[] divOccurred;
	private boolean[] decimalPressed;
	private boolean[] decimalEntered;
	private boolean[] opButtonsDisabled;
	private boolean[] digitButtonsDisabled;
	private boolean[] calcButtonDisabled;
	private boolean[] percentButtonDisabled;
	private boolean[] backButtonDisabled;
	private boolean[] cancelButtonDisabled;
	/**
	 * Rate worked out by refreshAdapter from the stored rates of the two currencies, at 8
	 * decimals, or zero when no conversion is set; passed to ResultAdapter and, as a float, to the
	 * quote screen.
	 */
	private BigDecimal exchangeRate;
	private boolean[] memoryResetDisabled;
	private boolean[] errorFlag;
	private boolean[] donotRegisterResult;
	private boolean[] memoryPlusDisabled;
	private boolean[] memoryMinusDisabled;
	private boolean[] totalButtonDisabled;
	private com.google.android.vending.licensing.a_2 licenseChecker;
	private boolean[] equalButtonDisabled;
	private View.OnLongClickListener clearLongClickListener;
	private boolean[] dotButtonDisabled;
	View.OnLongClickListener totalLongClickListener;
	private boolean[] signButtonDisabled;
	private View.OnLongClickListener multLongClickListener;
	private LinearLayout keypadLayout;
	private int[] decimalCountCols;
	private AdapterView.OnItemLongClickListener itemLongClickListener;
	private int[] displayDigitCounts;
	private AdapterView.OnItemClickListener itemClickListener;
	/**
	 * Per level, how many characters the key at that level appended to fullExpression: 1 for a
	 * digit, sign, "%" or ")", 2 for a leading "0" plus separator, 3 for a row id or a spaced
	 * operator, 4 for " ^ (", and 0 for a digit that was regrouped. The clear key deletes exactly
	 * this many characters.
	 */
	private int[] appendedLengths;
	private AdapterView.OnItemSelectedListener itemSelectedListener;
	/**
	 * Per level, the digits typed after the decimal separator; updateButtonStates turns the digit
	 * keys off once it holds six.
	 */
	private String[] decimalDigits;
	private com.google.android.gms.ads.AdView adView;
	private String[] operatorTexts;
	private String[] resultTexts;
	public ActionBar actionBar;
	private ListView listView;
	private LinearLayout layoutEdit;
	/**
	 * SIM country code added to the survey and help texts.
	 */
	private String simCountry;
	/**
	 * Replaced by a new ResultAdapter on every refreshAdapter call.
	 */
	private ResultAdapter adapter;
	/**
	 * Key text size in pixels, derived from the clear key's height in the pre-draw listeners: a 90
	 * px key gives 36.
	 */
	private int baseTextSize;
	private Button digit0Button;
	private Button digit1Button;
	/**
	 * Time of the last toastIfDue call, which opens its 2000 ms second-press window.
	 */
	private long lastClickTime;
	private Button digit2Button;
	private long lastActionTime;
	private Button digit3Button;
	/**
	 * Set when the clear key deletes a character and reset to 0 by every other key. onClearPressed
	 * and the volume keys treat a press within 2000 ms of it as a stray extra press and only beep.
	 */
	private long lastButtonTime;
	private Button digit4Button;
	private int deviceWidth;
	private Button digit5Button;
	private int deviceHeight;
	private Button digit6Button;
	private int screenHeight;
	private Button digit7Button;
	private int printerWidth;
	private Button digit8Button;
	private Button digit9Button;
	private Button pointButton;
	private Button plusButton;
	private Button minusButton;
	/**
	 * Gesture detector fed by listTouchListener; vertical flings call showPreviousOperation or
	 * showNextOperation.
	 */
	private GestureDetector detector;
	private Button divideButton;
	/**
	 * Forwards touches to detector. It is attached to the list, display and keys; the list's
	 * scroll listener removes it while the list scrolls and puts it back when the scroll state
	 * changes.
	 */
	View.OnTouchListener listTouchListener;
	private Button multiplyButton;
	private String[] currencyCodes;
	private int colCountCopy;
	private Button percentButton;
	private String[] currencyNames;
	/**
	 * Index in undoStates of the state now shown; 0 is the blank baseline made by resetUndoList,
	 * and entries after it are redo steps.
	 */
	private int undoPosition;
	/**
	 * Beep source on the notification stream at full volume, used by onKeyPressed and released in
	 * onDestroy.
	 */
	final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
	/**
	 * The activity itself, kept as a Context for dialogs, adapters and the static helpers.
	 */
	private final Context context = this;
	/**
	 * Settings store whose loadPreferences fills the static AppSettings fields; it is reloaded
	 * before layouts and number formats are chosen.
	 */
	private final AppSettings dataStore = new AppSettings(context);
	/**
	 * Makes new row ids and turns the history and undo lists into strings and back.
	 */
	private final IdGenerator idGenerator = new IdGenerator();
	/**
	 * Text of the entry being typed, in display form with the user's separators; most keys append
	 * to it and the display is set from it. localizeNumber converts it before it is evaluated.
	 */
	private final StringBuilder fullExpression;
	/**
	 * Level in the per-key state arrays. shiftStateArrays copies the state up one level before
	 * each key changes it, so the clear key can step back; the arrays hold 200 levels and
	 * updateButtonStates locks input at level 196.
	 */
	private int currentIndex;
	/**
	 * History index of a blank row being filled after an insert command, or -1; while it is set,
	 * rows at or after it cannot be referenced.
	 */
	private int insertIndex;
	/**
	 * History index of a row being re-entered or edited, or -1; commitOperation then rewrites that
	 * row instead of adding one.
	 */
	private int editIndex;
	/**
	 * True when the calculation has no database record yet; leaving then saves it through
	 * autoBackup under a fresh id instead of asking through saveBeforeAction.
	 */
	private boolean isNew;
	private boolean allowNegative;
	private boolean deleteFlag;
	private boolean skipNextSelection;
	/**
	 * Set when an MT row is added and cleared by the next digit or by a row removal; while it is
	 * set, refreshView redraws lastDisplayText on grey.
	 */
	private boolean memorySumFlag;
	/**
	 * Text shown right after a total row, kept so that refreshView can draw it again.
	 */
	private String lastDisplayText;
	private boolean markDirty;
	/**
	 * Last row picked, added or edited. The ± key changes the sign of this row, and it is saved as
	 * the selected line.
	 */
	private int lastIndex;
	/**
	 * Row treated as selected, or -1. A tap on the row that is already selected toggles the keypad
	 * instead of picking the row again.
	 */
	private int selectedRow;
	/**
	 * Character span, inside the row's formula, of the operand being edited; it reaches the
	 * adapter in the message string that starts with "Formule". Example: operands "12" and "3.5"
	 * with the second edited give start 5 and end 8.
	 */
	private int formulaStart;
	private int formulaEnd;
	/**
	 * 1 while the keypad panel is shown, 0 while it is hidden; -1 until toggleDisplay first reads
	 * the panel's visibility or a saved value is restored.
	 */
	private int keypadState;
	private boolean extendedInput;
	private boolean firstTimeLaunch;
	/**
	 * Passed to toggleDisplay after an edit or insert: 0 hides the keypad and keeps the row
	 * selected, while the other values leave no row selected. buildRowMenu copies
	 * preferredDisplayOrder into it.
	 */
	private int displayOrder;
	/**
	 * Entry saved before opening the preferences, with the grouping separator stored as "m" and
	 * the decimal separator as "d" so it survives a change of separators; refreshView maps it
	 * back.
	 */
	private String entryText;
	/**
	 * Cycles through 1, 2 and 3 to pick the tip shown in the title bar while an entry is in
	 * progress.
	 */
	private int tipIndex;
	/**
	 * History index of the row whose single operand is being edited, or -1; while it is set,
	 * updateButtonStates shows only an Ok key.
	 */
	private int editState;
	/**
	 * Operand text, without %, ( and ), shown while it is being edited.
	 */
	private String formulaText;
	/**
	 * Rows of the tape. Undo, redo and loading replace the list object itself, so code that holds
	 * the list must take it from this field again.
	 */
	private ArrayList<CalcLine> history;
	/**
	 * Snapshots of the serialized history, each with the quote range and the row to show;
	 * undoPosition points into this list.
	 */
	private ArrayList<UndoState> undoStates;
	private String hashValue;
	/**
	 * Settings of the calculation as "key;valueµ" pairs (currencies, totals title, automatic range
	 * and more), parsed by parseDocumentSettings and loadFormula and rebuilt before saving.
	 */
	private String documentTitle;
	/**
	 * Database id of the calculation, used to build the record URI for updates.
	 */
	private Integer calculationId;
	/**
	 * Value of the "str5" extra. Empty, the tip-calculation marker, or "Import" with the export
	 * purchase lets leaving offer a save; loadFormula warns when it contains "Import" and neither
	 * purchase is present.
	 */
	private String extraStr5;
	/**
	 * Value of the "str4" extra; when it is empty and nothing changed, leaving still stores the
	 * last line through saveLastEntry.
	 */
	private String extraStr4;
	private String title;
	private String calTrucage;
	private String idWebCalculation;
	/**
	 * Code of the currency that results are converted to, or "" for no conversion.
	 */
	private String targetCurrency;
	/**
	 * Code of the currency the amounts are in.
	 */
	private String defaultCurrency;
	private String maxVarPattern;
	private String lastNumberLine;
	private int charNum;
	/**
	 * First and last history index of the rows built from the discount and tax screen; 0 and 0
	 * mean no range. Inserts and deletes shift or clear it, and the clear key can remove the whole
	 * range at once.
	 */
	private int quoteStartIndex;
	private int quoteEndIndex;
	private boolean palindrome;
	private boolean vertical;
	private int childCount;
	private boolean dejaPasse;
	private boolean equalFound;
	private int firstVisiblePos;
	private int memoryPressIndex;
	private boolean errorVerticalFlow;
	private boolean errorVerticalFlow2;
	
	/**
	 * Sets the starting state only; the views are found later, when onCreate calls resetDisplay
	 * and through it initViews.
	 */
	public Calc() {
		Locale.getDefault();
		fullExpression = new StringBuilder(256);
		currentIndex = 0;
		// Here -1 means no index for insertIndex, editIndex, lastIndex, selectedRow, keypadState,
		// editState and the other -1 fields.
		insertIndex = -1;
		editIndex = -1;
		isNew = false;
		allowNegative = false;
		deleteFlag = false;
		skipNextSelection = false;
		memorySumFlag = false;
		lastDisplayText = "";
		markDirty = false;
		lastIndex = -1;
		selectedRow = -1;
		formulaStart = 0;
		formulaEnd = 0;
		keypadState = -1;
		extendedInput = false;
		firstTimeLaunch = true;
		displayOrder = -1;
		entryText = "";
		tipIndex = 0;
		editState = -1;
		formulaText = "";
		// These capacities only size the lists at first; both grow as needed.
		history = new ArrayList<CalcLine>(100);
		undoStates = new ArrayList<UndoState>(50);
		hashValue = "";
		documentTitle = "";
		calculationId = 0;
		extraStr5 = "";
		extraStr4 = "";
		title = "";
		calTrucage = "";
		idWebCalculation = "";
		targetCurrency = "";
		defaultCurrency = "";
		maxVarPattern = "";
		lastNumberLine = "";
		charNum = 0;
		quoteStartIndex = 0;
		quoteEndIndex = 0;
		palindrome = false;
		vertical = false;
		childCount = 0;
		dejaPasse = false;
		equalFound = false;
		firstVisiblePos = -1;
		memoryPressIndex = -1;
		errorVerticalFlow = false;
		errorVerticalFlow2 = false;
		undoPosition = 0;
	}

	/**
	 * Rebuilds the whole screen after a configuration change or the preferences screen: it reloads
	 * settings, inflates the layout again, rebinds every view and restores the display for insert,
	 * edit or plain state from the fields, which survive the rebuild.
	 */
	private void refreshView() {

		// Settings come first because the layout choice, the separators and the ad display depend
		// on them.
		dataStore.loadPreferences();

		// setContentView drops every old view, so every view field must be found again before it
		// is used.
		if(!AppSettings.listRightAligned) setContentView(R.layout.calculette); else setContentView(R.layout.calculettegaucher);

        // Ads are placed only while the purchase list is empty.
        if(AppSettings.inAppPurchasesList.isEmpty()) {
            new NetworkUtils();
            loadAds();
        }

        // Keep-screen-on applies only while the keypad is hidden.
        if (AppSettings.keepScreenOn && keypadState == 0){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

        getResources();

        LinearLayout linearLayout6 = (LinearLayout) findViewById(R.id.linearLayout6);
        // The new layout starts with the keypad panel hidden; it is shown again while keypadState is 1.
        if (keypadState == 1) linearLayout6.setVisibility(View.VISIBLE);
        
        // initViews must run before updateButtonStates, which enables the buttons it finds; the
        // state arrays used there already exist from resetDisplay.
        initViews();
		updateButtonStates();

		// The non-short-circuit | tests both fields; either a pending insert or a pending edit
		// restores the view of that row.
		if (editIndex != -1 | insertIndex != -1) {

            if (editIndex!= -1) {
                if(editState!=-1) {

                    // The "Formule" message carries the start and end of the operand span to the
                    // adapter.
                    scrollToEntry(editIndex,2,false,"Formule"+"µ"+formulaStart+"µ"+formulaEnd,2,false);

                    // Once typing has begun, fullExpression is shown with the backspace label;
                    // otherwise the operand text is shown black on white, as when the edit
                    // started.
                    if (fullExpression.length()!=0) {
                        display.setText(fullExpression);
                        setBackspaceIcon();
                    } else {
                        display.setText(formulaText);
                        // Setting the text as SPANNABLE lets the next line cast it to Spannable to
                        // add the colour spans.
                        display.setText(display.getText().toString(), TextView.BufferType.SPANNABLE);
                        Spannable spannable = (Spannable)display.getText();
                        spannable.setSpan(new ForegroundColorSpan(Color.BLACK), 0, display.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannable.setSpan(new BackgroundColorSpan(Color.WHITE), 0, display.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        display.setText(spannable);
                        updateShareButton();
                    }

                }
                else {

                    scrollToEntry(editIndex,2,false,"",2,false);

                    if (fullExpression.length()!=0) {
                        display.setText(fullExpression);
                        setBackspaceIcon();
                    } else {
                        display.setText(AppSettings.decimalZeros);
                        updateShareButton();
                    }
                }

            } else if (insertIndex!=-1) {

                scrollToEntry(insertIndex,2,false,"",2,false);

                if (fullExpression.length()==0) {
                    display.setText(AppSettings.decimalZeros);
                    updateShareButton();
                } else {
                    display.setText(fullExpression);
                    setBackspaceIcon();
                }

                // deleteFlag means the blank row will become a total, so only the total and action
                // keys are offered.
                if (deleteFlag) {
                    validMinusButton.setVisibility(View.GONE);
                    validPlusButton.setVisibility(View.GONE);
                    totalButton.setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.VISIBLE);
                }
            }

        } else {
			// No entry typed: zeros are shown and the percent key reads ± so that it can change
			// the sign of a picked row.
			if ( fullExpression.length()==0) {
				display.setText(AppSettings.decimalZeros);
                updateShareButton();
                percentButton.setText("±");
                // With memory entries pending (memoryIndex above 0) and no row selected, the total
                // keys replace the validate keys.
                if (memoryIndex>0 & selectedRow==-1) {
                    validMinusButton.setVisibility(View.GONE);
                    validPlusButton.setVisibility(View.GONE);
                    totalButton.setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.VISIBLE);
                }
			} else {
				display.setText(fullExpression);
		        // When the display equals a whole entry of expression the clear key reads "C";
		        // otherwise it is a backspace.
		        if (expression.contains(display.getText().toString()+";")) {
	           		clearButton.setText("C");
	           		percentButton.setText("±");
	        	} else {
	        		setBackspaceIcon();
	        	}
				if(!entryText.equals("")) {
					// Example: with "," as decimal and "." as grouping, the saved "1m234d5"
					// becomes "1.234,5"; the expression is rebuilt from it and shown.
					String localizedEntry = entryText.replace("m",AppSettings.groupingSeparator).replace("d",AppSettings.decimalSeparator);
					fullExpression.delete(0,fullExpression.length());
                    fullExpression.append(localizedEntry);
					display.setText(fullExpression);
				}
			}
			if (history.size()==0) {
				// No history to initialize the screen
			} else {
                if (history.size()!=0) {

                    if (selectedRow!=-1) {

                        // In keypadState 1 the display area stays visible while a row is selected. In
                        // any other mode it is hidden.
                        if (keypadState==1) {
                            scrollToEntry(selectedRow,2,true,"",2,false);
                            linearLayout6.setVisibility(View.VISIBLE);
                            display.setVisibility(View.VISIBLE);
                        }
                        else {
                            scrollToEntry(selectedRow,2,true,"",1,false);
                            linearLayout6.setVisibility(View.GONE);
                            display.setVisibility(View.GONE);
                        }
                    }
                    else if (lastIndex!=-1) {
                        scrollToEntry(lastIndex,2,false,"",1,false);
                    } else {
                        scrollToEntry(history.size()-1, 0,false,"",0,false);
                    }

                    // While skipNextSelection or memorySumFlag is set, the display shows lastDisplayText on
                    // a light grey background instead of the current entry.
                    if (skipNextSelection|memorySumFlag) {
                        display.setText(lastDisplayText, TextView.BufferType.SPANNABLE);
                        Spannable spannable = (Spannable)display.getText();
                        spannable.setSpan(new BackgroundColorSpan(Color.LTGRAY), 0, display.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannable.setSpan(new ForegroundColorSpan(Color.BLACK), 0, display.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        display.setText(spannable);
                    }
                }
            }
		}

		clearButton.setOnLongClickListener(clearLongClickListener);
		totalButton.setOnLongClickListener(totalLongClickListener);
		multiplyButton.setOnLongClickListener(multLongClickListener);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemSelectedListener(itemSelectedListener);
		listView.setOnItemLongClickListener(itemLongClickListener);

		// The decimal key shows the current decimal separator.
		pointButton.setText(AppSettings.decimalSeparator);

		// Base text size derived from the height of the C button
       final View tempView = findViewById(R.id.buttonC);
       // The listener runs before every draw of the key, so the size follows any change in its
       // height. Example: a 90 px key gives 36 px text.
       tempView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                                baseTextSize = (int) (tempView.getMeasuredHeight() / 2.5f);
                                applyTextSize();
                                return true;
                        }
                });
	}

	/**
	 * Reads the currencies, the overall-total title and the automatic range from documentTitle.
	 * Each value runs from "key;" to the next µ, and DOTALL lets it span newlines. Example:
	 * "fromDevise;EURµtoDevise;USDµ" gives EUR and USD. Keys not found leave the fields as they
	 * were.
	 */
	private void parseDocumentSettings() {
		// Currencies of the document
		Pattern p = Pattern.compile("fromDevise;(.*?)µ", Pattern.DOTALL);
		Matcher m = p.matcher(documentTitle);

		if (m.find()) defaultCurrency = m.group(1);

		p = Pattern.compile("toDevise;(.*?)µ", Pattern.DOTALL);
		m = p.matcher(documentTitle);

		if (m.find()) targetCurrency = m.group(1);

		
		if ( defaultCurrency.equals("")) defaultCurrency = AppSettings.defaultCurrency; // Fall back to the app's default currency

		// Both codes, with the app default and the stored rate list, go to CurrencyManager before
		// its selection is made.
		CurrencyManager cm = new CurrencyManager(context,AppSettings.currencyUpdateTime, AppSettings.currencyList, AppSettings.defaultCurrency,  defaultCurrency, targetCurrency);
		cm.selectCurrencies(defaultCurrency, targetCurrency);

		// Title of the overall total
		p = Pattern.compile("titreTT;(.*?)µ", Pattern.DOTALL);
		m = p.matcher(documentTitle);

		if (m.find()) AppSettings.overallTotalTitle = m.group(1);

		// Automatic input range
		p = Pattern.compile("saisieAutoDeb;(.*?)µ", Pattern.DOTALL);
		m = p.matcher(documentTitle);

		// Integer.parseInt throws NumberFormatException when the stored value is not a whole
		// number, for example an empty value.
		if (m.find())
			quoteStartIndex = Integer.parseInt(m.group(1));

		p = Pattern.compile("saisieAutoFin;(.*?)µ", Pattern.DOTALL);
		m = p.matcher(documentTitle);

		if (m.find()) quoteEndIndex = Integer.parseInt(m.group(1));
	}

	/**
	 * Empties the saved tape in memory and in the preferences, so the next start does not restore
	 * it, then closes the screen. commit() writes synchronously, before finish runs.
	 */
	private void  clearSavedFormulas() {
		AppSettings.savedFormulas = "";

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("savedFormules", AppSettings.savedFormulas);
		editor.commit();

		finish();
	}

		/**
		 * Returns the companion package name when it is installed, otherwise ""; case 9 of
		 * performAction treats "" as not installed.
		 */
		private String getGivingChangePackage() {

		String packageName = "";

		if ( AppSettings.isPackageInstalled("com.melsatro.givingchange", context)) {
			packageName = "com.melsatro.givingchange";
		}

		return packageName;
	}

	/**
	 * Joins words with the separators shifted by one: words[i] is followed by separators[i + 1],
	 * because a split on runs of operand characters leaves an empty first separator. Example:
	 * ["2","3","4"] with ["","+","*"] gives "2 + 3 * 4". words must not be empty, and separators
	 * needs at least as many entries as words.
	 */
	private static String interleave(String[] words, String[] separators) {
		  String out = "";
		  for (int i = 0; i < words.length - 1; i++) {
		    out += words[i] + " " + separators[i + 1] + " ";
		  }
		  return out + words[words.length - 1];
		}

	/**
	 * Evaluates a row's formula in three steps: each three-letter id becomes that row's value,
	 * each parenthesized group is evaluated on its own, then the whole text is evaluated; a row
	 * marked negated has its sign reversed.
	 */
	public static BigDecimal computeLineValue(final List<CalcLine> lines,
			final String detail, final int lineIndex, final String caller) {
		// Handling calls to other values
		Matcher matcher = WORD_PATTERN.matcher(detail);
		StringBuffer buffer = new StringBuffer();
		// Only the first row with a matching id counts. An id that no row matches is not replaced
		// and stays in the text.
		while (matcher.find()) {
			for (final CalcLine currentLine : lines) {
				if (currentLine.id.equals(matcher.group())) {
					BigDecimal value = currentLine.value;
					// MP and MT rows are read by their parts: with no M- entries the plus total is
					// used, with no M+ entries the minus total, otherwise the net value. Example:
					// an MT over a single M- of 3 has value -3 but is read here as 3.
					if (currentLine.type.equals("MP") | currentLine.type.equals("MT")) {
						if (currentLine.minusCount == 0)
							value = currentLine.plusTotal;
						else
							if (currentLine.plusCount == 0)
								value = currentLine.minusTotal;
							else
								value = currentLine.value;

					}
					// appendReplacement treats $ and \ specially, and BigDecimal text contains
					// neither.
					matcher.appendReplacement(buffer, String.valueOf(value));
					break;
				}
			}
		}
		matcher.appendTail(buffer);
		// computes sub expressions
		String remaining = buffer.toString();
		// Example: "abc * (2 + 3)" with abc worth 12 becomes "12 * (2 + 3)", then "12 * 5", and
		// the last step gives 60. Groups are evaluated with the same caller, so their errors
		// follow the same rules.
		matcher = PARENTHESES_PATTERN.matcher(remaining);
		buffer = new StringBuffer();
		while (matcher.find()) {
			matcher.appendReplacement(buffer, evaluateExpression(matcher.group()
					.replaceAll("[\\(\\)]", ""), caller).toString());
		}
		matcher.appendTail(buffer);
		// compute the global expression and return
		final BigDecimal result = evaluateExpression(buffer.toString(), caller);
		// lineIndex -1 skips the negated test; it is used for the entry still being typed, which
		// has no row yet.
		if (lineIndex != -1 && lines.get(lineIndex).negated.equals("1")) {
			return (result.multiply(BigDecimal.valueOf(-1))); // The line is marked as negated,
																// reverse the
																// sign
		} else {
			return (result);
		}
	}

	// Recomputes the memory totals (MP, MT) and the line results
	public static void applyMemoryOps(final Context context,
			final List<CalcLine> lines, final int startIndex,
			final boolean newCalculation, final String caller) {
		// Walks every row once. Rows before startIndex keep their stored values and only feed the
		// running sums, so totals after startIndex still include them; from startIndex on, M+, M-
		// and = rows are evaluated again. Each MP or MT row is rebuilt from the sums, and an MT
		// row resets them for the next block.
		BigDecimal result = new BigDecimal(0.0);
		BigDecimal resultMTPlus = new BigDecimal(0.0);
		BigDecimal resultMTMinus = new BigDecimal(0.0);
		BigDecimal resultMPPlus = new BigDecimal(0.0);
		BigDecimal resultMPMinus = new BigDecimal(0.0);
		BigDecimal resultTT = new BigDecimal(0.0);
		// memoryIndex is rebuilt here and ends as the number of M+ and M- rows after the last MT.
		memoryIndex = 0;
		// blockCount counts all memory entries of the current MT block, blockPlusCount the M+
		// ones and blockMinusCount the M- ones. partialCount and its two companions count the
		// same things for MP lines.
		int partialCount = 0, partialPlusCount = 0, partialMinusCount = 0, blockCount = 0, blockPlusCount = 0, blockMinusCount = 0;
		String overflowDetail = "";
		boolean error = false;
		for (int i = 0; i < lines.size(); i++) {
			if (i < startIndex) {
				if (lines.get(i).type.equals("MT")) { // Update the MT line with the memory totals
					BigDecimal total = resultMTPlus.subtract(resultMTMinus);
					// The scale is the length of decimalPref minus one: ".00" keeps 2 decimals and
					// "." keeps none. Example: 7.455 with ".00" rounds half-even to 7.46.
					String strMontant = AppSettings.decimalFormat.format(total.setScale(AppSettings.decimalPref.length() - 1, RoundingMode.HALF_EVEN));
					// A total at or beyond maxAmount in absolute value is stored as maxAmount with
					// the text "####", and both running sums then carry maxAmount into the row.
					if (total.abs().compareTo(AppSettings.maxAmount) >= 0) {
						total = AppSettings.maxAmount;
						strMontant = "####";
					}

					if (total.abs().compareTo(AppSettings.maxAmount) >= 0)
						resultMTPlus = AppSettings.maxAmount;
					if (total.abs().compareTo(AppSettings.maxAmount) >= 0)
						resultMTMinus = AppSettings.maxAmount;
					
					// The MT row keeps its id, stamp and label; its formula becomes the localized
					// total text, negated goes back to "0" and the counts are those of the block.
					lines.set(i, new CalcLine(lines.get(i).id, lines.get(i).stamp,
							lines.get(i).label, localizeNumber(strMontant), total,
							resultMTPlus, resultMTMinus, lines.get(i).type,
							blockCount, "0", blockPlusCount, blockMinusCount));
					// After an MT everything restarts at zero, while an MP leaves the sums
					// running, so MPs inside one block are cumulative. Example: M+ 5, MP, M+ 3, MP
					// gives 5 then 8; an MT after that gives 8 and the next block starts empty.
					result = new BigDecimal(0.0);
					resultMTPlus = new BigDecimal(0.0);
					resultMTMinus = new BigDecimal(0.0);
					memoryIndex = 0;
					resultMPPlus = new BigDecimal(0.0);
					resultMPMinus = new BigDecimal(0.0);
					partialCount = 0;
					partialPlusCount = 0;
					partialMinusCount = 0;
					blockCount = 0;
					blockPlusCount = 0;
					blockMinusCount = 0;
				} else if (lines.get(i).type.equals("MP")) {
					// Update the MP line with the partial totals
					BigDecimal total = resultMPPlus.subtract(resultMPMinus);
					String strMontant = AppSettings.decimalFormat.format(total.setScale(AppSettings.decimalPref.length() - 1, RoundingMode.HALF_EVEN));
					if (total.abs().compareTo(AppSettings.maxAmount) >= 0) {
						total = AppSettings.maxAmount;
						strMontant = "####";
					}
					if (total.abs().compareTo(AppSettings.maxAmount) >= 0)
						resultMPPlus = AppSettings.maxAmount;
					if (total.abs().compareTo(AppSettings.maxAmount) >= 0)
						resultMPMinus = AppSettings.maxAmount;

					lines.set(i, new CalcLine(lines.get(i).id, lines.get(i).stamp,
							lines.get(i).label, localizeNumber(strMontant), total, resultMPPlus,
							resultMPMinus, lines.get(i).type, partialCount,
							"0", partialPlusCount, partialMinusCount));
				} else if (lines.get(i).type.equals("M+")) {
					// Addition to MP and MT
					resultMTPlus = resultMTPlus.add(lines.get(i).value);
					resultMPPlus = resultMPPlus.add(lines.get(i).value);
					blockCount++;
					blockPlusCount++;
					memoryIndex++;
					partialCount++;
					partialPlusCount++;
				} else if (lines.get(i).type.equals("M-")) {
					// Subtraction to MP and MT
					resultMTMinus = resultMTMinus.add(lines.get(i).value);
					resultMPMinus = resultMPMinus.add(lines.get(i).value);
					blockCount++;
					blockMinusCount++;
					memoryIndex++;
					partialCount++;
					partialMinusCount++;
				}
				else if (lines.get(i).type.equals("TT") & newCalculation) {
					BigDecimal iResult = BigDecimal.valueOf(1);
					lines.get(i).value =iResult;
 				}


			} else {
				if (lines.get(i).type.equals("MT")) { // Update the MT line with the memory totals
					BigDecimal total = resultMTPlus.subtract(resultMTMinus);
					String strMontant = AppSettings.decimalFormat.format(total.setScale(AppSettings.decimalPref.length() - 1, RoundingMode.HALF_EVEN));
					if (total.abs().compareTo(AppSettings.maxAmount) >= 0) {
						total = AppSettings.maxAmount;
						strMontant = "####";
					}
					if (total.abs().compareTo(AppSettings.maxAmount) >= 0)
						resultMTPlus = AppSettings.maxAmount;
					if (total.abs().compareTo(AppSettings.maxAmount) >= 0)
						resultMTMinus = AppSettings.maxAmount;

					lines.set(i, new CalcLine(lines.get(i).id,
							lines.get(i).stamp, lines.get(i).label,
							localizeNumber(strMontant), total,
							resultMTPlus, resultMTMinus,
							lines.get(i).type, blockCount, "0",
							blockPlusCount, blockMinusCount));
					resultTT = resultTT.add(total);

					result = new BigDecimal(0.0);
					resultMTPlus = new BigDecimal(0.0);
					resultMTMinus = new BigDecimal(0.0);
					memoryIndex = 0;
					resultMPPlus = new BigDecimal(0.0);
					resultMPMinus = new BigDecimal(0.0);
					partialCount = 0;
					partialPlusCount = 0;
					partialMinusCount = 0;
					blockCount = 0;
					blockPlusCount = 0;
					blockMinusCount = 0;
				} else if (lines.get(i).type.equals("MP")) {
					// Update the MP line with the partial totals
					BigDecimal total = resultMPPlus.subtract(resultMPMinus);
					String strMontant = AppSettings.decimalFormat.format(total.setScale(AppSettings.decimalPref.length() - 1, RoundingMode.HALF_EVEN));
					if (total.abs().compareTo(AppSettings.maxAmount) >= 0) {
						total = AppSettings.maxAmount;
						strMontant = "####";
					}

					if (total.abs().compareTo(AppSettings.maxAmount) >= 0)
						resultMPPlus = AppSettings.maxAmount;
					if (total.abs().compareTo(AppSettings.maxAmount) >= 0)
						resultMPMinus = AppSettings.maxAmount;

					lines.set(i, new CalcLine(lines.get(i).id,
							lines.get(i).stamp, lines.get(i).label,
							localizeNumber(strMontant), total,
							resultMPPlus, resultMPMinus, lines.get(i).type,
							partialCount, "0", partialPlusCount,
							partialMinusCount));
				} else if (lines.get(i).type.equals("M+")) {
					// The row's formula is evaluated again and rounded to the decimal setting, so
					// a change in a referenced row reaches this one.
					BigDecimal iResult = computeLineValue(lines, lines.get(i).detail,
							i, caller).setScale(
							AppSettings.decimalPref.length() - 1,
							RoundingMode.HALF_EVEN);
					// Any line reaching maxAmount in absolute value is clamped to maxAmount and
					// sets the error flag. overflowDetail keeps only the detail of the first such
					// line, which becomes the dialog message.
					if (iResult.abs().compareTo(AppSettings.maxAmount) >= 0) {
						overflowDetail = (overflowDetail.equals("")) ? lines.get(i).detail
								: overflowDetail;
						iResult = AppSettings.maxAmount;
						error = true;
					}

					// memory amount and running total
					resultMTPlus = resultMTPlus.add(iResult);
					resultMPPlus = resultMPPlus.add(iResult);
					blockCount++;
					blockPlusCount++;
					partialCount++;
					partialPlusCount++;
					// A new CalcLine replaces the row, with every field kept except the value.
					lines.set(i,
							new CalcLine(lines.get(i).id,
									lines.get(i).stamp, lines.get(i).label,
									lines.get(i).detail, iResult,
									lines.get(i).plusTotal, lines.get(i).minusTotal,
									lines.get(i).type, lines.get(i).count,
									lines.get(i).negated, lines.get(i).plusCount,
									lines.get(i).minusCount));
					memoryIndex++;

				} else if (lines.get(i).type.equals("M-")) {

					// M- values are stored positive and added to the minus sums; the subtraction
					// happens when a total is built. Example: M+ 10 and M- 3 give an MP or MT of
					// 7.
					BigDecimal iResult = computeLineValue(lines, lines.get(i).detail,
							i, "").setScale(
							AppSettings.decimalPref.length() - 1,
							RoundingMode.HALF_EVEN);
					if (iResult.abs().compareTo(AppSettings.maxAmount) >= 0) {
						overflowDetail = (overflowDetail.equals("")) ? lines.get(i).detail
								: overflowDetail;
						iResult = AppSettings.maxAmount;
						error = true;
					}

					// memory amount and running total
					resultMTMinus = resultMTMinus.add(iResult);
					resultMPMinus = resultMPMinus.add(iResult);
					blockCount++;
					blockMinusCount++;
					partialCount++;
					partialMinusCount++;
					lines.set(i,
							new CalcLine(lines.get(i).id,
									lines.get(i).stamp, lines.get(i).label,
									lines.get(i).detail, iResult,
									lines.get(i).plusTotal, lines.get(i).minusTotal,
									lines.get(i).type, lines.get(i).count,
									lines.get(i).negated, lines.get(i).plusCount,
									lines.get(i).minusCount));
					memoryIndex++;
				} else if (lines.get(i).type.equals("=")) {
					// An = row is evaluated but neither rounded nor added to any sum; it only
					// shows a result.
					BigDecimal iResult = computeLineValue(lines,
							lines.get(i).detail, i, "");

					if (iResult.abs().compareTo(AppSettings.maxAmount) >= 0) {
						overflowDetail = (overflowDetail.equals("")) ? lines.get(i).detail
								: overflowDetail;
						iResult = AppSettings.maxAmount;
						error = true;
					}

					lines.set(i,
							new CalcLine(lines.get(i).id,
									lines.get(i).stamp, lines.get(i).label,
									lines.get(i).detail, iResult,
									lines.get(i).plusTotal, lines.get(i).minusTotal,
									lines.get(i).type, lines.get(i).count,
									lines.get(i).negated, lines.get(i).plusCount,
									lines.get(i).minusCount));
				}
				else if (lines.get(i).type.equals("TT") & newCalculation) {
					BigDecimal iResult = BigDecimal.valueOf(1);
					lines.get(i).value =iResult;
 				}

			}

		}

		// Only full recalculations rebuild the overall total; addOverallTotal calls back with
		// false, so the two do not call each other again and again.
		if (newCalculation)
			addOverallTotal(context, lines, caller);
		if (error & caller.equals("")) { // Overflowing lines are reported only
											// when the caller is empty
			final AlertDialog.Builder errorDialog = new AlertDialog.Builder(
					context, AlertDialog.THEME_HOLO_LIGHT);
			errorDialog.setTitle(R.string.resultError_dialog);
			errorDialog.setMessage(overflowDetail);
			errorDialog.setIcon(android.R.drawable.ic_dialog_alert);
			errorDialog.setPositiveButton(R.string.ok_alert, null);
			errorDialog.show();

		}

	}
    private Button memoryButton;

    /**
     * Per level, the row id standing for the operand, or "" when digits were typed; an operator
     * key continues from that row.
     */
    private String[] rowIds;

    /**
     * Per-level input flags, one slot per key level up to 200. inExpression: an operand or
     * operator is present; atStart: no key yet; afterOperator: the last key was an operator;
     * percentBlocked: % is not allowed after this operator; powerOpen: a " ^ (" waits for its ")";
     * the Enabled arrays feed setEnabled of the matching keys in updateButtonStates.
     */
    private boolean[] inExpression, atStart, afterOperator, percentBlocked, powerOpen, digitsEnabled, zeroEnabled,
    pointEnabled, percentEnabled, minusEnabled, operatorsEnabled, clearEnabled, equalsEnabled, validPlusEnabled, validMinusEnabled,
    divideEnabled;

    /**
     * operatorCounts counts the operator keys so far; separatorCounts is the number of grouping
     * separators in the operand's current text.
     */
    private int[] operatorCounts, separatorCounts;

    /**
     * Per level, the raw integer digits of the operand typed so far; updateButtonStates stops the
     * digit keys at 13.
     */
    private String[] typedDigits;

    private int itemCount;
    /**
     * True while a key entry is under way; it switches the menu to its exit-only form and blocks
     * undo, redo, toggleDisplay and the row menu.
     */
    private boolean busy;
    private int savedRingVolume;

    // Sums the "MT" rows before the first "oat" row and inserts an overall total row after the last of them
    private static void addOverallTotal(Context context, List<CalcLine> history, String caller) {
        mtCount = 0;
        BigDecimal total = new BigDecimal(0.00); // value without taxes
        BigDecimal gst = new BigDecimal(0.00);	// value of GST
        BigDecimal totalPST = new BigDecimal(0.00);	// value with taxes
        int lastTotalIndex = 0;
        int firstOATindex = 0;
        int quantitySum = 0;
        int lineCountSum = 0;

        for (int i = 0; i < history.size(); i++) {
            if (history.get(i).detail.contains("oat")) {
                // 0 doubles as "no reference found", so a reference on row 0 counts as none.
                if (firstOATindex == 0)
                    firstOATindex = i;
            } else if (history.get(i).type.equals("TT")) {
                // previous overall total rows are rebuilt
                history.remove(i);
                // Stepping i back after the removal keeps the row that moved into slot i from
                // being skipped.
                --i;
            } else if (history.get(i).type.equals("MT") & firstOATindex == 0) {
                total = total.add(history.get(i).value);
                // Besides the net values, the MT rows' plus and minus totals and their counts are
                // summed into the TT row.
                gst = gst.add(history.get(i).plusTotal);
                totalPST = totalPST.add(history.get(i).minusTotal);
                quantitySum += history.get(i).plusCount;
                lineCountSum += history.get(i).minusCount;
                ++mtCount;
                lastTotalIndex = i;
            }
        }

        // With the setting off or fewer than two MT rows, only the removal above takes effect.
        if (AppSettings.showOverallTotal & mtCount > 1) {
            if (firstOATindex == 0) {
                String grandTotalStringLocalized = AppSettings.decimalFormat.format(total.setScale(AppSettings.decimalPref.length() - 1, RoundingMode.HALF_EVEN));
                grandTotalStringLocalized = localizeNumber(grandTotalStringLocalized);
                // The TT row goes right after the last counted MT. When that MT is the final row,
                // the TT row is appended and, with an empty caller, the display returns to zeros.
                if (lastTotalIndex < history.size() - 1) {
                    // The fixed id "oat" is what other rows write to use the overall total, and
                    // what the "oat" checks elsewhere look for.
                    history.add(lastTotalIndex + 1, new CalcLine("oat",
                            "", AppSettings.overallTotalTitle, grandTotalStringLocalized, total, gst, totalPST, "TT", 0, "0", quantitySum, lineCountSum));
                } else {
                    history.add(new CalcLine("oat",
                            "", AppSettings.overallTotalTitle, grandTotalStringLocalized, total, gst, totalPST, "TT", 0, "0", quantitySum, lineCountSum));
                    if (caller.equals(""))
                        display.setText(AppSettings.decimalZeros);
                }
            } else {
                String grandTotalStringLocalized = AppSettings.decimalFormat.format(total.setScale(AppSettings.decimalPref.length() - 1, RoundingMode.HALF_EVEN));
                grandTotalStringLocalized = localizeNumber(grandTotalStringLocalized);
                history.add(lastTotalIndex + 1, new CalcLine("oat",
                        "", AppSettings.overallTotalTitle, grandTotalStringLocalized, total, gst, totalPST, "TT", 0, "0", quantitySum, lineCountSum));
                if (caller.equals(""))
                    display.setText(AppSettings.decimalZeros);
            }
            // Rows from the first reference on are evaluated again so that they use the new TT
            // value; false stops a further rebuild.
            if (firstOATindex != 0) {
                applyMemoryOps(context, history, firstOATindex, false, "");
            }
        }
    }

    /**
     * Evaluates a flat expression in internal form (no ids, no parentheses) in three passes:
     * powers, then * and /, then +, - and the percent forms as a running total from the left.
     * operands and operators line up by index, operators[0] being the "+" added by splitTokens.
     */
    private static BigDecimal evaluateExpression(String expression, String caller) {
        BigDecimal returnValue = new BigDecimal(0);
        BigDecimal hundredPercentValue = new BigDecimal(100);
        String[] operands = splitOperands(expression);
        String[] operators = splitTokens(expression);

        // The result of each pass is written into the slot at the head of its chain, and the
        // operator slot is blanked so later passes skip it.
        final SparseArray<BigDecimal> sa_nombresOperandes
                = new SparseArray<>(operands.length);
        boolean firstTime = true;//premier calcul de puissance
        // intervalMultiplication counts the steps back to the head of a * or / chain across slots
        // blanked by the power pass. Example: "2 ^ 3 * 4": the power pass puts 8 in slot 0 and
        // blanks operator 1; at i = 2 the distance is 2, so 8 * 4 = 32 goes into slot 0.
        int intervalMultiplication = 1, positionPrecedentePuissance = -1, positionPrecedenteOperation = -1;
        boolean firstTime2 = true;//premier calcul de division ou de multiplication

        for (int i = 0; i < operands.length; i++) {
            // new BigDecimal throws NumberFormatException for any text that is not a number, such
            // as an id left unresolved.
            sa_nombresOperandes.append(i, new BigDecimal(operands[i]));
        }

        //Loop pour calculer les exposants.
        for (int i = 0; i < operands.length; i++) {
            // Example: "2 * 3 ^ 2" has operators [+, *, ^]; at i = 2 the chain head is slot 1,
            // which becomes 9, so the next pass computes 2 * 9 = 18.
            if (operators[i].equals("^")) {
                if (firstTime) {
                    positionPrecedentePuissance = i - 1;
                    firstTime = false;
                }
                operators[i] = "";
                // 0 ^ 0 is refused. With an empty caller the display shows "####" and maxAmount
                // is returned as the overflow marker; "exportxls" gets zero, and any other caller
                // gets the zero running total.
                if ((new BigDecimal(sa_nombresOperandes.get(i).doubleValue()).compareTo(BigDecimal.ZERO) == 0) & (new BigDecimal(sa_nombresOperandes.get(positionPrecedentePuissance).doubleValue()).compareTo(BigDecimal.ZERO) == 0)) {
                    if (caller.equals("")) {
                        display.setText("####");
                        return AppSettings.maxAmount;
                    } else if (caller.equals("exportxls"))
                        return BigDecimal.ZERO;
                    else
                        return returnValue;
                }
                try {
                    // The power is taken in double arithmetic. new BigDecimal of NaN or infinity
                    // throws, for example for a negative base with a fractional exponent or for 10
                    // ^ 400, and the catch then applies the same caller rules as 0 ^ 0.
                    sa_nombresOperandes.put(positionPrecedentePuissance, new BigDecimal(Math.pow(sa_nombresOperandes.get(positionPrecedentePuissance).doubleValue(), sa_nombresOperandes.get(i).doubleValue())));
                } catch (Exception e) {
                    if (caller.equals("")) {
                        display.setText("####");
                        return AppSettings.maxAmount;
                    } else if (caller.equals("exportxls"))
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
                        positionPrecedenteOperation = i - intervalMultiplication;
                        firstTime2 = false;
                    }

                    // Division by zero gets the same caller-dependent result; otherwise the
                    // quotient keeps 8 decimals, half-even, so 1 / 3 gives 0.33333333.
                    if (sa_nombresOperandes.get(i).compareTo(BigDecimal.ZERO) == 0) {
                        if (caller.equals("")) {
                            display.setText("####");
                            return AppSettings.maxAmount;
                        } else if (caller.equals("exportxls"))
                            return BigDecimal.ZERO;
                        else
                            return returnValue;
                    }
                    operators[i] = "";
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
                    intervalMultiplication++;
                    break;
                // Any other operator (+, - or a percent form) ends a chain, so the next * or /
                // starts a new one.
                default:
                    intervalMultiplication = 1;
                    firstTime2 = true;
                    break;
            }
        }

        //Loop pour le reste des opérateurs.
        for (int i = 0; i < operands.length; i++) {
            // Example: "200 + 10%" has operators [+, +%]: the total is 200, then 200 plus 10% of
            // 200 gives 220; "200 - 10%" gives 180 and "200 * 10%" gives 20. A division by 100
            // always terminates, so no scale is needed.
            if (!operators[i].equals("")) {
                switch (operators[i]) {
                    case "+":
                        returnValue = returnValue.add(sa_nombresOperandes.get(i));
                        break;
                    case "-":
                        returnValue = returnValue.subtract(sa_nombresOperandes.get(i));
                        break;
                    case "+%":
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

    /**
     * Prepares free text for storage: µ, ;, ¨ and tabs become spaces, since µ and ; act as
     * separators in the stored strings; a space before a newline is dropped and the ends are
     * trimmed. A blank text becomes one space when useThinSpace is set and "" otherwise; "" stays
     * "".
     */
    public static String cleanText(String notCleaned, boolean useThinSpace) {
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

    /**
     * Splits an internal expression into operand texts at the spaced operators, dropping any "--",
     * spaces, non-breaking spaces and %. Example: "12 + 3.5%" gives ["12", "3.5"]. A leading minus
     * stays with its number: "-5 * 2" gives ["-5", "2"].
     */
    private static String[] splitOperands(String expression) {
        return expression.replaceAll("--", "")
                .replaceAll(" [\\+\\-/\\*^] ", ";")
                .replaceAll("[ %]", "")
                .replace("\u00a0", "")
                .replace("%", "")
                .split(";");

    }

    /**
     * Builds the operator list that lines up with splitOperands: numbers with any leading minus
     * and the dots are removed, each operator gets a ";" after it, a "%" joins the operator before
     * it, and "+" is put in front for the first operand. Example: "12 + 3.5 * 2" gives ["+", "+",
     * "*"], and "200 + 10%" gives ["+", "+%"].
     */
    private static String[] splitTokens(String expression) {
        return "+;".concat(expression
                .replaceAll("(-*\\d+)", "")
                .replace(".", "")
                .replaceAll("([\\+\\-/%\\*^] )", "$1;")
                .replace("\u00a0", "")
                .replaceAll("(;%)", "%")
                .replace(" ", "")).split(";");
    }

    /**
     * Turns display text into internal form: grouping separators become non-breaking spaces and
     * the decimal separator becomes ".". Grouping goes first, so with "." grouping and "," decimal
     * "1.234,5" becomes "1 234.5" and the new "." is not touched again.
     */
    private static String localizeNumber(String notLocalized) {
        return notLocalized.replace(AppSettings.groupingSeparator, "\u00a0").replace(AppSettings.decimalSeparator, ".");
    }

    /**
     * Builds a title: type "1" keeps the given text, "2" and "3" use the stored titles, and any
     * other type gives "". Except for type "1", the client name (unless it is a single space), the
     * quote number in parentheses and the subject on a new line are added, as in "Quote X (12)".
     */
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

    /**
     * Puts a tapped or selected row into the entry. With nothing pending, the row id replaces the
     * entry; after an operator, the id is appended; a row at or after the one being inserted or
     * edited is refused with a dialog.
     */
    private void selectRow(int position) {
        lastIndex = position;
        // When the setting is on, the row's value goes to the clipboard as BigDecimal text with
        // the user's decimal separator.
        if (AppSettings.copyToClipboard) {
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied Text", history.get(lastIndex).value.toString().replace(".", AppSettings.decimalSeparator));
            cm.setPrimaryClip(clip);
        }
        // strip a trailing decimal separator and the zeros of a fraction or of a zero operand
        if (fullExpression.length() > 0)
            do {
                // Each removed key also steps currentIndex back by one; a separator typed first
                // came with a "0" (appendedLengths 2), and both go. The loop stops at any other
                // character, at a significant zero as in 100, or when the expression is empty.
                String operand = fullExpression.substring(fullExpression.lastIndexOf(" ") + 1);
                // Example: "3,50" ends with a zero in an operand that has a separator, so the zero
                // goes, and "3,5" then stops the loop. In "100" the operand has a non-zero digit
                // and no separator, so nothing goes.
                boolean isEndOfString = ((fullExpression.substring(fullExpression.length() - 1).equals(AppSettings.decimalSeparator)) |
                        ((fullExpression.substring(fullExpression.length() - 1).equals("0")) &
                                (operand.contains(AppSettings.decimalSeparator) | !operand.matches(".*[1-9].*"))));
                if (isEndOfString) {
                    fullExpression.setLength(fullExpression.length() - (appendedLengths[currentIndex] == 2 ? 2 : 1));
                    currentIndex--;
                } else {
                    break;
                }
                if (fullExpression.length() == 0)
                    break;
            }
            while (true);
        // A row goes straight into the display only when no insert or edit is in progress and no
        // expression is open at the current slot.
        boolean isValid = ((insertIndex == -1) & (editIndex == -1) & (!inExpression[currentIndex]));

        if (isValid) {
            // A row whose value reached maxAmount cannot be used: the display shows "####" and
            // every input key is turned off.
            if (history.get(position).value.abs().compareTo(AppSettings.maxAmount) >= 0) {
                fullExpression.delete(0, fullExpression.length());
                display.setText(fullExpression.append("####"));
                resetDisplay();
                digitsEnabled[currentIndex] = false;
                zeroEnabled[currentIndex] = false;
                pointEnabled[currentIndex] = false;
                minusEnabled[currentIndex] = false;
                operatorsEnabled[currentIndex] = false;
                equalsEnabled[currentIndex] = false;
                validPlusEnabled[currentIndex] = false;
                validMinusEnabled[currentIndex] = false;
            } else {
                resetDisplay();
                // The id alone becomes the entry, for example "abc"; after shiftStateArrays,
                // appendedLengths 3 lets the clear key remove exactly the id.
                rowIds[currentIndex] = history.get(position).id;
                digitsEnabled[currentIndex] = false;
                pointEnabled[currentIndex] = false;
                zeroEnabled[currentIndex] = false;
                fullExpression.delete(0, fullExpression.length());
                display.setText(fullExpression.append(rowIds[currentIndex]));
                validMinusEnabled[currentIndex] = true;
                validPlusEnabled[currentIndex] = equalsEnabled[currentIndex] = true;
                shiftStateArrays();
                appendedLengths[currentIndex] = 3;
                validPlusButton.setVisibility(View.VISIBLE);
                validMinusButton.setVisibility(View.VISIBLE);
                totalButton.setVisibility(View.GONE);
                actionButton.setVisibility(View.GONE);
                clearButton.setText("C");
                operatorsEnabled[currentIndex] = true;
                animateView(display);
                // Total rows (MP, MT, TT) and a missing selection leave percentEnabled unchanged.
                // Other rows set it and turn the percent key into ±.
                if (history.get(position).type.equals("MP") | history.get(position).type.equals("MT") | history.get(position).type.equals("TT") | selectedRow == -1) {
                    //do nothing
                } else {
                    percentEnabled[currentIndex] = true;
                    percentButton.setText("\u00b1");
                }
            }
            divideEnabled[currentIndex] = true;
            updateButtonStates();
            rowIds[currentIndex] = history.get(position).id;

            // With an MP as the newest row, the action key stays hidden and off.
            if (history.get(history.size() - 1).type.equals("MP")) {
                actionButton.setVisibility(View.GONE);
                actionButton.setEnabled(false);
            }
        } else if ((((insertIndex >= 0) & (position < insertIndex)) | ((editIndex >= 0) & (position < editIndex)) | ((insertIndex == -1) & (editIndex == -1)))) {
            // Appending is allowed only when no operand is pending at this level; an id right
            // after digits or another id is ignored.
            if (!operatorsEnabled[currentIndex] | !inExpression[currentIndex]) {
                // & binds before |: the entry is cleared first when it holds a value outside an
                // expression with operators allowed, or when a single operand is being edited and
                // the entry is not just "-".
                if (!inExpression[currentIndex] & operatorsEnabled[currentIndex] | (editState != -1 & !display.getText().toString().equals("-"))) {
                    display.setText(AppSettings.decimalZeros);
                    resetDisplay();
                    inExpression[currentIndex] = false;
                }
                shiftStateArrays();
                display.setText(fullExpression.append(history.get(position).id));
                appendedLengths[currentIndex] = 3;
                inExpression[currentIndex] = true;
                zeroEnabled[currentIndex] = false;
                digitsEnabled[currentIndex] = false;
                pointEnabled[currentIndex] = false;
                if (editState != -1) {
                    clearButton.setText("C");
                }
                // % becomes available after an operator or once any operator was counted; after
                // "/" or a sign (percentBlocked) it stays available only when an open power can
                // take it as ")".
                if (afterOperator[currentIndex] | operatorCounts[currentIndex] > 0)
                {
                    percentEnabled[currentIndex] = true;
                }
                if (percentBlocked[currentIndex])
                {
                    if (powerOpen[currentIndex]) {
                        percentEnabled[currentIndex] = true;
                    } else
                        percentEnabled[currentIndex] = false;
                }
                operatorsEnabled[currentIndex] = true;
                divideEnabled[currentIndex] = true;
                minusEnabled[currentIndex] = true;
                afterOperator[currentIndex] = false;

                // With a power parenthesis open, the validate keys stay off until ")" closes it.
                if (powerOpen[currentIndex]) {
                    validMinusEnabled[currentIndex] = false;
                    validPlusEnabled[currentIndex] = false;
                    equalsEnabled[currentIndex] = false;
                } else {
                    validMinusEnabled[currentIndex] = true;
                    validPlusEnabled[currentIndex] = equalsEnabled[currentIndex] = true;
                }
                atStart[currentIndex] = false;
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

    /**
     * Removes trailing fraction zeros from each operand of a formula and joins it again. Example
     * with "." decimals: "1.50 + 2.00" gives "1.5 + 2", while "100" has no separator and keeps its
     * zeros. Operators come from splitting on runs of operand characters, whose first element is
     * empty, as interleave expects.
     */
    public static String normalizeNumber(String text) {
        String[] memOperands = text.split(" [\\+\\-/\\*^] ");
        String[] memOperators = text.replace("(-", "").split("[a-z0-9., %()]+");

        for (int i = 0; i < memOperands.length; i++) {
            String memClear = memOperands[i].replaceAll("[()]", "");
            String memOriginal = memOperands[i];
            // Only the user's decimal separator is treated as one, so the text must be in display
            // form.
            if (AppSettings.decimalSeparator.equals(",")) {
                if (!memClear.contains(",")) {
                    memOperands[i] = memClear;
                } else {
                    memOperands[i] = memClear.replaceAll("0*$", "").replaceAll(",$", "");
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
        return interleave(memOperands, memOperators);
    }


    /**
     * Handles a short press of the clear key. With no entry it removes the last row (or asks
     * first), or cancels a pending insert or edit; with an entry it deletes the last key's
     * characters and steps the level back. onButtonPressed has already called shiftStateArrays, so
     * currentIndex - 1 holds the state before this press.
     */
    void onClearPressed() {
        final boolean isDisplayEmpty = (display.getText().toString().equals(""));
        // | also runs the second test; an empty display counts as an empty entry.
        if (fullExpression.length() == 0 | isDisplayEmpty) {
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
                    // The clear key stays disabled while the dialog is open; the No button or a
                    // volume-up dismissal turns it back on.
                    clearEnabled[currentIndex] = false;
                    clearButton.setEnabled(false);
                    listView.setSelection(history.size());
                    final AlertDialog.Builder builderDeleteAll = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
                    // When a span from quoteStartIndex to quoteEndIndex ends at the last row and covers more
                    // than two rows, the dialog reports how many rows will go: quoteStartIndex 5 and
                    // quoteEndIndex 8 gives (4).
                    if ((quoteEndIndex != 0) & (quoteEndIndex == history.size() - 1) & (quoteEndIndex - quoteStartIndex > 1)) {
                        builderDeleteAll
                                .setTitle(R.string.delete_alert)
                                .setMessage(getString(R.string.deleteAuto_calc) + " (" + (quoteEndIndex - quoteStartIndex + 1) + ")");
                    } else {
                        builderDeleteAll
                                .setTitle(history.get(history.size() - 1).detail)
                                .setMessage(R.string.areYouSureDeleteOneRow_alert);
                    }
                    builderDeleteAll
                            .setIcon(android.R.drawable.ic_delete)
                            .setCancelable(false)
                            .setPositiveButton(R.string.yes_alert,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            // removeLastRow(true) also records an undo step.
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
                            if (AppSettings.undoWithVolume && (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
                                dialog.dismiss();
                                clearEnabled[currentIndex] = true;
                                clearButton.setEnabled(true);
                                return true;
                            }
                            return false;
                        }
                    });
                    dialog.show();
                }
            } else {
                int index = 0;
                // Cancelling an insert removes the blank row it added; cancelling an edit leaves
                // the row as it was and ends any single-operand edit.
                if (insertIndex != -1) {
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
                if (displayOrder == 0) {
                    selectedRow = index;
                } else selectedRow = -1;
            }
        } else {

            lastButtonTime = System.currentTimeMillis();

            // Regroup path: when a digit of a grouped integer part is deleted, the text written at
            // the level before this press (its digits plus separators) is cut and the grouping
            // from two levels back is put in. Example with "," grouping: "1,234" loses 5
            // characters and "123" goes back.
            if (pointEnabled[currentIndex] & typedDigits[currentIndex].length() > 3) {
                fullExpression.delete(fullExpression.length() - typedDigits[currentIndex - 1].length()
                        - separatorCounts[currentIndex - 1], fullExpression.length());
                display.setText(fullExpression.append(groupedDigits[currentIndex - 2]));
            } else {
                String memFilteredClearString = fullExpression.toString();
                // The last character decides the multiply label: deleting ")" reopens the power,
                // so × shows alone; deleting " ^ (" ends with "(", so × gets its power superscript
                // back. The span dump goes to the debug log.
                if (memFilteredClearString.substring(memFilteredClearString.length() - 1).equals(")"))
                    multiplyButton.setText(AppSettings.multiplySymbol);
                else if (memFilteredClearString.substring(memFilteredClearString.length() - 1).equals("(")) {
                    multiplyButton.setText(Html.fromHtml(AppSettings.multiplySymbol + " <small><sup>" + AppSettings.powerSymbol + "</sup></small>"));
                    LogPrinter printer = new LogPrinter(Log.DEBUG, "TAG");
                    TextUtils.dumpSpans(multiplyButton.getText(), printer, "spam: ");
                }
                // appendedLengths holds how many characters the current entry appended, so exactly
                // those are deleted.
                display.setText(fullExpression.delete(fullExpression.length() - appendedLengths[currentIndex],
                        fullExpression.length()));
            }
            // Once the entry is empty, an insert or edit stays open with zeros shown; otherwise
            // the pending state is cancelled through removeCurrent.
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
                // Going back two levels drops the level added by onButtonPressed and the level of
                // the deleted key, leaving the flags as they were before that key. Example: after
                // "1", "2" and this press, the state after "1" is current again.
                currentIndex -= 2;
            }
            // The percent key shows ")" while a power is open at the restored level.
            if (powerOpen[currentIndex])
                percentButton.setText(")");
            else
                percentButton.setText("%");
        }
    }

    /**
     * Appends the decimal separator and sets the flags for a fraction: operators, minus and divide
     * wait for a digit, validation and % are off, and the point key cannot be pressed again in
     * this operand.
     */
    void startDecimal() {
        appendedLengths[currentIndex] = 1;
        digitsEnabled[currentIndex] = true;
        typedDigits[currentIndex] = "";
        operatorsEnabled[currentIndex] = false;
        minusEnabled[currentIndex] = false;
        divideEnabled[currentIndex] = false;

        // A leading separator gets a "0" in front when atStart or afterOperator is set. That appends
        // two characters, and appendedLengths records 2 for the clear key to remove.
        if (atStart[currentIndex] | afterOperator[currentIndex]) {
            fullExpression.append("0").append(AppSettings.decimalSeparator);
            appendedLengths[currentIndex] = 2;
        } else {
            fullExpression.append(AppSettings.decimalSeparator);
        }
        validPlusEnabled[currentIndex] = false;
        validMinusEnabled[currentIndex] = false;
        equalsEnabled[currentIndex] = false;
        percentEnabled[currentIndex] = false;
        digitsEnabled[currentIndex] = true;
        zeroEnabled[currentIndex] = true;
        pointEnabled[currentIndex] = false;
        afterOperator[currentIndex] = false;
        // decimalDigits restarts, so the six-decimal limit counts from here.
        decimalDigits[currentIndex] = "";
    }
	private Button extraButton;
	private LinearLayout mainLayout;
	private int savedPosition;
	private long lastEventTime;
	private Button modeButton;
	private int savedState;
	private boolean pendingOperation;
	private boolean pendingResult;
	/**
	 * Whether a redo step exists; the menu and the volume-down key read it.
	 */
	private boolean redoActive;
	private int stepCount;
	/**
	 * Set by undo, redo and removals; the list's global layout listener plays the removal
	 * animation once and clears it.
	 */
	private boolean animateRemovePending;
	/**
	 * Set by undo, redo and additions; the list's global layout listener plays the addition
	 * animation once and clears it.
	 */
	private boolean animateAddPending;

	/**
	 * Cancels whatever is pending: an edit leaves its row as it is, an insert removes its blank
	 * row, and otherwise only the selection is cleared. The view then scrolls to the affected row
	 * and the entry is reset.
	 */
	public void removeCurrent () {
		vibrateIfEnabled();

		// This local currentIndex is a history index and hides the field of the same name.
		int currentIndex = editIndex;
		if (currentIndex != -1) {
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

			toggleDisplay(displayOrder, 0);

			if (displayOrder != 0) {
				selectedRow = -1;
			}
			else
				selectedRow = currentIndex;
		}
		else {
			currentIndex = insertIndex;
			if (currentIndex == -1) {
				// After a row was picked (the clear key reads "C") the view returns to lastIndex;
				// otherwise to the newest row.
				if (clearButton.getText().toString().equals("C")) {
					currentIndex = lastIndex;
				}
				else
					currentIndex = history.size() - 1;

				selectedRow = -1;
				busy = false;
				invalidateOptionsMenu();
			}
			else {
				history.remove(currentIndex);
				insertIndex = -1;
				deleteFlag = false;
				busy = false;
				invalidateOptionsMenu();
				toggleDisplay(displayOrder, 0);

				if (displayOrder != 0) {
					selectedRow = -1;
				}
				else
					selectedRow = currentIndex;
			}
		}

		scrollToEntry(currentIndex, 0, false, "", 1, false);
		display.setText(AppSettings.decimalZeros);
		resetDisplay();
	}

	/**
	 * Returns 0 in portrait (taller than wide), 1 in landscape with the standard layout and 2 in
	 * landscape with listRightAligned; a square screen counts as landscape.
	 */
	int getScreenMode () {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		if (dm.heightPixels > dm.widthPixels)
			return 0;

		return AppSettings.listRightAligned ? 2 : 1;
	}

	/**
	 * Steps one snapshot back: history is rebuilt from it, all rows are evaluated again, the list
	 * is redrawn at the stored row and the entry is reset. At the baseline it only beeps and turns
	 * undo off.
	 */
	public void undo () {
		// No undo while an entry is in progress.
		if (busy) return;

		if (undoPosition > 0) {
			if (!redoActive) setRedoActive(true);

			// This step uses the last stored snapshot, so undo is turned off.
			if (undoPosition == 1) setUndoActive(false);

			undoPosition--;

			// An empty snapshot is the blank baseline and clears the list; otherwise its animation
			// code (0 removal, 1 addition) picks the list animation, and the quote range comes
			// back with it.
			if (!undoStates.get(undoPosition).serializedLines.equals(""))	{
				int animationState = undoStates.get(undoPosition).animationState;
				history = idGenerator.parseLines(undoStates.get(undoPosition).serializedLines);
				if (animationState == 0) animateRemovePending = true;
				else if (animationState == 1) animateAddPending = true;

				quoteStartIndex = undoStates.get(undoPosition).cursor;
				quoteEndIndex = undoStates.get(undoPosition).column;
			}
			else
				history.clear();

			// Every row is evaluated again from the first, and the overall total rebuilt.
			applyMemoryOps(context, history, 0, true, "");
			invalidateOptionsMenu();
			refreshAdapter(undoStates.get(undoPosition).position, "", 1, true);
			selectedRow = undoStates.get(undoPosition).position;
			// Selecting position - 1 leaves one row above the restored one in view.
			listView.setSelection(undoStates.get(undoPosition).position - 1);
			display.setText(AppSettings.decimalZeros);
			resetDisplay();
			vibrateIfEnabled();
			return;
		}

		onKeyPressed();
		setUndoActive(false);
	}

	/**
	 * Gives feedback for a key: a 50 ms vibration and a beep, each only when its setting is on.
	 */
	void vibrateIfEnabled () {
		if (AppSettings.vibrate)
			((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50L);

		if (AppSettings.soundEnabled) onKeyPressed();
	}

	// Replaces the given value with the value of a history line whose three-letter name
	// appears in the displayed expression, depending on the expression shape and entry order.
	String substituteHistoryValue (String value) {
		Matcher m;
		String displayText = display.getText().toString();

		// Power expressions and expressions with four or more operands keep the given value.
		if (!displayText.contains("^")) {
			String[] operands = displayText.split(" [\\+\\-/\\*^] ");
			String[] operators = displayText.replace("(-", "").split("[a-z0-9., %()]+");

			if ((operands.length < 4) & (operators.length < 4)) {
				switch (operands.length) {
					// A lone id returns that row's label. Example: a row "abc" labelled "Rent" and
					// the display "abc" give "Rent".
					case 1:
						m = WORD_PATTERN.matcher(operands[0]);

						if (m.find()) {
							for (CalcLine found : history) {
								if (found.id.equals(m.group())) {
									return found.label;
								}
							}
						}
						break;

					// Two operands: with entryOrder off, the first id's label becomes the value
					// and is kept; with it on, the second id's label is returned.
					case 2:
						m = WORD_PATTERN.matcher(operands[0]);
						if (m.find() && !AppSettings.entryOrder) {
							for (CalcLine found : history) {
								if (found.id.equals(m.group())) {
									value = found.label;
									break;
								}
							}
						}

						m = WORD_PATTERN.matcher(operands[1]);
						if (!m.find() || !AppSettings.entryOrder) break;

						for (CalcLine found : history) {
							if (found.id.equals(m.group())) {
								return found.label;
							}
						}
						break;

					// Three operands apply only to the shape "x * y - z", whose operators from the
					// split are ["", "*", "-"]. entryOrder on takes the first id's label; off
					// returns the second's.
					case 3:
						boolean productFirst = ((operators.length == 3) & operators[1].equals("*"));
						if (!(operators[2].equals("-") & productFirst)) break;

						m = WORD_PATTERN.matcher(operands[0]);
						if (m.find() && AppSettings.entryOrder) {
							for (CalcLine found : history) {
								if (found.id.equals(m.group())) {
									value = found.label;
									break;
								}
							}
						}

						m = WORD_PATTERN.matcher(operands[1]);
						if (!m.find() || AppSettings.entryOrder) break;

						for (CalcLine found : history) {
							if (found.id.equals(m.group())) {
								return found.label;
							}
						}
						break;
				}
			}
		}

		return value;
	}

	/**
	 * Shows the clear key in its backspace form; code elsewhere compares the label with "C" to
	 * tell the modes apart.
	 */
	void setBackspaceIcon () {
		clearButton.setText(Html.fromHtml("\u21e6 " + "<small><sup>\u2194</sup></small>"));
	}

	/**
	 * Handles a tap on a row: the row goes into the entry through selectRow, a second tap on the
	 * selected row toggles the keypad, and rows other than totals turn the percent key into ±.
	 */
	void onEntrySelected (int index) {
		pendingOperation = false;
		pendingResult = false;

		// While a total row is being inserted (deleteFlag) taps are ignored.
		if (!deleteFlag) {
			String previous = display.getText().toString();
			selectRow(index);

			// A tap on the row already selected, with no entry in progress, toggles the keypad and
			// clears the entry.
			if (index == selectedRow & !busy) {
				toggleDisplay(2, index);
				display.setText(AppSettings.decimalZeros);
				resetDisplay();
			}
			else if (!previous.equals(display.getText())) {
				// Refresh mode 2, used while the keypad is open, skips the display animation.
				scrollToEntry(index, 0, true, "", keypadState == 1 ? 2 : 1, false);
				if (expression.contains(display.getText().toString() + ";")) {
					clearButton.setText("C");
				}
				else
					setBackspaceIcon();
				vibrateIfEnabled();
			}

			// Only rows that are not totals, with no entry or single-operand edit under way, turn
			// the percent key into ± for a sign change.
			if (!history.get(index).type.equals("MP") & !history.get(index).type.equals("MT") &
				!history.get(index).type.equals("TT") & !busy & (editState == -1)) {
				percentEnabled[currentIndex] = true;
				percentButton.setEnabled(true);
				percentButton.setText("\u00b1");
			}
		}
	}
	private boolean[] totalEnabled;
	private boolean[] actionEnabled;
	private LinearLayout commentsLayout;
	private Button backspaceButton2;
	/**
	 * Operands of the row opened in the row menu, split at spaced operators, in display form; an
	 * edit of one operand writes back here.
	 */
	private String[] entryTexts;
	/**
	 * Operators of that row, numberTokens[i] standing before entryTexts[i]; rebuildEditedLine
	 * joins the two arrays.
	 */
	private String[] numberTokens;
	private boolean editing;
	/**
	 * Menu code of the operand (1000 + i) or operator (100 + i) being edited.
	 */
	private int formulaItem;

	/**
	 * Runs a row-menu command on row index: 1 re-enter, 2 delete, 3 insert a row before it, 4
	 * insert a total, 5 switch MT and MP, 6 edit the label, 7 and 8 choose currencies, 9 pass the
	 * amount to the companion app; 100 + i changes operator i and 1000 + i edits operand i.
	 * Commands that do not return open the keypad at the end.
	 */
	void performAction(int value, final int index)
	{
		getResources();
		AlertDialog dialog;
		DialogInterface.OnKeyListener keyListener;

		switch (value)
		{
			case 1:
				vibrateIfEnabled();
				// replayEntry rebuilds the row's formula through the key handlers so it can be
				// changed.
				editIndex = index;
				replayEntry();
				break;
			case 2:
				vibrateIfEnabled();
				confirmDelete(index, "");
				return;
			case 3:
				vibrateIfEnabled();
				editing = true;
				// addNewEntry puts a blank row at index, moving the chosen row down.
				insertIndex = index;
				addNewEntry();
				display.setText(AppSettings.decimalZeros);
				break;
			case 4:
				vibrateIfEnabled();
				editing = true;
				// deleteFlag makes the total key fill the blank row through addRow instead of
				// adding a total at the end.
				deleteFlag = true;
				insertIndex = index;
				addNewEntry();
				display.setText(AppSettings.decimalZeros);
				digitsEnabled[currentIndex] = false;
				zeroEnabled[currentIndex] = false;
				pointEnabled[currentIndex] = false;
				minusEnabled[currentIndex] = false;
				operatorsEnabled[currentIndex] = false;
				equalsEnabled[currentIndex] = false;
				validPlusEnabled[currentIndex] = false;
				validMinusEnabled[currentIndex] = false;
				totalEnabled[currentIndex] = true;
				actionEnabled[currentIndex] = true;
				updateButtonStates();
				validPlusButton.setVisibility(View.GONE);
				validMinusButton.setVisibility(View.GONE);
				totalButton.setVisibility(View.VISIBLE);
				actionButton.setVisibility(View.VISIBLE);
				break;
			case 5:
				vibrateIfEnabled();
				// MT becomes MP and anything else becomes MT; the menu offers this only on MP and
				// MT rows.
				String newChoice = "MT";
				if (history.get(index).type.equals(newChoice))
				{
					newChoice = "MP";
				}
				history.set(index, new CalcLine(
						history.get(index).id, history.get(index).stamp,
						history.get(index).label, history.get(index).detail,
						history.get(index).value, history.get(index).plusTotal,
						history.get(index).minusTotal, newChoice,
						history.get(index).count, history.get(index).negated,
						history.get(index).plusCount, history.get(index).minusCount));
				// The snapshot is taken after the change and before the recalculation;
				// applyMemoryOps from index then updates this row and those after it.
				pushUndoState(index, 99);
				applyMemoryOps(context, history, index, true, "");
				invalidateOptionsMenu();
				scrollToEntry(index, 0, false, "", 1, true);
				selectedRow = (displayOrder == 0) ? index : -1;
				return;
			case 6:
				final AlertDialog.Builder builderLabel = new AlertDialog.Builder(context);
				LayoutInflater labelInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View labelLayout = labelInflater.inflate(R.layout.modif_libelle, null, false);
				final EditText labelEditText = (EditText) labelLayout.findViewById(R.id.modifLibel);
				labelEditText.setText(history.get(index).label);
				labelEditText.setHint((getString(R.string.title_dialog) + "\u21B5\n" + getString(R.string.unit_prefs)));
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// The soft keyboard is forced open for the label field and hidden again by each
				// way out of the dialog.
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				builderLabel.setTitle(getString(R.string.secondLine_calc));
				builderLabel.setView(labelLayout);
				builderLabel.setCancelable(false);
				builderLabel.setPositiveButton("Ok", new DialogInterface.OnClickListener()
				{
					public void onClick(final DialogInterface dialog, int which)
					{
						vibrateIfEnabled();
						// cleanText replaces the characters used as separators in the stored
						// strings.
						String labelToEdit = cleanText(labelEditText.getText().toString(), false);
						history.set(index, new CalcLine(
								history.get(index).id, history.get(index).stamp,
								labelToEdit, history.get(index).detail,
								history.get(index).value, history.get(index).plusTotal,
								history.get(index).minusTotal, history.get(index).type,
								history.get(index).count, history.get(index).negated,
								history.get(index).plusCount, history.get(index).minusCount));
						pushUndoState(index, 99);
						scrollToEntry(index, 0, false, "", 1, true);
						// A TT label also becomes the overall-total title, so rebuilt TT rows keep
						// it.
						if (history.get(index).type.equals("TT"))
						{
							AppSettings.overallTotalTitle = labelToEdit;
						}
						selectedRow = (displayOrder == 0) ? index : -1;
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(labelEditText.getWindowToken(), 0);
						dialog.cancel();
					}
				});
				builderLabel.setNegativeButton(getString(R.string.cancel_alert), new DialogInterface.OnClickListener()
				{
					public void onClick(final DialogInterface labelDialog, final int d)
					{
						scrollToEntry(index, 0, false, "", 1, false);
						selectedRow = (displayOrder == 0) ? index : -1;
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(labelEditText.getWindowToken(), 0);
						labelDialog.cancel();
					}
				});
				dialog = builderLabel.create();
				final AlertDialog finalEditLabelDialog = dialog;
				keyListener = new DialogInterface.OnKeyListener()
				{
					public boolean onKey(final DialogInterface dialogText,
										 final int keyCode,
										 final KeyEvent event)
					{
						if (AppSettings.undoWithVolume && keyCode == KeyEvent.KEYCODE_VOLUME_UP)
						{
							scrollToEntry(index, 0, false, "", 1, false);
							selectedRow = (displayOrder == 0) ? index : -1;
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(labelEditText.getWindowToken(), 0);
							finalEditLabelDialog.dismiss();
							return true;
						}
						return false;
					}
				};
				dialog.setOnKeyListener(keyListener);
				dialog.show();
				return;
			case 7:
				final String[] currencies = AppSettings.currencyList.split("\u00b5");
				final String savedFrom = defaultCurrency;
				final String savedTo = targetCurrency;
				int defaultFrom = 0;
				// Each entry of the rate list is cut at its first ";" to leave the label, whose
				// first three characters are the currency code; the app default currency is
				// preselected.
				for (int idx = 0; idx < currencies.length; idx++)
				{
					currencies[idx] = currencies[idx].replaceFirst(";.*", "");
					if (AppSettings.defaultCurrency.equals(currencies[idx].substring(0, 3)))
						defaultFrom = idx;
				}
				AlertDialog.Builder builderDevise = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
				builderDevise.setTitle(getString(R.string.from_devise).toUpperCase(Locale.US) + " : " +
						getString(R.string.lastDownload_devise) + " " +
						DateUtils.formatDateTime(context, Long.parseLong(AppSettings.currencyUpdateTime), DateUtils.FORMAT_ABBREV_ALL) + " - " +
						DateUtils.formatDateTime(context, Long.parseLong(AppSettings.currencyUpdateTime), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_TIME));
				builderDevise.setSingleChoiceItems(currencies, defaultFrom, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int choice)
					{
						// Choosing the current target as source swaps the two currencies.
						if (currencies[choice].substring(0, 3).equals(targetCurrency))
						{
							targetCurrency = defaultCurrency;
							defaultCurrency = currencies[choice].substring(0, 3);
						}
						else
						{
							defaultCurrency = currencies[choice].substring(0, 3);
						}
						saveDefaultCurrency();
						dialog.cancel();
					}
				});

				dialog = builderDevise.create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					public void onDismiss(DialogInterface dialogInterface)
					{
						// On dismissal, a changed pair is applied and the list redrawn around the
						// row.
						if ((!targetCurrency.equals(savedTo)) | (!defaultCurrency.equals(savedFrom)))
						{
							new CurrencyManager(context, AppSettings.currencyUpdateTime, AppSettings.currencyList, AppSettings.defaultCurrency, defaultCurrency, targetCurrency).selectCurrencies(defaultCurrency, targetCurrency);
							scrollToEntry(index, 0, false, "", 1, false);
							selectedRow = (displayOrder == 0) ? index : -1;
						}
					}
				});

				final AlertDialog finalFromDialog = dialog;
				keyListener = new DialogInterface.OnKeyListener()
				{
					public boolean onKey(final DialogInterface dialogText,
										 final int keyCode,
										 final KeyEvent event)
					{
						if (AppSettings.undoWithVolume && keyCode == KeyEvent.KEYCODE_VOLUME_UP)
						{
							finalFromDialog.dismiss();
							return true;
						}
						return false;
					}
				};
				dialog.setOnKeyListener(keyListener);

				dialog.show();
				return;
			case 8:
				// The first choice, "no conversion", is put in front; it is preselected when no
				// target is set.
				final String[] devises2 = (getString(R.string.noConvert_devise) + "\u00b5" + AppSettings.currencyList).split("\u00b5");
				final String saveFrom2 = defaultCurrency;
				final String saveTo2 = targetCurrency;
				int defaultIndex2 = 0;
				for (int idx = 0; idx < devises2.length; idx++)
				{
					devises2[idx] = devises2[idx].replaceFirst(";.*", "");
					if (targetCurrency.equals(devises2[idx].substring(0, 3)))
						defaultIndex2 = idx;
				}
				if (targetCurrency.equals(""))
				{
					defaultIndex2 = 0;
				}
				AlertDialog.Builder builderDevise2 = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
				builderDevise2.setTitle(getString(R.string.to_devise).toUpperCase(Locale.US) + " : " +
						getString(R.string.lastDownload_devise) + " " +
						DateUtils.formatDateTime(context, Long.parseLong(AppSettings.currencyUpdateTime), DateUtils.FORMAT_ABBREV_ALL) + " - " +
						DateUtils.formatDateTime(context, Long.parseLong(AppSettings.currencyUpdateTime), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_TIME));
				builderDevise2.setSingleChoiceItems(devises2, defaultIndex2, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialogInterface, int choice2)
					{
						// No conversion, or the default currency itself, clears the target; either
						// way the source goes back to the app default.
						if (choice2 == 0 || devises2[choice2].substring(0, 3).equals(AppSettings.defaultCurrency))
						{
							defaultCurrency = AppSettings.defaultCurrency;
							targetCurrency = "";
						}
						else
						{
							defaultCurrency = AppSettings.defaultCurrency;
							targetCurrency = devises2[choice2].substring(0, 3);
						}
						dialogInterface.cancel();
					}
				});

				dialog = builderDevise2.create();
				final AlertDialog finalToDialog = dialog;
				dialog.setOnShowListener(new DialogInterface.OnShowListener()
				{
					@Override
					public void onShow(DialogInterface dialog)
					{
						// Scrolls the choice list to its top when the dialog shows.
						ListView lv = finalToDialog.getListView();
						lv.setSelectionAfterHeaderView();
					}
				});
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					public void onDismiss(DialogInterface dialogInterface)
					{
						if ((!targetCurrency.equals(saveTo2)) | (!defaultCurrency.equals(saveFrom2)))
						{
							new CurrencyManager(context, AppSettings.currencyUpdateTime, AppSettings.currencyList, AppSettings.defaultCurrency, defaultCurrency, targetCurrency).selectCurrencies(defaultCurrency, targetCurrency);
							scrollToEntry(index, 0, false, "", 1, false);
							selectedRow = (displayOrder == 0) ? index : -1;
						}
					}
				});

				keyListener = new DialogInterface.OnKeyListener()
				{
					public boolean onKey(final DialogInterface dialogText,
										 final int keyCode,
										 final KeyEvent event)
					{
						if (AppSettings.undoWithVolume && keyCode == KeyEvent.KEYCODE_VOLUME_UP)
						{
							finalToDialog.dismiss();
							return true;
						}
						return false;
					}
				};
				dialog.setOnKeyListener(keyListener);

				dialog.show();
				return;
			case 9:
				String packageToLaunch = getGivingChangePackage();
				// Without the companion app, an HTML dialog explains where to get it.
				if (packageToLaunch.equals(""))
				{
					String explanation = new FileManager(context).readRawResource(R.raw.string_explaingvpaidforfree);
					String message = ("\n" +
							getString(R.string.toUsePaid_menu) + "\n\n" +
							"<a " + "href=\"market://details?id=com.example.givingchange\">" + getString(R.string.appGv_menu) + "</a>\n\n" +
							getString(R.string.testApp_menu) + "\n\n" +
							"<a href=\"market://details?id=com.example.givingchange.free\">" + getString(R.string.appGv_menu) + " (d\u00e9mo)</a>\n\n" +
							"__________\nNB :\n\n" + explanation);
					dialog = DialogHelper.buildHtmlDialog(this, android.R.drawable.ic_dialog_alert,
							getString(R.string.impossible_devis), message);
					final AlertDialog finalExplainDialog = dialog;
					keyListener = new DialogInterface.OnKeyListener()
					{
						public boolean onKey(final DialogInterface dialogText,
											 final int keyCode,
											 final KeyEvent event)
						{
							if (AppSettings.undoWithVolume && keyCode == KeyEvent.KEYCODE_VOLUME_UP)
							{
								finalExplainDialog.dismiss();
								return true;
							}
							return false;
						}
					};
					dialog.setOnKeyListener(keyListener);
					dialog.show();
				}
				else
				{
					// The row value and both currency codes go as extras; an empty source falls
					// back to the app default.
					Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageToLaunch);
					launchIntent.putExtra("edAmountDue", history.get(index).value.toString());
					launchIntent.putExtra("deviseAmountDue", defaultCurrency.equals("") ? AppSettings.defaultCurrency : defaultCurrency);
					launchIntent.putExtra("deviseAmountToPay", targetCurrency);
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(launchIntent);
				}
				return;
			default:
				formulaItem = value;
				formulaStart = 0;
				formulaEnd = 0;
				// above 999: edit a number of the formula; above 99: change an operator
				if (formulaItem > 999)
				{
					// Operand edit: editIndex and editState both point at the row, and the
					// operand's span inside the formula is worked out from the lengths of the
					// operands before it plus 3 for each " op " between them.
					editIndex = index;
					editState = index;
					invalidateOptionsMenu();
					allowNegative = false;
					// Only the first operand (1000) may start with a minus.
					if ((formulaItem - 1000) == 0)
						allowNegative = true;
					// Example: entryTexts ["12", "3.5", "4"] and item 1002 give start 2 + 3 + 3 +
					// 3 = 11 and end 12. A "%" shortens the span by one, "(" moves its start past
					// the parenthesis and allows a minus, and ")" shortens it.
					for (int i = 1; i <= (formulaItem - 1000); i++)
					{
						formulaStart = formulaStart + (entryTexts[i - 1].length()) + 3;
					}
					formulaEnd = formulaStart + (entryTexts[(formulaItem - 1000)]).length();

					if (entryTexts[(formulaItem - 1000)].contains("%"))
						formulaEnd -= 1;
					if (entryTexts[(formulaItem - 1000)].contains("("))
					{
						formulaStart += 1;
						allowNegative = true;
					}
					if (entryTexts[(formulaItem - 1000)].contains(")"))
						formulaEnd -= 1;

					resetInput(allowNegative);
					scrollToEntry(index, 2, false, "Formule" + "\u00b5" + formulaStart + "\u00b5" + formulaEnd, 2, false);
					formulaText = entryTexts[(formulaItem - 1000)].replaceAll("[%()]", "");
					display.setText(formulaText, TextView.BufferType.SPANNABLE);
					Spannable span_f = (Spannable) display.getText();
					span_f.setSpan(new ForegroundColorSpan(Color.BLACK), 0, display.getText().toString().length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					span_f.setSpan(new BackgroundColorSpan(Color.WHITE), 0, display.getText().toString().length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					display.setText(span_f);
					toggleDisplay(1, 0);
					return;
				}
				else if (formulaItem > 99)
				{
					// Operators of a power cannot be changed; a toast says so.
					if (!numberTokens[formulaItem - 100].contains("^"))
					{
						AlertDialog.Builder builderOperator = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
						builderOperator.setTitle(getString(R.string.ChangeOperator_dialog) + " [ " + numberTokens[formulaItem - 100] + " ]");

						LayoutInflater inflater = LayoutInflater.from(this);
						View dialogV = inflater.inflate(R.layout.choix_operateur, null);
						builderOperator.setView(dialogV);
						final RadioButton buttonPlus = (RadioButton) dialogV.findViewById(R.id.radioButtonPlus);
						final RadioButton buttonMoins = (RadioButton) dialogV.findViewById(R.id.radioButtonMoins);
						final RadioButton buttonMultiplier = (RadioButton) dialogV.findViewById(R.id.radioButtonMultiplier);
						final RadioButton buttondiviser = (RadioButton) dialogV.findViewById(R.id.radioButtondiviser);
						buttonPlus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
						{
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
							{
								if (buttonPlus.isChecked())
								{
									vibrateIfEnabled();
								}
							}
						});
						buttonMoins.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
						{
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
							{
								if (buttonMoins.isChecked())
								{
									vibrateIfEnabled();
								}
							}
						});
						buttonMultiplier.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
						{
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
							{
								if (buttonMultiplier.isChecked())
								{
									vibrateIfEnabled();
								}
							}
						});
						buttondiviser.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
						{
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
							{
								if (buttondiviser.isChecked())
								{
									vibrateIfEnabled();
								}
							}
						});
						switch ((numberTokens[formulaItem - 100]))
						{
							case "+":
								buttonPlus.setChecked(true);
								break;
							case "-":
								buttonMoins.setChecked(true);
								break;
							case "*":
								buttonMultiplier.setChecked(true);
								break;
							default:
								buttondiviser.setChecked(true);
								break;
						}
						// Division is not offered for an operand with %, since evaluateExpression
						// has no "/%" form.
						if (entryTexts[(formulaItem - 100)].contains("%"))
							buttondiviser.setEnabled(false);
						builderOperator.setCancelable(false);
						builderOperator.setPositiveButton("Ok", new DialogInterface.OnClickListener()
						{
							public void onClick(final DialogInterface dialog, int whichButton)
							{
								if (buttonPlus.isChecked())
								{
									numberTokens[formulaItem - 100] = "+";
								}
								else if (buttonMoins.isChecked())
								{
									numberTokens[formulaItem - 100] = "-";
								}
								else if (buttonMultiplier.isChecked())
								{
									numberTokens[formulaItem - 100] = "*";
								}
								else
								{
									numberTokens[formulaItem - 100] = "/";
								}
								// editState is set only while rebuildEditedLine copies this row,
								// then cleared.
								editState = index;
								CalcLine recalcLine = rebuildEditedLine();
								history.set(index, recalcLine);
								pushUndoState(index, 99);
								applyMemoryOps(context, history, index, true, "");
								invalidateOptionsMenu();
								scrollToEntry(index, 0, false, "", 1, true);
								editState = -1;
								selectedRow = (displayOrder == 0) ? index : -1;
								dialog.cancel();
							}
						});
						builderOperator.setNegativeButton(getString(R.string.cancel_alert), new DialogInterface.OnClickListener()
						{
							public void onClick(final DialogInterface dialog, final int d)
							{
								scrollToEntry(index, 0, false, "", 1, false);
								selectedRow = (displayOrder == 0) ? index : -1;
								dialog.cancel();
							}
						});
						dialog = builderOperator.create();
						final AlertDialog finalOperatorDialog = dialog;
						keyListener = new DialogInterface.OnKeyListener()
						{
							public boolean onKey(final DialogInterface dialogText,
												 final int keyCode,
												 final KeyEvent event)
							{
								if (AppSettings.undoWithVolume && keyCode == KeyEvent.KEYCODE_VOLUME_UP)
								{
									finalOperatorDialog.dismiss();
									return true;
								}
								return false;
							}
						};
						dialog.setOnKeyListener(keyListener);
						dialog.show();
					}
					else
					{
						Toast.makeText(this, getString(R.string.impossible_devis), Toast.LENGTH_SHORT).show();
					}
				}
				return;
		}
		toggleDisplay(1, 0);
	}
   private Button convertButton;
   private boolean[] selectionFlags;
   private boolean[] resultShown;
   private int lastVisiblePos;
   private Button memoryRecallButton; // pour gerer les lignes séléctionnées.
   private boolean displayLocked;
   private boolean animationDone;
   private String currencyInfo;
   /**
    * Hashes taken at load, md5All with variablesString and md5AllNoDates with variablesDates, plus
    * md5Variables and md5Dates, form the baseline that saveBeforeAction and applyTitleFormat
    * compare against; md5AllNoDatesNow holds the latest alternative hash.
    */
   private String md5All;
   private String md5AllNoDates;
   private String md5AllNoDatesNow;
   private String md5Dates;

   // rafraîchit la liste puis place la ligne voulue dans la zone visible
   void scrollToEntry(int position, int scrollMode, boolean keepSelection, String message, int refreshMode, boolean animate) {
      // The visible range is read before the adapter is replaced. Refresh mode 0 passes -1 as
      // position; the others pass the row.
      firstVisiblePos = listView.getFirstVisiblePosition();
      lastVisiblePos = listView.getLastVisiblePosition();
      if (refreshMode != 0) {
         refreshAdapter(position, message, refreshMode, animate);
      } else {
         refreshAdapter(-1, message, refreshMode, animate);
      }
      if (keepSelection) {
         selectedRow = position;
      } else {
         selectedRow = -1;
      }
      int selection;
      // Scroll mode 0 keeps the view steady: the newest row shows the end, a row near the bottom
      // scrolls one down, a row inside stays, a row above scrolls one up. Example: rows 10 to 20
      // visible and position 19 select 11. Mode 1 keeps the first visible row; any other mode puts
      // the row second from the top.
      if (scrollMode == 0) {
         if (position == history.size() - 1) {
            selection = history.size() - 1;
         } else if (position >= lastVisiblePos - 1) {
            selection = firstVisiblePos + 1;
         } else if (position >= firstVisiblePos + 1) {
            selection = firstVisiblePos;
         } else {
            selection = firstVisiblePos - 1;
         }
      } else if (scrollMode == 1) {
         selection = firstVisiblePos;
      } else {
         selection = position - 1;
      }
      listView.setSelection(selection);
   }

   /**
    * Deletes a row, asking first when the setting is on. A non-empty warning turns the dialog into
    * a warning with only an Ok button, which still deletes; a TT row gets an extra note.
    */
   void confirmDelete(final int position, String warning) {
      if (AppSettings.askConfirmation) {
         AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
         String message;
         String positiveLabel;
         if (warning.equals("")) {
            message = getString(R.string.areYouSure_alert);
            positiveLabel = getString(R.string.yes_alert);
            builder.setTitle(R.string.delete_alert);
            builder.setIcon(android.R.drawable.ic_delete);
         } else {
            positiveLabel = getString(R.string.ok_alert);
            builder.setTitle(R.string.warning_alert);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            message = warning;
         }
         if (history.get(position).type.equals("TT")) {
            builder.setMessage(getString(R.string.toRedisplay_alert)
                  + System.getProperty("line.separator") + System.getProperty("line.separator")
                  + getString(R.string.areYouSure_alert));
         } else {
            builder.setMessage(message);
         }
         builder.setCancelable(false);
         builder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
               deleteLine(position);
            }
         });
         if (warning.equals("")) {
            builder.setNegativeButton(R.string.no_alert, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialogInterface, int which) {
                  scrollToEntry(position, 0, false, "", 1, false);
                  if (displayOrder == 0) {
                     selectedRow = position;
                  } else {
                     selectedRow = -1;
                  }
                  dialogInterface.cancel();
               }
            });
         }
         final AlertDialog dialog = builder.create();
         dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
               if (AppSettings.undoWithVolume & (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
                  dialog.dismiss();
                  return true;
               }
               return false;
            }
         });
         dialog.show();
      } else {
         vibrateIfEnabled();
         deleteLine(position);
      }
   }

   /**
    * Replaces the list adapter after working out the exchange rate. Each rate is the text between
    * the ";" after the currency code and the closing µ in AppSettings.currencyList; the source
    * currency's rate is divided by the target's at 8 decimals, so 1.10 and 2.20 give 0.50000000. A
    * missing or "0.00" rate shows a warning and turns conversion off.
    */
   void refreshAdapter(int position, String message, int refreshMode, boolean animate) {
      if (!defaultCurrency.equals("") & !targetCurrency.equals("")) {
         // les taux sont enregistrés sous la forme "<devise>...;<taux>µ"
         Matcher fromMatcher = Pattern.compile("(" + targetCurrency + ".*?;.*?\u00b5)").matcher(AppSettings.currencyList);
         // The codes go into the pattern as they are; a match runs to the first µ after the code.
         Matcher toMatcher = Pattern.compile("(" + defaultCurrency + ".*?;.*?\u00b5)").matcher(AppSettings.currencyList);
         String toRate = "";
         if (toMatcher.find()) {
            toRate = toMatcher.group().substring(toMatcher.group().indexOf(";") + 1, toMatcher.group().length() - 1);
         }
         String fromRate = "";
         if (fromMatcher.find()) {
            fromRate = fromMatcher.group().substring(fromMatcher.group().indexOf(";") + 1, fromMatcher.group().length() - 1);
         }
         if (!toRate.equals("0.00") & !fromRate.equals("0.00") & !toRate.equals("") & !fromRate.equals("")) {
            // Double.valueOf throws NumberFormatException on a rate that is not a number.
            exchangeRate = BigDecimal.valueOf(Double.valueOf(toRate).doubleValue())
                  .divide(BigDecimal.valueOf(Double.valueOf(fromRate).doubleValue()), 8, RoundingMode.HALF_EVEN);
         } else {
            if (toRate.equals("") | fromRate.equals("")) {
               final AlertDialog alert = DialogHelper.buildHtmlDialog(this, android.R.drawable.ic_dialog_alert,
                     getString(R.string.warning_alert), getString(R.string.cantConvert_devise));
               alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
                  public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                     if (AppSettings.undoWithVolume & (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
                        alert.dismiss();
                        return true;
                     }
                     return false;
                  }
               });
               alert.show();
            }
            if (toRate.equals("0.00")) {
               final AlertDialog alert = DialogHelper.buildHtmlDialog(this, android.R.drawable.ic_dialog_alert,
                     getString(R.string.warning_alert), getString(R.string.noCurrency_devise) + defaultCurrency + " !");
               alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
                  public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                     if (AppSettings.undoWithVolume & (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
                        alert.dismiss();
                        return true;
                     }
                     return false;
                  }
               });
               alert.show();
            }
            if (fromRate.equals("0.00")) {
               final AlertDialog alert = DialogHelper.buildHtmlDialog(this, android.R.drawable.ic_dialog_alert,
                     getString(R.string.warning_alert), getString(R.string.cantConvert_devise) + targetCurrency + " !");
               alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
                  public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                     if (AppSettings.undoWithVolume & (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
                        alert.dismiss();
                        return true;
                     }
                     return false;
                  }
               });
               alert.show();
            }
            defaultCurrency = AppSettings.defaultCurrency;
            targetCurrency = "";
            exchangeRate = BigDecimal.ZERO;
         }
      } else {
         targetCurrency = "";
         exchangeRate = BigDecimal.ZERO;
      }
      adapter = new ResultAdapter(this, history, position, message, refreshMode, targetCurrency, exchangeRate, defaultCurrency, animate);
      listView.setAdapter(adapter);
      // Refresh mode 2 and displayLocked skip the display animation.
      if (refreshMode != 2 & !displayLocked) {
         animateButtonPress(display);
      }
   }

	/**
	 * Leaves the calculation to open another: a stored one is saved or checked for changes first,
	 * a new one is backed up under a fresh id, and the screen closes with its result.
	 */
	public void onLeave(AlertDialog.Builder builder) {
      if (history.size() != 0) {
         if (!isNew) {
            // & binds before |, so "Import" counts only together with the export purchase. When
            // the test holds, saveBeforeAction decides and closes the screen itself; otherwise
            // only the settings are written.
            if (extraStr5.equals("") | extraStr5.equals("Ne pas effacer: Tip calculation")
                        | AppSettings.inAppPurchasesList.contains("edit_calculus")
                        | AppSettings.inAppPurchasesList.contains("export_excel") & extraStr5.equals("Import")) {
               saveBeforeAction(builder, "open");
               return;
            }
            saveCurrentLine();
            clearHistory(true);
         } else {
            autoBackup(idGenerator.nextId(), 1);
            targetCurrency = "";
         }
      } else {
         targetCurrency = "";
      }
		finishWithResult(autoSave, false);
   }

/**
 * Decides whether to ask about saving before "new", "open" or "quit". Unchanged formulas and
 * settings (md5All) skip the question. When md5All differs but the hash with variablesDates still
 * matches and md5Dates equals the hash of the blank date template, the quote dates are cleared and
 * the action runs; otherwise a dialog offers save, save as a copy, or cancel.
 */
void saveBeforeAction(AlertDialog.Builder builder, final String action) {
	md5AllNoDatesNow = saltedHashAlt(idGenerator.toFormulas(history));
   String formulasKey = saltedHash(idGenerator.toFormulas(history));
   if (!md5All.equals(formulasKey)) {
	if (!md5AllNoDatesNow.equals(md5AllNoDates) | (md5AllNoDates.equals(md5AllNoDatesNow) & !md5Dates.equals(md5Hex("dateDevis;\u00b5dateFinDevis;\u00b5")))) {
		builder.setTitle(title);
		builder.setMessage(R.string.saveChange_alert);
		builder.setIcon(android.R.drawable.ic_menu_save);
		builder.setPositiveButton(R.string.yes_alert, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Yes writes the changes into the existing record, then runs the action.
				saveCalculation(idGenerator.toFormulas(history));
				clearHistory(true);
			if (action.equals("new")) {
				isNew = true;
				dialog.cancel();
			} else if (action.equals("open")) {
				targetCurrency = "";
				finishWithResult(autoSave, false);
			} else if (action.equals("quit")) {
				finishWithResult(autoSave, true);
			}
			dialog.cancel();
			}
		});			
		builder.setNegativeButton(getString(R.string.no_alert) + "\n(" + getString(R.string.copyCreated_alert) + ")", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// No leaves the record as it was and stores the current tape as a new record
				// titled as an exact copy, without a toast.
				autoBackup("! (" + getString(R.string.exactCopy_prefs) + ") " + title, 0);
				clearHistory(true);
				if (action.equals("new")) {
					isNew = true;
					dialog.cancel();
				} else if (action.equals("open")) {
					targetCurrency = "";
					finishWithResult(autoSave, false);
				} else if (action.equals("quit")) {
					finishWithResult(autoSave, true);
				}
				dialog.cancel();
			}
		});
		builder.setNeutralButton(R.string.cancel_alert, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
           dialog.cancel();
         }
      });
		   final AlertDialog dialog = builder.create();
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
			if (AppSettings.undoWithVolume & (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
				dialog.dismiss();
				return true;
			}
         return false;
         }
      });
		dialog.show();
     } else {
        AppSettings.quoteDate = "";
        AppSettings.quoteEndDate = "";
        AppSettings.saveVariables(context);
		clearHistory(true);
		if (action.equals("new")) {
	         isNew = true;
		} else if (action.equals("open")) {
            targetCurrency = "";
			finishWithResult(autoSave, false);
		} else if (action.equals("quit")) {
			finishWithResult(autoSave, true);
         }
      }
	} else {
		// Nothing changed: when extraStr4 is empty the last line is still stored, then the action
		// runs.
		if (extraStr4.equals("")) {
			saveLastEntry();
		}
	clearHistory(true);
	if (action.equals("new")) {
		isNew = true;
	} else if (action.equals("open")) {
		targetCurrency = "";
		finishWithResult(autoSave, false);
	} else if (action.equals("quit")) {
		finishWithResult(autoSave, true);
		}
	}
}

/**
 * Only sets the flag; the list's global layout listener plays the animation after the next layout.
 */
void requestAddAnimation(ListView list) {
	animateAddPending = true;
}

/**
 * Plays the entry animation on the view.
 */
void animateView(TextView view) {
   Animation animation = AnimationUtils.loadAnimation(this, R.anim.saisie);
   view.startAnimation(animation);
}

/**
 * Inserts the tape as a new database record with the given title, then empties the tape. The
 * history must hold at least one row, whose label and value become the record's first and last
 * line. toast 0 shows nothing, 1 a toast at the bottom, 2 one centred.
 */
void autoBackup(String title, int toast) {
	title = applyTitleFormat(title);
		autoSave = true;
		currencyInfo = AppSettings.buildDevisSettings(defaultCurrency, targetCurrency, AppSettings.overallTotalTitle, quoteStartIndex, quoteEndIndex);
	   ContentValues values = new ContentValues();
	      values.put("titre", title);  
	      long now=System.currentTimeMillis();
	      values.put("formules", idGenerator.toFormulas(history));
	      values.put("date_cre", now);
		  values.put("date_mod", now);
		values.put("first_ligne", history.get(history.size()-1).label);
		String lastType = history.get(history.size()-1).type;
		values.put("last_type", lastType);
		if (lastType.equals("=")) { // conserver les 6 chiffres décimaux pour les résultats
			values.put("last_ligne", new DecimalFormat("@###,###,###,###,###", AppSettings.symbolsUs).format(history.get(history.size()-1).value.setScale(6, RoundingMode.HALF_EVEN)));      		
		} else {
			values.put("last_ligne", AppSettings.decimalFormat.format(history.get(history.size()-1).value.setScale(AppSettings.decimalPref.length()-1, RoundingMode.HALF_EVEN)));      		
		}
		values.put("checked", 0);
		values.put("str1", currencyInfo);
		values.put("str2", "");
		values.put("str3", "");
		values.put("str4", "1");
	   	values.put("str5", "");
		values.put("date1", now);
		values.put("date2", now);
        getContentResolver().insert(CalculsColumns.CONTENT_URI, values); 
        // The tape is cleared only after its formulas were read into the values above.
        clearHistory(true);
	String autoBackupToastText = getString(R.string.autoBackup_toast) + " <" + title + "> !";
	if (toast > 0) {
		Toast exportToast = Toast.makeText(this, autoBackupToastText, Toast.LENGTH_LONG);
		exportToast.setGravity((toast == 2) ? Gravity.CENTER_VERTICAL : Gravity.BOTTOM, 0, 0);
		exportToast.show();
	}
	Debut.backupDatabase(context, 0, "(+) " + applyTitleFormat(title));
}


/**
 * Validates the entry as a row of type btnType (M+, M- or =, taken from the key's content
 * description). An insert fills the blank row, an edit rewrites its row, possibly after asking
 * about a type change, and otherwise a row is appended; rows after a change are evaluated again.
 */
void commitOperation(final String btnType, String btnText) {
	animationDone=false;
	String typedText = display.getText().toString();
	getResources();
	busy = false;
	this.invalidateOptionsMenu();
	// A row id stored for the current index overrides whatever was typed.
	if (rowIds[currentIndex].length() != 0) {
		fullExpression.delete(0, fullExpression.length());
		appendedLengths[currentIndex] = 3;
		display.setText(rowIds[currentIndex]);
	}

	String stamp = String.valueOf(System.currentTimeMillis());
	String newId = idGenerator.nextId();
	String displayText = display.getText().toString();

	// retire les zéros décimaux inutiles
	String entry;
	// Trailing zeros of a fraction go when at least two digits precede them: "3.1250" becomes
	// "3.125" and "3.150 " becomes "3.15 ", while "3.50" stays. The first pattern covers operands
	// followed by a space or %, the second the last operand.
	if (AppSettings.decimalSeparator.equals(",")) {
		entry = displayText.replaceAll("([,][0123456789]+[123456789]+)0+([ %])", "$1$2");
		entry = entry.replaceAll("([,][0123456789]+[123456789]+)0+([%]?)$", "$1$2");
	} else {
		entry = displayText.replaceAll("([.][0123456789]+[123456789]+)0+([ %])", "$1$2");
		entry = entry.replaceAll("([.][0123456789]+[123456789]+)0+([%]?)$", "$1$2");
	}

	// -1: the entry has no row, so no sign reversal applies.
	BigDecimal total = computeLineValue(history, localizeNumber(entry), -1, "");
	display.setText(entry);
	// = keeps full precision; M+ and M- are rounded to the decimal setting and counted as memory
	// entries.
	if (!btnType.equals("=")) {
		total = total.setScale(AppSettings.decimalPref.length()-1, RoundingMode.HALF_EVEN);
		memoryIndex++;
	}

	if (insertIndex != -1) {
		// The blank row keeps its id and stamp; its label comes from substituteHistoryValue.
		history.set(insertIndex, new CalcLine(history.get(insertIndex).id, history.get(insertIndex).stamp, substituteHistoryValue(""), localizeNumber(display.getText().toString()), total, zero, zero, btnType, 0, "0", 0, 0));
		pushUndoState(insertIndex, 99);
		applyMemoryOps(context, history, insertIndex, true, "");
		scrollToEntry(insertIndex, 0, false, "", 1, true);
		toggleDisplay(displayOrder, 0);
		if (displayOrder == 0) {
				selectedRow = insertIndex;
		} else {
			animationDone=true;
			selectedRow = -1;
		}

		insertIndex = -1;
		display.setText(AppSettings.decimalZeros);
		fullExpression.delete(0, fullExpression.length());
		resetDisplay();
		this.invalidateOptionsMenu();
		return;
	}

	if (editIndex != -1) {
		// && skips the question when the type is unchanged or confirmation is off. Yes keeps the
		// new type, No the old one, and either commits the row.
		if (!btnType.equals(history.get(editIndex).type) && AppSettings.askConfirmation) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
			final String previousType = history.get(editIndex).type;
			final Button button = ((history.get(editIndex).type.equals("M+")) ? validPlusButton : 
					(history.get(editIndex).type.equals("M-")) ? validMinusButton : equalsButton);
			builder.setTitle("< " + button.getText().toString() + " >   \u2192   < " + btnText + " >");
			builder.setMessage(R.string.changeType_alert);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.yes_alert, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							getResources();
							finishPendingEntry(btnType);
					}	
				});
			builder.setNeutralButton(R.string.cancel_alert, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.setNegativeButton(R.string.no_alert, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							getResources();
							finishPendingEntry(previousType);
						}
					});
			final AlertDialog dialog = builder.create();
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
					if (AppSettings.undoWithVolume & (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
						dialog.dismiss();
						return true;
					}
					return false;
				}
			});
			dialog.show();
		} else {
			finishPendingEntry(btnType);
		}
		return;
	}

	animationDone=true;
	String comment;
	if (!btnType.equals("=")) {
		comment = substituteHistoryValue("");
	} else {
		comment = "";
	}
	// An = row gets no label; M+ and M- rows may take one from a referenced row.
	history.add(new CalcLine(newId, stamp, comment, localizeNumber(display.getText().toString()), total, zero, zero, btnType, 0, "0", 0, 0));
	pushUndoState(history.size()-1, 1);
    scrollToEntry(history.size() - 1, 0, false, "", 1, true);
    requestAddAnimation(listView);
	display.setText(AppSettings.decimalZeros);
	fullExpression.delete(0, fullExpression.length());
	resetDisplay();
	busy = false;
	this.invalidateOptionsMenu();
	// The percent key, shown as ±, is enabled for the line just added.
	percentEnabled[currentIndex]=true;
	boolean hasPrevious = lastIndex != -1;
	// When the entry was a whole entry of expression and no typing key was pressed since a row was
	// picked (lastIndex set), the rounded result stays on the display and the new row's id becomes
	// the operand, so an operator continues from it.
	if ((expression.contains(typedText + ";") & hasPrevious)) {
		display.setText(AppSettings.decimalFormat.format(total.setScale(AppSettings.decimalPref.length()-1, RoundingMode.HALF_EVEN)));
		resultShown[currentIndex]=true;
		divideEnabled[currentIndex]=true;
		updateShareButton();
		// The row id of the current index now points at the line just added.
		rowIds[currentIndex] = history.get(history.size() - 1).id;
		updateButtonStates();
	}
	lastIndex = history.size() - 1;
	percentButton.setText("\u00b1");
   }
	private Button backspaceButton;
	private Button validPlusButton2;
	private Button validMinusButton2;
	private boolean memoryPartialFlag;
	private boolean animateDisplay;
	private String md5Variables;
	/**
	 * Whether an undo step exists; the menu and the volume-up key read it.
	 */
	private boolean undoActive;

	/**
	 * Adds a memory total ("MT") line, or commits the entry being edited.
	 */
	void commitInput(String modeCode, boolean recordHistory) {
		// editState -1 means no operand edit, so the total key adds an MT row; otherwise it
		// commits the edited operand.
		if (editState == -1) {
			BigDecimal total;
			BigDecimal plusSum = new BigDecimal(0.0);
			BigDecimal minusSum = new BigDecimal(0.0);

			int totalItemCount, totalItemCountP, totalItemCountM;

			memoryIndex = 0;

			busy = false;

			invalidateOptionsMenu();

			totalItemCount = 0;
			totalItemCountP = 0;
			totalItemCountM = 0;

			// Walks back from the newest line to the latest "MT" only; "MP" lines do not stop the
			// walk. For M+ 5, MT, M+ 10, M- 3 this gives plusSum = 10, minusSum = 3, a total of 7 and
			// counts 2, 1 and 1.
			for (int i = history.size(); i != 0; i--) {
				if (history.get(i - 1).type.equals("MT")) {
					break;
				}

				if (history.get(i - 1).type.equals("M+")) {
					plusSum = plusSum.add(history.get(i - 1).value);
					totalItemCount++;
					totalItemCountP++;

				} else if (history.get(i - 1).type.equals("M-")) {
					minusSum = minusSum.add(history.get(i - 1).value);
					totalItemCount++;
					totalItemCountM++;
				}
			}

			total = plusSum.subtract(minusSum);

			final String newId = idGenerator.nextId();

			// The total is shown rounded to the decimal setting; that text becomes the row's
			// formula unless the sums overflowed.
			display.setText(AppSettings.decimalFormat.format(total.setScale(
					AppSettings.decimalPref.length() - 1, RoundingMode.HALF_EVEN)));

			boolean maxCondition = false;

			// Overflow is tested on each of the two sums, not only on their difference.
			maxCondition |= plusSum.abs().compareTo(AppSettings.maxAmount) >=0;
			maxCondition |= minusSum.abs().compareTo(AppSettings.maxAmount) >=0;
			String totalText;
			if (maxCondition) {
				total = AppSettings.maxAmount;
				totalText = "####";
			} else {
				totalText = display.getText().toString();
			}
			memorySumFlag = true;
			// The label is modeCode, the stamp is empty, the value is the net total and the counts
			// are those of the block.
			history.add(new CalcLine(newId, "", modeCode,
					localizeNumber(totalText), total, plusSum,
					minusSum, "MT", totalItemCount, "0", totalItemCountP,
					totalItemCountM));

			if (recordHistory) {
				pushUndoState(history.size() - 1, 1);

			}
			lastIndex = history.size() - 1;
			// The display text is saved before addOverallTotal runs. It is put back below unless the
			// last line is "TT".
			String originalDisplay = display.getText().toString();
			addOverallTotal(context, history, "");
			invalidateOptionsMenu();
			if (maxCondition) {
				fullExpression.delete(0, fullExpression.length());

				display.setText(fullExpression.append("####"));

				resetDisplay();

				digitsEnabled[currentIndex] = false;
				zeroEnabled[currentIndex] = false;
				pointEnabled[currentIndex] = false;
				minusEnabled[currentIndex] = false;
				operatorsEnabled[currentIndex] = false;

				equalsEnabled[currentIndex] = false;
				validPlusEnabled[currentIndex] = false;
				validMinusEnabled[currentIndex] = false;
			} else {
				resetDisplay();

				validPlusEnabled[currentIndex] = true;
				validMinusEnabled[currentIndex] = true;

			}

			selectedRow = history.size() - 1;

			scrollToEntry(history.size() - 1, 0, false, "", 1, true);

			validPlusButton.setVisibility(View.VISIBLE);
			validMinusButton.setVisibility(View.VISIBLE);
			totalButton.setVisibility(View.GONE);
			actionButton.setVisibility(View.GONE);

			clearEnabled[currentIndex] = true;

			if (!history.get(history.size() - 1).type.equals("TT")) {
				display.setText(originalDisplay);
			}

			lastDisplayText = display.getText().toString();
			// color text of last operation
			display.setText(display.getText(), TextView.BufferType.SPANNABLE);
			Spannable myText = (Spannable) display.getText();
			myText.setSpan(new BackgroundColorSpan(Color.LTGRAY), 0, display
					.getText().toString().length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			myText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, display
					.getText().toString().length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			display.setText(myText);

			requestAddAnimation(listView);

		} else {

			// Update the display

			animationDone = false;

			// Trailing fraction zeros are removed, with µ standing for the separator. Example with
			// ",": "12,500" becomes "12,5", "12,00" becomes "12", and "120" stays.
			String totalAmount = display.getText()
					.toString()
					.replace(AppSettings.decimalSeparator, "µ")
					.replaceAll("[" + "µ" + "]" + "0+$",
							"");

			if ((totalAmount.lastIndexOf("µ") == totalAmount.length() - 1)) {
				totalAmount = totalAmount.substring(0, totalAmount.length() - 1);
			}

			if ((totalAmount.lastIndexOf("µ") != -1)) {
				totalAmount = totalAmount.replaceAll("0+$", "");
			}

			totalAmount = totalAmount.replace("µ", AppSettings.decimalSeparator);

			// formulaItem is offset by 1000. The edited value keeps any percent sign or parentheses
			// the entry had.
			if (entryTexts[formulaItem - 1000].contains("%")) {
				entryTexts[formulaItem - 1000] = totalAmount + "%";
			} else if (entryTexts[formulaItem - 1000].contains("(")
					& entryTexts[formulaItem - 1000].contains(")")) {
				entryTexts[formulaItem - 1000] = "(" + totalAmount + ")";
			} else if (entryTexts[formulaItem - 1000].contains("(")) {
				entryTexts[formulaItem - 1000] = "(" + totalAmount;
			} else if (entryTexts[formulaItem - 1000].contains(")")) {
				entryTexts[formulaItem - 1000] = totalAmount + ")";
			} else {
				entryTexts[formulaItem - 1000] = totalAmount;
			}

			// rebuildEditedLine joins entryTexts and numberTokens into the formula; applyMemoryOps
			// below computes the value.
			history.set(editState, rebuildEditedLine());

			if (recordHistory) {
				pushUndoState(editState, 1);

			}

			applyMemoryOps(context, history, editState, true, "");

			invalidateOptionsMenu();

			scrollToEntry(editState, 0, false, "", 1, true);

			editState = -1;
			busy = false;

			validPlusButton.setVisibility(View.VISIBLE);
			validMinusButton.setVisibility(View.VISIBLE);
			totalButton.setVisibility(View.GONE);

			getResources();

			toggleDisplay(displayOrder, 0);

			if (displayOrder == 0) {
				selectedRow = editIndex;

			} else {
				animationDone = true;
				selectedRow = -1;

			}

			lastIndex = editIndex;

			editIndex = -1;

			display.setText(AppSettings.decimalZeros);

			fullExpression.delete(0, fullExpression.length());
			resetDisplay();

			invalidateOptionsMenu();

		}

		updateShareButton();

	}

	/**
	 * Stores the flag and asks for the menu to be rebuilt, where onPrepareOptionsMenu reads it.
	 */
	public void setRedoActive(boolean active) {
		redoActive = active;
		invalidateOptionsMenu();
	}

	void finishWithResult(boolean saved, boolean quit) {

		Intent intent = new Intent();

		// quit takes priority and returns code 99. With neither flag set no result is set;
		// state is persisted and the screen ends in every case.
		if (quit) {
			setResult(99, intent);

		} else {
			if (saved) {
				setResult(RESULT_OK, intent);

			}

		}
		savePreferences();
		finish();

	}

	/**
	 * Shows the clear key in its form for an empty entry, as opposed to setBackspaceIcon; neither
	 * form reads "C".
	 */
	void updateShareButton() {
		Spanned html = Html.fromHtml("\u21E7" + " <small><sup>\u2195</sup></small>");
		clearButton.setText(html);
	}
	
	void toggleSign(int i) {

		String negated;
		// negated alternates between "0" and "1". The rebuilt line has zero plus and minus totals
		// and counts.
		if (history.get(i).negated.equals("0")) {
			negated = "1";
		} else {
			negated = "0";
		}

		history.set(i, new CalcLine(history.get(i).id, history.get(i).stamp,
				history.get(i).label, history.get(i).detail, history.get(i).value,
				Calc.zero, Calc.zero, history.get(i).type, 0,
				negated, 0, 0));

		pushUndoState(i, 99);

		// Rows from i on are evaluated again, so totals and rows that reference this one follow
		// the sign change.
		applyMemoryOps(context, history, i, true, "");
		invalidateOptionsMenu();

		scrollToEntry(i, 0, false, "", 1, true);

		display.setText(AppSettings.decimalZeros);

		fullExpression.delete(0, fullExpression.length());
		resetDisplay();

		invalidateOptionsMenu();
		percentEnabled[currentIndex] = true;
		percentButton.setEnabled(true);

	}

	
	/**
	 * Shows, hides or toggles the keypad panel and display with a slide: type 2 toggles (only
	 * without insert or edit), 1 shows, 0 hides unless the tape is empty and marks position as
	 * selected. Ads and keep-screen-on are then set again for the new state.
	 */
	void toggleDisplay(int type, final int position) {
		if (busy) {
			return;
		}

		final LinearLayout keypadPanel = (LinearLayout) findViewById(R.id.linearLayout6);

		// keypadState follows the panel's current visibility: 1 when shown, 0 when hidden.
		if (keypadPanel.getVisibility() == View.VISIBLE) {
			keypadState = 1;
		} else {
			keypadState = 0;
		}

		Display screen = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		screen.getSize(size);
		// The slide covers half the screen height: on a 1920 px screen, 960 px in 400 ms.
		int height = size.y / 2;

		final TranslateAnimation anim2 = new TranslateAnimation(0, 0, 0,
				height);
		anim2.setDuration(400);
		anim2.setInterpolator(new AccelerateInterpolator(1.0f));

		final TranslateAnimation anim1 = new TranslateAnimation(0, 0,
				height, 0);
		anim1.setDuration(400);
		anim1.setInterpolator(new AccelerateInterpolator(1.0f));

		// The end of anim1 sets animationDone, which handleClick requires before it handles a key.
		anim1.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation arg0) {

				animationDone = true;

			}

			public void onAnimationRepeat(Animation arg0) {

			}

			public void onAnimationStart(Animation arg0) {

			}
		});

		if ((type == 2) & (insertIndex == -1) & (editIndex == -1)) {
			if (keypadState==1) {

				// The keypad is not hidden over an empty tape.
				if (history.size() > 0) {
					display.setVisibility(View.GONE);
					keypadPanel.setVisibility(View.GONE);
					display.startAnimation(anim2);
					keypadPanel.startAnimation(anim2);
					scrollToEntry(position, 1, true, "", 1, false);
					keypadState = 0;

				}

			} else {

				display.setVisibility(View.VISIBLE);
				animateDisplay = true;
				keypadPanel.setVisibility(View.VISIBLE);
				keypadPanel.startAnimation(anim1);
				display.startAnimation(anim1);
				scrollToEntry(position, 2, false, "", 1, false);

				keypadState = 1;

			}

		} else if (type == 1) {
			display.setVisibility(View.VISIBLE);
			if (keypadPanel.getVisibility() == View.GONE) {
				keypadPanel.setVisibility(View.VISIBLE);

				keypadPanel.startAnimation(anim1);
				display.startAnimation(anim1);

				keypadState = 1;

			}

		} else if (type == 0) {
			selectedRow = position;

			// An empty tape keeps the keypad shown.
			if (history.size() == 0) {
				display.setVisibility(View.VISIBLE);
				keypadPanel.setVisibility(View.VISIBLE);

				keypadPanel.startAnimation(anim1);
				display.startAnimation(anim1);
				keypadState = 1;

			} else {// not null
				display.setVisibility(View.GONE);
				keypadPanel.setVisibility(View.GONE);
				display.startAnimation(anim2);
				keypadPanel.startAnimation(anim2);
				keypadState = 0;

			}

		}
		if (AppSettings.inAppPurchasesList.isEmpty()) {
			new NetworkUtils();
			loadAds();
		}

		if (AppSettings.keepScreenOn && keypadState==0 ) {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}else {
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Replaces the label of row point, keeping every other field; no recalculation or undo step
	 * follows.
	 */
	void renameEntry(int point, String text) {
		{

			history.set(point, new CalcLine(history.get(point).id,
					history.get(point).stamp, text,
					history.get(point).detail,
					history.get(point).value, history.get(point).plusTotal,
					history.get(point).minusTotal, history.get(point).type,
					history.get(point).count, history.get(point).negated,
					history.get(point).plusCount, history.get(point).minusCount));

		}

	}

	/**
	 * Only sets the flag; the list's global layout listener plays the removal animation.
	 */
	void requestRemoveAnimation(ListView listView) {
		animateRemovePending = true;
	}

	/**
	 * Plays the key animation on the view.
	 */
	void animateButtonPress(TextView text) {
		Animation myFadeInAnimation = AnimationUtils.loadAnimation(this,
				R.anim.elemclavier);
		text.startAnimation(myFadeInAnimation);
	}

	/**
	 * Commits the edited row with the given type: the formula and value come from the display, the
	 * label from substituteHistoryValue with the old label as fallback, the totals and counts are
	 * zero and the sign flag is kept. Rows after it are then evaluated again.
	 */
	void finishPendingEntry(String type) {
		history.set(editIndex, new CalcLine(history.get(editIndex).id,
				history.get(editIndex).stamp,
				substituteHistoryValue(history.get(editIndex).label), localizeNumber(display
				.getText().toString()), computeLineValue(history,
						localizeNumber(display.getText().toString()),
						-1, ""), Calc.zero,
						Calc.zero, type, 0, history.get(editIndex).negated, 0, 0));

		pushUndoState(editIndex, 99);

		applyMemoryOps(context, history, editIndex, true, "");
		invalidateOptionsMenu();
		scrollToEntry(editIndex, 2, false, "", 1, true);

		toggleDisplay(displayOrder, 0);
		if (displayOrder == 0) {
			selectedRow = editIndex;

		} else {
			animationDone = true;
			selectedRow = -1;

		}

		editIndex = -1;

		display.setText(AppSettings.decimalZeros);

		fullExpression.delete(0, fullExpression.length());
		resetDisplay();
		invalidateOptionsMenu();

	}

	// Adds a partial memory total ("MP") line.
	void addPartialTotal(String modeCode, boolean recordHistory) {

		BigDecimal total;
		BigDecimal plusSum = new BigDecimal(0.0);
		BigDecimal minusSum = new BigDecimal(0.0);

		int totalItemCount, totalItemCountP, totalItemCountM;

		busy = false;

		invalidateOptionsMenu();

		totalItemCount = 0;
		totalItemCountP = 0;
		totalItemCountM = 0;

		// Same backward walk as commitInput: it stops at the newest MT and ignores MP rows, so the
		// MP covers everything since that MT.
		for (int i = history.size(); i != 0; i--) {
			if (history.get(i - 1).type.equals("MT")) {
				break;
			}

			if (history.get(i - 1).type.equals("M+")) {
				plusSum = plusSum.add(history.get(i - 1).value);
				totalItemCount++;
				totalItemCountP++;

			} else if (history.get(i - 1).type.equals("M-")) {
				minusSum = minusSum.add(history.get(i - 1).value);
				totalItemCount++;
				totalItemCountM++;
			}
		}

		total = plusSum.subtract(minusSum);

		final String newId = idGenerator.nextId();

		display.setText(AppSettings.decimalFormat.format(total.setScale(
				AppSettings.decimalPref.length() - 1, RoundingMode.HALF_EVEN)));

		boolean maxCondition = false;

		maxCondition |= plusSum.abs().compareTo(AppSettings.maxAmount) >=0;
		maxCondition |= minusSum.abs().compareTo(AppSettings.maxAmount) >=0;
		String totalText;
		if (maxCondition) {
			total = AppSettings.maxAmount;
			totalText = "####";
		} else {
			totalText = display.getText().toString();
		}
		memoryPartialFlag = true;
		// The stamp holds a sum sign and spaces instead of a time.
		history.add(new CalcLine(newId, "∑   ", modeCode,
				localizeNumber(totalText), total, plusSum, minusSum,
				"MP", totalItemCount, "0", totalItemCountP,
				totalItemCountM));
		if (recordHistory) {
			pushUndoState(history.size() - 1, 1);

		}
		lastIndex = history.size() - 1;

		if (maxCondition) {
			fullExpression.delete(0, fullExpression.length());

			display.setText(fullExpression.append("####"));

			resetDisplay();

			digitsEnabled[currentIndex] = false;
			zeroEnabled[currentIndex] = false;
			pointEnabled[currentIndex] = false;
			minusEnabled[currentIndex] = false;
			operatorsEnabled[currentIndex] = false;
			equalsEnabled[currentIndex] = false;
			validPlusEnabled[currentIndex] = false;
			validMinusEnabled[currentIndex] = false;
		} else {
			fullExpression.delete(0, fullExpression.length());

			resetDisplay();

		}
		// Refresh mode 2 skips the display animation.
		scrollToEntry(history.size() - 1, 0, false, "", 2, true);
		listView.setSelection(history.size());

		validPlusButton.setVisibility(View.GONE);
		validMinusButton.setVisibility(View.GONE);
		totalButton.setVisibility(View.VISIBLE);
		actionButton.setVisibility(View.VISIBLE);

		actionButton.setVisibility(View.GONE);
		clearEnabled[currentIndex] = true;

		lastDisplayText = display.getText().toString();
		// color text of last operation
		display.setText(display.getText(), TextView.BufferType.SPANNABLE);
		Spannable myText = (Spannable) display.getText();
		myText.setSpan(new BackgroundColorSpan(Color.LTGRAY), 0, display
				.getText().toString().length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		myText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, display
				.getText().toString().length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		display.setText(myText);

		requestAddAnimation(listView);

		updateShareButton();

	}

	public void setUndoActive(boolean active) {
		undoActive = active;
		invalidateOptionsMenu();
	}

	// Copies the current input state into the next slot and moves to it.
	void shiftStateArrays() {
		// totalEnabled and actionEnabled are not copied, so the new level keeps whatever was last
		// written there. The arrays have 200 slots, so this must not run at level 199.
		atStart[currentIndex + 1] = atStart[currentIndex];
		digitsEnabled[currentIndex + 1] = digitsEnabled[currentIndex];
		operatorCounts[currentIndex + 1] = operatorCounts[currentIndex];
		afterOperator[currentIndex + 1] = afterOperator[currentIndex];
		percentBlocked[currentIndex + 1] = percentBlocked[currentIndex];
		powerOpen[currentIndex + 1] = powerOpen[currentIndex];
		zeroEnabled[currentIndex + 1] = zeroEnabled[currentIndex];
		pointEnabled[currentIndex + 1] = pointEnabled[currentIndex];
		percentEnabled[currentIndex + 1] = percentEnabled[currentIndex];
		minusEnabled[currentIndex + 1] = minusEnabled[currentIndex];
		operatorsEnabled[currentIndex + 1] = operatorsEnabled[currentIndex];
		divideEnabled[currentIndex + 1] = divideEnabled[currentIndex];
		clearEnabled[currentIndex + 1] = clearEnabled[currentIndex];
		validPlusEnabled[currentIndex + 1] = validPlusEnabled[currentIndex];

		equalsEnabled[currentIndex + 1] = equalsEnabled[currentIndex];
		validMinusEnabled[currentIndex + 1] = validMinusEnabled[currentIndex];

		appendedLengths[currentIndex + 1] = appendedLengths[currentIndex];
		typedDigits[currentIndex + 1] = typedDigits[currentIndex];
		decimalDigits[currentIndex + 1] = decimalDigits[currentIndex];

		groupedDigits[currentIndex + 1] = groupedDigits[currentIndex];
		separatorCounts[currentIndex + 1] = separatorCounts[currentIndex];

		inExpression[currentIndex + 1] = inExpression[currentIndex];

		rowIds[currentIndex + 1] = rowIds[currentIndex];

		

		currentIndex += 1;

	}


	/**
	 * Dispatches a key: C to onClearPressed, the validate keys to commitOperation, the total keys
	 * to commitInput, addPartialTotal or addRow, the operators to handleOperatorKey, the point to
	 * startDecimal and the digits to appendKey. Each first gets a new level from shiftStateArrays,
	 * and the keys are then enabled from the resulting level.
	 */
	void onButtonPressed(int buttonId) {
		if (!busy) {
			busy = true;
			invalidateOptionsMenu();
		}

		// Only consecutive clear presses keep lastButtonTime, so its 2000 ms window covers
		// repeated clears.
		if (buttonId != R.id.buttonC) {
			lastButtonTime = 0;
		}

		if (buttonId == R.id.buttonC) {
			shiftStateArrays();
			onClearPressed();
		} else if (buttonId == R.id.buttonValidMoins) {
			// The entry is evaluated first; an overflow result (maxAmount) keeps it from being
			// validated, and evaluateResult has already shown the error.
			if (!evaluateResult(display.getText().toString()).equals(
					AppSettings.maxAmount)) {
				shiftStateArrays();
				commitOperation(validMinusButton.getContentDescription()
						.toString(), validMinusButton.getText().toString());

			}

		} else if (buttonId == R.id.buttonValidPlus) {
			if (!evaluateResult(display.getText().toString()).equals(
					AppSettings.maxAmount)) {
				shiftStateArrays();

				commitOperation(
						validPlusButton.getContentDescription().toString(),
						validPlusButton.getText().toString());

			}

		} else if (buttonId == R.id.buttonEgal) {
			if (!evaluateResult(display.getText().toString()).equals(
					AppSettings.maxAmount)) {
				shiftStateArrays();
				commitOperation(equalsButton.getContentDescription().toString(),
						equalsButton.getText().toString());

			}

		} else if (buttonId == R.id.buttonTot) {
			shiftStateArrays();

			// deleteFlag means a total was requested for the inserted blank row: kind 0 makes it
			// an MT.
			if (!deleteFlag) {
				commitInput("", true);
			} else {
				addRow(0);
				deleteFlag = false;
			}

		} else {
			shiftStateArrays();
			if (buttonId == R.id.buttonTotPart) {// buttonTot part

				if (!deleteFlag) {
					addPartialTotal("", true);
				} else {
					addRow(1);
					deleteFlag = false;
				}

			} else {
				// A typing key clears lastIndex, so commitOperation no longer treats the entry as
				// a picked row.
				lastIndex = -1;

				if ((buttonId == R.id.buttonDiv) || (buttonId == R.id.buttonMult)
						|| (buttonId == R.id.buttonBackAlt) || (buttonId == R.id.buttonMoins)
						|| (buttonId == R.id.buttonPlus)
						|| (buttonId == R.id.buttonPourcent)) {
					handleOperatorKey(buttonId);
				} else {
					if (buttonId == R.id.buttonPoint) {
						startDecimal();
					} else {
						appendKey(buttonId);
					}
				}

				// The first key of an entry brings back the validate keys in place of the total
				// keys.
				if (atStart[currentIndex]) {

					validPlusButton.setVisibility(View.VISIBLE);
					validMinusButton.setVisibility(View.VISIBLE);
					totalButton.setVisibility(View.GONE);
					actionButton.setVisibility(View.GONE);
				}
				atStart[currentIndex] = false;

				setBackspaceIcon();
				clearEnabled[currentIndex] = true;

				display.setText(fullExpression);
			}
		}
		updateButtonStates();

	}

	/**
	 * Records the current tape after a change. position is the row to show on undo or redo;
	 * command 0 plays the removal animation, 1 the addition animation and 99 none.
	 */
	public void pushUndoState(int position, int command) {
		// The first pushed state turns undo on.
		if (!undoActive) {
			setUndoActive(true);
		}
		// Once past defaultLimit the oldest entry is dropped, so undoPosition moves back by one to
		// keep pointing at the same state.
		if (undoStates.size() > AppSettings.defaultLimit) {
			undoStates.remove(0);
			undoPosition = undoPosition - 1;

		}
		// Entries after undoPosition are redo steps; a new state drops them. With five entries and
		// undoPosition 2, entries 4 and 3 go, the new state lands at index 3 and undoPosition becomes
		// 3.
		for (int i = undoStates.size() - 1; i > undoPosition; i--) {
			undoStates.remove(i);
		}
		undoStates.add(new UndoState(idGenerator.toFormulas(history), quoteStartIndex, quoteEndIndex,
				position, command));
		undoPosition = undoPosition + 1;

	}

	/**
	 * Empties the tape and the entry; with resetUndo the undo list restarts too. The variables and
	 * dates hashes are taken again, so later changes are measured from this point.
	 */
	void clearHistory(boolean resetUndo) {

		history.clear();
		if (resetUndo) {
			resetUndoList();
		}
		
		expression = "oat;";
		scrollToEntry(history.size() - 1, 0, false, "", 0, false);
		resetDisplay();
		memoryIndex = 0;
		mtCount = 0;
		md5Variables = variablesMd5();
		md5Dates = datesMd5();
		invalidateOptionsMenu();

	}

	/**
	 * Returns true for a second call within 2000 ms; otherwise shows the message and returns
	 * false. Example: calls at 0 ms and 1500 ms give false then true, and a third at 4000 ms gives
	 * false again.
	 */
	public boolean toastIfDue(String message) {
		long refTime = lastClickTime + 2000L;

		long time = System.currentTimeMillis();

		lastClickTime = System.currentTimeMillis();

		if (refTime > time) {

			return true;
		} else {

			Toast myToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
			myToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			myToast.show();

			return false;

		}

	}

	/**
	 * Copied into displayOrder when a row menu opens.
	 */
	private int preferredDisplayOrder;
	
	/**
	 * Beeps with the volumes put back for the tone, then mutes again when the setting asks for it.
	 */
	void onKeyPressed() {
		this.restoreAudio();
		toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
		this.muteAudio();
	}

	/**
	 * Prepares level 0 for typing a single operand during an operand edit: the entry is cleared,
	 * digits and point are on and validation is off. The minus key follows allowMinus, and the
	 * total key, labelled Ok in this mode, stays on.
	 */
	void resetInput(boolean allowMinus) { 
		entryText = "";
		fullExpression.delete(0, fullExpression.length());
		
	display.setText(fullExpression);			 
	
	updateShareButton();
	currentIndex = 0;
	rowIds[currentIndex] = "";
	inExpression[currentIndex] = true;
	atStart[currentIndex] = true;
	digitsEnabled[currentIndex] = true;
	operatorCounts[currentIndex] = 0;
	afterOperator[currentIndex] = false; 
	percentBlocked[currentIndex] = false;
	powerOpen[currentIndex] = false ;
	zeroEnabled[currentIndex] = true; 
	pointEnabled[currentIndex] = true;
	percentEnabled[currentIndex] = false;
	minusEnabled[currentIndex] = true;
	validPlusEnabled[currentIndex] = false;
	equalsEnabled[currentIndex] = false;
	validMinusEnabled[currentIndex] = false;
	actionEnabled[currentIndex] = true;
	appendedLengths[currentIndex] = 0;
	separatorCounts[currentIndex] = 0;
	typedDigits[currentIndex] = "";
	decimalDigits[currentIndex] = "";
	groupedDigits[currentIndex] = "";
	updateButtonStates();

	minusButton.setEnabled(minusEnabled[currentIndex] = allowMinus);
	totalEnabled[currentIndex] = true;
	totalButton.setEnabled(totalEnabled[currentIndex]);
}

	/**
	 * Returns the MD5 of the text, in the platform charset, as hex. Each byte is written without a
	 * leading zero, so 0x0A becomes "a"; the results are only compared with other results of this
	 * method. "" comes back when MD5 is not available.
	 */
	String md5Hex(String query) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(query.getBytes());

			byte[] bhash = md.digest();
			StringBuilder sb = new StringBuilder();
			for (byte b : bhash)
				sb.append(Integer.toHexString(b & 0xFF));
			return sb.toString();

		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}
		return "";
	}

	/**
	 * Builds the context menu entries of a row of the history.
	 */
	ArrayList<Item> buildRowMenu(int row) {
		getResources().getColor(R.color.DarkTurquoise);
		ArrayList<Item> items = new ArrayList<>(20);
		// Opening the menu also selects and scrolls to the row and puts it into the entry through
		// selectRow.
		selectedRow = row;
		scrollToEntry(row, 0, false, "", 1, false);
		displayOrder = preferredDisplayOrder;
		selectRow(row);
		String expression = history.get(row).detail.replace(".", AppSettings.decimalSeparator)
				.replace("\u00a0", AppSettings.groupingSeparator);
		String rowId = history.get(row).id;
		String referencingId = "";
		int index = 0;
		int oatIndex = 0;
		int mtBeforeOat = 0;
		boolean referenced = false;
		// Finds a row referencing this one, the last "oat" row and the totals before it
		for (CalcLine line : history) {
			// index is counted before the tests, so oatIndex is one more than the list position of
			// the last row containing "oat", and "row < oatIndex" means at or before that row.
			index++;
			if (line.detail.contains(rowId)) {
				referencingId = line.id;
				referenced = true;
			}
			if (line.detail.contains("oat"))
				oatIndex = index;
			// MT rows are counted only until an "oat" row has been seen.
			if (line.type.equals("MT") & oatIndex == 0)
				mtBeforeOat++;
		}

		int editColor = getResources().getColor(R.color.Green);
		String editIcon = getString(R.string.editTitle_icon);
		String title;
		if (history.get(row).label.equals(""))
			title = "\u00b6 " + getString(R.string.title_dialog);
		else
			title = "\u00b6 " + history.get(row).label;
		items.add(new Item(editIcon, title, 6, "fonts/Android-Action-Bar-Icon-Pack.ttf", editColor,
				Color.WHITE, Color.BLACK, Color.WHITE));

		int insertColor = getResources().getColor(R.color.DarkTurquoise);
		String insertIcon = getString(R.string.insertTot_icon);
		String insertRowText = getString(R.string.insertRow_menu);
		items.add(new Item(insertIcon, insertRowText, 3, "fonts/Android-Action-Bar-Icon-Pack.ttf", insertColor,
				Color.WHITE, Color.BLACK, Color.WHITE));

		int typeColor = getResources().getColor(R.color.DarkTurquoise);
		String typeIcon = getString(R.string.changeType_icon);
		String type = history.get(row).type;
		if (type.equals("MP") | type.equals("MT")) {
			String typeText;
			int typeId;
			if (type.equals("MT")) {
				typeColor = Color.argb(255, 255, 172, 0);
				// An MT before the referencing row, with fewer than three MT rows ahead of the
				// reference, gets "[oat]" and action 0, which the click handler ignores; other
				// total rows switch type through action 5.
				if (mtBeforeOat < 3 & oatIndex > 0 & row < oatIndex) {
					typeText = "T \u2192 \u2662   [oat]";
					typeId = 0;
				} else {
					typeText = "T \u2192 \u2662";
					typeId = 5;
				}
			} else {
				typeColor = getResources().getColor(R.color.Gold);
				typeText = "\u2662 \u2192 T";
				typeId = 5;
			}
			items.add(new Item(typeIcon, typeText, typeId, "fonts/Android-Action-Bar-Icon-Pack.ttf", typeColor,
					Color.WHITE, Color.BLACK, Color.WHITE));
		}

		Item deleteItem;
		if (type.equals("MT") | type.equals("MP") | type.equals("TT")) {
			int totColor = getResources().getColor(R.color.DarkTurquoise);
			String totIcon = getString(R.string.insertTot_icon);
			String totText = getString(R.string.insertTot_menu);
			items.add(new Item(totIcon, totText, 4, "fonts/Android-Action-Bar-Icon-Pack.ttf", totColor,
					Color.WHITE, Color.BLACK, Color.WHITE));
			String deleteIcon = getString(R.string.delete_icon);
			String deleteText;
			int deleteId;
			// A row that another row refers to cannot be deleted from this menu: its item names
			// the referencing id and has action 0. Only the last referencing row found is named.
			if (referenced) {
				deleteText = getString(R.string.delete_menu) + " \u2190 [" + referencingId + "]";
				deleteId = 0;
			} else if (!(type.equals("MT") & mtBeforeOat < 3 & oatIndex > 0 & row < oatIndex)) {
				deleteText = getString(R.string.delete_menu);
				deleteId = 2;
			} else {
				deleteText = getString(R.string.delete_menu) + "  [oat]";
				deleteId = 0;
			}
			deleteItem = new Item(deleteIcon, deleteText, deleteId, "fonts/Android-Action-Bar-Icon-Pack.ttf",
					Color.RED, Color.WHITE, Color.BLACK, Color.WHITE);
		} else {
			entryTexts = expression.split(" [\\+\\-/\\*^] ");
			String raw = history.get(row).detail.replace("\u00a0", "");
			// A leading minus is a sign, not an operator, and "(-" opens a negative operand, so
			// both are removed before splitting on runs of operand characters. For "2 + 3 * 4"
			// this gives ["", "+", "*"]. numberTokens[i] is then the operator before
			// entryTexts[i], and split drops trailing empty strings.
			numberTokens = (raw.substring(0, 1).equals("-") ? raw.substring(1, raw.length()) : raw).replace("(-", "")
					.split("[a-z0-9., %()]+");
			int color = getResources().getColor(R.color.DarkTurquoise);
			String editAllIcon = getString(R.string.editAll_icon);
			String editAllText = getString(R.string.editAll_dialog) + " \u21b4";
			items.add(new Item(editAllIcon, editAllText, 1, "fonts/Android-Action-Bar-Icon-Pack.ttf", color,
					Color.WHITE, Color.BLACK, Color.WHITE));
			int background = Color.WHITE;
			// One entry per operator (id + 100) and per operand (id + 1000)
			for (int part = 0; part < entryTexts.length; part++) {
				color = getResources().getColor(R.color.DarkTurquoise);
				// Spaces and % are removed from each operator so it matches the choices of the
				// operator dialog.
				if (numberTokens.length != 0)
					numberTokens[part] = numberTokens[part].replaceAll("[ %]", "");
				// Slot 0 of numberTokens is empty, so the first operand gets no operator entry.
				if (part + 1 <= numberTokens.length && !numberTokens[part].equals("")) {
					items.add(new Item(" ", numberTokens[part], part + 100, "fonts/Android-Action-Bar-Icon-Pack.ttf",
							color, Color.LTGRAY, Color.BLACK, Color.WHITE));
				}
				items.add(new Item(" ", entryTexts[part], part + 1000, "fonts/Android-Action-Bar-Icon-Pack.ttf",
						color, Color.LTGRAY, Color.BLACK, Color.WHITE));
				background = Color.LTGRAY;
			}
			String totIcon = getString(R.string.insertTot_icon);
			String totText = getString(R.string.insertTot_menu);
			items.add(new Item(totIcon, totText, 4, "fonts/Android-Action-Bar-Icon-Pack.ttf", color, background,
					Color.BLACK, Color.WHITE));
			String deleteIcon = getString(R.string.delete_icon);
			String deleteText;
			int deleteId;
			if (referenced) {
				deleteText = getString(R.string.delete_menu) + " \u2190 [" + referencingId + "]";
				deleteId = 0;
			} else {
				deleteText = getString(R.string.delete_menu);
				deleteId = 2;
			}
			deleteItem = new Item(deleteIcon, deleteText, deleteId, "fonts/Android-Action-Bar-Icon-Pack.ttf",
					Color.RED, Color.WHITE, Color.BLACK, Color.WHITE);
		}
		// Currencies of the whole calculation (7, 8), then the row's amount to Giving Change (9)
		int deviseColor = getResources().getColor(R.color.DarkTurquoise);
		String deviseIcon = getString(R.string.devise_icon);
		items.add(new Item(deviseIcon, getString(R.string.from_devise), 7, "fonts/Android-Action-Bar-Icon-Pack.ttf",
				deviseColor, Color.WHITE, Color.BLACK, Color.WHITE));
		items.add(new Item(deviseIcon, getString(R.string.to_devise), 8, "fonts/Android-Action-Bar-Icon-Pack.ttf",
				deviseColor, Color.WHITE, Color.BLACK, Color.WHITE));
		items.add(new Item(deviseIcon, getString(R.string.appGv_menu), 9, "fonts/Android-Action-Bar-Icon-Pack.ttf",
				deviseColor, Color.WHITE, Color.BLACK, Color.WHITE));
		// Delete comes last, after the currency and companion entries.
		items.add(deleteItem);
		display.setText(AppSettings.decimalZeros);
		resetDisplay();
		display.setText(AppSettings.decimalZeros);
		if (displayOrder == 0)
			selectedRow = row;
		else
			selectedRow = -1;
		// Only expression rows, not MP or MT, enable the percent key and turn it into
		// ±.
		if (!history.get(row).type.equals("MP") & !history.get(row).type.equals("MT")) {
			percentEnabled[currentIndex] = true;
			percentButton.setText("\u00b1");
		}
		updateButtonStates();
		return items;
	}

	/**
	 * Hash of the formulas and the calculation's settings, ending with variablesDates; saltedHash
	 * ends with variablesString instead. saveBeforeAction and the open item compare them with the
	 * hashes taken at load.
	 */
	String saltedHashAlt(String query) { 

		String concatQuery = 
				query + defaultCurrency+targetCurrency+
						AppSettings.decimalPref+AppSettings.zoomLevel+
						AppSettings.showOverallTotal+
						AppSettings.autoEntryLabels+
						AppSettings.entryOrder+
						AppSettings.parametresDevis+
						AppSettings.variablesDates; 
		
		return md5Hex(concatQuery);

	}

	/**
	 * Hash of the formulas and the same settings, ending with variablesString.
	 */
	String saltedHash(String query) {
		String concatQuery = 
				query + defaultCurrency+targetCurrency+AppSettings.decimalPref+AppSettings.zoomLevel+
				AppSettings.showOverallTotal+AppSettings.autoEntryLabels+AppSettings.entryOrder+AppSettings.parametresDevis+AppSettings.variablesString; 
		return md5Hex(concatQuery);
	}

	/**
	 * Sets every key to baseTextSize pixels, the multiply key 1.3 times larger: 40 gives 52.
	 */
	void applyTextSize() {
		digit0Button.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
		digit1Button.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
		digit2Button.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
		digit3Button.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
		digit4Button.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
		digit5Button.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
		digit6Button.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
		digit7Button.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
		digit8Button.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
		digit9Button.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
		pointButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
		plusButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
		minusButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
		divideButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
		multiplyButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * 1.3F);
		percentButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
		clearButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
		equalsButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
		validPlusButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
		validMinusButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
		totalButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
		actionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
	}

	/**
	 * Fills the inserted blank row with an MT or MP total, evaluates every row so it gets its
	 * sums, and closes the insert.
	 */
	void addRow(int kind) { 
		String id=idGenerator.nextId();
		String type = kind==0?"MT":"MP";
		// set replaces the slot at insertIndex, so that slot must already exist. A kind of 0
		// makes an MT row, and any other value makes an MP row.
		history.set(insertIndex, new CalcLine(id, "", "" , "0",zero,zero, zero, type, 0,"0",0,0));
		pushUndoState(insertIndex,99);
		applyMemoryOps(context,history,0,true,"");
		scrollToEntry(insertIndex,0,false, "", 1, true); 
		if(displayOrder==0) 
			selectedRow = insertIndex;
		else selectedRow=-1;
		insertIndex = -1;
		resetDisplay();
		invalidateOptionsMenu();
		fullExpression.delete(0, fullExpression.length());	 
		toggleDisplay(displayOrder, 0);
	}

	/**
	 * Removes the newest row, or the whole automatic range when it ends there; with undo the
	 * change is recorded. The history must not be empty.
	 */
	void removeLastRow(boolean undo) {
		lastButtonTime=0;  
		busy = false;
		// Bulk removal happens only when the selection ends on the last row and spans at least
		// three rows, for example start 3 and end 5. quoteEndIndex != 0 rules out the empty
		// selection.
		if (quoteEndIndex!=0&quoteEndIndex==history.size()-1&quoteEndIndex-quoteStartIndex>1){
			for(int i=quoteEndIndex;i>=quoteStartIndex;i--) {
				if(history.get(history.size()-1).count!=0)
					memoryIndex = history.get(history.size()-1).count;
				if(history.get(i).type.equals("MT"))
					mtCount--;
				history.remove(i);
			}
			quoteEndIndex = quoteStartIndex = 0; 
			validPlusButton.setVisibility(View.GONE);
			validMinusButton.setVisibility(View.GONE);
			totalButton.setVisibility(View.VISIBLE);
			totalButton.setEnabled(true);

			updateShareButton();
			display.setText(AppSettings.decimalZeros);			 
			scrollToEntry(history.size()-1,0,false, "", 1, true);
			requestRemoveAnimation(listView);
			resetDisplay();
		}
		else {
			// An overall total at the end is removed first and rebuilt after the real last row is
			// gone.
			boolean hadOverallTotal = history.get(history.size()-1).type.equals("TT");
			if(hadOverallTotal)  history.remove(history.size()-1);
			// A total row has a count, and removing it reopens its block: memoryIndex takes the
			// count, for example 3 for an MT over three entries, and the total keys come back.
			if(history.get(history.size()-1).count!=0){
				memoryIndex = history.get(history.size()-1).count;

				if(memoryIndex>0){
					validPlusButton.setVisibility(View.GONE);
					validMinusButton.setVisibility(View.GONE);
					totalButton.setVisibility(View.VISIBLE);
					totalButton.setEnabled(true);
					updateShareButton();
					display.setText(AppSettings.decimalZeros);			 
				}
				mtCount --;
			}
			else if (history.get(history.size()-1).type.equals("M+")
					|history.get(history.size()-1).type.equals("M-"))
				memoryIndex--;				
			// Removing an M+ or M- row above takes it out of the open block through the
			// memoryIndex decrement.
			history.remove(history.size()-1);
			if(hadOverallTotal) addOverallTotal(context,history,"");
			scrollToEntry(history.size()-1,0,false, "", 1, true);
			requestRemoveAnimation(listView);
			resetDisplay();
			if(history.size()>0){
				if(history.get(history.size()-1).type.equals("MP")){
					actionButton.setVisibility(View.GONE);
					actionButton.setEnabled(false);
				}
			}
		}
		skipNextSelection=false;
		memorySumFlag=false;

		if(history.size()>0) {
			clearEnabled[currentIndex] = true;
			clearButton.setEnabled(clearEnabled[currentIndex]);
		}
		
		if(undo){
			pushUndoState(history.size()-1,0);
		}
		invalidateOptionsMenu();
	}

	/**
	 * Finds every view of the current layout, attaches the click and touch listeners and applies
	 * colours and labels; resetDisplay calls it, so each reset rebinds the keys.
	 */
	void initViews() {

		commentsLayout = (LinearLayout) findViewById(R.id.LA_Commentaires);
		commentsLayout.setOnTouchListener(listTouchListener);
		commentsLayout.setOnClickListener(this);
		commentsLayout.setTag("fondliste");
		commentsLayout.setBackgroundColor(AppSettings.colorBlack);

		//Lie la ListeView de la calculatrice
		listView = (ListView) findViewById(R.id.list);
		listView.setOnTouchListener(listTouchListener);
		// While the list scrolls, onScroll detaches the gesture listener; a change of scroll state
		// puts it back.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				listView.setOnTouchListener(listTouchListener);
			}

			@Override
			public void onScroll(AbsListView absListView,
					int firstVisibleItem,
					int visibleItemCount,
					int totalItemCount) {
				listView.setOnTouchListener(null);
			} 
		}
				);
		listView.setDivider(AppSettings.themeBackground);
		listView.setDividerHeight(1);
		listView.setBackgroundColor(AppSettings.colorBlack);
		listView.requestLayout();

		keypadLayout = (LinearLayout) findViewById(R.id.laySaisie);
		keypadLayout.setBackgroundColor(AppSettings.colorBlack);

		display = (TextView) findViewById(R.id.saisie);
		display.setOnClickListener(this);
		display.setOnTouchListener(listTouchListener);
		// The tag "saisie" is a string literal compared by reference in onClick, so taps on the
		// display are not handled as keys.
		display.setTag("saisie");
		display.setBackgroundColor(context.getResources().getColor(R.color.DarkGoldenrod));
		display.setTextColor(context.getResources().getColor(R.color.White));
		display.setTextSize(TypedValue.COMPLEX_UNIT_SP,AppSettings.zoomLevel+22);
		display.setPadding(2, 2, 8, 2);
		this.validPlusButton = (Button) findViewById(R.id.buttonValidPlus);
		this.validPlusButton.setOnClickListener(this);
		this.validPlusButton.setOnTouchListener(listTouchListener);

		this.validMinusButton = (Button) findViewById(R.id.buttonValidMoins);
		this.validMinusButton.setOnClickListener(this);
		this.validMinusButton.setOnTouchListener(listTouchListener);

		this.totalButton = (Button) findViewById(R.id.buttonTot);
		this.totalButton.setOnClickListener(this);
		this.totalButton.setOnTouchListener(listTouchListener);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			this.totalButton.setAllCaps(false);

		this.actionButton = (Button) findViewById(R.id.buttonTotPart);
		this.actionButton.setOnClickListener(this);
		this.actionButton.setOnTouchListener(listTouchListener);
		this.actionButton.setTextColor(Color.argb(255, 255, 172, 0));

		this.digit0Button = (Button) findViewById(R.id.button0);
		this.digit0Button.setOnClickListener(this);
		this.digit0Button.setOnTouchListener(listTouchListener);

		this.digit1Button = (Button) findViewById(R.id.button1);
		this.digit1Button.setOnClickListener(this);
		this.digit1Button.setOnTouchListener(listTouchListener);

		this.digit2Button = (Button) findViewById(R.id.button2);
		this.digit2Button.setOnClickListener(this);
		this.digit2Button.setOnTouchListener(listTouchListener);

		this.digit3Button = (Button) findViewById(R.id.button3);
		this.digit3Button.setOnClickListener(this);
		this.digit3Button.setOnTouchListener(listTouchListener);

		this.digit4Button = (Button) findViewById(R.id.button4);
		this.digit4Button.setOnClickListener(this);
		this.digit4Button.setOnTouchListener(listTouchListener);

		this.digit5Button = (Button) findViewById(R.id.button5);
		this.digit5Button.setOnClickListener(this);
		this.digit5Button.setOnTouchListener(listTouchListener);

		this.digit6Button = (Button) findViewById(R.id.button6);
		this.digit6Button.setOnClickListener(this);
		this.digit6Button.setOnTouchListener(listTouchListener);

		this.digit7Button = (Button) findViewById(R.id.button7);
		this.digit7Button.setOnClickListener(this);
		this.digit7Button.setOnTouchListener(listTouchListener);

		this.digit8Button = (Button) findViewById(R.id.button8);
		this.digit8Button.setOnClickListener(this);
		this.digit8Button.setOnTouchListener(listTouchListener);

		this.digit9Button = (Button) findViewById(R.id.button9);
		this.digit9Button.setOnClickListener(this);
		this.digit9Button.setOnTouchListener(listTouchListener);

		this.clearButton = (Button) findViewById(R.id.buttonC);
		this.clearButton.setOnClickListener(this);
		this.clearButton.setOnTouchListener(listTouchListener);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			clearButton.setAllCaps(false);

		this.equalsButton = (Button) findViewById(R.id.buttonEgal);
		this.equalsButton.setOnClickListener(this);
		this.equalsButton.setOnTouchListener(listTouchListener);

		this.pointButton = (Button) findViewById(R.id.buttonPoint);
		this.pointButton.setOnClickListener(this);
		this.pointButton.setOnTouchListener(listTouchListener);

		this.plusButton = (Button) findViewById(R.id.buttonPlus);
		this.plusButton.setOnClickListener(this);
		this.plusButton.setOnTouchListener(listTouchListener);

		this.minusButton = (Button) findViewById(R.id.buttonMoins);
		this.minusButton.setOnClickListener(this);
		this.minusButton.setOnTouchListener(listTouchListener);

		this.divideButton = (Button) findViewById(R.id.buttonDiv);
		this.divideButton.setOnClickListener(this);
		this.divideButton.setOnTouchListener(listTouchListener);

		this.multiplyButton = (Button) findViewById(R.id.buttonMult);
		this.multiplyButton.setOnClickListener(this);
		this.multiplyButton.setOnTouchListener(listTouchListener);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			multiplyButton.setAllCaps(false);
		
		this.multiplyButton.setText(Html.fromHtml(AppSettings.multiplySymbol+
				" <small><sup>"+AppSettings.powerSymbol+ "</sup></small>")
				);

		this.percentButton = (Button) findViewById(R.id.buttonPourcent);
		this.percentButton.setOnClickListener(this);
		this.percentButton.setOnTouchListener(listTouchListener);

		// The validate keys show fixed labels; their row types come from their content
		// descriptions, which commitOperation reads.
		equalsButton.setText("M=");
		validPlusButton.setText("C=");
		validMinusButton.setText("D=");
		boolean hasTotal = false;
		// hasTotal becomes true at the first MT or MP row. The plain "T" label is used then; otherwise
		// the label is T with a % superscript.
		for(CalcLine c:history){
			hasTotal = c.type.equals("MT")|c.type.equals("MP"); 
			if (hasTotal)
				break;
		}
		totalButton.setText(hasTotal?"T":Html.fromHtml("T  <small><sup>%</sup></small>"));
		actionButton.setText("♢");

	}
    private Button operationButton;
    private Button pourMilleButton;
    private String funcKey;
    private int listPosition;
    private boolean preferencesInProgress;
    private int extraState;

    /**
     * Removes a row, adjusts the quote range, records the change and evaluates the rows from that
     * point again. Deleting a TT row also switches the overall total off in the settings.
     */
    public void deleteLine(int position) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();

        String teteLigne = history.get(position).type;
        history.remove(position);

        // the deleted line lies inside the range: clear the range; a line before the range shifts it
        if ((position <= quoteEndIndex) & (position >= quoteStartIndex)) {
            quoteStartIndex = 0;
            quoteEndIndex = 0;
        } else {
            // A set range after the deleted row moves up by one.
            if ((quoteStartIndex > 0) & (position < quoteStartIndex)) {
                quoteStartIndex--;
                quoteEndIndex--;
            }
        }
        pushUndoState(position, 99);

        applyMemoryOps(context, history, position, true, "");
        invalidateOptionsMenu();
        scrollToEntry(position, 0, false, "", 1, true);

        display.setText(AppSettings.decimalZeros);
        resetDisplay();

        if (history.size() > 0) {
            if (displayOrder == 0) {
                // selectedRow becomes the row before the deleted one.
                selectedRow = position - 1;
            } else {
                selectedRow = -1;
            }
            if (history.get(history.size() - 1).type.equals("MP")) {
                actionButton.setVisibility(View.GONE);
                actionButton.setEnabled(false);
            }
        } else {
            // The list is now empty. Unless keypadState is 1, the display switches back and is reset
            // to zero.
            if (keypadState != 1) {
                toggleDisplay(2, 0);
                display.setText(AppSettings.decimalZeros);
                resetDisplay();
            }
        }

        // if deleting "total", show the right buttons
        if (teteLigne.equals("TT")) {
            // With the setting off, addOverallTotal only removes TT rows, so the total stays away.
            AppSettings.showOverallTotal = false;
            editor.putBoolean("overAllTotal", AppSettings.showOverallTotal);
            editor.commit();

            addOverallTotal(context, history, "");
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
        // A temporary MP gives the current total; it is removed again, without an undo step,
        // before the screen opens.
        addPartialTotal("", false);

        // An overflowed total ("####") offers to delete that row instead.
        if (!(history.get(history.size() - 1).detail.equals("####"))) {
            Intent intent = new Intent(this, SaisieRemTva.class);
            intent.putExtra("tot",
                    history.get(history.size() - 1).value.toString());

            removeLastRow(false);
            // Request code 0 brings the result back to onActivityResult.
            startActivityForResult(intent, 0);
        } else {
            confirmDelete(history.size() - 1,
                    getString(R.string.fixError_calc));
        }
    }

    /**
     * Opens the row menu as a dialog list titled with the row's formula, only with no insert, edit
     * or entry in progress. Items with action 0 are shown but ignored when tapped.
     */
    public void showLineContextMenu(final int index) {

        if (insertIndex == -1 & editIndex == -1 && !busy) {

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context,
                    AlertDialog.THEME_HOLO_LIGHT);
            LayoutInflater inflater = getLayoutInflater();
            final View dialogView = inflater.inflate(
                    R.layout.liste_dialog_as_contextual_menu, null);
            dialogBuilder.setView(dialogView);
            String fTxt = history.get(index).detail.replace(".",
                    AppSettings.decimalSeparator).replace("\u00a0",
                    AppSettings.groupingSeparator);

            dialogBuilder.setTitle(fTxt);
            dialogBuilder.setCancelable(true);

            final ListView listContext = (ListView) dialogView
                    .findViewById(R.id.listContext);
            listContext.setBackgroundColor(Color.WHITE);

            // buildRowMenu also selects the row and resets the entry.
            final ArrayList<Item> menuItems = buildRowMenu(index);

            ContextMenuAdapter contextAdapter = new ContextMenuAdapter(context,
                    menuItems);

            listContext.setAdapter(contextAdapter);

            final AlertDialog alert = dialogBuilder.create();

            listContext.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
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
                    if (AppSettings.undoWithVolume && keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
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
     * Writes the tape into the existing record calculationId, after a database backup. With empty
     * formulas only the title, last line and settings change, without a modification date or
     * toast.
     */
    void saveCalculation(String formulas) {
        autoSave = true;

        Debut.backupDatabase(context, -1, "(\u2260) " + applyTitleFormat(title));

        documentTitle = AppSettings.buildDevisSettings(defaultCurrency, targetCurrency,
                AppSettings.overallTotalTitle, quoteStartIndex, quoteEndIndex);

        ContentValues values = new ContentValues();
        Long dateTime = System.currentTimeMillis();
        values.put("titre", applyTitleFormat(title));
        if (!formulas.equals("")) {
            values.put("formules", formulas);
            values.put("date_mod", dateTime);
        }
        String lastType;
        // The newest row's type decides the format of the stored last line: = rows keep six
        // decimals.
        values.put("last_type",
                lastType = history.get(history.size() - 1).type);
        if (lastType.equals("=")) {
            values.put(
                    "last_ligne",
                    new DecimalFormat("@###,###,###,###,###", AppSettings.symbolsUs).format(history
                            .get(history.size() - 1).value.setScale(6,
                            RoundingMode.HALF_EVEN)));
        } else {
            values.put(
                    "last_ligne",
                    AppSettings.decimalFormat.format(history
                            .get(history.size() - 1).value.setScale(
                            AppSettings.decimalPref.length() - 1,
                            RoundingMode.HALF_EVEN)));
        }
        values.put("first_ligne",
                history.get(history.size() - 1).label);

        values.put("first_type", "");
        values.put("str1", documentTitle);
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
        // The title is decorated unless the variables' hash equals md5Variables. It is also left plain
        // when md5AllNoDatesNow equals md5AllNoDates and md5Dates equals the hash of the fixed
        // date-field string.
        if (!variablesMd5().equals(md5Variables)
                && (!md5AllNoDatesNow.equals(md5AllNoDates)
                | (md5AllNoDatesNow.equals(md5AllNoDates) & !md5Dates
                .equals(md5Hex("dateDevis;\u00b5dateFinDevis;\u00b5"))))) {

            return (buildResultText(t));
        } else {
            return t;
        }
    }

    /**
     * Saves the tape, undo list, ids, hashes and view state in the default preferences so that
     * onCreate can restore them. A pending entry, insert or edit is cancelled first, so no blank
     * or half-edited row is stored.
     */
    public void savePreferences() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this)
                .edit();
        if (busy | insertIndex != -1 | editIndex != -1) {
            removeCurrent();
        }
        editor.putString("savedFormules",
                idGenerator.toFormulas(history));
        editor.putString("savedUndolisteCalculs",
                idGenerator.serialiserUndoList(undoStates));

        editor.putInt("savedIdCalcul", calculationId);
        editor.putString("savedTitreCalcul", title);
        editor.putString("savedPrefsCalcul",
                AppSettings.buildDevisSettings(defaultCurrency, targetCurrency,
                        AppSettings.overallTotalTitle, quoteStartIndex, quoteEndIndex));
        editor.putString("savedStr5", extraStr5);
        editor.putString("savedStr4", extraStr4);
        editor.putBoolean("savedPreferencesEnCours", preferencesInProgress);

        editor.putString("savedMd5ToutSansDatesDevisAvant", md5AllNoDates);
        editor.putString("savedMd5ToutAvant", md5All);
        editor.putString("savedMd5VariablesDevisAvant", md5Variables);
        editor.putString("savedMd5DatesDevisAvant", md5Dates);
        editor.putBoolean("savedNouveauCalcul", isNew);
        editor.putInt("savedNumLigDo", undoPosition);
        editor.putBoolean("savedUndoActif", undoActive);
        editor.putBoolean("savedRedoActif", redoActive);
        editor.putInt("savedLigSel", lastIndex);
        editor.putInt("savedClavierVisible", keypadState);
        editor.putInt("savedPosDsListFormule", listPosition);

        editor.commit();

    }

    /*
     * saves number of decimal places in a preference and refresh screen
     */

    void setDecimalPlaces(final int groupChecked) {
        // Maps 0 to 6 onto decimalPref "." to ".000000", stores it and evaluates all rows with the
        // new scale; any other number keeps the current value.
        switch (groupChecked) {
            case 0:
                AppSettings.decimalPref = ".";
                break;
            case 1:
                AppSettings.decimalPref = ".0";
                break;
            case 2:
                AppSettings.decimalPref = ".00";
                break;
            case 3:
                AppSettings.decimalPref = ".000";
                break;
            case 4:
                AppSettings.decimalPref = ".0000";
                break;
            case 5:
                AppSettings.decimalPref = ".00000";
                break;
            case 6:
                AppSettings.decimalPref = ".000000";
                break;
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        editor.putString("nbDecPref", AppSettings.decimalPref);
        editor.commit();

        // update
        dataStore.loadPreferences();
        applyMemoryOps(context, history, 0, true, "");

        adapter.notifyDataSetChanged();
        display.setText(AppSettings.decimalZeros);

        listView.setSelection(history.size());
    }

    /**
     * Handles a key click only after the keypad animation has ended (animationDone); any selection
     * is cleared first.
     */
    public void handleClick(View v) {

        if (animationDone) {

            vibrateIfEnabled();

            selectedRow = -1;

            if (v.getId() == R.id.buttonPourcent) {
                // While the percent button shows "±", it changes the sign of the selected line and
                // no key is dispatched. Any other key resets its label to "%", or to ")" when
                // powerOpen is set at the current level.
                if (percentButton.getText().equals("\u00b1")) {
                    changeSign(lastIndex);
                    return;
                } else {
                    percentButton.setText("%");
                }
            } else {
                if (!powerOpen[currentIndex]) {
                    percentButton.setText("%");
                } else {
                    percentButton.setText(")");
                }
            }

            onButtonPressed(v.getId());
        }
    }

    /**
     * Evaluates the display text. At or beyond maxAmount in absolute value, the result becomes
     * maxAmount, and eMsg, the display text, is shown on the display and in an error dialog;
     * callers compare the result with maxAmount.
     */
    BigDecimal evaluateResult(final String eMsg) {
        BigDecimal result = computeLineValue(history, localizeNumber(display
                        .getText().toString()), -1,
                "");

        if (result.abs().compareTo(AppSettings.maxAmount) >= 0) {

            result = AppSettings.maxAmount;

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
        // initViews runs first so that the keys exist before their state is written.
        initViews();

        funcKey = "";
        fullExpression.delete(0, fullExpression.length());
        currentIndex = 0;

        // Every per-level array is made again with 200 slots and only level 0 set; rowIds and
        // inExpression start empty.
        atStart = new boolean[200];
        atStart[currentIndex] = true;

        digitsEnabled = new boolean[200];
        digitsEnabled[currentIndex] = true;

        operatorCounts = new int[200];
        operatorCounts[currentIndex] = 0;

        afterOperator = new boolean[200];
        afterOperator[currentIndex] = false;

        percentBlocked = new boolean[200];
        percentBlocked[currentIndex] = false;

        powerOpen = new boolean[200];
        powerOpen[currentIndex] = false;

        zeroEnabled = new boolean[200];
        zeroEnabled[currentIndex] = true;

        pointEnabled = new boolean[200];
        pointEnabled[currentIndex] = true;

        percentEnabled = new boolean[200];
        percentEnabled[currentIndex] = false;

        minusEnabled = new boolean[200];
        minusEnabled[currentIndex] = true;

        operatorsEnabled = new boolean[200];
        operatorsEnabled[currentIndex] = false;

        divideEnabled = new boolean[200];
        divideEnabled[currentIndex] = false;

        clearEnabled = new boolean[200];
        clearEnabled[currentIndex] = false;

        validPlusEnabled = new boolean[200];
        validPlusEnabled[currentIndex] = false;

        equalsEnabled = new boolean[200];
        equalsEnabled[currentIndex] = false;

        validMinusEnabled = new boolean[200];
        validMinusEnabled[currentIndex] = false;

        totalEnabled = new boolean[200];
        totalEnabled[currentIndex] = true;

        actionEnabled = new boolean[200];
        actionEnabled[currentIndex] = true;

        appendedLengths = new int[200];
        appendedLengths[currentIndex] = 0;

        separatorCounts = new int[200];
        separatorCounts[currentIndex] = 0;

        typedDigits = new String[200];
        typedDigits[currentIndex] = "";

        decimalDigits = new String[200];
        decimalDigits[currentIndex] = "";

        groupedDigits = new String[200];
        groupedDigits[currentIndex] = "";

        rowIds = new String[200];

        inExpression = new boolean[200];

        pointButton.setText(AppSettings.decimalSeparator);

        if (history.size() == 0) {
            // Empty tape: afterOperator is set so the first 0 or point behaves as at the start of
            // an operand; the point key then writes "0" and the separator.
            setBackspaceIcon();
            clearEnabled[currentIndex] = false;
            afterOperator[currentIndex] = true;
            display.setText(AppSettings.decimalZeros);
            validPlusButton.setVisibility(View.VISIBLE);
            validMinusButton.setVisibility(View.VISIBLE);
            totalButton.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
            rowIds[currentIndex] = "";
            busy = false;
            invalidateOptionsMenu();

        } else {
            // A zero display means no result is shown, and the keys offered depend on open memory
            // entries.
            if (display.getText().toString().equals(AppSettings.decimalZeros)) {
                busy = false;
                display.setText(AppSettings.decimalZeros);
                // memoryIndex is static and shared by every instance. With memoryIndex below 1, or with an insert or
                // edit in progress, the validate buttons are shown instead of the total and action
                // buttons.
                boolean flag = memoryIndex < 1 | insertIndex != -1 | editIndex != -1;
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
                rowIds[currentIndex] = "";
                clearEnabled[currentIndex] = true;
            } else {
                boolean flag = memoryIndex < 1 | insertIndex != -1 | editIndex != -1;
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
                // Otherwise the newest row's id becomes the pending operand, so an operator
                // continues from it: with row "abc", + gives "abc + ".
                rowIds[currentIndex] = history.get(history.size() - 1).id;
                operatorsEnabled[currentIndex] = true;
                percentEnabled[currentIndex] = false;
                divideEnabled[currentIndex] = true;
                clearEnabled[currentIndex] = true;
            }
        }
        updateButtonStates();
    }

    /**
     * saves the zoom level and updates the text size
     */
    void setZoomLevel(int level) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this)
                .edit();
        AppSettings.zoomLevel = level;
        editor.putString("zoomLevel", String.valueOf(AppSettings.zoomLevel));
        editor.commit();
        adapter.notifyDataSetChanged();

        display.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.zoomLevel + 22.0F);
        listView.setSelection(history.size());
    }

    public void resetUndoList() {
        undoStates.clear();
        // The undo list always restarts with one blank baseline state, which undoPosition 0 points
        // to.
        undoStates.add(new UndoState("", 0, 0, 0, 0));
        undoPosition = 0;
        setUndoActive(false);
        setRedoActive(false);
    }

    /**
     * Appends one key to the current entry. It updates the per-level flags at currentIndex, the
     * raw digits in typedDigits, the grouped text in groupedDigits and the shared fullExpression.
     */
    void appendKey(int id) {
        editing = false;
        memorySumFlag = false;
        if (id == R.id.button0) {
            if (afterOperator[currentIndex]) {
                operatorsEnabled[currentIndex] = false;
            }

            // Zero typed as the first key of the entry or of an operand blocks the other digits,
            // zero itself and minus.
            if ((atStart[currentIndex] | afterOperator[currentIndex])) {
                zeroEnabled[currentIndex] = false;
                digitsEnabled[currentIndex] = false;
                minusEnabled[currentIndex] = false;
                divideEnabled[currentIndex] = false;
            } else {
                zeroEnabled[currentIndex] = true;
                digitsEnabled[currentIndex] = true;
            }
            if (currentIndex == 1) {
                percentEnabled[currentIndex] = false;
                validMinusEnabled[currentIndex] = true;
                validPlusEnabled[currentIndex] = true;
                equalsEnabled[currentIndex] = true;
                validPlusButton.setVisibility(View.VISIBLE);
                validMinusButton.setVisibility(View.VISIBLE);
                totalButton.setVisibility(View.GONE);
                actionButton.setVisibility(View.GONE);

            }
            divideEnabled[currentIndex] = operatorsEnabled[currentIndex];
            afterOperator[currentIndex] = false;

        } else { // any other key
            divideEnabled[currentIndex] = true;
            operatorsEnabled[currentIndex] = true;
            if (afterOperator[currentIndex]
                    | operatorCounts[currentIndex] > 0) {
                percentEnabled[currentIndex] = true;
            }
            if (percentBlocked[currentIndex]) {
                percentEnabled[currentIndex] = powerOpen[currentIndex];
            }
            operatorsEnabled[currentIndex] = true;
            minusEnabled[currentIndex] = true;
            afterOperator[currentIndex] = false;
            if (!powerOpen[currentIndex]) {
                validMinusEnabled[currentIndex] = true;
                validPlusEnabled[currentIndex] = true;
                equalsEnabled[currentIndex] = true;
            } else {
                validMinusEnabled[currentIndex] = false;
                validPlusEnabled[currentIndex] = false;
                equalsEnabled[currentIndex] = false;
            }
            validPlusButton.setVisibility(View.VISIBLE);
            validMinusButton.setVisibility(View.VISIBLE);
            totalButton.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);

        }
        // updates display strings
        typedDigits[currentIndex] = typedDigits[currentIndex]
                + findViewById(id).getContentDescription();
        groupedDigits[currentIndex] = groupedDigits[currentIndex]
                + findViewById(id).getContentDescription();

        // integer part: insert a grouping separator every three digits
        if (pointEnabled[currentIndex]
                & typedDigits[currentIndex].length() > 3) {

            if (typedDigits[currentIndex].length() > 12) {
                groupedDigits[currentIndex] = typedDigits[currentIndex]
                        .substring(0, typedDigits[currentIndex].length() - 12);
                groupedDigits[currentIndex] = groupedDigits[currentIndex]
                        + AppSettings.groupingSeparator;
                groupedDigits[currentIndex] = groupedDigits[currentIndex]
                        + typedDigits[currentIndex]
                        .substring(
                                typedDigits[currentIndex].length() - 12,
                                typedDigits[currentIndex].length() - 9);
                groupedDigits[currentIndex] = groupedDigits[currentIndex]
                        + AppSettings.groupingSeparator;
                groupedDigits[currentIndex] = groupedDigits[currentIndex]
                        + typedDigits[currentIndex]
                        .substring(
                                typedDigits[currentIndex].length() - 9,
                                typedDigits[currentIndex].length() - 6);
                groupedDigits[currentIndex] = groupedDigits[currentIndex]
                        + AppSettings.groupingSeparator;
                groupedDigits[currentIndex] = groupedDigits[currentIndex]
                        + typedDigits[currentIndex]
                        .substring(
                                typedDigits[currentIndex].length() - 6,
                                typedDigits[currentIndex].length() - 3);
                groupedDigits[currentIndex] = groupedDigits[currentIndex]
                        + AppSettings.groupingSeparator;
                groupedDigits[currentIndex] = groupedDigits[currentIndex]
                        + typedDigits[currentIndex]
                        .substring(
                                typedDigits[currentIndex].length() - 3,
                                typedDigits[currentIndex].length());

                separatorCounts[currentIndex] = 4;
            } else if (typedDigits[currentIndex].length() > 9) {
                groupedDigits[currentIndex] = typedDigits[currentIndex]
                        .substring(0, typedDigits[currentIndex].length() - 9);
                groupedDigits[currentIndex] = groupedDigits[currentIndex]
                        + AppSettings.groupingSeparator;
                groupedDigits[currentIndex] = groupedDigits[currentIndex]
                        + typedDigits[currentIndex]
                        .substring(
                                typedDigits[currentIndex].length() - 9,
                                typedDigits[currentIndex].length() - 6);
                groupedDigits[currentIndex] = groupedDigits[currentIndex]
                        + AppSettings.groupingSeparator;
                groupedDigits[currentIndex] = groupedDigits[currentIndex]
                        + typedDigits[currentIndex]
                        .substring(
                                typedDigits[currentIndex].length() - 6,
                                typedDigits[currentIndex].length() - 3);
                groupedDigits[currentIndex] = groupedDigits[currentIndex]
                        + AppSettings.groupingSeparator;
                groupedDigits[currentIndex] = groupedDigits[currentIndex]
                        + typedDigits[currentIndex]
                        .substring(
                                typedDigits[currentIndex].length() - 3,
                                typedDigits[currentIndex].length());
                separatorCounts[currentIndex] = 3;
            } else if (typedDigits[currentIndex].length() > 6) {
                groupedDigits[currentIndex] = typedDigits[currentIndex]
                        .substring(0, typedDigits[currentIndex].length() - 6);
                groupedDigits[currentIndex] = groupedDigits[currentIndex]
                        + AppSettings.groupingSeparator;
                groupedDigits[currentIndex] = groupedDigits[currentIndex]
                        + typedDigits[currentIndex]
                        .substring(
                                typedDigits[currentIndex].length() - 6,
                                typedDigits[currentIndex].length() - 3);
                groupedDigits[currentIndex] = groupedDigits[currentIndex]
                        + AppSettings.groupingSeparator;
                groupedDigits[currentIndex] = groupedDigits[currentIndex]
                        + typedDigits[currentIndex]
                        .substring(
                                typedDigits[currentIndex].length() - 3,
                                typedDigits[currentIndex].length());
                separatorCounts[currentIndex] = 2;
            } else {
                groupedDigits[currentIndex] = typedDigits[currentIndex]
                        .substring(0, typedDigits[currentIndex].length() - 3);
                groupedDigits[currentIndex] = groupedDigits[currentIndex]
                        + AppSettings.groupingSeparator;
                groupedDigits[currentIndex] = groupedDigits[currentIndex]
                        + typedDigits[currentIndex]
                        .substring(
                                typedDigits[currentIndex].length() - 3,
                                typedDigits[currentIndex].length());
                separatorCounts[currentIndex] = 1;
            }

            // The text written last for this entry is cut from fullExpression using the digit and
            // separator counts stored at currentIndex - 1. The regrouped text then replaces it, so
            // the expression and the display never hold two copies of the same digits.
            fullExpression.delete(
                    fullExpression.length()
                            - typedDigits[currentIndex - 1].length()
                            - separatorCounts[currentIndex - 1],
                    fullExpression.length());
            fullExpression.append(groupedDigits[currentIndex]);
            // appendedLengths records how the last key was written: 0 means regrouped with separators,
            // 1 means appended as it is.
            appendedLengths[currentIndex] = 0;
        } else { // plain case: append the key as it is

            // Digits after the decimal point are never regrouped. They are also collected in
            // decimalDigits, and separatorCounts drops to 0.
            if (!pointEnabled[currentIndex]) {
                decimalDigits[currentIndex] = decimalDigits[currentIndex]
                        + findViewById(id).getContentDescription();
            }
            fullExpression.append(findViewById(id).getContentDescription());
            separatorCounts[currentIndex] = 0;
            appendedLengths[currentIndex] = 1;
        }

        rowIds[currentIndex] = "";

        if (currentIndex == 1) {
            percentEnabled[currentIndex] = false;
        }

    }
    private int position;

    void addNewEntry() {
        String time = String.valueOf(System.currentTimeMillis());
        history.add(insertIndex,
                new CalcLine(idGenerator.nextId(), time, "",
                        localizeNumber(AppSettings.decimalZeros), BigDecimal.valueOf(0.0d), zero, zero,
                        "vierge", 0, "0", 0, 0));
        display.setText(AppSettings.decimalZeros);
        resetDisplay();
        invalidateOptionsMenu();
        fullExpression.delete(0, fullExpression.length());
        scrollToEntry(insertIndex, 2, false, "", 2, true);
        // An insertion strictly inside the quoted range drops the range. Otherwise a set range
        // (start > 0) after the insertion moves down by one; a start of 0 means no range.
        if ((insertIndex <= quoteEndIndex) & (insertIndex > quoteStartIndex)) {
            quoteStartIndex = 0;
            quoteEndIndex = 0;
        } else if ((quoteStartIndex > 0) & (insertIndex <= quoteStartIndex)) {
            quoteStartIndex++;
            quoteEndIndex++;
        }
    }

    void handleOperatorKey(final int keyId) {
        String expr, lastChar;

        setBackspaceIcon();
        inExpression[currentIndex] = true;
        pointEnabled[currentIndex] = true;
        afterOperator[currentIndex] = true;
        percentBlocked[currentIndex] = false;
        operatorCounts[currentIndex]++;
        percentEnabled[currentIndex] = false;
        separatorCounts[currentIndex] = 0;
        typedDigits[currentIndex] = "";
        decimalDigits[currentIndex] = "";
        groupedDigits[currentIndex] = "";
        if (keyId == R.id.buttonDiv)
            percentBlocked[currentIndex] = true;
        if (keyId == R.id.buttonPourcent) {
            if (powerOpen[currentIndex]) {
                // closes the parenthesis opened by the power key
                fullExpression.append(")");
                powerOpen[currentIndex] = false;
                percentButton.setText("%");
                multiplyButton.setText(Html.fromHtml(AppSettings.multiplySymbol + " <small><sup>"
                        + AppSettings.powerSymbol + "</sup></small>"));
            } else
                fullExpression.append(findViewById(keyId).getContentDescription());
            operatorsEnabled[currentIndex] = true;
            minusEnabled[currentIndex] = true;
            digitsEnabled[currentIndex] = false;
            zeroEnabled[currentIndex] = false;
            pointEnabled[currentIndex] = false;
            validMinusEnabled[currentIndex] = validPlusEnabled[currentIndex] = equalsEnabled[currentIndex] = true;
            divideEnabled[currentIndex] = true;
            appendedLengths[currentIndex] = 1;
        } else {
            expr = fullExpression.toString();
            if (fullExpression.length() > 0)
                lastChar = expr.substring(expr.length() - 1);
            else
                lastChar = expr;
            // A minus typed first with no pending operand is a sign, appended without spaces. The
            // non-short-circuit & still reads rowIds[currentIndex], which must not be null.
            final boolean minus = (keyId == R.id.buttonMoins & atStart[currentIndex] & rowIds[currentIndex].length() == 0);
            if (lastChar.equals("(") | minus) {
                fullExpression.append(findViewById(keyId).getContentDescription());
                // appendedLengths holds how many characters the last key appended: 1 for a sign or
                // ")", 3 for " + ", 4 for " ^ (".
                appendedLengths[currentIndex] = 1;
                percentBlocked[currentIndex] = true;
            } else if (rowIds[currentIndex].length() == 0) {
                // buttonBackAlt is the power key
                if (keyId == R.id.buttonBackAlt) {
                    fullExpression.append(" ^ (");
                    percentButton.setText(")");
                    multiplyButton.setText(AppSettings.multiplySymbol);
                    appendedLengths[currentIndex] = 4;
                } else {
                    fullExpression.append(" ").append(findViewById(keyId).getContentDescription()).append(" ");
                    appendedLengths[currentIndex] = 3;
                }
            } else {
                int length;
                // inExpression was set at the top of this method, so whenever an operand is
                // pending the expression restarts from that operand.
                if (inExpression[currentIndex]) {
                    fullExpression.delete(0, fullExpression.length());
                    appendedLengths[currentIndex] = 3;
                    digitsEnabled[currentIndex] = false;
                    pointEnabled[currentIndex] = false;
                    zeroEnabled[currentIndex] = false;
                }
                if (keyId == R.id.buttonBackAlt) {
                    fullExpression.append(rowIds[currentIndex]).append(" ^ (");
                    percentButton.setText(")");
                    multiplyButton.setText(AppSettings.multiplySymbol);
                    length = 4;
                } else {
                    fullExpression.append(rowIds[currentIndex]).append(" ").append(findViewById(keyId).getContentDescription())
                            .append(" ");
                    length = 3;
                }

                validMinusEnabled[currentIndex] = validPlusEnabled[currentIndex] = equalsEnabled[currentIndex] = true;

                shiftStateArrays();
                appendedLengths[currentIndex] = length;
                animateButtonPress(display);
            }

            rowIds[currentIndex] = "";
            operatorsEnabled[currentIndex] = false;
            divideEnabled[currentIndex] = false;
            if (keyId == R.id.buttonBackAlt)
                minusEnabled[currentIndex] = powerOpen[currentIndex] = true;
            else
                minusEnabled[currentIndex] = false;
            digitsEnabled[currentIndex] = true;
            zeroEnabled[currentIndex] = true;
            pointEnabled[currentIndex] = true;
            validMinusEnabled[currentIndex] = false;
            validPlusEnabled[currentIndex] = false;
            equalsEnabled[currentIndex] = false;
        }
    }

    // replays the expression of the edited entry through the key logic
    void replayEntry() {
        int id;

        percentButton.setText("%");
        display.setText(AppSettings.decimalZeros);
        fullExpression.delete(0, fullExpression.length());
        resetDisplay();
        invalidateOptionsMenu();
        invalidateOptionsMenu();
        final String existingEntry = history.get(editIndex).detail.replace("\u00a0", "").replace(" ",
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
                id = R.id.buttonBackAlt;
            else if (c == '/')
                id = R.id.buttonDiv;
            else if (c == '%' || c == ')')
                id = R.id.buttonPourcent;
            else if (c == '(')
                continue;
            else
                id = 0;
            shiftStateArrays();
            if (id == R.id.buttonDiv | id == R.id.buttonMult | id == R.id.buttonBackAlt | id == R.id.buttonMoins
                    | id == R.id.buttonPlus | id == R.id.buttonPourcent)
                handleOperatorKey(id);
            else if (id == R.id.buttonPoint)
                startDecimal();
            else if (id == 0) {
                // any other character starts a three-character token
                fullExpression.append(c).append(existingEntry.charAt(++i)).append(existingEntry.charAt(++i));
                appendedLengths[currentIndex] = 3;
                if (afterOperator[currentIndex] | operatorCounts[currentIndex] > 0)
                    percentEnabled[currentIndex] = true;
                if (percentBlocked[currentIndex])
                    percentEnabled[currentIndex] = false;
                operatorsEnabled[currentIndex] = divideEnabled[currentIndex] = minusEnabled[currentIndex] = true;
                afterOperator[currentIndex] = false;
                validMinusEnabled[currentIndex] = validPlusEnabled[currentIndex] = equalsEnabled[currentIndex] = true;
                digitsEnabled[currentIndex] = pointEnabled[currentIndex] = zeroEnabled[currentIndex] = false;
            } else
                appendKey(id);
            atStart[currentIndex] = false;
            clearEnabled[currentIndex] = true;
        }
        updateButtonStates();
        display.setText(fullExpression);
        setBackspaceIcon();
        scrollToEntry(editIndex, 2, false, "", 2, true);
    }

    // changes the sign of an entry, asking first unless it is the last one
    void changeSign(final int i) {

        if (i == history.size() - 1 || !AppSettings.askConfirmation)
            toggleSign(i);
        else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
            alert.setTitle(history.get(i).detail);
            alert.setMessage(R.string.changeSign_alert);
            alert.setIcon(android.R.drawable.ic_dialog_alert);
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
                    if (AppSettings.undoWithVolume && keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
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

        if (typedDigits[currentIndex].length() == 13)
            digitsEnabled[currentIndex] = zeroEnabled[currentIndex] = false;
        if (decimalDigits[currentIndex].length() == 6)
            digitsEnabled[currentIndex] = zeroEnabled[currentIndex] = false;

        // edit mode: only the Ok key is shown among the action keys
        if (this.editState != -1) {
            validPlusButton.setVisibility(View.GONE);
            validMinusButton.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
            totalButton.setVisibility(View.VISIBLE);
            totalButton.setText("Ok");
            totalEnabled[currentIndex] = true;
            divideEnabled[currentIndex] = operatorsEnabled[currentIndex] = minusEnabled[currentIndex] = equalsEnabled[currentIndex] = false;
            if (fullExpression.length() == 0) {
                minusEnabled[currentIndex] = allowNegative;
                totalEnabled[currentIndex] = true;
            } else {
                totalEnabled[currentIndex] = !fullExpression.toString().equals("-");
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
        divideButton.setEnabled(divideEnabled[currentIndex]);
        validPlusButton.setEnabled(validPlusEnabled[currentIndex]);
        equalsButton.setEnabled(equalsEnabled[currentIndex]);
        validMinusButton.setEnabled(validMinusEnabled[currentIndex]);
        totalButton.setEnabled(totalEnabled[currentIndex]);
        actionButton.setEnabled(actionEnabled[currentIndex]);
        digit0Button.setEnabled(zeroEnabled[currentIndex]);
        digit1Button.setEnabled(digitsEnabled[currentIndex]);
        digit2Button.setEnabled(digitsEnabled[currentIndex]);
        digit3Button.setEnabled(digitsEnabled[currentIndex]);
        digit4Button.setEnabled(digitsEnabled[currentIndex]);
        digit5Button.setEnabled(digitsEnabled[currentIndex]);
        digit6Button.setEnabled(digitsEnabled[currentIndex]);
        digit7Button.setEnabled(digitsEnabled[currentIndex]);
        digit8Button.setEnabled(digitsEnabled[currentIndex]);
        digit9Button.setEnabled(digitsEnabled[currentIndex]);
        pointButton.setEnabled(pointEnabled[currentIndex]);
    }

    // stores the chosen currency as the default one
    void saveDefaultCurrency() {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // The assignment also updates AppSettings.defaultCurrency before it is stored.
        // commit() writes synchronously.
        editor.putString("defaultCurrency", AppSettings.defaultCurrency = defaultCurrency);
        editor.commit();
    }

    String datesMd5() {
        return md5Hex(AppSettings.variablesDates);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                String labelEntry = "", totalLabel, operation = "";
                String lineLabel, formula;
                addPartialTotal("", false);
                quoteStartIndex = history.size() - 1;
                String[] value = data.getStringExtra("Result").split("\u00b5");
                AppSettings.parseTotals(data.getStringExtra("libelleSaisieAuto"));
                AppSettings.taxPercent = data.getStringExtra("pourcenTva");
                AppSettings.saveLibelles(context);
                // labels and kind of total depending on discount and tax
                if (value[2].equals("")) {
                    if (value[0].equals("") & value[1].equals("")) {
                        totalLabel = AppSettings.totalNoDiscountNoTaxLabel;
                        operation = "";
                    } else {
                        totalLabel = AppSettings.totalBeforeDiscountNoTax;
                        labelEntry = AppSettings.totalAfterDiscountNoTax;
                        operation = "R";
                    }
                } else {
                    if (value[0].equals("") & value[1].equals("")) {
                        totalLabel = AppSettings.totalNoDiscountWithTax;
                        operation = "T";
                    } else {
                        totalLabel = AppSettings.totalBeforeDiscountWithTax;
                        labelEntry = AppSettings.totalAfterDiscountWithTax;
                        operation = "RT";
                    }
                }
                // total label setting
                if (operation.equals(""))
                    if (!value[3].equals(""))
                        history.set(
                                history.size() - 1,
                                new CalcLine(history.get(history.size() - 1).id, history.get(history.size() - 1).stamp, totalLabel,
                                        history.get(history.size() - 1).detail, history.get(history.size() - 1).value,
                                        history.get(history.size() - 1).plusTotal, history.get(history.size() - 1).minusTotal,
                                        history.get(history.size() - 1).type, history.get(history.size() - 1).count,
                                        history.get(history.size() - 1).negated, history.get(history.size() - 1).plusCount,
                                        history.get(history.size() - 1).minusCount));
                    else
                        history.set(
                                history.size() - 1,
                                new CalcLine(history.get(history.size() - 1).id, history.get(history.size() - 1).stamp, totalLabel,
                                        history.get(history.size() - 1).detail, history.get(history.size() - 1).value,
                                        history.get(history.size() - 1).plusTotal, history.get(history.size() - 1).minusTotal, "MT",
                                        history.get(history.size() - 1).count, history.get(history.size() - 1).negated,
                                        history.get(history.size() - 1).plusCount, history.get(history.size() - 1).minusCount));
                else {
                    renameEntry(history.size() - 1, totalLabel);
                    // Discount for percentage
                    if (!value[1].equals("")) {
                        lineLabel = AppSettings.discountPercent.replace("%", value[1].replace(".",
                                AppSettings.decimalSeparator)
                                + "%");
                        formula = history.get(history.size() - 1).id + " * " + value[1].replace(".", AppSettings.decimalSeparator)
                                + "%";
                        BigDecimal montant = history.get(history.size() - 1).value.multiply(new BigDecimal(value[1]))
                                .divide(new BigDecimal("100.0")).setScale(AppSettings.decimalPref.length() - 1,
                                        RoundingMode.HALF_EVEN);
                        history.add(new CalcLine(idGenerator.nextId(), String.valueOf(System.currentTimeMillis()),
                                lineLabel, localizeNumber(formula), montant, zero, zero, "M+", 0, "1", 0, 0));
                        applyMemoryOps(context, history, history.size() - 1, true, "");
                        invalidateOptionsMenu();
                    }
                    // Discount for amount
                    if (!value[0].equals("")) {
                        history.add(new CalcLine(idGenerator.nextId(), String.valueOf(System.currentTimeMillis()),
                                AppSettings.discountAmount,
                                localizeNumber("-" + value[0].replace(".", AppSettings.decimalSeparator)),
                                new BigDecimal(value[0]).multiply(new BigDecimal("-1")), zero, zero, "M+", 0, "0", 0, 0));
                        applyMemoryOps(context, history, history.size() - 1, true, "");
                        invalidateOptionsMenu();
                    }
                    // amount without taxes display
                    if (operation.equals("RT"))
                        addPartialTotal(labelEntry, false);
                    // Tax Rate
                    if (!value[2].equals("")) {
                        lineLabel = AppSettings.taxLabel.replace("%", value[2].replace(".",
                                AppSettings.decimalSeparator)
                                + "%");
                        BigDecimal montant;
                        if (new BigDecimal(value[4]).compareTo(BigDecimal.ZERO) != 0) {
                            if (new BigDecimal(value[4]).compareTo(BigDecimal.ZERO) == -1)
                                formula = history.get(history.size() - 1).id + " * "
                                        + value[2].replace(".", AppSettings.decimalSeparator) + "% - "
                                        + value[4].replace(".", AppSettings.decimalSeparator).replace("-", "");
                            else
                                formula = history.get(history.size() - 1).id + " * "
                                        + value[2].replace(".", AppSettings.decimalSeparator) + "% + "
                                        + value[4].replace(".", AppSettings.decimalSeparator);
                            montant = history
                                    .get(history.size() - 1).value
                                    .multiply(new BigDecimal(value[2])).divide(new BigDecimal("100.0")).add(new BigDecimal(value[4]))
                                    .setScale(AppSettings.decimalPref.length() - 1, RoundingMode.HALF_EVEN);
                        } else {
                            formula = history.get(history.size() - 1).id + " * "
                                    + value[2].replace(".", AppSettings.decimalSeparator) + "%";
                            montant = history.get(history.size() - 1).value.multiply(new BigDecimal(value[2]))
                                    .divide(new BigDecimal("100.0")).setScale(AppSettings.decimalPref.length() - 1, RoundingMode.HALF_EVEN);
                        }
                        history.add(new CalcLine(idGenerator.nextId(), String.valueOf(System.currentTimeMillis()),
                                lineLabel, localizeNumber(formula), montant, zero, zero, "M+", 0, "0", 0, 0));
                    }
                    // amount with taxes display
                    if (!value[3].equals(""))
                        addPartialTotal(AppSettings.totalWithTaxLabel, false);
                }
                // Paid
                if (!value[3].equals("")) {
                    history.add(new CalcLine(idGenerator.nextId(), String.valueOf(System.currentTimeMillis()),
                            AppSettings.paidLabel, localizeNumber(value[3]), new BigDecimal(value[3]), zero, zero, "M-", 0, "0", 0, 0));
                    commitInput(AppSettings.amountDueLabel, false);
                } else if (!operation.equals(""))
                    commitInput(AppSettings.totalWithTaxLabel, false);
                applyMemoryOps(context, history, 0, false, "");
                scrollToEntry(history.size() - 1, 0, false, "", 1, true);
                quoteEndIndex = history.size() - 1;
                pushUndoState(history.size() - 1, 1);
            } else {
                quoteStartIndex = 0;
                quoteEndIndex = 0;
            }
        } else if (requestCode == 1) {
            // Validated completion
            if (resultCode == Activity.RESULT_OK) {
                AppSettings.parseParametres(data.getStringExtra("parametresDevis"));
                AppSettings.saveParametres(context);
                AppSettings.parseVariables(data.getStringExtra("variablesDevis"));
                AppSettings.saveVariables(context);
            }
        } else if (requestCode == 2) {
            refreshView();
            applyMemoryOps(context, history, 0, true, "");
            invalidateOptionsMenu();
        }
    }

    private static final long DOUBLE_PRESS_MS = 2000L;
    private boolean[] keyFlags;
    private boolean[] entryFlags;
    private boolean[] resultFlags;
    private Button buttonM;
    private Button deleteButton;
    private int editMode4;
    private boolean win;
    private int previousItemCount;
    private int previousVisibleCount;

    class SwipeListener extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {

            try {
                // diffY is the signed vertical travel. For example, from y=300
                // to y=450 it is 150, which is past the 120 px minimum, and being positive
                // (downward) it shows the previous operation if the vertical speed exceeds 200
                // px/s.
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();

                e1.getY();
                e2.getY();

                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if ((Math.abs(diffX) > SWIPE_MIN_DISTANCE)
                            && (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)) {
                        if (diffX > 0) {
                            // Swipe right
                        } else {
                            // Swipe left
                        }
                    }

                } else {
                    if ((Math.abs(diffY) > SWIPE_MIN_DISTANCE)
                            && (Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY)) {
                        if (diffY > 0) {
                            showPreviousOperation();
                        } else {
                            showNextOperation();
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    @Override
    public void onClick(View view) {
        // Tags are compared by reference, as set on the entry field and the list background
        if ((view.getTag() != "saisie") & (view.getTag() != "fondliste")) {
            handleClick(view);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        refreshView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Calc.instance = this;

        setContentView(!AppSettings.listRightAligned ? R.layout.calculette : R.layout.calculettegaucher);

        this.detector = new GestureDetector(this, new SwipeListener());

        // We set the on touch listener
        this.listTouchListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return Calc.this.detector.onTouchEvent(event);
            }
        };

        LinearLayout lineaire = findViewById(R.id.linearLayout6);
        try {
            // Forces the overflow menu even on devices with a menu key
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }

        //Properties of the application are loaded
        this.dataStore.loadPreferences();

        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // simCountry receives the SIM country code, which is empty when none is available.
        this.simCountry = tm.getSimCountryIso();

        //Top display (action Bar)
        this.actionBar = this.getActionBar();
        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#006400"));
        this.actionBar.setBackgroundDrawable(colorDrawable);
        this.actionBar.setDisplayShowTitleEnabled(false);
        this.actionBar.setDisplayShowHomeEnabled(false);

        this.totalButton = findViewById(R.id.buttonTot);
        this.totalButton.clearFocus();

        // Buttons without caps
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
        } else {
            this.totalButton.setAllCaps(false);
        }

        // Long Click + listener on the total button
        this.totalButton.setOnLongClickListener(totalLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                boolean hasTotal = false;
                for (CalcLine element : Calc.this.history) {
                    hasTotal = element.type.equals("MT");
                    if (hasTotal | element.type.equals("MP")) {
                        hasTotal = true;
                        break;
                    }
                }
                if (!hasTotal) {
                    vibrateIfEnabled();

                    openTaxDialog();

                }
                Calc.this.totalButton.setPressed(false);
                return true;
            }
        });

        this.multiplyButton = findViewById(R.id.buttonMult);
        this.multiplyButton.clearFocus();

        // Buttons without caps
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
        } else {
            this.multiplyButton.setAllCaps(false);
        }
        // LongClick + listener on X button
        this.multiplyButton.setOnLongClickListener(multLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // While operators are disabled at currentIndex, returning false leaves the press
                // to the normal click handling.
                if (Calc.this.operatorsEnabled[Calc.this.currentIndex]) {
                    vibrateIfEnabled();

                    // a long press on multiply is the power key
                    onButtonPressed(R.id.buttonBackAlt);
                    Calc.this.multiplyButton.setPressed(false);
                    return true;

                }
                return false;
            }
        });

        ViewTreeObserver vto = (findViewById(R.id.buttonC)).getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                View buttonC = findViewById(R.id.buttonC);
                Calc.this.baseTextSize = (int) (buttonC.getMeasuredHeight() / 2.5f);
                applyTextSize();

                return true;
            }
        });

        this.clearButton = findViewById(R.id.buttonC);
        // Buttons without caps
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
        } else {
            this.clearButton.setAllCaps(false);
        }
        this.clearButton.clearFocus();
        // Long click + listener on C button
        this.clearButton.setOnLongClickListener(clearLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Calc.this.editing = false;
                Calc.this.win = false;

                vibrateIfEnabled();

                // Clear all
                if (Calc.this.fullExpression.length() == 0 | Calc.display.getText().toString().equals("")) {
                    if (Calc.this.insertIndex != -1) {
                        Calc.this.history.remove(Calc.this.insertIndex);
                        Calc.this.scrollToEntry(Calc.this.insertIndex, 0, false, "", 1, false);
                        Calc.this.insertIndex = -1;

                    } else if (Calc.this.editIndex != -1) {
                        Calc.this.scrollToEntry(Calc.this.editIndex, 0, false, "", 1, false);
                        Calc.this.editIndex = -1;
                        Calc.this.editState = -1;
                    } else {
                        // Delete the whole list
                        if (AppSettings.askConfirmation) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(Calc.this, AlertDialog.THEME_HOLO_LIGHT);
                            dialog.setTitle(R.string.delete_alert);
                            dialog.setMessage(Calc.this.getString(R.string.areYouSureDeleteAllRows_alert) + " (" + Calc.this.history.size() + ")");
                            dialog.setIcon(android.R.drawable.ic_delete);
                            dialog.setCancelable(false);
                            dialog.setPositiveButton(R.string.yes_alert, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dlg, int which) {
                                    Calc.this.clearHistory(false);
                                    Calc.this.quoteStartIndex = 0;
                                    Calc.this.quoteEndIndex = 0;
                                    Calc.this.pushUndoState(0, 99);
                                }
                            });

                            dialog.setNegativeButton(R.string.no_alert, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            });
                            final AlertDialog alert = dialog.create();
                            alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                                    if (AppSettings.undoWithVolume && keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                                        alert.dismiss();
                                        return true;
                                    }
                                    return false;
                                }
                            });
                            alert.show();

                        } else {
                            Calc.this.clearHistory(false);
                            Calc.this.quoteStartIndex = 0;
                            Calc.this.quoteEndIndex = 0;
                            Calc.this.pushUndoState(0, 99);
                        }
                    }
                }

                if ((Calc.this.insertIndex != -1) & Calc.display.getText().toString().equals("")) {
                    Calc.this.scrollToEntry(Calc.this.insertIndex, 0, false, "", 1, false);
                    Calc.this.history.remove(Calc.this.insertIndex);
                    Calc.this.insertIndex = -1;

                } else {
                    Calc.this.editIndex = -1;
                    Calc.this.fullExpression.delete(0, Calc.this.fullExpression.length());
                    Calc.display.setText(AppSettings.decimalZeros);
                    Calc.this.resetDisplay();
                    Calc.this.animateButtonPress(Calc.display);
                }
                Calc.this.invalidateOptionsMenu();

                Calc.this.clearButton.setPressed(false);
                return true;
            }
        });

        this.resetDisplay();

        this.listView = this.findViewById(R.id.list);

        this.listView.setDivider(AppSettings.themeBackground);
        this.listView.setDividerHeight(1);
        this.listView.setBackgroundColor(AppSettings.colorBlack);

        // Layout observer animating the list when items are added or removed
        this.listView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        Calc.this.listView.setOnTouchListener(listTouchListener);

                        Calc.this.previousItemCount = Calc.this.itemCount;
                        Calc.this.previousVisibleCount = Calc.this.childCount;

                        Calc.this.itemCount = Calc.this.listView.getCount();
                        Calc.this.childCount = Calc.this.listView.getChildCount();

                        if (Calc.this.animateAddPending) {

                            if (Calc.this.itemCount != Calc.this.childCount) {
                                Animation animationList = AnimationUtils.loadAnimation(Calc.this.context, R.anim.liste);
                                Calc.this.listView.startAnimation(animationList);
                            }

                            Calc.this.animateAddPending = false;
                        }
                        if (Calc.this.animateRemovePending) {

                            if (Calc.this.previousItemCount != Calc.this.previousVisibleCount) {
                                Animation animationListUp = AnimationUtils.loadAnimation(Calc.this.context, R.anim.liste_sup);
                                Calc.this.listView.startAnimation(animationListUp);
                            }
                            Calc.this.animateRemovePending = false;
                        }
                    }
                });

        //Calculation list : long Click listener
        this.listView.setOnItemLongClickListener(itemLongClickListener = new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long id) {
                showLineContextMenu(position);

                return true;
            }
        });

        //Calculation list : resume calculation on click
        this.listView.setOnItemClickListener(itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                onEntrySelected(position);
            }
        });

        // When the selected item changes, the row is selected unless the flag skips it once
        this.listView.setOnItemSelectedListener(itemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View view, final int position, long arg3) {

                // skipNextSelection suppresses exactly one selection callback and is then reset.
                if (!Calc.this.skipNextSelection) {
                    selectRow(position);
                }
                Calc.this.skipNextSelection = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        //load previous calculations on the on create beginning
        if (savedInstanceState != null | !AppSettings.savedFormulas.equals("")) {
            this.dataStore.loadPreferences();

            this.undoStates = this.idGenerator.parseUndoStates(AppSettings.savedUndoCalcList);

            this.calculationId = AppSettings.savedCalcId;
            this.title = AppSettings.savedCalcTitle;
            this.documentTitle = AppSettings.savedCalcPrefs;
            parseDocumentSettings();
            this.extraStr5 = AppSettings.savedString5;
            this.extraStr4 = AppSettings.savedString4;
            this.preferencesInProgress = AppSettings.savedPreferencesInProgress;
            this.md5AllNoDates = AppSettings.savedMd5NoDatesBefore;
            this.md5All = AppSettings.savedMd5AllBefore;
            this.md5Variables = AppSettings.savedMd5VariablesBefore;
            this.md5Dates = AppSettings.savedMd5DatesBefore;
            this.isNew = AppSettings.savedNewCalc;
            this.undoPosition = AppSettings.savedLineNumber;
            this.undoActive = AppSettings.savedUndoActive;
            this.redoActive = AppSettings.savedRedoActive;
            this.lastIndex = AppSettings.savedSelectedLine;
            this.keypadState = AppSettings.savedKeypadVisible;
            this.listPosition = AppSettings.savedFormulaListPos;
            this.history = this.idGenerator.parseLines(AppSettings.savedFormulas);

            applyMemoryOps(Calc.this.context, Calc.this.history, 0, true, "");

            this.invalidateOptionsMenu();

            //Calculation position
            refreshAdapter(lastIndex, "", 1, true);

            //Highlight of the last calculation
            this.selectedRow = this.lastIndex;
            this.listView.setSelection(this.selectedRow - 1);

            //Display
            Calc.display.setText(AppSettings.decimalZeros);
            this.resetDisplay();

            //Keypad: the layout starts with the panel hidden, so a saved visible keypad slides back in
            if (this.keypadState == 1) {
                toggleDisplay(2, this.lastIndex);
            }

            AppSettings.savedFormulas = "";
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putString("savedFormules", AppSettings.savedFormulas);
            editor.commit();

        } else {
            this.isNew = false;
            this.loadFormula();
        }

        final DefAnalytics application = (DefAnalytics) getApplication();
        com.google.android.gms.analytics.Tracker tracker = application.getTracker(DefAnalytics.TrackerId.APP_TRACKER);
        tracker.enableAdvertisingIdCollection(true);
        tracker.setScreenName("Calc");
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        String result = "";
        final NetworkUtils veriCo = new NetworkUtils();
        final boolean connected = veriCo.isConnected(this.context);

        Dialog dialogResult = null;
        if (!connected) {
            result = getString(R.string.canRecheck_license);
            dialogResult = new AlertDialog.Builder(this).setTitle(getString(R.string.unlicensed_dialog_title)).setMessage(result).setPositiveButton(getString(R.string.buy_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + getPackageName()));

                    Calc.this.startActivity(marketIntent);

                    Calc.this.clearSavedFormulas();

                }
            }).setNegativeButton(getString(R.string.quit_menu), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    Calc.this.clearSavedFormulas();
                }
            }).setNeutralButton(getString(R.string.recheck_license), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).setCancelable(false).setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
                    Calc.this.clearSavedFormulas();
                    return true;
                }
            }).create();

        } else {
            result = getString(R.string.unlicensed_dialog_body) + " - (" + AppSettings.unusedCounter + ")";
            dialogResult = new AlertDialog.Builder(this).setTitle(getString(R.string.unlicensed_dialog_title)).setMessage(result).setPositiveButton(getString(R.string.buy_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + getPackageName()));

                    Calc.this.startActivity(marketIntent);

                    Calc.this.clearSavedFormulas();

                }
            }).setNegativeButton(getString(R.string.quit_menu), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    Calc.this.clearSavedFormulas();
                }
            }).setCancelable(false).setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
                    Calc.this.clearSavedFormulas();
                    return true;
                }
            }).create();
        }

        return dialogResult;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu, menu);

        //If no calculation then we can't publish and we cant make more
        MenuItem item = null;
        if (this.history.size() == 0) {
            item = menu.findItem(R.id.what);
            item.setVisible(false);
            item = menu.findItem(R.id.nouv);
            if (this.isNew) {
                item.setVisible(false);
            } else {
                item.setVisible(true);
            }
        } else {
            item = menu.getItem(3);
            item.setVisible(true);
        }

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        toneGenerator.release();

        if (this.adView != null) {
            this.adView.destroy();
        }

        //Stop license service

        if (this.licenseChecker != null) {
            Log.i("License", "distroy checker");
            this.licenseChecker.a();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK | keyCode == KeyEvent.KEYCODE_MENU) {

            // Back or menu cancels the current edit
            if ((this.busy) | (this.insertIndex != -1) | (this.editIndex != -1) | (this.clearButton.getText().toString().equals("C") & (this.keypadState == 1))) {
                this.removeCurrent();

                return true;

            } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                return false;
            } // When back button is pressed in the main layout then we leave the application or we load a formula on edit mode
            else {
                if (this.keypadState == 1) {

                    //Alert dialogue before leaving
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
                    dialog.setTitle("Calc'1 - free : " + Debut.getVersionName(context));
                    this.onLeave(dialog);

                } else {
                    if (this.history.size() > 0) {
                        this.onEntrySelected(this.history.size() - 1);
                    } else {
                        finishWithResult(this.autoSave, false);
                    }
                }

                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

            if (AppSettings.undoWithVolume) {
                if (this.busy | (this.insertIndex != -1) | (this.editIndex != -1)) {
                    return true;
                }
                if (this.redoActive) {
                    if (System.currentTimeMillis() - this.lastButtonTime >= DOUBLE_PRESS_MS) {
                        this.goForward();
                    } else {
                        this.onKeyPressed();
                        this.resetDisplay();
                    }
                } else {
                    this.onKeyPressed();
                }
                return true;
            } else {
                return false;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (AppSettings.undoWithVolume) {
                if (this.busy | (this.insertIndex != -1) | (this.editIndex != -1) | (this.clearButton.getText().toString().equals("C"))) {
                    if (this.clearButton.isEnabled()) {
                        this.clearButton.performClick();
                    }

                    return true;
                }
                if (this.undoActive) {
                    if (System.currentTimeMillis() - this.lastButtonTime >= DOUBLE_PRESS_MS) {
                        this.undo();
                    } else {
                        this.onKeyPressed();
                        this.resetDisplay();
                    }
                } else {
                    this.onKeyPressed();
                }
                return true;
            } else {
                return false;
            }

        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (NoSuchMethodException e) {
                    Log.e("IconsOverflow", "onMenuOpened", e);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

	private long lastUndoTime;
	private Button switchClavierButton;

	private int lastAction;

	private int tmpChrono;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// While an operation is in progress (busy, or insertIndex or editIndex not -1), any menu item
		// cancels that operation instead of running its own action.
		if((busy | insertIndex != -1 | editIndex != -1)){
					
			removeCurrent();
			
			return true;
			
		}
		
        AlertDialog.Builder builder = new AlertDialog.Builder(Calc.this,AlertDialog.THEME_HOLO_LIGHT);
		
	    builder.setTitle("Calc'1 - free : " + Debut.getVersionName(context));
		
	    builder.setIcon(android.R.drawable.btn_star_big_off);
	    
	    if(item.getItemId() == R.id.what) {
			
			Toast toast = Toast.makeText(Calc.this, title, Toast.LENGTH_LONG);
			
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			
			toast.show();
			
			return true;
			
		}

		else if(item.getItemId() == R.id.preferences) {

			// Dernier résultat en formulaire
			entryText = fullExpression.toString();
			// Strips the trailing zeros of a fraction and a trailing decimal separator, e.g. "12.50"
			// becomes "12.5" and "3.00" becomes "3" while "100" stays. fullExpression is rewritten
			// with the trimmed text.
			entryText = entryText.replaceAll("(" + Pattern.quote(AppSettings.decimalSeparator) + "\\d*?)0+$", "$1")
					.replaceAll(Pattern.quote(AppSettings.decimalSeparator) + "$", "");
			fullExpression.delete(0, fullExpression.length());
			fullExpression.append(entryText);

			entryText = entryText.replace(AppSettings.groupingSeparator, "m");
			entryText = entryText.replace(AppSettings.decimalSeparator, "d");

			boolean ttPointe = false;
			String ttPointePar = "";

			for (CalcLine oldCalc : history) {
				if (oldCalc.detail.contains("oat")) {
					ttPointe = true;
					ttPointePar = oldCalc.id;
					break;
				}
			}

			Intent intent = new Intent(Calc.this, Preference.class);

			intent.putExtra("ttPointe", ttPointe);

			intent.putExtra("ttPointePar", ttPointePar);

			preferencesInProgress = true;

			startActivityForResult(intent, 2);

			return true;

		}
		
		else if(item.getItemId() == R.id.nbDec0) {
			
			setDecimalPlaces(0);
			
			return true;
			
		}

		else if(item.getItemId() == R.id.nbDec1) {
			
			setDecimalPlaces(1);
			
			return true;
			
		}

		else if(item.getItemId() == R.id.nbDec2) {
			
			setDecimalPlaces(2);
			
			return true;
			
		}

		else if(item.getItemId() == R.id.nbDec3) {
			
			setDecimalPlaces(3);
			
			return true;
			
		}

		else if(item.getItemId() == R.id.nbDec4) {
			
			setDecimalPlaces(4);
			
			return true;
			
		}
		
		else if(item.getItemId() == R.id.nbDec5) {
			
			setDecimalPlaces(5);
			
			return true;
			
		}
		
		else if(item.getItemId() == R.id.nbDec6) {
			
			setDecimalPlaces(6);
			
			return true;
			
		}
		
		else if (item.getItemId() == R.id.help) {

		    FileManager fileManager = new FileManager(context);
		    
		    String whatsNew = fileManager.readRawResource(R.raw.string_quoideneuf).replace("\u00b501", getString(R.string.questionnaireLink_menu) + "free" + " : " + Debut.getVersionName(context) + " - " +simCountry);
		    
		    String helpUs = fileManager.readRawResource(R.raw.string_aideznous).replace("\u00b501", getString(R.string.questionnaireLink_menu) + "free" + " : " + Debut.getVersionName(context) + " - " +simCountry);
		    
		    String versionHistory = fileManager.readRawResource(R.raw.string_histovers).replace("\u00b501", getString(R.string.questionnaireLink_menu) + "free" + " : " + Debut.getVersionName(context) + " - " +simCountry);
			
		    String helpMessage = (whatsNew + fileManager.readRawResource(R.raw.string_aidevideo) + fileManager.readRawResource(R.raw.string_aidecalc) + helpUs + versionHistory).substring(32);
		    
			final AlertDialog dialog = DialogHelper.buildHtmlDialog(Calc.this, android.R.drawable.ic_menu_help, "Calc'1 - free : " + Debut.getVersionName(context),
					helpMessage.replaceAll("(?:\n)", "<br>"));

			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dl, int keyCode, KeyEvent event) {
					if (AppSettings.undoWithVolume) {
						if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
							dialog.dismiss();

							return true;

						} else {

							return false;

						}

					} else {

						return false;

					}

				}
			});
			
			dialog.show();
			
			return true;

		}

		else if(item.getItemId() == R.id.commentaireDb) {
			
		    Intent i = new Intent(Intent.ACTION_VIEW,
		    
		    Uri.parse("market://details?id=" + getPackageName()));
		    
		    startActivity(i);
		    
			return false;
			
		}
		
		else if(item.getItemId() == R.id.enquete) {
			
		    Intent i = new Intent(Intent.ACTION_VIEW,
		    
		    Uri.parse(getString(R.string.questionnaireLink_menu) + "free" + " : " + Debut.getVersionName(context) + " - " +simCountry));
		    
		    startActivity(i);
		    
			return false;
			
		}
		
		else if(item.getItemId() == R.id.suggestionDb) {
			
		    Intent i = new Intent(Intent.ACTION_SENDTO);
		    i.setData(Uri.parse(("mailto:support@calc.example?subject=Calc'1 - free : " + Debut.getVersionName(context)).replace(" ", "%20")));
		    Intent chooser = Intent.createChooser(i,getString(R.string.write_title));
		    
		    startActivity(chooser);
		    
			return false;
			
		}
		
		else if(item.getItemId() == R.id.partagerDb) {
			
		    Intent share = new Intent(Intent.ACTION_SEND);
		    share.setType("text/plain");
		    share.putExtra(Intent.EXTRA_TEXT,"https://market.android.com/details?id=com.melsatro.calc1.free&feature=featured-apps#?t=W251bGwsMSwyLDIwMywiY29tLmhlYWx0aHRhcC51c2VyaHRleHByZXNzIl0.");
		    Intent chooser = Intent.createChooser(share,getString(R.string.shareWith_message));

		    startActivity(chooser);
		    
			return false;
			
		}
		
		else if (item.getItemId() == R.id.nouv) {
			
			// On an empty history, nothing is saved; only isNew is set.
			if (history.size() != 0) {

				if (isNew) {
					
					autoBackup(idGenerator.nextId(), 2);
									
					clearHistory(true);
					
					title = getString(R.string.newCalc_menu);
					
				} else {
					
					if (extraStr5.equals("")
							| extraStr5
									.equals("Ne pas effacer: Tip calculation")
							| AppSettings.inAppPurchasesList.contains("edit_calculus")
							| (AppSettings.inAppPurchasesList.contains("export_excel") & extraStr5
									.equals("Import"))) {
						
						saveBeforeAction(builder, "new");
						
					} else {
						
						saveCurrentLine();
						
						clearHistory(true);
						
					}
					
				}
				
			} else {
				
				isNew = true;
				
			}
			
			toggleDisplay(1, 0);
			
			refreshView();
			
			return true;
			
		}

		else if(item.getItemId() == R.id.open) {
			
			// A | (!A & H) reduces to A | H, so this opens at once only when isNew is
			// false and the salted hash of the history differs from md5All. Otherwise it opens
			// when at least 2000 ms have passed since lastUndoTime, or when toastIfDue returns true.
			// Because of ||, toastIfDue runs only when both earlier tests fail.
			if (!(isNew | (!isNew & md5All.equals(saltedHash(idGenerator.toFormulas(history)))))
					|| lastUndoTime + 2000 <= System.currentTimeMillis()
					|| toastIfDue(getString(R.string.pressAgain_toast))) {
				
				onLeave(builder);
				
			}
			
			return true;
			
		}

		else if(item.getItemId() == R.id.send) {
			
	    	// The quote screen needs mounted external storage.
	    	if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
	    	{

				// Rien n'est fait

				Toast.makeText(Calc.this,
						getString(R.string.opeCanceled_mail), Toast.LENGTH_SHORT)
						.show();

	    	}
			
			else {
				
			    Intent intent = new Intent(Calc.this, DevisActivity.class);
			    
			    intent.putExtra("formules", idGenerator.toFormulas(history));
			    
				intent.putExtra("todevise", targetCurrency);
				
				intent.putExtra("fromdevise", defaultCurrency);
				
				intent.putExtra("taux", exchangeRate.floatValue());
			    
			    startActivityForResult(intent, 1);
			    
			}
			
			return true;
			
		}
		
		else if(item.getItemId() == R.id.zoom1) {
			
			setZoomLevel(-4);
			
			return true;
			
		}
		
		else if(item.getItemId() == R.id.zoom2) {
			
			setZoomLevel(-2);
			
			return true;
			
		}
		
		else if(item.getItemId() == R.id.zoom3) {
			
			setZoomLevel(0);
			
			return true;
			
		}
		
		else if(item.getItemId() == R.id.zoom4) {
			
			setZoomLevel(2);
			
			return true;
			
		}
		
		else if(item.getItemId() == R.id.zoom5) {
			
			setZoomLevel(4);
			
			return true;
			
		}
		
		else if(item.getItemId() == R.id.zoom6) {
			
			setZoomLevel(6);
			
			return true;
			
		}
		
		else if(item.getItemId() == R.id.zoom7) {
			
			setZoomLevel(8);
			
			return true;
			
		}
		
		else if(item.getItemId() == R.id.zoom8) {
			
			setZoomLevel(10);
			
			return true;
			
		}
		
		else if(item.getItemId() == R.id.zoom9) {
			
			setZoomLevel(12);
			
			return false;
			
		} 
		
		else if(item.getItemId() == R.id.totGen) {
			
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Calc.this).edit();

			AppSettings.showOverallTotal = !AppSettings.showOverallTotal;
			
			editor.putBoolean("overAllTotal", AppSettings.showOverallTotal);

			editor.commit();
			
			addOverallTotal(context, history, "");
			
			invalidateOptionsMenu();
			
			adapter.notifyDataSetChanged();
			
			listView.setSelection(history.size());
			
			display.setText(AppSettings.decimalZeros);
			
			resetDisplay();
			
			return false;
			
		}

		else if(item.getItemId() == R.id.quit) {
			
			boolean intoQuit = true;
			
			if (history.size() != 0){
				
				if (isNew) {
					
					autoBackup(idGenerator.nextId(), 1);
					
				} else {
				
				    if (extraStr5.equals("") 
				      | extraStr5.equals("Ne pas effacer: Tip calculation")
				      | AppSettings.inAppPurchasesList.contains("edit_calculus") 
				      | (AppSettings.inAppPurchasesList.contains("export_excel") & extraStr5.equals("Import"))){
				    	
						saveBeforeAction(builder, "quit");
						
						intoQuit = false;
						
					} else {
						
						saveCurrentLine();
						
						clearHistory(true);
						
					}
					
				}
				
			}
			
			if (intoQuit){
			
				finishWithResult(autoSave, true);
				
			}
			
			return true;
			
		}
		
		else if(item.getItemId() == R.id.theme) {
			
			AppSettings.updatesAvailable = true;
			
			if (AppSettings.startTheme == 0) {
				
				AppSettings.startTheme = 1;

				setTheme(R.style.Theme_Calc_white);
				
			} else {
				
				AppSettings.startTheme = 0;

				setTheme(R.style.Theme_Calc);
				
			}
			
			recreate();
			
            PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
            
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Calc.this).edit();
            
	        editor.putInt("themeDebut", AppSettings.startTheme);
	        
	        editor.commit();
			
			return false;
			
		}
		
		else if(item.getItemId() == R.id.undo) {
			
			lastUndoTime = System.currentTimeMillis();
			
			undo();

			return false;
			
		}

		else if(item.getItemId() == R.id.redo) {
			
			goForward();
			
			return false;
			
		}
		
		else if(item.getItemId() == R.id.exit) {
			
			removeCurrent();
			
		}
		
		return false;
		
	}

	@Override
	public void onPause() {
		
		super.onPause();
		
		restoreAudio();
		
		if (adView != null) {
			adView.pause();
		}
		
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		menu.findItem(R.id.what).setTitle(title);

		// Item i is checked when zoomLevel equals (i - 2) * 2: item 0 is -4, item 4 is 4, item 8
		// is 12.
		for (int i = 0; i < 9; i++) {

			menu.findItem(R.id.zoom).getSubMenu().getItem(i)
					.setChecked(AppSettings.zoomLevel == ((i - 2) * 2));

		}

		// All seven decimal items are unchecked first, so at most one ends up checked. If
		// decimalPref matches no case, none is.
		menu.findItem(R.id.nbDec).getSubMenu().getItem(0).setChecked(false);

		menu.findItem(R.id.nbDec).getSubMenu().getItem(1).setChecked(false);

		menu.findItem(R.id.nbDec).getSubMenu().getItem(2).setChecked(false);

		menu.findItem(R.id.nbDec).getSubMenu().getItem(3).setChecked(false);

		menu.findItem(R.id.nbDec).getSubMenu().getItem(4).setChecked(false);

		menu.findItem(R.id.nbDec).getSubMenu().getItem(5).setChecked(false);

		menu.findItem(R.id.nbDec).getSubMenu().getItem(6).setChecked(false);

		switch (AppSettings.decimalPref) {

		case ".":

			menu.findItem(R.id.nbDec).getSubMenu().getItem(0).setChecked(true);

			break;

		case ".0":

			menu.findItem(R.id.nbDec).getSubMenu().getItem(1).setChecked(true);

			break;

		case ".00":

			menu.findItem(R.id.nbDec).getSubMenu().getItem(2).setChecked(true);

			break;

		case ".000":

			menu.findItem(R.id.nbDec).getSubMenu().getItem(3).setChecked(true);

			break;

		case ".0000":

			menu.findItem(R.id.nbDec).getSubMenu().getItem(4).setChecked(true);

			break;

		case ".00000":

			menu.findItem(R.id.nbDec).getSubMenu().getItem(5).setChecked(true);

			break;

		case ".000000":

			menu.findItem(R.id.nbDec).getSubMenu().getItem(6).setChecked(true);

			break;

		}

		if (!busy & insertIndex == -1
				& editIndex == -1
				& (!clearButton.getText().toString().equals("C") | (clearButton
						.getText().toString().equals("C") & tmpChrono == 0))) {
			
			actionBar.setDisplayShowCustomEnabled(false);
			
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#006400")));
			
			menu.setGroupVisible(R.id.allExceptExit, true);

			menu.findItem(R.id.exit).setVisible(false);
			
			if (history.size() == 0) {
				
				menu.findItem(R.id.what).setVisible(false);

				menu.findItem(R.id.send).setVisible(false);
				
				if (isNew)
					menu.findItem(R.id.nouv).setVisible(false);
				else
					menu.findItem(R.id.nouv).setVisible(true);
				
				menu.findItem(R.id.zoom).setVisible(false);

			} else {
				
				menu.findItem(R.id.send).setVisible(true);

				menu.findItem(R.id.zoom).setVisible(true);

			}
			
			if (mtCount > 1) {
				
				menu.findItem(R.id.totGen).setVisible(true);

				if (!AppSettings.showOverallTotal)

					menu.findItem(R.id.totGen).setIcon(
							R.drawable.ic_action_t_magenta);

				else {

					menu.findItem(R.id.totGen)
							.setIcon(R.drawable.ic_action_t_yellow);

					for (CalcLine oldCalc : history) {
						if (oldCalc.detail.contains("oat")) {

							menu.findItem(R.id.totGen).setVisible(false);

							break;

						}

					}

				}

			} else {

				menu.findItem(R.id.totGen).setVisible(false);
				
			}
			
			if (undoActive){
				
				menu.findItem(R.id.undo).setIcon(R.drawable.ic_action_undo_actif);
				
				menu.findItem(R.id.undo).setEnabled(true);

			} else {
				
				menu.findItem(R.id.undo).setEnabled(false);
				
			}
			
			if (redoActive){
				
				menu.findItem(R.id.redo).setIcon(R.drawable.ic_action_redo_actif);
				
				menu.findItem(R.id.redo).setEnabled(true);

			} else {
				
				menu.findItem(R.id.redo).setEnabled(false);
				
			}

		} else {

			actionBar.setDisplayShowCustomEnabled(true);
			
			LayoutInflater inflater = LayoutInflater.from(this);
			
			View vue = inflater.inflate(R.layout.titleview, null);
			
			// Astuce affichée à tour de rôle dans la barre de titre
			tipIndex++;
			
			if (tipIndex == 4) tipIndex =1;
			
			switch (tipIndex)
			{
			
				case 1:
						((TextView) vue.findViewById(R.id.title)).setText
						("\u263a : " + getText(R.string.backUndoRedo_help));
			
					break;
				
				case 2:
					((TextView) vue.findViewById(R.id.title)).setText
					("\u263a : " + getText(R.string.verticalSwipe_help));
				break;
			
				case 3:
					((TextView) vue.findViewById(R.id.title)).setText
					("\u263a : " + getText(R.string.seeNewSettings_help));
				break;	
				
			}
			
			getActionBar().setCustomView(vue);
			
			vue.setSelected(true);
			
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#B8860B"))); 

			menu.setGroupVisible(R.id.allExceptExit, false);

			menu.findItem(R.id.exit).setVisible(true);
		
		}
		
		menu.findItem(R.id.theme).setTitle(
				(AppSettings.startTheme == 0) ? getString(R.string.themeDbWhite_menu)
						: getString(R.string.themeDbBlack_menu));

		return super.onPrepareOptionsMenu(menu);

	}
		private int savedSystemVolume;
		private boolean[] boolFlags;
		
		@Override
		public  void onRestart() {
			super.onRestart();
		}

		@Override
		public void onRestoreInstanceState(Bundle savedInstanceState) {
			super.onRestoreInstanceState(savedInstanceState);
		}

		@Override
		public void onResume() {
			super.onResume();
			muteAudio();
			if (adView != null) {
				adView.resume();
			}
			preferencesInProgress = false;
		}

		@Override
		protected void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			savePreferences();
		}

		@Override
		public  void onStart() {
			super.onStart();
		}

		@Override
		public  void onStop() {
			super.onStop();
		}
		private Button buttonL;


		// Hash of the quote variables
		String variablesMd5() {
			return md5Hex(AppSettings.variablesString);
		}

		// Save calculation settings
		void saveCurrentLine() {
			autoSave = false;
			documentTitle = AppSettings.buildDevisSettings(defaultCurrency, targetCurrency, AppSettings.overallTotalTitle,
																quoteStartIndex, quoteEndIndex);
			ContentValues contentValues = new ContentValues();
			contentValues.put("str1", documentTitle);
			getContentResolver().update(Uri.withAppendedPath(
					CalculsColumns.CONTENT_URI, calculationId.toString()),
					contentValues, calculationId.toString(), null);
		}

		// Save last result
		void saveLastEntry() {
			final ContentValues contentValues = new ContentValues();

			final String lastType = history.get(history.size() - 1).type;
			contentValues.put("last_type", lastType);

			DecimalFormat format;
			BigDecimal bigValue;
			int scale;
			String filtered;
			if (lastType.equals("=")) {
				format = new DecimalFormat("@###,###,###,###,###", AppSettings.symbolsUs);
				bigValue = history.get(history.size() - 1).value;
				scale = 6;
			} else {
				format = AppSettings.decimalFormat;
				bigValue = history.get(history.size() - 1).value;
				scale = AppSettings.decimalPref.length() - 1;
			}
			filtered = format.format(
					bigValue
							.setScale(scale,
									RoundingMode.HALF_EVEN));
			contentValues.put("last_ligne", filtered);
			Debut.calculs.get(listPosition).lastLine = filtered;

			final String firstValue = history.get(history.size() - 1).label;
			contentValues.put("first_ligne", firstValue);
			Debut.calculs.get(listPosition).firstLine = firstValue;
			contentValues.put("first_type", "");
			contentValues.put("str4", "1");
			getContentResolver().update(
					Uri.withAppendedPath(CalculsColumns.CONTENT_URI,
							calculationId.toString()), contentValues,
					calculationId.toString(), null);
		}

		// Load previous operation
		public void showPreviousOperation() {
			// Runs only when not busy and keypadState is 1; the single | reads both fields, which has
			// no side effect.
			if (busy | keypadState != 1) {} else {
				toggleDisplay(2, lastIndex);
				display.setText(AppSettings.decimalZeros);
				resetDisplay();
				}
		}

		// Load next operation
		public void showNextOperation() {
			// Runs only when not busy and keypadState is 0.
			if (busy | keypadState != 0) {} else {
				toggleDisplay(2, lastIndex);
				display.setText(AppSettings.decimalZeros);
				resetDisplay();
			}
		}

		// Copy of the source line with the formula rebuilt from the entries
		CalcLine rebuildEditedLine() {
			// Every field is copied from the line at editState, not the last line; only the
			// formula is rebuilt from the current entries.
			final String formulaString = interleave(entryTexts, numberTokens);
			return new CalcLine(history.get(editState).id,
								  history.get(editState).stamp, history.get(editState).label,
								  normalizeNumber(formulaString), history.get(editState).value,
								  history.get(editState).plusTotal,
								  history.get(editState).minusTotal,
								  history.get(editState).type,
								  history.get(editState).count,
								  history.get(editState).negated,
								  history.get(editState).plusCount,
								  history.get(editState).minusCount);
		}

		// Load calculation from intent extras
		void loadFormula() {
			final Bundle extras = this.getIntent().getExtras();
			final String formulas = extras.getString("Formules");
			title = extras.getString("Titre");
			documentTitle = extras.getString("prefsCalcul");
			calculationId = extras.getInt("Id", 0);
			extraStr5 = extras.getString("str5");
			extraStr4 = extras.getString("str4");
			listPosition = extras.getInt("posDsListFormule", 0);
			
			if (!formulas.equals("New")) {

				// Get defaults settings
				parseDocumentSettings();

				SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
				final SharedPreferences.Editor prefsEditor = defaultSharedPreferences
						.edit();

				// While preferencesInProgress is set, the four settings in the document are not
				// copied into the preferences; onResume clears the flag.
				if (!preferencesInProgress) {
					Pattern pattern;
					Matcher matcher;
					// If overallTotal set
					pattern = Pattern.compile("overAllTotal;(.*?)\u00B5", Pattern.DOTALL);
					matcher = pattern.matcher(documentTitle);
					if (matcher.find()) {
						AppSettings.showOverallTotal = Boolean.valueOf(matcher.group(1));
					} else {
						AppSettings.showOverallTotal = false;
					}
					prefsEditor.putBoolean("overAllTotal", AppSettings.showOverallTotal);

					// If zoomLevel set
					pattern = Pattern.compile("zoomLevel;(.*?)\u00B5", Pattern.DOTALL);
					matcher = pattern.matcher(documentTitle);
					if (matcher.find()) {
						AppSettings.zoomLevel = Integer.valueOf(matcher.group(1));
					} else {
						AppSettings.zoomLevel = 0;
					}
					prefsEditor.putString("zoomLevel", String.valueOf(AppSettings.zoomLevel));

					// If number of decimals set
					pattern = Pattern.compile("nbDecPref;(.*?)\u00B5",
							Pattern.DOTALL);
					matcher = pattern.matcher(documentTitle);
					AppSettings.decimalPref = matcher.find() ? matcher.group(1) : ".00";
					prefsEditor.putString("nbDecPref", AppSettings.decimalPref);
					
					// If entry order set
					pattern = Pattern.compile("ordreSaisie;(.*?)\u00B5",
							Pattern.DOTALL);
					matcher = pattern.matcher(documentTitle);
					if (matcher.find()) {
						AppSettings.entryOrder = Boolean.valueOf(matcher.group(1));
					} else{AppSettings.entryOrder = false;}
					
					prefsEditor.putBoolean("ordreSaisie", AppSettings.entryOrder);
				}
				
				prefsEditor.commit();

				Pattern pattern;
				Matcher matcher;	
				// If auto entry labels
				pattern = Pattern.compile("libellesSaisieAuto;(.*?)\u00B5",
						Pattern.DOTALL);
				matcher = pattern.matcher(documentTitle);
				if (matcher.find()) {
					AppSettings.parseTotals(matcher.group(1).replace(
							"\u00a8", "\u00b5"));
					AppSettings.saveLibelles(getBaseContext());
				}
				// If quote parameters
				pattern = Pattern.compile("parametresDevis;(.*?)\u00B5",
						Pattern.DOTALL);
				matcher = pattern.matcher(documentTitle);
				if (matcher.find()) {
					AppSettings.parseParametres(matcher.group(1).replace(
							"\u00a8", "\u00b5"));
					AppSettings.saveParametres(getBaseContext());
				}
				// If quote variables
				pattern = Pattern.compile("variablesDevis;(.*?)\u00B5",
						Pattern.DOTALL);
				matcher = pattern.matcher(documentTitle);
				if (matcher.find()) {
					AppSettings.parseVariables(matcher.group(1).replace(
							"\u00a8", "\u00b5"));
					AppSettings.saveVariables(getBaseContext());
				}

				// Set new defaults settings
				dataStore.loadPreferences();

			} else {

				// Reset defaults settings
				AppSettings.resetDevisFields(context);

			}
			md5All = saltedHash(formulas);

			md5AllNoDates = saltedHashAlt(formulas);

			md5Variables = variablesMd5();

			md5Dates = datesMd5();


			// New, template or empty calculation
			if (formulas.equals("New") | formulas.equals("Mod\u00e8le") | formulas.equals("")) {

				// Initialize a New Calculus
				isNew = true;
				clearHistory(true);
				toggleDisplay(1, 0);

				if (formulas.equals("Mod\u00e8le")) {
					DialogHelper.buildHtmlDialog(context, R.string.ok_alert,
												 getString(R.string.dontForget_calc)
												 ,getString(R.string.templatePolicy_calc));

					title = this.getIntent().getExtras().getString("Titre");
				}
			} else {
				history = idGenerator.parseLines(formulas);
				applyMemoryOps(context, history, 0, true, "");

				invalidateOptionsMenu();
				toggleDisplay(0, 0);

				// Scroll to last entry
				scrollToEntry(history.size() - 1, 2, true, "", 1, false);
				lastIndex = history.size() - 1;
				display.setText(AppSettings.decimalZeros);
				resetDisplay();

				// Alert you cannot save this document if:
				if (!AppSettings.inAppPurchasesList.contains("edit_calculus")
						& !AppSettings.inAppPurchasesList.contains("export_excel")
						&& extraStr5.contains("Import")) {
					final AlertDialog.Builder noSaveAlert = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
					noSaveAlert.setTitle(R.string.warning_alert);
					noSaveAlert.setIcon(android.R.drawable.ic_dialog_alert);
					noSaveAlert.setMessage(getString(R.string.noSave_alert));
					noSaveAlert.setCancelable(false);
					noSaveAlert.setPositiveButton(getString(R.string.ok_alert),
							new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog,
													final int whichButton) {
									final Intent returnIntent = new Intent();
									setResult(100, returnIntent);
									finish();
								}
							});
					noSaveAlert.create().show();
				}
			}
			undoStates.add(new UndoState(idGenerator.toFormulas(history), quoteStartIndex, quoteEndIndex, history.size() - 1, 99));
		}

		// Go forward in history
		public void goForward() {
			if (busy != true) {
				if (undoPosition < undoStates.size() - 1) {
					if (!undoActive)
						setUndoActive(true);
					// Stepping onto the final snapshot turns redo off.
					if (undoPosition == undoStates.size() - 2)
						setRedoActive(false);
					undoPosition += 1;
					if (!undoStates.get(undoPosition).serializedLines.equals("")) {
						final int animationState = undoStates.get(undoPosition).animationState;
						history = idGenerator.parseLines(undoStates.get(undoPosition).serializedLines);

						if (animationState == 0) {
							animateRemovePending = true;
						} else if (animationState == 1) {
							animateAddPending = true;
						}
					} else {
						history.clear();
					}
					quoteStartIndex = undoStates.get(undoPosition).cursor;
					quoteEndIndex = undoStates.get(undoPosition).column;
					applyMemoryOps(context, history, 0, true, "");
					invalidateOptionsMenu();

					refreshAdapter(undoStates.get(undoPosition).position, "", 1, true);
					selectedRow = undoStates.get(undoPosition).position;
					listView.setSelection(undoStates.get(undoPosition).position - 1);

					display.setText(AppSettings.decimalZeros);
					resetDisplay();
					vibrateIfEnabled();
				} else {
					onKeyPressed();
					setRedoActive(false);
				}
			}
		}
		
		// Load all Ads
		void loadAds() {

			// Only without in-app purchases
			if (AppSettings.inAppPurchasesList.isEmpty()) {

				com.google.android.gms.ads.AdView bannerView = new com.google.android.gms.ads.AdView(this);
				bannerView.setAdUnitId("YOUR_AD_UNIT_ID");
				LinearLayout adsLayoutTop = (LinearLayout) findViewById(R.id.AdsLayout);
				adsLayoutTop.setBackgroundColor(getResources().getColor(R.color.Gray));

				// The display is hidden by default and shown again only in the keypadState 1
				// branches.
				display.setVisibility(View.GONE);

				// Place Ads
				if (getScreenMode() != 0) {

					LinearLayout adsLayoutBottom = (LinearLayout) findViewById(R.id.AdsLayoutBas);
					adsLayoutBottom.setBackgroundColor(getResources().getColor(R.color.Gray));
					adsLayoutBottom.setVisibility(View.GONE);
					if (keypadState != 1) {
						bannerView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
						adsLayoutTop.setVisibility(View.GONE);
						if (adsLayoutBottom.getChildCount() == 1) {
							adsLayoutBottom.removeViewAt(0);
						}
						adsLayoutBottom.addView(bannerView, 0);

						adsLayoutBottom.setVisibility(View.VISIBLE);

					} else {
						bannerView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
						display.setVisibility(View.VISIBLE);
						if (getScreenMode() == 1) {
							if (adsLayoutTop.getChildCount() == 2) {
								adsLayoutTop.removeViewAt(0);
							}
							adsLayoutTop.addView(bannerView, 0);
						} else if (getScreenMode() == 2) {
							if (adsLayoutTop.getChildCount() == 2) {
								adsLayoutTop.removeViewAt(1);
							}
							adsLayoutTop.addView(bannerView, 1);

						}
						adsLayoutTop.setVisibility(View.VISIBLE);

					}
				} else {
					if (keypadState == 1) {
						bannerView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
						adsLayoutTop.setVisibility(View.GONE);
						display.setVisibility(View.VISIBLE);
					} else {
						bannerView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
						if (adsLayoutTop.getChildCount() == 1) {
							adsLayoutTop.removeViewAt(0);
						}
						adsLayoutTop.addView(bannerView);
						adsLayoutTop.setVisibility(View.VISIBLE);

					}

				}
				com.google.android.gms.ads.AdRequest.Builder adRequest = new com.google.android.gms.ads.AdRequest.Builder();
				adRequest.addTestDevice("YOUR_TEST_DEVICE_ID");
				bannerView.loadAd(adRequest.build());
			}
		}

		// Mute system and ring volume when set
		void muteAudio() {
			audioManager = (AudioManager) instance.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			// Volumes are read before muting so restoreAudio can put them back. savedRingVolume holds
			// the ring volume. The reads happen even when nothing is muted.
			savedSystemVolume = audioManager
					.getStreamVolume(AudioManager.STREAM_SYSTEM);
			savedRingVolume = audioManager
					.getStreamVolume(AudioManager.STREAM_RING);
			if (AppSettings.undoWithVolume) {
				audioManager
				.setStreamMute(AudioManager.STREAM_SYSTEM, true);
				audioManager.setStreamMute(AudioManager.STREAM_RING,
						true);
				audioManager.setStreamVolume(
						AudioManager.STREAM_SYSTEM, 0, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_RING,
						0, 0);
			}
		}

		// Restore saved volumes
		void restoreAudio() {
			audioManager = (AudioManager) instance.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			audioManager
			.setStreamMute(AudioManager.STREAM_SYSTEM, false);
			audioManager.setStreamMute(AudioManager.STREAM_RING,
					false);
			audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM,
					savedSystemVolume, 0);
			audioManager.setStreamVolume(AudioManager.STREAM_RING,
					savedRingVolume, 0);
		}
}
