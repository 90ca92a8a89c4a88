/*
 * Starting screen. It loads preferences, seeds the currency list and binds billing, then lists
 * every saved calculation, newest first, behind a fixed 'new_calc1' entry. The search field
 * filters the list live. A row opens in Calc through startActivityForResult and receives that
 * entry's index in the static calculs list. When Calc returns, the list is rebuilt from the
 * provider, or the activity finishes if the result code is 99. A per-row menu also exports to .xls
 * and deletes.
 */
package com.melsatro.calc1.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.melsatro.calc1.free.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Ecran de démarrage : liste des calculs enregistrés
 */
public class Debut extends Activity {

	/**
	 * Public and static; loadCalculs replaces it with a new list each time, so a reference held
	 * from before a reload still sees the old entries.
	 */
	public static List<Calculus> calculs = new ArrayList<Calculus>(); // Calculs chargés, "new_calc1" en tête
	private CalculusListAdapter adapter;
	private ListView listView;
	private EditText searchField;

	public static String getVersionName(Context context) {
		try {
			// Returns the versionName of the installed package; the empty string only when the
			// package lookup fails.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * Sauvegarde de tous les calculs dans AppSettings.backupDirectory, au format "calc1-v1" lu par
	 * ImportCalculs. mode : 0 après une copie auto, -1 avant un enregistrement ; label nomme le fichier.
	 */
	public static void backupDatabase(Context context, int mode, String label) {
		// Layout: the 'calc1-v1' tag, then for each row a tab before each of the 16 values and a
		// tab plus 'µ' after the row. From the second row on, that row's _id is written just
		// before its first tab.
		StringBuilder content = new StringBuilder("calc1-v1");
		// No selection on the collection URI, so every saved calculation is written, the one
		// modified last first.
		Cursor cursor = context.getContentResolver().query(CalculsColumns.CONTENT_URI, null, null, null, "date_mod DESC");
		String[] columns = {"titre", "formules", "date_cre", "date_mod", "last_ligne", "last_type", "first_ligne", "first_type",
				"checked", "str1", "str2", "str3", "str4", "str5", "date1", "date2"};
		boolean first = true;
		while (cursor.moveToNext()) {
			if (!first) {
				content.append(cursor.getInt(cursor.getColumnIndex("_id")));
			}
			first = false;
			for (String column : columns) {
				String value = cursor.getString(cursor.getColumnIndex(column));
				// Les sauts de ligne sont codés "antislashn" (la lecture les supprime)
				content.append("\t").append(value == null ? "" : value.replace("\n", "antislashn"));
			}
			content.append("\t\u00b5");
		}
		cursor.close();
		// Name is the local time in a sortable yyyy-MM-dd HH-mm-ss form plus the label, with
		// file-name-reserved characters turned into spaces and newlines into ' - '; e.g. the label
		// 'a/b\nc' ends as 'a b - c'.
		String name = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss ", Locale.US).format(new Date())
				+ label.replaceAll("[.\\\\/:*?\"`<>|]", " ").replaceAll("\n", " - ");
		name = new FileManager(context).uniqueFileName(AppSettings.backupDirectory, name, ".calc1");
		try {
			OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(AppSettings.backupDirectory + name + ".calc1"), "UTF-8");
			writer.write(content.toString());
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Préférences (et import de R.raw.import_init au changement de langue)
		new AppSettings(getApplicationContext()).loadPreferences();
		// Runs on every launch but writes only when the resource version differs from the stored
		// one.
		seedCurrencies();
		InAppBilling.getInstance().setActivity(this);
		InAppBilling.getInstance().bindBillingService();

		setContentView(R.layout.debut);
		// AppSettings colours are read after loadPreferences above has set them.
		findViewById(R.id.la_debut).setBackgroundColor(AppSettings.colorBlack);
		listView = (ListView) findViewById(R.id.lv_calculs);
		searchField = (EditText) findViewById(R.id.et_search);
		searchField.setHint(AppSettings.searchDefault);
		searchField.setTextColor(AppSettings.colorWhite);
		searchField.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// The adapter is set by loadCalculs below, before any text can be typed.
				adapter.getFilter().filter(s);
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taken from the adapter, not from calculs, because filtering changes which entry
				// sits at each position.
				openCalcul((Calculus) adapter.getItem(position));
			}
		});
		loadCalculs();
		// "Lancement direct" (option payante) : un démarrage neuf ouvre tout de suite un nouveau calcul
		if (savedInstanceState == null && AppSettings.runDirect && (AppSettings.inAppPurchasesList.contains("edit_calculus")
				| AppSettings.isPackageInstalled("com.melsatro.givingchange", this))) {
			// Index 0 is the 'new_calc1' entry that loadCalculs puts first, so a blank calculation
			// opens. The null savedInstanceState keeps this from repeating when the activity is
			// recreated.
			openCalcul(calculs.get(0));
		}
	}

	// Liste des devises (pref "stringCurrencies") semée depuis la ressource à chaque nouvelle version
	void seedCurrencies() {
		String version = getString(R.string.currenciesVersion_debut);
		// Each name is followed by 'µ', so the resource {A, B} becomes 'AµBµ'.
		if (!AppSettings.currencyVersion.equals(version)) {
			String list = "";
			for (String currency : getResources().getStringArray(R.array.currencies_debut)) {
				list += currency + "\u00b5";
			}
			AppSettings.currencyList = list;
			AppSettings.currencyVersion = version;
			// Cours non datés : "1" (ms), plus d'un jour, les fait actualiser ; les dialogues de devises le lisent comme date
			AppSettings.currencyUpdateTime = "1";
			// The fields in memory and the saved preferences are updated together, so the next
			// launch sees the same version and skips the reseed.
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putString("stringCurrencies", list);
			editor.putString("versionCurrency", version);
			editor.putString("timeMajCurrencies", "1");
			editor.commit();
		}
	}

	// Chargement des calculs, du plus récent au plus ancien
	void loadCalculs() {
		calculs = new ArrayList<Calculus>();
		// Sentinel entry with id 0; openCalcul recognises it by its title.
		calculs.add(new Calculus(0, "new_calc1", 0, "", "", "", "", "", 0L));
		Cursor cursor = getContentResolver().query(CalculsColumns.CONTENT_URI, null, null, null, "date_mod DESC");
		while (cursor.moveToNext()) {
			calculs.add(new Calculus(cursor.getInt(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("titre")),
					cursor.getInt(cursor.getColumnIndex("checked")), cursor.getString(cursor.getColumnIndex("str5")),
					cursor.getString(cursor.getColumnIndex("first_ligne")), cursor.getString(cursor.getColumnIndex("last_ligne")),
					cursor.getString(cursor.getColumnIndex("first_type")), cursor.getString(cursor.getColumnIndex("last_type")),
					cursor.getLong(cursor.getColumnIndex("date_mod"))));
		}
		cursor.close();
		// Après un import (viewMode 2), le calcul le plus récent est surligné une fois
		if (AppSettings.viewMode == 2) {
			if (calculs.size() > 1) {
				// Index 1 because 0 is the sentinel, and with date_mod DESC it is the most
				// recently modified calculation; the size check skips an empty table.
				calculs.get(1).highlighted = true;
			}
			AppSettings.viewMode = 0;
			PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("viende", 0).commit();
		}
		// A new adapter loses the old filter, so the current search is applied again below.
		adapter = new CalculusListAdapter(this, calculs);
		listView.setAdapter(adapter);
		// La recherche en cours s'applique à la nouvelle liste
		if (searchField.getText().length() > 0) {
			adapter.getFilter().filter(searchField.getText());
		}
		refreshMenu();
	}

	void openCalcul(Calculus calcul) {
		Intent intent = new Intent(this, Calc.class);
		// Calculus does not override equals, so indexOf matches by identity and gives the entry's
		// position in calculs, or -1 for an object not taken from it.
		intent.putExtra("posDsListFormule", calculs.indexOf(calcul));
		if (calcul.title.equals("new_calc1")) {
			// A new calculation gets 'New' as formulas and id 0 without reading the database.
			intent.putExtra("Formules", "New");
			intent.putExtra("Titre", "");
			intent.putExtra("prefsCalcul", "");
			intent.putExtra("Id", 0);
			intent.putExtra("str5", "");
			intent.putExtra("str4", "");
		} else {
			// Row URI, so the provider selects by this id alone; moveToFirst expects the row to
			// still exist.
			Cursor cursor = getContentResolver().query(Uri.withAppendedPath(CalculsColumns.CONTENT_URI, String.valueOf(calcul.id)), null, null, null, null);
			cursor.moveToFirst();
			intent.putExtra("Formules", cursor.getString(cursor.getColumnIndex("formules")));
			intent.putExtra("Titre", cursor.getString(cursor.getColumnIndex("titre")));
			intent.putExtra("prefsCalcul", cursor.getString(cursor.getColumnIndex("str1")));
			intent.putExtra("Id", calcul.id);
			intent.putExtra("str5", cursor.getString(cursor.getColumnIndex("str5")));
			intent.putExtra("str4", cursor.getString(cursor.getColumnIndex("str4")));
			cursor.close();
		}
		// Request code 0; onActivityResult looks only at the result code.
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 99 : quitter depuis Calc ; RESULT_OK (enregistré), 100 (import refusé) : recharger
		if (resultCode == 99) {
			finish();
		} else {
			// Any other result, a cancelled Calc included, reloads the list from the database.
			loadCalculs();
		}
	}

	List<Calculus> checkedCalculs() {
		// Ticked entries in list order; the sentinel is created with checked 0.
		List<Calculus> checked = new ArrayList<Calculus>();
		for (Calculus calcul : calculs) {
			if (calcul.checked == 1) {
				checked.add(calcul);
			}
		}
		return checked;
	}

	public void refreshMenu() {
		invalidateOptionsMenu();
	}

	public void clearSearchFocus() {
		// Clearing focus alone leaves the soft keyboard up, so it is hidden with the field's
		// window token.
		searchField.clearFocus();
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchField.getWindowToken(), 0);
	}

	// Menu d'une ligne : ouvrir, exporter vers Excel, supprimer
	public void showContextMenu(final int position) {
		// Read through the adapter so the position matches the filtered list.
		final Calculus calcul = (Calculus) adapter.getItem(position);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		View dialogView = getLayoutInflater().inflate(R.layout.liste_dialog_as_contextual_menu, null);
		dialogBuilder.setView(dialogView);
		dialogBuilder.setTitle(calcul.title);
		dialogBuilder.setCancelable(true);
		ListView listContext = (ListView) dialogView.findViewById(R.id.listContext);
		listContext.setBackgroundColor(Color.WHITE);
		final ArrayList<Item> menuItems = new ArrayList<Item>();
		String font = "fonts/Android-Action-Bar-Icon-Pack.ttf";
		int color = getResources().getColor(R.color.DarkTurquoise);
		// Action numbers 1 to 3 are what the click switch below dispatches on.
		menuItems.add(new Item(getString(R.string.editAll_icon), getString(R.string.open_debut), 1, font, color, Color.WHITE, Color.BLACK, Color.WHITE));
		menuItems.add(new Item(getString(R.string.changeType_icon), getString(R.string.exportXls_debut), 2, font, color, Color.WHITE, Color.BLACK, Color.WHITE));
		menuItems.add(new Item(getString(R.string.delete_icon), getString(R.string.delete_alert), 3, font, Color.RED, Color.WHITE, Color.BLACK, Color.WHITE));
		listContext.setAdapter(new ContextMenuAdapter(this, menuItems));
		// Created before the listener so the click handler can dismiss it before acting.
		final AlertDialog alert = dialogBuilder.create();
		listContext.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long id) {
				alert.dismiss();
				switch (menuItems.get(itemPosition).action) {
				case 1:
					openCalcul(calcul);
					break;
				case 2:
					exportExcel(calcul);
					break;
				case 3:
					confirmDelete(calcul);
					break;
				}
			}
		});
		alert.show();
	}

	void confirmDelete(final Calculus calcul) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		alert.setTitle(R.string.delete_alert);
		alert.setIcon(android.R.drawable.ic_dialog_alert);
		alert.setMessage(calcul.title + "\n\n" + getString(R.string.areYouSure_alert));
		alert.setPositiveButton(R.string.yes_alert, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The delete removes this row only, and loadCalculs then rebuilds the list at
				// once.
				getContentResolver().delete(Uri.withAppendedPath(CalculsColumns.CONTENT_URI, String.valueOf(calcul.id)), null, null);
				loadCalculs();
			}
		});
		alert.setNegativeButton(R.string.no_alert, null);
		alert.show();
	}

	// Un fichier .xls par calcul coché (ou pour calcul si aucun n'est coché), puis partage
	void exportExcel(Calculus calcul) {
		List<Calculus> selection = checkedCalculs();
		if (selection.isEmpty()) {
			// checkedCalculs returns a new list, so adding to it leaves the ticks unchanged.
			selection.add(calcul);
		}
		ExcelExporter exporter = new ExcelExporter(this);
		// shareExports lit les noms jusqu'au premier null et jamais la dernière case
		String[] fileNames = new String[selection.size() + 1];
		try {
			for (int i = 0; i < selection.size(); i++) {
				Cursor cursor = getContentResolver().query(Uri.withAppendedPath(CalculsColumns.CONTENT_URI, String.valueOf(selection.get(i).id)), null, null, null, null);
				cursor.moveToFirst();
				exporter.resetSheet();
				// exportRows takes the raw formulas and title, and its result is the base name
				// given to exportToFile.
				String name = exporter.exportRows(cursor.getString(cursor.getColumnIndex("formules")), cursor.getString(cursor.getColumnIndex("titre")));
				cursor.close();
				fileNames[i] = exporter.exportToFile(name);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// Slots after the last written file stay null, which is the end mark shareExports reads.
		exporter.shareExports(fileNames, "");
	}
}
