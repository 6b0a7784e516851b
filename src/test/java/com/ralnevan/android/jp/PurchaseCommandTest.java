package com.ralnevan.android.jp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static standin.Recorder.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.MarketBillingService;
import com.ralnevan.android.GoogleInAppBillingController;
import com.ralnevan.android.GoogleInAppBillingV3Controller;
import com.ralnevan.android.Platform;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.WebDialogController;
import com.ralnevan.android.activity.GoogleInAppBillingV3Activity;
import com.ralnevan.android.iab.RalnevanBillingService;
import com.ralnevan.android.kr.KROllehControllerImpl;
import com.ralnevan.android.kr.KRTStoreControllerImpl;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.SocialApiTest;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Host;

/** Coin purchases started by the ngcore commands of the web dialog's pages. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseCommandTest {
    static JPWebDialogController dialog() {
        try {
            // getInstance declares SDKException, so it is rethrown unchecked and the helper can be
            // used in plain expressions.
            return (JPWebDialogController) WebDialogController.getInstance();
        } catch (SDKException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The page in the web dialog sends the command. */
    static void command(String url) throws Exception {
        JPWebDialog d = dialog().dialog;
        // Passing the URL to shouldOverrideUrlLoading is how a page link reaches the SDK's command
        // handling; idling then runs the work it posted.
        d.webViewClient.shouldOverrideUrlLoading(d.webView, url);
        Host.idle();
    }

    static String loaded() {
        return shadowOf(dialog().dialog.webView).getLastLoadedUrl();
    }

    static int receipts() {
        // Number of reports the platform recorded for the currency purchase API, used as before
        // and after markers.
        return Host.platform.reports("/_api_currency_purchase").size();
    }

    /** Google Play's purchase page, opened by the SDK's buy activity, answers as the billing stand-in does (or with lost). */
    static void buy(Activity main, Intent lost) throws Exception {
        // The SDK's buy activity is the activity main started last, and it is built from that same
        // intent.
        Intent started = shadowOf(main).getNextStartedActivity();
        GoogleInAppBillingV3Activity buy = Robolectric.buildActivity(GoogleInAppBillingV3Activity.class, started).setup().get();
        ShadowActivity.IntentSenderRequest request = shadowOf(buy).getLastIntentSenderRequest();
        // InAppBillingService.buyResult turns the intent saved inside the BUY_INTENT PendingIntent
        // into the result code and data handed back to the activity.
        InAppBillingService.BuyResult result = InAppBillingService.buyResult(shadowOf((PendingIntent) started.getParcelableExtra("BUY_INTENT")).getSavedIntent());
        // A non-null lost replaces that answer with RESULT_CANCELED and the given intent, as when
        // the purchase page's reply never arrives.
        shadowOf(buy).callOnActivityResult(request.requestCode, lost != null ? Activity.RESULT_CANCELED : result.resultCode, lost != null ? lost : result.data);
    }

    static AlertDialog confirm() throws Exception {
        // The alert can appear after background work, so it is polled for with waitFor.
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void coinPurchaseWithBillingV3() throws Exception {
        Activity main = Host.launch().get();
        SocialApiTest.logIn("iab-a");
        // The dialog loads this URL whenever a purchase fails; it serves for both the unpaid case
        // and the lost-answer case.
        String failed = Host.base() + "/_coin_iab_err?Err=1&ErrFailedCoin=1&app_id=100001";
        command("ngcore:///iab_purchase?order_id=o1&product_id=coin100&type=1&unit_price=100");
        // Before setPaid(true), the purchase fails and the dialog shows the failure page.
        buy(main, null);
        assertEquals(failed, loaded());
        // This is the receipt count before the paid purchases, so get(before) is the first new
        // report.
        int before = receipts();
        InAppBillingService.setPaid(true);
        try {
            command("ngcore:///iab_purchase?order_id=o2&product_id=coin100&type=1&unit_price=100");
            buy(main, null);
            assertTrue(Host.waitFor(() -> (Host.base() + "/_coin_iab_done").equals(loaded())));
            // The first new receipt carries google_checkout_v3.
            assertTrue(Host.platform.reports("/_api_currency_purchase").get(before).contains("google_checkout_v3"));
            // paid, but the purchase page's answer is lost: the purchase stays unconsumed until checked
            command("ngcore:///iab_purchase?order_id=o3&product_id=coin500&type=1&unit_price=500");
            // A cancelled result carrying RESPONSE_CODE 6 replaces the real answer, so the dialog
            // shows the failure page even though the purchase was paid.
            buy(main, new Intent().putExtra("RESPONSE_CODE", 6));
            assertEquals(failed, loaded());
            // checkOrphanedReceipts finds the unconsumed coin500 purchase. Once the alert is
            // confirmed, it reports that purchase and calls onSuccess.
            GoogleInAppBillingV3Controller.getInstance().checkOrphanedReceipts(of(GoogleInAppBillingV3Controller.PurchaseListener.class));
            confirm().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals("onSuccess", await()[0]);
            assertTrue(Host.platform.reports("/_api_currency_purchase").get(before + 1).contains("coin500"));
            // A second check finds nothing left to report, and the listener's second argument is
            // -4.
            GoogleInAppBillingV3Controller.getInstance().checkOrphanedReceipts(of(GoogleInAppBillingV3Controller.PurchaseListener.class));
            assertEquals(-4, await()[1]);
        } finally {
            // The paid flag is reset in finally so that it cannot carry into other tests.
            InAppBillingService.reset();
        }
    }

    /** The market's checkout page answers; the receipt goes to the IAB API and the market is told it is settled. */
    static String checkout(Activity main) throws Exception {
        // Sending the last IntentSender request opens the market's checkout activity, which
        // MarketBillingService.checkout then completes.
        shadowOf(main).getLastIntentSenderRequest().send();
        MarketBillingService.checkout(main, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Host.idle();
        List<String> unconfirmed = MarketBillingService.getUnconfirmed();
        // The newest unconfirmed order is the one this checkout produced.
        return unconfirmed.get(unconfirmed.size() - 1);
    }

    /** Once done, the confirmations the SDK started are run as the host runs its service. */
    static void settle(BooleanSupplier done) throws Exception {
        assertTrue(Host.waitFor(done));
        // Every service intent started so far is run in turn with start id 1 until none remain,
        // since Robolectric does not run started services by itself.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            Robolectric.buildService(RalnevanBillingService.class, i).create().startCommand(0, 1);
        Host.idle();
    }

    static boolean orphans() {
        // Orphaned receipts are kept in the RalnevanNativeSdkOrphanedData preferences; any entry
        // means a receipt is still waiting to be sent.
        return !RuntimeEnvironment.getApplication().getSharedPreferences("RalnevanNativeSdkOrphanedData", Context.MODE_PRIVATE).getAll().isEmpty();
    }

    @Test
    public void coinPurchaseWithLegacyBilling() throws Exception {
        // a device without Google Play's billing v3 service
        Activity main = Host.launch(false).get();
        // Launching with false leaves the v3 controller uncreated, so this purchase goes through
        // GoogleInAppBillingController.
        assertFalse(GoogleInAppBillingV3Controller.isCreated());
        SocialApiTest.logIn("iab-b");
        final int n = receipts();
        command("ngcore:///iab_purchase?order_id=o1&product_id=coin100&type=1&unit_price=100");
        // With legacy billing the dialog moves to the done page as soon as the command is handled,
        // before the checkout runs.
        assertEquals(Host.base() + "/_coin_iab_done", loaded());
        String order = checkout(main);
        // Settled means exactly one new receipt and no orphan; the order then no longer counts as
        // unconfirmed.
        settle(() -> receipts() == n + 1 && !orphans());
        assertFalse(MarketBillingService.getUnconfirmed().contains(order) || orphans());
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification with this id exists after a first-time upload succeeds; one appears only
        // after the resend below.
        assertNull(shadowOf(notifications).getNotification(19820320));
        MarketBillingService.setPaid(true);
        try {
            // the IAB API cannot be reached: the receipt stays stored until it is resent
            ServerConfig.getInstance().loadConfig(new JSONObject().put("iapApiUrl", "http://127.0.0.1:" + SocialApiTest.closedPort()));
            command("ngcore:///iab_purchase?order_id=o2&product_id=coin500&type=1&unit_price=500");
            order = checkout(main);
            assertTrue(orphans());
            Field running = GoogleInAppBillingController.class.getDeclaredField("taskRunning");
            running.setAccessible(true);
            // Waits up to 500 rounds of 20 ms, about ten seconds, for the private taskRunning flag
            // to clear, so the failed upload is over before the config is restored.
            for (int i = 0; i < 500 && running.getBoolean(GoogleInAppBillingController.getInstance()); i++) {
                Host.idle();
                Thread.sleep(20);
            }
            // The platform's config is restored so that the resend reaches the IAB API.
            ServerConfig.getInstance().loadConfig(new JSONObject(Host.platform.config()));
            GoogleInAppBillingController.getInstance().resendOrphanedReceipts();
            confirm().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle(() -> !orphans());
            assertFalse(MarketBillingService.getUnconfirmed().contains(order) || orphans());
            // After the resend, a notification with that id has been posted.
            assertNotNull(shadowOf(notifications).getNotification(19820320));
        } finally {
            // Flag and config are restored even when an assertion fails.
            MarketBillingService.setPaid(false);
            ServerConfig.getInstance().loadConfig(new JSONObject(Host.platform.config()));
        }
    }

    @Test
    public void koreanStorePurchases() throws Exception {
        // Only the servers are started here; the SDK is initialised directly for the KR sandbox on
        // a plain Activity.
        Host.servers();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Ralnevan.initializeInternal(Ralnevan.Region.KR, Ralnevan.ServerMode.SANDBOX, "100001", "bomberman-consumer-key",
                "bomberman-consumer-secret", activity, false);
        String olleh = "ngcore:///kr_olleh_purchase?user_id=u1&app_id=100001&olleh_app_id=ol1&di_id=d1";
        String tstore = "ngcore:///kr_tstore_purchase?app_id=100001&product_id=p1&t_id=t1&price=100&bp_ip=10.0.0.1&bp_port=80";
        for (String url : new String[] {olleh, tstore}) {
            // Each command needs a showing dialog, so /_bank is opened again before each one;
            // while unpaid, the command closes that dialog.
            Platform.getInstance().startDialog("/_bank", null);
            Host.idle();
            command(url);
            assertFalse(dialog().dialog.isShowing());
        }
        KROllehControllerImpl.setPaid(true);
        KRTStoreControllerImpl.setPaid(true);
        try {
            // Once paid, each command leads to the coin done page with type=1 and status=0.
            for (String url : new String[] {olleh, tstore}) {
                command(url);
                assertEquals(Host.base() + "/_coin_done?type=1&status=0", loaded());
            }
        } finally {
            KROllehControllerImpl.setPaid(false);
            KRTStoreControllerImpl.setPaid(false);
        }
    }
}
