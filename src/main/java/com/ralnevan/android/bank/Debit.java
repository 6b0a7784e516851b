/*
 * The private constructor keeps this outer class from being instantiated; it only holds the nested
 * type.
 */
package com.ralnevan.android.bank;

/**
 * Debits of the platform's bank. The game names only the type of one debit transaction.
 */
public final class Debit {
	private Debit() {}

	/** One debit transaction. */
	public static final class Transaction {
	}
}
