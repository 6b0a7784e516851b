/*
 * Implementers receive only the event's int id; no data comes with it.
 */
package com.ralnevan.android.notification;

/**
 * Receives the events posted through NotificationCenter, on the UI thread.
 */
public interface Observer {
	public void onNotify(int eventId);
}
