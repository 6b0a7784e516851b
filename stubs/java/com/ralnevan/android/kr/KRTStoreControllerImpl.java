/*
 * Stand-in for the T store module that KRTStoreController loads by name: the members it looks up
 * by reflection. It answers unpaid (onError with a payment-not-done Error) unless a test calls
 * setPaid(true).
 */
package com.ralnevan.android.kr;

import android.app.Activity;

import com.ralnevan.android.Error;
import com.ralnevan.android.purchase.KRTStoreController;

public class KRTStoreControllerImpl {
    private static final String TAG = "KRTStoreControllerImpl";
    private static KRTStoreControllerImpl instance = null;
    private static boolean paid = false;

    private Activity activity;

    /** Only a test's own call makes a purchase end as paid. */
    public static synchronized void setPaid(boolean value) {
        paid = value;
    }

    public static synchronized KRTStoreControllerImpl getInstance() {
        if (instance == null) {
            instance = new KRTStoreControllerImpl();
        }
        return instance;
    }

    public void initialize(Activity activity) {
        this.activity = activity;
        KRTStoreController.logd(TAG, "initialize: " + activity);
    }

    public void onRestart() {
        KRTStoreController.logd(TAG, "onRestart: " + activity);
    }

    public void onStop() {
        KRTStoreController.logd(TAG, "onStop: " + activity);
    }

    /** Paid, the result given is the store's success status 0, which the caller shows on its page. */
    public void purchaseItem(String appId, String productId, String tId, String price, String bpIp, int bpPort,
            KRTStoreController.OnPurchaseComplete callback) {
        KRTStoreController.logd(TAG, "purchaseItem: " + appId + " " + productId + " " + tId + " " + price
                + " " + bpIp + ":" + bpPort);
        synchronized (KRTStoreControllerImpl.class) {
            if (!paid) {
                callback.onError(new Error(402, "payment not done: " + productId));
                return;
            }
        }
        callback.onComplete("0");
    }
}
