/*
 * Follows push notifications for a logged-in web user. The launch check asks for the push token
 * until C2DMBaseReceiver handles a REGISTRATION intent. The enabled setting is then turned off and
 * read back, and a payload is sent to a second user. Finally a RECEIVE intent becomes a
 * RemoteNotificationPayload for the listener and a status bar notification.
 */
package com.ralnevan.android.social.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static standin.Recorder.*;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.android.C2DMBaseReceiver;
import com.ralnevan.android.LoginController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;

/** The push token sent after login, the notification settings, send, and a received push. */
@RunWith(RobolectricTestRunner.class)
public class RemoteNotificationTest {
    @Test
    public void tokenSettingsSendAndReceive() throws Exception {
        SocialApiTest.webLogIn("rn-a");
        // the launch check asks for the device's push token; the push service registers the device later
        LoginController.getInstance().checkLoginStatus();
        Host.idle();
        // The check URL is kept so it can be fetched again to see when the token request stops.
        String check = shadowOf(Host.loginWebView()).getLastLoadedUrl();
        assertTrue(Host.follow(Host.loginWebView()).contains("remote_notification_token_update"));
        Host.follow(Host.loginWebView());
        Context app = RuntimeEnvironment.getApplication();
        new C2DMBaseReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-rn-a"));
        // The registration id is uploaded in the background, so the check page is polled until it
        // no longer asks for the token; a fetch error counts as not yet.
        assertTrue(Host.waitFor(() -> {
            try {
                return !Host.fetch(check)[1].contains("remote_notification_token_update");
            } catch (Exception e) {
                return false;
            }
        }));

        RemoteNotification.setRemoteNotificationsEnabled(false, of(RemoteNotification.OnSetRemoteNotificationsEnabledComplete.class));
        assertEquals("onSuccess", await()[0]);
        RemoteNotification.getRemoteNotificationsEnabled(of(RemoteNotification.OnGetRemoteNotificationsEnabledComplete.class));
        // The setting just stored reads back as false.
        assertEquals(false, await()[1]);
        RemoteNotificationPayload sent = new RemoteNotificationPayload();
        sent.setMessage("hi");
        // addUser returns the new user's id, which serves as the recipient.
        RemoteNotification.send(Host.platform.addUser("rn-b", "pw", "B"), sent, of(RemoteNotification.OnSendComplete.class));
        assertEquals("onSuccess", await()[0]);

        // Extras other than message, badge and from end up in getExtras(); here that is only
        // stage.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "hi").putExtra("badge", "3")
                .putExtra("from", "sender").putExtra("stage", "5");
        RemoteNotification.setListener(of(RemoteNotification.RemoteNotificationListener.class));
        new C2DMBaseReceiver().onReceive(app, push);
        RemoteNotificationPayload got = (RemoteNotificationPayload) await()[1];
        assertEquals("hi 3 {stage=5}", got.getMessage() + " " + got.getBadge() + " " + got.getExtras());
        // extractPayloadFromIntent yields the same JSON as the payload the listener received.
        assertEquals(got.toJsonObject().toString(), RemoteNotification.extractPayloadFromIntent(push).toJsonObject().toString());
        RemoteNotification.displayStatusBarNotification(app, push);
        // The status bar notification is posted with id 1 and carries the message as its text.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("hi", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
