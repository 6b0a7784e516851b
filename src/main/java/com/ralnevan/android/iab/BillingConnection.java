/*
 * Ties one activity and its handler to the billing flow: RalnevanBillingService takes the
 * connection registered in BillingRegistry and calls these methods on whatever thread the market
 * answers on. The two result methods repost onto the handler's thread and forward to the
 * controller singleton. startBuyPage launches the checkout intent straight from the activity.
 */
package com.ralnevan.android.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import com.ralnevan.android.GoogleInAppBillingController;
import com.ralnevan.android.utils.Logger;

/**
 * Carries the billing service's answers to GoogleInAppBillingController on the handler's thread,
 * and opens the market's checkout page from the registered activity.
 */
public final class BillingConnection {
	private static final String TAG = "BillingConnection";

	private final Activity activity;
	private final Handler handler;

	public BillingConnection(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	void startBuyPage(PendingIntent purchaseIntent) {
		try {
			// The empty fill-in intent and the zero flag mask, flag values and extra flags launch
			// the market's sender unchanged.
			activity.startIntentSender(purchaseIntent.getIntentSender(), new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			Logger.error(TAG, "Cannot start the checkout page.", e);
		}
	}

	void setBillingSupported(final boolean supported) {
		handler.post(new Runnable() {
			public void run() {
				// The controller is looked up when the runnable runs, not when it is posted; if
				// none exists by then, the result is dropped without a log.
				GoogleInAppBillingController controller = GoogleInAppBillingController.getInstance();
				if (controller != null) {
					controller.setBillingSupported(supported);
				}
			}
		});
	}

	void purchaseStateChanged(final String signedData, final String signature) {
		handler.post(new Runnable() {
			public void run() {
				GoogleInAppBillingController controller = GoogleInAppBillingController.getInstance();
				if (controller != null) {
					controller.onPurchaseStateChanged(signedData, signature);
				}
			}
		});
	}
}
