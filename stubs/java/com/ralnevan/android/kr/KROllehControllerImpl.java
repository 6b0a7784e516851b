/*
 * Stand-in for the Olleh store module that KROllehController loads by name: the members it looks
 * up by reflection. It answers unpaid (onError with a payment-not-done Error) unless a test calls
 * setPaid(true).
 */
package com.ralnevan.android.kr;

import android.app.Activity;

import com.ralnevan.android.Error;
import com.ralnevan.android.purchase.KROllehController;

public class KROllehControllerImpl {
    private static final String TAG = "KROllehControllerImpl";
    private static KROllehControllerImpl instance = null;
    private static boolean paid = false;

    private Activity activity;

    /** Only a test's own call makes a purchase end as paid. */
    public static synchronized void setPaid(boolean value) {
        paid = value;
    }

    public static synchronized KROllehControllerImpl getInstance() {
        if (instance == null) {
            instance = new KROllehControllerImpl();
        }
        return instance;
    }

    public void initialize(Activity activity) {
        this.activity = activity;
        KROllehController.logd(TAG, "initialize: " + activity);
    }

    public void onRestart() {
        KROllehController.logd(TAG, "onRestart: " + activity);
    }

    public void onStop() {
        KROllehController.logd(TAG, "onStop: " + activity);
    }

    /** Paid, the result given is the store's success status 0, which the caller shows on its page. */
    public void purchaseItem(String userId, String appId, String ollehAppId, String diId,
            KROllehController.OnPurchaseComplete callback) {
        KROllehController.logd(TAG, "purchaseItem: " + userId + " " + appId + " " + ollehAppId + " " + diId);
        synchronized (KROllehControllerImpl.class) {
            if (!paid) {
                callback.onError(new Error(402, "payment not done: " + diId));
                return;
            }
        }
        callback.onComplete("0");
    }
}
