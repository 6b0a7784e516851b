/*
 * Replays one purchase per IAB API answer against the loopback server of
 * GoogleInAppBillingV3ControllerTest and joins the observable outcome of each round into one
 * string. The outcome covers whether the signed data is still in "RalnevanNativeSdkOrphanedData",
 * whether a service was started, whether notification 19820320 was posted, and whether the
 * purchase is still queued. ServerConfig is reloaded from Host.platform.config() in finally so
 * later tests use the usual URL.
 */
package com.ralnevan.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;

/** Rules of the legacy billing controller: what each IAB API status does to the stored receipt and the market. */
@RunWith(RobolectricTestRunner.class)
public class GoogleInAppBillingControllerTest {
    @Test
    public void iabApiStatusesSettleOrKeepTheStoredReceipt() throws Exception {
        Host.launch();
        GoogleInAppBillingController c = GoogleInAppBillingController.getInstance();
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String results = "";
        GoogleInAppBillingV3ControllerTest.pointIabApiAtTestServer();
        try {
            // Each entry is a three-digit HTTP status, a space, then the body; for example "500
            // {}" splits into 500 and "{}".
            for (String a : new String[] {"200 {\"status\":0}", "200 {\"status\":200}", "200 {\"status\":100}", "200 {\"status\":103}",
                    "200 {\"status\":7}", "500 {}"}) {
                GoogleInAppBillingV3ControllerTest.httpStatus = Integer.parseInt(a.substring(0, 3));
                GoogleInAppBillingV3ControllerTest.answer = a.substring(4);
                // The answer text is put into notificationId and orderId so each round's signed
                // data is a distinct preferences key.
                String signed = new JSONObject().put("orders", new org.json.JSONArray().put(new JSONObject().put("notificationId", "n-" + a)
                        .put("orderId", "o-" + a).put("productId", "coin100").put("purchaseState", 0))).toString();
                // Drains services started in earlier rounds so the read after processing sees only
                // this round's.
                while (shadowOf(app).getNextStartedService() != null)
                    ;
                // The data is stored before enqueueing so the check afterwards shows whether
                // processing removed it.
                GoogleInAppBillingController.storeOrphanedData(signed, "sig", app);
                c.enqueuePurchase(signed, "sig");
                // Waits until the queue drains or the task stops, whichever comes first.
                assertTrue(Host.waitFor(() -> c.purchaseQueue.isEmpty() || !c.taskRunning));
                Intent confirm = shadowOf(app).getNextStartedService();
                results += " " + (app.getSharedPreferences("RalnevanNativeSdkOrphanedData", 0).contains(signed) ? "kept" : "removed")
                        + (confirm != null ? ",confirmed" : "") + (shadowOf(notifications).getNotification(19820320) != null ? ",notified" : "")
                        + (c.purchaseQueue.isEmpty() ? "" : ",queued");
                // Resets notifications, queue and any pending retry timer so one round cannot leak
                // into the next.
                notifications.cancelAll();
                c.purchaseQueue.clear();
                if (c.retryTimer != null)
                    c.retryTimer.cancel();
            }
        } finally {
            ServerConfig.getInstance().loadConfig(new JSONObject(Host.platform.config()));
        }
        // Traced per answer: status 0 removes, confirms and notifies; 200 removes and confirms;
        // 100 keeps; 103 only removes; 7 keeps; HTTP 500 keeps the data and leaves the purchase
        // queued.
        assertEquals(" removed,confirmed,notified removed,confirmed kept removed kept kept,queued", results);
    }
}
