package com.melsatro.calc1.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.melsatro.calc1.free.R;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

// Calculator activity: history of entries, memory totals, display updates and key handling.
public class Calc extends Activity implements View.OnClickListener {
	private static TextView display;
	public static final BigDecimal zero = new BigDecimal(0.0);
	public static String expression = "oat;";
	private static int memoryIndex = 0;
	private static int mtCount = 0;
	private Button shareButton;
	private Button equalsButton;
	private Button validPlusButton;
	private Button validMinusButton;
	private Button totalButton;
	private Button actionButton;
	private String[] labels;
	private boolean[] flags;
	private boolean[] canDot;
	private boolean[] groupFlags;
	private boolean[] bracketFlags;
	private boolean[] flagM;
	private boolean[] canSign;
	private boolean[] divEnabled;
	private boolean[] decimalEnabled;
	private boolean[] dirtyFlags;
	private boolean[] flagR;
	private boolean[] flagS;
	private boolean[] clearEnabled;
	private boolean[] flagU;
	private boolean[] flagV;
	private boolean[] errorFlags;
	private boolean[] backspaceEnabled;
	private LinearLayout keypadLayout;
	private int[] cursorPositions;
	private int[] decimalCounts;
	private int[] entryLengths;
	private String[] inputParts;
	private String[] operandTexts;
	private String[] displayTexts;
	private ListView listView;
	private ResultAdapter adapter;
	private int baseTextSize;
	private Button clearButton;
	private Button backspaceButton;
	private long lastClickTime;
	private Button percentButton;
	private long lastButtonTime;
	private Button divideButton;
	private Button multiplyButton;
	private Button dotButton;
	private Button memoryButton;
	private Button validPlusButton2;
	private Button validMinusButton2;
	private String[] entryTexts;
	private Button buttonK;
	final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100); // for
																							// key
																							// tones.
	private final Context context = this;
	private final IdGenerator idGenerator = new IdGenerator();
	private final StringBuilder expression2;
	private int currentIndex;
	private int insertIndex;
	private int editIndex;
	private boolean deleteFlag;
	private boolean memorySumFlag;
	private boolean memoryProductFlag;
	private String lastDisplayText;
	private boolean busy;
	private int lastIndex;
	private int selectedRow;
	private int editMode;
	private boolean animateDisplay;
	private boolean animationDone;
	private int displayOrder;
	private int editingRow;
	private int editState;
	private ArrayList<CalcLine> history; // lines
	private ArrayList<UndoState> history2;
	private String cachedText;
	private String cachedStatus;
	private int cursorA;
	private int colCursor;
	private int lineNumber;
	private boolean backDoublePress;
	private boolean canRedo;
	private int itemCount;
	private boolean animateRemovePending;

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

				float downY = e1.getY();
				float upY = e2.getY();

				// Only vertical flings of over 120 px and 200 px/s act: a downward fling shows the
				// previous operation, an upward one the next. Returning false leaves the event
				// unconsumed.
				if (Math.abs(diffX) > Math.abs(diffY)) {
					if (Math.abs(diffX) > 120.0F
							&& Math.abs(velocityX) > 200.0F) {
						// horizontal swipes are not handled
					}
				} else {
					if (Math.abs(diffY) > 120.0F
							&& Math.abs(velocityY) > 200.0F) {
						if (diffY > 0){
							showPreviousOperation();
						}
						else{
							showNextOperation();
						}
					}
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * Adds a memory total ("MT") line, or commits the entry being edited.
	 */
	void commitInput(String modeCode, boolean recordHistory) {
		if (editState == -1) {
			BigDecimal n2;
			BigDecimal l2 = new BigDecimal(0.0);
			BigDecimal l3 = new BigDecimal(0.0);

			int totalItemCount, totalItemCountP, totalItemCountM;

			memoryIndex = 0;

			busy = false;

			invalidateOptionsMenu();

			totalItemCount = 0;
			totalItemCountP = 0;
			totalItemCountM = 0;

			// Walks back from the newest line to the latest "MT" only; "MP" lines do not stop the
			// walk. For M+ 5, MT, M+ 10, M- 3 this gives l2 = 10, l3 = 3, a total of 7 and counts
			// 2, 1 and 1.
			for (int i = history.size(); i != 0; i--) {
				if (history.get(i - 1).operation.equals("MT")) {
					break;
				}

				if (history.get(i - 1).operation.equals("M+")) {
					l2 = l2.add(history.get(i - 1).value);
					totalItemCount++;
					totalItemCountP++;

				} else if (history.get(i - 1).operation.equals("M-")) {
					l3 = l3.add(history.get(i - 1).value);
					totalItemCount++;
					totalItemCountM++;
				}
			}

			n2 = l2.subtract(l3);

			final String uuid = idGenerator.newId();

			display.setText(AppSettings.decimalFormat.format(n2.setScale(
					AppSettings.decimalPref.length() - 1, RoundingMode.HALF_EVEN)));

			boolean maxCondition = false;

			// If either side's absolute sum reaches maxAmount, the line stores maxAmount and shows
			// "####" instead of the formatted total.
			maxCondition |= l2.abs().compareTo(AppSettings.maxAmount) >=0;
			maxCondition |= l3.abs().compareTo(AppSettings.maxAmount) >=0;
			String totalText;
			if (maxCondition) {
				n2 = AppSettings.maxAmount;
				totalText = "####";
			} else {
				totalText = display.getText().toString();
			}
			memorySumFlag = true;
			history.add(new CalcLine(uuid, "", modeCode,
					localizeNumber(totalText), n2, l2,
					l3, "MT", totalItemCount, "0", totalItemCountP,
					totalItemCountM));

			if (recordHistory) {
				pushUndoState(history.size() - 1, 1);

			}
			lastIndex = history.size() - 1;
			// The display text is saved before addSubtotals runs. It is put back below unless the
			// last line is "TT".
			String originalDisplay = display.getText().toString();
			addSubtotals(context, history, "");
			invalidateOptionsMenu();
			if (maxCondition) {
				expression2.delete(0, expression2.length());

				display.setText(expression2.append("####"));

				resetDisplay();

				canSign[currentIndex] = false;
				divEnabled[currentIndex] = false;
				decimalEnabled[currentIndex] = false;
				flagR[currentIndex] = false;
				flagS[currentIndex] = false;

				flagU[currentIndex] = false;
				flagV[currentIndex] = false;
				errorFlags[currentIndex] = false;
			} else {
				resetDisplay();

				flagV[currentIndex] = true;
				errorFlags[currentIndex] = true;

			}

			selectedRow = history.size() - 1;

			scrollToEntry(history.size() - 1, 0, false, "", 1, true);

			validPlusButton.setVisibility(View.VISIBLE);
			validMinusButton.setVisibility(View.VISIBLE);
			totalButton.setVisibility(View.GONE);
			actionButton.setVisibility(View.GONE);

			clearEnabled[currentIndex] = true;

			if (!history.get(history.size() - 1).operation.equals("TT")) {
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

			setListTouched(listView);

		} else {

			// Update the display

			animationDone = false;

			// The separator is swapped for µ so the regexes need no escaping for it. The first
			// pattern drops a fraction made only of zeros, for example "12.000" becomes "12", and
			// "12.500" is left for the next steps.
			String totalAmount = display.getText()
					.toString()
					.replace(AppSettings.decimalSeparator, "µ")
					.replaceAll("[" + "µ" + "]" + "0+$",
							"");

			// Input ending in the separator, such as "12.", loses it here and becomes "12".
			if ((totalAmount.lastIndexOf("µ") == totalAmount.length() - 1)) {
				totalAmount = totalAmount.substring(0, totalAmount.length() - 1);
			}

			// Trailing zeros are trimmed only when a fraction remains, so "12µ500" becomes "12µ5"
			// while a whole number such as "100" keeps its zeros.
			if ((totalAmount.lastIndexOf("µ") != -1)) {
				totalAmount = totalAmount.replaceAll("0+$", "");
			}

			totalAmount = totalAmount.replace("µ", AppSettings.decimalSeparator);

			// editingRow is offset by 1000. The edited value keeps any percent sign or parentheses
			// the entry had.
			if (entryTexts[editingRow - 1000].contains("%")) {
				entryTexts[editingRow - 1000] = totalAmount + "%";
			} else if (entryTexts[editingRow - 1000].contains("(")
					& entryTexts[editingRow - 1000].contains(")")) {
				entryTexts[editingRow - 1000] = "(" + totalAmount + ")";
			} else if (entryTexts[editingRow - 1000].contains("(")) {
				entryTexts[editingRow - 1000] = "(" + totalAmount;
			} else if (entryTexts[editingRow - 1000].contains(")")) {
				entryTexts[editingRow - 1000] = totalAmount + ")";
			} else {
				entryTexts[editingRow - 1000] = totalAmount;
			}

			CalcLine history2 = cloneLastLine();

			// editState is the history index being edited; it goes back to -1 below, so the next
			// total press appends an "MT" line.
			history.set(editState, history2);

			if (recordHistory) {
				pushUndoState(editState, 1);

			}

			refreshTotals(context, history, editState, true, "");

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

			expression2.delete(0, expression2.length());
			resetDisplay();

			invalidateOptionsMenu();

		}

		updateShareButton();

	}

	public void setSplitMode(boolean split) {
		canRedo = split;
		invalidateOptionsMenu();
	}

	void finishWithResult(boolean split, boolean condition) {

		Intent intent = new Intent();

		// condition takes priority and returns code 99. With neither flag set no result is set,
		// but state is persisted in every case.
		if (condition) {
			setResult(99, intent);

		} else {
			if (split) {
				setResult(RESULT_OK, intent);

			}

		}
		persistState();

	}

	void updateShareButton() {
		Spanned html = Html.fromHtml("\u21E7" + " <small><sup>\u2195</sup></small>");
		shareButton.setText(html);
	}
	
	void toggleSign(int i) {

		String modCode;
		// signFlag alternates between "0" and "1". The rebuilt line has zero plus and minus totals
		// and counts.
		if (history.get(i).signFlag.equals("0")) {
			modCode = "1";
		} else {
			modCode = "0";
		}

		CalcLine history2 = new CalcLine(history.get(i).id, history.get(i).label,
				history.get(i).note, history.get(i).displayValue, history.get(i).value,
				Calc.zero, Calc.zero, history.get(i).operation, 0,
				modCode, 0, 0);

		history.set(i, history2);

		pushUndoState(i, 99);

		refreshTotals(context, history, i, true, "");
		invalidateOptionsMenu();

		scrollToEntry(i, 0, false, "", 1, true);

		display.setText(AppSettings.decimalZeros);

		expression2.delete(0, expression2.length());
		resetDisplay();

		invalidateOptionsMenu();
		dirtyFlags[currentIndex] = true;
		buttonK.setEnabled(true);

	}

	
	void toggleDisplay(int type, final int d) {
		// Nothing moves while an entry is in progress.
		if (busy) {
			return;
		}

		final LinearLayout display2 = (LinearLayout) findViewById(R.id.linearLayout6);

		// editMode follows the panel's current visibility: 1 when shown, 0 when hidden.
		if (display2.getVisibility() == View.VISIBLE) {
			editMode = 1;
		} else {
			editMode = 0;
		}

		Display display3 = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display3.getSize(size);
		// Both slides cover half the screen height: anim2 moves the panel down out of view and
		// anim1 brings it back up.
		int height = size.y / 2;

		final TranslateAnimation anim2 = new TranslateAnimation(0, 0, 0,
				-0 + height);
		anim2.setDuration(400);
		anim2.setInterpolator(new AccelerateInterpolator(1.0f));

		final TranslateAnimation anim1 = new TranslateAnimation(0, 0, -0
				+ height, 0);
		anim1.setDuration(400);
		anim1.setInterpolator(new AccelerateInterpolator(1.0f));

		anim1.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation arg0) {

				animationDone = true;

			}

			public void onAnimationRepeat(Animation arg0) {

			}

			public void onAnimationStart(Animation arg0) {

			}
		});

		// Type 2 toggles only when no insert or edit is pending. It hides the panel only if there
		// are lines to show.
		if ((type == 2) & (insertIndex == -1) & (editIndex == -1)) {
			if (editMode==1) {

				if (history.size() > 0) {
					display.setVisibility(View.GONE);
					display2.setVisibility(View.GONE);
					display.startAnimation(anim2);
					display2.startAnimation(anim2);
					scrollToEntry(d, 1, true, "", 1, false);
					editMode = 0;

				}

			} else {

				display.setVisibility(View.VISIBLE);
				animateDisplay = true;
				display2.setVisibility(View.VISIBLE);
				display2.startAnimation(anim1);
				display.startAnimation(anim1);
				scrollToEntry(d, 2, false, "", 1, false);

				editMode = 1;

			}

		} else if (type == 1) {
			display.setVisibility(View.VISIBLE);
			if (display2.getVisibility() == View.GONE) {
				display2.setVisibility(View.VISIBLE);

				display2.startAnimation(anim1);
				display.startAnimation(anim1);

				editMode = 1;

			}

		} else if (type == 0) {
			selectedRow = d;

			// With empty history the panel is always shown, since there is no list to reveal.
			if (history.size() == 0) {
				display.setVisibility(View.VISIBLE);
				display2.setVisibility(View.VISIBLE);

				display2.startAnimation(anim1);
				display.startAnimation(anim1);
				editMode = 1;

			} else {// not null
				display.setVisibility(View.GONE);
				display2.setVisibility(View.GONE);
				display.startAnimation(anim2);
				display2.startAnimation(anim2);
				editMode = 0;

			}

		}
		if (AppSettings.inAppPurchasesList.isEmpty()) {
			new NetworkChecker();
			loadAds();
		}

		// The screen stays on only when the keypad panel is hidden.
		if (AppSettings.keepScreenOn && editMode==0 ) {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}else {
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	void renameEntry(int point, String text) {
		{

			// Only the third field, the note, is replaced; every other field is copied from the
			// existing line.
			CalcLine history2 = new CalcLine(history.get(point).id,
					history.get(point).label, text,
					history.get(point).displayValue,
					history.get(point).value, history.get(point).plusTotal,
					history.get(point).minusTotal, history.get(point).operation,
					history.get(point).itemCount, history.get(point).signFlag,
					history.get(point).plusCount, history.get(point).minusCount);

			history.set(point, history2);// replace changes

		}

	}

	void markListTouched(ListView listView) {
		animateRemovePending = true;
	}

	void animateButtonPress(TextView text) {
		Animation myFadeInAnimation = AnimationUtils.loadAnimation(this,
				R.anim.elemclavier);
		text.startAnimation(myFadeInAnimation);
	}

	void finishPendingEntry(String modCode) {
		// The value is recomputed from the display text, and the line's totals and counts are
		// reset to zero.
		CalcLine history2 = new CalcLine(history.get(editIndex).id,
				history.get(editIndex).label,
				substituteHistoryValue(history.get(editIndex).note), localizeNumber(display
				.getText().toString()), computeTotal(history,
						localizeNumber(display.getText().toString()),
						-1, ""), Calc.zero,
						Calc.zero, modCode, 0, history.get(editIndex).signFlag, 0, 0);

		history.set(editIndex, history2);

		pushUndoState(editIndex, 99);

		refreshTotals(context, history, editIndex, true, "");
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

		expression2.delete(0, expression2.length());
		resetDisplay();
		invalidateOptionsMenu();

	}

	// Adds a partial memory total ("MP") line.
	void addMemoryProduct(String modeCode, boolean recordHistory) {

		BigDecimal n2;
		BigDecimal l2 = new BigDecimal(0.0);
		BigDecimal l3 = new BigDecimal(0.0);

		int totalItemCount, totalItemCountP, totalItemCountM;

		busy = false;

		invalidateOptionsMenu();

		totalItemCount = 0;
		totalItemCountP = 0;
		totalItemCountM = 0;

		// Same backward walk as the "MT" total: it stops only at "MT", so earlier "MP" lines are
		// summed through and each partial total covers everything since the last full total.
		for (int i = history.size(); i != 0; i--) {
			if (history.get(i - 1).operation.equals("MT")) {
				break;
			}

			if (history.get(i - 1).operation.equals("M+")) {
				l2 = l2.add(history.get(i - 1).value);
				totalItemCount++;
				totalItemCountP++;

			} else if (history.get(i - 1).operation.equals("M-")) {
				l3 = l3.add(history.get(i - 1).value);
				totalItemCount++;
				totalItemCountM++;
			}
		}

		n2 = l2.subtract(l3);

		final String uuid = idGenerator.newId();

		display.setText(AppSettings.decimalFormat.format(n2.setScale(
				AppSettings.decimalPref.length() - 1, RoundingMode.HALF_EVEN)));

		boolean maxCondition = false;

		maxCondition |= l2.abs().compareTo(AppSettings.maxAmount) >=0;
		maxCondition |= l3.abs().compareTo(AppSettings.maxAmount) >=0;
		String totalText;
		if (maxCondition) {
			n2 = AppSettings.maxAmount;
			totalText = "####";
		} else {
			totalText = display.getText().toString();
		}
		memoryProductFlag = true;
		history.add(new CalcLine(uuid, "∑   ", modeCode,
				localizeNumber(totalText), n2, l2, l3,
				"MP", totalItemCount, "0", totalItemCountP,
				totalItemCountM));
		if (recordHistory) {
			pushUndoState(history.size() - 1, 1);

		}
		lastIndex = history.size() - 1;

		if (maxCondition) {
			expression2.delete(0, expression2.length());

			display.setText(expression2.append("####"));

			resetDisplay();

			canSign[currentIndex] = false;
			divEnabled[currentIndex] = false;
			decimalEnabled[currentIndex] = false;
			flagR[currentIndex] = false;
			flagS[currentIndex] = false;
			flagU[currentIndex] = false;
			flagV[currentIndex] = false;
			errorFlags[currentIndex] = false;
		} else {
			expression2.delete(0, expression2.length());

			resetDisplay();

		}
		scrollToEntry(history.size() - 1, 0, false, "", 2, true);
		// Selects past the last row so the list is scrolled to the bottom.
		listView.setSelection(history.size());

		validPlusButton.setVisibility(View.GONE);
		validMinusButton.setVisibility(View.GONE);
		totalButton.setVisibility(View.VISIBLE);
		actionButton.setVisibility(View.VISIBLE);

		// The action button is hidden again right after being shown, so after a partial total only
		// the total button stays visible.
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

		setListTouched(listView);

		updateShareButton();

	}

	public void setHighlightMode(boolean highlight) {
		backDoublePress = highlight;
		invalidateOptionsMenu();
	}

	// Copies the current input state into the next slot and moves to it.
	void shiftStateArrays() {
		// Each key press copies the current slot into the next one and moves forward, so earlier
		// slots keep the state from before each press. Every array must be longer than
		// currentIndex + 1.
		canDot[currentIndex + 1] = canDot[currentIndex];
		canSign[currentIndex + 1] = canSign[currentIndex];
		decimalCounts[currentIndex + 1] = decimalCounts[currentIndex];
		groupFlags[currentIndex + 1] = groupFlags[currentIndex];
		bracketFlags[currentIndex + 1] = bracketFlags[currentIndex];
		flagM[currentIndex + 1] = flagM[currentIndex];
		divEnabled[currentIndex + 1] = divEnabled[currentIndex];
		decimalEnabled[currentIndex + 1] = decimalEnabled[currentIndex];
		dirtyFlags[currentIndex + 1] = dirtyFlags[currentIndex];
		flagR[currentIndex + 1] = flagR[currentIndex];
		flagS[currentIndex + 1] = flagS[currentIndex];
		backspaceEnabled[currentIndex + 1] = backspaceEnabled[currentIndex];
		clearEnabled[currentIndex + 1] = clearEnabled[currentIndex];
		flagV[currentIndex + 1] = flagV[currentIndex];

		flagU[currentIndex + 1] = flagU[currentIndex];
		errorFlags[currentIndex + 1] = errorFlags[currentIndex];

		cursorPositions[currentIndex + 1] = cursorPositions[currentIndex];
		inputParts[currentIndex + 1] = inputParts[currentIndex];
		operandTexts[currentIndex + 1] = operandTexts[currentIndex];

		displayTexts[currentIndex + 1] = displayTexts[currentIndex];
		entryLengths[currentIndex + 1] = entryLengths[currentIndex];

		flags[currentIndex + 1] = flags[currentIndex];

		labels[currentIndex + 1] = labels[currentIndex];

		

		currentIndex += 1;

	}


	void onButtonPressed(int v2) {
		if (!busy) {
			busy = true;
			invalidateOptionsMenu();
		}

		// Only an unbroken run of C presses keeps lastButtonTime; any other key resets it.
		if (v2 != R.id.buttonC) {
			lastButtonTime = 0;
		}

		if (v2 == R.id.buttonC) {
			shiftStateArrays();
			onClearPressed();
		} else if (v2 == R.id.buttonValidMoins) {
			// When the display evaluates to maxAmount the key is ignored and no state slot is
			// taken.
			if (!evaluateResult(display.getText().toString()).equals(
					AppSettings.maxAmount)) {
				shiftStateArrays();
				commitOperation(validMinusButton.getContentDescription()
						.toString(), validMinusButton.getText().toString());

			}

		} else if (v2 == R.id.buttonValidPlus) {
			if (!evaluateResult(display.getText().toString()).equals(
					AppSettings.maxAmount)) {
				shiftStateArrays();

				commitOperation(
						validPlusButton.getContentDescription().toString(),
						validPlusButton.getText().toString());

			}

		} else if (v2 == R.id.buttonEgal) {
			if (!evaluateResult(display.getText().toString()).equals(
					AppSettings.maxAmount)) {
				shiftStateArrays();
				commitOperation(equalsButton.getContentDescription().toString(),
						equalsButton.getText().toString());

			}

		} else if (v2 == R.id.buttonTot) {
			shiftStateArrays();

			// With deleteFlag set, a row is added instead of a total, and the flag is cleared for
			// the next press.
			if (!deleteFlag) {
				commitInput("", true);
			} else {
				addRow(0);
				deleteFlag = false;
			}

		} else {
			shiftStateArrays();
			if (v2 == R.id.buttonTotPart) {// buttonTot part

				if (!deleteFlag) {
					addMemoryProduct("", true);
				} else {
					addRow(1);
					deleteFlag = false;
				}

			} else {
				lastIndex = -1;

				if ((v2 == R.id.buttonDiv) || (v2 == R.id.buttonMult)
						|| (v2 == R.id.buttonBackAlt) || (v2 == R.id.buttonMoins)
						|| (v2 == R.id.buttonPlus)
						|| (v2 == R.id.buttonPourcent)) {
					handleOperatorKey(v2);
				} else {
					if (v2 == R.id.buttonPoint) {
						startDecimal();
					} else {
						appendKey(v2);
					}
				}

				// The first key after a commit brings back the plus and minus commit buttons in
				// place of the total buttons.
				if (canDot[currentIndex]) {

					validPlusButton.setVisibility(View.VISIBLE);
					validMinusButton.setVisibility(View.VISIBLE);
					totalButton.setVisibility(View.GONE);
					actionButton.setVisibility(View.GONE);
				}
				canDot[currentIndex] = false;

				setBackspaceIcon();
				clearEnabled[currentIndex] = true;

				display.setText(expression2);
			}
		}
		updateButtonStates();

	}

	public void pushUndoState(int position, int command) {
		// The first pushed state turns highlight mode on.
		if (!backDoublePress) {
			setHighlightMode(true);
		}
		// Once past historyLimit the oldest entry is dropped, so lineNumber moves back by one to
		// keep pointing at the same state.
		if (history2.size() > AppSettings.historyLimit) {
			history2.remove(0);
			lineNumber = lineNumber - 1;

		}
		// Entries after lineNumber are redo steps; a new state drops them. With five entries and
		// lineNumber 2, entries 4 and 3 go, the new state lands at index 3 and lineNumber becomes
		// 3.
		for (int i = history2.size() - 1; i > lineNumber; i--) {
			history2.remove(i);
		}
		history2.add(new UndoState(idGenerator.snapshot(history), cursorA, colCursor,
				position, command));
		lineNumber = lineNumber + 1;

	}

	void clearHistory(boolean condition) {

		history.clear();
		if (condition) {
			clearAll();
		}
		
		expression = "oat;";
		// History is empty here, so the scroll target is -1.
		scrollToEntry(history.size() - 1, 0, false, "", 0, false);
		resetDisplay();
		memoryIndex = 0;
		mtCount = 0;
		cachedText = getDefaultText();
		cachedStatus = getDefaultFormatted();
		invalidateOptionsMenu();

	}

	public boolean toastIfDue(String message) {
		long refTime = lastClickTime + 2000L;

		long time = System.currentTimeMillis();

		lastClickTime = System.currentTimeMillis();

		// lastClickTime is updated on every call, so calls at 0, 1500 and 3000 ms show the toast
		// only on the first; each call inside two seconds of the previous one is suppressed and
		// returns true.
		if (refTime > time) {

			return true;
		} else {

			Toast myToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
			myToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			myToast.show();

			return false;

		}

	}

}
