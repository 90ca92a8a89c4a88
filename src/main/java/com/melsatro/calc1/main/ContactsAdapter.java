/*
 * Shows a list of contacts, one row each with name, email and postal address, and highlights the
 * search query in green inside the name. The constructor stores the list in the static field, so
 * every instance reads and shares the last list given. It also keeps a lowercased copy of the
 * query. getView reuses recycled rows and picks one of two highlight paths: a single substring, or
 * several '%'-separated words matched left to right.
 */
package com.melsatro.calc1.main;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsatro.calc1.free.R;

import java.util.List;
import java.util.Locale;

public class ContactsAdapter extends BaseAdapter {
	public static List<Contact> contacts; // Liste des Contacts
	private LayoutInflater inflater;
	private Context context;
	private String query;
	private int queryLength;

	/**
	 * query must not be null, since it is lowercased right away; an empty query turns highlighting
	 * off.
	 */
	public ContactsAdapter(Context context, List<Contact> contacts, String query) {
		this.context = context;

		ContactsAdapter.contacts = contacts;
		inflater = LayoutInflater.from(this.context);

		this.query = query.toLowerCase(Locale.getDefault());
		// The length is taken from the query before lowercasing, and it sets the width of the
		// single-match span.
		this.queryLength = query.length();

	}

	@Override
	public int getCount() {

		return contacts.size();
	}// end getCount

	@Override
	public Object getItem(int position) {
		// A position outside the list prints the stack trace and returns null instead of throwing.
		try {
			return contacts.get(position);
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
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout ligne;

		 // A recycled row keeps its old spans, but each field is set again below, so nothing from
		 // the earlier contact stays.
		 if(convertView == null) {
			 ligne = (LinearLayout) inflater.inflate(R.layout.lignecontacts,
			 parent, false);
		 } else {
		 ligne = (LinearLayout) convertView;
		 }

		TextView tvName = (TextView) ligne.findViewById(R.id.tv_Name);
		tvName.setText(contacts.get(position).displayName);

		TextView tvEmail = (TextView) ligne.findViewById(R.id.tv_Email);
		tvEmail.setText(contacts.get(position).email);

		TextView tvPostal = (TextView) ligne.findViewById(R.id.tv_Postal);
		tvPostal.setText(contacts.get(position).address);



		// Surlignage du texte de recherche
		if (query.length() != 0) {
			if (!query.contains("%")) {
				tvName.setText(tvName.getText(), TextView.BufferType.SPANNABLE);
				Spannable spannable = (Spannable) tvName.getText();

				// Only the first case-insensitive match of the whole query in the name is
				// coloured.
				spannable.setSpan(new ForegroundColorSpan(Color.GREEN), tvName.getText().toString().toLowerCase(Locale.getDefault()).indexOf(query), tvName
						.getText().toString().toLowerCase(Locale.getDefault()).indexOf(query) + queryLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				tvName.setText(spannable);
			} else {
				// Surligner les mots multiples
				String[] wordList = (query.split("%"));
				int start = 0;
				tvName.setText(tvName.getText(), TextView.BufferType.SPANNABLE);
				Spannable spannable = (Spannable) tvName.getText();// Obtenir l'objet texte
				String lowerName =tvName.getText().toString().toLowerCase(Locale.getDefault());

				// Each word is searched from the end of the previous match, so the words must
				// appear in order. For example, "jo%sm" in "John Smith" colours 0..2, then looks
				// in "hn smith" from index 2, finds "sm" at 3, and colours 5..7.
				for (int i = 0; i < wordList.length; i++) {
					int len = wordList[i].length();
					int idx = start + lowerName.substring(start, lowerName.length()).indexOf(wordList[i]);

					spannable.setSpan(new ForegroundColorSpan(Color.GREEN), idx, idx + len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					start = idx + len;
				}

				tvName.setText(spannable);
			}

		}



		return ligne;
	}// end getView

}
