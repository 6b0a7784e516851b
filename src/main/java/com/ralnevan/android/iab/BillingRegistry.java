/*
 * One static connection slot, guarded by the class lock.
 */
package com.ralnevan.android.iab;

/**
 * Holds the connection of the activity in front. The billing service hands its answers to it; with
 * none registered, a receipt stays stored as orphaned data.
 */
public final class BillingRegistry {
	private static BillingConnection connection = null;

	public static synchronized void register(BillingConnection newConnection) {
		connection = newConnection;
	}

	/** Only the connection still registered is removed. */
	public static synchronized void unregister(BillingConnection oldConnection) {
		// Comparing by identity means an older activity's late unregister cannot clear the
		// connection a newer activity already registered.
		if (connection == oldConnection) {
			connection = null;
		}
	}

	static synchronized BillingConnection getConnection() {
		return connection;
	}
}
