/*
 * Exposes the one SQLite table of saved calculations through a content provider, with a collection
 * URI and a row URI under one authority. Each operation first passes its URI through where and
 * whereArgs. A row URI therefore always selects by its trailing id, and any unmatched URI is
 * rejected. Writes then notify observers of that URI, and queries register it on the cursor so it
 * can refresh.
 */
package com.melsatro.calc1.main;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Fournisseur des calculs enregistrés (table calculs), URI : CalculsColumns.CONTENT_URI et
 * CONTENT_URI/_id
 */
public class CalculsProvider extends ContentProvider {

	private static final String TABLE = "calculs";
	/**
	 * Match codes returned by uriMatcher; anything else is NO_MATCH (-1), which where rejects.
	 */
	private static final int CALCULS = 1;
	private static final int CALCUL_ID = 2;
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI("com.melsatro.calc1.free.auth", "calculs", CALCULS);
		// '#' matches only a numeric segment, so 'calculs/abc' gives NO_MATCH.
		uriMatcher.addURI("com.melsatro.calc1.free.auth", "calculs/#", CALCUL_ID);
	}

	private DatabaseHelper dbHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// Raising this version calls onUpgrade, which does nothing, so existing databases
			// would keep the old table.
			super(context, "calculs.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs on the first open of the database. Debut reads str1, str4 and str5 of these
			// spare columns by name.
			db.execSQL("CREATE TABLE " + TABLE + " (" + CalculsColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "titre TEXT, formules TEXT, date_cre INTEGER, date_mod INTEGER, last_ligne TEXT, last_type TEXT, "
					+ "first_ligne TEXT, first_type TEXT, checked INTEGER DEFAULT 0, str1 TEXT, str2 TEXT, str3 TEXT, "
					+ "str4 TEXT, str5 TEXT, date1 INTEGER, date2 INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	// Une URI de ligne limite la sélection à sa propre ligne (les appelants passent l'id en sélection)
	private String where(Uri uri, String selection) {
		// For a row URI the caller's selection is dropped; e.g. '.../calculs/7' gives '_id=?' with
		// the arguments {"7"}.
		if (uriMatcher.match(uri) == CALCUL_ID) {
			return CalculsColumns._ID + "=?";
		}
		if (uriMatcher.match(uri) != CALCULS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return selection;
	}

	// ... et l'id de la ligne est son seul paramètre
	private String[] whereArgs(Uri uri, String[] selectionArgs) {
		return (uriMatcher.match(uri) == CALCUL_ID) ? new String[] {uri.getLastPathSegment()} : selectionArgs;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = dbHelper.getReadableDatabase().query(TABLE, projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		// Any URI that is not a row URI, even an unmatched one, reports the directory type.
		return (uriMatcher.match(uri) == CALCUL_ID) ? "vnd.android.cursor.item/vnd.calc1.calculs" : "vnd.android.cursor.dir/vnd.calc1.calculs";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		where(uri, null);
		// SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
		long id = dbHelper.getWritableDatabase().insert(TABLE, null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(CalculsColumns.CONTENT_URI, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = dbHelper.getWritableDatabase().delete(TABLE, where(uri, selection), whereArgs(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = dbHelper.getWritableDatabase().update(TABLE, values, where(uri, selection), whereArgs(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
