package com.ralnevan.android.social.common;

/**
 * Told of a push message that arrives while the app runs.
 */
public interface RemoteNotification$RemoteNotificationListener {

  void onReceive(RemoteNotificationPayload payload);
}
