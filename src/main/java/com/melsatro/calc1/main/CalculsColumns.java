/*
 * Content provider contract giving the URI of the calculs table; BaseColumns adds the standard _ID
 * and _COUNT column names.
 */
package com.melsatro.calc1.main;

import android.net.Uri;
import android.provider.BaseColumns;

//contrat pour le contentProvider
public final class CalculsColumns implements BaseColumns {

	public static final Uri CONTENT_URI = Uri
			.parse("content://com.melsatro.calc1.free.auth/calculs");

}
