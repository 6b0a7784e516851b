/*
 * Works in two roles. As a plain object, bind registers a receiver for purchase broadcasts and
 * binds to the market service. Requests go through send: they run at once when connected, wait in
 * pending while the bind is under way, and are dropped when binding failed. Answers reach the UI
 * through BillingRegistry's connection. As a started service, a CONFIRM_NOTIFICATION intent makes
 * it bind itself and send CONFIRM_NOTIFICATIONS; once a request of that kind has run, the service
 * stops itself.
 */
package com.ralnevan.android.iab;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.ralnevan.android.GoogleInAppBillingController;
import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;

/**
 * Talks to the market billing service. GoogleInAppBillingController uses an instance as a plain
 * object (bind, billing check, purchase request) and hears of purchase state changes through it.
 * Started as a service with CONFIRM_NOTIFICATION, it confirms the notifications of settled receipts.
 * Requests made before the market is connected are sent once it is.
 */
public class RalnevanBillingService extends Service implements ServiceConnection {
	private static final String TAG = "RalnevanBillingService";
	private static final String CONFIRM_NOTIFICATION = "com.ralnevan.android.iab.CONFIRM_NOTIFICATION";
	private static final String PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

	/**
	 * The application context in the object role, or the service itself when started by intent;
	 * null until one of those has happened.
	 */
	private Context context;
	private IMarketBillingService market;
	private boolean bound;
	private boolean listening;
	private boolean started;
	/**
	 * Requests made after bindService succeeded but before onServiceConnected; onServiceConnected
	 * runs them in the order they were added.
	 */
	private final ArrayList<Bundle> pending = new ArrayList<Bundle>();

	/** Every receipt is stored first, so it survives until the IAB API settles it. */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			String signedData = intent.getStringExtra("inapp_signed_data");
			String signature = intent.getStringExtra("inapp_signature");
			Logger.debug(TAG, "Purchase state changed: " + signedData);
			// Done whether or not a connection is registered; with one, the controller also gets
			// the receipt on its handler thread.
			GoogleInAppBillingController.storeOrphanedData(signedData, signature, c);
			BillingConnection connection = BillingRegistry.getConnection();
			if (connection != null) {
				connection.purchaseStateChanged(signedData, signature);
			} else {
				Logger.info(TAG, "No activity is registered; the receipt stays orphaned.");
			}
		}
	};

	/** Binds to the market and listens for purchase state changes until unbind(). */
	public void bind(Context c) {
		context = c.getApplicationContext();
		context.registerReceiver(receiver, new IntentFilter(PURCHASE_STATE_CHANGED), Context.RECEIVER_EXPORTED);
		// Records the registration so unbind unregisters only once; unregistering a receiver that
		// is not registered throws IllegalArgumentException.
		listening = true;
		connect();
	}

	private void connect() {
		Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND");
		intent.setPackage("com.android.vending");
		// When this is false, send neither runs nor queues requests and reports false to the
		// caller.
		bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
		if (!bound) {
			Logger.error(TAG, "Cannot bind to the market billing service.");
		}
	}

	public void unbind() {
		// Both flags make unbind repeatable: onDestroy calls it again after a caller may already
		// have done so.
		if (listening) {
			context.unregisterReceiver(receiver);
			listening = false;
		}
		if (bound) {
			context.unbindService(this);
			bound = false;
		}
		// After unbind both market and bound are unset, so later requests are dropped and send
		// returns false until bind is called again.
		market = null;
	}

	/** The answer comes to GoogleInAppBillingController.setBillingSupported. */
	public boolean startBillingCheck() {
		return send(request("CHECK_BILLING_SUPPORTED"));
	}

	/** The market's checkout page opens from the registered activity. */
	public boolean requestPurchase(String sku, String payloadJson) {
		Bundle request = request("REQUEST_PURCHASE");
		request.putString("ITEM_ID", sku);
		request.putString("DEVELOPER_PAYLOAD", payloadJson);
		return send(request);
	}

	private Bundle request(String method) {
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", method);
		request.putInt("API_VERSION", 2);
		request.putString("PACKAGE_NAME", context.getPackageName());
		return request;
	}

	/** False when the market cannot be bound. */
	private boolean send(Bundle request) {
		// Three cases: connected runs the request now and returns true; bound but not yet
		// connected queues it and returns true; not bound drops it and returns false.
		if (market != null) {
			run(request);
		} else if (bound) {
			pending.add(request);
		}
		return bound;
	}

	private void run(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		Bundle response;
		try {
			response = market.sendBillingRequest(request);
		} catch (RemoteException e) {
			Logger.error(TAG, "Billing request failed: " + method, e);
			return;
		}
		// A missing RESPONSE_CODE reads as 6, so it fails like any other non-zero code; only 0
		// counts as success for both request kinds.
		int code = response.getInt("RESPONSE_CODE", 6);
		Logger.debug(TAG, method + " answered " + code);
		BillingConnection connection = BillingRegistry.getConnection();
		if ("CHECK_BILLING_SUPPORTED".equals(method)) {
			if (connection != null) {
				connection.setBillingSupported(code == 0);
			}
		} else if ("REQUEST_PURCHASE".equals(method)) {
			PendingIntent purchaseIntent = response.getParcelable("PURCHASE_INTENT");
			// The checkout opens only when the market answered 0, supplied an intent and an
			// activity is registered; otherwise the request ends after the debug log.
			if (code == 0 && purchaseIntent != null && connection != null) {
				connection.startBuyPage(purchaseIntent);
			}
		} else if (started) {
			// CONFIRM_NOTIFICATIONS was this service's only work.
			stopSelf();
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// asInterface returns null for a null binder; the queued requests then stay in pending.
		market = IMarketBillingService.Stub.asInterface(service);
		if (market == null) {
			Logger.error(TAG, "Not a market billing service: " + name);
			return;
		}
		// Draining a copy leaves pending empty before any request runs, so each queued request
		// runs once, in its queued order.
		ArrayList<Bundle> requests = new ArrayList<Bundle>(pending);
		pending.clear();
		for (Bundle request : requests) {
			run(request);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// bound stays true after a disconnect, so new requests queue until the market connects
		// again.
		market = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Any other action, or a null intent, does nothing.
		if (intent != null && CONFIRM_NOTIFICATION.equals(intent.getAction())) {
			started = true;
			// A null context means this service instance has not connected yet; later start
			// commands reuse the existing binding, queueing or running directly.
			if (context == null) {
				context = this;
				connect();
			}
			Bundle request = request("CONFIRM_NOTIFICATIONS");
			// The IDs come from the intent's "notification_id" string array; send's result is not
			// checked.
			request.putStringArray("NOTIFY_IDS", intent.getStringArrayExtra("notification_id"));
			send(request);
		}
		// START_NOT_STICKY means the system does not recreate the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind to this service.
		return null;
	}

	@Override
	public void onDestroy() {
		unbind();
		super.onDestroy();
	}
}
