/*
 * Turns the market's signed JSON into one PurchaseData per order whose purchaseState is known. If
 * the outer JSON or an order element fails to parse, parse returns null. A bad developer payload
 * only leaves productKey null, and a missing "orders" array gives an empty list.
 */
package com.ralnevan.android.iab;

import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the orders of the market's signed data, {"nonce":...,"orders":[{...}, ...]}.
 */
public final class PurchaseDataParser {
	private static final String TAG = "PurchaseDataParser";

	/** In the order of the market's purchaseState values 0, 1 and 2. */
	public enum PurchaseState { PURCHASED, CANCELED, REFUNDED }

	public static final class PurchaseData {
		public PurchaseState state;
		public String notificationId;
		public String orderId;
		/** The "key" of the developer payload that the purchase request sent. */
		public String productKey;

		@Override
		public String toString() {
			return orderId + ":" + state + ":" + productKey + ":" + notificationId;
		}
	}

	/**
	 * Returns null when signedData is not JSON. Orders with an unknown state are skipped.
	 */
	public static ArrayList<PurchaseData> parse(String signedData) {
		if (signedData == null) {
			return null;
		}
		ArrayList<PurchaseData> list = new ArrayList<PurchaseData>();
		try {
			JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
			// The null check sits in the loop condition, so a missing or non-array "orders" yields
			// the empty list instead of an exception.
			for (int i = 0; orders != null && i < orders.length(); i++) {
				// getJSONObject throws when an element is not an object, which abandons the whole
				// list and returns null through the outer catch.
				JSONObject order = orders.getJSONObject(i);
				int state = order.optInt("purchaseState", -1);
				// Example: purchaseState 1 maps to CANCELED; a missing field reads as -1 and a
				// value of 3 is past the enum, and both are skipped with a warning.
				if (state < 0 || state >= PurchaseState.values().length) {
					Logger.warn(TAG, "Unknown purchase state: " + order);
					continue;
				}
				PurchaseData data = new PurchaseData();
				data.state = PurchaseState.values()[state];
				data.notificationId = order.optString("notificationId", null);
				data.orderId = order.optString("orderId", null);
				String payload = order.optString("developerPayload", null);
				if (payload != null) {
					try {
						data.productKey = new JSONObject(payload).optString("key", null);
					} catch (JSONException e) {
						Logger.warn(TAG, "Developer payload is not JSON: " + payload);
					}
				}
				list.add(data);
			}
		} catch (JSONException e) {
			Logger.warn(TAG, "Signed data is not JSON: " + signedData, e);
			return null;
		}
		return list;
	}
}
