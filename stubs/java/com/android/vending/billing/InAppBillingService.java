/*
 * Stand-in for Google Play's in-app billing (version 3) service behind IInAppBillingService. It
 * keeps purchases in memory and answers unpaid: a buy ends as cancelled by the user unless a test
 * calls setPaid(true). A test plays Google Play's part: it binds onBind's binder for the SDK and
 * delivers buyResult(...) of the purchase page to the activity that opened it.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends Service {
    /** The "user canceled" code as the SDK's describeResponse table names it. */
    static final int USER_CANCELED = 2;
    static final int ITEM_ALREADY_OWNED = 7;
    static final int ITEM_NOT_OWNED = 8;

    private static boolean paid = false;
    private static int count = 0;
    /** Purchases not yet consumed, as their JSON. */
    private static final ArrayList<JSONObject> owned = new ArrayList<JSONObject>();

    /** Only a test's own call makes a buy end as paid. */
    public static synchronized void setPaid(boolean value) {
        paid = value;
    }

    public static synchronized void reset() {
        paid = false;
        owned.clear();
    }

    /** What the purchase page gives back: resultCode and data for onActivityResult. */
    public static final class BuyResult {
        public int resultCode;
        public Intent data;
    }

    /**
     * The purchase page's result for the Intent inside a BUY_INTENT PendingIntent. Paid, the
     * purchase is recorded as owned until consumed.
     */
    public static synchronized BuyResult buyResult(Intent buyRequest) throws JSONException {
        BuyResult result = new BuyResult();
        result.data = new Intent();
        if (!paid) {
            result.resultCode = Activity.RESULT_CANCELED;
            result.data.putExtra("RESPONSE_CODE", USER_CANCELED);
            return result;
        }
        String packageName = buyRequest.getStringExtra("packageName");
        String sku = buyRequest.getStringExtra("sku");
        String payload = buyRequest.getStringExtra("developerPayload");
        String orderId = "GPA.standin." + (++count);
        JSONObject purchase = new JSONObject();
        purchase.put("orderId", orderId);
        purchase.put("packageName", packageName);
        purchase.put("productId", sku);
        purchase.put("purchaseTime", System.currentTimeMillis());
        purchase.put("purchaseState", 0);
        purchase.put("developerPayload", payload);
        purchase.put("purchaseToken", sign(packageName + ":" + sku + ":" + orderId + ":" + payload));
        owned.add(purchase);
        String signedData = purchase.toString();
        result.resultCode = Activity.RESULT_OK;
        result.data.putExtra("RESPONSE_CODE", 0);
        result.data.putExtra("INAPP_PURCHASE_DATA", signedData);
        result.data.putExtra("INAPP_DATA_SIGNATURE", sign(signedData));
        return result;
    }

    /** Base64 of the SHA-256 of the text; a stand-in server checks a signature the same way. */
    public static String sign(String text) {
        try {
            // Google Play signs with the developer's RSA key, and the app checks that signature
            // with its public key; this unkeyed digest matches only a check that recomputes the
            // same hash.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject find(String packageName, String key, String value) {
        for (JSONObject purchase : owned) {
            if (purchase.optString("packageName").equals(packageName) && purchase.optString(key).equals(value)) {
                return purchase;
            }
        }
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                    String developerPayload) {
                Bundle response = new Bundle();
                synchronized (InAppBillingService.class) {
                    if (find(packageName, "productId", sku) != null) {
                        response.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
                        return response;
                    }
                    Intent request = new Intent("com.android.vending.billing.PURCHASE");
                    request.setPackage("com.android.vending");
                    request.putExtra("packageName", packageName);
                    request.putExtra("sku", sku);
                    request.putExtra("developerPayload", developerPayload);
                    response.putInt("RESPONSE_CODE", 0);
                    response.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this,
                            ++count, request, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                }
                return response;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                synchronized (InAppBillingService.class) {
                    JSONObject purchase = find(packageName, "purchaseToken", purchaseToken);
                    return purchase != null && owned.remove(purchase) ? 0 : ITEM_NOT_OWNED;
                }
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                // apiVersion, type and continuationToken are ignored, and every owned purchase of
                // the package comes back in one page with no INAPP_CONTINUATION_TOKEN, whereas
                // Google Play pages long lists through that token.
                ArrayList<String> skus = new ArrayList<String>();
                ArrayList<String> data = new ArrayList<String>();
                ArrayList<String> signatures = new ArrayList<String>();
                synchronized (InAppBillingService.class) {
                    for (JSONObject purchase : owned) {
                        if (purchase.optString("packageName").equals(packageName)) {
                            skus.add(purchase.optString("productId"));
                            data.add(purchase.toString());
                            signatures.add(sign(purchase.toString()));
                        }
                    }
                }
                Bundle response = new Bundle();
                response.putInt("RESPONSE_CODE", 0);
                response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
                response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return response;
            }
        };
    }
}
