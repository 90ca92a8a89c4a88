package com.melsatro.calc1.main;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Calc extends Activity implements View.OnClickListener {

   private static TextView display;
   public static final BigDecimal ZERO = new BigDecimal(0.0);
   public static String expression = "oat;";
   private static int memoryIndex = 0; // pour les indexes de mémorisation
   private Button entryButton;
   private Button memoryPlusButton;
   private Button memoryMinusButton;
   private Button convertButton;
   private boolean isNew;
   private String[] labels;
   private boolean[] dirtyFlags; // to prevent backing up non modified but listed calculuses !
   private BigDecimal exchangeRate;
   private boolean[] selectionFlags;
   private boolean[] resultShown;
   private boolean[] backspaceEnabled;
   private LinearLayout mainLayout;
   private int[] cursorPositions;
   private ListView listView;
   private LinearLayout commentsLayout;
   private ResultAdapter adapter;
   private int itemCount;
   private Button percentButton;
   private Button multiplyButton;
   private Button divideButton;
   private Button minusButton;
   private int firstVisiblePos;
   private int lastVisiblePos;
   private Button equalsButton;
   private Button memoryRecallButton;
   private Button signButton;
   private int displayMode;
   final ToneGenerator toneGenerator = new ToneGenerator( AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME );
   private final Context context=this; // pour les boîtes de dialogue
   private final IdGenerator idGenerator = new IdGenerator();
   private final StringBuilder expression2;
   private int currentIndex;
   private int insertIndex;
   private int editIndex;
   private boolean busy;
   private int lastIndex;
   private int selectedRow; // pour gerer les lignes séléctionnées.
   private boolean displayLocked;
   private boolean animationDone;
   private int displayOrder;
   private ArrayList<CalcLine> history;
   private String documentName;
   private String currencyInfo;
   private String savedFormulasKey;
   private String savedDetailsKey;
   private String currentDetailsKey;
   private String savedDatesKey;
   private String fromCurrency;
   private String toCurrency;
   private String sourceTitle;
   private String lastEntryState;
   private int currencyFormat;
   private int currencyPosition;
   private boolean autoSave;
   private int baseTextSize;
   private boolean animateAddPending;

   // rafraîchit la liste puis place la ligne voulue dans la zone visible
   void scrollToEntry(int position, int scrollMode, boolean keepSelection, String message, int refreshMode, boolean animate) {
      // Read before refreshAdapter, because setting a new adapter resets the list's scroll
      // position.
      firstVisiblePos = listView.getFirstVisiblePosition();
      lastVisiblePos = listView.getLastVisiblePosition();
      if (refreshMode != 0) {
         refreshAdapter(position, message, refreshMode, animate);
      } else {
         // With refreshMode 0 the adapter receives -1 rather than the position.
         refreshAdapter(-1, message, refreshMode, animate);
      }
      if (keepSelection) {
         selectedRow = position;
      } else {
         selectedRow = -1;
      }
      int selection;
      // Mode 0 keeps the row visible with minimal movement. With rows 10 to 20 on screen, position
      // 19 selects 11 (scroll down one), 15 selects 10 (stay) and 10 selects 9 (scroll up one).
      // The last history row is always selected directly.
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
    * An empty warning means a Yes/No delete question. Any other text shows only an OK button,
    * which still deletes. "TT" rows always get the redisplay message instead.
    */
   void confirmDelete(final int position, String warning) {
      if (AppSettings.askConfirmation) {
         AlertDialog.Builder builder = new AlertDialog.Builder(this, 3);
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
                  // No redraws the list and keeps the row selected only in display order 0.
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
               // When undoWithVolume is on, volume-up closes the dialog without deleting.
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

   void refreshAdapter(int position, String message, int refreshMode, boolean animate) {
      if (!toCurrency.equals("") & !fromCurrency.equals("")) {
         // les taux sont enregistrés sous la forme "<devise>...;<taux>µ"
         Matcher fromMatcher = Pattern.compile("(" + fromCurrency + ".*?;.*?\u00b5)").matcher(AppSettings.currencyRates);
         Matcher toMatcher = Pattern.compile("(" + toCurrency + ".*?;.*?\u00b5)").matcher(AppSettings.currencyRates);
         String toRate = "";
         if (toMatcher.find()) {
            toRate = toMatcher.group().substring(toMatcher.group().indexOf(";") + 1, toMatcher.group().length() - 1);
         }
         String fromRate = "";
         if (fromMatcher.find()) {
            fromRate = fromMatcher.group().substring(fromMatcher.group().indexOf(";") + 1, fromMatcher.group().length() - 1);
         }
         // "0.00" marks a currency without a rate and "" one not found in the list. Example: to
         // 1.10 and from 0.55 give 2.00000000, with 8 decimals and HALF_EVEN rounding.
         if (!toRate.equals("0.00") & !fromRate.equals("0.00") & !toRate.equals("") & !fromRate.equals("")) {
            exchangeRate = BigDecimal.valueOf(Double.valueOf(toRate).doubleValue())
                  .divide(BigDecimal.valueOf(Double.valueOf(fromRate).doubleValue()), 8, RoundingMode.HALF_EVEN);
         } else {
            // Each failing side shows its own alert, so up to two can stack. Afterwards conversion
            // falls back to the default currency with no source currency and a zero rate.
            if (toRate.equals("") | fromRate.equals("")) {
               final AlertDialog alert = DialogHelper.createAlert(this, android.R.drawable.ic_dialog_alert,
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
               final AlertDialog alert = DialogHelper.createAlert(this, android.R.drawable.ic_dialog_alert,
                     getString(R.string.warning_alert), getString(R.string.noCurrency_devise) + toCurrency + " !");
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
               final AlertDialog alert = DialogHelper.createAlert(this, android.R.drawable.ic_dialog_alert,
                     getString(R.string.warning_alert), getString(R.string.cantConvert_devise) + fromCurrency + " !");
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
            toCurrency = AppSettings.defaultCurrency;
            fromCurrency = "";
            exchangeRate = BigDecimal.ZERO;
         }
      } else {
         // Without both currencies, conversion is off: no source currency and a zero rate.
         fromCurrency = "";
         exchangeRate = BigDecimal.ZERO;
      }
      adapter = new ResultAdapter(this, history, position, message, refreshMode, fromCurrency, exchangeRate, toCurrency, animate);
      listView.setAdapter(adapter);
      // The display is not animated for refreshMode 2 or while the display is locked.
      if (refreshMode != 2 & !displayLocked) {
         animateButtonPress(display);
      }
   }

	public void onLeave(AlertDialog.Builder builder) {
      // An empty history is never backed up; the activity just finishes.
      if (history.size() != 0) {
         if (!isNew) {
            // & binds tighter than |, so the last test is (export_excel done AND title is
            // "Import"); any match hands off to saveBeforeAction, which finishes the activity
            // itself, hence the return.
            if (sourceTitle.equals("") | sourceTitle.equals("Ne pas effacer: Tip calculation")
                        | AppSettings.doneTasks.contains("edit_calculus")
                        | AppSettings.doneTasks.contains("export_excel") & sourceTitle.equals("Import")) {
               saveBeforeAction(builder, "open");
               return;
            }
            saveCurrentLine();
            clearAll(true);
         } else {
            // A new calculation is always stored under a generated title, with a bottom toast.
            autoBackup(idGenerator.newId(), 1);
            fromCurrency = "";
         }
      } else {
         fromCurrency = "";
      }
		finishWithResult(autoSave, false);
   }

void saveBeforeAction(AlertDialog.Builder builder, final String action) {
	currentDetailsKey = saltedHashAlt(idGenerator.toFormulas(history));
   String formulasKey = saltedHash(idGenerator.toFormulas(history));
   // Equal formula hashes mean nothing changed, so no dialog is shown; the last entry is saved
   // only if none was recorded.
   if (!savedFormulasKey.equals(formulasKey)) {
	// & binds tighter than |, so the dialog shows when the detail hash changed, or when it is
	// unchanged but the saved dates differ from the template with both date fields empty.
	if (!currentDetailsKey.equals(savedDetailsKey) | (savedDetailsKey.equals(currentDetailsKey) & !savedDatesKey.equals(md5Hex("dateDevis;\u00b5dateFinDevis;\u00b5")))) {
		builder.setTitle(documentName);
		builder.setMessage(R.string.saveChange_alert);
		builder.setIcon(android.R.drawable.ic_menu_save);
		builder.setPositiveButton(R.string.yes_alert, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				saveCalculation(idGenerator.toFormulas(history));
				clearAll(true);
			// Only "new", "open" and "quit" trigger an action; any other string just clears the
			// calculation.
			if (action.equals("new")) {
				isNew = true;
				dialog.cancel();
			} else if (action.equals("open")) {
				fromCurrency = "";
				finishWithResult(autoSave, false);
			} else if (action.equals("quit")) {
				finishWithResult(autoSave, true);
			}
			dialog.cancel();
			}
		});			
		// No does not discard: it stores a copy titled with the exact-copy prefix before clearing.
		builder.setNegativeButton(getString(R.string.no_alert) + "\n(" + getString(R.string.copyCreated_alert) + ")", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				autoBackup("! (" + getString(R.string.exactCopy_prefs) + ") " + documentName, 0);
				clearAll(true);
				if (action.equals("new")) {
					isNew = true;
					dialog.cancel();
				} else if (action.equals("open")) {
					fromCurrency = "";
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
        // Only the dates differ from an empty template here, so they are cleared and persisted
        // without asking.
        AppSettings.quoteDate = "";
        AppSettings.quoteEndDate = "";
        AppSettings.saveVariables(context);
		clearAll(true);
		if (action.equals("new")) {
	         isNew = true;
		} else if (action.equals("open")) {
            fromCurrency = "";
			finishWithResult(autoSave, false);
		} else if (action.equals("quit")) {
			finishWithResult(autoSave, true);
         }
      }
	} else {
		if (lastEntryState.equals("")) {
			saveLastEntry();
		}
	clearAll(true);
	if (action.equals("new")) {
		isNew = true;
	} else if (action.equals("open")) {
		fromCurrency = "";
		finishWithResult(autoSave, false);
	} else if (action.equals("quit")) {
		finishWithResult(autoSave, true);
		}
	}
}

void setListTouched(ListView list) {
	animateAddPending = true;
}

void animateView(TextView view) {
   Animation animation = AnimationUtils.loadAnimation(this, R.anim.saisie);
   view.startAnimation(animation);
}

/**
 * Requires a non-empty history, since the last line is read unconditionally. toast is 0 for none,
 * 1 for bottom and 2 for vertically centred.
 */
void autoBackup(String title, int toast) {
	title = applyTitleFormat(title);
		autoSave = true;
		currencyInfo = AppSettings.currencyHeader(toCurrency, fromCurrency, AppSettings.overallTotalTitle, currencyFormat, currencyPosition);
	   ContentValues values = new ContentValues();
	      values.put("titre", title);  
	      long now=System.currentTimeMillis();
	      values.put("formules", idGenerator.toFormulas(history));
	      // Creation and modification times share one timestamp, since the row is new.
	      values.put("date_cre", now);
		  values.put("date_mod", now);
		values.put("first_ligne", history.get(history.size()-1).label);
		String lastType = history.get(history.size()-1).type;
		values.put("last_type", lastType);
		// Results are rounded to 6 decimals and shown with at most 16 significant digits. Other
		// lines use the scale given by one less than the length of decimalPref.
		if (lastType.equals("=")) { // conserver les 6 chiffres décimaux pour les résultats
			values.put("last_ligne", new DecimalFormat("@###,###,###,###,###", AppSettings.formatSymbols).format(history.get(history.size()-1).value.setScale(6, RoundingMode.HALF_EVEN)));      		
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
        getContentResolver().insert(CalculusUris.CONTENT_URI, values); 
        // Cleared only after the insert, because the values above read the history.
        clearAll(true);
	String autoBackupToastText = getString(R.string.autoBackup_toast) + " <" + title + "> !";
	if (toast > 0) {
		Toast exportToast = Toast.makeText(this, autoBackupToastText, Toast.LENGTH_LONG);
		exportToast.setGravity((toast == 2) ? Gravity.CENTER_VERTICAL : Gravity.BOTTOM, 0, 0);
		exportToast.show();
	}
	Debut.backupDatabase(context, 0, "(+) " + applyTitleFormat(documentName));
}


void commitOperation(final String btnType, String btnText) {
	animationDone=false;
	// Read before a stored label can replace the display text; the expression test further down
	// uses this value, not the restored one.
	String str = display.getText().toString();
	getResources();
	busy = false;
	this.invalidateOptionsMenu();
	// A non-empty label for the current index overrides whatever was typed.
	if (labels[currentIndex].length() != 0) {
		expression2.delete(0, expression2.length());
		cursorPositions[currentIndex] = 3;
		display.setText(labels[currentIndex]);
	}

	String stamp = String.valueOf(System.currentTimeMillis());
	String prevId = idGenerator.newId();
	String displayText = display.getText().toString();

	// retire les zéros décimaux inutiles
	String entry;
	if (AppSettings.decimalSeparator.equals(",")) {
		// Drops trailing decimal zeros before a space, a percent sign or the end: "3,1400" gives
		// "3,14" and "12,500 %" gives "12,5 %". At least two decimal digits must precede the
		// zeros, so "1,50" and "2,000" stay as they are.
		entry = displayText.replaceAll("([,][0123456789]+[123456789]+)0+([ %])", "$1$2");
		entry = entry.replaceAll("([,][0123456789]+[123456789]+)0+([%]?)$", "$1$2");
	} else {
		entry = displayText.replaceAll("([.][0123456789]+[123456789]+)0+([ %])", "$1$2");
		entry = entry.replaceAll("([.][0123456789]+[123456789]+)0+([%]?)$", "$1$2");
	}

	// The total is computed from the cleaned entry, before the display is reset, so it matches the
	// text stored in the new line.
	BigDecimal total = computeTotal(history, localizeNumber(entry), -1, "");
	display.setText(entry);
	// Only "=" keeps the full computed scale; other lines are rounded to the user's decimal count
	// and advance memoryIndex.
	if (!btnType.equals("=")) {
		total = total.setScale(AppSettings.decimalPref.length()-1, RoundingMode.HALF_EVEN);
		memoryIndex++;
	}

	// Insert mode replaces the row in place, keeping its id and stamp, then drops back to append
	// mode by resetting insertIndex to -1.
	if (insertIndex != -1) {
		CalcLine ci = new CalcLine(history.get(insertIndex).id, history.get(insertIndex).stamp, substituteHistoryValue(""), localizeNumber(display.getText().toString()), total, ZERO, ZERO, btnType, 0, "0", 0, 0);
		history.set(insertIndex, ci);
		pushUndoState(insertIndex, 99);
		updateRows(context, history, insertIndex, true, "");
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
		expression2.delete(0, expression2.length());
		resetDisplay();
		this.invalidateOptionsMenu();
		return;
	}

	// In edit mode a type change needs confirmation: Yes applies the new type, No keeps the
	// previous one, Cancel leaves the row untouched. finishPendingEntry does the rest, so every
	// branch returns here.
	if (editIndex != -1) {
		if (!btnType.equals(history.get(editIndex).type) && AppSettings.askConfirmation) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this, 3);
			final String previousType = history.get(editIndex).type;
			final Button button = ((history.get(editIndex).type.equals("M+")) ? memoryPlusButton : 
					(history.get(editIndex).type.equals("M-")) ? memoryMinusButton : entryButton);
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
	// Result lines ("=") never carry a comment.
	history.add(new CalcLine(prevId, stamp, comment, localizeNumber(display.getText().toString()), total, ZERO, ZERO, btnType, 0, "0", 0, 0));
	pushUndoState(history.size()-1, 1);
    scrollToEntry(history.size() - 1, 0, false, "", 1, true);
    setListTouched(listView);
	display.setText(AppSettings.decimalZeros);
	expression2.delete(0, expression2.length());
	resetDisplay();
	busy = false;
	this.invalidateOptionsMenu();
	// Marks the current index as modified so the calculation gets backed up.
	dirtyFlags[currentIndex]=true;
	// Read before lastIndex is moved to the new line, so it tells whether a line existed before
	// this one.
	boolean hasPrevious = lastIndex != -1;
	if ((expression.contains(str + ";") & hasPrevious)) {
		display.setText(AppSettings.decimalFormat.format(total.setScale(AppSettings.decimalPref.length()-1, RoundingMode.HALF_EVEN)));
		resultShown[currentIndex]=true;
		backspaceEnabled[currentIndex]=true;
		updateShareButton();
		// The label of the current index now points at the id of the line just added.
		labels[currentIndex] = history.get(history.size() - 1).id;
		updateButtonStates();
	}
	lastIndex = history.size() - 1;
	signButton.setText("\u00b1");
   }
}
