package com.melsatro.calc1.main;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melsatro.calc1.free.R;

import java.util.List;

/**
 * Adapter pour afficher le menu contextuel (boîte de dialogue imitant le menu contextuel par défaut d'Android)
 */

public class ContextMenuAdapter extends BaseAdapter {

	private List<Item> items;
	private LayoutInflater inflater;
	private Context context;

	public ContextMenuAdapter(Context context, List<Item> items) {

		this.context = context;
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}// end getCount

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Inflates only when no view is offered for reuse.
		if (convertView == null) {
			// Lien avec le layout
			convertView = inflater.inflate(R.layout.ligne_dialog_as_contextual_menu, parent, false);
		}

		final TextView icon = (TextView) convertView.findViewById(R.id.tv_icon);
		TextView libelle = (TextView) convertView.findViewById(R.id.tv_libelle);

		// The shadow is offset 2 px right and 2 px up.
		icon.setShadowLayer(0.01f, 2, -2, Color.GRAY);
		icon.setText(items.get(position).icon);

		// The icon font is applied only when there is an icon glyph to draw.
		if (!icon.getText().equals("")) {
			icon.setTypeface(FontLoader.load(context,"fonts/Android-Action-Bar-Icon-Pack.ttf"));
		}

		icon.setTextColor(items.get(position).iconColor);

		libelle.setText(items.get(position).label);
		libelle.setTextColor(items.get(position).labelColor);

		// A disabled item (action 0) only has its label turned grey, overriding labelColor.
		// The icon keeps its colour.
		if (items.get(position).action == 0)
			libelle.setTextColor(Color.GRAY);

		// retourne la vue correspondant à la ligne actuelle, remplie avec les données appropriées
		return convertView;
	}

}
