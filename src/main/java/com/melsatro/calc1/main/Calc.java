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

public class Calc extends Activity implements View.OnClickListener{

	class SwipeListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			try {
				// Screen Y grows downward, so a positive diffAbs is a downward swipe, which shows
				// the previous operation. An upward swipe shows the next one.
				float diffAbs = e2.getY() - e1.getY();
				float diff = e2.getX() - e1.getX();
				e1.getY();
				e2.getY();

				if (Math.abs(diff) > Math.abs(diffAbs)) {
 					if (Math.abs(diff) > 120 && Math.abs(velocityX) > 200) {
						// Horizontal swipes are not handled
						int direction = diff > 0 ? 1 : diff == 0 ? 0 : -1;
					}
				} else {
  					// A vertical swipe counts only when it is longer than 120 px and faster than
  					// 200 px/s, and only if it moved more vertically than horizontally.
  					if (Math.abs(diffAbs) > 120 && Math.abs(velocityY) > 200) {
						if (diffAbs > 0) {
							showPreviousOperation();
						} else {
							showNextOperation();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Returning false leaves the fling unconsumed, so other handlers still see it.
			return false;
		}
	}

	private static TextView display;
	private static Calc instance;
	public static final BigDecimal zero = new BigDecimal(0.0);
	private static final byte[] SALT = new byte[] {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	private static final Pattern WORD_PATTERN = Pattern.compile("[a-z]{3}");
	private static final Pattern PARENTHESES_PATTERN = Pattern.compile("\\(.*?\\)");
	public static String expression = "oat;";
	private static int memoryIndex = 0;
	private static int mt = 0;
	private Button clearButton;
	AudioManager audioManager;
	private Button equalButton;
	private Button validMinusButton;
	private Button validPlusButton;
	private Button totalButton;
	private Button actionButton;
	private boolean autoSave;
	private String[] displayTexts;
	private boolean[] divOccurred;
	private boolean[] decimalPressed;
	private boolean[] decimalEntered;
	private boolean[] opButtonsDisabled;
	private boolean[] digitButtonsDisabled;
	private boolean[] calcButtonDisabled;
	private boolean[] percentButtonDisabled;
	private boolean[] backButtonDisabled;
	private boolean[] cancelButtonDisabled;
	private BigDecimal exchangeRate;
	private boolean[] memoryResetDisabled;
	private boolean[] errorFlag;
	private boolean[] donotRegisterResult;
	private boolean[] memoryPlusDisabled;
	private boolean[] memoryMinusDisabled;
	private boolean[] totalButtonDisabled;
	private com.google.android.vending.licensing.a_2 mlicenseChecker;
	private boolean[] equalButtonDisabled;
	private View.OnLongClickListener clearLongClickListener;
	private boolean[] dotButtonDisabled;
	View.OnLongClickListener totalLongClickListener;
	private boolean[] signButtonDisabled;
	private View.OnLongClickListener multLongClickListener;
	private LinearLayout keypadLayout;
	private int[] decimalCountCols;
	private AdapterView.OnItemLongClickListener listItemLongClickListener;
	private int[] displayDigitCounts;
	private AdapterView.OnItemClickListener listItemClickListener;
	private int[] cursorPositions;
	private AdapterView.OnItemSelectedListener listItemSelectedListener;
	private String[] operandTexts;
	private com.google.android.gms.ads.e adView;
	private String[] operatorTexts;
	private String[] resultTexts;
	public ActionBar actionBar;
	private ListView listView;
	private LinearLayout layoutEdit;
	private String appVersion;
	private ResultAdapter adapter;
	private int baseTextSize;
	private Button digit0Button;
	private Button digit1Button;
	private long lastClickTime;
	private Button digit2Button;
	private long lastActionTime;
	private Button digit3Button;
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
	private Button piButton;
	private Button plusButton;
	private Button minusButton;
	private GestureDetector gestureDetector;
	private Button divideButton;
	View.OnTouchListener touchListener;
	private Button multiplyButton;
	private String[] currencyCodes;
	private int colCountCopy;
	private Button percentButton;
	private String[] currencyNames;
	private int lineNumber;
	final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
	private final Context context = this;
	private final AppSettings dataStore = new AppSettings(context);
	private final IdGenerator idGenerator = new IdGenerator();
	private final StringBuilder fullExpression;
	private int currentIndex;
	private int insertIndex;
	private int editIndex;
	private boolean isNew;
	private boolean allowNegative;
	private boolean returnNewLine;
	private boolean editing2;
	private boolean memorySumFlag;
	private String lastDisplayText;
	private boolean markDirty;
	private int lastIndex;
	private int selectedRow;
	private int formulaStart;
	private int formulaEnd;
	private int editMode;
	private boolean extendedInput;
	private boolean firstTimeLaunch;
	private int displayOrder;
	private String entryText;
	private int tipIndex;
	private int editState;
	private String formulaText;
	private ArrayList<CalcLine> historyList;
	private ArrayList<UndoState> undoList;
	private String hashValue;
	private String docTitle;
	private Integer calId;
	private String extraStrReceived;
	private String extraStrReceived2;
	private String contentTitre;
	private String calTrucage;
	private String idWebCalculation;
	private String baseArrondi;
	private String defaultCurrency;
	private String maxVarPattern;
	private String lastNumberLine;
	private int charNum;
	private int cursorA;
	private int colCursor;
	private boolean palindrome;
	private boolean vertical;
	private int childCount;
	private boolean dejaPasse;
	private boolean equalFound;
	private int firstVisiblePos;
	private int memoryPressIndex;
	private boolean errorVerticalFlow;
	private boolean errorVerticalFlow2;
	private int currentUndoIndex;
	
	public Calc() {
		Locale.getDefault();
		fullExpression = new StringBuilder(256);
		currentIndex = 0;
		// Here -1 means no index for insertIndex, editIndex, lastIndex, selectedRow, editMode,
		// editState and the other -1 fields.
		insertIndex = -1;
		editIndex = -1;
		isNew = false;
		allowNegative = false;
		returnNewLine = false;
		editing2 = false;
		memorySumFlag = false;
		lastDisplayText = "";
		markDirty = false;
		lastIndex = -1;
		selectedRow = -1;
		formulaStart = 0;
		formulaEnd = 0;
		editMode = -1;
		extendedInput = false;
		firstTimeLaunch = true;
		displayOrder = -1;
		entryText = "";
		tipIndex = 0;
		editState = -1;
		formulaText = "";
		// These are initial capacities, not limits, and both lists grow past them.
		historyList = new ArrayList<CalcLine>(100);
		undoList = new ArrayList<UndoState>(50);
		hashValue = "";
		docTitle = "";
		calId = 0;
		extraStrReceived = "";
		extraStrReceived2 = "";
		contentTitre = "";
		calTrucage = "";
		idWebCalculation = "";
		baseArrondi = "";
		defaultCurrency = "";
		maxVarPattern = "";
		lastNumberLine = "";
		charNum = 0;
		cursorA = 0;
		colCursor = 0;
		palindrome = false;
		vertical = false;
		childCount = 0;
		dejaPasse = false;
		equalFound = false;
		firstVisiblePos = -1;
		memoryPressIndex = -1;
		errorVerticalFlow = false;
		errorVerticalFlow2 = false;
		currentUndoIndex = 0;
	}

	private void refreshView() {

		dataStore.loadPreferences();

		// setContentView replaces every view, so initViews and the listener bindings below must
		// run after it to refer to the new widgets.
		if(!AppSettings.listRightAligned) setContentView(R.layout.calculette); else setContentView(R.layout.calculettegaucher);

        if(AppSettings.inAppPurchasesList.isEmpty()) {
            new NetworkUtils();
            loadAds();
        }

        // The keep-screen-on flag belongs to the window and survives a layout change, so it is
        // cleared explicitly whenever it does not apply.
        if (AppSettings.keepScreenOn && editMode == 0){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

        getResources();

        LinearLayout linearLayout6 = (LinearLayout) findViewById(R.id.linearLayout6);
        
        initViews();
		updateButtonStates();

		// An edit in progress takes precedence over an insert, and -1 means none for both indices.
		if (editIndex != -1 | insertIndex != -1) {

            if (editIndex!= -1) {
                if(editState!=-1) {

                    // The formula marker is built as "Formule", then the start, then the end,
                    // separated by "µ".
                    scrollToEntry(editIndex,2,false,"Formule"+"µ"+formulaStart+"µ"+formulaEnd,2,false);

                    if (fullExpression.length()!=0) {
                        display.setText(fullExpression);
                        setBackspaceIcon();
                    } else {
                        display.setText(formulaText);
                        // Setting the text as SPANNABLE is what allows the cast to Spannable on
                        // the next line.
                        display.setText(display.getText().toString(), TextView.BufferType.SPANNABLE);
                        Spannable s3 = (Spannable)display.getText();
                        s3.setSpan(new ForegroundColorSpan(Color.BLACK), 0, display.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        s3.setSpan(new BackgroundColorSpan(Color.WHITE), 0, display.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        display.setText(s3);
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

                if (returnNewLine) {
                    validMinusButton.setVisibility(View.GONE);
                    validPlusButton.setVisibility(View.GONE);
                    totalButton.setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.VISIBLE);
                }
            }

        } else {
			if ( fullExpression.length()==0) {
				display.setText(AppSettings.decimalZeros);
                updateShareButton();
                percentButton.setText("±");
                if (memoryIndex>0 & selectedRow==-1) {
                    validMinusButton.setVisibility(View.GONE);
                    validPlusButton.setVisibility(View.GONE);
                    totalButton.setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.VISIBLE);
                }
			} else {
				display.setText(fullExpression);
		        // When the display text followed by ";" appears in expression, the clear button
		        // shows "C" and the percent key shows "±". Otherwise the key becomes a backspace.
		        if (expression.contains(display.getText().toString()+";")) {
	           		clearButton.setText("C");
	           		percentButton.setText("±");
	        	} else {
	        		setBackspaceIcon();
	        	}
				if(!entryText.equals("")) {
					// The stored entry uses "m" for the thousands separator and "d" for the
					// decimal separator, and these are swapped for the current settings. With ","
					// and ".", "1m234d5" becomes "1,234.5".
					String localizedEntry = entryText.replace("m",AppSettings.thousandSep).replace("d",AppSettings.decimalSeparator);
					fullExpression.delete(0,fullExpression.length());
                    fullExpression.append(localizedEntry);
					display.setText(fullExpression);
				}
			}
			if (historyList.size()==0) {
				// No history to initialize the screen
			} else {
                if (historyList.size()!=0) {

                    // The scroll target is chosen in order: the selected row, then lastIndex, then
                    // the last history line.
                    if (selectedRow!=-1) {

                        // In editMode 1 the display area stays visible while a row is selected. In
                        // any other mode it is hidden.
                        if (editMode==1) {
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
                        scrollToEntry(historyList.size()-1, 0,false,"",0,false);
                    }

                    // While editing2 or memorySumFlag is set, the display shows lastDisplayText on
                    // a light grey background instead of the current entry.
                    if (editing2|memorySumFlag) {
                        display.setText(lastDisplayText, TextView.BufferType.SPANNABLE);
                        Spannable s3 = (Spannable)display.getText();
                        s3.setSpan(new BackgroundColorSpan(Color.LTGRAY), 0, display.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        s3.setSpan(new ForegroundColorSpan(Color.BLACK), 0, display.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        display.setText(s3);
                    }
                }
            }
		}

		clearButton.setOnLongClickListener(clearLongClickListener);
		totalButton.setOnLongClickListener(totalLongClickListener);
		multiplyButton.setOnLongClickListener(multLongClickListener);
		listView.setOnItemClickListener(listItemClickListener);
		listView.setOnItemSelectedListener(listItemSelectedListener);
		listView.setOnItemLongClickListener(listItemLongClickListener);

		piButton.setText(AppSettings.decimalSeparator);

		// Base text size derived from the height of the C button
       final View tempView = findViewById(R.id.buttonC);
       // The button height is known only once layout has run, so text sizes are set just before
       // drawing. A 100 px button gives a base size of 40. The listener stays registered and runs
       // before every draw, and returning true lets the draw go ahead.
       tempView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                                baseTextSize = (int) (tempView.getMeasuredHeight() / 2.5f);
                                applyTextSizes();
                                return true;
                        }
                });
	}

	private void parseDocumentSettings() {
		// Currencies of the document
		Pattern p = Pattern.compile("fromDevise;(.*?)µ", Pattern.DOTALL);
		java.util.regex.Matcher m = p.matcher(docTitle);

		if (m.find()) defaultCurrency = m.group(1);

		p = Pattern.compile("toDevise;(.*?)µ", Pattern.DOTALL);
		m = p.matcher(docTitle);

		if (m.find()) baseArrondi = m.group(1);

		
		// This fallback must run before CurrencyManager is built, because it receives the resolved
		// currency.
		if ( defaultCurrency.equals("")) defaultCurrency = AppSettings.defaultCurrency; // Fall back to the app's default currency

		CurrencyManager cm = new CurrencyManager(context,AppSettings.currencyUpdateTime, AppSettings.currencyList, AppSettings.defaultCurrency,  defaultCurrency, baseArrondi);
		cm.selectCurrencies(defaultCurrency, baseArrondi);

		// Title of the overall total
		p = Pattern.compile("titreTT;(.*?)µ", Pattern.DOTALL);
		m = p.matcher(docTitle);

		if (m.find()) AppSettings.overallTotalTitle = m.group(1);

		// Automatic input range
		p = Pattern.compile("saisieAutoDeb;(.*?)µ", Pattern.DOTALL);
		m = p.matcher(docTitle);

		// parseInt throws NumberFormatException when the stored value is not an integer.
		if (m.find())
			cursorA = Integer.parseInt(m.group(1));

		p = Pattern.compile("saisieAutoFin;(.*?)µ", Pattern.DOTALL);
		m = p.matcher(docTitle);

		if (m.find()) colCursor = Integer.parseInt(m.group(1));
	}

	private void  clearSavedFormulas() {
		AppSettings.savedFormulas = "";

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("savedFormules", AppSettings.savedFormulas);
		// commit writes synchronously, so the cleared formulas are stored before finish ends the
		// activity.
		editor.commit();

		finish();
	}

		private String getGivingChangePackage() {

		// Returns an empty string when the package is not installed.
		String packageName = "";

		if ( AppSettings.isPackageInstalled("com.melsatro.givingchange", context)) {
			packageName = "com.melsatro.givingchange";
		}

		return packageName;
	}

	/**
	 * Produces words[0] separators[1] words[1] ... with single spaces between. For example, words
	 * {"a","b","c"} and separators {"x","+","-"} give "a + b - c". separators[0] is never read,
	 * separators must be at least as long as words, and an empty words array throws.
	 */
	private static String interleave(String[] words, String[] separators) {
		  String out = "";
		  for (int i = 0; i < words.length - 1; i++) {
		    out += words[i] + " " + separators[i + 1] + " ";
		  }
		  return out + words[words.length - 1];
		}

	public static BigDecimal computeLineValue(final List<CalcLine> lines,
			final String detail, final int lineIndex, final String separator) {
		// Handling calls to other values
		Matcher matcher = WORD_PATTERN.matcher(detail);
		StringBuffer buffer = new StringBuffer();
		while (matcher.find()) {
			for (final CalcLine currentLine : lines) {
				if (currentLine.name.equals(matcher.group())) {
					BigDecimal value = currentLine.value;
					// For MP and MT lines, the value used depends on the entries: only additions
					// gives plusTotal, only subtractions gives minusTotal, and a mix gives the net
					// value.
					if (currentLine.operation.equals("MP") | currentLine.operation.equals("MT")) {
						if (currentLine.minusCount == 0)
							value = currentLine.plusTotal;
						else
							if (currentLine.plusCount == 0)
								value = currentLine.minusTotal;
							else
								value = currentLine.value;

					}
					matcher.appendReplacement(buffer, String.valueOf(value));
					break;
				}
			}
		}
		matcher.appendTail(buffer);
		// computes sub expressions
		String remaining = buffer.toString();
		// Parenthesised groups are evaluated first, one match at a time. A match runs from a "("
		// to the next ")", so groups are not treated as nested, and all parentheses inside a match
		// are stripped.
		matcher = PARENTHESES_PATTERN.matcher(remaining);
		buffer = new StringBuffer();
		while (matcher.find()) {
			matcher.appendReplacement(buffer, evaluateExpression(matcher.group()
					.replaceAll("[\\(\\)]", ""), separator).toString());
		}
		matcher.appendTail(buffer);
		// compute the global expression and return
		final BigDecimal result = evaluateExpression(buffer.toString(), separator);
		// A lineIndex of -1 skips the negation lookup. Otherwise the line must exist in lines.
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
			final boolean newCalculation, final String separator) {
		BigDecimal result = new BigDecimal(0.0);
		BigDecimal resultMTPlus = new BigDecimal(0.0);
		BigDecimal resultMTMinus = new BigDecimal(0.0);
		BigDecimal resultMPPlus = new BigDecimal(0.0);
		BigDecimal resultMPMinus = new BigDecimal(0.0);
		BigDecimal resultTT = new BigDecimal(0.0);
		// memoryIndex counts M+ and M- lines since the last MT. refreshView reads it to show the
		// total and action buttons instead of the plus and minus validation buttons.
		memoryIndex = 0;
		// colI counts all memory entries of the current MT block, colI3 the M+ ones and colI4 the
		// M- ones. posLineMemory and its two companions count the same things for MP lines.
		int posLineMemory = 0, posLineMemory2 = 0, posLineMemory3 = 0, colI = 0, colI3 = 0, colI4 = 0;
		String signeOperation = "";
		boolean error = false;
		// Lines before startIndex are not re-evaluated: their stored values are only re-added to
		// the running totals, while lines from startIndex on are recomputed from their detail. A
		// start of 0 therefore recomputes every line.
		for (int i = 0; i < lines.size(); i++) {
			if (i < startIndex) {
				if (lines.get(i).operation.equals("MT")) { // Update the MT line with the memory totals
					BigDecimal total = resultMTPlus.subtract(resultMTMinus);
					String strMontant = AppSettings.decimalFormat.format(total.setScale(AppSettings.decimalPref.length() - 1, RoundingMode.HALF_EVEN));
					// When the total overflows, the stored amount shows "####" and the numeric
					// value is clamped to maxAmount.
					if (total.abs().compareTo(AppSettings.maxAmount) >= 0) {
						total = AppSettings.maxAmount;
						strMontant = "####";
					}

					if (total.abs().compareTo(AppSettings.maxAmount) >= 0)
						resultMTPlus = AppSettings.maxAmount;
					if (total.abs().compareTo(AppSettings.maxAmount) >= 0)
						resultMTMinus = AppSettings.maxAmount;
					
					lines.set(i, new CalcLine(lines.get(i).name, lines.get(i).label,
							lines.get(i).comment, localizeNumber(strMontant), total,
							resultMTPlus, resultMTMinus, lines.get(i).operation,
							colI, "0", colI3, colI4));
					result = new BigDecimal(0.0);
					resultMTPlus = new BigDecimal(0.0);
					resultMTMinus = new BigDecimal(0.0);
					memoryIndex = 0;
					resultMPPlus = new BigDecimal(0.0);
					resultMPMinus = new BigDecimal(0.0);
					posLineMemory = 0;
					posLineMemory2 = 0;
					posLineMemory3 = 0;
					colI = 0;
					colI3 = 0;
					colI4 = 0;
				} else if (lines.get(i).operation.equals("MP")) {
					// Update the MP line with the partial totals
					BigDecimal total = resultMPPlus.subtract(resultMPMinus);
					String strMontant = AppSettings.decimalFormat.format(total.setScale(AppSettings.decimalPref.length() - 1, RoundingMode.HALF_EVEN));
					if (total.abs().compareTo(AppSettings.maxAmount) >= 0) {
						total = AppSettings.maxAmount;
						strMontant = "####";
					}
					if (result.abs().compareTo(AppSettings.maxAmount) >= 0)
						resultMPPlus = AppSettings.maxAmount;
					if (result.abs().compareTo(AppSettings.maxAmount) >= 0)
						resultMPMinus = AppSettings.maxAmount;

					lines.set(i, new CalcLine(lines.get(i).name, lines.get(i).label,
							lines.get(i).comment, localizeNumber(strMontant), total, resultMPPlus,
							resultMPMinus, lines.get(i).operation, posLineMemory,
							"0", posLineMemory2, posLineMemory3));
				} else if (lines.get(i).operation.equals("M+")) {
					// Addition to MP and MT
					resultMTPlus = resultMTPlus.add(lines.get(i).value);
					resultMPPlus = resultMPPlus.add(lines.get(i).value);
					colI++;
					colI3++;
					memoryIndex++;
					posLineMemory++;
					posLineMemory2++;
				} else if (lines.get(i).operation.equals("M-")) {
					// Subtraction to MP and MT
					resultMTMinus = resultMTMinus.add(lines.get(i).value);
					resultMPMinus = resultMPMinus.add(lines.get(i).value);
					colI++;
					colI4++;
					memoryIndex++;
					posLineMemory++;
					posLineMemory3++;
				}
				else if (lines.get(i).operation.equals("TT") & newCalculation) {
					BigDecimal iResult = BigDecimal.valueOf(1);
					lines.get(i).value =iResult;
 				}


			} else {
				// An MT line closes a memory block. It stores the block total (plus minus minus),
				// then resets every accumulator, including the MP ones, so the next block starts
				// from zero.
				if (lines.get(i).operation.equals("MT")) { // Update the MT line with the memory totals
					BigDecimal total = resultMTPlus.subtract(resultMTMinus);
					String strMontant2 = AppSettings.decimalFormat.format(total.setScale(AppSettings.decimalPref.length() - 1, RoundingMode.HALF_EVEN));
					if (total.abs().compareTo(AppSettings.maxAmount) >= 0) {
						total = AppSettings.maxAmount;
						strMontant2 = "####";
					}
					if (total.abs().compareTo(AppSettings.maxAmount) >= 0)
						resultMTPlus = AppSettings.maxAmount;
					if (total.abs().compareTo(AppSettings.maxAmount) >= 0)
						resultMTMinus = AppSettings.maxAmount;

					lines.set(i, new CalcLine(lines.get(i).name,
							lines.get(i).label, lines.get(i).comment,
							localizeNumber(strMontant2), total,
							resultMTPlus, resultMTMinus,
							lines.get(i).operation, colI, "0",
							colI3, colI4));
					resultTT = resultTT.add(total);

					result = new BigDecimal(0.0);
					resultMTPlus = new BigDecimal(0.0);
					resultMTMinus = new BigDecimal(0.0);
					memoryIndex = 0;
					resultMPPlus = new BigDecimal(0.0);
					resultMPMinus = new BigDecimal(0.0);
					posLineMemory = 0;
					posLineMemory2 = 0;
					posLineMemory3 = 0;
					colI = 0;
					colI3 = 0;
					colI4 = 0;
				} else if (lines.get(i).operation.equals("MP")) {
					// Update the MP line with the partial totals
					BigDecimal total = resultMPPlus.subtract(resultMPMinus);
					String strMontant = AppSettings.decimalFormat.format(total.setScale(AppSettings.decimalPref.length() - 1, RoundingMode.HALF_EVEN));
					if (total.abs().compareTo(AppSettings.maxAmount) >= 0) {
						total = AppSettings.maxAmount;
						strMontant = "####";
					}

					if (result.abs().compareTo(AppSettings.maxAmount) >= 0)
						resultMPPlus = AppSettings.maxAmount;
					if (result.abs().compareTo(AppSettings.maxAmount) >= 0)
						resultMPMinus = AppSettings.maxAmount;

					lines.set(i, new CalcLine(lines.get(i).name,
							lines.get(i).label, lines.get(i).comment,
							localizeNumber(strMontant), total,
							resultMPPlus, resultMPMinus, lines.get(i).operation,
							posLineMemory, "0", posLineMemory2,
							posLineMemory3));
				} else if (lines.get(i).operation.equals("M+")) {
					// M+ and M- results are rounded HALF_EVEN to one place fewer than the length
					// of decimalPref. At scale 2, 2.345 becomes 2.34 and 2.355 becomes 2.36. The
					// "=" lines below are not rounded here.
					BigDecimal iResult = computeLineValue(lines, lines.get(i).detail,
							i, separator).setScale(
							AppSettings.decimalPref.length() - 1,
							RoundingMode.HALF_EVEN);
					// Any line reaching maxAmount in absolute value is clamped to maxAmount and
					// sets the error flag. signeOperation keeps only the detail of the first such
					// line, which becomes the dialog message.
					if (iResult.abs().compareTo(AppSettings.maxAmount) >= 0) {
						signeOperation = (signeOperation.equals("")) ? lines.get(i).detail
								: signeOperation;
						iResult = AppSettings.maxAmount;
						error = true;
					}

					// memory amount and running total
					resultMTPlus = resultMTPlus.add(iResult);
					resultMPPlus = resultMPPlus.add(iResult);
					colI++;
					colI3++;
					posLineMemory++;
					posLineMemory2++;
					lines.set(i,
							new CalcLine(lines.get(i).name,
									lines.get(i).label, lines.get(i).comment,
									lines.get(i).detail, iResult,
									lines.get(i).plusTotal, lines.get(i).minusTotal,
									lines.get(i).operation, lines.get(i).count,
									lines.get(i).negated, lines.get(i).plusCount,
									lines.get(i).minusCount));
					memoryIndex++;

				} else if (lines.get(i).operation.equals("M-")) {

					BigDecimal iResult = computeLineValue(lines, lines.get(i).detail,
							i, "").setScale(
							AppSettings.decimalPref.length() - 1,
							RoundingMode.HALF_EVEN);
					if (iResult.abs().compareTo(AppSettings.maxAmount) >= 0) {
						signeOperation = (signeOperation.equals("")) ? lines.get(i).detail
								: signeOperation;
						iResult = AppSettings.maxAmount;
						error = true;
					}

					// memory amount and running total
					resultMTMinus = resultMTMinus.add(iResult);
					resultMPMinus = resultMPMinus.add(iResult);
					colI++;
					colI4++;
					posLineMemory++;
					posLineMemory3++;
					lines.set(i,
							new CalcLine(lines.get(i).name,
									lines.get(i).label, lines.get(i).comment,
									lines.get(i).detail, iResult,
									lines.get(i).plusTotal, lines.get(i).minusTotal,
									lines.get(i).operation, lines.get(i).count,
									lines.get(i).negated, lines.get(i).plusCount,
									lines.get(i).minusCount));
					memoryIndex++;
				} else if (lines.get(i).operation.equals("=")) {
					BigDecimal iResult = computeLineValue(lines,
							lines.get(i).detail, i, "");

					if (iResult.abs().compareTo(AppSettings.maxAmount) >= 0) {
						signeOperation = (signeOperation.equals("")) ? lines.get(i).detail
								: signeOperation;
						iResult = AppSettings.maxAmount;
						error = true;
					}

					lines.set(i,
							new CalcLine(lines.get(i).name,
									lines.get(i).label, lines.get(i).comment,
									lines.get(i).detail, iResult,
									lines.get(i).plusTotal, lines.get(i).minusTotal,
									lines.get(i).operation, lines.get(i).count,
									lines.get(i).negated, lines.get(i).plusCount,
									lines.get(i).minusCount));
				}
				else if (lines.get(i).operation.equals("TT") & newCalculation) {
					BigDecimal iResult = BigDecimal.valueOf(1);
					lines.get(i).value =iResult;
 				}

			}

		}

		if (newCalculation)
			addSubtotals(context, lines, separator);
		if (error & separator.equals("")) { // Overflowing lines are reported only
											// when no separator is given
			final AlertDialog.Builder emailDialog = new AlertDialog.Builder(
					context, AlertDialog.THEME_HOLO_LIGHT);
			emailDialog.setTitle(R.string.resultError_dialog);
			emailDialog.setMessage(signeOperation);
			emailDialog.setIcon(android.R.drawable.ic_dialog_alert);
			emailDialog.setPositiveButton(R.string.ok_alert, null);
			emailDialog.show();

		}

	}

}
