/*
 * Holds the app's settings as static fields and moves them between SharedPreferences and memory.
 * The constructor stores a context, and loadPreferences then reads localized defaults, stored
 * preferences, currency, theme colors and number formats. It parses three stored key;valueµ
 * strings with parseTotals, parseParametres and parseVariables. Each of those parsers pulls values
 * out with one regex per key. The matching build methods write the fields back in the same format,
 * and the save methods commit the result. Every caller shares the same static fields, so each
 * parse or build overwrites what the previous one left.
 */
package com.melsatro.calc1.main;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.melsatro.calc1.free.R;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppSettings extends Application {

    /**
     * Set only by the constructor. loadPreferences and checkPurchases read it, and parseParametres
     * reads it when the header file name key is missing. An instance must therefore be built
     * before any of these run.
     */
    private static Context appContext;

    /**
     * Each path is computed once, when the class loads, from the external storage root. Each ends
     * with a separator so a file name can be appended directly. All six share the calc1 folder,
     * and appDirectory is the parent of the other five.
     */
    public static final String templatesDirectory = Environment.getExternalStorageDirectory() + File.separator + "calc1" + File.separator + "templates" + File.separator;
    public static final String backupDirectory = Environment.getExternalStorageDirectory() + File.separator + "calc1" + File.separator + "backup" + File.separator;
    public static final String finalDirectory = Environment.getExternalStorageDirectory() + File.separator + "calc1" + File.separator + "final" + File.separator;

    public static final String appDirectory = Environment.getExternalStorageDirectory() + File.separator + "calc1" + File.separator;
    public static final String logosDirectory = Environment.getExternalStorageDirectory() + File.separator + "calc1" + File.separator + "logos" + File.separator;
    public static final String tmpDirectory = Environment.getExternalStorageDirectory() + File.separator + "calc1" + File.separator + "tmp" + File.separator;

    /**
     * These symbol sets start with US and default-locale separators, but loadPreferences later
     * replaces their grouping and decimal characters with the chosen ones. They are therefore
     * shared, mutable state. symbolsUs is what decimalFormat formats with, and defaultSymbols is
     * what integerFormat formats with.
     */
    public static DecimalFormatSymbols symbolsUs = new DecimalFormatSymbols(Locale.US);
    public static DecimalFormatSymbols defaultSymbols = new DecimalFormatSymbols();

    /**
     * These start as the US characters "." and ",". loadPreferences overwrites them from the
     * stored numberFormat or from the system locale. The String form and the char form of each
     * separator are always updated together.
     */
    public static String decimalSeparator = String.valueOf(symbolsUs.getDecimalSeparator());
    public static String groupingSeparator = String.valueOf(symbolsUs.getGroupingSeparator());

    /**
     * Both stay null until loadPreferences has run.
     */
    public static DecimalFormat decimalFormat, integerFormat;

    /**
     * Equals 10^16. The double literal is exactly representable, so the BigDecimal holds that
     * exact value.
     */
    public static final BigDecimal maxAmount = new BigDecimal(10000000000000000.0d);

    public static char decimalChar = symbolsUs.getDecimalSeparator();
    public static char groupingChar = symbolsUs.getGroupingSeparator();

    /**
     * Holds zero written with the chosen number of decimals, for example "0,00" when decimalPref
     * is ".00" and the decimal separator is a comma. It is set at the end of loadPreferences.
     */
    public static String decimalZeros = "";

    /**
     * decimalPref is stored like ".00". Its length minus one gives the minimum number of fraction
     * digits, and its text is pasted as-is into the integerFormat pattern. A non-empty
     * numberFormat holds two characters: the grouping separator first, then the decimal separator.
     */
    public static String decimalPref, numberFormat;

    public static String showIntermediateCalcs;
    /**
     * autoEntryLabels holds the key;valueµ list that parseTotals reads and buildLibelles rebuilds.
     * inAppPurchasesList is a list of entries, each ending in ';'.
     */
    public static String autoEntryLabels, localLanguage, systemLanguage, currencyList, currencyUpdateTime, currencyVersion, defaultCurrency, inAppPurchasesList;
    /**
     * These are the current total labels. parseTotals fills each one from autoEntryLabels or from
     * its default. buildLibelles writes them back under the same keys, so the two methods form a
     * round trip.
     */
    public static String totalNoDiscountNoTaxLabel, totalNoDiscountWithTax, discountAmount, discountPercent, totalBeforeDiscountNoTax, totalBeforeDiscountWithTax,
            totalAfterDiscountNoTax, totalAfterDiscountWithTax, taxLabel, totalWithTaxLabel, paidLabel, amountDueLabel, taxPercent;

    /**
     * loadPreferences reads these from preferences, with "" as the default for the strings.
     * Nothing in this class writes them back.
     */
    public static String savedString5, savedString4, savedMd5AllBefore, savedMd5DatesBefore, savedCalcPrefs, savedCalcTitle, savedMd5NoDatesBefore, savedMd5VariablesBefore, savedFormulas, savedUndoCalcList;

    public static String overallTotalTitle;

    // Libellés par défaut des totaux
    public static String totalNoDiscountNoTaxDefault = "";
    public static String totalNoDiscountWithTaxDefault = "";
    public static String discountAmountDefault = "";
    public static String discountPercentDefault = "";
    public static String totalBeforeDiscountDefault = "";
    public static String totalBeforeDiscountWithTaxDefault = "";
    public static String totalAfterDiscountDefault = "";
    public static String totalAfterDiscountWithTaxDefault = "";
    /**
     * Not a label default by name, but parseTotals uses it as the fallback for the libTva key.
     * loadPreferences sets it to the VAT string for euro currencies and to the generic tax string
     * otherwise.
     */
    public static String taxType = "";
    public static String totalWithTaxDefault = "";
    public static String paidDefault = "";
    public static String amountDueDefault = "";
    public static String multiplySymbol = "*";
    public static String powerSymbol = "^";

    /**
     * loadPreferences derives currencySymbol from the device locale, for example a symbol followed
     * by " (EUR)". parseParametres uses it as the fallback for currency when the devise key is
     * absent.
     */
    public static String currency, currencySymbol;
    public static String currencyDefault = "";
    /**
     * These per-quote fields start as "". buildVariables and parseVariables round-trip them, and
     * resetDevisFields clears them.
     */
    public static String quoteDate = "", quoteEndDate = "", quoteNumber = "", quoteSubject = "", clientName = "", clientId = "", clientAddress = "", clientMail = "";
    /**
     * parseParametres uses these fallbacks when a key is missing and also when the stored value is
     * the text "null". They are kept as strings because they travel in the same string list as
     * every other value.
     */
    public static String defaultValidityDuration = "2", defaultMarginTop = "12.35", defaultMarginLeft = "12.35", defaultMarginRight = "12.35", defaultMarginBottom = "15.87";
    /**
     * companyContactDefault has no initializer and stays null until loadPreferences reads it from
     * a raw resource.
     */
    public static String exactCopyLabelDefault = "", companyNameDefault = "", companyContactDefault;
    public static String estimateLabelDefault = "", quoteLabelDefault = "", dateDefault = "", validUntilLabelDefault = "", numberDefault = "", subjectDefault = "";
    /**
     * parseParametres uses this as the fallback for websiteLink.
     */
    public static String storeUrl = "https://play.google.com/store/apps/details?id=com.melsatro.calc1.full";
    public static String clientDefault = "", searchDefault = "";
    public static String descriptionDefault = "", unitPriceDefault = "", quantityDefault = "", unitDefault = "", discountDefault = "", totalLineDefault = "";
    public static String commentsTemplate = "", footerDefault = "", mailBodyDefault = "";
    public static String copyForDefault = "";

    // **************************************************************************************
    // Generales
    // **************************************************************************************
    public static boolean rightToLeft;
    public static boolean entryOrder, vfeEnabled;

    // **************************************************************************************
    // Divers
    // **************************************************************************************
    public static boolean runDirect, fullVersionInstalled;
    /**
     * loadPreferences fills these from the theme chosen by startTheme. Until it runs, they hold 0.
     */
    public static int themeAccentColor, themeSurfaceColor;
    public static int colorBlack, colorWhite, colorLightGrey, colorLime, colorWhiteAlt, colorRed, colorMagenta, colorYellow, colorOrange, colorDodgerBlue;

    /**
     * loadPreferences reads viewMode from the key "viende", with 0 as the default.
     */
    public static int viewMode;
    public static int startTheme;
    //themes
    public static ColorDrawable themeBackground;
    public static int defaultMode = 1;
    public static boolean updatesAvailable = false;
    // Nombre de points par millimètre
    public static final Float pointsPerMm = 2.8346457F;
    // Base of the quote screen's permission request codes (answered as 11, 12, 21, 31, 41, 51)
    public static final int permissionRequestBase = 1;

    public static int zoomLevel;
    public static int defaultLimit = 20;
    /**
     * loadPreferences loads these usage counters from preferences. Nothing in this class changes
     * or saves them.
     */
    public static int reportUsageCount, usageCount, usageLastDay;
    public static long lastNetworkEventTime;
    public static String lastNetworkState;
    /**
     * checkPurchases sets this to 100. Nothing else in this class assigns it.
     */
    public static int maxCount;
    public static boolean removeAllFiles, keepScreenOn, copyToClipboard, listRightAligned, vibrate, soundEnabled;
    public static boolean undoWithVolume, askConfirmation, saveBeforeRestore;

    public static boolean savedRedoActive, savedPreferencesInProgress, savedNewCalc, savedUndoActive;

    // Affichage ou non du grand total
    public static boolean showOverallTotal;
    /**
     * These saved positions and flags are loaded by loadPreferences with 0 as the default. Like
     * the other saved fields, this class only reads them.
     */
    public static int savedKeypadVisible, savedFormulaListPos, savedCalcId, savedLineNumber, savedSelectedLine, unusedCounter, previousVersion;

    // Mention de copie
    public static String copyFor = "";

    /**
     * Stores the context in the static appContext, so every instance replaces the one used by all
     * static methods. Build an instance before calling loadPreferences or checkPurchases.
     */
    public AppSettings(Context context) {
        appContext = context;
    }

    /**
     * Construit la chaîne des paramètres de calcul, les valeurs étant séparées par µ
     *
     * @param fromDevise     : devise de départ
     * @param toDevise       : devise d'arrivée
     * @param titleTT        : titre
     * @param startAutoEntry : début de la saisie automatique
     * @param endAutoEntry   : fin de la saisie automatique
     * @return la chaîne des paramètres
     */
    public static String buildDevisSettings(String fromDevise, String toDevise, String titleTT, int startAutoEntry, int endAutoEntry) {

        String parametres;

        // Builds one µ-separated list of key;value entries. Ints and booleans are written by
        // string concatenation, for example startAutoEntry 3 gives "saisieAutoDeb;3µ". A null
        // decimalPref would be written as the text "null".
        parametres = "fromDevise;" + fromDevise + "µ";
        parametres += "toDevise;" + toDevise + "µ";
        parametres += "titreTT;" + titleTT + "µ";

        parametres += "saisieAutoDeb;" + startAutoEntry + "µ";
        parametres += "saisieAutoFin;" + endAutoEntry + "µ";
        parametres += "nbDecPref;" + decimalPref + "µ";
        parametres += "zoomLevel;" + zoomLevel + "µ";

        parametres += "overAllTotal;" + showOverallTotal + "µ";
        // The three embedded lists use µ themselves, so every µ inside them becomes ¨ before
        // embedding. Otherwise a reader that splits on µ would stop partway through the nested
        // value. For example, autoEntryLabels "libTva;TVAµ" is embedded as "libTva;TVA¨".
        // autoEntryLabels, parametresDevis and variablesString must be non-null, which
        // loadPreferences ensures through its "" defaults.
        parametres += "libellesSaisieAuto;" + autoEntryLabels.replace("µ", "¨") + "ordreSaisie;" + entryOrder + "µ";
        parametres += "parametresDevis;" + parametresDevis.replace("µ", "¨") + "µ";
        parametres += "variablesDevis;" + variablesString.replace("µ", "¨") + "µ";

        return parametres;
    }

    /**
     * Clears the eight per-quote fields and saves the emptied list at once, so a later
     * loadPreferences does not bring back the previous quote.
     */
    public static void resetDevisFields(Context context) {

        // Vidage des variables concernant le devis
        quoteDate = "";
        quoteEndDate = "";
        quoteNumber = "";
        AppSettings.quoteSubject = "";
        AppSettings.clientId = "";
        AppSettings.clientName = "";
        AppSettings.clientAddress = "";
        AppSettings.clientMail = "";

        // Mémorisation des variables concernant le devis
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // buildVariables also refreshes variablesString, variablesDates and variablesWithoutDates
        // from the cleared fields. The stored value becomes
        // "dateDevis;µdateFinDevis;µnumero;µobjet;µidClient;µnomClient;µadressePostaleClient;µmailClient;µ".
        editor.putString("variablesDevis", AppSettings.buildVariables());
        // commit writes synchronously, so the value is on disk before this method returns.
        editor.commit();
    }

    /**
     * Returns true when the package manager knows the package. An absent package raises
     * NameNotFoundException, which this method turns into false; any other runtime exception
     * propagates to the caller.
     */
    public static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Rebuilds autoEntryLabels from the current label fields and commits it under
     * libelleSaisieAuto. That is the key loadPreferences reads and passes to parseTotals, so
     * saving and loading stay symmetrical.
     */
    public static void saveLibelles(Context context) {

        buildLibelles();

        // Enregistrement des libellés
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("libelleSaisieAuto", autoEntryLabels);
        editor.commit();
    }

    /**
     * Fills the thirteen total labels from a key;valueµ list, and str must not be null. Each key
     * is searched on its own, so the order of entries does not matter. A value ends at the first µ
     * after its key, so a value must not contain µ, or it is cut short there. Each missing key
     * gets its default; for example, an empty string gives totalNoDiscountNoTaxDefault for the
     * first label and "" for taxPercent.
     */
    public static void parseTotals(String str) {

        String matchStart;
        String matchEnd;
        String defaultValue;
        Pattern pattern;
        Matcher matcher;

        matchStart = "libTotalSansRemiseSansTva;";
        matchEnd = "µ";
        // The lazy group stops at the first µ after the key. For example,
        // "libTotalSansRemiseSansTva;Net totalµlibTva;VATµ" yields "Net total", not the rest of
        // the string.
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd);
        matcher = pattern.matcher(str);
        // find scans the whole string rather than anchoring at the start, so the entry can sit
        // anywhere in the list.
        if (matcher.find()) {
            defaultValue = matcher.group(1);
        } else {
            defaultValue = totalNoDiscountNoTaxDefault;
        }
        totalNoDiscountNoTaxLabel = defaultValue;

        matchStart = "libTotalSansRemiseAvecTva;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
        } else {
            defaultValue = totalNoDiscountWithTaxDefault;
        }
        totalNoDiscountWithTax = defaultValue;

        matchStart = "libMtRem;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
        } else {
            defaultValue = discountAmountDefault;
        }
        discountAmount = defaultValue;

        matchStart = "libPourcenRemise;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
        } else {
            defaultValue = discountPercentDefault;
        }
        discountPercent = defaultValue;

        matchStart = "libTotalAvantRemiseSansTva;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
        } else {
            defaultValue = totalBeforeDiscountDefault;
        }
        totalBeforeDiscountNoTax = defaultValue;

        matchStart = "libTotalAvantRemiseAvecTva;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
        } else {
            defaultValue = totalBeforeDiscountWithTaxDefault;
        }
        totalBeforeDiscountWithTax = defaultValue;

        matchStart = "libTotalApresRemiseSansTva;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
        } else {
            defaultValue = totalAfterDiscountDefault;
        }
        totalAfterDiscountNoTax = defaultValue;

        matchStart = "libTotalApresRemiseAvecTva;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
        } else {
            defaultValue = totalAfterDiscountWithTaxDefault;
        }
        totalAfterDiscountWithTax = defaultValue;

        // The lookup is a plain substring search, so a key matches wherever its exact text
        // appears. No other key ends in "libTva;", which keeps this lookup from matching inside
        // them. Keep new key names free of such overlaps.
        matchStart = "libTva;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
        } else {
            // Falls back to taxType, which loadPreferences sets before it calls this method. If
            // this method ran earlier, the fallback would still be "".
            defaultValue = taxType;
        }
        taxLabel = defaultValue;

        matchStart = "libTtc;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
        } else {
            defaultValue = totalWithTaxDefault;
        }
        totalWithTaxLabel = defaultValue;

        matchStart = "libDejaPaye;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
        } else {
            defaultValue = paidDefault;
        }
        paidLabel = defaultValue;

        matchStart = "libMtDu;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
        } else {
            defaultValue = amountDueDefault;
        }
        amountDueLabel = defaultValue;

        // pourcenTva has no localized default, so a missing entry leaves taxPercent empty.
        matchStart = "pourcenTva;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
        } else {
            defaultValue = "";
        }
        taxPercent = defaultValue;
    }

    /**
     * Writes the thirteen labels back under the keys parseTotals reads. It also stores the result
     * in autoEntryLabels, so code that reads the field sees the new list even if it ignores the
     * return value. A null label is written as the text "null" and parses back as that text.
     */
    public static String buildLibelles() {

        autoEntryLabels = "libTotalSansRemiseSansTva;" + totalNoDiscountNoTaxLabel + "µ";
        autoEntryLabels += "libTotalSansRemiseAvecTva;" + totalNoDiscountWithTax + "µ";
        autoEntryLabels += "libMtRem;" + discountAmount + "µ";
        autoEntryLabels += "libPourcenRemise;" + discountPercent + "µ";
        autoEntryLabels += "libTotalAvantRemiseSansTva;" + totalBeforeDiscountNoTax + "µ";
        autoEntryLabels += "libTotalAvantRemiseAvecTva;" + totalBeforeDiscountWithTax + "µ";
        autoEntryLabels += "libTotalApresRemiseSansTva;" + totalAfterDiscountNoTax + "µ";
        autoEntryLabels += "libTotalApresRemiseAvecTva;" + totalAfterDiscountWithTax + "µ";
        autoEntryLabels += "libTva;" + taxLabel + "µ";
        autoEntryLabels += "libTtc;" + totalWithTaxLabel + "µ";
        autoEntryLabels += "libDejaPaye;" + paidLabel + "µ";
        autoEntryLabels += "libMtDu;" + amountDueLabel + "µ";
        autoEntryLabels += "pourcenTva;" + taxPercent + "µ";

        return autoEntryLabels;
    }

    /**
     * Rebuilds parametresDevis and parametresString from the layout fields, then commits the full
     * list under parametresDevis, which loadPreferences parses on the next launch.
     */
    public static void saveParametres(Context context) {

        buildParametres();

        // Enregistrement immédiat des nouveaux paramètres
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("parametresDevis", parametresDevis);
        editor.commit();
    }

    /**
     * parseParametres fills this group of layout fields, and buildParametres writes it back. Until
     * one of them runs, each field is null.
     */
    public static String titleType, title1, title2, title3, headerType, headerFileNameValue;

    public static String dateLabel, endDateLabel, numberLabel;

    public static String pageSize, backgroundColor, footer, mailBody;
    public static String logoFileName, companyName;
    public static String companyContact, websiteLink;
    public static String currencyLabel;
    public static String designationColumn, columnPriceLabel, quantityColumn, unitColumn, discountColumn, columnAmountLabel, comments;
    public static String marginTop, marginLeft, marginRight, marginBottom;
    public static String validityDuration;
    public static String subjectLabel, clientLabel;
    // Table contenant les préférences pour la création de devis
    public static String parametresDevis;

    /**
     * Fills the quote-layout fields from a key;valueµ list, one lazy regex per key, with a
     * fallback for each key, just as parseTotals does. DOTALL lets multi-line values such as the
     * company contact, footer, comments and mail body match across line breaks.
     */
    public static void parseParametres(String str) {

        String matchStart;
        String matchEnd = "µ";

        String defaultValue;
        Pattern pattern;
        Matcher matcher;

        // Récupération du titre
        // **********************************************************************************************************************
        matchStart = "typeTitre;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
        } else {
            // Without a stored value, titleType becomes "3", showIntermediateCalcs "1" and
            // headerType "1". These are kept as strings and are never converted to numbers here.
            defaultValue = "3";
        }
        titleType = defaultValue;

        // Premier titre
        matchStart = "libTitre1;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
        } else {
            defaultValue = exactCopyLabelDefault;
        }
        title1 = defaultValue;

        // Second titre
        matchStart = "libTitre2;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
        } else {
            defaultValue = estimateLabelDefault;
        }
        title2 = defaultValue;

        // Troisième titre
        matchStart = "libTitre3;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
        } else {
            defaultValue = quoteLabelDefault;
        }
        title3 = defaultValue;

        // Récupération de l'option afficher les calculs intermédiaires
        matchStart = "montreCalculsIntermediaires;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
        } else {
            defaultValue = "1";
        }
        showIntermediateCalcs = defaultValue;

        // Date ************************************************************************************************************************************
        matchStart = "libDateDevis;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
        } else {
            defaultValue = dateDefault;
        }
        dateLabel = defaultValue;

        // Date de validité ************************************************************************************************************************************
        matchStart = "libDateFinDevis;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
        } else {
            defaultValue = validUntilLabelDefault;
        }
        endDateLabel = defaultValue;

        // Numéro **************************************************************************************************************************************
        matchStart = "libNumero;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
        } else {
            defaultValue = numberDefault;
        }
        numberLabel = defaultValue;

        // Objet ****************************************************************************************************************************
        matchStart = "libObjet;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
        } else {
            defaultValue = subjectDefault;
        }
        subjectLabel = defaultValue;

        // Client ****************************************************************************************************************************
        matchStart = "libClient;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
        } else {
            defaultValue = clientDefault;
        }
        clientLabel = defaultValue;

        // Type d'entête
        // **********************************************************************************************************************
        matchStart = "typeEntete;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
        } else {
            defaultValue = "1";
        }
        headerType = defaultValue;

        // Nom du fichier d'entête
        // **********************************************************************************************************************
        matchStart = "nomFichierEntete;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
        } else {
            // This fallback is the only place in the method that reads appContext, which must
            // already be set.
            defaultValue = appContext.getString(R.string.invoicePdf_raw) + " (calc'1).pdf";
        }
        headerFileNameValue = defaultValue;

        // Taille de la page PDF en sortie
        // **********************************************************************************************************************
        matchStart = "taillePage;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
        } else {
            // Without stored values, pageSize becomes "0", and the background and logo fall back
            // to fixed image file names.
            defaultValue = "0";
        }
        pageSize = defaultValue;

        // Couleur de fond de l'entête
        // **********************************************************************************************************************
        matchStart = "couleurFond;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
        } else {
            defaultValue = "LightSteelBlue.png";
        }
        backgroundColor = defaultValue;

        // Nom du fichier contenant le logo de l'entreprise
        // **********************************************************************************************************************
        matchStart = "nomFichierLogo;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
        } else {
            defaultValue = "Calc1-full.png";
        }
        logoFileName = defaultValue;

        // **********************************************************************************************************************
        matchStart = "nomEntreprise;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
        } else {
            defaultValue = companyNameDefault;
        }
        companyName = defaultValue;

        // **********************************************************************************************************************
        matchStart = "coordonneesEntreprise;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
        } else {
            // This fallback is the multi-line raw resource read in loadPreferences. It is null if
            // this method is called before loadPreferences.
            defaultValue = companyContactDefault;
        }
        companyContact = defaultValue;

        // **********************************************************************************************************************
        matchStart = "lienSiteWeb;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
        } else {
            defaultValue = storeUrl;
        }
        websiteLink = defaultValue;

        // **********************************************************************************************************************
        matchStart = "libDevise;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
        } else {
            defaultValue = currencyDefault;
        }
        currencyLabel = defaultValue;

        // **********************************************************************************************************************
        matchStart = "devise;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
        } else {
            // currencySymbol is computed in loadPreferences before that method calls this one.
            defaultValue = currencySymbol;
        }
        currency = defaultValue;

        // **********************************************************************************************************************
        matchStart = "basDePage;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
        } else {
            defaultValue = footerDefault;
        }
        footer = defaultValue;

        // **********************************************************************************************************************
        matchStart = "corpsMail;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
        } else {
            defaultValue = mailBodyDefault;
        }
        mailBody = defaultValue;

        // Désignation
        // **********************************************************************************************************************
        matchStart = "libColDesignation;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
        } else {
            defaultValue = descriptionDefault;
        }
        designationColumn = defaultValue;

        // Prix unitaire
        // **********************************************************************************************************************
        matchStart = "libColPrixUnitaire;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
        } else {
            defaultValue = unitPriceDefault;
        }
        columnPriceLabel = defaultValue;

        // Quantité
        // **********************************************************************************************************************
        matchStart = "libColQuantite;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
        } else {
            defaultValue = quantityDefault;
        }
        quantityColumn = defaultValue;

        // Unité
        // **********************************************************************************************************************
        matchStart = "libColUnite;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
        } else {
            defaultValue = unitDefault;
        }
        unitColumn = defaultValue;

        // Remise
        // **********************************************************************************************************************
        matchStart = "libColRemise;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
        } else {
            defaultValue = discountDefault;
        }
        discountColumn = defaultValue;

        // Montant
        // **********************************************************************************************************************
        matchStart = "libColMontant;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
        } else {
            defaultValue = totalLineDefault;
        }
        columnAmountLabel = defaultValue;

        // Durée de validité
        // **********************************************************************************************************************
        matchStart = "dureeValidite;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
            // The text "null" appears when buildParametres appended a null field, because
            // StringBuilder writes a null reference as "null". That text is replaced by the
            // default rather than kept.
            if (defaultValue.equals("null")) {
                defaultValue = defaultValidityDuration;
            }
        } else {
            defaultValue = defaultValidityDuration;
        }
        validityDuration = defaultValue;

        // **********************************************************************************************************************
        matchStart = "commentaires;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
        } else {
            defaultValue = commentsTemplate;
        }
        comments = defaultValue;

        // Marge du haut
        // **********************************************************************************************************************
        matchStart = "margeHaut;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
            // This is the same "null" guard as the one for validity duration, so a margin that was
            // never set reads back as "12.35".
            if (defaultValue.equals("null")) {
                defaultValue = defaultMarginTop;
            }
        } else {
            defaultValue = defaultMarginTop;
        }
        marginTop = defaultValue;

        // Marge de gauche
        // **********************************************************************************************************************
        matchStart = "margeGauche;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
            if (defaultValue.equals("null")) {
                defaultValue = defaultMarginLeft;
            }
        } else {
            defaultValue = defaultMarginLeft;
        }
        marginLeft = defaultValue;

        // Marge de droite
        // **********************************************************************************************************************
        matchStart = "margeDroite;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
            if (defaultValue.equals("null")) {
                defaultValue = defaultMarginRight;
            }
        } else {
            defaultValue = defaultMarginRight;
        }
        marginRight = defaultValue;

        // Marge du bas
        // **********************************************************************************************************************
        matchStart = "margeBas;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
            if (defaultValue.equals("null")) {
                defaultValue = defaultMarginBottom;
            }
        } else {
            defaultValue = defaultMarginBottom;
        }
        // After the four margins, every layout field is set, either from str or from its fallback.
        marginBottom = defaultValue;

        // Copie pour
        // **********************************************************************************************************************
        matchStart = "copiePour;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            defaultValue = matcher.group(1);
        } else {
            // copyForDefault comes from the mail accounts found on the device, or is "" if there
            // are none.
            defaultValue = copyForDefault;
        }
        copyFor = defaultValue;

    }

    /**
     * Writes the layout fields under the keys parseParametres reads. Parsing does not depend on
     * the order of entries, but parametresString does.
     */
    public static String buildParametres() {

        // La ligne ci-dessous contient tous les paramètres de construction de devis, séparés par µ
        StringBuilder parametres = new StringBuilder();

        parametres.append("typeTitre;").append(titleType).append("µ");

        parametres.append("libTitre1;").append(title1).append("µ");
        parametres.append("libTitre2;").append(title2).append("µ");
        parametres.append("libTitre3;").append(title3).append("µ");
        parametres.append("montreCalculsIntermediaires;").append(showIntermediateCalcs).append("µ");

        parametres.append("libDateDevis;").append(AppSettings.dateLabel).append("µ");
        parametres.append("libDateFinDevis;").append(AppSettings.endDateLabel).append("µ");
        parametres.append("libNumero;").append(AppSettings.numberLabel).append("µ");
        parametres.append("libObjet;").append(AppSettings.subjectLabel).append("µ");
        parametres.append("libClient;").append(AppSettings.clientLabel).append("µ");

        parametres.append("typeEntete;").append(AppSettings.headerType).append("µ");
        parametres.append("nomFichierEntete;").append(AppSettings.headerFileNameValue).append("µ");
        parametres.append("taillePage;").append(AppSettings.pageSize).append("µ");
        parametres.append("couleurFond;").append(AppSettings.backgroundColor).append("µ");
        parametres.append("nomFichierLogo;").append(AppSettings.logoFileName).append("µ");
        parametres.append("nomEntreprise;").append(AppSettings.companyName).append("µ");
        parametres.append("coordonneesEntreprise;").append(AppSettings.companyContact).append("µ");
        parametres.append("lienSiteWeb;").append(AppSettings.websiteLink).append("µ");
        parametres.append("libDevise;").append(AppSettings.currencyLabel).append("µ");
        parametres.append("devise;").append(AppSettings.currency).append("µ");
        parametres.append("basDePage;").append(AppSettings.footer).append("µ");

        parametres.append("libColDesignation;").append(AppSettings.designationColumn).append("µ");
        parametres.append("libColPrixUnitaire;").append(AppSettings.columnPriceLabel).append("µ");
        parametres.append("libColQuantite;").append(AppSettings.quantityColumn).append("µ");
        parametres.append("libColUnite;").append(AppSettings.unitColumn).append("µ");
        parametres.append("libColRemise;").append(AppSettings.discountColumn).append("µ");
        parametres.append("libColMontant;").append(AppSettings.columnAmountLabel).append("µ");

        parametres.append("commentaires;").append(AppSettings.comments).append("µ");

        parametres.append("margeHaut;").append(AppSettings.marginTop).append("µ");
        parametres.append("margeGauche;").append(AppSettings.marginLeft).append("µ");
        parametres.append("margeDroite;").append(AppSettings.marginRight).append("µ");
        parametres.append("margeBas;").append(AppSettings.marginBottom).append("µ");
        // This snapshot is taken before the validity duration, copy-for and mail body entries are
        // added, so parametresString holds every entry except those three. parametresDevis, set
        // below, holds them all.
        AppSettings.parametresString = parametres.toString();

        parametres.append("dureeValidite;").append(AppSettings.validityDuration).append("µ");
        parametres.append("copiePour;").append(AppSettings.copyFor).append("µ");
        parametres.append("corpsMail;").append(AppSettings.mailBody).append("µ");

        // A null field is written as "null". For the validity duration and the margins,
        // parseParametres turns that text back into the defaults.
        AppSettings.parametresDevis = parametres.toString();
        return AppSettings.parametresDevis;

    }

    /**
     * Rebuilds the per-quote lists and commits variablesString under variablesDevis, which is the
     * key loadPreferences reads and passes to parseVariables.
     */
    public static void saveVariables(Context context) {

        AppSettings.buildVariables();

        // Enregistrement immédiat des nouvelles variables
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("variablesDevis", AppSettings.variablesString);
        editor.commit();
    }

    // Lecture des variables du devis
    public static void parseVariables(String str) {

        String matchStart;
        String matchEnd = "µ";
        Pattern pattern;
        Matcher matcher;

        // Unlike parseTotals and parseParametres, this method leaves a field unchanged when its
        // key is missing, so parsing an empty string changes nothing; resetDevisFields is what
        // clears the fields. For example, "numero;Q7µ" sets only quoteNumber to "Q7".
        matchStart = "dateDevis;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            quoteDate = matcher.group(1);
        }

        matchStart = "dateFinDevis;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            quoteEndDate = matcher.group(1);
        }

        matchStart = "numero;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            quoteNumber = matcher.group(1);
        }

        matchStart = "objet;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            quoteSubject = matcher.group(1);
        }

        matchStart = "idClient;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            clientId = matcher.group(1);
        }

        matchStart = "nomClient;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            clientName = matcher.group(1);
        }

        matchStart = "adressePostaleClient;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            clientAddress = matcher.group(1);
        }

        matchStart = "mailClient;";
        pattern = Pattern.compile(matchStart + "(.*?)" + matchEnd, Pattern.DOTALL);
        matcher = pattern.matcher(str);
        if (matcher.find()) {
            clientMail = matcher.group(1);
        }
    }

    /**
     * variablesDates starts as "". variablesString stays null until buildVariables or
     * loadPreferences sets it.
     */
    public static String variablesDates = "", variablesString;

    /**
     * Counterpart of parseVariables. variablesString, variablesDates and variablesWithoutDates are
     * only consistent with each other when all three are set by this method.
     */
    public static String buildVariables() {

        // Enregistrement des dates à part
        StringBuilder variables = new StringBuilder();

        // The dates go first, so the snapshot taken next is exactly the two date entries.
        variables.append("dateDevis;").append(quoteDate).append("µ");
        variables.append("dateFinDevis;").append(quoteEndDate).append("µ");
        // toString returns a separate String, so the entries appended afterwards do not change
        // this snapshot.
        variablesDates = variables.toString();
        variables.append("numero;").append(quoteNumber).append("µ");
        variables.append("objet;").append(quoteSubject).append("µ");
        variables.append("idClient;").append(clientId).append("µ");
        variables.append("nomClient;").append(clientName).append("µ");
        variables.append("adressePostaleClient;").append(clientAddress).append("µ");
        variables.append("mailClient;").append(clientMail).append("µ");

        AppSettings.variablesString = variables.toString();
        // variablesDates holds only the two date entries, so this cut keeps everything from
        // "numero;" onward. Example: with quoteDate "a" and quoteEndDate "b", variablesDates is
        // "dateDevis;aµdateFinDevis;bµ", which is 27 characters (µ counts as one char), so the cut
        // starts at index 27. The two date appends must stay first for this to hold.
        variablesWithoutDates = variables.substring(variablesDates.length(), variablesString.length());
        return variablesString;

    }

    /**
     * buildParametres sets parametresString and buildVariables sets variablesWithoutDates. Both
     * stay null until those methods run.
     */
    public static String parametresString, variablesWithoutDates;

    // Préférences générales **********************************************************************************************************************************************************
    // ********************************************************************************************************************************************************************************
    public void loadPreferences() {

        // **********************************************************************************************************************
        rightToLeft = appContext.getResources().getBoolean(R.bool.is_right_to_left);
        // Everything below relies on the static appContext. The order of steps matters. The
        // localized defaults come first, then taxType, currencySymbol and copyForDefault.
        // parseTotals, parseParametres and parseVariables run only after all of these, because
        // they fall back to those values for missing keys. The title is upper-cased using the
        // default locale's rules.
        overallTotalTitle = appContext.getResources().getString(R.string.overallTotal_title).toUpperCase(Locale.getDefault());
        totalNoDiscountNoTaxDefault = appContext.getResources().getString(R.string.totalSansRemiseSansTva_prefs);
        totalNoDiscountWithTaxDefault = appContext.getResources().getString(R.string.totalSansRemiseAvecTva_prefs);
        discountAmountDefault = appContext.getResources().getString(R.string.mtRem_prefs);
        discountPercentDefault = appContext.getResources().getString(R.string.pourcenRemise_prefs);
        totalBeforeDiscountDefault = appContext.getResources().getString(R.string.totalAvantRemiseSansTva_prefs);
        totalBeforeDiscountWithTaxDefault = appContext.getResources().getString(R.string.totalAvantRemiseAvecTva_prefs);
        totalAfterDiscountDefault = appContext.getResources().getString(R.string.totalApresRemiseSansTva_prefs);
        totalAfterDiscountWithTaxDefault = appContext.getResources().getString(R.string.totalApresRemiseAvecTva_prefs);
        totalWithTaxDefault = appContext.getResources().getString(R.string.ttc_prefs);
        paidDefault = appContext.getResources().getString(R.string.dejaPaye_prefs);
        amountDueDefault = appContext.getResources().getString(R.string.mtDu_prefs);
        exactCopyLabelDefault = appContext.getResources().getString(R.string.exactCopy_prefs);
        estimateLabelDefault = appContext.getResources().getString(R.string.estimate_prefs);
        quoteLabelDefault = appContext.getResources().getString(R.string.quote_prefs);
        dateDefault = appContext.getResources().getString(R.string.date_prefs);
        validUntilLabelDefault = appContext.getResources().getString(R.string.availableUntil_prefs);
        numberDefault = appContext.getResources().getString(R.string.number_prefs);
        subjectDefault = appContext.getResources().getString(R.string.subject_prefs);
        clientDefault = appContext.getResources().getString(R.string.customer_prefs);
        searchDefault = appContext.getResources().getString(R.string.search_prefs) + "…";

        companyNameDefault = appContext.getResources().getString(R.string.name_prefs);
        // One FileManager instance reads the three multi-line defaults from raw resources. The
        // same instance later imports the initial data when the system language changes.
        FileManager fileManager = new FileManager(appContext);
        companyContactDefault = fileManager.readRawResource(R.raw.string_coordonneesentreprise);
        currencyDefault = appContext.getResources().getString(R.string.currency_prefs);
        footerDefault = fileManager.readRawResource(R.raw.string_basdepage);
        // The mail body default is three localized sentences, each ending with a period. The first
        // two are each followed by a blank line.
        mailBodyDefault = appContext.getResources().getString(R.string.ifAccept_paramDevis) + ".\n\n" + appContext.getResources().getString(R.string.yourName_paramDevis) + ".\n\n";
        mailBodyDefault += appContext.getResources().getString(R.string.sincerely_paramDevis) + ".";

        descriptionDefault = appContext.getResources().getString(R.string.description_prefs);
        unitPriceDefault = appContext.getResources().getString(R.string.unitPrice_prefs);
        quantityDefault = appContext.getResources().getString(R.string.quantity_prefs);
        unitDefault = appContext.getResources().getString(R.string.unit_prefs);
        discountDefault = appContext.getResources().getString(R.string.discount_prefs);
        totalLineDefault = appContext.getResources().getString(R.string.totalLine_prefs);

        commentsTemplate = fileManager.readRawResource(R.raw.string_commentaires);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = sharedPref.edit();

        try {

            // Symbole de la devise par défaut, en tenant compte de la distinction entre GB et UK
            Locale deviceLocale;

            // A default country of "UK" is rewritten to "GB" with the same language, because
            // Currency.getInstance expects an ISO country code. Every other locale is used
            // unchanged. Currency.getInstance throws IllegalArgumentException for a locale without
            // a supported country, such as a language-only locale, and that exception ends up in
            // the catch block below.
            if (Locale.getDefault().getCountry().equals("UK")) {
                deviceLocale = new Locale(Locale.getDefault().getLanguage(), "GB");
            } else {
                deviceLocale = Locale.getDefault();
            }
            Currency deviceCurrency = Currency.getInstance(deviceLocale);

            // For example, a locale whose currency code is EUR gives the symbol followed by "
            // (EUR)". The symbol itself is displayed according to the default locale.
            currencySymbol = deviceCurrency.getSymbol() + " (" + deviceCurrency.getCurrencyCode() + ")";

            // Type de taxe à afficher : TVA pour l'euro, taxe sinon
            if (currencySymbol.contains("(EUR)")) {
                // This check relies on the exact "(EUR)" suffix built just above, so changing that
                // format would change which tax label is chosen.
                taxType = appContext.getResources().getString(R.string.tva_prefs);
            } else {
                taxType = appContext.getResources().getString(R.string.taxe_prefs);
            }

        } catch (Exception error) {
            // Any failure leaves "???" as the currency fallback and selects the generic tax label.
            currencySymbol = "???";
            taxType = appContext.getResources().getString(R.string.taxe_prefs);
        }

        copyForDefault = DeviceInfo.mailAccounts(appContext);
        if (copyForDefault == null) {
            copyForDefault = "";
        }
        // copyFor starts equal to the default here. The later parseParametres call replaces it
        // when a copiePour entry is stored.
        copyFor = copyForDefault;

        // Liste des achats effectués
        inAppPurchasesList = sharedPref.getString("achatsInApp", "");

        // These option flags all default to false when the key has never been written.
        undoWithVolume = sharedPref.getBoolean("undoWithVolume", false);
        askConfirmation = sharedPref.getBoolean("demanderConfirmation", false);
        saveBeforeRestore = sharedPref.getBoolean("sauvegarderAvantRestore", false);
        removeAllFiles = sharedPref.getBoolean("removeAllFiles", false);

        // These keys hold the restorable calculation state. They default to "" or 0, which means
        // nothing is saved.
        savedFormulas = sharedPref.getString("savedFormules", "");
        savedUndoCalcList = sharedPref.getString("savedUndolisteCalculs", "");
        savedCalcId = sharedPref.getInt("savedIdCalcul", 0);
        savedCalcTitle = sharedPref.getString("savedTitreCalcul", "");
        savedCalcPrefs = sharedPref.getString("savedPrefsCalcul", "");

        savedString5 = sharedPref.getString("savedStr5", "");
        savedString4 = sharedPref.getString("savedStr4", "");

        savedPreferencesInProgress = sharedPref.getBoolean("savedPreferencesEnCours", false);
        savedMd5NoDatesBefore = sharedPref.getString("savedMd5ToutSansDatesDevisAvant", "");
        savedMd5AllBefore = sharedPref.getString("savedMd5ToutAvant", "");
        savedMd5VariablesBefore = sharedPref.getString("savedMd5VariablesDevisAvant", "");
        savedMd5DatesBefore = sharedPref.getString("savedMd5DatesDevisAvant", "");
        savedNewCalc = sharedPref.getBoolean("savedNouveauCalcul", false);
        savedLineNumber = sharedPref.getInt("savedNumLigDo", 0);
        savedUndoActive = sharedPref.getBoolean("savedUndoActif", false);
        savedRedoActive = sharedPref.getBoolean("savedRedoActif", false);
        savedSelectedLine = sharedPref.getInt("savedLigSel", 0);
        savedCalcPrefs = sharedPref.getString("savedPrefsCalcul", "");
        savedKeypadVisible = sharedPref.getInt("savedClavierVisible", 0);
        savedFormulaListPos = sharedPref.getInt("savedPosDsListFormule", 0);

        vibrate = sharedPref.getBoolean("vibrePref", false);
        soundEnabled = sharedPref.getBoolean("bruitPref", false);
        keepScreenOn = sharedPref.getBoolean("keepScreenOn", false);
        copyToClipboard = sharedPref.getBoolean("copyToClip", false);
        listRightAligned = sharedPref.getBoolean("listRightPref", false);
        numberFormat = sharedPref.getString("formatNombre", "");
        localLanguage = sharedPref.getString("langageLocal", "");
        systemLanguage = sharedPref.getString("langageSystem", "");
        // vfeEnabled is read from the key "vfe", with false as the default.
        vfeEnabled = sharedPref.getBoolean("vfe", false);

        // The currency strings default to "", and this method does not parse them.
        currencyList = sharedPref.getString("stringCurrencies", "");
        defaultCurrency = sharedPref.getString("defaultCurrency", "");
        currencyVersion = sharedPref.getString("versionCurrency", "");
        currencyUpdateTime = sharedPref.getString("timeMajCurrencies", "");

        previousVersion = sharedPref.getInt("verPrecedente", 0);

        // startTheme defaults to 1, so a fresh install takes the light palette.
        startTheme = sharedPref.getInt("themeDebut", 1);

        // Couleurs selon le thème
        if (startTheme == 0) {
            // Theme 0 gets the dark palette, and every other value takes the else branch.
            themeAccentColor = appContext.getResources().getColor(R.color.DarkSlateBlue);
            themeSurfaceColor = appContext.getResources().getColor(R.color.DarkSlateGray);
            themeBackground = new ColorDrawable(appContext.getResources().getColor(R.color.DarkSlateGray));
            colorBlack = appContext.getResources().getColor(R.color.Black);
            colorWhite = appContext.getResources().getColor(R.color.White);
            colorLightGrey = appContext.getResources().getColor(R.color.LightGrey);

            colorLime = appContext.getResources().getColor(R.color.Lime);
            colorWhiteAlt = appContext.getResources().getColor(R.color.White);
            colorRed = appContext.getResources().getColor(R.color.OrangeRed);
            colorMagenta = appContext.getResources().getColor(R.color.Magenta);
            colorYellow = appContext.getResources().getColor(R.color.Yellow);
            colorOrange = appContext.getResources().getColor(R.color.Orange);
            colorDodgerBlue = appContext.getResources().getColor(R.color.Turquoise);
        } else {
            themeAccentColor = appContext.getResources().getColor(R.color.LightBlue);
            themeSurfaceColor = appContext.getResources().getColor(R.color.LightGrey);
            themeBackground = new ColorDrawable(appContext.getResources().getColor(R.color.LightGrey));
            // In the light palette the roles swap. colorBlack holds white, while colorWhite and
            // colorWhiteAlt hold black, so code that draws with colorWhite stays readable on the
            // light background.
            colorBlack = appContext.getResources().getColor(R.color.White);
            colorWhite = appContext.getResources().getColor(R.color.Black);
            colorLightGrey = appContext.getResources().getColor(R.color.Gray);

            colorLime = appContext.getResources().getColor(R.color.DarkGreen);
            colorWhiteAlt = appContext.getResources().getColor(R.color.Black);
            colorRed = appContext.getResources().getColor(R.color.Crimson);
            colorMagenta = appContext.getResources().getColor(R.color.Magenta);

            colorYellow = appContext.getResources().getColor(R.color.Black);
            colorYellow = appContext.getResources().getColor(R.color.DarkViolet);

            colorOrange = appContext.getResources().getColor(R.color.DarkOrange);
            colorDodgerBlue = appContext.getResources().getColor(R.color.DodgerBlue);

        }

        // reportUsageCount defaults to 1, while the other usage counters default to 0.
        reportUsageCount = sharedPref.getInt("utilisationsNbReports", 1);

        runDirect = sharedPref.getBoolean("runDirect", false);

        fullVersionInstalled = sharedPref.getBoolean("gvcFullInstalled", false);

        // viewMode is read from the key "viende" with 0 as the default, as stored.
        AppSettings.viewMode = sharedPref.getInt("viende", 0);

        usageCount = sharedPref.getInt("utilisationsCount", 0);

        usageLastDay = sharedPref.getInt("utilisationsLastDay", 0);

        // The timestamp is read with getLong and defaults to 0 when no network event was ever
        // stored.
        lastNetworkEventTime = sharedPref.getLong("derEnvoiEventReseau", 0);
        lastNetworkState = sharedPref.getString("derEtatReseau", "");

        // decimalPref defaults to ".00", meaning two decimals. A stored "0.0" is rewritten to
        // ".00" and committed at once, so the conversion happens only once.
        decimalPref = sharedPref.getString("nbDecPref", ".00");
        if (decimalPref.equals("0.0")) {
            decimalPref = ".00";
            editor.putString("nbDecPref", decimalPref);
            editor.commit();
        }

        // The zoom level is stored as a string and parsed here. A stored value that is not an
        // integer makes Integer.valueOf throw NumberFormatException.
        zoomLevel = Integer.valueOf(sharedPref.getString("zoomLevel", "0"));


        // Options d'affichage
        showOverallTotal = sharedPref.getBoolean("overAllTotal", true);
        // Each stored list is loaded and parsed right away. A missing key gives "", which makes
        // parseTotals and parseParametres use every default and leaves the per-quote variables as
        // they were.
        autoEntryLabels = sharedPref.getString("libelleSaisieAuto", "");
        parseTotals(autoEntryLabels);

        // entryOrder defaults to true when the key is absent.
        entryOrder = sharedPref.getBoolean("ordreSaisie", true);

        // Paramètres de devis préremplis
        parametresDevis = sharedPref.getString("parametresDevis", "");
        // This call needs currencySymbol, taxType and the label defaults set above, because they
        // are its fallbacks.
        parseParametres(parametresDevis);
        variablesString = sharedPref.getString("variablesDevis", "");
        parseVariables(variablesString);

        // Format du nombre choisi par l'utilisateur : séparateur de milliers puis séparateur décimal
        if (AppSettings.numberFormat.length() != 0) {
            // A non-empty numberFormat needs at least two characters, or charAt(1) throws. For
            // example, ".," gives a dot for grouping and a comma for decimals, and " ," gives a
            // space for grouping.
            groupingSeparator = numberFormat.substring(0, 1);
            AppSettings.groupingChar = numberFormat.charAt(0);
            decimalSeparator = numberFormat.substring(1, 2);
            AppSettings.decimalChar = numberFormat.charAt(1);
        } else {
            // Format du nombre selon les préférences du système
            DecimalFormatSymbols systemSymbols = new DecimalFormatSymbols();
            // With no user choice, both separators come from the default locale.
            decimalSeparator = String.valueOf(systemSymbols.getDecimalSeparator());
            groupingSeparator = String.valueOf(systemSymbols.getGroupingSeparator());
            AppSettings.decimalChar = systemSymbols.getDecimalSeparator();
            AppSettings.groupingChar = systemSymbols.getGroupingSeparator();
        }

        // *******************************************************************************************************************
        // Opérations effectuées au changement de langue du système
        // *******************************************************************************************************************

        if (systemLanguage.equals("") | (!systemLanguage.equals("") & !systemLanguage.equals(Locale.getDefault().toString()))) {

            // Maj des préférences pour que la comparaison se fasse à l'avenir avec les bonnes valeurs
            localLanguage = Locale.getDefault().toString();
            // This block runs on first launch, when no system language is stored yet, or when the
            // stored one differs from the current default locale string (for example, stored
            // "fr_FR" while the device is now "en_US"). Both language keys are then set to the
            // current locale, so the next launch skips the block.
            systemLanguage = localLanguage;
            editor.putString("langageLocal", systemLanguage);
            editor.putString("langageSystem", systemLanguage);
            editor.commit();

            // The initial-data raw resource is imported with 0 as the second argument. An
            // IOException is only printed, and loading continues with the settings already read.
            String importInit = fileManager.readRawResource(R.raw.import_init);
            try {
                fileManager.importData(importInit, 0);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A plain space used as the grouping separator becomes the non-breaking U+00A0 in both
        // symbol sets, which keeps a formatted number from breaking across lines. groupingChar
        // itself stays a plain space.
        if (groupingSeparator.equals(" ")) {
            symbolsUs.setGroupingSeparator('\u00A0');
            defaultSymbols.setGroupingSeparator('\u00A0');
        } else {
            symbolsUs.setGroupingSeparator(groupingChar);
            defaultSymbols.setGroupingSeparator(groupingChar);
        }

        // The decimal character is applied to both symbol sets, so both formats print the same
        // decimal separator.
        symbolsUs.setDecimalSeparator(decimalChar);
        defaultSymbols.setDecimalSeparator(decimalChar);

        // decimalFormat starts from the US number format and then receives the adjusted symbols,
        // so only its pattern comes from the US locale. The instanceof check guards the cast.
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        if (nf instanceof DecimalFormat) {
            decimalFormat = (DecimalFormat) nf;
            decimalFormat.setDecimalSeparatorAlwaysShown(true);
            // For example, ".00" gives a minimum of 2 fraction digits. Setting a minimum above the
            // current maximum raises the maximum as well, so ".0000" still shows four decimals.
            decimalFormat.setMinimumFractionDigits(decimalPref.length() - 1);
            decimalFormat.setDecimalFormatSymbols(symbolsUs);
        }

        if (rightToLeft) {
            // Right-to-left layouts get an explicit negative subpattern with the minus sign after
            // the number, so -3 with ".00" formats as "3.00-" (using the chosen separators).
            // Otherwise the usual leading minus is used. Because decimalPref is pasted into the
            // pattern, its text must be valid pattern syntax.
            integerFormat = new DecimalFormat("#,##0" + decimalPref + ";#,##0" + decimalPref + "-", defaultSymbols);
        } else {
            integerFormat = new DecimalFormat("#,##0" + decimalPref, defaultSymbols);
        }
        // With this flag off, the separator is printed only when there are fraction digits to
        // print. With ".00", the two minimum digits keep it visible, so 1234.5 formats as
        // "1,234.50", or as "1 234,50" with the " ," format.
        decimalFormat.setDecimalSeparatorAlwaysShown(false);
        integerFormat.setDecimalSeparatorAlwaysShown(false);

        if (decimalPref.length() > 1) {
            // Cut from a 13-zero string, so at most 13 decimals are supported. For example, ".00"
            // gives "0", then the separator, then "00", such as "0,00". A decimalPref of one
            // character gives just "0".
            decimalZeros = "0" + decimalSeparator + "0000000000000".substring(0, decimalPref.length() - 1);
        } else {
            decimalZeros = "0";
        }
    }

    /**
     * Appends the entry followed by ';' unless the list already contains it. For example, an empty
     * list plus "no_ads" becomes "no_ads;". The check is a substring search over the whole list,
     * and only the in-memory field changes.
     */
    public void addPurchase(String achatListe) {
        if (!inAppPurchasesList.contains(achatListe)) {
            inAppPurchasesList = inAppPurchasesList + achatListe + ";";
        }
    }

    /**
     * Sets maxCount to 100, then records "no_ads" when a particular companion package is
     * installed. The resulting list is only logged here and is not committed to preferences.
     */
    public void checkPurchases() {

        maxCount = 100;

        if (isPackageInstalled("com.melsatro.givingchange", appContext)) {
            addPurchase("no_ads");
        }

        Log.w("ACHATS", "Achats effectués 0 :" + inAppPurchasesList);
    }
}
