/*
 * Handles two push intents in onReceive. For registration it updates the static registrationId,
 * clearing it on unregister, replacing it on a new id and keeping it on an error, and then always
 * sends the local broadcast named by getRegistrationAction(). For a message it builds a
 * RemoteNotificationPayload and passes it to the static listener only when a listener is set and
 * ActivityStateManager reports an activity on screen; otherwise displayStatusBarNotification posts
 * it. The id and listener are static, so every receiver instance shares them.
 */
package com.ralnevan.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.utils.Logger;

import java.util.Iterator;

/**
 * Receiver of the push service's REGISTRATION and RECEIVE intents. It keeps the registration id
 * and announces it with a local broadcast; a message goes to the listener while the app is on
 * screen, otherwise to the status bar.
 */
public class C2DMBaseReceiver extends BroadcastReceiver {
  private static final String TAG = "C2DMBaseReceiver";
  private static final String CHANNEL = "ralnevan_push";
  private static String registrationId = "";
  private static RemoteNotification.RemoteNotificationListener listener;

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    Logger.debug(TAG, "onReceive:" + action);
    if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
      String id = intent.getStringExtra("registration_id");
      // The unregistered extra wins over any id in the same intent.
      if (intent.getStringExtra("unregistered") != null) {
        registrationId = "";
      } else if (id != null) {
        registrationId = id;
      } else {
        Logger.warn(TAG, "registration error:" + intent.getStringExtra("error"));
      }
      // Sent on every registration intent, errors included, so receivers should read
      // getRegistrationId() rather than assume success.
      Intent event = new Intent(getRegistrationAction());
      event.putExtra("event_type", "REGISTRATION");
      LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(event);
    } else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
      // isInstantiated() is checked first, so getInstance() is called only once an instance
      // exists.
      boolean onScreen = ActivityStateManager.isInstantiated() && ActivityStateManager.getInstance().isAnyoneOnScreen();
      if (listener != null && onScreen) {
        listener.onReceive(extractPayloadFromIntent(intent));
      } else {
        displayStatusBarNotification(context, intent);
      }
    }
  }

  /** The registration id, or "" until the push service has registered the app. */
  public static String getRegistrationId() {
    return registrationId;
  }

  /** Action of the local broadcast sent (extra event_type="REGISTRATION") on registration. */
  public static String getRegistrationAction() {
    return "com.ralnevan.android.C2DM_EVENT";
  }

  public static void setListener(RemoteNotification.RemoteNotificationListener listener) {
    C2DMBaseReceiver.listener = listener;
  }

  /**
   * Reads a push message: message, badge, sound and style, and every other extra except the
   * push service's own ones.
   */
  public static RemoteNotificationPayload extractPayloadFromIntent(Intent intent) {
    RemoteNotificationPayload payload = new RemoteNotificationPayload();
    Bundle extras = intent.getExtras();
    if (extras == null)
      return payload;
    for (Iterator it = extras.keySet().iterator(); it.hasNext();) {
      String key = (String) it.next();
      // Every value becomes text through String.valueOf, so a null extra becomes "null" and a
      // number becomes its digits.
      String value = String.valueOf(extras.get(key));
      if (key.equals("message")) {
        payload.setMessage(value);
      } else if (key.equals("badge")) {
        try {
          // A badge that is not a whole number, such as "3a", is logged and left unset, and the
          // other fields still apply.
          payload.setBadge(Integer.parseInt(value));
        } catch (NumberFormatException e) {
          Logger.warn(TAG, "bad badge:" + value);
        }
      } else if (key.equals("sound")) {
        payload.setSound(value);
      } else if (key.equals("style")) {
        payload.setStyle(value);
      } else if (!key.equals("from") && !key.equals("collapse_key") && !key.startsWith("google.")) {
        payload.putExtra(key, value);
      }
    }
    return payload;
  }

  /**
   * Shows the message in the status bar; tapping it opens the app with the message's extras.
   */
  public static void displayStatusBarNotification(Context context, Intent intent) {
    RemoteNotificationPayload payload = extractPayloadFromIntent(intent);
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    if (launch == null)
      launch = new Intent();
    // The launch intent gets all the raw extras, including those the payload dropped.
    if (intent.getExtras() != null)
      launch.putExtras(intent.getExtras());
    // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its extras
    // with those of the newest message.
    PendingIntent content = PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    int icon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.stat_notify_chat;
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Called on every message; re-creating an existing channel keeps its importance.
    manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
    Notification.Builder builder = new Notification.Builder(context, CHANNEL);
    builder.setSmallIcon(icon)
        .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
        .setContentText(payload.getMessage())
        .setContentIntent(content)
        .setAutoCancel(true);
    // The fixed id 1 makes a new message replace the one still shown instead of adding another.
    manager.notify(1, builder.build());
  }
}
