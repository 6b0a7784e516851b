/*
 * Stand-in for the legacy market billing service behind IMarketBillingService. It answers
 * unpaid: a checkout ends as a cancelled (not paid) order unless a test calls setPaid(true). A test
 * plays the market's part: it binds onBind's binder for the SDK and, for the checkout page the SDK
 * opened, calls checkout(...), which broadcasts the order's state to the app as the market does.
 * Orders stay unconfirmed until the app sends CONFIRM_NOTIFICATIONS.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketBillingService extends Service {
    private static boolean paid = false;
    private static int count = 0;
    /** Notification ids of orders not yet confirmed by the app. */
    private static final ArrayList<String> unconfirmed = new ArrayList<String>();

    /** Only a test's own call makes a checkout end as paid. */
    public static synchronized void setPaid(boolean value) {
        paid = value;
    }

    public static synchronized ArrayList<String> getUnconfirmed() {
        return new ArrayList<String>(unconfirmed);
    }

    /**
     * Ends the checkout of a purchase request (the Intent inside PURCHASE_INTENT): the order is
     * purchased (state 0) if a test set paid, otherwise cancelled (state 1), and its signed data
     * is broadcast to the requesting package.
     */
    public static synchronized void checkout(Context context, Intent purchaseRequest) throws JSONException {
        String packageName = purchaseRequest.getStringExtra("PACKAGE_NAME");
        String notificationId = "standin-notification-" + (++count);
        JSONObject order = new JSONObject();
        order.put("notificationId", notificationId);
        order.put("orderId", "standin-order-" + count);
        order.put("packageName", packageName);
        order.put("productId", purchaseRequest.getStringExtra("ITEM_ID"));
        order.put("purchaseTime", System.currentTimeMillis());
        order.put("purchaseState", paid ? 0 : 1);
        order.put("developerPayload", purchaseRequest.getStringExtra("DEVELOPER_PAYLOAD"));
        unconfirmed.add(notificationId);
        String signedData = new JSONObject().put("orders", new JSONArray().put(order)).toString();
        // The market first broadcasts IN_APP_NOTIFY with the notification id and sends
        // PURCHASE_STATE_CHANGED, with the app's nonce in the JSON, only after a
        // GET_PURCHASE_INFORMATION request; here the state goes out at once and with no nonce.
        Intent intent = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
        intent.setPackage(packageName);
        intent.putExtra("inapp_signed_data", signedData);
        intent.putExtra("inapp_signature", InAppBillingService.sign(signedData));
        context.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IMarketBillingService.Stub() {
            @Override
            public Bundle sendBillingRequest(Bundle request) {
                String method = request.getString("BILLING_REQUEST");
                Bundle response = new Bundle();
                int code = 0;
                synchronized (MarketBillingService.class) {
                    if ("REQUEST_PURCHASE".equals(method)) {
                        Intent checkoutPage = new Intent("com.android.vending.billing.CHECKOUT");
                        checkoutPage.setPackage("com.android.vending");
                        checkoutPage.putExtras(request);
                        response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(MarketBillingService.this,
                                ++count, checkoutPage, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                        response.putLong("REQUEST_ID", count);
                    } else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
                        String[] ids = request.getStringArray("NOTIFY_IDS");
                        unconfirmed.removeAll(Arrays.asList(ids == null ? new String[0] : ids));
                    } else if (!"CHECK_BILLING_SUPPORTED".equals(method)) {
                        // GET_PURCHASE_INFORMATION and RESTORE_TRANSACTIONS, which the market
                        // serves, also end here with code 5.
                        code = 5; // developer error: a request this stand-in does not know
                    }
                }
                response.putInt("RESPONSE_CODE", code);
                return response;
            }
        };
    }
}
