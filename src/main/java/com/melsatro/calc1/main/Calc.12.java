package com.melsatro.calc1.main;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

	public class Calc extends Activity implements View.OnClickListener {

		private static TextView display;
		private static Calc instance;
		AudioManager audioManager;
		/**
		 * 100 is the top of ToneGenerator's 0–100 volume range.
		 */
		final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
		private int savedSystemVolume;
		private int displayMode;
		private int currentIndex;
		private final StringBuilder expression2;
		private int sourceIndex;
		private ArrayList<CalcLine> history;
		private ResultAdapter adapter;
		private boolean busy;
		private boolean isNew;
		private String title;
		private final IdGenerator idGenerator = new IdGenerator();
		private String md5AllNoDates;
		private String cachedText;
		private String cachedStatus;
		private int selectedRow;
		private int editMode;
		private ListView listView;
		private LinearLayout keypadLayout;
		private int baseTextSize;
		private int lastIndex;
		private String md5All;
		private boolean[] boolFlags;
		private String documentTitle;
		private String extraStr5;
		private String extraStr4;
		private String decimalSep;
		private int listPosition;
		private int cursorA;
		private int colCursor;
		private boolean awaitingPreferences;
		private String defaultCurrency;
		private Button deleteButton;
		private Button backspaceButton;
		private Button backspaceButton2;
		private Button actionButton;
		private Button dotButton;
		private Button digit4Button;
		private Button digit5Button;
		private Button digit8Button;
		private Button validMinusButton;
		private Button divideButton;
		private Button multiplyButton;
		private Button percentButton;
		private String[] entryTexts;
		private String[] numberTokens;
		private ArrayList<UndoState> history2;
		private int lineNumber;
		private LinearLayout commentsLayout;
		private boolean backDoublePress;
		private boolean animateRemovePending;
		private boolean animateAddPending;
		private boolean autoSave;
		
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
				adView.c();
			}
			awaitingPreferences = false;
		}

		@Override
		protected void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			saveState();
		}

		@Override
		public  void onStart() {
			super.onStart();
		}

		@Override
		public  void onStop() {
			super.onStop();
		}

		/**
		 * context must stay declared above dataStore. Field initializers run in source order, and
		 * moving it below would pass null to CalcApplication.
		 */
		private final Context context = this;
		private final CalcApplication dataStore = new CalcApplication(context);
		private Integer calculationId;
		private Button buttonL;
		private com.google.android.gms.ads.AdView adView;


		//////////////////////////////////////////// *// Get default text
		String getDefaultText() {
			return md5Hex(CalcApplication.variablesString);
		}

		///////////////////////////////////////////// *// Save calculation settings
		void saveCurrentLine() {
			autoSave = false;
			documentTitle = CalcApplication.buildDevisSettings(defaultCurrency, decimalSep, CalcApplication.overallTotalTitle,
																cursorA, colCursor);
			ContentValues contentValues = new ContentValues();
			contentValues.put("str1", documentTitle);
			// calculationId is set in loadFormula, which must have run before either save.
			getContentResolver().update(Uri.withAppendedPath(
					CalculsColumns.CONTENT_URI, calculationId.toString()),
					contentValues, calculationId.toString(), null);
		}

		///////////////////////////////////////////// *// Save last result
		void saveLastEntry() {
			final ContentValues contentValues = new ContentValues();

			// The history must hold at least one line here; an empty list makes get(-1) throw.
			final String lastType = history.get(history.size() - 1).operator;
			contentValues.put("last_type", lastType);

			DecimalFormat dsfFormat;
			BigDecimal bigValue;
			int scale;
			String filtered;
			// Lines with the "=" operator are always stored with six decimals and US symbols,
			// whatever the user's decimal setting is.
			if (lastType.equals("=")) {
				dsfFormat = new DecimalFormat("@###,###,###,###,###", CalcApplication.symbolsUs);
				bigValue = history.get(history.size() - 1).value;
				scale = 6;
			} else {
				dsfFormat = CalcApplication.decimalFormat;
				bigValue = history.get(history.size() - 1).value;
				// Decimal places follow the length of the decimal pattern minus one, so the
				// default ".00" gives a scale of 2 and ".000" gives 3.
				scale = CalcApplication.decimalPref.length() - 1;
			}
			// HALF_EVEN rounds a tie to the even neighbour, so 2.125 at scale 2 is stored as 2.12
			// and 2.135 as 2.14.
			filtered = dsfFormat.format(
					bigValue
							.setScale(scale,
									RoundingMode.HALF_EVEN));
			contentValues.put("last_ligne", filtered);
			// The in-memory list entry at listPosition is updated with the same text so it matches
			// the stored row without a reload.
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

		///////////////////////////////////////////// *// Load previous operation
		public void showPreviousOperation() {
			// Runs only when not busy and editMode is 1; the single | reads both fields, which has
			// no side effect.
			if (busy | editMode != 1) {} else {
				toggleDisplay(2, lastIndex);
				display.setText(CalcApplication.decimalZeros);
				refreshDisplay();
				}
		}

		///////////////////////////////////////////// *//  Load next operation
		public void showNextOperation() {
			// Runs only when not busy and editMode is 0.
			if (busy | editMode != 0) {} else {
				toggleDisplay(2, lastIndex);
				display.setText(CalcApplication.decimalZeros);
				refreshDisplay();
			}
		}

		// Copy of the source line with the formula rebuilt from the entries
		CalcLine cloneLastLine() {
			// Every field is copied from the line at sourceIndex, not the last line; only the
			// formula is rebuilt from the current entries.
			final String formulaString = buildFormula(entryTexts, numberTokens);
			final CalcLine returnValue = new CalcLine(history.get(sourceIndex).kind,
								  history.get(sourceIndex).prefix, history.get(sourceIndex).label,
								  cleanFormula(formulaString), history.get(sourceIndex).value,
								  history.get(sourceIndex).displayValue,
								  history.get(sourceIndex).unit,
								  history.get(sourceIndex).operator,
								  history.get(sourceIndex).comment,
								  history.get(sourceIndex).tag,
								  history.get(sourceIndex).extra,
								  history.get(sourceIndex).option);
			return returnValue;
		}

		///////////////////////////////////////////// *// Load calculation from intent extras
		void loadFormula() {
			final Bundle getBundle = this.getIntent().getExtras();
			final String formulas = getBundle.getString("Formules");
			title = getBundle.getString("Titre");
			documentTitle = getBundle.getString("prefsCalcul");
			calculationId = getBundle.getInt("Id", 0);
			extraStr5 = getBundle.getString("str5");
			extraStr4 = getBundle.getString("str4");
			listPosition = getBundle.getInt("posDsListFormule", 0);
			
			// The intent must carry extras with a "Formules" string, or the equals call throws. An
			// empty string also takes this branch and is then treated as a new calculation below.
			if (!formulas.equals("New")) {

				// Get defaults settings
				loadDefaults();

				SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
				final SharedPreferences.Editor prefsEditor = defaultSharedPreferences
						.edit();

				// While awaitingPreferences is set, the four settings in the document are not
				// copied into the preferences; onResume clears the flag.
				if (!awaitingPreferences) {
					Pattern pattrn;
					Matcher m1;
					// If overallTotal set
					pattrn = Pattern.compile("overAllTotal;(.*?)\u00B5", Pattern.DOTALL);
					m1 = pattrn.matcher(documentTitle);
					if (m1.find()) {
						// Boolean.valueOf is true only for "true" in any case; any other text
						// gives false.
						CalcApplication.showOverallTotal = Boolean.valueOf(m1.group(1));
					} else {
						CalcApplication.showOverallTotal = false;
					}
					prefsEditor.putBoolean("overAllTotal", CalcApplication.showOverallTotal);

					// If zoomLevel set
					pattrn = Pattern.compile("zoomLevel;(.*?)\u00B5", Pattern.DOTALL);
					m1 = pattrn.matcher(documentTitle);
					if (m1.find()) {
						// A value that is not a whole number makes Integer.valueOf throw here.
						CalcApplication.zoomLevel = Integer.valueOf(m1.group(1));
					} else {
						CalcApplication.zoomLevel = 0;
					}
					prefsEditor.putString("zoomLevel", String.valueOf(CalcApplication.zoomLevel));

					// If number of decimals set
					pattrn = Pattern.compile("nbDecPref;(.*?)\u00B5",
							Pattern.DOTALL);
					m1 = pattrn.matcher(documentTitle);
					CalcApplication.decimalPref = m1.find() ? m1.group(1) : ".00";
					prefsEditor.putString("nbDecPref", CalcApplication.decimalPref);
					
					// If entry order set
					pattrn = Pattern.compile("ordreSaisie;(.*?)\u00B5",
							Pattern.DOTALL);
					m1 = pattrn.matcher(documentTitle);
					if (m1.find()) {
						CalcApplication.entryOrder = Boolean.valueOf(m1.group(1));
					} else{CalcApplication.entryOrder = false;}
					
					prefsEditor.putBoolean("ordreSaisie", CalcApplication.entryOrder);
				}
				
				// commit writes synchronously, so the values are stored before the blocks below
				// run.
				prefsEditor.commit();

				Pattern pattrn;
				Matcher m1;	
				// If auto entry labels
				pattrn = Pattern.compile("libellesSaisieAuto;(.*?)\u00B5",
						Pattern.DOTALL);
				m1 = pattrn.matcher(documentTitle);
				if (m1.find()) {
					// Inside a nested block the ¨ stands in for µ, so the outer lazy match stops
					// at the real terminator; the µ is put back only after extraction.
					CalcApplication.parseTotals(m1.group(1).replace(
							"\u00a8", "\u00b5"));
					CalcApplication.saveLibelles(getBaseContext());
				}
				// If quote parameters
				pattrn = Pattern.compile("parametresDevis;(.*?)\u00B5",
						Pattern.DOTALL);
				m1 = pattrn.matcher(documentTitle);
				if (m1.find()) {
					CalcApplication.parseParametres(m1.group(1).replace(
							"\u00a8", "\u00b5"));
					CalcApplication.saveParametres(getBaseContext());
				}
				// If quote variables
				pattrn = Pattern.compile("variablesDevis;(.*?)\u00B5",
						Pattern.DOTALL);
				m1 = pattrn.matcher(documentTitle);
				if (m1.find()) {
					CalcApplication.parseVariables(m1.group(1).replace(
							"\u00a8", "\u00b5"));
					CalcApplication.saveVariables(getBaseContext());
				}

				// Set new defaults settings
				dataStore.loadPreferences();

			} else {

				// Reset defaults settings
				CalcApplication.resetDevisFields(context);

			}
			cachedStatus = buildStatus(formulas);

			cachedText = buildText(formulas);

			md5All = getDefaultText();

			md5AllNoDates = getDefaultFormatted();


			// New, template or empty calculation
			if (formulas.equals("New") | formulas.equals("Mod\u00e8le") | formulas.equals("")) {

				// Initialize a New Calculus
				isNew = true;
				clearAll(true);
				toggleDisplay(1, 0);

				if (formulas.equals("Mod\u00e8le")) {
					DialogHelper.buildHtmlDialog(context, com.melsatro.calc1.free.R.string.ok_alert,
												 getString(com.melsatro.calc1.free.R.string.dontForget_calc)
												 ,getString(com.melsatro.calc1.free.R.string.templatePolicy_calc));

					title = this.getIntent().getExtras().getString("Titre");
				}
			} else {
				history = idGenerator.deserialize(formulas);
				computeLines(context, history, 0, true, "");

				invalidateOptionsMenu();
				toggleDisplay(0, 0);

				// Scroll to last entry
				scrollToEntry(history.size() - 1, 2, true, "", 1, false);
				lastIndex = history.size() - 1;
				display.setText(CalcApplication.decimalZeros);
				refreshDisplay();

				// Alert you cannot save this document if:
				if (!CalcApplication.inAppPurchasesList.contains("edit_calculus")
						& !CalcApplication.inAppPurchasesList.contains("export_excel")
						&& extraStr5.contains("Import")) {
					final AlertDialog.Builder alert5A = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
					alert5A.setTitle(com.melsatro.calc1.free.R.string.warning_alert);
					alert5A.setIcon(android.R.drawable.ic_dialog_alert);
					alert5A.setMessage(getString(com.melsatro.calc1.free.R.string.noSave_alert));
					// The dialog can't be dismissed, so OK is the only way out: it closes with
					// result code 100.
					alert5A.setCancelable(false);
					alert5A.setPositiveButton(getString(com.melsatro.calc1.free.R.string.ok_alert),
							new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog,
													final int whichButton) {
									final Intent returnIntent = new Intent();
									setResult(100, returnIntent);
									finish();
								}
							});
					alert5A.create().show();
				}
			}
			// This first undo snapshot records the loaded state. Animation state 99 matches
			// neither 0 nor 1 in goForward, so returning to it plays no animation.
			history2.add(new UndoState(idGenerator.serialize(history), cursorA, colCursor, history.size() - 1, 99));
		}

		///////////////////////////////////////////// *// Go forward in history
		public void goForward() {
			if (busy != true) {
				// At the newest snapshot there is nothing to go forward to, and the key handler
				// runs instead.
				if (lineNumber < history2.size() - 1) {
					if (!backDoublePress)
						setHighlightMode(true);
					// Stepping onto the final snapshot turns split mode off.
					if (lineNumber == history2.size() - 2)
						setSplitMode(false);
					lineNumber += 1;
					// An empty serialized string stands for an empty calculation, so the list is
					// cleared instead of deserialized.
					if (!history2.get(lineNumber).serializedLines.equals("")) {
						final int etatIntWithAnimation = history2.get(lineNumber).animationState;
						history = idGenerator.deserialize(history2.get(lineNumber).serializedLines);

						if (etatIntWithAnimation == 0) {
							animateRemovePending = true;
						} else if (etatIntWithAnimation == 1) {
							animateAddPending = true;
						}
					} else {
						history.clear();
					}
					cursorA = history2.get(lineNumber).cursor;
					colCursor = history2.get(lineNumber).column;
					computeLines(context, history, 0, true, "");
					invalidateOptionsMenu();

					rebuildAdapter(history2.get(lineNumber).position, "", 1, true);
					selectedRow = history2.get(lineNumber).position;
					listView.setSelection(history2.get(lineNumber).position - 1);

					display.setText(CalcApplication.decimalZeros);
					refreshDisplay();
					updateHistoryButtons();
				} else {
					onKeyPressed();
					setSplitMode(false);
				}
			}
		}
		
		///////////////////////////////////////////// *// Load all Ads
		void loadAds() {

			// Only without in-app purchases
			if (CalcApplication.inAppPurchasesList.isEmpty()) {

				com.google.android.gms.ads.AdView bannerView = new com.google.android.gms.ads.AdView(this);
				bannerView.setAdUnitId("YOUR_AD_UNIT_ID");
				LinearLayout AdsLayoutTop = (LinearLayout) findViewById(com.melsatro.calc1.free.R.id.AdsLayout);
				AdsLayoutTop.setBackgroundColor(getResources().getColor(com.melsatro.calc1.free.R.color.Gray));

				// The display is hidden by default and shown again only in the editMode 1
				// branches.
				display.setVisibility(View.GONE);

				// Place Ads
				if (getAdPosition() != 0) {

					LinearLayout AdsLayoutBas = (LinearLayout) findViewById(com.melsatro.calc1.free.R.id.AdsLayoutBas);
					AdsLayoutBas.setBackgroundColor(getResources().getColor(com.melsatro.calc1.free.R.color.Gray));
					AdsLayoutBas.setVisibility(View.GONE);
					if (editMode != 1) {
						bannerView.setAdSize(com.google.android.gms.ads.AdSize.j);
						AdsLayoutTop.setVisibility(View.GONE);
						// An existing banner is removed before the new one is added, so repeated
						// calls don't stack banners.
						if (AdsLayoutBas.getChildCount() == 1) {
							AdsLayoutBas.removeViewAt(0);
						}
						AdsLayoutBas.addView(bannerView, 0);

						AdsLayoutBas.setVisibility(View.VISIBLE);

					} else {
						bannerView.setAdSize(com.google.android.gms.ads.AdSize.d);
						display.setVisibility(View.VISIBLE);
						// Position 1 puts the banner before the other child of the top layout, and
						// position 2 puts it after.
						if (getAdPosition() == 1) {
							if (AdsLayoutTop.getChildCount() == 2) {
								AdsLayoutTop.removeViewAt(0);
							}
							AdsLayoutTop.addView(bannerView, 0);
						} else if (getAdPosition() == 2) {
							if (AdsLayoutTop.getChildCount() == 2) {
								AdsLayoutTop.removeViewAt(1);
							}
							AdsLayoutTop.addView(bannerView, 1);

						}
						AdsLayoutTop.setVisibility(View.VISIBLE);

					}
				} else {
					if (editMode == 1) {
						bannerView.setAdSize(com.google.android.gms.ads.AdSize.d);
						AdsLayoutTop.setVisibility(View.GONE);
						display.setVisibility(View.VISIBLE);
					} else {
						bannerView.setAdSize(com.google.android.gms.ads.AdSize.j);
						if (AdsLayoutTop.getChildCount() == 1) {
							AdsLayoutTop.removeViewAt(0);
						}
						AdsLayoutTop.addView(bannerView);
						AdsLayoutTop.setVisibility(View.VISIBLE);

					}

				}
				com.google.android.gms.ads.AdRequest.Builder adRequest = new com.google.android.gms.ads.AdRequest.Builder();
				adRequest.b("YOUR_TEST_DEVICE_ID");
				bannerView.loadAd(adRequest.a());
			}
		}

		///////////////////////////////////////////// *// Mute system and ring volume when set
		void muteAudio() {
			audioManager = (AudioManager) instance.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			// Volumes are read before muting so restoreAudio can put them back. displayMode holds
			// the ring volume. The reads happen even when nothing is muted.
			savedSystemVolume = audioManager
					.getStreamVolume(AudioManager.STREAM_SYSTEM);
			displayMode = audioManager
					.getStreamVolume(AudioManager.STREAM_RING);
			if (CalcApplication.undoWithVolume) {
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

		///////////////////////////////////////////// *// Restore saved volumes
		void restoreAudio() {
			audioManager = (AudioManager) instance.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			audioManager
			.setStreamMute(AudioManager.STREAM_SYSTEM, false);
			audioManager.setStreamMute(AudioManager.STREAM_RING,
					false);
			audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM,
					savedSystemVolume, 0);
			audioManager.setStreamVolume(AudioManager.STREAM_RING,
					displayMode, 0);
		}


		class SwipeListener extends GestureDetector.SimpleOnGestureListener {

			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				try {

					float diffY = e2.getY() - e1.getY();
					float diffX = e2.getX() - e1.getX();
					e1.getY();
					e2.getY();

					// The larger axis decides the direction. A fling must cover more than 120 px
					// at over 200 px/s.
					if (Math.abs(diffX) > Math.abs(diffY)) {
						// Horizontal FLING direction
						if ((Math.abs(diffX) > 120.0F)
								&& (Math.abs(velocityX) > 200.0F)) {
							int direction = diffX > 0.0F ? 1 : diffX == 0.0F ? 0 : -1;
						}
					} else if ((Math.abs(diffY) > 120.0F)
							&& (Math.abs(velocityY) > 200.0F)) {
						// Vertical FLING direction

						////////////////////////////////////////////* // Bottom
						if (diffY > 0) {
							
							showPreviousOperation();

							////////////////////////////////////////////* // Top
						} else {
							showNextOperation();

						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				// false is returned even after a swipe is handled, so the event is never reported
				// as consumed.
				return false;
			}
		}
	}
