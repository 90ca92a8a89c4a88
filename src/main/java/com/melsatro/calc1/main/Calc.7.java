package com.melsatro.calc1.main;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.melsatro.calc1.free.R;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class Calc extends Activity implements View.OnClickListener {

	//La View représentant l'écran de la calculatrice
	private static TextView display;

	/**
	 * The double 0.0 converts to exactly zero with scale 0.
	 */
	public static final BigDecimal zero = new BigDecimal(0.0); 

	private static int memoryIndex = 0, mtCount=0;
	private Button clearButton; 

	final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME); 
	final private Context context = this;

	private final IdGenerator idGenerator = new IdGenerator();

	private Button pointButton, minusButton, plusButton, digit6Button,divideButton, multiplyButton, digit7Button;
	private Button validPlusButton, validMinusButton, equalsButton, actionButton;
	private Button totalButton;
	private Button digit0Button, digit1Button ,digit2Button,digit3Button,digit8Button,digit9Button,digit4Button,digit5Button, percentButton;
	private boolean busy;
	private int selectionEnd, selectionStart, insertIndex;

	private int displayOrder, preferredDisplayOrder;
	private String defaultCurrency;
	private String decimalSep; 

	private String[] labels;
	private boolean[] flags;
	private boolean[] canDot;
	private boolean[] groupFlags;
	private boolean[] bracketFlags;
	private boolean[] pendingFlags;
	private boolean[] canSign;
	private boolean[] divEnabled;
	private boolean[] decimalEnabled;
	private boolean[] dirtyFlags;
	private boolean[] minusEnabled;
	private boolean[] clearEnabled;
	private boolean[] usedFlags;
	private boolean[] closedFlags;
	private boolean[] errorFlags;
	private boolean[] equalsEnabled;
	private boolean[] cancelEnabled;
	private int[] cursorPositions;
	private int[] decimalCounts;
	private int[] entryLengths;
	private String[] inputParts;
	private String[] operandTexts;
	private String[] displayTexts;
	private ListView listView;
	private long lastButtonTime;
	// Operands and operators of the expression of the row whose menu is built
	private String[] operandParts;
	private String[] operatorParts;
	private final StringBuilder expression2;
	private int currentIndex;
	private boolean editing2;
	private String entryText;
	private ArrayList<CalcLine> history;
	
	void onKeyPressed() {
		this.restoreAudio();
		// The tone is started only between restoreAudio and muteAudio.
		toneGenerator.startTone(24);
		this.muteAudio();
	}

	/**
	 * Only slot 0 of the per-level arrays is reset; the other slots keep their values.
	 */
	void resetInput(boolean recreate) { 
		entryText = "";
		expression2.delete(0, expression2.length());
		
	display.setText(expression2);			 
	
	updateShareButton();
	currentIndex = 0;
	labels[currentIndex] = "";
	flags[currentIndex] = true;
	canDot[currentIndex] = true;
	canSign[currentIndex] = true;
	decimalCounts[currentIndex] = 0;
	groupFlags[currentIndex] = false; 
	bracketFlags[currentIndex] = false;
	pendingFlags[currentIndex] = false ;
	divEnabled[currentIndex] = true; 
	decimalEnabled[currentIndex] = true;
	dirtyFlags[currentIndex] = false;
	minusEnabled[currentIndex] = true;
	closedFlags[currentIndex] = false;
	usedFlags[currentIndex] = false;
	errorFlags[currentIndex] = false;
	cancelEnabled[currentIndex] = true;
	cursorPositions[currentIndex] = 0;
	entryLengths[currentIndex] = 0;
	inputParts[currentIndex] = "";
	operandTexts[currentIndex] = "";
	displayTexts[currentIndex] = "";
	updateButtonStates();

	// These are set after updateButtonStates, so the minus and total states chosen here are the
	// ones left in place.
	minusButton.setEnabled(minusEnabled[currentIndex] = recreate);
	equalsEnabled[currentIndex] = true;
	totalButton.setEnabled(equalsEnabled[currentIndex]);
}

	private boolean memorySumFlag;
	private ResultAdapter adapter;

	private int selectedRow;     

	private int baseTextSize;


	View.OnTouchListener listTouchListener;

	private LinearLayout keypadLayout, commentsLayout;

	String md5Hex(String query) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			// getBytes() uses the platform default charset.
			md.update(query.getBytes());

			byte[] bhash = md.digest();
			StringBuilder sb = new StringBuilder();
			// Each byte is written without zero padding, so 0x0A gives "a" and 0xFF gives "ff".
			// The result is therefore 16 to 32 characters long, and any stored value compared with
			// it must be built the same way.
			for (byte b : bhash)
				sb.append(Integer.toHexString(b & 0xFF));
			return sb.toString();

		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}
		// An empty string is returned only when MD5 is unavailable.
		return "";
	}

	/**
	 * Builds the context menu entries of a row of the history.
	 */
	ArrayList<MenuEntry> buildRowMenu(int row) {
		getResources().getColor(R.color.DarkTurquoise);
		ArrayList<MenuEntry> items = new ArrayList<>(20);
		selectedRow = row;
		scrollToEntry(row, 0, false, "", 1, false);
		displayOrder = preferredDisplayOrder;
		highlightRow(row);
		String expression = history.get(row).expression.replace(".", AppSettings.decimalSymbol)
				.replace("\u00a0", AppSettings.groupingSymbol);
		String rowId = history.get(row).id;
		String referencingId = "";
		int index = 0;
		int oatIndex = 0;
		int mtBeforeOat = 0;
		boolean referenced = false;
		// Finds a row referencing this one, the last "oat" row and the totals before it
		for (CalcLine line : history) {
			// index is incremented before the checks, so oatIndex is 1-based. An oat row at list
			// position 3 gives oatIndex 4, and row < oatIndex then holds for rows 0 to 3, the oat
			// row included. An oatIndex of 0 means no row contains "oat".
			index++;
			if (line.expression.contains(rowId)) {
				// If several rows contain the id, the last one in the list wins.
				referencingId = line.id;
				referenced = true;
			}
			if (line.expression.contains("oat"))
				oatIndex = index;
			// This runs after oatIndex is updated for the same line, so it counts only MT rows
			// before the first oat row. A later oat row moves oatIndex but leaves this count
			// unchanged.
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
		items.add(new MenuEntry(editIcon, title, 6, "fonts/Android-Action-Bar-Icon-Pack.ttf", editColor,
				Color.WHITE, Color.BLACK, Color.WHITE));

		int insertColor = getResources().getColor(R.color.DarkTurquoise);
		String insertIcon = getString(R.string.insertTot_icon);
		String insertRowText = getString(R.string.insertRow_menu);
		items.add(new MenuEntry(insertIcon, insertRowText, 3, "fonts/Android-Action-Bar-Icon-Pack.ttf", insertColor,
				Color.WHITE, Color.BLACK, Color.WHITE));

		int typeColor = getResources().getColor(R.color.DarkTurquoise);
		String typeIcon = getString(R.string.changeType_icon);
		String type = history.get(row).type;
		if (type.equals("MP") | type.equals("MT")) {
			String typeText;
			int typeId;
			if (type.equals("MT")) {
				typeColor = Color.argb(255, 255, 172, 0);
				// An MT row at or before the last oat row, with fewer than three MT rows ahead of
				// the first oat row, gets id 0 and the [oat] tag instead of id 5.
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
			items.add(new MenuEntry(typeIcon, typeText, typeId, "fonts/Android-Action-Bar-Icon-Pack.ttf", typeColor,
					Color.WHITE, Color.BLACK, Color.WHITE));
		}

		MenuEntry deleteItem;
		if (type.equals("MT") | type.equals("MP") | type.equals("TT")) {
			int totColor = getResources().getColor(R.color.DarkTurquoise);
			String totIcon = getString(R.string.insertTot_icon);
			String totText = getString(R.string.insertTot_menu);
			items.add(new MenuEntry(totIcon, totText, 4, "fonts/Android-Action-Bar-Icon-Pack.ttf", totColor,
					Color.WHITE, Color.BLACK, Color.WHITE));
			String deleteIcon = getString(R.string.delete_icon);
			String deleteText;
			int deleteId;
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
			deleteItem = new MenuEntry(deleteIcon, deleteText, deleteId, "fonts/Android-Action-Bar-Icon-Pack.ttf",
					Color.RED, Color.WHITE, Color.BLACK, Color.WHITE);
		} else {
			// Operators are matched only with a space on each side, so a minus inside an operand
			// stays with it.
			operandParts = expression.split(" [\\+\\-/\\*^] ");
			String raw = history.get(row).expression.replace("\u00a0", "");
			// A leading minus is a sign, not an operator, and "(-" opens a negative operand, so
			// both are removed before splitting on runs of operand characters. For "2 + 3 * 4"
			// this gives ["", "+", "*"]. operatorParts[i] is then the operator before
			// operandParts[i], and split drops trailing empty strings.
			operatorParts = (raw.substring(0, 1).equals("-") ? raw.substring(1, raw.length()) : raw).replace("(-", "")
					.split("[a-z0-9., %()]+");
			int color = getResources().getColor(R.color.DarkTurquoise);
			String editAllIcon = getString(R.string.editAll_icon);
			String editAllText = getString(R.string.editAll_dialog) + " \u21b4";
			items.add(new MenuEntry(editAllIcon, editAllText, 1, "fonts/Android-Action-Bar-Icon-Pack.ttf", color,
					Color.WHITE, Color.BLACK, Color.WHITE));
			int background = Color.WHITE;
			// One entry per operator (id + 100) and per operand (id + 1000)
			for (int part = 0; part < operandParts.length; part++) {
				color = getResources().getColor(R.color.DarkTurquoise);
				if (operatorParts.length != 0)
					operatorParts[part] = operatorParts[part].replaceAll("[ %]", "");
				// Slot 0 of operatorParts is empty, so the first operand gets no operator entry.
				if (part + 1 <= operatorParts.length && !operatorParts[part].equals("")) {
					items.add(new MenuEntry(" ", operatorParts[part], part + 100, "fonts/Android-Action-Bar-Icon-Pack.ttf",
							color, Color.LTGRAY, Color.BLACK, Color.WHITE));
				}
				items.add(new MenuEntry(" ", operandParts[part], part + 1000, "fonts/Android-Action-Bar-Icon-Pack.ttf",
						color, Color.LTGRAY, Color.BLACK, Color.WHITE));
				background = Color.LTGRAY;
			}
			String totIcon = getString(R.string.insertTot_icon);
			String totText = getString(R.string.insertTot_menu);
			items.add(new MenuEntry(totIcon, totText, 4, "fonts/Android-Action-Bar-Icon-Pack.ttf", color, background,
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
			deleteItem = new MenuEntry(deleteIcon, deleteText, deleteId, "fonts/Android-Action-Bar-Icon-Pack.ttf",
					Color.RED, Color.WHITE, Color.BLACK, Color.WHITE);
		}
		items.add(deleteItem);
		display.setText(AppSettings.decimalZeros);
		resetDisplay();
		display.setText(AppSettings.decimalZeros);
		// selectedRow keeps the row only when displayOrder is 0; -1 means no selection.
		if (displayOrder == 0)
			selectedRow = row;
		else
			selectedRow = -1;
		// Only expression rows, not MP or MT, mark the entry dirty and turn the percent key into
		// ±.
		if (!history.get(row).type.equals("MP") & !history.get(row).type.equals("MT")) {
			dirtyFlags[currentIndex] = true;
			percentButton.setText("\u00b1");
		}
		updateButtonStates();
		return items;
	}

	String saltedHashAlt(String query) { 

		// The settings are appended in a fixed order with no separator, so changing any of them,
		// or the order, changes the hash. This differs from saltedHash only in the last field.
		String concatQuery = 
				query + defaultCurrency+decimalSep+
						AppSettings.decimalPref+AppSettings.zoomLevel+
						AppSettings.showOverallTotal+
						AppSettings.autoEntryLabels+
						AppSettings.entryOrder+
						AppSettings.parametresDevis+
						AppSettings.variablesDelta; 
		
		return md5Hex(concatQuery);

	}

	String saltedHash(String query) {
		String concatQuery = 
				query + defaultCurrency+decimalSep+AppSettings.decimalPref+AppSettings.zoomLevel+
				AppSettings.showOverallTotal+AppSettings.autoEntryLabels+AppSettings.entryOrder+AppSettings.parametresDevis+AppSettings.variablesString; 
		return md5Hex(concatQuery);
	}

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

	void addRow(int viewType) { 
		String id=idGenerator.nextId();
		String p = viewType==0?"MT":"MP";
		// set replaces the slot at insertIndex, so that slot must already exist. A viewType of 0
		// makes an MT row, and any other value makes an MP row.
		history.set(insertIndex, new CalcLine(id, "", "" , "0",zero,zero, zero, p, 0,"0",0,0));
		// Undo state is pushed before subtotals are recomputed.
		pushUndoState(insertIndex,99);
		addSubtotals(context,history,0,true,"");
		scrollToEntry(insertIndex,0,false, "", 1, true); 
		if(displayOrder==0) 
			selectedRow = insertIndex;
		else selectedRow=-1;
		// -1 marks that no insertion is pending.
		insertIndex = -1;
		resetDisplay();
		invalidateOptionsMenu();
		expression2.delete(0, expression2.length());	 
		toggleDisplay(displayOrder, 0);
	}

	void removeLastRow(boolean undo) {
		lastButtonTime=0;  
		busy = false;
		// Bulk removal happens only when the selection ends on the last row and spans at least
		// three rows, for example start 3 and end 5. selectionEnd != 0 rules out the empty
		// selection.
		if (selectionEnd!=0&selectionEnd==history.size()-1&selectionEnd-selectionStart>1){
			// Removing from the end downward keeps the lower indexes valid while the list shrinks.
			for(int i=selectionEnd;i>=selectionStart;i--) {
				// memoryIndex is read from whichever row is last at this step, before row i is
				// removed.
				if(history.get(history.size()-1).memoryIndex!=0)
					memoryIndex = history.get(history.size()-1).memoryIndex;
				if(history.get(i).type.equals("MT"))
					mtCount--;
				history.remove(i);
			}
			selectionEnd = selectionStart = 0; 
			validPlusButton.setVisibility(View.GONE);
			validMinusButton.setVisibility(View.GONE);
			totalButton.setVisibility(View.VISIBLE);
			totalButton.setEnabled(true);

			updateShareButton();
			display.setText(AppSettings.decimalZeros);			 
			scrollToEntry(history.size()-1,0,false, "", 1, true);
			markListTouched(listView);
			resetDisplay();
		}
		else {
			// history must hold at least one row, or two if the last one is TT. A trailing TT row
			// is dropped first so that the row beneath it is the one examined and removed.
			// Subtotals are rebuilt afterward only in that case.
			boolean c = history.get(history.size()-1).type.equals("TT");
			if(c)  history.remove(history.size()-1);
			if(history.get(history.size()-1).memoryIndex!=0){
				memoryIndex = history.get(history.size()-1).memoryIndex;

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
			history.remove(history.size()-1);
			if(c) addSubtotals(context,history,"");
			scrollToEntry(history.size()-1,0,false, "", 1, true);
			markListTouched(listView);
			resetDisplay();
			if(history.size()>0){
				if(history.get(history.size()-1).type.equals("MP")){
					actionButton.setVisibility(View.GONE);
					actionButton.setEnabled(false);
				}
			}
		}
		editing2=false;
		memorySumFlag=false;

		if(history.size()>0) {
			clearEnabled[currentIndex] = true;
			clearButton.setEnabled(clearEnabled[currentIndex]);
		}
		
		if(undo){
			// Undo state is recorded after the removal, at the new last index.
			pushUndoState(history.size()-1,0);
		}
		invalidateOptionsMenu();
	}

	void initViews() {

		commentsLayout = (LinearLayout) findViewById(R.id.LA_Commentaires);
		commentsLayout.setOnTouchListener(listTouchListener);
		commentsLayout.setOnClickListener(this);
		commentsLayout.setTag("fondliste");
		commentsLayout.setBackgroundColor(AppSettings.colorBlack);

		//Lie la ListeView de la calculatrice
		listView = (ListView) findViewById(R.id.list);
		listView.setOnTouchListener(listTouchListener);
		// Touch handling is detached on every scroll callback and reattached on each scroll state
		// change.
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

		// setAllCaps is available only from API 17.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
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

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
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

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
			multiplyButton.setAllCaps(false);
		
		this.multiplyButton.setText(Html.fromHtml(AppSettings.multiplySymbol+
				" <small><sup>"+AppSettings.powerSymbol+ "</sup></small>")
				);

		this.percentButton = (Button) findViewById(R.id.buttonPourcent);
		this.percentButton.setOnClickListener(this);
		this.percentButton.setOnTouchListener(listTouchListener);

		equalsButton.setText("M=");
		validPlusButton.setText("C=");
		validMinusButton.setText("D=");
		boolean b2 = false;;
		// b2 becomes true at the first MT or MP row. The plain "T" label is used then; otherwise
		// the label is T with a % superscript.
		for(CalcLine c:history){
			b2 = c.type.equals("MT")|c.type.equals("MP"); 
			if (b2)
				break;
		}
		totalButton.setText(b2?"T":Html.fromHtml("T  <small><sup>%</sup></small>"));
		actionButton.setText("♢");

	}
}
