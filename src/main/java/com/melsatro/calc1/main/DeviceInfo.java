/*
 * Builds a newline-separated list of the device account names that contain '@'.
 */
package com.melsatro.calc1.main;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * Default copy list of the quotes: the device's mail accounts.
 */
public class DeviceInfo {

	/** The mail accounts of the device, one per line, or null when there is none. */
	public static String mailAccounts(Context context) {
		StringBuilder addresses = new StringBuilder();
		for (Account account : AccountManager.get(context).getAccounts()) {
			if (account.name.contains("@") && addresses.indexOf(account.name) < 0) {
				addresses.append(addresses.length() == 0 ? "" : "\n").append(account.name);
			}
		}
		return addresses.length() == 0 ? null : addresses.toString();
	}
}
