package com.melsatro.calc1.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.text.Spannable;
import android.text.format.DateUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import com.melsatro.calc1.free.R;
import java.util.ArrayList;
import java.util.Locale;

public class Calc extends Activity implements
		View.OnClickListener
{
	private static TextView display;
	private Button validPlusButton;
	private Button validMinusButton;
	private Button totalButton;
	private Button actionButton;
	private String[] labels;
	private boolean[] groupFlags;
	private boolean[] bracketFlags;
	private boolean[] canSign;
	private boolean[] divEnabled;
	private boolean[] decimalEnabled;
	private boolean[] resultFlags;
	private boolean[] operatorEnabled;
	private boolean[] percentEnabled;
	private boolean[] powerEnabled;
	private boolean[] errorFlags;
	private boolean[] equalsEnabled;
	private boolean[] cancelEnabled;
	private LinearLayout keypadLayout;
	private ListView listView;
	private LinearLayout commentsLayout;
	private ResultAdapter adapter;
	private int itemCount;
	private Button plusButton;
	private Button minusButton;
	private Button timesButton;
	private Button divideButton;
	private Button backspaceButton2;
	private Button digit8Button;
	/**
	 * entryTexts and numberTokens share one position index. Number editing reads entryTexts[value
	 * - 1000], and operator editing reads numberTokens[value - 100] and entryTexts[value - 100].
	 */
	private String[] entryTexts;
	private String[] numberTokens;
	/**
	 * ToneGenerator volume runs from 0 to 100, so tones play at full volume on the notification
	 * stream.
	 */
	final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
	private final Context context = this;
	private final IdGenerator idGenerator = new IdGenerator();
	private final StringBuilder expression2;
	private int currentIndex;
	private int insertIndex;
	private int editIndex;
	private boolean allowNegative;
	private boolean editing;
	private boolean deleteFlag;
	private int selectedRow;
	private int formulaStart;
	private int formulaEnd;
	private int displayOrder;
	private int editingRow;
	private int editState;
	private String formulaText;
	private ArrayList<CalcLine> history;
	private String targetCurrency;
	private String sourceCurrency;
	private int baseTextSize;

	/**
	 * Values 1 to 9 are fixed actions on history row index. Any other value selects a number or
	 * operator of that row's formula. Every case returns early except 1, 3 and 4.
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
				insertIndex = index;
				addNewEntry();
				display.setText(Prefs.decimalZeros);
				break;
			case 4:
				vibrateIfEnabled();
				editing = true;
				deleteFlag = true;
				insertIndex = index;
				addNewEntry();
				display.setText(Prefs.decimalZeros);
				// Set after addNewEntry, so these flags apply to whatever currentIndex it leaves.
				// Only equals and cancel stay enabled.
				canSign[currentIndex] = false;
				divEnabled[currentIndex] = false;
				decimalEnabled[currentIndex] = false;
				resultFlags[currentIndex] = false;
				operatorEnabled[currentIndex] = false;
				percentEnabled[currentIndex] = false;
				powerEnabled[currentIndex] = false;
				errorFlags[currentIndex] = false;
				equalsEnabled[currentIndex] = true;
				cancelEnabled[currentIndex] = true;
				updateButtonStates();
				// The plus and minus validation buttons give way to the total and action buttons
				// while this entry is open.
				validPlusButton.setVisibility(View.GONE);
				validMinusButton.setVisibility(View.GONE);
				totalButton.setVisibility(View.VISIBLE);
				actionButton.setVisibility(View.VISIBLE);
				break;
			case 5:
				vibrateIfEnabled();
				String newChoice = "MT";
				// Type "MT" becomes "MP". Any other type, "TT" included, becomes "MT".
				if (history.get(index).type.equals(newChoice))
				{
					newChoice = "MP";
				}
				// CalcLine is rebuilt with every field copied except type.
				history.set(index, new CalcLine(
						history.get(index).id, history.get(index).date,
						history.get(index).label, history.get(index).formula,
						history.get(index).amount, history.get(index).result,
						history.get(index).comment, newChoice,
						history.get(index).currency, history.get(index).targetCurrency,
						history.get(index).rate, history.get(index).convertedAmount));
				pushUndoState(index, 99);
				refreshEntries(context, history, index, true, "");
				invalidateOptionsMenu();
				scrollToEntry(index, 0, false, "", 1, true);
				// The row stays selected only when displayOrder is 0. Otherwise no row is
				// selected.
				selectedRow = (displayOrder == 0) ? index : -1;
				return;
			case 6:
				final AlertDialog.Builder builderLabel = new AlertDialog.Builder(context);
				LayoutInflater labelInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View labelLayout = labelInflater.inflate(R.layout.modif_libelle, null, false);
				final EditText editTextЛейбл = (EditText) labelLayout.findViewById(R.id.modifLibel);
				editTextЛейбл.setText(history.get(index).label);
				editTextЛейбл.setHint((getString(R.string.title_dialog) + "\u21B5\n" + getString(R.string.unit_prefs)));
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is forced open for the label field. Each way out of this dialog
				// (Ok, Cancel, volume-up) hides it again.
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				builderLabel.setTitle(getString(R.string.secondLine_calc));
				builderLabel.setView(labelLayout);
				// The dialog does not close on back or an outside touch. The buttons, or volume-up
				// when enabled, are the only ways out.
				builderLabel.setCancelable(false);
				builderLabel.setPositiveButton("Ok", new DialogInterface.OnClickListener()
				{
					public void onClick(final DialogInterface dialog, int which)
					{
						vibrateIfEnabled();
						String labelToEdit = cleanText(editTextЛейбл.getText().toString(), false);
						history.set(index, new CalcLine(
								history.get(index).id, history.get(index).date,
								labelToEdit, history.get(index).formula,
								history.get(index).amount, history.get(index).result,
								history.get(index).comment, history.get(index).type,
								history.get(index).currency, history.get(index).targetCurrency,
								history.get(index).rate, history.get(index).convertedAmount));
						pushUndoState(index, 99);
						scrollToEntry(index, 0, false, "", 1, true);
						// Renaming a "TT" row also renames the overall total title.
						if (history.get(index).type.equals("TT"))
						{
							Prefs.overallTotalTitle = labelToEdit;
						}
						selectedRow = (displayOrder == 0) ? index : -1;
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(editTextЛейбл.getWindowToken(), 0);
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
						imm.hideSoftInputFromWindow(editTextЛейбл.getWindowToken(), 0);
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
						// Volume-up works as cancel only when undoWithVolume is on, and returning
						// true consumes the key. Any other key falls through to the dialog.
						if (Prefs.undoWithVolume && keyCode == KeyEvent.KEYCODE_VOLUME_UP)
						{
							scrollToEntry(index, 0, false, "", 1, false);
							selectedRow = (displayOrder == 0) ? index : -1;
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(editTextЛейбл.getWindowToken(), 0);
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
				// Currency entries are separated by µ. Each entry is cut at its first ";", and its
				// first three characters are the currency code, so every entry needs at least
				// three characters before the ";". For example, "USD;x" lists as "USD".
				final String[] currencies = Prefs.currencyList.split("\u00b5");
				final String savedFrom = sourceCurrency;
				final String savedTo = targetCurrency;
				int defaultFrom = 0;
				for (int idx = 0; idx < currencies.length; idx++)
				{
					currencies[idx] = currencies[idx].replaceFirst(";.*", "");
					if (Prefs.defaultCurrency.equals(currencies[idx].substring(0, 3)))
						defaultFrom = idx;
				}
				AlertDialog.Builder builderDevise = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
				// currencyUpdateTime must parse as a long holding epoch milliseconds. Otherwise
				// Long.parseLong throws before the dialog is built.
				builderDevise.setTitle(getString(R.string.from_devise).toUpperCase(Locale.US) + " : " +
						getString(R.string.lastDownload_devise) + " " +
						DateUtils.formatDateTime(context, Long.parseLong(Prefs.currencyUpdateTime), 524288) + " - " +
						DateUtils.formatDateTime(context, Long.parseLong(Prefs.currencyUpdateTime), 16385));
				builderDevise.setSingleChoiceItems(currencies, defaultFrom, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int choice)
					{
						// Picking the current target as the source swaps the two, so this dialog
						// never leaves source and target equal.
						if (currencies[choice].substring(0, 3).equals(targetCurrency))
						{
							targetCurrency = sourceCurrency;
							sourceCurrency = currencies[choice].substring(0, 3);
						}
						else
						{
							sourceCurrency = currencies[choice].substring(0, 3);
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
						// Runs on every dismissal, including cancel and volume-up. The currency
						// selection is applied only if source or target differs from the values
						// saved when the dialog opened.
						if ((!targetCurrency.equals(savedTo)) | (!sourceCurrency.equals(savedFrom)))
						{
							new CurrencyManager(context, Prefs.currencyUpdateTime, Prefs.currencyList, Prefs.defaultCurrency, sourceCurrency, targetCurrency).selectCurrencies(sourceCurrency, targetCurrency);
							scrollToEntry(index, 0, false, "", 1, false);
							selectedRow = (displayOrder == 0) ? index : -1;
						}
					}
				});

				final AlertDialog finalMAlertDialogSD = dialog;
				keyListener = new DialogInterface.OnKeyListener()
				{
					public boolean onKey(final DialogInterface dialogText,
										 final int keyCode,
										 final KeyEvent event)
					{
						if (Prefs.undoWithVolume && keyCode == KeyEvent.KEYCODE_VOLUME_UP)
						{
							finalMAlertDialogSD.dismiss();
							return true;
						}
						return false;
					}
				};
				dialog.setOnKeyListener(keyListener);

				dialog.show();
				return;
			case 8:
				// Row 0 is the "no conversion" label, put in front of the currency list. Its first
				// three characters are also read in the loop, so the label needs at least three.
				final String[] devises2 = (getString(R.string.noConvert_devise) + "\u00b5" + Prefs.currencyList).split("\u00b5");
				final String saveFrom2 = sourceCurrency;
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
				AlertDialog.Builder builderDevise2 = new AlertDialog.Builder(this, 3);
				builderDevise2.setTitle(getString(R.string.to_devise).toUpperCase(Locale.US) + " : " +
						getString(R.string.lastDownload_devise) + " " +
						DateUtils.formatDateTime(context, Long.parseLong(Prefs.currencyUpdateTime), 524288) + " - " +
						DateUtils.formatDateTime(context, Long.parseLong(Prefs.currencyUpdateTime), 16385));
				builderDevise2.setSingleChoiceItems(devises2, defaultIndex2, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialogInterface, int choice2)
					{
						// Choosing row 0, or the default currency itself, clears the target, which
						// means no conversion. In this dialog the source is always reset to the
						// default currency.
						if (choice2 == 0 || devises2[choice2].substring(0, 3).equals(Prefs.defaultCurrency))
						{
							sourceCurrency = Prefs.defaultCurrency;
							targetCurrency = "";
						}
						else
						{
							sourceCurrency = Prefs.defaultCurrency;
							targetCurrency = devises2[choice2].substring(0, 3);
						}
						dialogInterface.cancel();
					}
				});

				dialog = builderDevise2.create();
				final AlertDialog mAlertDialogSD2 = dialog;
				dialog.setOnShowListener(new DialogInterface.OnShowListener()
				{
					@Override
					public void onShow(DialogInterface dialog)
					{
						// The list is scrolled to the top on show so the "no conversion" row is in
						// view.
						ListView lv = mAlertDialogSD2.getListView();
						lv.setSelectionAfterHeaderView();
					}
				});
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					public void onDismiss(DialogInterface dialogInterface)
					{
						if ((!targetCurrency.equals(saveTo2)) | (!sourceCurrency.equals(saveFrom2)))
						{
							new CurrencyManager(context, Prefs.currencyUpdateTime, Prefs.currencyList, Prefs.defaultCurrency, sourceCurrency, targetCurrency).selectCurrencies(sourceCurrency, targetCurrency);
							scrollToEntry(index, 0, false, "", 1, false);
							selectedRow = (displayOrder == 0) ? index : -1;
						}
					}
				});

				final AlertDialog finalMAlertDialogSD2 = dialog;
				keyListener = new DialogInterface.OnKeyListener()
				{
					public boolean onKey(final DialogInterface dialogText,
										 final int keyCode,
										 final KeyEvent event)
					{
						if (Prefs.undoWithVolume && keyCode == KeyEvent.KEYCODE_VOLUME_UP)
						{
							finalMAlertDialogSD2.dismiss();
							return true;
						}
						return false;
					}
				};
				dialog.setOnKeyListener(keyListener);

				dialog.show();
				return;
			case 9:
				String packageToLaunch = findPaymentPackage();
				// An empty package name means no payment app was found, so an explanatory dialog
				// is shown instead of a launch.
				if (packageToLaunch.equals(""))
				{
					String debugMsg = new FileManager(context).readRawResource(R.raw.string_explaingvpaidforfree);
					String message = ("\n" +
							getString(R.string.toUsePaid_menu) + "\n\n" +
							"<a " + "href=\"market://details?id=com.example.givingchange\">" + getString(R.string.appGv_menu) + "</a>\n\n" +
							getString(R.string.testApp_menu) + "\n\n" +
							"<a href=\"market://details?id=com.example.givingchange.free\">" + getString(R.string.appGv_menu) + " (d\u00e9mo)</a>\n\n" +
							"__________\nNB :\n\n" + debugMsg);
					dialog = DialogHelper.buildHtmlDialog(this, android.R.drawable.ic_dialog_alert,
							getString(R.string.impossible_devis), message);
					final AlertDialog finalDonationAlertDialog1 = dialog;
					keyListener = new DialogInterface.OnKeyListener()
					{
						public boolean onKey(final DialogInterface dialogText,
											 final int keyCode,
											 final KeyEvent event)
						{
							if (Prefs.undoWithVolume && keyCode == KeyEvent.KEYCODE_VOLUME_UP)
							{
								finalDonationAlertDialog1.dismiss();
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
					Intent intent2 = getPackageManager().getLaunchIntentForPackage(packageToLaunch);
					// The amount and both currencies go to the launched app as extras. An empty
					// source is sent as the default currency.
					intent2.putExtra("edAmountDue", history.get(index).amount.toString());
					intent2.putExtra("deviseAmountDue", sourceCurrency.equals("") ? Prefs.defaultCurrency : sourceCurrency);
					intent2.putExtra("deviseAmountToPay", targetCurrency);
					intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent2);
				}
				return;
			default:
				editingRow = value;
				formulaStart = 0;
				formulaEnd = 0;
				// above 999: edit a number of the formula; above 99: change an operator
				if (editingRow > 999)
				{
					editIndex = index;
					editState = index;
					invalidateOptionsMenu();
					allowNegative = false;
					// Position 0, the first number of the formula, may always be negative.
					if ((editingRow - 1000) == 0)
						allowNegative = true;
					for (int i = 1; i <= (editingRow - 1000); i++)
					{
						// Each earlier entry takes its own length plus 3 separator characters. For
						// example, with entryTexts {"12", "5%", "(-3)"} and value 1002, the start
						// is (2+3)+(2+3) = 10 and the end is 10+4 = 14. The bracket checks below
						// then narrow this to 11..13, which covers just "-3".
						formulaStart = formulaStart + (entryTexts[i - 1].length()) + 3;
					}
					formulaEnd = formulaStart + (entryTexts[(editingRow - 1000)]).length();

					// A "%" sign is kept out of the highlighted range by shortening the end by
					// one. This assumes the sign is the last character of the entry.
					if (entryTexts[(editingRow - 1000)].contains("%"))
						formulaEnd -= 1;
					// A bracketed entry holds a signed number, so the opening bracket is skipped
					// and a negative value is allowed.
					if (entryTexts[(editingRow - 1000)].contains("("))
					{
						formulaStart += 1;
						allowNegative = true;
					}
					if (entryTexts[(editingRow - 1000)].contains(")"))
						formulaEnd -= 1;

					resetInput(allowNegative);
					// The highlight range goes to scrollToEntry as "Formule", start and end joined
					// by the µ separator.
					scrollToEntry(index, 2, false, "Formule" + "\u00b5" + formulaStart + "\u00b5" + formulaEnd, 2, false);
					// The display shows the bare number, with "%" and brackets removed, as black
					// text on a white background over its whole length.
					formulaText = entryTexts[(editingRow - 1000)].replaceAll("[%()]", "");
					display.setText(formulaText, TextView.BufferType.SPANNABLE);
					Spannable span_f = (Spannable) display.getText();
					span_f.setSpan(new ForegroundColorSpan((0xFF000000 | 0x00000000)), 0, display.getText().toString().length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					span_f.setSpan(new BackgroundColorSpan((0xFF000000 | 0x00FFFFFF)), 0, display.getText().toString().length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					display.setText(span_f);
					toggleDisplay(1, 0);
					return;
				}
				else if (editingRow > 99)
				{
					// An operator token that contains "^" cannot be changed; the user gets a short
					// toast instead.
					if (!numberTokens[editingRow - 100].contains("^"))
					{
						AlertDialog.Builder builderOperator = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
						builderOperator.setTitle(getString(R.string.ChangeOperator_dialog) + " [ " + numberTokens[editingRow - 100] + " ]");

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
						// Any token other than "+", "-" or "*" preselects the divide button.
						switch ((numberTokens[editingRow - 100]))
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
						// Divide cannot be chosen when the entry at the same position carries "%".
						if (entryTexts[(editingRow - 100)].contains("%"))
							buttondiviser.setEnabled(false);
						builderOperator.setCancelable(false);
						builderOperator.setPositiveButton("Ok", new DialogInterface.OnClickListener()
						{
							public void onClick(final DialogInterface dialog, int whichButton)
							{
								// If no radio button is checked, the token becomes "/".
								if (buttonPlus.isChecked())
								{
									numberTokens[editingRow - 100] = "+";
								}
								else if (buttonMoins.isChecked())
								{
									numberTokens[editingRow - 100] = "-";
								}
								else if (buttonMultiplier.isChecked())
								{
									numberTokens[editingRow - 100] = "*";
								}
								else
								{
									numberTokens[editingRow - 100] = "/";
								}
								// editState holds index only while the row is rebuilt and
								// refreshed. Afterwards it is set back to -1.
								editState = index;
								CalcLine recalcLine = cloneLastLine();
								history.set(index, recalcLine);
								pushUndoState(index, 99);
								refreshEntries(context, history, index, true, "");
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
								if (Prefs.undoWithVolume && keyCode == KeyEvent.KEYCODE_VOLUME_UP)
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
		// Only cases 1, 3 and 4 get here. Every other branch returns before switching the display.
		toggleDisplay(1, 0);
	}
}
