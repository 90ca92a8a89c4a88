/*
 * Collects the header of a document (type, number, subject, dates, customer, mail and postal
 * address), turns the calculation passed in the launching intent into a PDF, opens it for preview
 * and mails it. Form values go two ways: collectFormFields fills the fields handed to PdfBuilder
 * and to the settings screen, and saveFormToSettings writes them into the static AppSettings,
 * whose saved strings currentHash digests. previewMd5 keeps that digest from when the last PDF was
 * built, and sendEmail mails the file only while the current digest still matches and the file at
 * previewPath exists. Customer details come from the contacts provider through loadCustomerData,
 * which feeds two spinners from "µ"-separated lists. onResume reloads the form through
 * refreshView, while onPause and the back key save it.
 */
package com.melsatro.calc1.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melsatro.calc1.free.R;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@SuppressLint("NewApi")
public class DevisActivity extends Activity {

	/**
	 * Path of the last built PDF. It is static, cleared in bindViews, restored from saved state in
	 * onCreate, and replaced by the settings screen's result under request 1.
	 */
	public static String previewPath = "";
	/**
	 * Every mail subject sent so far, concatenated. sendEmail searches it so that a repeated
	 * subject gets a non-breaking space appended.
	 */
	public static String attachmentName = "";
	/**
	 * selectedMail and clientAddress hold the chosen spinner entries, and a trailing non-breaking
	 * space marks an entry the user typed. previewMd5 is the form digest at build time, and ""
	 * means no preview yet.
	 */
	private static String clientName, clientAddress = "", selectedMail = "", previewMd5 = "";
	/**
	 * Both adapters are replaced on each list change by populateMailSpinner and
	 * populateAddressSpinner. The spinner tags ("", "ok", "ok-non") steer their selection
	 * listeners.
	 */
	private Spinner mailSpinner, addressSpinner;
	private ArrayAdapter<String> mailAdapter, addressAdapter;
	protected ProgressDialog progressDialog;
	/**
	 * documentCalendar is the document date and validityCalendar the end of validity. tempCalendar
	 * is scratch space for the bound check that validityDateListener runs on pre-Honeycomb
	 * devices.
	 */
	private Calendar validityCalendar, documentCalendar, tempCalendar;
	private CheckBox interimCheckBox;
	/**
	 * exactCopyLayout and invoiceLayout replace each other through height animations when the
	 * exact-copy type is checked or unchecked.
	 */
	private LinearLayout invoiceLayout, buttonsLayout, exactCopyLayout, validityLayout, mainLayout;

	private TextView letterHeadView, customerView, customerTitleView, quotationView, exactCopyView, estimateView,
			orderFormView, invoiceView, dateView, dateTitleView, numberView, subjectTitleView,
			subjectView, numberTitleView, validityView, validityTitleView;

	/**
	 * Each of the five document types has a pair of radio buttons (D and G). Their check listeners
	 * keep each pair in step and uncheck the other eight buttons.
	 */
	private RadioButton exactCopyRadioG, exactCopyRadioD, estimateRadioD, estimateRadioG, quotationRadioD,
			quotationRadioG, orderFormRadioD, orderFormRadioG, invoiceRadioD, invoiceRadioG;
	private Button previewButton, sendButton;
	private ImageButton contactsButton;
	private BigDecimal rate;
	/**
	 * Filled by collectFormFields and read by generatePreview and launchParametresActivity.
	 * validityAmount is the validity duration string copied from AppSettings.
	 */
	private String lastCustomerName, toCurrency, fromCurrency, clientLabel, documentDateText, documentTitle, numberLabel,
			documentNumber, dateLabel, validityLabel, validityDateText, validityAmount;
	/**
	 * isRestoring and isFirstLoad gate highlightSelection, so that the checks populateViews makes
	 * while reloading do not restyle the labels or swap the panels, except on the first load.
	 */
	private boolean isExactCopy = false, interimCalculations = false, isRestoring = false, isFirstLoad = true;
	/**
	 * Working state of loadCustomerData. mailList and postalList are "µ"-separated, and an entry
	 * ending in a non-breaking space is either typed by the user or the "new address…" item.
	 */
	private String contactName = "", firstMail = "", mailList = "", firstPostal = "", postalList = "";
	/**
	 * Natural panel heights, captured by one-shot layout listeners and used as animation targets.
	 * While a height is 0 (not yet measured), the matching expand animation is skipped.
	 */
	private int exactCopyHeight = 0, invoiceHeight = 0;

	/**
	 * Beeps when send is pressed while the preview is out of date. It is released in onDestroy.
	 */
	final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);

	AppSettings settings;
	private android.content.Context context = this;

	/**
	 * Opens a dialog to edit the text of labelView. The field is prefilled with the current text,
	 * or with the hint when the text is empty. On Ok the entry is passed through Calc.cleanText
	 * with removeCR, an empty result falls back to the hint, and updateSendButtons runs because
	 * any label change alters the saved settings and so the digest. When removeCR is true, two
	 * instruction lines are added to the message.
	 */
	private void showEditLabelDialog(final TextView labelView, String txt, String hint, final boolean removeCR) {
		// Takes focus away from any field before the keyboard is hidden through the focused view's
		// window token.
		mainLayout.requestFocus();
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		LayoutInflater factory = LayoutInflater.from(DevisActivity.this);
		final android.view.View dialogView = factory.inflate(R.layout.modif_libelle_defaut, null);
		final EditText editText = (EditText) dialogView.findViewById(R.id.ED_modifLibelleDefaut);
		editText.setHint(hint);
		TextView label = (TextView) dialogView.findViewById(R.id.TV_lib);
		if (removeCR) {
			txt += ("\n - " + getString(R.string.enterSpace_paramDevis));
			txt += ("\n - " + getString(R.string.defaultLabel_devisactivity));
		}
		label.setText(txt);

		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED,
				InputMethodManager.HIDE_IMPLICIT_ONLY);

		// Captured before the dialog opens, so that Ok can leave the label untouched when the text
		// was not changed.
		final String prevText = labelView.getText().toString();
		if (prevText.equals("")) {
			editText.setText(hint);
		} else {
			editText.setText(prevText);
		}
		AlertDialog.Builder builder;
		// The two-argument Builder constructor that takes a theme exists only from API 11, so
		// older devices get the default theme.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			builder = new AlertDialog.Builder(DevisActivity.this);
		} else {
			builder = new AlertDialog.Builder(DevisActivity.this, AlertDialog.THEME_HOLO_LIGHT);
		}

		builder.setView(dialogView);
		// With cancelling disabled, the dialog closes only through Ok or Cancel, and both of them
		// hide the keyboard.
		builder.setCancelable(false);

		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String newText = Calc.cleanText(editText.getText().toString(), removeCR);
				if (!newText.equals(prevText)) {
					// For example, if the user erases everything, cleanText gives "" and the hint
					// is written instead, so a label is never left blank by this dialog.
					if (newText.length() == 0) {
						newText = editText.getHint().toString();
					}
					labelView.setText(newText);
				}
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(),
						0);
				updateSendButtons();
				dialog.cancel();
			}
		});

		builder.setNegativeButton(getString(R.string.cancel_alert), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(),
						0);
				dialog.cancel();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		dialog.show();
	}

	/**
	 * Loads the name, mail addresses and postal addresses of contact customerId and builds both
	 * spinners. Non-empty saved values from AppSettings take precedence over the contact's data. A
	 * work-type entry is moved to the front of its list. The method then decides which entry to
	 * select and installs the touch and selection listeners that open showContactEditDialog for
	 * marked entries.
	 */
	private void loadCustomerData(final Long customerId, String savedName, String savedMail, String savedAddress) {
		// Everything is reset so that repeated calls (after a cancelled pick or a permission
		// grant) rebuild the lists instead of appending to old ones.
		contactName = "";
		firstMail = "";
		mailList = "";
		firstPostal = "";
		postalList = "";
		ContactRepository cr = new ContactRepository(context, true);
		Cursor contact = cr.queryContactById(customerId);
		if (contact.moveToNext()) {
			contactName = contact.getString(1);
		}
		contact.close();
		// A name saved earlier, possibly edited by the user, wins over the contact's current
		// display name.
		if (savedName.equals("")) {
			customerView.setText(contactName);
		} else {
			customerView.setText(savedName);
		}

		Cursor contactEmail = cr.queryEmails(customerId);
		String primaryMail = "";
		while (contactEmail.moveToNext()) {
			mailList = mailList + contactEmail.getString(1) + "µ";
			if (firstMail.equals("")) {
				firstMail = contactEmail.getString(1);
			}
			// The single & reads column 2 on every row. Only the first row whose type is work
			// becomes the primary entry.
			if (primaryMail.equals("") & contactEmail.getString(2).equals(String.valueOf(ContactsContract.CommonDataKinds.Email.TYPE_WORK))) {
				primaryMail = Calc.cleanText(contactEmail.getString(1), true);
			}
		}
		contactEmail.close();
		// The work address moves to the front. For example, "a@xµb@yµ" with b@y as work becomes
		// "a@xµ" after the replace and then "b@yµa@xµ".
		if (!primaryMail.equals("")) {
			firstMail = primaryMail;
			mailList = mailList.replace(firstMail + "µ", "");
			mailList = firstMail + "µ" + mailList;
		}
		if (savedMail.equals("")) {
			selectedMail = firstMail;
		} else {
			selectedMail = savedMail;
		}
		String mailToSelect;
		// There are four cases. A saved entry that is already marked is put first and selected by
		// default. A saved entry found in the text of the list is selected, and the "new address…"
		// item is appended. A saved entry not in the list is put first with the marker. With
		// nothing saved, only the new item is appended.
		if (!selectedMail.equals("")) {
			if (selectedMail.contains("\u00a0")) {
				mailList = selectedMail + "µ" + mailList;
				mailToSelect = "";
			} else {
				if (mailList.contains(selectedMail)) {
					mailToSelect = selectedMail;
					mailList = mailList + getString(R.string.newMailAdress_devis) + "…" + "\u00a0µ";
				} else {
					mailList = selectedMail + "\u00a0µ" + mailList;
					mailToSelect = "";
				}
			}
		} else {
			mailList += (getString(R.string.newMailAdress_devis) + "…" + "\u00a0µ");
			mailToSelect = "";
		}

		Cursor contactAddress = cr.queryPostalAddresses(customerId);
		String primaryPostal = "";
		while (contactAddress.moveToNext()) {
			postalList = postalList + Calc.cleanText(contactAddress.getString(1), true) + "µ";
			if (firstPostal.equals("")) {
				firstPostal = contactAddress.getString(1);
			}
			if (primaryPostal.equals("") & contactAddress.getString(2).equals(String.valueOf(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK))) {
				primaryPostal = Calc.cleanText(contactAddress.getString(1), true);
			}
		}
		contactAddress.close();
		if (!primaryPostal.equals("")) {
			firstPostal = primaryPostal;
			postalList = postalList.replace(firstPostal + "µ", "");
			postalList = firstPostal + "µ" + postalList;
		}
		if (savedAddress.equals("")) {
			clientAddress = firstPostal;
		} else {
			clientAddress = savedAddress;
		}
		String addressToSelect;
		if (!clientAddress.equals("")) {
			if (clientAddress.contains("\u00a0")) {
				postalList = clientAddress + "µ" + postalList;
				addressToSelect = "";
			} else {
				if (postalList.contains(clientAddress)) {
					addressToSelect = clientAddress;
					postalList = postalList + getString(R.string.newPostalAdress_devis) + "…" + "\u00a0µ";
				} else {
					postalList = clientAddress + "\u00a0µ" + postalList;
					addressToSelect = "";
				}
			}
		} else {
			postalList += (getString(R.string.newPostalAdress_devis) + "…" + "\u00a0µ");
			addressToSelect = "";
		}

		// From now on the contacts button opens the contact editor rather than the search, because
		// the click handler in bindViews branches on this tag.
		contactsButton.setImageResource(R.drawable.ic_menu_edit);
		contactsButton.setTag("edit");
		populateMailSpinner(mailList, "");

		// Without an explicit match, selectedMail takes whatever the freshly filled spinner
		// reports as selected, so the field and the display agree.
		if (!mailToSelect.equals("")) {
			mailSpinner.setSelection(mailAdapter.getPosition(mailToSelect));
		} else {
			mailToSelect = mailSpinner.getItemAtPosition(mailSpinner.getSelectedItemPosition()).toString();
		}
		selectedMail = mailToSelect;

		// On finger release, a marked entry (typed earlier, or the "new…" item) opens the edit
		// dialog. Returning true consumes the release, so the spinner's own click handling does
		// not run for it.
		OnTouchListener onTouchListener = new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					String curString = mailSpinner.getItemAtPosition(mailSpinner.getSelectedItemPosition()).toString();
					if (curString.contains("\u00a0")) {
						curString = mailSpinner.getItemAtPosition(mailSpinner.getSelectedItemPosition()).toString();
						showContactEditDialog(getString(R.string.mustEnter_devis),
								getString(R.string.newMailAdress_devis) + "…", "mails", curString,
								mailSpinner.getSelectedItemPosition());
					}

					return true;
				}
				return false;
			}
		};
		mailSpinner.setOnTouchListener(onTouchListener);
		// The first selection event after a new adapter arrives with tag "" and only sets the tag
		// to "ok". Later events record the choice. Tag "ok-non" contains "ok" but suppresses the
		// dialog, so reopening the dropdown after an edit does not loop back into editing.
		OnItemSelectedListener onItemSelectedListener = new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {

				if (mailSpinner.getTag().toString().contains("ok")) {
					selectedMail = mailSpinner.getItemAtPosition(mailSpinner.getSelectedItemPosition()).toString();
					// A marked entry opens the edit dialog. Any other choice only recomputes
					// whether send can be shown.
					if (selectedMail.contains("\u00a0") & !mailSpinner.getTag().toString().contains("non")) {
						String curString = mailSpinner.getItemAtPosition(mailSpinner.getSelectedItemPosition()).toString();
						showContactEditDialog(getString(R.string.mustEnter_devis),
								getString(R.string.newMailAdress_devis) + "…", "mails", curString,
								mailSpinner.getSelectedItemPosition());
					} else {
						updateSendButtons();
					}
				} else {
					mailSpinner.setTag("ok");
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {
				showToast("Nothing selected");
			}

		};
		mailSpinner.setOnItemSelectedListener(onItemSelectedListener);

		populateAddressSpinner(postalList, "");

		// ArrayAdapter.getPosition needs an exact match and returns -1 otherwise. For example, "12
		// Rue" passes the earlier contains test against "12 Rue A" but is not found here, so the
		// first entry is used.
		if (!addressToSelect.equals("")) {
			int position = addressAdapter.getPosition(addressToSelect);
			if (position == -1) {
				position = 0;
			}
			addressSpinner.setSelection(position);
		}

		// Same behaviour as the mail touch listener, for the postal spinner.
		OnTouchListener onTouchListenerAdresses = new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					String curString = addressSpinner.getItemAtPosition(addressSpinner.getSelectedItemPosition()).toString();
					if (curString.contains("\u00a0")) {
						curString = addressSpinner.getItemAtPosition(addressSpinner.getSelectedItemPosition()).toString();
						showContactEditDialog(getString(R.string.mustEnter_devis),
								getString(R.string.newPostalAdress_devis) + "…", "adresses", curString,
								addressSpinner.getSelectedItemPosition());
					}

					return true;
				}
				return false;
			}
		};
		addressSpinner.setOnTouchListener(onTouchListenerAdresses);
		// Same tag protocol as the mail spinner: "" swallows the first event, "ok" records the
		// choice, and "ok-non" records it without opening the dialog.
		OnItemSelectedListener onItemSelectedListenerAdresses = new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
				if (addressSpinner.getTag().toString().contains("ok")) {
					clientAddress = addressSpinner.getItemAtPosition(addressSpinner.getSelectedItemPosition()).toString();
					if (clientAddress.contains("\u00a0") & !addressSpinner.getTag().toString().contains("non")) {
						String curString = addressSpinner.getItemAtPosition(addressSpinner.getSelectedItemPosition()).toString();
						showContactEditDialog(getString(R.string.mustEnter_devis),
								getString(R.string.newPostalAdress_devis) + "…", "adresses", curString,
								addressSpinner.getSelectedItemPosition());
					} else {
						updateSendButtons();
					}
				} else {
					addressSpinner.setTag("ok");
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		};
		addressSpinner.setOnItemSelectedListener(onItemSelectedListenerAdresses);
	}

	private void populateAddressSpinner(String list, String tag) {
		addressSpinner.setTag(tag);
		addressSpinner.setVisibility(View.VISIBLE);
		final String[] addresses = list.split("µ");

		addressAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, addresses);

		addressAdapter.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
		addressSpinner.setAdapter(addressAdapter);

	}

	/**
	 * Lets the user type the mail or postal address for the entry at position. field "adresses"
	 * selects postal handling, and any other value means mails. oldString is the spinner entry as
	 * shown. On Ok, a changed text replaces that entry with a marked one at the head of the list
	 * and refills the spinner. An unchanged text, or Cancel, reopens the dropdown, or simply
	 * reselects when the list holds a single entry.
	 */
	private void showContactEditDialog(String message, String hint, final String field,
			final String oldString, final int position) {
		LayoutInflater factory = LayoutInflater.from(DevisActivity.this);
		final android.view.View dialogView = factory.inflate(R.layout.modif_libelle_defaut, null);
		final EditText editText = (EditText) dialogView.findViewById(R.id.ED_modifLibelleDefaut);
		TextView label = (TextView) dialogView.findViewById(R.id.TV_lib);
		label.setText(message);
		editText.setHint(hint);
		// The marker is stripped for editing and added back on Ok. The "new…" placeholder starts
		// with an empty field instead of its own caption.
		editText.setText(oldString.replace("\u00a0", ""));
		// Postal addresses allow several lines and capitalise sentences. Mails get the e-mail
		// keyboard variation.
		if (field.equals("adresses")) {
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
					| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			if (oldString.contains(getString(R.string.newPostalAdress_devis) + "…" + "\u00a0")) {
				editText.setText("");
			}

		} else {
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			if (oldString.contains(getString(R.string.newMailAdress_devis) + "…" + "\u00a0")) {
				editText.setText("");
			}
		}

		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED,
				InputMethodManager.HIDE_IMPLICIT_ONLY);

		AlertDialog.Builder builder;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			builder = new AlertDialog.Builder(DevisActivity.this);
		} else {
			builder = new AlertDialog.Builder(DevisActivity.this, AlertDialog.THEME_HOLO_LIGHT);
		}

		builder.setView(dialogView);
		builder.setCancelable(false);

		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String newText = Calc.cleanText(editText.getText().toString(), true);
				if (field.equals("adresses")) {
					if (!(newText + "\u00a0").equals(oldString)) {
						postalList = postalList.replace(oldString + "µ", "");
						postalList = newText + "\u00a0µ" + postalList;
						clientAddress = newText + "\u00a0";
						populateAddressSpinner(postalList, "");
					} else {
						// With several entries, the dropdown reopens under "ok-non" for another
						// choice. With one entry there is nothing else to choose, so that entry is
						// simply reselected.
						if (!(addressSpinner.getAdapter().getCount() == 1)) {
							populateAddressSpinner(postalList, "ok-non");
							addressSpinner.performClick();
						} else {
							addressSpinner.setSelection(position);
						}
					}

				} else {
					if (!(newText + "\u00a0").equals(oldString)) {
						// An address that fails the pattern check only triggers a warning toast.
						// It is still stored and selected.
						if (!Patterns.EMAIL_ADDRESS.matcher(newText).matches()) {
							showToast(getString(R.string.invalidAdress_devis));
						}
						mailList = mailList.replace(oldString + "µ", "");
						mailList = newText + "\u00a0µ" + mailList;
						selectedMail = newText + "\u00a0";
						populateMailSpinner(mailList, "");
					} else {
						if (!(mailSpinner.getAdapter().getCount() == 1)) {
							populateMailSpinner(mailList, "ok-non");
							mailSpinner.performClick();
						} else {
							mailSpinner.setSelection(position);
						}
					}
				}
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(),
						0);
				updateSendButtons();
				dialog.cancel();
			}
		});

		// Cancel restores the dropdown exactly like an unchanged Ok, but it does not recompute the
		// send button.
		builder.setNegativeButton(getString(R.string.cancel_alert), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (field.equals("adresses")) {
					if (!(addressSpinner.getAdapter().getCount() == 1)) {
						populateAddressSpinner(postalList, "ok-non");
						addressSpinner.performClick();
					} else {
						addressSpinner.setSelection(position);
					}
				} else {
					if (!(mailSpinner.getAdapter().getCount() == 1)) {
						populateMailSpinner(mailList, "ok-non");
						mailSpinner.performClick();
					} else {
						mailSpinner.setSelection(position);
					}
				}
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(),
						0);
				dialog.cancel();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		dialog.show();
	}

	/**
	 * Mirror of populateAddressSpinner for mails. It also moves focus to the buttons row, away
	 * from any text field.
	 */
	private void populateMailSpinner(String list, String tag) {
		mailSpinner.setTag(tag);
		mailSpinner.setVisibility(View.VISIBLE);
		final String[] mails = list.split("µ");
		mailAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mails);

		mailAdapter.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
		mailSpinner.setAdapter(mailAdapter);
		buttonsLayout.requestFocus();
	}

	/**
	 * Shown after a denial for which the system will not show a rationale. Yes opens this app's
	 * details page in system settings, where the permission can still be granted. A failure to
	 * start that page is only printed.
	 */
	private void showPermissionDialog(String permission) {
		AlertDialog.Builder dlgAlert;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			dlgAlert = new AlertDialog.Builder(DevisActivity.this);
		} else {
			dlgAlert = new AlertDialog.Builder(DevisActivity.this, AlertDialog.THEME_HOLO_LIGHT);
		}
		dlgAlert.setTitle("Permission required !");
		dlgAlert.setMessage("To use this function, you must grant app permission " + permission + ".\nOK ?");
		dlgAlert.setIcon(android.R.drawable.ic_dialog_alert);
		dlgAlert.setCancelable(false);
		dlgAlert.setPositiveButton(getString(R.string.yes_alert), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.fromParts("package", getPackageName(), null);
					intent.setData(uri);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				dialog.cancel();
			}
		});
		dlgAlert.setNegativeButton(getString(R.string.no_alert), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		dlgAlert.create().show();
	}

	/**
	 * The file is exposed through the app's FileProvider authority instead of a file URI. Request
	 * code 2 lets onActivityResult restore the contacts button when the viewer returns.
	 */
	private void openPdf(String path) {
		File file = new File(path);
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(FileProvider.getUriForFile(DevisActivity.this, "com.melsatro.calc1.free.provider", file),
				"application/pdf");
		// the viewer may read the non-exported provider's file only with this grant
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivityForResult(intent, 2);
	}

	/**
	 * Copies the whole form into the static AppSettings and persists both the parameter group and
	 * the variable group. It runs on every digest computation, in onPause and on back. Empty
	 * labels fall back to their defaults, and a label that is exactly one space hides the value it
	 * heads.
	 */
	private void saveFormToSettings() {

		AppSettings.title1 = Calc.cleanText(exactCopyView.getText().toString(), true);
		if (AppSettings.title1.equals("")) {
			AppSettings.title1 = AppSettings.exactCopyLabelDefault;
		}
		AppSettings.title2 = Calc.cleanText(estimateView.getText().toString(), true);
		if (AppSettings.title2.equals("")) {
			AppSettings.title2 = AppSettings.estimateLabelDefault;
		}
		AppSettings.title3 = Calc.cleanText(quotationView.getText().toString(), true);
		if (AppSettings.title3.equals("")) {
			AppSettings.title3 = AppSettings.quoteLabelDefault;
		}

		// Only the first three choices are stored. With order form or invoice checked,
		// titleType keeps its previous value.
		if (exactCopyRadioD.isChecked()) {
			AppSettings.titleType = "1";

		} else if (estimateRadioD.isChecked()) {
			AppSettings.titleType = "2";

		} else if (quotationRadioD.isChecked()) {
			AppSettings.titleType = "3";
		}

		if (interimCheckBox.isChecked()) {
			AppSettings.showIntermediateCalcs = "1";
		} else {
			AppSettings.showIntermediateCalcs = "0";
		}
		AppSettings.numberLabel = Calc.cleanText(numberTitleView.getText().toString(), true);
		if (AppSettings.numberLabel.equals("")) {
			AppSettings.numberLabel = AppSettings.numberDefault;
		}
		// A number label of a single space means "no number", so the number field is hidden.
		if (AppSettings.numberLabel.equals(" ")) {
			numberView.setVisibility(View.GONE);
		} else {
			numberView.setVisibility(View.VISIBLE);
		}
		AppSettings.quoteNumber = numberView.getText().toString();

		AppSettings.subjectLabel = Calc.cleanText(subjectTitleView.getText().toString(), true);
		if (AppSettings.subjectLabel.equals("")) {
			AppSettings.subjectLabel = AppSettings.subjectDefault;
		}
		AppSettings.quoteSubject = Calc.cleanText(subjectView.getText().toString(), false);

		AppSettings.dateLabel = Calc.cleanText(dateTitleView.getText().toString(), true);
		if (AppSettings.dateLabel.equals("")) {
			AppSettings.dateLabel = AppSettings.dateDefault;
		}
		// A date label of a single space hides both the date row and the validity row, and the
		// current time is stored instead of the chosen date.
		if (!AppSettings.dateLabel.equals(" ")) {
			AppSettings.quoteDate = String.valueOf(documentCalendar.getTimeInMillis());
			dateView.setVisibility(View.VISIBLE);
			validityLayout.setVisibility(View.VISIBLE);
		} else {
			AppSettings.quoteDate = Long.valueOf(System.currentTimeMillis()).toString();
			dateView.setVisibility(View.GONE);
			validityLayout.setVisibility(View.GONE);
		}

		AppSettings.endDateLabel = Calc.cleanText(validityTitleView.getText().toString(), true);
		if (AppSettings.endDateLabel.equals("")) {
			AppSettings.endDateLabel = AppSettings.validUntilLabelDefault;
		}
		// The same rule applies to the validity label: a single space hides the end date and
		// stores the current time.
		if (!AppSettings.endDateLabel.equals(" ")) {
			AppSettings.quoteEndDate = String.valueOf(validityCalendar.getTimeInMillis());
			validityView.setVisibility(View.VISIBLE);
		} else {
			AppSettings.quoteEndDate = Long.valueOf(System.currentTimeMillis()).toString();
			validityView.setVisibility(View.GONE);
		}

		AppSettings.clientLabel = Calc.cleanText(customerTitleView.getText().toString(), true);
		if (AppSettings.clientLabel.equals("")) {
			AppSettings.clientLabel = AppSettings.clientDefault;
		}
		AppSettings.clientName = Calc.cleanText(customerView.getText().toString(), true);
		// A visible spinner means a contact is linked. A hidden one stores an empty mail or
		// address, so nothing stale is mailed or printed.
		if (mailSpinner.getVisibility() == View.VISIBLE) {
			AppSettings.clientMail = Calc.cleanText(mailSpinner.getItemAtPosition(mailSpinner.getSelectedItemPosition()).toString(), true);
		} else {
			AppSettings.clientMail = "";
		}
		if (addressSpinner.getVisibility() == View.VISIBLE) {
			AppSettings.clientAddress = Calc.cleanText(addressSpinner.getItemAtPosition(addressSpinner.getSelectedItemPosition()).toString(),
					true);
		} else {
			AppSettings.clientAddress = "";
		}

		// currentHash digests AppSettings strings right after this call, so both groups must be
		// saved here.
		AppSettings.saveParametres(context);
		AppSettings.saveVariables(context);
	}

	/**
	 * Called from every radio check listener. It resets the five type labels to blue normal text
	 * and then shows the checked type in bold black. Checking exact copy swaps the invoice panel
	 * for the exact-copy panel, and any other type swaps them back. During refreshView it runs
	 * only on the first load. For example, the first onResume applies the stored type once, and
	 * later onResume calls leave the styling alone.
	 */
	private void highlightSelection() {
		if (!isRestoring | isFirstLoad) {
			isFirstLoad = false;
			mainLayout.requestFocus();
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
					getWindow().getCurrentFocus().getWindowToken(), 0);

			exactCopyView.setTextColor(Color.BLUE);
			exactCopyView.setTypeface(Typeface.DEFAULT);

			estimateView.setTextColor(Color.BLUE);
			estimateView.setTypeface(Typeface.DEFAULT);

			quotationView.setTextColor(Color.BLUE);
			quotationView.setTypeface(Typeface.DEFAULT);

			orderFormView.setTextColor(Color.BLUE);
			orderFormView.setTypeface(Typeface.DEFAULT);

			invoiceView.setTextColor(Color.BLUE);
			invoiceView.setTypeface(Typeface.DEFAULT);

			if (exactCopyRadioD.isChecked() | exactCopyRadioG.isChecked()) {
				exactCopyView.setTextColor(Color.BLACK);
				exactCopyView.setTypeface(Typeface.DEFAULT_BOLD);
				// The swap happens only while the invoice panel is visible, so checking exact copy
				// again does not restart the animation.
				if (invoiceLayout.getVisibility() == View.VISIBLE) {
					exactCopyLayout.setVisibility(View.VISIBLE);
					toggleExactCopyPanel(true);
					toggleInvoicePanel(false);
				}
			} else {
				// Leaving exact copy brings the invoice panel back only if the exact-copy panel is
				// currently shown.
				if (exactCopyLayout.getVisibility() == View.VISIBLE) {
					toggleExactCopyPanel(false);
					invoiceLayout.setVisibility(View.VISIBLE);
					toggleInvoicePanel(true);
				}
				if (estimateRadioD.isChecked() | estimateRadioG.isChecked()) {
					estimateView.setTextColor(Color.BLACK);
					estimateView.setTypeface(Typeface.DEFAULT_BOLD);
				} else if (quotationRadioD.isChecked() | quotationRadioG.isChecked()) {
					quotationView.setTextColor(Color.BLACK);
					quotationView.setTypeface(Typeface.DEFAULT_BOLD);
				} else if (orderFormRadioD.isChecked() | orderFormRadioG.isChecked()) {
					orderFormView.setTextColor(Color.BLACK);
					orderFormView.setTypeface(Typeface.DEFAULT_BOLD);
				} else if (invoiceRadioD.isChecked() | invoiceRadioG.isChecked()) {
					invoiceView.setTextColor(Color.BLACK);
					invoiceView.setTypeface(Typeface.DEFAULT_BOLD);
				}
			}
		}
	}

	/**
	 * Public entry that takes the clicked view. It clears field focus and then goes through the
	 * permission checks in launchParametresActivity.
	 */
	public void Parametres(View v) {
		mainLayout.requestFocus();
		openParametres();
	}

	private void openParametres() {
		launchParametresActivity();
	}

	/**
	 * Finds every view and attaches its listeners. Preview state is cleared here, and onCreate
	 * restores it from saved state only afterwards, so restored values win. Radio clicks, label
	 * edits and focus loss all end in updateSendButtons, because each of them can change the
	 * digest.
	 */
	private void bindViews() {
		previewPath = "";
		previewMd5 = "";

		mainLayout = (LinearLayout) findViewById(R.id.LA_Main);

		exactCopyLayout = (LinearLayout) findViewById(R.id.LA_CopieExacte);
		invoiceLayout = (LinearLayout) findViewById(R.id.LA_DevFact);
		buttonsLayout = (LinearLayout) findViewById(R.id.LA_Boutons);
		validityLayout = (LinearLayout) findViewById(R.id.LA_dureeValidite);

		estimateRadioD = (RadioButton) findViewById(R.id.RB_estimateD);
		estimateRadioD.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				updateSendButtons();
			}
		});
		estimateRadioG = (RadioButton) findViewById(R.id.RB_estimateG);
		estimateRadioG.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				updateSendButtons();
			}
		});
		estimateView = (TextView) findViewById(R.id.TV_estimate);
		estimateView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showEditLabelDialog(estimateView, getString(R.string.label_tvaRem), estimateView.getHint().toString(),
						true);
			}
		});

		quotationRadioD = (RadioButton) findViewById(R.id.RB_quotationD);
		quotationRadioD.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				updateSendButtons();
			}
		});
		quotationRadioG = (RadioButton) findViewById(R.id.RB_quotationG);
		quotationRadioG.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				updateSendButtons();
			}
		});
		quotationView = (TextView) findViewById(R.id.TV_quotation);
		quotationView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showEditLabelDialog(quotationView, getString(R.string.label_tvaRem), quotationView.getHint()
						.toString(), true);
			}
		});

		orderFormRadioD = (RadioButton) findViewById(R.id.RB_order_formD);
		orderFormRadioD.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				updateSendButtons();
			}
		});
		orderFormRadioG = (RadioButton) findViewById(R.id.RB_order_formG);
		orderFormRadioG.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				updateSendButtons();
			}
		});
		// The order-form and invoice titles have no edit dialog. Losing focus is enough to
		// recompute the digest.
		orderFormView = (TextView) findViewById(R.id.TV_order_form);
		orderFormView.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					updateSendButtons();
				}
			}
		});

		invoiceRadioD = (RadioButton) findViewById(R.id.RB_invoiceD);
		invoiceRadioD.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				updateSendButtons();
			}
		});
		invoiceRadioG = (RadioButton) findViewById(R.id.RB_invoiceG);
		invoiceRadioG.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				updateSendButtons();
			}
		});
		invoiceView = (TextView) findViewById(R.id.TV_invoice);
		invoiceView.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					updateSendButtons();
				}
			}
		});

		exactCopyRadioD = (RadioButton) findViewById(R.id.RB_exact_copyD);
		exactCopyRadioD.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				updateSendButtons();
			}
		});
		exactCopyRadioG = (RadioButton) findViewById(R.id.RB_exact_copyG);
		exactCopyRadioG.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				updateSendButtons();
			}
		});
		exactCopyView = (TextView) findViewById(R.id.TV_exact_copy);
		exactCopyView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showEditLabelDialog(exactCopyView, getString(R.string.label_tvaRem), exactCopyView.getHint()
						.toString(), true);
			}
		});

		interimCheckBox = (CheckBox) findViewById(R.id.CB_CalculsInter);
		interimCheckBox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				updateSendButtons();
			}
		});

		dateTitleView = (TextView) findViewById(R.id.TV_titre_date);
		dateTitleView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showEditLabelDialog(dateTitleView, getString(R.string.label_tvaRem), dateTitleView.getHint()
						.toString(), true);
			}
		});
		// Position 0 edits the document date. Position 1, below, edits the validity date with
		// bounds taken from the document date.
		dateView = (TextView) findViewById(R.id.TV_date);
		dateView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDatePicker(0);
			}
		});
		validityTitleView = (TextView) findViewById(R.id.TV_titre_validite);
		validityTitleView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showEditLabelDialog(validityTitleView, getString(R.string.label_tvaRem), validityTitleView.getHint()
						.toString(), true);
			}
		});
		validityView = (TextView) findViewById(R.id.TV_validite);
		validityView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDatePicker(1);
			}
		});

		numberTitleView = (TextView) findViewById(R.id.TV_titre_number);
		numberTitleView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showEditLabelDialog(numberTitleView, getString(R.string.label_tvaRem), numberTitleView.getHint()
						.toString(), true);
			}
		});
		// The number value is edited with its title as the message, no hint, and removeCR false,
		// unlike the labels.
		numberView = (TextView) findViewById(R.id.TV_number);
		numberView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showEditLabelDialog(numberView, numberTitleView.getText().toString(), "", false);
			}
		});

		subjectTitleView = (TextView) findViewById(R.id.TV_titre_objet);
		subjectTitleView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showEditLabelDialog(subjectTitleView, getString(R.string.label_tvaRem), subjectTitleView.getHint()
						.toString(), true);
			}
		});

		// The subject value is edited with the subject title's hint as the message, no hint, and
		// removeCR false.
		subjectView = (TextView) findViewById(R.id.TV_objet);
		subjectView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showEditLabelDialog(subjectView, subjectTitleView.getHint().toString(), "", false);
			}
		});
		customerTitleView = (TextView) findViewById(R.id.TV_titre_customer);
		customerTitleView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showEditLabelDialog(customerTitleView, getString(R.string.label_tvaRem), customerTitleView.getHint()
						.toString(), true);
			}
		});
		customerView = (TextView) findViewById(R.id.TV_customer);
		customerView.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					updateSendButtons();
				}
			}
		});
		// The spinners stay hidden until loadCustomerData fills them for a linked contact.
		contactsButton = (ImageButton) findViewById(R.id.BT_contacts);
		mailSpinner = (Spinner) findViewById(R.id.SP_mail);
		mailSpinner.setVisibility(View.GONE);
		addressSpinner = (Spinner) findViewById(R.id.SP_adresses);
		addressSpinner.setVisibility(View.GONE);

		letterHeadView = (TextView) findViewById(R.id.BT_letterHead);
		previewButton = (Button) findViewById(R.id.BT_Preview);
		previewButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					generatePreview();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		});

		sendButton = (Button) findViewById(R.id.BT_Send);
		sendButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				sendEmail();
			}
		});
		// Tag "edit" (a contact is linked) opens the system contact editor. Any other tag opens
		// the ContactManager search with the typed text.
		contactsButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mainLayout.requestFocus();
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
						customerView.getWindowToken(), 0);
				if (contactsButton.getTag().equals("edit")) {
					editContact(AppSettings.clientId);
				} else {
					pickContact();
				}
			}
		});

		// Records the panel's natural height once, on the first layout pass, and then removes
		// itself, so later collapsed layouts (height 0) cannot overwrite it.
		exactCopyLayout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				exactCopyHeight = exactCopyLayout.getHeight();
				exactCopyLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});

		invoiceLayout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				invoiceHeight = invoiceLayout.getHeight();
				// Before Jelly Bean only the older removeGlobalOnLayoutListener name exists.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					invoiceLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					invoiceLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			}
		});

		// Each pair listener acts only when its own button becomes checked. It checks its partner,
		// whose listener then repeats the same settings. Because setChecked does not notify when
		// the state is unchanged, the chain stops there, and highlightSelection runs twice per
		// click.
		exactCopyRadioD.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (exactCopyRadioD.isChecked()) {
					estimateRadioD.setChecked(false);
					quotationRadioD.setChecked(false);
					orderFormRadioD.setChecked(false);
					invoiceRadioD.setChecked(false);
					exactCopyRadioG.setChecked(true);
					estimateRadioG.setChecked(false);
					quotationRadioG.setChecked(false);
					orderFormRadioG.setChecked(false);
					invoiceRadioG.setChecked(false);
					highlightSelection();
				}
			}
		});
		exactCopyRadioG.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (exactCopyRadioG.isChecked()) {
					estimateRadioG.setChecked(false);
					quotationRadioG.setChecked(false);
					orderFormRadioG.setChecked(false);
					invoiceRadioG.setChecked(false);
					exactCopyRadioD.setChecked(true);
					estimateRadioD.setChecked(false);
					quotationRadioD.setChecked(false);
					orderFormRadioD.setChecked(false);
					invoiceRadioD.setChecked(false);
					highlightSelection();

				}
			}
		});

		estimateRadioD.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (estimateRadioD.isChecked()) {
					exactCopyRadioD.setChecked(false);
					quotationRadioD.setChecked(false);
					orderFormRadioD.setChecked(false);
					invoiceRadioD.setChecked(false);
					estimateRadioG.setChecked(true);
					exactCopyRadioG.setChecked(false);
					quotationRadioG.setChecked(false);
					orderFormRadioG.setChecked(false);
					invoiceRadioG.setChecked(false);
					highlightSelection();
				}
			}
		});
		estimateRadioG.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (estimateRadioG.isChecked()) {
					exactCopyRadioG.setChecked(false);
					quotationRadioG.setChecked(false);
					orderFormRadioG.setChecked(false);
					invoiceRadioG.setChecked(false);
					estimateRadioD.setChecked(true);
					exactCopyRadioD.setChecked(false);
					quotationRadioD.setChecked(false);
					orderFormRadioD.setChecked(false);
					invoiceRadioD.setChecked(false);
					highlightSelection();
				}
			}
		});

		quotationRadioD.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (quotationRadioD.isChecked()) {
					estimateRadioD.setChecked(false);
					exactCopyRadioD.setChecked(false);
					invoiceRadioD.setChecked(false);
					orderFormRadioD.setChecked(false);
					quotationRadioG.setChecked(true);
					estimateRadioG.setChecked(false);
					exactCopyRadioG.setChecked(false);
					invoiceRadioG.setChecked(false);
					orderFormRadioG.setChecked(false);
					highlightSelection();
				}
			}
		});
		quotationRadioG.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (quotationRadioG.isChecked()) {
					estimateRadioG.setChecked(false);
					exactCopyRadioG.setChecked(false);
					invoiceRadioG.setChecked(false);
					orderFormRadioG.setChecked(false);
					quotationRadioD.setChecked(true);
					estimateRadioD.setChecked(false);
					exactCopyRadioD.setChecked(false);
					invoiceRadioD.setChecked(false);
					orderFormRadioD.setChecked(false);
					highlightSelection();
				}
			}
		});

		orderFormRadioD.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (orderFormRadioD.isChecked()) {
					estimateRadioD.setChecked(false);
					exactCopyRadioD.setChecked(false);
					invoiceRadioD.setChecked(false);
					quotationRadioD.setChecked(false);
					orderFormRadioG.setChecked(true);
					estimateRadioG.setChecked(false);
					exactCopyRadioG.setChecked(false);
					invoiceRadioG.setChecked(false);
					quotationRadioG.setChecked(false);
					highlightSelection();
				}
			}
		});

		orderFormRadioG.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (orderFormRadioG.isChecked()) {
					estimateRadioG.setChecked(false);
					exactCopyRadioG.setChecked(false);
					invoiceRadioG.setChecked(false);
					quotationRadioG.setChecked(false);
					orderFormRadioD.setChecked(true);
					estimateRadioD.setChecked(false);
					exactCopyRadioD.setChecked(false);
					invoiceRadioD.setChecked(false);
					quotationRadioD.setChecked(false);
					highlightSelection();
				}
			}
		});

		invoiceRadioD.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (invoiceRadioD.isChecked()) {
					estimateRadioD.setChecked(false);
					quotationRadioD.setChecked(false);
					orderFormRadioD.setChecked(false);
					exactCopyRadioD.setChecked(false);
					invoiceRadioG.setChecked(true);
					estimateRadioG.setChecked(false);
					quotationRadioG.setChecked(false);
					orderFormRadioG.setChecked(false);
					exactCopyRadioG.setChecked(false);
					highlightSelection();
				}
			}
		});
		invoiceRadioG.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (invoiceRadioG.isChecked()) {
					estimateRadioG.setChecked(false);
					quotationRadioG.setChecked(false);
					orderFormRadioG.setChecked(false);
					exactCopyRadioG.setChecked(false);
					invoiceRadioD.setChecked(true);
					estimateRadioD.setChecked(false);
					quotationRadioD.setChecked(false);
					orderFormRadioD.setChecked(false);
					exactCopyRadioD.setChecked(false);
					highlightSelection();
				}
			}
		});

		// Toggling intermediate calculations hides the keyboard. The digest is recomputed by the
		// checkbox's click listener above.
		interimCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mainLayout.requestFocus();
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
						getWindow().getCurrentFocus().getWindowToken(), 0);
			}
		});
		// Any edit of the customer name switches the button back to search mode. Clearing the name
		// while a contact is linked unlinks it. The inner setText("") re-enters this method, but
		// with clientId already empty it does not unlink again.
		customerView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				contactsButton.setImageResource(R.drawable.ic_btn_search);
				contactsButton.setTag("search");
				if (s.toString().length() == 0 & !AppSettings.clientId.equals("")) {
					AppSettings.clientId = "";
					customerView.setText("");
					mailSpinner.setVisibility(View.GONE);
					addressSpinner.setVisibility(View.GONE);
				}
				// Remembers the linked customer's saved name so that pickContact can put it back
				// in the field.
				lastCustomerName = AppSettings.clientName;
			}
		});
	}

	/**
	 * Requires storage and then contacts permission, asking for whichever is missing first. The
	 * answer arrives in onRequestPermissionsResult. With both granted, it refreshes the form
	 * fields and starts the settings screen with the launching extras, every form value, and the
	 * current preview path and digest. Request 1 brings back the new digest and path.
	 */
	private void launchParametresActivity() {

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					AppSettings.permissionRequestBase + 10);
		} else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_CONTACTS },
					AppSettings.permissionRequestBase + 11);

		} else {
			Bundle bdl = getIntent().getExtras();
			Intent launchParametresDevisActivity = new Intent(DevisActivity.this, ParametresDevisActivity.class);
			collectFormFields();
			// formules, todevise, fromdevise and taux, with the document type: its preview is built as this screen's
			launchParametresDevisActivity.putExtras(bdl);
			launchParametresDevisActivity.putExtra("copieExacte", isExactCopy);
			launchParametresDevisActivity.putExtra("montreCalculsIntermediaires", interimCalculations);
			launchParametresDevisActivity.putExtra("libelleClient", clientLabel);
			launchParametresDevisActivity.putExtra("nomClient", clientName);
			launchParametresDevisActivity.putExtra("coordonneesClient", clientAddress);
			launchParametresDevisActivity.putExtra("titreDocument", documentTitle);
			launchParametresDevisActivity.putExtra("libelleNum", numberLabel);
			launchParametresDevisActivity.putExtra("num", documentNumber);
			launchParametresDevisActivity.putExtra("libelleDate", dateLabel);
			launchParametresDevisActivity.putExtra("dateDevis", documentDateText);
			launchParametresDevisActivity.putExtra("libelleValidite", validityLabel);
			launchParametresDevisActivity.putExtra("dateValidite", validityDateText);
			launchParametresDevisActivity.putExtra("cheminDoc", previewPath);
			launchParametresDevisActivity.putExtra("md5Preview", previewMd5);
			startActivityForResult(launchParametresDevisActivity, 1);
		}
	}

	/**
	 * Returns the MD5 of s's bytes in the platform charset as lowercase hex. Bytes are not
	 * zero-padded, so 0x0F,0xA0 gives "fa0" and results can be shorter than 32 characters. They
	 * stay consistent from call to call, which is all the comparisons need. It returns "" if MD5
	 * is unavailable.
	 */
	public String computeMd5(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();
			StringBuilder hexString = new StringBuilder();
			for (byte element : messageDigest) {
				hexString.append(Integer.toHexString(0xFF & element));
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Changes the given calendar in place and returns the same object. Callers that must keep the
	 * original clone it first.
	 */
	public Calendar clearTimeOfDay(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/**
	 * Empties the chosen mail and address so that the next contact's own defaults apply, and opens
	 * ContactManager with the typed text as query under request 0. With a contact still linked,
	 * the field gets that customer's name back in place of the search text.
	 */
	public void pickContact() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_CONTACTS },
					AppSettings.permissionRequestBase + 30);
		} else {
			selectedMail = "";
			clientAddress = "";
			Intent contact = new Intent(DevisActivity.this, ContactManager.class);
			contact.putExtra("query", customerView.getText().toString());
			startActivityForResult(contact, 0);
			if (!AppSettings.clientId.equals("")) {
				customerView.setText(lastCustomerName);
			}
		}
	}

	/**
	 * Document dates may fall from two months before today to two months after, because the
	 * calendar moves -2 and then +4 months, with the time cleared. For example, from month m it
	 * runs from m-2 to m+2 on the same day. Validity dates run from the document date to one year
	 * after it.
	 */
	protected void showDatePicker(int position) {

		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MONTH, -2);
		Long minDate = clearTimeOfDay(calendar).getTimeInMillis();
		calendar.add(Calendar.MONTH, 4);
		Long maxDate = clearTimeOfDay(calendar).getTimeInMillis();
		Calendar fromDocument = (Calendar) documentCalendar.clone();
		Long documentMinDate = clearTimeOfDay(fromDocument).getTimeInMillis();
		fromDocument.add(Calendar.YEAR, 1);
		Long documentMaxDate = clearTimeOfDay(fromDocument).getTimeInMillis();
		Calendar pickerCalendar;
		String title;
		DatePickerDialog.OnDateSetListener listener;
		if (position == 0) {
			title = getString(R.string.date_prefs);
			pickerCalendar = documentCalendar;
			listener = startDateListener;
		} else {
			title = getString(R.string.availableUntil_prefs);
			pickerCalendar = validityCalendar;
			listener = validityDateListener;
			minDate = documentMinDate;
			maxDate = documentMaxDate;
		}

		DialogFragment newFragment = DatePickerFragment.newInstance(this, title, pickerCalendar, listener, minDate, maxDate);
		// The position travels in the arguments so that a recreated fragment can pick the matching
		// listener.
		newFragment.getArguments().putInt("position", position);
		newFragment.show(getFragmentManager(), "date picker dialog fragment");
	}

	/**
	 * Sets the document date and then always recomputes validity from it. A validityDuration above
	 * 12 counts as days and 12 or less as months. For example, "30" adds 30 days and "3" adds
	 * three months.
	 */
	private DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			documentCalendar.set(year, monthOfYear, dayOfMonth);
			documentCalendar = clearTimeOfDay(documentCalendar);

			validityCalendar = (Calendar) documentCalendar.clone();
			validityAmount = AppSettings.validityDuration;
			if (Integer.valueOf(validityAmount) > 12) {
				validityCalendar.add(Calendar.DAY_OF_YEAR, Integer.valueOf(validityAmount));
			} else {
				validityCalendar.add(Calendar.MONTH, Integer.valueOf(validityAmount));
			}
			validityCalendar = clearTimeOfDay(validityCalendar);
			validityView.setText(DateUtils.formatDateTime(context, validityCalendar.getTimeInMillis(),
					DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));

			dateView.setText(DateUtils.formatDateTime(context, documentCalendar.getTimeInMillis(),
					DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
		}
	};

	/**
	 * Context, calendar and listener live in static fields, not in arguments; a fragment the
	 * system recreates takes them from its new activity, by the position in its arguments. Title
	 * and bounds travel in the arguments.
	 */
	public static class DatePickerFragment extends DialogFragment {

		private static Context context;
		private static Calendar calendar;
		private static DatePickerDialog.OnDateSetListener listener;

		/**
		 * Each call overwrites the static context, calendar and listener, so only the newest
		 * dialog's values are kept.
		 */
		public static DatePickerFragment newInstance(Context con, String title,
				Calendar cal, DatePickerDialog.OnDateSetListener ls, Long min, Long max) {
			DatePickerFragment f = new DatePickerFragment();
			context = con;
			calendar = cal;
			Bundle args = new Bundle();
			args.putString("title", title);
			args.putLong("minDate", min);
			args.putLong("maxDate", max);
			f.setArguments(args);
			listener = ls;
			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			if (savedInstanceState != null) {
				// recreated (turned, or the process restored) for a new activity; the dialog's own
				// saved state brings its date back
				DevisActivity activity = (DevisActivity) getActivity();
				context = activity;
				calendar = Calendar.getInstance();
				listener = getArguments().getInt("position") == 0 ? activity.startDateListener : activity.validityDateListener;
			}
			// The picker opens on the live calendar object (the document or validity calendar
			// itself), so it shows the current value.
			DatePickerDialog dp = new DatePickerDialog(context, listener, calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

			dp.setTitle(getArguments().getString("title"));
			// setMinDate and setMaxDate exist from API 11. On older devices the bounds are
			// enforced by validityDateListener instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				dp.getDatePicker().setMinDate(getArguments().getLong("minDate"));
				dp.getDatePicker().setMaxDate(getArguments().getLong("maxDate"));
			}

			return dp;
		}
	}

	/**
	 * Stores the picked validity date. Before Honeycomb, where the picker has no bounds, it clamps
	 * the date. A date before the document date is reset to the document date plus the duration,
	 * and a date beyond that limit is cut back to it. For example, with duration "30", picking 45
	 * days after the document date gives 30 days after it.
	 */
	private DatePickerDialog.OnDateSetListener validityDateListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			validityCalendar.set(year, monthOfYear, dayOfMonth);
			validityCalendar = clearTimeOfDay(validityCalendar);

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				tempCalendar = (Calendar) documentCalendar.clone();
				tempCalendar = clearTimeOfDay(tempCalendar);
				if (validityCalendar.getTimeInMillis() < tempCalendar.getTimeInMillis()) {
					validityCalendar = (Calendar) documentCalendar.clone();
					if (Integer.valueOf(validityAmount) > 12) {
						validityCalendar.add(Calendar.DAY_OF_YEAR, Integer.valueOf(validityAmount));
					} else {
						validityCalendar.add(Calendar.MONTH, Integer.valueOf(validityAmount));
					}
				} else {
					if (Integer.valueOf(validityAmount) > 12) {
						tempCalendar.add(Calendar.DAY_OF_YEAR, Integer.valueOf(validityAmount));
					} else {
						tempCalendar.add(Calendar.MONTH, Integer.valueOf(validityAmount));
					}
					if (validityCalendar.getTimeInMillis() > tempCalendar.getTimeInMillis()) {
						validityCalendar = (Calendar) tempCalendar.clone();
					}
				}
			}
			validityView.setText(DateUtils.formatDateTime(context, validityCalendar.getTimeInMillis(),
					DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
		}
	};

	/**
	 * Collapsing animates from the measured height to 0 and hides the panel when the animation
	 * ends. Expanding runs only once the height has been measured.
	 */
	public void toggleExactCopyPanel(boolean show) {
		if (!show) {
			Animation a = new HeightAnimation(exactCopyLayout, exactCopyHeight, 0);
			exactCopyLayout.startAnimation(a);
			a.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					exactCopyLayout.setVisibility(View.GONE);
				}
			});
		} else if (show) {
			if (exactCopyHeight != 0) {
				Animation a = new HeightAnimation(exactCopyLayout, 0, exactCopyHeight);
				exactCopyLayout.startAnimation(a);
			}
		}

	}

	/**
	 * Needs storage permission, requested otherwise under permissionRequestBase + 20. It disables
	 * the ImportModeles component, which onStop enables again, and checks that some app can view
	 * PDFs. If none can, a dialog says so. An unchanged digest with an existing file reopens that
	 * file. Otherwise a new PDF is built on a worker thread while a progress dialog shows.
	 */
	public void generatePreview() throws IOException {

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					AppSettings.permissionRequestBase + 20);
		} else {
			buttonsLayout.requestFocus();
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
					getWindow().getCurrentFocus().getWindowToken(), 0);

			PackageManager pm = getPackageManager();
			ComponentName compName = new ComponentName(this, ImportModeles.class);
			pm.setComponentEnabledSetting(compName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);
			String mimeType = "application/pdf";
			Intent intent = new Intent(Intent.ACTION_VIEW, null);
			intent.setType(mimeType);
			List<android.content.pm.ResolveInfo> list = pm.queryIntentActivities(intent,
					PackageManager.MATCH_DEFAULT_ONLY);
			if (list.size() > 0) {
				sendButton.setVisibility(View.VISIBLE);
				sendButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				previewButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

				// The digest is stored before the build starts, so that once the build finishes it
				// describes the form the PDF was made from.
				String oldMd5 = previewMd5;
				previewMd5 = currentHash();
				if (previewMd5.equals(oldMd5) & new File(previewPath).exists()) {
					openPdf(previewPath);
				} else {
					if (!AppSettings.clientId.equals("")) {
						contactsButton.setImageResource(R.drawable.ic_menu_edit);
						contactsButton.setTag("edit");
					}

					final Bundle bdl = getIntent().getExtras();
					final IdGenerator idGenerator = new IdGenerator();

					toCurrency = bdl.getString("todevise");
					fromCurrency = bdl.getString("fromdevise");
					// Going through Float.toString keeps the rate as printed. For example, 1.1f
					// becomes BigDecimal 1.1 instead of its full binary expansion.
					rate = new BigDecimal(Float.toString(bdl.getFloat("taux")));

					FileManager fileManager = new FileManager(context);
					fileManager.prepareFiles();

					progressDialog = ProgressDialog.show(DevisActivity.this, getString(R.string.wait_devis),
							getString(R.string.buildingPdf_devis) + "…", true);

					new Thread(new Runnable() {
						public void run() {
							// Margins are stored as millimetre strings and converted to PDF points
							// with pointsPerMm.
							Float marginLeft = Float.valueOf(AppSettings.marginLeft) * AppSettings.pointsPerMm;
							Float marginRight = Float.valueOf(AppSettings.marginRight) * AppSettings.pointsPerMm;
							Float marginTop = Float.valueOf(AppSettings.marginTop) * AppSettings.pointsPerMm;
							Float marginBottom = Float.valueOf(AppSettings.marginBottom) * AppSettings.pointsPerMm;
							// Letterhead type "1" switches to the alternative margin set. Both
							// sets are scaled by pointsPerMm.
							if (AppSettings.headerType.equals("1")) {
								marginLeft = Float.valueOf(AppSettings.defaultMarginLeft) * AppSettings.pointsPerMm;
								marginRight = Float.valueOf(AppSettings.defaultMarginRight) * AppSettings.pointsPerMm;
								marginTop = Float.valueOf(AppSettings.defaultMarginTop) * AppSettings.pointsPerMm;
								marginBottom = Float.valueOf(AppSettings.defaultMarginBottom) * AppSettings.pointsPerMm;
							}
							previewPath = new PdfBuilder(
									context,
									idGenerator.parseLines(bdl.getString("formules")),
									Locale.getDefault(),
									isExactCopy,
									interimCalculations,
									documentTitle,
									documentDateText,
									fromCurrency,
									rate,
									toCurrency,
									marginLeft,
									marginRight,
									marginTop,
									marginBottom,
									validityDateText).build();
							// An empty path from build() means the build was cancelled. showToast
							// posts its toast to the UI thread, so it can be called from this
							// worker.
							if (previewPath.equals("")) {
								showToast(getString(R.string.opeCanceled_mail));
							} else {
								openPdf(previewPath);
							}
							progressDialog.dismiss();
						}
					}).start();
				}
			} else {
				DialogHelper.buildHtmlDialog(
						this,
						android.R.drawable.ic_dialog_alert,
						getString(R.string.impossible_devis),
						getString(R.string.toPreview_devis)
						+ " <a href=\"market://details?id=com.adobe.reader\">Acrobat reader</a>.").show();
			}
		}
	}

	/**
	 * Opens the system editor for the contact whose id is appended to the contacts URI. The extra
	 * asks the editor to finish after saving. Request 3 then clears the saved customer values so
	 * the edited data is reloaded.
	 */
	protected void editContact(String id) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_EDIT);
		intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id));
		intent.putExtra("finishActivityOnSaveCompleted", true);
		startActivityForResult(intent, 3);
	}

	/**
	 * Keeps invoiceHeight at the largest height seen, because the panel can grow after the first
	 * measurement. The expand animation re-reads the height when it ends.
	 */
	public void toggleInvoicePanel(boolean show) {
		if (invoiceLayout.getHeight() > invoiceHeight) {
			invoiceHeight = invoiceLayout.getHeight();
		}
		if (!show) {
			Animation a = new HeightAnimation(invoiceLayout, invoiceHeight, 0);
			invoiceLayout.startAnimation(a);
			a.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					invoiceLayout.setVisibility(View.GONE);
				}
			});
		} else if (show) {
			if (invoiceHeight != 0) {
				Animation a = new HeightAnimation(invoiceLayout, 0, invoiceHeight);
				invoiceLayout.startAnimation(a);
				a.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						invoiceHeight = invoiceLayout.getHeight();
					}
				});
			}
		}
	}

	/**
	 * Mails the PDF only while the form digest still equals previewMd5 and the file exists.
	 * Otherwise it hides send, enlarges the preview button, beeps and vibrates for 50 ms to signal
	 * that a new preview is needed.
	 */
	public void sendEmail() {

		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
				getWindow().getCurrentFocus().getWindowToken(), 0);

		if (previewMd5.equals(currentHash()) & new File(previewPath).exists()) {
			String[] recipients = { "" };
			// Newlines, dots, slashes, backslashes, colons and the characters * ? " < > | become
			// spaces in the subject.
			String subject = Calc.buildResultText("").replaceAll("[\n.\\\\/:*?\"<>|]", " ");
			subject += (" (" + getString(R.string.attachment_devis) + ")");
			if (attachmentName.contains(subject)) {
				while (attachmentName.contains(subject)) {
					subject += "\u00a0";
				}
			}
			attachmentName += subject;
			String to = AppSettings.clientMail;
			int atCount = 0;
			// The saved mail becomes the recipient only if it holds exactly one '@'. "a@b" counts
			// 1, while "" or "a@b,c@d" leave the recipient list as a single empty string.
			for (int i = 0; i < to.length(); i++) {
				if (to.charAt(i) == '@') {
					atCount++;
				}
			}
			if (atCount == 1) {
				recipients = new String[] { to };
			}

			final Intent sendMail = new Intent(Intent.ACTION_SEND);
			sendMail.putExtra(Intent.EXTRA_SUBJECT, subject);
			// Titles of type "1" (exact copy) are mailed without the default body text.
			if (!AppSettings.titleType.equals("1")) {
				sendMail.putExtra(Intent.EXTRA_TEXT, AppSettings.mailBody);
			}
			sendMail.putExtra(Intent.EXTRA_EMAIL, recipients);
			// One CC entry per line of copyFor. An empty setting yields a single empty entry.
			sendMail.putExtra(Intent.EXTRA_CC, AppSettings.copyFor.split("\n"));
			// The attachment goes out as the same FileProvider URI that openPdf uses.
			sendMail.putExtra(Intent.EXTRA_STREAM,
					FileProvider.getUriForFile(DevisActivity.this, "com.melsatro.calc1.free.provider", new File(previewPath)));
			sendMail.setType("application/pdf");
			startActivity(Intent.createChooser(sendMail, getString(R.string.sendWith_mail)));
		} else {
			sendButton.setVisibility(View.GONE);
			previewButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
			Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(50);
			buttonsLayout.requestFocus();
		}
	}

	/**
	 * Posts to the UI thread so that the PDF worker thread can call it.
	 */
	public void showToast(final String message) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast toast = Toast.makeText(DevisActivity.this, message, Toast.LENGTH_SHORT);
				toast.show();
			}
		});

	}

	/**
	 * Resolves the title of the checked type, using its hint when the text is empty, reads the
	 * labels, customer and number as typed, and formats both dates for the PDF and the settings
	 * screen. With no type checked, title and exact-copy flag keep their previous values.
	 */
	public void collectFormFields() {
		if (exactCopyRadioD.isChecked()) {
			isExactCopy = true;
			documentTitle = exactCopyView.getText().toString();
			if (documentTitle.equals("")) {
				documentTitle = exactCopyView.getHint().toString();
			}
		} else if (estimateRadioD.isChecked()) {
			isExactCopy = false;
			documentTitle = estimateView.getText().toString();
			if (documentTitle.equals("")) {
				documentTitle = estimateView.getHint().toString();
			}
		} else if (quotationRadioD.isChecked()) {
			isExactCopy = false;
			documentTitle = quotationView.getText().toString();
			if (documentTitle.equals("")) {
				documentTitle = quotationView.getHint().toString();
			}
		} else if (orderFormRadioD.isChecked()) {
			isExactCopy = false;
			documentTitle = orderFormView.getText().toString();
			if (documentTitle.equals("")) {
				documentTitle = orderFormView.getHint().toString();
			}
		} else if (invoiceRadioD.isChecked()) {
			isExactCopy = false;
			documentTitle = invoiceView.getText().toString();
			if (documentTitle.equals("")) {
				documentTitle = invoiceView.getHint().toString();
			}
		}

		interimCalculations = interimCheckBox.isChecked();
		clientLabel = customerTitleView.getText().toString();
		clientName = customerView.getText().toString();
		numberLabel = numberTitleView.getText().toString();
		documentNumber = numberView.getText().toString();
		dateLabel = dateTitleView.getText().toString();
		validityLabel = validityTitleView.getText().toString();

		Long documentMillis = documentCalendar.getTime().getTime();
		Long validityMillis = validityCalendar.getTime().getTime();

		// Both dates use the same year-and-abbreviated-month format as the date views.
		documentDateText = DateUtils.formatDateTime(context, documentMillis,
				DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
		validityDateText = DateUtils.formatDateTime(context, validityMillis,
				DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
	}

	/**
	 * The order is required: the fields are collected, the form is saved into AppSettings, and
	 * then the saved strings are digested. Any change in whatever those strings hold invalidates
	 * the preview.
	 */
	public String currentHash() {
		collectFormFields();
		saveFormToSettings();
		return computeMd5(AppSettings.parametresString + AppSettings.variablesString);
	}

	/**
	 * Calling this also saves the form, through currentHash. An empty previewMd5 (no preview
	 * built) keeps send hidden even though "" is never a digest here.
	 */
	public void updateSendButtons() {

		if (previewMd5.equals(currentHash()) & !previewMd5.equals("")) {
			sendButton.setVisibility(View.VISIBLE);
			previewButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		} else {
			sendButton.setVisibility(View.GONE);
			previewButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		}
	}

	/**
	 * Reloads preferences and writes them into every view. Radio pairs are first unchecked and
	 * then the stored titleType checks one pair; only types 1 to 3 can be restored. Dates come
	 * from the stored millisecond strings, or from today plus the validity duration. A linked
	 * customer is loaded once contacts permission is held. Missing header or logo files fall back
	 * to default names, which are saved.
	 */
	@SuppressLint("NewApi")
	void populateViews() {
		settings = new AppSettings(context);
		settings.loadPreferences();
		documentCalendar = Calendar.getInstance();
		Long nowMillis;
		validityCalendar = Calendar.getInstance();
		tempCalendar = Calendar.getInstance();

		exactCopyView.setText(AppSettings.title1);
		exactCopyView.setHint(AppSettings.exactCopyLabelDefault);

		exactCopyRadioD.setChecked(false);
		exactCopyRadioG.setChecked(false);
		estimateView.setText(AppSettings.title2);
		estimateView.setHint(AppSettings.estimateLabelDefault);

		estimateRadioD.setChecked(false);
		estimateRadioG.setChecked(false);
		quotationView.setText(AppSettings.title3);
		quotationView.setHint(AppSettings.quoteLabelDefault);
		quotationRadioD.setChecked(false);
		quotationRadioG.setChecked(false);

		// Checking a pair here triggers its listeners and so highlightSelection, which refreshView
		// limits to the first load.
		switch (AppSettings.titleType) {
		case "1":
			exactCopyRadioD.setChecked(true);
			exactCopyRadioG.setChecked(true);
			break;
		case "2":
			estimateRadioD.setChecked(true);
			estimateRadioG.setChecked(true);
			break;
		case "3":
			quotationRadioD.setChecked(true);
			quotationRadioG.setChecked(true);
			break;
		}
		if (AppSettings.showIntermediateCalcs.equals("1")) {
			interimCheckBox.setChecked(true);
		} else {
			interimCheckBox.setChecked(false);
		}

		numberTitleView.setText(AppSettings.numberLabel);
		numberTitleView.setHint(AppSettings.numberDefault);
		numberTitleView.setNextFocusDownId(subjectTitleView.getId());
		numberView.setText(AppSettings.quoteNumber);
		numberView.setNextFocusDownId(subjectView.getId());

		subjectTitleView.setText(AppSettings.subjectLabel);
		subjectTitleView.setHint(AppSettings.subjectDefault);
		subjectTitleView.setNextFocusDownId(customerView.getId());
		subjectView.setText(AppSettings.quoteSubject);
		subjectView.setNextFocusDownId(customerView.getId());

		dateTitleView.setText(AppSettings.dateLabel);
		dateTitleView.setHint(AppSettings.dateDefault);
		dateTitleView.setNextFocusDownId(validityTitleView.getId());
		if (!AppSettings.quoteDate.equals("")) {
			documentCalendar.setTimeInMillis(Long.valueOf(AppSettings.quoteDate));
			dateView.setText(DateUtils.formatDateTime(context, Long.valueOf(AppSettings.quoteDate),
					DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
			// A stored document date without a stored end date shows today as the validity date.
			if (AppSettings.quoteEndDate.equals("")) {
				validityCalendar = Calendar.getInstance();
			} else {
				validityCalendar.setTimeInMillis(Long.valueOf(AppSettings.quoteEndDate));
			}
			validityView.setText(DateUtils.formatDateTime(context, validityCalendar.getTimeInMillis(),
					DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
		} else {
			documentCalendar = Calendar.getInstance();
			nowMillis = System.currentTimeMillis();
			dateView.setText(DateUtils.formatDateTime(context, nowMillis,
					DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));

			validityAmount = AppSettings.validityDuration;
			if (Integer.valueOf(validityAmount) > 12) {
				validityCalendar.add(Calendar.DAY_OF_YEAR, Integer.valueOf(validityAmount));
			} else {
				validityCalendar.add(Calendar.MONTH, Integer.valueOf(validityAmount));
			}
			validityView.setText(DateUtils.formatDateTime(context, validityCalendar.getTimeInMillis(),
					DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
		}

		validityTitleView.setText(AppSettings.endDateLabel);
		validityTitleView.setHint(AppSettings.validUntilLabelDefault);
		validityTitleView.setNextFocusDownId(numberTitleView.getId());

		dateTitleView.setText(AppSettings.dateLabel);
		dateTitleView.setHint(AppSettings.dateDefault);

		customerTitleView.setText(AppSettings.clientLabel);
		customerTitleView.setHint(AppSettings.clientDefault);
		customerTitleView.setNextFocusDownId(exactCopyView.getId());
		customerView.setHint(AppSettings.searchDefault);
		contactsButton.setTag("");

		// A linked customer needs contacts permission. Without it the request goes out under
		// permissionRequestBase + 50 and case 51 loads the customer later.
		if (!AppSettings.clientId.equals("")) {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_CONTACTS },
						AppSettings.permissionRequestBase + 50);
			} else {
				mailSpinner.setVisibility(View.VISIBLE);
				addressSpinner.setVisibility(View.VISIBLE);
				loadCustomerData(Long.valueOf(AppSettings.clientId), AppSettings.clientName, AppSettings.clientMail,
						AppSettings.clientAddress);
			}
		} else {
			mailSpinner.setVisibility(View.GONE);
			addressSpinner.setVisibility(View.GONE);
		}

		boolean toSave = false;
		if (!new File(AppSettings.templatesDirectory + AppSettings.headerFileNameValue).exists()) {
			AppSettings.headerFileNameValue = context.getString(R.string.invoicePdf_raw) + " (calc'1).pdf";
			toSave = true;
		}
		// Header type "2" shows the chosen header file's name. Any other type shows the standard
		// caption.
		if (AppSettings.headerType.equals("2")) {
			letterHeadView.setText(AppSettings.headerFileNameValue);
			letterHeadView.setHint(getString(R.string.yourOwn_paramDevis) + "…");
		} else {
			letterHeadView.setText(getString(R.string.standard_paramDevis) + "…");
		}

		if (!new File(AppSettings.logosDirectory + AppSettings.logoFileName).exists()) {
			AppSettings.logoFileName = "Calc1-free.png";
			toSave = true;
		}
		if (toSave) {
			AppSettings.saveParametres(context);
		}
	}

	/**
	 * isRestoring stays true only around populateViews, so the programmatic checks it makes do not
	 * restyle the type labels. Send visibility is recomputed afterwards from the restored form.
	 */
	void refreshView() {
		isRestoring = true;
		populateViews();
		isRestoring = false;
		isFirstLoad = false;
		updateSendButtons();
	}

	/**
	 * Request 0 comes from ContactManager, 1 from the settings screen, 2 from the PDF viewer, 3
	 * from the contact editor, and 4 returns a contact URI. A successful pick only records the id
	 * here, and onResume's refreshView, which runs afterwards, loads the contact.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
			switch (resultCode) {
			case Activity.RESULT_OK:
				AppSettings.clientId = data.getStringExtra("id");
				break;
			case Activity.RESULT_CANCELED:
				// A cancelled pick reloads the previously linked contact. With none, the keyboard
				// reappears so the user can keep typing a name.
				if (!AppSettings.clientId.equals("")) {
					loadCustomerData(Long.valueOf(AppSettings.clientId), AppSettings.clientName,
							AppSettings.clientMail, AppSettings.clientAddress);
				} else {
					((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(
							InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
				customerView.requestFocus();
				return;
			default:
				return;
			}
		} else if (requestCode == 1) {
			buttonsLayout.requestFocus();
			// The settings screen may have rebuilt the PDF, so its digest and path replace the
			// local ones.
			previewMd5 = data.getStringExtra("md5Preview");
			previewPath = data.getStringExtra("cheminDoc");
			return;
		} else if (requestCode == 2) {
			buttonsLayout.requestFocus();
			if (!AppSettings.clientId.equals("")) {
				contactsButton.setImageResource(R.drawable.ic_menu_edit);
				contactsButton.setTag("edit");
			}
			return;
		} else if (requestCode == 4) {
			switch (resultCode) {
			case Activity.RESULT_OK:
				Uri contactData = data.getData();
				// Reads the contact id and display name from the single returned row.
				Cursor cursor = getContentResolver().query(contactData, null, null, null, null);
				cursor.moveToFirst();
				AppSettings.clientId = cursor.getString(cursor.getColumnIndex("contact_id"));
				AppSettings.clientName = cursor.getString(cursor.getColumnIndex("display_name"));
				break;
			case Activity.RESULT_CANCELED:
				if (!AppSettings.clientId.equals("")) {
					loadCustomerData(Long.valueOf(AppSettings.clientId), AppSettings.clientName,
							AppSettings.clientMail, AppSettings.clientAddress);
				} else {
					((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(
							InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
				customerView.requestFocus();
				return;
			default:
				return;
			}
		} else if (requestCode != 3) {
			// request 3 (contact edited) resets the customer fields below whatever its result
			return;
		}
		// Reached after a successful pick (requests 0 and 4) or after the contact editor (request
		// 3). The saved name, mail and address are emptied and saved, so the next loadCustomerData
		// takes the contact's own values.
		AppSettings.clientName = "";
		AppSettings.clientMail = "";
		AppSettings.clientAddress = "";
		AppSettings.saveVariables(context);

		buttonsLayout.requestFocus();
		contactsButton.setImageResource(R.drawable.ic_menu_edit);
		contactsButton.setTag("edit");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView so that the inflated layout uses it.
		setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
		setContentView(R.layout.devis);
		bindViews();
		// Saved preview state overrides the reset done in bindViews.
		if (savedInstanceState != null) {
			previewMd5 = savedInstanceState.getString("md5Preview");
			previewPath = savedInstanceState.getString("cheminDoc");
		}
		try {
			// throws while the settings are not loaded, which triggers the refresh
			AppSettings.designationColumn.equals(null);
		} catch (Exception e) {
			e.printStackTrace();
			refreshView();
		}

	}

	/**
	 * Back saves the form and returns both serialized groups with RESULT_OK. Returning true for
	 * every key means no key reaches the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
			saveFormToSettings();
			Intent data = new Intent();
			setResult(android.app.Activity.RESULT_OK, data);
			data.putExtra("parametresDevis", AppSettings.buildParametres());
			data.putExtra("variablesDevis", AppSettings.buildVariables());
			finish();
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving on every pause keeps AppSettings and preferences in step with the screen.
		saveFormToSettings();
	}

	/**
	 * Each case retries its action once the permission is granted. After a denial for which the
	 * system will not show a rationale, it offers the app's settings page instead.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 11: {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				launchParametresActivity();
			} else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
				if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					showPermissionDialog("STORAGE");
				}
			}
			return;
		}
		case 12: {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				launchParametresActivity();
			} else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
				if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_CONTACTS)) {
					showPermissionDialog("CONTACTS");
				}
			}
			return;
		}
		case 21: {
			// An empty result array means the request was interrupted, so nothing is retried.
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					try {
						generatePreview();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
					if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						showPermissionDialog("STORAGE");
					}
				}
			}
			return;
		}
		case 31: {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				pickContact();
			} else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
				if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_CONTACTS)) {
					showPermissionDialog("CONTACTS");
				}
			}
			return;
		}
		case 41: {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				editContact(AppSettings.clientId);
			} else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
				if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_CONTACTS)) {
					showPermissionDialog("CONTACTS");
				}
			}
			return;
		}
		case 51: {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				mailSpinner.setVisibility(View.VISIBLE);
				addressSpinner.setVisibility(View.VISIBLE);
				loadCustomerData(Long.valueOf(AppSettings.clientId), AppSettings.clientName, AppSettings.clientMail,
						AppSettings.clientAddress);
			} else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
				// A denied contacts permission unlinks the customer, since its data cannot be
				// read.
				AppSettings.clientId = "";
				if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_CONTACTS)) {
					showPermissionDialog("CONTACTS");
				}
			}
			return;
		}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the native tone generator created with the activity.
		toneGenerator.release();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every return to this screen, including from pickers, the viewer and the settings screen,
		// reloads the form from AppSettings.
		refreshView();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate, so a recreated activity still recognises its last preview.
		outState.putString("md5Preview", previewMd5);
		outState.putString("cheminDoc", previewPath);
	}

	@Override
	public void onStart() {
		super.onStart();
		new NetworkUtils().updateNetworkState(context);
	}

	@Override
	public void onStop() {
		super.onStop();
		PackageManager pm = getPackageManager();
		ComponentName compName = new ComponentName(this, ImportModeles.class);
		// Re-enables the ImportModeles component that generatePreview disabled before opening the
		// viewer.
		pm.setComponentEnabledSetting(compName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}
}
