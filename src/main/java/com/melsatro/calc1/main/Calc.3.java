package com.melsatro.calc1.main;

import android.app.Activity;
import android.content.Context;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Calc extends Activity implements View.OnClickListener {
	private static TextView display;
	private static final Pattern wordPattern = Pattern.compile("[a-z]{3}");
	// Display texts for which the clear button shows "C"; each entry ends with ';'
	public static String clearStateTexts = "oat;";
	private Button clearButton;
	private Button button_C;
	private Button btnSignal;
	private Button btnResult;
	private Button extraButton;
	private boolean[] signStates;
	private LinearLayout mainLayout;
	private ListView listView;
	private ResultAdapter adapter;
	private int savedPosition;
	private long lastEventTime;
	private Button modeButton;
	private Button signButton;
	private int savedState;
	final ToneGenerator toneGenerator = new ToneGenerator(5, 100);
	private final Context context = this;
	private final HistoryCodec idGenerator = new HistoryCodec();
	private int signIndex;
	private int insertIndex;
	private int editIndex;
	private boolean recallFlag;
	private boolean pendingOperation;
	private boolean pendingResult;
	private boolean isEntireListFlag;
	private int lastIndex;
	private int selectedRow;
	private int entryMode;
	private int displayMode;
	private int editState;
	private ArrayList<CalcLine> history;
	private ArrayList<UndoState> historyFile;
	private int cursorA;
	private int colCursor;
	private int undoCounter;
	private boolean canRedo;
	private int stepCount;
	private boolean startSplit;
	private boolean startUnsplit;

	public void removeCurrent () {
		vibrateIfEnabled();

		int currentIndex = editIndex;
		if (currentIndex != -1) {
			editIndex = -1;
			isEntireListFlag = false;
			invalidateOptionsMenu();

			if (editState != -1) {
				display.setText(Prefs.decimalZeros);
				editState = -1;
				button_C.setVisibility(View.VISIBLE);
				btnSignal.setVisibility(View.VISIBLE);
				btnResult.setVisibility(View.GONE);
			}

			toggleDisplay(displayMode, 0);

			if (displayMode != 0) {
				selectedRow = -1;
			}
			else
				selectedRow = currentIndex;
		}
		else {
			currentIndex = insertIndex;
			if (currentIndex == -1) {
				// A "C" label means the display is in a clear state, so the target is the last
				// used line. Otherwise it is the final history line.
				if (clearButton.getText().toString().equals("C")) {
					currentIndex = lastIndex;
				}
				else
					currentIndex = history.size() - 1;

				selectedRow = -1;
				isEntireListFlag = false;
				invalidateOptionsMenu();
			}
			else {
				// Drops the line that was inserted for entry.
				history.remove(currentIndex);
				insertIndex = -1;
				recallFlag = false;
				isEntireListFlag = false;
				invalidateOptionsMenu();
				toggleDisplay(displayMode, 0);

				if (displayMode != 0) {
					selectedRow = -1;
				}
				else
					selectedRow = currentIndex;
			}
		}

		scrollToEntry(currentIndex, 0, false, "", 1, false);
		display.setText(Prefs.decimalZeros);
		resetDisplay();
	}

	int getScreenMode () {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Portrait gives 0. Landscape gives 2 when the list is right-aligned, else 1.
		if (dm.heightPixels > dm.widthPixels)
			return 0;

		return Prefs.listRightAligned ? 2 : 1;
	}

	public void undo () {
		if (isEntireListFlag) return;

		if (undoCounter > 0) {
			if (!canRedo) setSplitMode(true);

			// This step uses the last stored snapshot, so highlighting is turned off.
			if (undoCounter == 1) setHighlightMode(false);

			undoCounter--;

			// An empty snapshot stands for an empty history, so the list is cleared instead of
			// decoded.
			if (!historyFile.get(undoCounter).data.equals(""))	{
				int m = historyFile.get(undoCounter).splitMode;
				history = idGenerator.decode(historyFile.get(undoCounter).data);
				if (m == 0) startSplit = true;
				else if (m == 1) startUnsplit = true;

				cursorA = historyFile.get(undoCounter).cursor;
				colCursor = historyFile.get(undoCounter).column;
			}
			else
				history.clear();

			addEntries(context, history, 0, true, "");
			invalidateOptionsMenu();
			rebuildAdapter(historyFile.get(undoCounter).row, "", 1, true);
			selectedRow = historyFile.get(undoCounter).row;
			listView.setSelection(historyFile.get(undoCounter).row - 1);
			display.setText(Prefs.decimalZeros);
			resetDisplay();
			vibrateIfEnabled();
			return;
		}

		onKeyPressed();
		setHighlightMode(false);
	}

	void vibrateIfEnabled () {
		if (Prefs.vibrate)
			((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50L);

		// Key sound is played from here too, so every caller gets both feedbacks.
		if (Prefs.soundEnabled) onKeyPressed();
	}

	// Replaces the given value with the value of a history line whose three-letter name
	// appears in the displayed expression, depending on the expression shape and entry order.
	String substituteHistoryValue (String value) {
		Matcher m;
		String t1 = display.getText().toString();

		if (!t1.contains("^")) {
			// Splits on operators with a space on each side, so "abc + 5" gives the two operands
			// "abc" and "5".
			String[] items1 = t1.split(" [\\+\\-/\\*^] ");
			// Splits on operand characters, leaving the operator symbols. "(-" is dropped first so
			// a negated operand is not counted as an operator.
			String[] items2 = t1.replace("(-", "").split("[a-z0-9., %()]+");

			// Only expressions with at most three operands are handled; anything longer keeps the
			// given value.
			if ((items1.length < 4) & (items2.length < 4)) {
				switch (items1.length) {
					case 1:
						m = wordPattern.matcher(items1[0]);

						if (m.find()) {
							for (CalcLine found : history) {
								if (found.name.equals(m.group())) {
									return found.value;
								}
							}
						}
						break;

					case 2:
						m = wordPattern.matcher(items1[0]);
						// With two operands, the first operand's line is used only when entryOrder
						// is off. The second operand's line is returned only when entryOrder is
						// on.
						if (m.find() && !Prefs.entryOrder) {
							for (CalcLine found : history) {
								if (found.name.equals(m.group())) {
									value = found.value;
									break;
								}
							}
						}

						m = wordPattern.matcher(items1[1]);
						if (!m.find() || !Prefs.entryOrder) break;

						for (CalcLine found : history) {
							if (found.name.equals(m.group())) {
								return found.value;
							}
						}
						break;

					case 3:
						// Three operands are handled only for the shape "x * y - z".
						boolean t1Found = ((items2.length == 3) & items2[1].equals("*"));
						if (!(items2[2].equals("-") & t1Found)) break;

						m = wordPattern.matcher(items1[0]);
						if (m.find() && Prefs.entryOrder) {
							for (CalcLine found : history) {
								if (found.name.equals(m.group())) {
									value = found.value;
									break;
								}
							}
						}

						m = wordPattern.matcher(items1[1]);
						if (!m.find() || Prefs.entryOrder) break;

						for (CalcLine found : history) {
							if (found.name.equals(m.group())) {
								return found.value;
							}
						}
						break;
				}
			}
		}

		return value;
	}

	void setBackspaceIcon () {
		clearButton.setText(Html.fromHtml("\u21e6 " + "<small><sup>\u2194</sup></small>"));
	}

	void onEntrySelected (int index) {
		pendingOperation = false;
		pendingResult = false;

		if (!recallFlag) {
			String previous = display.getText().toString();
			loadEntry(index);

			// Tapping the row that is already selected toggles display mode 2 instead of loading
			// it again.
			if (index == selectedRow & !isEntireListFlag) {
				toggleDisplay(2, index);
				display.setText(Prefs.decimalZeros);
				resetDisplay();
			}
			else if (!previous.equals(display.getText())) {
				scrollToEntry(index, 0, true, "", entryMode == 1 ? 2 : 1, false);
				// Each entry ends with ';', so a display text matches only a whole entry. "oa"
				// does not match "oat;".
				if (clearStateTexts.contains(display.getText().toString() + ";")) {
					clearButton.setText("C");
				}
				else
					setBackspaceIcon();
				vibrateIfEnabled();
			}

			// The sign button is enabled only for kinds other than MP, MT and TT, outside
			// whole-list mode and while no line is being edited.
			if (!history.get(index).kind.equals("MP") & !history.get(index).kind.equals("MT") &
				!history.get(index).kind.equals("TT") & !isEntireListFlag & (editState == -1)) {
				signStates[signIndex] = true;
				signButton.setEnabled(true);
				signButton.setText("\u00b1");
			}
		}
	}
}
