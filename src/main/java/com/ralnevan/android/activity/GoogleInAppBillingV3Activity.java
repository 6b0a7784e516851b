/*
 * Stands between the billing controller and Google Play's purchase screen: started with a
 * PendingIntent extra, it launches that intent for a result and finishes after passing on either
 * the result or a failure.
 */
package com.ralnevan.android.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.ralnevan.android.GoogleInAppBillingV3Controller;
import com.ralnevan.android.utils.Logger;

/**
 * Opens Google Play's purchase page from the BUY_INTENT it is started with, and hands the page's
 * result to GoogleInAppBillingV3Controller.handlePurchaseResult.
 */
public class GoogleInAppBillingV3Activity extends Activity {
	private static final String TAG = "GoogleInAppBillingV3Activity";
	/**
	 * Request code of the purchase launch; onActivityResult hands results with any other code to
	 * the superclass.
	 */
	private static final int REQUEST_PURCHASE = 10001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Recreated while the purchase page is open: its result still comes here.
			return;
		}
		PendingIntent buyIntent = getIntent().getParcelableExtra("BUY_INTENT");
		if (buyIntent == null) {
			fail("No BUY_INTENT");
			return;
		}
		try {
			// The empty fill-in Intent and the zero flag mask, flag values and extra flags start
			// the PendingIntent as it is.
			startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_PURCHASE, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			fail(e.toString());
		}
	}

	/** Reported as the controller's "Send intent failed" code. */
	private void fail(String reason) {
		Logger.error(TAG, "Cannot open the purchase page: " + reason);
		// The controller gets -1004 and a fixed message; the reason is only logged.
		GoogleInAppBillingV3Controller.getInstance().reportPurchaseFailure(-1004, "Send intent failed");
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_PURCHASE) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		Logger.debug(TAG, "Purchase page result: " + resultCode);
		GoogleInAppBillingV3Controller.getInstance().handlePurchaseResult(resultCode, data);
		finish();
	}
}
