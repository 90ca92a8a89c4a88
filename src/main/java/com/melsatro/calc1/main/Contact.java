/*
 * Plain holder for one contact picker row; all four strings are kept as passed.
 */
package com.melsatro.calc1.main;

/**
 * One row of the contact picker: a contact id with its name, mails and postal addresses (several
 * entries joined by newlines).
 */
public class Contact {
	public String id, displayName, email, address;

	public Contact(String id, String displayName, String email, String address) {
		this.id = id;
		this.displayName = displayName;
		this.email = email;
		this.address = address;
	}
}
