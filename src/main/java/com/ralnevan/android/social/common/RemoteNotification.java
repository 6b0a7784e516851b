/*
 * Acts as the front for push notifications. Methods that handle an incoming Intent or register a
 * listener go to C2DMBaseReceiver, while methods that read or change the enabled setting or send a
 * message go to RemoteNotificationRequests. Every method acts only when Platform reports the Japan
 * or Korea region, where both branches make the same call. Elsewhere the void methods do nothing
 * and extractPayloadFromIntent returns null.
 */
package com.ralnevan.android.social.common;

import android.content.Context;
import android.content.Intent;

import com.ralnevan.android.C2DMBaseReceiver;
import com.ralnevan.android.Error;
import com.ralnevan.android.Platform;
import com.ralnevan.android.jp.social.common.RemoteNotificationRequests;

public class RemoteNotification {

	/**
	 * Result of RemoteNotification.getRemoteNotificationsEnabled.
	 */
	public interface OnGetRemoteNotificationsEnabledComplete {

		void onSuccess(boolean enabled);

		void onError(Error error);
	}

	/**
	 * Result of RemoteNotification.send.
	 */
	public interface OnSendComplete {

		void onSuccess();

		void onError(Error error);
	}

	/**
	 * Result of RemoteNotification.setRemoteNotificationsEnabled.
	 */
	public interface OnSetRemoteNotificationsEnabledComplete {

		void onSuccess();

		void onError(Error error);
	}

	/**
	 * Told of a push message that arrives while the app runs.
	 */
	public interface RemoteNotificationListener {

		void onReceive(RemoteNotificationPayload payload);
	}

	/**
	 * The private constructor means the class is used only through its static methods.
	 */
	private RemoteNotification() {}

    /**
     * Shows the notification carried by intent in the status bar via C2DMBaseReceiver; outside
     * both regions nothing is shown.
     */
    public static void displayStatusBarNotification(Context context, Intent intent) {
        if (Platform.isJapanRegion()) {
            C2DMBaseReceiver.displayStatusBarNotification(context, intent);
        }
        else if (Platform.isKoreaRegion()) {
            C2DMBaseReceiver.displayStatusBarNotification(context, intent);
        }
    }

    public static RemoteNotificationPayload extractPayloadFromIntent(Intent intent) {
        // Starts at null and is replaced only in a recognised region, so callers must handle a
        // null payload elsewhere.
        RemoteNotificationPayload payload = null;
        if (Platform.isJapanRegion()) {
            payload = C2DMBaseReceiver.extractPayloadFromIntent(intent);
        }
        else if (Platform.isKoreaRegion()) {
            payload = C2DMBaseReceiver.extractPayloadFromIntent(intent);
        }
        return payload;
    }

    /**
     * The enabled flag arrives through onSuccess(boolean) rather than as a return value.
     */
    public static void getRemoteNotificationsEnabled(final OnGetRemoteNotificationsEnabledComplete callback) {
        if (Platform.isJapanRegion()) {
            RemoteNotificationRequests.getRemoteNotificationsEnabled(callback);
        }
        else if (Platform.isKoreaRegion()) {
            RemoteNotificationRequests.getRemoteNotificationsEnabled(callback);
        }
    }

    /**
     * userId is one String, not a list, and is forwarded unchanged.
     */
    public static void send(
        final String userId,
        final RemoteNotificationPayload payload,
        final OnSendComplete callback) {
        if (Platform.isJapanRegion()) {
            RemoteNotificationRequests.send(userId, payload, callback);
        }
        else
            if (Platform.isKoreaRegion()) {
                RemoteNotificationRequests.send(userId, payload, callback);
            }
    }

    /**
     * The listener is handed to C2DMBaseReceiver and not kept here; outside both regions it is
     * dropped.
     */
    public static void setListener(RemoteNotificationListener listener) {
        if (Platform.isJapanRegion()) {
            C2DMBaseReceiver.setListener(listener);
        }
        else if (Platform.isKoreaRegion()) {
            C2DMBaseReceiver.setListener(listener);
        }
    }

    /**
     * enabled is forwarded as is. onSuccess takes no arguments, so read the setting back with
     * getRemoteNotificationsEnabled if it is needed.
     */
    public static void setRemoteNotificationsEnabled(boolean enabled,
        final OnSetRemoteNotificationsEnabledComplete callback) {
        if (Platform.isJapanRegion()) {
            RemoteNotificationRequests.setRemoteNotificationsEnabled(enabled, callback);
        }
        else
            if (Platform.isKoreaRegion()) {
                RemoteNotificationRequests.setRemoteNotificationsEnabled(enabled, callback);
            }
    }
}
