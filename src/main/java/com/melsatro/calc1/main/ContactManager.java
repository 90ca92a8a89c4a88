/*
 * Shows the contacts that match a query passed in the launching intent and hands the chosen
 * contact's id back to the caller. onCreate reads and reshapes the query and wires the two
 * listeners. onResume then calls loadContacts, which fills the contacts list and the adapter that
 * the item-click listener later reads by position. A click finishes with RESULT_OK and the id. The
 * button opens the system contacts app, and coming back from it reloads the list.
 */
package com.melsatro.calc1.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.melsatro.calc1.free.R;

import java.util.ArrayList;

/**
 * Cette classe est chargé d'afficher la liste de contacts selectionnable.
 * Clicker sur un élément retourne l'id du contact dans Activity appelant.
 * Un bouton lance le gestionnaire de contacts.
 * A chaque reprise la liste est filtrée selon la query.
 */
public final class ContactManager extends Activity {
	
	//UI
	private Button manageButton;
	private ListView contactListView;
	//filter switch
	private boolean filterEnabled;
	
	private String query = "";
	
	/// Contexte --------------------------------------
	private Context context = this;
	//Liste des contacts
	private ArrayList<Contact> contacts;
	private ContactsAdapter adapter;
	
	//_____________________________________________________
	/**
	 * Filtre la liste des contacts sur filter
	 */
	private void loadContacts(final String filter)
	{
		// A new repository is built on every load. The same query string goes to searchContacts as
		// the filter and to the adapter as its third argument.
		ContactRepository cr =  new ContactRepository(context, filterEnabled);
		
		// contacts is replaced on every load, and the item-click listener reads it by position, so
		// it must match the adapter set just after.
		contacts = cr.searchContacts(filter);
		adapter = new ContactsAdapter(this, contacts, query);
		contactListView.setAdapter(adapter);
		
		// An empty result still installs the empty adapter, then warns with a long toast.
		if ( contacts.size() < 1 ) { Toast.makeText(this, getString(R.string.noContact_cm), Toast.LENGTH_LONG).show(); };
	}
	
	//___ RETOURNE L'ID --------------------------------------------------------
	private void returnContactId(final String id) {
		// The caller reads the chosen id from the "id" extra, and finish() returns control to it
		// right after setResult.
		final Intent result = new Intent();
        result.putExtra("id", id);
        setResult(Activity.RESULT_OK, result);
        finish();
	}
	
	//Ouvre la liste des contacts ---------------------------------------------------
	protected void openContacts(final String contactId)  {
		Intent contactsIntent = new Intent();
		contactsIntent.setAction(Intent.ACTION_VIEW);
		
		// Only an empty id targets the people list and sets the finish-on-save extra. Any other id
		// sends a bare ACTION_VIEW with no data.
		if ( contactId.equals("") ) {
			contactsIntent.putExtra("finishActivityOnSaveCompleted", true);
			contactsIntent.setData(Uri.parse("content://contacts/people/"));
		}
		
		startActivity(contactsIntent);
	}

	/*
	 * EVENTS
	 */
	//Activity créée
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Le layout de base
    	super.onCreate(savedInstanceState);
        
		this.setTitle(getString(R.string.choiceContact_cm));
		//layout principal
		setContentView(R.layout.contact_manager);
		
		query = getIntent().getExtras().getString("query");
		// Every space becomes %, so a query of "jean du" is searched as "jean%du".
		query = query.replace(" ", "%");
        
        //Setup UI
        manageButton = (Button) findViewById(R.id.manageContacts);
        contactListView = (ListView) findViewById(R.id.contactList);
        
        manageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openContacts("");
			}
        });
        
        //retourne l'id du contact selectionné
        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// position indexes the same contacts list the current adapter was built from.
				returnContactId(contacts.get(position).id);
			}
		});
    }
    
    @Override
	public void onStart() {
    	super.onStart();
	}
    
	@Override
	public void onResume()
	{     
        super.onResume();        
        // Reloading on every resume shows contacts added in the contacts app that the button
        // opened.
        loadContacts(query);
	}
	
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
