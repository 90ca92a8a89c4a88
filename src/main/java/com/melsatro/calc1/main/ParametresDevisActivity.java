/*
 * Edits the layout settings of a generated PDF document: header kind, page size, logo, background
 * colour, margins, column labels, currency, validity, comments, footer, e-mail body and copy list.
 * It previews the PDF and e-mails it. Form values move into static AppSettings fields through
 * saveFormValues, and back into the widgets through populateFields, which reloadForm runs on every
 * resume. A preview stores an MD5 of AppSettings.parametresString plus variablesString in
 * previewHash. The send button stays visible only while a fresh hash of the form still equals it
 * and the PDF file exists. PdfBuilder builds the PDF on a worker thread from the launching
 * intent's extras, and the file is opened through a FileProvider URI.
 */
package com.melsatro.calc1.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.melsatro.calc1.free.R;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

@SuppressLint("NewApi")
public class ParametresDevisActivity extends Activity {
    /**
     * Static, so the path outlives this instance. An empty value makes previewPdf reread cheminDoc
     * from the intent. After a build it holds whatever PdfBuilder.build returned, which is "" when
     * the build fails.
     */
    public static String documentPath="";
    /**
     * The activity itself, usable from construction on; it is handed to AppSettings here and to
     * FileManager and PdfBuilder later.
     */
    private Context context = this;
    /**
     * Background image file name picked by selectColor. "" or any name selectColor does not list
     * shows as white. saveFormValues copies it to AppSettings.backgroundColor.
     */
    private String selectedColor;
    /**
     * Logo file name relative to AppSettings.logosDirectory. populateFields decodes the image
     * again only when AppSettings.logoFileName differs from this value, so the initial "" forces a
     * first load whenever a name is stored.
     */
    private String logoFileName = "";
    AppSettings settings = new AppSettings(context);
    private TextView whiteColorView, greyColorView, blueColorView, greenColorView, yellowColorView, redColorView, topMarginView, leftMarginView, bottomMarginView, rightMarginView, nameView, contactInfoView, linkView, articleLabelView, unitPriceLabelView, quantityLabelView, unitLabelView, discountLabelView, amountLabelView,  commentsView, footerView, copyToView,mailBodyView, validityDurationView, monthDayView, currencyView,currencyTitleView, linkLabelView, copyToLabelView, footerLabelView, mailTextLabelView, conditionsLabelView;
    private RadioButton defaultRightRadio;
    private RadioButton defaultLeftRadio;
    private RadioButton customRightRadio;
    private RadioButton customLeftRadio;
    private ImageView logoImage;
    private TextView letterHeadButton;
    private LinearLayout customLayout;
    private LinearLayout defaultLayout;
    private RadioButton a4Radio;
    private RadioButton letterRadio;
    private LinearLayout buttonsLayout;
    private Button previewButton;
    protected ProgressDialog progressDialog;
    /**
     * isLoading is true only while reloadForm runs populateFields, and initialLoad stays true
     * until the first reloadForm ends. Together they let updateTemplateChoice run during the first
     * population but not during later ones.
     */
    private boolean isLoading = false;
    private boolean initialLoad = true;
    /**
     * Plays the rejection beep in checkDecimalInput and sendEmail; onDestroy releases it.
     */
    ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
    /**
     * Full section heights, measured once after the first layout pass and used as the start or end
     * of the collapse and expand animations. They are static, so later instances reuse them. 0
     * means not yet measured, and expanding is then skipped.
     */
    private static int customLayoutHeight, defaultLayoutHeight;
    private TextView defaultLabel;
    private TextView customLabel;
    private Button sendButton;
    /**
     * MD5 text of the settings at the last preview. "" means no preview yet, which keeps the send
     * button hidden. It comes from the intent extra md5Preview, from saved instance state or from
     * previewPdf.
     */
    String  previewHash = "";
    private LinearLayout mainLayout;
    /**
     * Full path of the image that loadLogo last decoded, after any fallback to the bundled asset.
     */
    private String logoPath="";
    @SuppressLint("NewApi")
    private void showEditDialog(final TextView textview, final String titre, final String texteZoneTexte, final String type) {
        // Moving focus to mainLayout first gives getCurrentFocus a view whose window token can
        // close any open keyboard.
        mainLayout.requestFocus();
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        LayoutInflater li = LayoutInflater.from(this);
        @SuppressLint("InflateParams")
        View modifView = li.inflate(R.layout.modif_libelle_defaut, null);
        final EditText ed = (EditText) modifView.findViewById(R.id.ED_modifLibelleDefaut);
        ed.setHint(texteZoneTexte);
        TextView textViewTitre = (TextView) modifView.findViewById(R.id.TV_lib);
        String textViewTitreText = titre;
        if(type.equals("saisieespace")) {
            textViewTitreText = textViewTitreText + "\n - " + getString(R.string.enterSpace_paramDevis);
            textViewTitreText = textViewTitreText + "\n - " + getString(R.string.defaultLabel_devisactivity);
        }
        textViewTitre.setText(textViewTitreText);
        InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is then forced open for the dialog's edit box. Both OK and Cancel hide it
        // again through ed's window token.
        mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        // The field's text when the dialog opens. When it is empty, the edit box starts with the
        // hint text, so the user edits the default rather than a blank box.
        final String anciennevaleur = textview.getText().toString();

        if (anciennevaleur.equals("")) {
            ed.setText(texteZoneTexte);
        } else {
            ed.setText(anciennevaleur);
        }

        // One address per line: the same "\n" split is used below for validation and in sendEmail
        // to fill EXTRA_CC.
        if (type.equals("mail")) {
            ed.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
        AlertDialog.Builder builder;
        // Before Honeycomb (API 11) the holo light dialog theme does not exist, so the plain
        // builder is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(this);
        } else {
            builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        }

        // The setCancelable(false) call below keeps back presses and outside taps from closing the
        // dialog, so it ends only through OK or Cancel.
        builder.setView(modifView);
        // Annuler
        builder.setCancelable(false);
        // Ok
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String nouveautext = ed.getText().toString();
                // Only the "saisieespace" fields call cleanText with true.
                if(type.equals("saisieespace")) {
                    nouveautext = Calc.cleanText(nouveautext,true);
                } else {
                    nouveautext = Calc.cleanText(nouveautext,false);
                }

                // The field is written only when the cleaned text differs from the text at
                // opening. Example: the amount label holds "Total", the user clears it and presses
                // OK; the text is now "" and differs, so the field takes the hint, which
                // populateFields set to AppSettings.totalLineDefault.
                if (!nouveautext.equals(anciennevaleur)) {
                    if (nouveautext.length() == 0) {
                        nouveautext = ed.getHint().toString();
                    }
                    textview.setText(nouveautext);
                }
                // Si l'adresse électronique n'est pas valide
                if (type.equals("mail")) {
                    // Collecter les adresses
                    String[] adresses = nouveautext.split("\n");
                    // Pour chaque adresse...
                    for (String adresse : adresses) {
                        // Si l'adresse est valide
                        if (android.util.Patterns.EMAIL_ADDRESS.matcher(adresse).matches()){
                        } else {
                            showToast(getString(R.string.invalidAdress_devis));
                            break;
                        }
                    }
                }
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(ed.getWindowToken(), 0);
                // updatePreviewButton saves the form and hashes it again, so a changed label hides
                // the send button until the next preview.
                updatePreviewButton();
                dialogInterface.cancel();
            }
        });
        // Cancel leaves the field as it was and skips the rehash.
        builder.setNegativeButton(getString(R.string.cancel_alert), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(ed.getWindowToken(), 0);
                dialogInterface.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        alert.show();
    }
    /**
     * Opens the file at path in an external PDF viewer through the app's FileProvider.
     * getUriForFile throws IllegalArgumentException when the authority or the file's folder does
     * not match the provider the app declares. Request code 1 has no branch in onActivityResult,
     * so coming back from the viewer changes nothing here.
     */
    private void openPdf(String path) {
        File fichier = new File(path);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = FileProvider.getUriForFile(this, "com.melsatro.calc1.free.provider", fichier);

        intent.setDataAndType(uri, "application/pdf");
        // the viewer may read the non-exported provider's file only with this grant
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivityForResult(intent, 1);
    }
    /**
     * Copies every form widget into AppSettings static fields, putting a default in place of any
     * empty field, then persists them with AppSettings.saveParametres. It runs from currentHash
     * and onPause, and so on nearly every edit through updatePreviewButton.
     */
    private void saveFormValues() {
        // headerType "1" is the default header and "2" the custom one. The radio listeners keep
        // the two default radios checked together, so testing one of them is enough.
        if (defaultRightRadio.isChecked()) {
            AppSettings.headerType = "1";
        } else {
            AppSettings.headerType = "2";
        }

        // The button text is the template file name; populateFields looks it up under
        // AppSettings.templatesDirectory.
        AppSettings.headerFileNameValue = letterHeadButton.getText().toString();

        // pageSize "0" stands for A4 and "1" for Letter, the same mapping populateFields reads
        // back.
        if (a4Radio.isChecked()) {
            AppSettings.pageSize = "0";
        } else {
            AppSettings.pageSize = "1";
        }

        AppSettings.logoFileName = logoFileName;

        AppSettings.backgroundColor = selectedColor;

        // Margins are stored as the typed text, for example "12.5" or "0.", and an empty field
        // stores the default text. previewPdf parses each with Float.valueOf, and both examples
        // parse.
        AppSettings.marginTop = topMarginView.getText().toString();
        if(AppSettings.marginTop.equals("")) {
            AppSettings.marginTop = AppSettings.defaultMarginTop;
        }
        AppSettings.marginLeft = leftMarginView.getText().toString();
        if(AppSettings.marginLeft.equals("")) {
            AppSettings.marginLeft = AppSettings.defaultMarginLeft;
        }
        AppSettings.marginRight = rightMarginView.getText().toString();
        if(AppSettings.marginRight.equals("")) {
            AppSettings.marginRight = AppSettings.defaultMarginRight;
        }
        AppSettings.marginBottom = bottomMarginView.getText().toString();
        if(AppSettings.marginBottom.equals("")) {
            AppSettings.marginBottom = AppSettings.defaultMarginBottom;
        }
        AppSettings.copyFor = Calc.cleanText(copyToView.getText().toString(),true);
        if(AppSettings.copyFor.equals("")) {
            AppSettings.copyFor = AppSettings.copyForDefault;
        }
        AppSettings.companyName = Calc.cleanText(nameView.getText().toString(),false);
        if(AppSettings.companyName.equals("")) {
            AppSettings.companyName = AppSettings.companyNameDefault;
        }
        AppSettings.companyContact = Calc.cleanText(contactInfoView.getText().toString(),false);
        if(AppSettings.companyContact.equals("")) {
            AppSettings.companyContact = AppSettings.companyContactDefault;
        }
        // An empty link falls back to AppSettings.storeUrl, the same value populateFields shows as
        // this field's hint.
        AppSettings.websiteLink = Calc.cleanText(linkView.getText().toString(),false);
        if(AppSettings.websiteLink.equals("")) {
            AppSettings.websiteLink = AppSettings.storeUrl;
        }
        AppSettings.designationColumn = Calc.cleanText(articleLabelView.getText().toString(),false);
        if(AppSettings.designationColumn.equals("")) {
            AppSettings.designationColumn = AppSettings.descriptionDefault;
        }
        AppSettings.columnPriceLabel = Calc.cleanText(unitPriceLabelView.getText().toString(),false);
        if(AppSettings.columnPriceLabel.equals("")) {
            AppSettings.columnPriceLabel = AppSettings.unitPriceDefault;
        }
        AppSettings.quantityColumn = Calc.cleanText(quantityLabelView.getText().toString(),false);
        if(AppSettings.quantityColumn.equals("")) {
            AppSettings.quantityColumn = AppSettings.quantityDefault;
        }
        AppSettings.unitColumn = Calc.cleanText(unitLabelView.getText().toString(),false);
        if(AppSettings.unitColumn.equals("")) {
            AppSettings.unitColumn = AppSettings.unitDefault;
        }
        AppSettings.discountColumn = Calc.cleanText(discountLabelView.getText().toString(),true);
        if(AppSettings.discountColumn.equals("")) {
            AppSettings.discountColumn = AppSettings.discountDefault;
        }
        AppSettings.columnAmountLabel = Calc.cleanText(amountLabelView.getText().toString(),false);
        if(AppSettings.columnAmountLabel.equals("")) {
            AppSettings.columnAmountLabel = AppSettings.totalLineDefault;
        }
        // Stored as raw digits. validityUnitLabel reads a value up to 12 as months and a larger
        // one as days.
        AppSettings.validityDuration = validityDurationView.getText().toString();
        if(AppSettings.validityDuration.equals("")) {
            AppSettings.validityDuration = AppSettings.defaultValidityDuration;
        }

        AppSettings.currencyLabel = Calc.cleanText(currencyTitleView.getText().toString(),false);
        if(AppSettings.currencyLabel.equals("")) {
            AppSettings.currencyLabel = AppSettings.currencyDefault;
        }
        // The currency text as shown, by default built in onConfigurationChanged from the locale.
        // An empty field stores AppSettings.currencySymbol.
        AppSettings.currency=Calc.cleanText(currencyView.getText().toString(),false);
        if(AppSettings.currency.equals("")) {
            AppSettings.currency = AppSettings.currencySymbol;
        }

        AppSettings.comments = Calc.cleanText(commentsView.getText().toString(),true);
        if(AppSettings.comments.equals("")) {
            AppSettings.comments = AppSettings.commentsTemplate;
        }

        AppSettings.footer = Calc.cleanText(footerView.getText().toString(),true);
        if(AppSettings.footer.equals("")) {
            AppSettings.footer = AppSettings.footerDefault;
        }

        AppSettings.mailBody = Calc.cleanText(mailBodyView.getText().toString(),true);
        if(AppSettings.mailBody.equals("")) {
            AppSettings.mailBody = AppSettings.mailBodyDefault;
        }
        // Persisting here means the values survive the settings.loadPreferences call that starts
        // populateFields on the next resume.
        AppSettings.saveParametres(context);
    }
    /**
     * Reacts to a header choice. It bolds the chosen label, sets headerType, and when the other
     * section is on screen, swaps the two sections with height animations. It runs only when no
     * reload is in progress, or during the very first load, so later reloads neither hide the
     * keyboard nor replay animations.
     */
    private void updateTemplateChoice() {
        if (!isLoading | initialLoad) {
            // The stored custom height only grows: a larger current height replaces it and a
            // smaller one is ignored.
            if (customLayout.getHeight() > customLayoutHeight) {
                customLayoutHeight = customLayout.getHeight();
            }
            mainLayout.requestFocus();
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindow().getCurrentFocus()
                    .getWindowToken(), 0);

            defaultLabel.setTextColor(Color.GRAY);
            defaultLabel.setTypeface(Typeface.DEFAULT);
            customLabel.setTextColor(Color.GRAY);
            customLabel.setTypeface(Typeface.DEFAULT);
            // With the default header, the Down focus step from the currency title goes to the
            // name field. With the custom header it goes to the top margin field.
            if (defaultRightRadio.isChecked() | defaultLeftRadio.isChecked()) {
                currencyTitleView.setNextFocusDownId(nameView.getId());
                defaultLabel.setTextColor(Color.BLACK);
                defaultLabel.setTypeface(Typeface.DEFAULT_BOLD);
                AppSettings.headerType = "1";
                // The swap happens only while the custom section is visible. defaultLayout is made
                // visible before its grow animation starts, and the custom section turns GONE when
                // its shrink animation ends.
                if (customLayout.getVisibility() == View.VISIBLE) {
                    defaultLayout.setVisibility(View.VISIBLE);
                    animateDefaultSection(true);
                    animateCustomSection(false);
                }
            } else {
                currencyTitleView.setNextFocusDownId(topMarginView.getId());
                customLabel.setTextColor(Color.BLACK);
                customLabel.setTypeface(Typeface.DEFAULT_BOLD);
                AppSettings.headerType = "2";
                // Mirror of the default branch. customLayout is made visible before it grows, and
                // defaultLayout turns GONE after shrinking.
                if (defaultLayout.getVisibility() == View.VISIBLE) {
                    animateDefaultSection(false);
                    customLayout.setVisibility(View.VISIBLE);
                    animateCustomSection(true);
                }
            }
        }
    }
    /**
     * Binds the views and their listeners once, from onCreate; the values come later from
     * populateFields. cheminDoc is read from the intent on every call, but md5Preview only while
     * previewHash is still "".
     */
    private void initViews() {
        // Chemin du document
        documentPath = getIntent().getExtras().getString("cheminDoc");
        // Créer l'arbre des objets Android
        if (previewHash.equals("")) {
            previewHash = getIntent().getExtras().getString("md5Preview");
        }
        mainLayout = (LinearLayout) findViewById(R.id.LA_Main);
        customLayout = (LinearLayout) findViewById(R.id.LA_Custom);
        defaultLayout = (LinearLayout) findViewById(R.id.LA_Defaut);
        buttonsLayout = (LinearLayout) findViewById(R.id.LA_Boutons);
        defaultRightRadio = (RadioButton) findViewById(R.id.RB_defautD);
        defaultLeftRadio = (RadioButton) findViewById(R.id.RB_defautG);
        defaultLabel = (TextView) findViewById(R.id.TV_defaut);
        defaultLabel.setText(getString(R.string.standard_paramDevis) + "…");
        customRightRadio = (RadioButton) findViewById(R.id.RB_customD);
        customLeftRadio = (RadioButton) findViewById(R.id.RB_customG);
        customLabel = (TextView) findViewById(R.id.TV_custom);
        a4Radio = (RadioButton) findViewById(R.id.RB_A4);
        letterRadio = (RadioButton) findViewById(R.id.RB_Letter);
        logoImage = (ImageView) findViewById(R.id.IM_Logo);
        letterHeadButton = (TextView) findViewById(R.id.BT_letterHead1);
        // The template picker returns through onActivityResult with request code 0.
        letterHeadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg) {
                openPdfPicker();
            }
        });
        whiteColorView = (TextView) findViewById(R.id.TV_Blanc);
        greyColorView = (TextView) findViewById(R.id.TV_Gris);
        blueColorView = (TextView) findViewById(R.id.TV_Bleu);
        greenColorView = (TextView) findViewById(R.id.TV_Vert);
        yellowColorView = (TextView) findViewById(R.id.TV_Jaune);
        redColorView = (TextView) findViewById(R.id.TV_Rouge);

            // Leaving a margin field hashes the form again, so a changed margin hides the send
            // button.
            topMarginView = (TextView) findViewById(R.id.ED_Haut);
            topMarginView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        updatePreviewButton();
                    }
                }
            });
            leftMarginView = (TextView) findViewById(R.id.ED_Gauche);
            leftMarginView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        updatePreviewButton();
                    }
                }
            });
            bottomMarginView = (TextView) findViewById(R.id.ED_Bas);
            bottomMarginView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        updatePreviewButton();
                    }
                }
            });
            rightMarginView = (TextView) findViewById(R.id.ED_Droite);
            rightMarginView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        updatePreviewButton();
                    }
                }
            });

            nameView = (TextView) findViewById(R.id.ED_Nom);
            contactInfoView = (TextView) findViewById(R.id.ED_Coordonnees);
            linkLabelView = (TextView) findViewById(R.id.TV_Lien);
            // The link label is shown between percent signs around the link_paramDevis string.
            linkLabelView.setText("%" + getString(R.string.link_paramDevis) + "%");
            linkView = (TextView) findViewById(R.id.ED_Lien);
            articleLabelView = (TextView) findViewById(R.id.ED_libelleArticle);
            unitPriceLabelView = (TextView) findViewById(R.id.ED_libellePU);
            quantityLabelView = (TextView) findViewById(R.id.ED_libelleQuantite);
            unitLabelView = (TextView) findViewById(R.id.ED_libelleUnite);
            discountLabelView = (TextView) findViewById(R.id.ED_libelleRemise);
            amountLabelView = (TextView) findViewById(R.id.ED_libelleMontant);
            currencyTitleView = (TextView) findViewById(R.id.TV_titre_currency);
            currencyView = (TextView) findViewById(R.id.TV_currency);
            validityDurationView = (TextView) findViewById(R.id.ED_DureeValiditeDevis);
            monthDayView = (TextView) findViewById(R.id.TV_Mois_Jour);
            conditionsLabelView = (TextView) findViewById(R.id.TV_Conditions);
            conditionsLabelView.setText(getString(R.string.conditions_paramDevis));
            commentsView = (TextView) findViewById(R.id.ED_Commentaires);
            footerLabelView = (TextView) findViewById(R.id.TV_BasDePage);
            footerLabelView.setText(getString(R.string.footer_paramDevis));
            footerView = (TextView) findViewById(R.id.ED_BasDePage);
            copyToLabelView = (TextView) findViewById(R.id.TV_CopieA);
            copyToLabelView.setText(getString(R.string.copyTo_paramDevis));
            copyToView = (TextView) findViewById(R.id.ED_Copie_Pour);
            mailTextLabelView = (TextView) findViewById(R.id.TV_TextCourriel);
            mailTextLabelView.setText(getString(R.string.text_paramDevis));
            mailBodyView = (TextView) findViewById(R.id.ED_Corps_Mail);

        // An IOException from previewPdf ends the attempt with the same cancel toast used for a
        // failed build.
        previewButton = (Button) findViewById(R.id.BT_Preview);
        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg) {
                try {
                    previewPdf();
                } catch (IOException e) {
                    e.printStackTrace();
                    showToast(getString(R.string.opeCanceled_mail));
                }
            }
        });

        sendButton = (Button) findViewById(R.id.BT_Send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                sendEmail();
            }
        });
        // Hauteur de LA_Custom
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // Waits for the first layout pass, when getHeight returns the real size, records the
            // height once and removes itself. Below Jelly Bean (API 16) the older
            // removeGlobalOnLayoutListener name is used, because removeOnGlobalLayoutListener only
            // exists from API 16.
            customLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    customLayoutHeight = customLayout.getHeight();
                    customLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        } else {
            customLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    customLayoutHeight = customLayout.getHeight();
                    customLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
        // Hauteur de LA_defaut
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // Same one-shot measurement for the default section, feeding defaultLayoutHeight.
            defaultLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @SuppressWarnings("deprecation")
                @SuppressLint("NewApi")
                public void onGlobalLayout() {
                    defaultLayoutHeight = defaultLayout.getHeight();
                    defaultLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    
                }
            });
        } else {
            defaultLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                @Override
                public void onGlobalLayout() {
                    defaultLayoutHeight = defaultLayout.getHeight();
                    defaultLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        // Checking either radio of a pair checks its partner and clears the other pair. The
        // partner's listener then repeats this, but setChecked on a radio that is already checked
        // fires nothing, so the chain stops there. Every real change reaches updateTemplateChoice.
        // Clicks go to the separate click listeners, which only hash the form again.
        defaultRightRadio.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                if (defaultRightRadio.isChecked()) {
                    defaultLeftRadio.setChecked(true);
                    customRightRadio.setChecked(false);
                    customLeftRadio.setChecked(false);
                    updateTemplateChoice();
                }
            }
        });
        defaultRightRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                updatePreviewButton();
            }
        });
        defaultLeftRadio.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                if (defaultLeftRadio.isChecked()) {
                    defaultRightRadio.setChecked(true);
                    customRightRadio.setChecked(false);
                    customLeftRadio.setChecked(false);
                    updateTemplateChoice();
                }
            }
        });
        defaultLeftRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                updatePreviewButton();
            }
        });
        // Tapping the label checks the right-hand radio, and its change listener does the rest.
        defaultLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                defaultRightRadio.setChecked(true);
            }
        });
        defaultLabel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    updatePreviewButton();
                }
            }
        });
        // Same pairing for the custom header radios: checking one checks its partner and clears
        // both default radios.
        customRightRadio.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                if (customRightRadio.isChecked()) {
                    customLeftRadio.setChecked(true);
                    defaultRightRadio.setChecked(false);
                    defaultLeftRadio.setChecked(false);
                    updateTemplateChoice();
                }
            }
        });
        customRightRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                updatePreviewButton();
            }
        });
        customLeftRadio.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                if (customLeftRadio.isChecked()) {
                    customRightRadio.setChecked(true);
                    defaultRightRadio.setChecked(false);
                    defaultLeftRadio.setChecked(false);
                    updateTemplateChoice();
                }
            }
        });
        customLeftRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                updatePreviewButton();
            }
        });
        customLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                customRightRadio.setChecked(true);
            }
        });
        customLabel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    updatePreviewButton();
                }
            }
        });
        // The bold typeface marks the chosen page size; saving happens inside updatePreviewButton.
        a4Radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                a4Radio.setTypeface(Typeface.DEFAULT_BOLD);
                letterRadio.setTypeface(Typeface.DEFAULT);
                updatePreviewButton();
            }
        });
        letterRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                letterRadio.setTypeface(Typeface.DEFAULT_BOLD);
                a4Radio.setTypeface(Typeface.DEFAULT);
                updatePreviewButton();
            }
        });

        // White passes "", which selectColor's default branch marks.
        whiteColorView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        selectColor("");
                        updatePreviewButton();
                    }
                }
        );
        greyColorView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        selectColor("LightGrey.png");
                        updatePreviewButton();
                    }
                }
        );
        blueColorView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        selectColor("LightSteelBlue.png");
                        updatePreviewButton();
                    }
                }
        );
        greenColorView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        selectColor("LightGreen.png");
                        updatePreviewButton();
                    }
                }
        );
        yellowColorView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        selectColor("Khaki.png");
                        updatePreviewButton();
                    }
                }
        );
        redColorView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        selectColor("LightSalmon.png");
                        updatePreviewButton();
                    }
                }
        );

        // The unit label beside the validity field follows every text change, through
        // validityUnitLabel.
        validityDurationView.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        monthDayView.setText(validityUnitLabel(s));
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable arg0) {
                    }
                }
        );
        // Each margin watcher passes its upper bound as text to checkDecimalInput after every
        // edit, including edits made by setText.
        topMarginView.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        final String valueToCheck = s.toString();
                        // The top field's bound is "99.999", compared as a double. For example,
                        // "99.99" passes and "100" fails.
                        String maxValue = "99.999";
                        checkDecimalInput(maxValue, valueToCheck, topMarginView);
                    }
                }
        );
        leftMarginView.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        final String valueToCheck = s.toString();
                        String maxValue = "99.99";
                        checkDecimalInput(maxValue, valueToCheck, leftMarginView);
                    }
                }
        );
        rightMarginView.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        final String valueToCheck = s.toString();
                        String maxValue = "99.99";
                        checkDecimalInput(maxValue, valueToCheck, rightMarginView);
                    }
                }
        );
        bottomMarginView.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        final String valueToCheck = s.toString();
                        String maxValue = "99.99";
                        checkDecimalInput(maxValue, valueToCheck, bottomMarginView);
                    }
                }
        );
        // These fields are edited through showEditDialog on click rather than in place. Comments,
        // footer, mail body and discount label use type "saisieespace".
        commentsView.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    showEditDialog(commentsView,getString(R.string.surroundedPercent_paramDevis),commentsView.getHint().toString(),"saisieespace");
                }
            }
        );
        footerView.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    showEditDialog(footerView,getString(R.string.footer_paramDevis) +" :",footerView.getHint().toString(),"saisieespace");
                }
            }
        );
        mailBodyView.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    showEditDialog(mailBodyView,getString(R.string.mailBody_paramDevis),mailBodyView.getHint().toString(),"saisieespace");
                }
            }
        );
        nameView.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    showEditDialog(nameView,getString(R.string.name_prefs),nameView.getHint().toString(),"");
                }
            }
        );
        contactInfoView.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    showEditDialog(contactInfoView,getString(R.string.contactInfo_paramDevis),contactInfoView.getHint().toString(),"");
                }
            }
        );
        linkView.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    showEditDialog(linkView,getString(R.string.link_paramDevis),linkView.getHint().toString(),"");
                }
            }
        );
        articleLabelView.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    showEditDialog(articleLabelView,getString(R.string.label_tvaRem),articleLabelView.getHint().toString(),"");
                }
            }
        );
        unitPriceLabelView.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    showEditDialog(unitPriceLabelView,getString(R.string.label_tvaRem),unitPriceLabelView.getHint().toString(),"");
                }
            }
        );
        quantityLabelView.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    showEditDialog(quantityLabelView,getString(R.string.label_tvaRem),quantityLabelView.getHint().toString(),"");
                }
            }
        );
        unitLabelView.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    showEditDialog(unitLabelView,getString(R.string.label_tvaRem),unitLabelView.getHint().toString(),"");
                }
            }
        );
        discountLabelView.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    showEditDialog(discountLabelView,getString(R.string.label_tvaRem),discountLabelView.getHint().toString(),"saisieespace");
                }
            }
        );
        amountLabelView.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    showEditDialog(amountLabelView,getString(R.string.label_tvaRem),amountLabelView.getHint().toString(),"");
                }
            }
        );
        currencyTitleView.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    showEditDialog(currencyTitleView,getString(R.string.label_tvaRem),currencyTitleView.getHint().toString(),"");
                }
            }
        );
        currencyView.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    showEditDialog(currencyView,getString(R.string.currency_prefs),currencyView.getHint().toString(),"");
                }
            }
        );
        // The copy list uses type "mail", which asks for one address per line and checks each
        // line.
        copyToView.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    showEditDialog(copyToView,getString(R.string.copyTo_paramDevis) + " (" + getString(R.string.onePerLine_paramDevis) + ")",copyToView.getHint().toString(),"mail");
                }
            }
        );
    }
    /**
     * Fills the form from AppSettings after settings.loadPreferences. Each widget's hint is set to
     * its default, which showEditDialog uses as the fallback for an emptied field. The method ends
     * by reverting template and logo names whose files no longer exist.
     */
    private void populateFields() {
        settings.loadPreferences();
        // Clearing all four radios first makes the following setChecked(true) a real change, so
        // the change listeners fire even if that radio was already checked. On the first load they
        // run updateTemplateChoice.
        defaultRightRadio.setChecked(false);
        defaultLeftRadio.setChecked(false);
        customRightRadio.setChecked(false);
        customLeftRadio.setChecked(false);
        if (AppSettings.headerType.equals("1")) {
            defaultRightRadio.setChecked(true);
            defaultLeftRadio.setChecked(true);
            customRightRadio.setChecked(false);
            customLeftRadio.setChecked(false);
        } else {
            customRightRadio.setChecked(true);
            customLeftRadio.setChecked(true);
            defaultRightRadio.setChecked(false);
            defaultLeftRadio.setChecked(false);
        }
        // The hint appears only when the stored template name is empty.
        letterHeadButton.setText(AppSettings.headerFileNameValue);
        letterHeadButton.setHint(getString(R.string.choosePdf_paramDevis) + "…");
        if (AppSettings.pageSize.equals("0")) {
            a4Radio.setChecked(true);
            letterRadio.setChecked(false);
            a4Radio.setTypeface(Typeface.DEFAULT_BOLD);
            letterRadio.setTypeface(Typeface.DEFAULT);
        } else {
            letterRadio.setChecked(true);
            a4Radio.setChecked(false);
            letterRadio.setTypeface(Typeface.DEFAULT_BOLD);
            a4Radio.setTypeface(Typeface.DEFAULT);
        }
        // The image is decoded only when the stored logo name changed, not on every resume.
        if (!AppSettings.logoFileName.equals(logoFileName)) {
            logoFileName=AppSettings.logoFileName;
            loadLogo(logoFileName);
        }
        selectColor(AppSettings.backgroundColor);
        // Setting a margin text fires that field's watcher, which validates the text and stores it
        // in the field's tag as its last valid value.
        topMarginView.setText(AppSettings.marginTop);
        topMarginView.setHint(AppSettings.defaultMarginTop);
        topMarginView.setNextFocusDownId(leftMarginView.getId());
        leftMarginView.setText(AppSettings.marginLeft);
        leftMarginView.setHint(AppSettings.defaultMarginLeft);
        leftMarginView.setNextFocusDownId(rightMarginView.getId());
        rightMarginView.setText(AppSettings.marginRight);
        rightMarginView.setHint(AppSettings.defaultMarginRight);
        bottomMarginView.setText(AppSettings.marginBottom);
        bottomMarginView.setHint(AppSettings.defaultMarginBottom);

        // An empty stored copy list is replaced by the default in AppSettings itself, not only in
        // the field.
        if(AppSettings.copyFor.equals("")) {
            AppSettings.copyFor = AppSettings.copyForDefault;
        }
        copyToView.setText(AppSettings.copyFor);
        copyToView.setHint(AppSettings.copyForDefault);
        nameView.setText(AppSettings.companyName);
        nameView.setHint(AppSettings.companyNameDefault);
        contactInfoView.setText(AppSettings.companyContact);
        contactInfoView.setHint(AppSettings.companyContactDefault);
        linkView.setText(AppSettings.websiteLink);
        linkView.setHint(AppSettings.storeUrl);
        articleLabelView.setText(AppSettings.designationColumn);
        articleLabelView.setHint(AppSettings.descriptionDefault);
        unitPriceLabelView.setText(AppSettings.columnPriceLabel);
        unitPriceLabelView.setHint(AppSettings.unitPriceDefault);
        quantityLabelView.setText(AppSettings.quantityColumn);
        quantityLabelView.setHint(AppSettings.quantityDefault);
        unitLabelView.setText(AppSettings.unitColumn);
        unitLabelView.setHint(AppSettings.unitDefault);
        discountLabelView.setText(AppSettings.discountColumn);
        discountLabelView.setHint(AppSettings.discountDefault);
        amountLabelView.setText(AppSettings.columnAmountLabel);
        amountLabelView.setHint(AppSettings.totalLineDefault);
        validityDurationView.setText(AppSettings.validityDuration);
        validityDurationView.setHint(AppSettings.defaultValidityDuration);
        monthDayView.setText(validityUnitLabel(AppSettings.validityDuration));
        currencyTitleView.setText(AppSettings.currencyLabel);
        currencyTitleView.setHint(AppSettings.currencyDefault);
        // Same focus order that updateTemplateChoice sets; it is repeated here because later
        // reloads skip updateTemplateChoice.
        if(AppSettings.headerType.equals("1")) {
            currencyTitleView.setNextFocusDownId(nameView.getId());
        } else {
            currencyTitleView.setNextFocusDownId(topMarginView.getId());
        }
        currencyView.setText(AppSettings.currency);
        currencyView.setHint(AppSettings.currencySymbol);
        commentsView.setText(AppSettings.comments);
        commentsView.setHint(AppSettings.commentsTemplate);
        footerView.setText(AppSettings.footer);
        footerView.setHint(AppSettings.footerDefault);
        mailBodyView.setText(AppSettings.mailBody);
        mailBodyView.setHint(AppSettings.mailBodyDefault);

        // Si un fichier n'existe plus alors on remet le défaut
        File f = new File(AppSettings.templatesDirectory + AppSettings.headerFileNameValue);
        // A missing template or logo file resets the AppSettings name to the bundled default, and
        // the template's button with it; the logo field was already reset by loadLogo.
        if (!f.exists()) {
            // The fallback name joins the invoicePdf_raw string and a fixed suffix.
            AppSettings.headerFileNameValue = context.getString(R.string.invoicePdf_raw) + " (calc'1).pdf";
            letterHeadButton.setText(AppSettings.headerFileNameValue);
        }
        // The logo name is checked the same way against AppSettings.logosDirectory.
        f = new File(AppSettings.logosDirectory+AppSettings.logoFileName);
        // The stored name falls back to a bundled asset, one of the two files loadLogo copies into
        // logosDirectory when a logo is missing.
        if (!f.exists()) {
            AppSettings.logoFileName = "Calc1-free.png";
        }
}
    /**
     * Chooses the unit word for a validity duration. Examples: "" gives months, "6" and "12" give
     * months, "30" gives days. Non-empty text goes through Integer.valueOf, so it must be digits
     * only.
     */
    String validityUnitLabel(CharSequence duration) {
        // Si zone de texte vide alors on part sur les mois
        if (duration.length() == 0) {
            return getString(R.string.months_paramDevis);
            // Sinon si moins de 13 mois
        } else {
            if (Integer.valueOf(duration.toString()) > 12) {
                // On part sur les jours
                return getString(R.string.days_paramDevis);
            } else {
                // Sinon on part sur les mois
                return getString(R.string.months_paramDevis);
            }
        }
    }

    /**
     * Starts ListeFichiers with the current template name preselected and file type "pdf". The
     * result comes back with request code 0.
     */
    public void openPdfPicker() {
        mainLayout.requestFocus();
        Intent selectionnerModele = new Intent(this, ListeFichiers.class);
        selectionnerModele.putExtra("nomFichierChoisi", letterHeadButton.getText().toString());
        selectionnerModele.putExtra("typeFichiers", "pdf");
        startActivityForResult(selectionnerModele, 0);
    }
    /**
     * Decodes the logo into logoImage, shrunk by subsampling and turned upright using its EXIF
     * orientation. An empty or missing file copies two bundled logo assets into logosDirectory,
     * shows the first one and sets logoFileName to it; a copy failure is only logged.
     */
    void loadLogo(String fileName) {
        logoPath=AppSettings.logosDirectory+fileName;
        Float rotation = 0f;
        File imgFile = null;
        imgFile = new File(logoPath);
        // Si le logo n'a pas été choisi
        if ((fileName.equals("")) | !imgFile.exists()) {
            // On le crée pour la page de garde
            FileManager fm = new FileManager(context);
            try {
                fm.copyAsset("logos/Calc1-full.png", AppSettings.logosDirectory+"Calc1-full.png");
                fm.copyAsset("logos/Calc1-free.png", AppSettings.logosDirectory+"Calc1-free.png");
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            // On le fait apparaître sur le formulaire
            logoFileName = "Calc1-full.png";
            // logoPath and imgFile now point at the copied asset, and rotation stays 0 for it.
            logoPath=AppSettings.logosDirectory+logoFileName;
            imgFile = new File(logoPath);
        } else {
            ExifInterface exif;
            try {
                // EXIF orientation values "6", "3" and "8" map to 90, 180 and 270 degrees. Any
                // other value, or a missing tag, leaves 0. A file whose EXIF cannot be read also
                // keeps 0, because the IOException is caught.
                exif = new ExifInterface(logoPath);
                String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                // Une image sans orientation EXIF n'est pas pivotée
                if (orientString != null) {
                    switch (orientString) {
                        case "6": {
                            rotation = 90.0f;
                            break;
                        }
                        case "3": {
                            rotation = 180.0f;
                            break;
                        }
                        case "8": {
                            rotation = 270.0f;
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The first decode reads only the bounds, with no pixels, so the sample size can be chosen
        // before the real decode.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
        // Integer division of the longer side by 70. Example: 1400×700 gives 1400/70 = 20. A
        // longer side under 140 px gives 0 or 1, which means no subsampling.
        int sampleSize = Math.max(options.outWidth, options.outHeight) / 70;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        // Décodage du fichier dans la variable "bitmap"
        Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
        // S'il n'y a pas de rotation à appliquer alors on utilise le logo originel...
        if (rotation.compareTo(0f)==0) {
            logoImage.setImageBitmap(bitmap);
            // Sinon on applique la rotation
        } else {
            // Création d'une matrice et rotation
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            // The rotated copy is built with filtering on. For 90 and 270 degrees its width and
            // height are swapped.
            bitmap=Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            logoImage.setImageBitmap(bitmap);
        }
    }
    /**
     * Validates a margin field after each edit. Valid text has at most two digits before the point
     * and two after, and must not exceed maxValue. Rejected text is replaced by the field's own
     * lastValidText with a beep and a 50 ms vibration. Every setText here fires the field's watcher again, so this
     * method re-enters itself with the replacement text. That replacement always passes, which
     * ends the recursion.
     */
    protected void checkDecimalInput(String maxValue, String textValue, TextView v) {
        // Worked traces follow. "05" becomes "5". "." becomes "0.". "1.25" is kept. "12.345" and
        // "123" revert to the last valid text.
        boolean isValid = false;
        // each field keeps its own last valid value in its tag
        lastValidText = (String) v.getTag();
        // Si la zone de texte n'est pas vide...
        if (textValue.length() > 0) {
            isValid = true;
            // Si la valeur n'est pas un seul point et que la valeur dépasse le maximum
            if (!textValue.equals(".")) {
                // Double.valueOf is skipped for "." alone because it cannot parse it. Example:
                // "100" in the top field exceeds 99.999, so a toast shows and the text is
                // rejected.
                if (Double.valueOf(textValue) > Double.valueOf(maxValue)) {
                    isValid = false;
                    Toast toast = Toast.makeText(this, getString(R.string.tooBig_paramDevis), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM, 0, 0);
                    toast.show();
                }
            }
            // Si la valeur est un seul point...
            if (textValue.equals(".")) {
                // setText("0.") re-enters this method with "0.", which is accepted and tagged
                // before this call goes on with textValue "0.".
                textValue="0.";
                lastValidText=textValue;
                v.setText("0.");
                ((EditText) v).setSelection(v.getText().length());
            }
            // Si la valeur ne contient pas de point...
            if (textValue.contains(".") == false) {
                // Si la longueur est 2 et que la première lettre est un "0"
                if (textValue.length() == 2 & textValue.substring(0, 1).equals("0")) {
                    // Alors on réinitialise la valeur
                    textValue= textValue.substring(1, 2);
                    // Only a two-character text starting with "0" is trimmed. Typing "0" and then
                    // "5" gives "5", and "00" gives "0".
                    lastValidText=textValue;
                    v.setText(textValue);
                    ((EditText) v).setSelection(v.getText().length());
                }
            }            // Si la valeur a un "point" positif...
            // indexOf above 0 means the point is not the first character. Text after the point
            // longer than 2, as in "1.234", or an integer part longer than 2, as in "123.4", makes
            // the value invalid.
            if (textValue.indexOf(".") > 0) {
                // Si plus de deux décimales ou si la longueur de la partie entière est supérieure à 2
                if (textValue.substring(textValue.indexOf(".")).length() - 1 > 2
                        | textValue.substring(0, textValue.indexOf(".")).length() > 2) {
                    isValid=false;
                }
            }

            // Affichage de la valeur OU DE L'ANCIENNE valeur STOCKEE EN MEMOIRE
            if (isValid == false) {
                v.setText(lastValidText);
                toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
                Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
                // Vibrer pendant 50 millisecondes
                vibrator.vibrate(50);
                ((EditText) v).setSelection(v.getText().length());
            } else {
                // On mémorise cette bonne valeur pour la réafficher si besoin
                lastValidText=textValue;

            }
        }
        // The tag is written even when the text is empty, so a cleared field keeps its previous
        // value. Example: "12", then cleared, then "123" typed, reverts to "12".
        v.setTag(lastValidText);
    }
    /**
     * The checked field's last accepted value, kept in that field's tag between edits, including
     * the values set by populateFields.
     */
    private String lastValidText;

    /**
     * With false, shrinks the custom section from its measured height to 0 and sets it GONE when
     * the animation ends. With true, grows it from 0 to the measured height. Growing is skipped
     * while the height is still 0. The caller must make the layout visible before growing it.
     */
    public void animateCustomSection(boolean reveille) {
        if (!reveille) {
            final Animation anim = new HeightAnimation(customLayout, customLayoutHeight, 0);
            customLayout.startAnimation(anim);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    customLayout.setVisibility(View.GONE);
                }
            });
        }
        if (reveille) {
            if (customLayoutHeight!=0) {
                final Animation anim = new HeightAnimation(customLayout, 0, customLayoutHeight);
                customLayout.startAnimation(anim);
            }
        }
    }
    /**
     * Returns the MD5 of s as lowercase hex. Each byte is masked with 0xFF to get 0–255, then
     * turned to hex with no zero padding: 0x0A gives "a" and 0xFF gives "ff", so the text may be
     * shorter than 32 characters. It is only compared with other results of this method. If MD5 is
     * unavailable it returns "", which updatePreviewButton treats as no preview.
     */
    public String md5Hex(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so equal settings give equal hashes on
            // the same device.
            md.update(s.getBytes());
            // La méthode digest() calcule l'empreinte et la renvoie dans un tableau de bytes
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(Integer.toHexString(b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }

    }
    /**
     * Builds the PDF, or reuses the existing file, then opens it in a viewer. The form is saved
     * and hashed first. The build runs on a worker thread behind a progress dialog. With no PDF
     * viewer installed, only an HTML dialog with a store link is shown.
     */
    public void previewPdf() throws IOException {
        // Fermer le clavier
        buttonsLayout.requestFocus();
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus moves to buttonsLayout first so getCurrentFocus returns a view whose token can
        // close the keyboard.
        imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
        // Nom de fichier
        if (documentPath.equals("")) {
            documentPath = getIntent().getExtras().getString("cheminDoc");
        }
        // S'il y a un lecteur PDF on génère le fichier PDF
        final PackageManager packageManager = this.getPackageManager();
        // A disabled component is not returned by queryIntentActivities, so ImportModeles cannot
        // count as a viewer below; onStop enables it again.
        packageManager.setComponentEnabledSetting(
                new ComponentName(this,
                        ImportModeles.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        // Récupérer la liste des applications qui servent à prévisualiser un PDF
        final Intent intent = new Intent(Intent.ACTION_VIEW, null);
        intent.setType("application/pdf");
        // MATCH_DEFAULT_ONLY keeps only activities that an implicit ACTION_VIEW start can reach.
        final List<ResolveInfo> viewers = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Si au moins un lecteur PDF trouvé...
        if (viewers.size() > 0) {
            // The send button appears as soon as a viewer exists, before the build has finished.
            sendButton.setVisibility(View.VISIBLE);
            sendButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
            previewButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
            String oldMd5 = previewHash;
            // currentHash also saves the form. The file is rebuilt when the new hash differs from
            // the previous one or the file is gone. Example: an unchanged form whose file exists
            // is reopened without a build.
            previewHash = currentHash();
            // Si le hashcode n'a pas fait l'objet d'une clique sur le bouton d'aperçu
            // ou que le fichier n'existe pas...
            if(!(previewHash.equals(oldMd5)) | !new File(documentPath).exists())  {
                // Récupérer les valeurs du formulaire
                final Bundle extras=getIntent().getExtras();
                final IdGenerator idGenerator=new IdGenerator();
                // Préparer/acualiser les fichiers...
                FileManager fm = new FileManager(context);
                // prepareFiles runs on the UI thread, before the progress dialog appears.
                fm.prepareFiles();
                // Créer une boîte de dialogue pour que l'utilisateur patiente...
                this.progressDialog = ProgressDialog.show(this, getString(R.string.wait_devis), getString(R.string.buildingPdf_devis) + "…", true);
                // Appeler un Thread pour exécuter ailleurs que dans le processus principal
                new Thread(
                        new Runnable() {
                            // Runs off the UI thread; showToast hops back to it through
                            // runOnUiThread.
                            public void run() {
                                // Préparer les marges en fonction du type d'en-tête sélectionné
                                Float margeGauche=Float.valueOf(AppSettings.marginLeft)*AppSettings.pointsPerMm;
                                Float margeDroite=Float.valueOf(AppSettings.marginRight)*AppSettings.pointsPerMm;
                                Float margeHaut=Float.valueOf(AppSettings.marginTop)*AppSettings.pointsPerMm;
                                Float margeBas=Float.valueOf(AppSettings.marginBottom)*AppSettings.pointsPerMm;
                                if (AppSettings.headerType.equals("1")) {
                                    // En-tête standard : marges par défaut
                                    margeGauche=Float.valueOf(AppSettings.defaultMarginLeft)*AppSettings.pointsPerMm;
                                    margeDroite=Float.valueOf(AppSettings.defaultMarginRight)*AppSettings.pointsPerMm;
                                    margeHaut=Float.valueOf(AppSettings.defaultMarginTop)*AppSettings.pointsPerMm;
                                    margeBas=Float.valueOf(AppSettings.defaultMarginBottom)*AppSettings.pointsPerMm;
                                }
                                // Float.toString before BigDecimal keeps the rate as its short
                                // decimal text, so 1.1f becomes exactly 1.1 rather than the
                                // float's long binary expansion.
                                documentPath = new PdfBuilder(
                                        context,
                                        idGenerator.parseLines(extras.getString("formules")),
                                        Locale.getDefault(),
                                        extras.getBoolean("copieExacte"),
                                        extras.getBoolean("montreCalculsIntermediaires"),
                                        extras.getString("titreDocument"),
                                        extras.getString("dateDevis"),
                                        extras.getString("fromdevise"),
                                        new BigDecimal(Float.toString(extras.getFloat("taux"))),
                                        extras.getString("todevise"),
                                        margeGauche,
                                        margeDroite,
                                        margeHaut,
                                        margeBas,
                                        extras.getString("dateValidite")
                                ).build();
                                // An empty result means the build failed. Then new File("") does
                                // not exist, so the next preview rebuilds even though the hash
                                // matches.
                                // Si la génération a échoué...
                                if(documentPath.equals("")) {
                                    // Afficher une alerte
                                    showToast(getString(R.string.opeCanceled_mail));
                                } else {
                                    // Ouvrir le PDF
                                    openPdf(documentPath);
                                }

                                // Masquer le message de progression
                                progressDialog.dismiss();
                            }
                        }
                ).start();
            } else {
                // Unchanged settings and an existing file: the earlier PDF opens directly.
                openPdf(documentPath);
            }// Sinon il n'y a pas de lecteur PDF
        } else {
            // No viewer found: an HTML dialog with a store link. ImportModeles stays disabled
            // until onStop.
            DialogHelper.buildHtmlDialog(
                    this,
                    android.R.drawable.ic_dialog_alert,
                    getString(R.string.impossible_devis),
                    getString(R.string.toPreview_devis)
                            + " <a href=\"market://details?id=com.adobe.reader\">Acrobat reader</a>.").show();
        }
    }
    public void animateDefaultSection(boolean reveille) {

        if (!reveille) {
            final Animation anim = new HeightAnimation(defaultLayout, defaultLayoutHeight, 0);
            defaultLayout.startAnimation(anim);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    defaultLayout.setVisibility(View.GONE);
                }
            });
        }
        if (reveille) {
            if (defaultLayoutHeight!=0) {
                final Animation anim = new HeightAnimation(defaultLayout, 0, defaultLayoutHeight);
                defaultLayout.startAnimation(anim);
            }
        }
    }
    /**
     * Sends the previewed PDF by e-mail through a chooser, only while the preview is current,
     * meaning the hash is unchanged and the file exists. Otherwise the send button is hidden, the
     * preview button grows, and the device beeps and vibrates.
     */
    public void sendEmail() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
        if ((previewHash.equals(currentHash())) & new File(documentPath).exists()) {
            // Assigner une valeur par défaut à l'objet
            String objet = "";
            // The subject comes from Calc.buildResultText(""). Newline, dot, backslash, slash,
            // colon, star, question mark, double quote, angle brackets, pipe and space each become
            // a space. Example: "Doc 1.2" gives "Doc 1 2".
            String nomFichierDefaut = Calc.buildResultText("");
            nomFichierDefaut = nomFichierDefaut.replaceAll("[\\n\\.\\\\\\/\\:\\*\\?\"\\<\\>\\|\\ ]", " ");
            objet = nomFichierDefaut + " (" + getString(R.string.attachment_devis) + ")";
            // Si l'objet du mail correspond au nom de fichier d'un autre devis...
            if(DevisActivity.attachmentName.contains(objet)) {
                // Non-breaking spaces are appended until the subject no longer occurs in
                // attachmentName. Every subject sent is then added to it.
                do {
                    // Ajouter un espace insécable pour rendre son nom unique
                    objet = objet + "\u00a0";
                } while (DevisActivity.attachmentName.contains(objet));
            }
            // DevisActivity.attachmentName is static and grows with every subject sent, which is
            // what the uniqueness loop above checks against.
            DevisActivity.attachmentName = DevisActivity.attachmentName + objet;
            String destinataire=AppSettings.clientMail;
            // Compter les arobases de l'adresse
            int atCount = 0;
            for (int idx = 0; idx < destinataire.length(); ++idx)
            {
                if (destinataire.charAt(idx) == '@')
                {
                    ++atCount;
                }
            }
            if(!(atCount==1)) {
                destinataire="";
            }
            String[] mailto = {destinataire};
            // Créer l'objet Intent
            Intent composeIntent = new Intent(Intent.ACTION_SEND);
            // Sujet
            composeIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, objet);
            // Corps du message
            composeIntent.putExtra(android.content.Intent.EXTRA_TEXT, AppSettings.mailBody);
            // Destinataire
            composeIntent.putExtra(android.content.Intent.EXTRA_EMAIL, mailto);
            // Copie visible à
            String copyFor = AppSettings.copyFor;
            // One copy address per line. An empty copyFor splits into one "" entry.
            String listeMailsCopie[]=copyFor.split("\n");
            composeIntent.putExtra(Intent.EXTRA_CC, listeMailsCopie);
            // Pièce jointe
            Uri attachmentUri = FileProvider.getUriForFile(this, "com.melsatro.calc1.free.provider", new File(documentPath));
            // The attachment is the same FileProvider URI form that openPdf uses.
            composeIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
            composeIntent.setType("application/pdf");
            startActivity(Intent.createChooser(composeIntent, getString(R.string.sendWith_mail)));
        } else {
            sendButton.setVisibility(View.GONE);
            previewButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
            Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrer pendant 50 millisecondes
            v.vibrate(50);
            buttonsLayout.requestFocus();
        }
    }
    /**
     * Marks one of six colour swatches with a filled dot and stores the file name. Example:
     * "Khaki.png" marks the yellow swatch, while "" or any unknown name falls to the default
     * branch and marks white.
     */
    void selectColor(String color) {
        whiteColorView.setText("◌");
        greyColorView.setText("◌");
        blueColorView.setText("◌");
        greenColorView.setText("◌");
        yellowColorView.setText("◌");
        redColorView.setText("◌");
        selectedColor = color;
        switch (selectedColor) {
            default:
                whiteColorView.setText("●");
                break;
            case "LightGrey.png":
                greyColorView.setText("●");
                break;
            case "LightSteelBlue.png":
                blueColorView.setText("●");
                break;
            case "LightGreen.png":
                greenColorView.setText("●");
                break;
            case "Khaki.png":
                yellowColorView.setText("●");
                break;
            case "LightSalmon.png":
                redColorView.setText("●");
                break;
        }
    }
    /**
     * Saving first means the hash covers what the form shows right now, not the values from the
     * last pause.
     */
    public String currentHash() {
        // Sauvegarder les données du formulaire
        saveFormValues();
        // Concaténer la chaîne des paramètres et celle des variables
        return md5Hex(AppSettings.parametresString + AppSettings.variablesString);
    }
    /**
     * Routed through runOnUiThread so the preview worker thread can call it.
     */
    public void showToast(final String toast) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ParametresDevisActivity.this, toast, Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Send shows only when previewHash is non-empty and equals a fresh hash. Each call also saves
     * the form through currentHash.
     */
    public void updatePreviewButton() {
        if (!(previewHash.equals(currentHash())) | (previewHash.equals(""))) {
            sendButton.setVisibility(View.GONE);
            previewButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
        } else {
            sendButton.setVisibility(View.VISIBLE);
            previewButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        }

    }
    /**
     * isLoading stays true during populateFields so the radio listeners' updateTemplateChoice
     * calls run only on the first load. The final rehash sets the buttons for the loaded values.
     */
    void reloadForm() {
        this.isLoading = true;
        populateFields();
        this.isLoading = false;
        this.initialLoad = false;
        updatePreviewButton();
    }
    /**
     * Takes a View so it can be a click handler. Starts ListeFichiers with the current logo
     * preselected and type "images"; the result comes back with request code 2.
     */
    public void listeImages(View vue) {
        // Refermer le clavier
        mainLayout.requestFocus();
        Intent selectionnerLogo = new Intent(this, ListeFichiers.class);
        selectionnerLogo.putExtra("nomFichierChoisi", logoFileName);
        selectionnerLogo.putExtra("typeFichiers", "images");
        startActivityForResult(selectionnerLogo, 2);
    }

    /**
     * Runs before onResume, whose reloadForm then shows the values saved here. Code 0 is the
     * template picker and acts only on RESULT_OK; code 2 is the logo picker.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Vérifie la requête
        if (requestCode == 0) {
            // Si l'opération a réussi...
            if (resultCode == RESULT_OK) {
                letterHeadButton.setText(data.getStringExtra("name"));
                AppSettings.headerFileNameValue=data.getStringExtra("name");
                AppSettings.saveParametres(context);
            }
        } else if (requestCode == 2) {
            logoFileName = data.getStringExtra("name");
            AppSettings.logoFileName=logoFileName;
            AppSettings.saveParametres(context);
            loadLogo(logoFileName);
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            final Locale locale=Locale.getDefault();
            // Désigner le Royaume-Uni par la seule appellation correcte pour la devise
            Locale localeFormatMonetaire=(locale.getCountry().equals("UK"))?new Locale(locale.getLanguage(),"GB"):locale;
            final Currency currency = Currency.getInstance(localeFormatMonetaire);
            currencyView.setText(currency.getSymbol()+ " (" + currency.getCurrencyCode() + ")");
        } catch (Exception e) {
            // Any failure, such as a locale without a country, shows "???".
            currencyView.setText("???");
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView so the layout inflates with it.
        setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
        setContentView(R.layout.parametres_devis);
        // Récupérer l'arbre des objets Android
        initViews();
        // Coming after initViews, the saved values replace those read from the intent.
        if (savedInstanceState != null) {
            previewHash = savedInstanceState.getString("md5Preview");
            documentPath = savedInstanceState.getString("cheminDoc");
        }
        // A null designationColumn throws NullPointerException, and reloadForm then fills the form
        // at once; onResume reloads it again anyway.
        try {
            // Lève une exception si les paramètres ne sont pas encore chargés
            AppSettings.designationColumn.equals(null);
        } catch (Exception e) {
            e.printStackTrace();
            reloadForm();
        }
    }

    /**
     * Every key event is consumed by returning true, and only back has an effect. setResult keeps
     * this Intent object, so the extras put afterwards still reach the caller.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
            Intent i = new Intent();
            // definir un résultat pour la méthode appelante
            setResult(RESULT_OK, i);
            i.putExtra("md5Preview", previewHash);
            i.putExtra("cheminDoc", documentPath);
            finish();
        }

        return true;
    }

    /**
     * Saves the form, then dismisses the progress dialog. progressDialog is null until the first
     * build, and the catch absorbs the resulting exception.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveFormValues();
        try {
            this.progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        toneGenerator.release();
    }
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads the form from saved settings, which also picks up picker results
        // saved in onActivityResult.
        reloadForm();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate, after initViews.
        outState.putString("md5Preview", previewHash);
        outState.putString("cheminDoc", documentPath);

    }
    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onStop() {
        super.onStop();
        final PackageManager packageManager = getPackageManager();
        // Undoes the disabling done in previewPdf once this screen is no longer visible.
        packageManager.setComponentEnabledSetting(
                new ComponentName(this,
                        ImportModeles.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }
}
