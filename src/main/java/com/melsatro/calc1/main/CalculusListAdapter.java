package com.melsatro.calc1.main;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.format.DateUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsatro.calc1.free.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Adapter for the saved calculations list. The static list is replaced by published filter
 * results, so positions in getView, getItem and the click listeners refer to the filtered list.
 */
public class CalculusListAdapter extends BaseAdapter implements Filterable {
	public static List<Calculus> calculus; // Liste des calculs
	private List<Calculus> allCalculus; // Liste complète, source de chaque filtre
	private LayoutInflater inflater;
	private Context context;
	private String memoryMode;

	public CalculusListAdapter(Context context, List<Calculus> list) {
		this.context = context;
		CalculusListAdapter.calculus = list;
		allCalculus = list;
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {

		return calculus.size();
	}// end getCount

	@Override
	public Filter getFilter() {
		return new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// This replaces the shared static list. Each filter starts again from the full list.
				calculus = (List<Calculus>) results.values; // Valeurs de filtre
				notifyDataSetChanged(); // Notifier les dernières données au CalculusListAdapter pour qu'il puisse rafraîchir l'écran
				((Debut) context).refreshMenu();

			}// end publishResults

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults results = new FilterResults();
				List<Calculus> FilteredArrList = new ArrayList<Calculus>();

				if ((constraint == null) | (constraint.length() == 0)) {
					// Aucune critère de filtre trouvé
					// Définissez le filtre Valeurs de notre liste originale
					results.values = allCalculus;
					results.count = allCalculus.size();
				} else {

					int imin = 0;
					// The "new_calc1" row is the entry that starts a new calculation. It is left
					// out of search results.
					if (allCalculus.get(0).title.equals("new_calc1")) { // pour ignorer le premier élément (celui qui déclenche nouveau calcul)
						imin = 1;
					}

					// Regex special characters are escaped and spaces become wildcards. For
					// example, "a+b c" gives ".*a\+b.*c.*": the words must appear in this order,
					// anywhere in the title.
					String searchSTR = ".*" + Pattern.compile("([-+&\\|!\\(\\){}\\[\\]\\^\"\\~\\*\\?:\\\\])").matcher(constraint.toString().toLowerCase(Locale.US)).replaceAll("\\\\$1").replace(" ", ".*") + ".*";// échappement des caractères spéciaux, les espaces deviennent des jokers
					for (int i = imin; i < allCalculus.size(); i++) {
						Calculus data = allCalculus.get(i);
						// Line breaks are removed because "." does not match them by default.
						// Without this, a two-line title could never fully match.
						if (data.title.toLowerCase(Locale.US).replace("\n", "").matches(searchSTR)) {
							FilteredArrList.add(data);
						}
					}

					results.values = FilteredArrList;
					results.count = FilteredArrList.size();
				}
				return results;
			}// end performFiltering

		};




	}// end getFilter

	@Override
	public Object getItem(int position) {
		try {
			return calculus.get(position);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}// end getItem

	@Override
	public long getItemId(int position) {
		return position;
	}// end getItemId

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		LinearLayout ligne;

		if (convertView == null) {
			ligne = (LinearLayout) inflater.inflate(R.layout.lignedb, parent, false);
		} else {
			ligne = (LinearLayout) convertView;
		}

		ImageView check = (ImageView) ligne.findViewById(R.id.imageCheck);
		// Views are recycled, so the listener is set again on every bind for the current position.
		// The tap toggles checked between 0 and 1, refreshes the list and saves the value to the
		// content provider.
		check.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final ContentValues valeurs = new ContentValues();  // Pour enregistrer le changement de valeur check

				if (calculus.get(position).checked == 0) {
					calculus.get(position).checked = 1;
				} else {
					calculus.get(position).checked = 0;
				}

				valeurs.put("checked", calculus.get(position).checked); // Mise à jour de la valeur check correspondant à la ligne sélectionnée
				notifyDataSetChanged();
				((Debut) context).clearSearchFocus();
				((Debut) context).refreshMenu();

				// The row id is appended to the URI and is also passed as the selection string.
				context.getContentResolver().update(Uri.withAppendedPath(CalculsColumns.CONTENT_URI, String.valueOf(calculus.get(position).id)), valeurs, String.valueOf(calculus.get(position).id), null);
			}
		});

		// Keeps the position given at bind time, so the menu opens for the row that was tapped.
		class OnMenuClickListener implements OnClickListener {

		    int menuPosition;

		    OnMenuClickListener(int position) {
		        menuPosition = position;
		    }

			@Override
			public void onClick(View v) {
				((Debut) context).showContextMenu(menuPosition);
					}
		}

		TextView menuButton= (TextView) ligne.findViewById(R.id.tv_menu);
		menuButton.setOnClickListener(new OnMenuClickListener(position));


		LinearLayout surligne = (LinearLayout)ligne.findViewById(R.id.la_ligne);
		LinearLayout linearLayout = (LinearLayout) ligne.findViewById(R.id.tv_lignedb);
		TextView tvTitre = (TextView) ligne.findViewById(R.id.tv_Titre);
		TextView tvDateMod = (TextView) ligne.findViewById(R.id.tv_DateMod);
		TextView tvFirstLine = (TextView) ligne.findViewById(R.id.tv_FirstLigne); // Première ligne de calcul
		TextView tvTotal = (TextView) ligne.findViewById(R.id.tv_LastLigne); // Dernière ligne de calcul

		// Barrer les calculs importés si l'utilisateur ne dispose pas des achats nécessaires
		if (calculus.get(position).type.equals("Import") & (!AppSettings.inAppPurchasesList.contains("edit_calculus")) & (!AppSettings.inAppPurchasesList.contains("export_excel"))) {
			tvTitre.setPaintFlags(tvTitre.getPaintFlags() |  Paint.STRIKE_THRU_TEXT_FLAG); // Barre les chiffres
			tvDateMod.setPaintFlags(tvDateMod.getPaintFlags() |  Paint.STRIKE_THRU_TEXT_FLAG); // Barre les chiffres
			tvFirstLine.setPaintFlags(tvFirstLine.getPaintFlags() |  Paint.STRIKE_THRU_TEXT_FLAG); // Barre les chiffres
			tvTotal.setPaintFlags(tvTotal.getPaintFlags() |  Paint.STRIKE_THRU_TEXT_FLAG); // Barre les chiffres
		} else {
			// A recycled view may still carry the strike flag from another row, so the flag is
			// cleared explicitly.
			tvTitre.setPaintFlags(tvTitre.getPaintFlags() &  (~ Paint.STRIKE_THRU_TEXT_FLAG)); // Annule le barré
			tvDateMod.setPaintFlags(tvDateMod.getPaintFlags() &  (~ Paint.STRIKE_THRU_TEXT_FLAG)); // Annule le barré
			tvFirstLine.setPaintFlags(tvFirstLine.getPaintFlags() &  (~ Paint.STRIKE_THRU_TEXT_FLAG)); // Annule le barré
			tvTotal.setPaintFlags(tvTotal.getPaintFlags() &  (~ Paint.STRIKE_THRU_TEXT_FLAG)); // Annule le barré
		}

		menuButton.setText(context.getResources().getString(R.string.menu_in_list));
		menuButton.setTypeface(FontLoader.load(context,"fonts/fontawesome-webfont.ttf"));

		// Every style is reset here because convertView may come from the "new_calc1" row or from
		// another styled row.
		check.setVisibility(View.GONE);
		tvTitre.setBackgroundColor(Color.TRANSPARENT);
		tvDateMod.setBackgroundColor(Color.TRANSPARENT);
		tvFirstLine.setBackgroundColor(Color.TRANSPARENT);
		tvTotal.setBackgroundColor(Color.TRANSPARENT);
		tvTitre.setTextColor(AppSettings.colorLime);
		tvTitre.setPadding(0, 0, 0, 0);

		if (AppSettings.rightToLeft)
				  tvTitre.setGravity(Gravity.RIGHT);
		      else
				  tvTitre.setGravity(Gravity.LEFT);



		tvDateMod.setVisibility(View.VISIBLE);
		tvTotal.setVisibility(View.VISIBLE);
		tvFirstLine.setVisibility(View.VISIBLE);

		tvTitre.setText(calculus.get(position).title); // Titre

		//////////////// Dans le titre, tout ce qui est après le premier saut de ligne s'affiche en petit, ce qui précède en gras (pour les réf n° de pièce, etc.)
		if (tvTitre.getText().toString().indexOf("\n") > 0 ) {
			tvTitre.setTypeface(null, Typeface.NORMAL);  // Police d'origine (non gras)
			tvTitre.setText(tvTitre.getText(), TextView.BufferType.SPANNABLE);
			Spannable titreSpannable = (Spannable) tvTitre.getText();
			titreSpannable.setSpan(new RelativeSizeSpan(0.8f), tvTitre.getText().toString().indexOf("\n"), tvTitre.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			titreSpannable.setSpan(new StyleSpan(Typeface.BOLD), 0, tvTitre.getText().toString().indexOf("\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvTitre.setText(titreSpannable);
		} else {
			tvTitre.setTypeface(null, Typeface.BOLD); 
			tvTitre.setText(tvTitre.getText(), TextView.BufferType.SPANNABLE);
			Spannable titreSpannable = (Spannable) tvTitre.getText();
			titreSpannable.setSpan(new StyleSpan(Typeface.BOLD), 0, tvTitre.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvTitre.setText(titreSpannable);
		}
		

		
		///////////////// Première ligne:

		memoryMode = (calculus.get(position).memoryLabel); // Affichage des mémoires.
		// The first line and the total are shown only for types "", "Ne pas effacer: Tip
		// calculation" and "Import"; other types show empty text. Stored text uses "." and
		// non-breaking spaces, which are swapped for the user's decimal and grouping separators.
		String firstLine = (((calculus.get(position).type.equals("")) | (calculus.get(position).type.equals("Ne pas effacer: Tip calculation")) | (calculus.get(position).type.equals("Import"))) ? calculus.get(position).firstLine : "").replace(".", AppSettings.decimalSeparator).replace("\u00A0", AppSettings.groupingSeparator);

		tvFirstLine.setText(firstLine);
		tvFirstLine.setTextColor(AppSettings.colorWhite);

		////////Dernière ligne:
		String total = (((calculus.get(position).type.equals("")) |  (calculus.get(position).type.equals("Ne pas effacer: Tip calculation"))  | (calculus.get(position).type.equals("Import"))) ? calculus.get(position).lastLine : "");
		// From here memoryMode holds memoryCode, which selects the total's colour below.
		memoryMode = (calculus.get(position).memoryCode); // Choix de la couleur du texte pour les mémoires.

		// Tester si le prix ne dépasse pas une certaine valeur
		String totalTST = total.replace("\u00A0", ""); // Créer une version nettoyée
		if (!total.equals("")) {
		try {
				BigDecimal testPrice = new BigDecimal(totalTST);
				if (testPrice.abs().compareTo(AppSettings.maxAmount)  >= 0) {
					total = "N/A";
				} else {
					total = total.replace(".", AppSettings.decimalSeparator); // Remplacer le point décimal pour afficher
					total = total.replace("\u00A0", AppSettings.groupingSeparator);
				}
			} catch (Exception e) {

			}
		}
		/////////////// Fin du test
		
		tvTotal.setText(total);

		// Colour by memory code: MT yellow, MP orange, TT magenta, M- red, M+ alternate white, "="
		// dodger blue.
		if (memoryMode.equals("MT")) {
			tvTotal.setTextColor(AppSettings.colorYellow);
	    } else {
			if (calculus.get(position).memoryCode.equals("MP")) {
				tvTotal.setTextColor(AppSettings.colorOrange);
	        } else {
				if (calculus.get(position).memoryCode.equals("TT")) {
					tvTotal.setTextColor(AppSettings.colorMagenta);
	            } else {
					if (memoryMode.equals("M-")) {
						tvTotal.setTextColor(AppSettings.colorRed);;
	                } else {
	                    if (memoryMode.equals("M+")) {
							tvTotal.setTextColor(AppSettings.colorWhiteAlt);

	                    } else {
							if (memoryMode.equals("=")) {
								tvTotal.setTextColor(AppSettings.colorDodgerBlue);
							}
	                    }
	                }
	            }
	        }
	    }

		// ////// Date de modification
		tvDateMod.setText(DateUtils.formatDateTime(context, calculus.get(position).modifiedDate.longValue(), DateUtils.FORMAT_ABBREV_ALL) + " ( " +
					DateUtils.formatDateTime(context, calculus.get(position).modifiedDate.longValue(), DateUtils.FORMAT_SHOW_WEEKDAY) + " ) - " +
					DateUtils.formatDateTime(context, calculus.get(position).modifiedDate.longValue(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_TIME));

		// The "new_calc1" row shows a localized label centred and hides its details. The else
		// branch restores visibility, since a recycled view may come from this row.
		if (calculus.get(position).title.equals("new_calc1")) { // Réglages spécifiques pour le premier élément
			
			tvTitre.setText(context.getResources().getString(R.string.newCalc_menu));
			tvTitre.setPadding(0, 20, 0, 20);
			tvTitre.setGravity(Gravity.CENTER);
			tvTitre.setTypeface(null, Typeface.BOLD);
			tvTitre.setTextColor(AppSettings.colorWhite);
			tvDateMod.setText("");
			tvTotal.setVisibility(View.GONE);
			tvFirstLine.setVisibility(View.GONE);
			tvDateMod.setVisibility(View.GONE);
			check.setVisibility(View.GONE);
			menuButton.setVisibility(View.GONE);
		} else {
			tvTotal.setVisibility(View.VISIBLE);
			tvFirstLine.setVisibility(View.VISIBLE);
			tvDateMod.setVisibility(View.VISIBLE);
			menuButton.setVisibility(View.VISIBLE);
			tvDateMod.setTextColor(AppSettings.colorWhite);
			menuButton.setTextColor(AppSettings.colorLightGrey);
			tvTitre.setPadding(0, 0, 0, 0);
			check.setVisibility(View.VISIBLE);
		}

		// The check icon is fully opaque when checked. Otherwise it is dimmed to 80 when
		// startTheme is 0, and to 40 for any other theme.
		if (calculus.get(position).checked==1) {
			check.setImageAlpha(255); // Luminescence
		} else if (AppSettings.startTheme==0) {
			check.setImageAlpha(80);
		} else {
			check.setImageAlpha(40);

		}
				// Surlignage temporaire (si ajout ou modification)
		if (calculus.get(position).highlighted == true) {
			// Rows not highlighted are set back to black, so a recycled view loses a previous
			// highlight.
			surligne.setBackgroundColor(AppSettings.themeAccentColor); // Surligner
		} else {
			surligne.setBackgroundColor(AppSettings.colorBlack); // Remettre la couleur d'origine
		}


		return ligne;
	}// end getView


}
