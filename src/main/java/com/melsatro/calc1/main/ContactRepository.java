/*
 * Reads Android contact data through the ContentResolver of the stored context. Three lookups
 * return raw cursors over the Data or Contacts tables for one contact id; the caller reads and
 * closes them, and on a query exception they log and return null. searchContacts builds a list of
 * Contact objects instead. It runs email and postal queries filtered by a substring of the display
 * name, drops rows whose data repeats case-insensitively, folds rows that share a contact id into
 * one entry, and returns them ordered by display name.
 */
package com.melsatro.calc1.main;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

public class ContactRepository {
    /**
     * Each query method fetches a fresh ContentResolver from this context.
     */
    private Context context;

    public ContactRepository(Context context, boolean addAll) {
        this.context = context;
    }

    /**
     * Returns a cursor over the Data rows of one contact whose MIME type is the structured-postal
     * item type. Its columns are, in order, contact id, formatted address, address type and MIME
     * type. The caller owns the cursor and must close it.
     */
    public Cursor queryPostalAddresses(long contactId) {
        ContentResolver cr = context.getContentResolver();
        Cursor addressCursor = null;
        try {
            addressCursor = cr.query(ContactsContract.Data.CONTENT_URI, new String[]{
                    ContactsContract.Data.CONTACT_ID, ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                    ContactsContract.Data.MIMETYPE
                    }, ContactsContract.Data.CONTACT_ID + "=?" + " AND " + ContactsContract.Data.MIMETYPE + "=?",
                    new String[]{String.valueOf(contactId), ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
                    }, null);
        } catch (Exception e) {
            // A failed query is only logged, so the method returns null and callers must check for
            // it.
            Log.d("GererContacts", "Error: " + e.getMessage());
        }
        return addressCursor;
    }

    /**
     * Returns a cursor with the _ID and display name of the contact whose _ID equals contactId, or
     * null after a logged exception; the caller closes it.
     */
    public Cursor queryContactById(Long contactId) {
        ContentResolver cr = context.getContentResolver();
        Cursor contactCursor = null;
        try {
            contactCursor = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, ContactsContract.Contacts._ID
                    + " = " + contactId, null, null);
        } catch (Exception e) {

            Log.e("GererContacts", "Error: " + e.getMessage(), e);

        }
        return contactCursor;
    }

    /**
     * Collects contacts whose display name contains name, each with its emails and postal
     * addresses joined by newlines, sorted by display name. An empty name gives the pattern %%,
     * which matches every non-null display name.
     */
    public ArrayList<Contact> searchContacts(String name) {
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        // All three queries share this set. A row is kept only if its lowercased data was not seen
        // before, so an address equal to an earlier email, or to another contact's data, is
        // dropped.
        HashSet<String> seenData = new HashSet<String>();

        ContentResolver cr = this.context.getContentResolver();
        Cursor cursor = null;
        final String[] CONTACT_EMAIL_PROJECTION = new String[]{ ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                ContactsContract.Data.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA};
        final String[] CONTACT_ADDRESS_PROJECTION = new String[]{ ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                ContactsContract.Data.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA};
        // name is bound as a LIKE argument wrapped in %, so any % or _ inside it acts as a
        // wildcard.
        final String[] nameArgs = new String[]{"%" + name + "%"};

        // Query and loop for every email
        cursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, CONTACT_EMAIL_PROJECTION,
                ContactsContract.Data.DISPLAY_NAME + " LIKE ?" + " AND " + ContactsContract.CommonDataKinds.Email.DATA + " NOT LIKE ''", nameArgs,
                "CASE WHEN " + ContactsContract.Data.DISPLAY_NAME + " NOT LIKE '%@%' THEN 1 ELSE 2 END, "
                        + ContactsContract.Data.DISPLAY_NAME + ", " + ContactsContract.CommonDataKinds.Email.DATA + " COLLATE NOCASE");
        // Rows come ordered with names lacking '@' first, then by name and data. This order fixes
        // which duplicate survives the seenData check, since the first one seen wins.
        if (cursor.moveToFirst()) {
            do {
                String contactId = cursor.getString(0);
                String displayName = cursor.getString(1);
                String data = cursor.getString(2);

                // Email rows put their data in the third Contact argument and an empty fourth.
                if (seenData.add(data.toLowerCase()))
                    contacts.add(new Contact(contactId, displayName, data, ""));

            } while (cursor.moveToNext());
        }
        cursor.close();

        // Postal rows are read the same way, but their data goes into the fourth Contact argument.
        cursor = cr.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, CONTACT_EMAIL_PROJECTION,
                ContactsContract.CommonDataKinds.StructuredPostal.DISPLAY_NAME + " LIKE ?" + " AND " + ContactsContract.CommonDataKinds.StructuredPostal.DATA + " NOT LIKE ''", nameArgs,
                "CASE WHEN " + ContactsContract.CommonDataKinds.StructuredPostal.DISPLAY_NAME + " NOT LIKE '%@%' THEN 1 ELSE 2 END, "
                        + ContactsContract.CommonDataKinds.StructuredPostal.DISPLAY_NAME + ", " + ContactsContract.CommonDataKinds.StructuredPostal.DATA + " COLLATE NOCASE");
        if (cursor.moveToFirst()) {
            do {
                String contactId = cursor.getString(0);
                String displayName = cursor.getString(1);
                String data = cursor.getString(2);

                if (seenData.add(data.toLowerCase()))
                    contacts.add(new Contact(contactId, displayName, "", data));

            } while (cursor.moveToNext());
        }
        cursor.close();

        // This repeats the postal selection and ordering. Any row whose data is new to seenData
        // adds an entry with both data arguments empty.
        cursor = cr.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, CONTACT_ADDRESS_PROJECTION,
                ContactsContract.CommonDataKinds.StructuredPostal.DISPLAY_NAME + " LIKE ?" + " AND " + ContactsContract.CommonDataKinds.StructuredPostal.DATA + " NOT LIKE ''", nameArgs,
                "CASE WHEN " + ContactsContract.CommonDataKinds.StructuredPostal.DISPLAY_NAME + " NOT LIKE '%@%' THEN 1 ELSE 2 END, "
                        + ContactsContract.CommonDataKinds.StructuredPostal.DISPLAY_NAME + ", " + ContactsContract.CommonDataKinds.StructuredPostal.DATA + " COLLATE NOCASE");
        if (cursor.moveToFirst()) {
            do {
                String contactId = cursor.getString(0);
                String displayName = cursor.getString(1);
                String data = cursor.getString(2);

                if (seenData.add(data.toLowerCase()))
                    contacts.add(new Contact(contactId, displayName, "", ""));

            } while (cursor.moveToNext());
        }
        cursor.close();

        // Sorting by id puts all entries of one contact side by side, which the merge loop needs.
        // Ids compare as strings, so "10" sorts before "9", but that does not affect grouping.
        Collections.sort(contacts, new ByContactId());

        int size = contacts.size();
        // Folds each entry into the one before it when their ids match. Example: (7, a@x, ""), (7,
        // b@y, ""), (7, "", 1 Rue) becomes one entry whose email holds a@x and b@y on two lines
        // and whose address is 1 Rue.
        if (size > 1)
            for (int i = 1; i < size; i++) {
                if (contacts.get(i).id.equals(contacts.get(i - 1).id)) {
                    if (!contacts.get(i).email.equals("")) {
                        String separator = "";
                        // The newline goes only between two non-empty values, so no merged field
                        // starts with a blank line.
                        if (contacts.get(i - 1).email.equals(""))
                            separator = "";
                        else
                            separator = "\n";
                        contacts.get(i - 1).email = contacts.get(i - 1).email + separator + contacts.get(i).email;
                    }
                    if (!contacts.get(i).address.equals("")) {
                        String separator = "";
                        if (contacts.get(i - 1).address.equals(""))
                            separator = "";
                        else
                            separator = "\n";
                        contacts.get(i - 1).address = contacts.get(i - 1).address + separator + contacts.get(i).address;
                    }
                    // After the merged entry is removed, size and i drop by one. The next pass
                    // then compares the same survivor with the entry that moved into slot i.
                    contacts.remove(i);
                    size--;
                    i--;
                }
            }
        // The final order uses a case-sensitive String comparison of display names, so uppercase
        // initials come before lowercase ones.
        Collections.sort(contacts, new ByDisplayName());
        return contacts;
    }

    /**
     * Same shape as queryPostalAddresses but for the email item type, with columns contact id,
     * address, email type and MIME type. It returns null after a logged failure; otherwise the
     * caller closes the cursor.
     */
    public Cursor queryEmails(long contactId) {
        ContentResolver cr = context.getContentResolver();
        Cursor emailCursor = null;
        try {
            emailCursor = cr.query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.Data.CONTACT_ID,
                            ContactsContract.CommonDataKinds.Email.DATA,
                            ContactsContract.CommonDataKinds.Email.TYPE,
                            ContactsContract.Data.MIMETYPE}, ContactsContract.Data.CONTACT_ID
                            + "=?" + " AND " + ContactsContract.Data.MIMETYPE + "=?",
                    new String[]{String.valueOf(contactId),
                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE}, null);
        } catch (Exception e) {
            Log.d("GererContacts", "Error: " + e.getMessage());
        }
        return emailCursor;
    }



    /**
     * Compares ids as strings; the merge step only relies on equal ids ending up adjacent.
     */
    public class ByContactId implements Comparator<Contact> {
        @Override
        public int compare(Contact contact0, Contact contact1) {
            return contact0.id.compareTo(contact1.id);
        }
    }

    /**
     * A null display name in either contact throws NullPointerException.
     */
    public class ByDisplayName implements Comparator<Contact> {
        @Override
        public int compare(Contact contact0, Contact contact1) {
            return contact0.displayName.compareTo(contact1.displayName);
        }
    }

}
