/*
 * Stores the install referrer from the store's broadcast in a private preferences file, where
 * getReferrer reads it back; a later broadcast overwrites the earlier value.
 */
package com.ralnevan.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.android.utils.Logger;

/**
 * Receives the store's INSTALL_REFERRER broadcast and keeps the referrer for the login cookies.
 */
public class TrackingReceiver extends BroadcastReceiver {
  private static final String PREFS = "ralnevan_tracking";
  private static final String KEY = "referrer";

  @Override
  public void onReceive(Context context, Intent intent) {
    String referrer = intent.getStringExtra("referrer");
    Logger.debug("TrackingReceiver", "referrer=" + referrer);
    // The referrer is logged for every intent but kept only for the INSTALL_REFERRER action with a
    // non-null referrer; commit writes synchronously before onReceive returns.
    if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction()) && referrer != null) {
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, referrer).commit();
    }
  }

  /** The stored install referrer, or null when none arrived. */
  public static String getReferrer(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
  }
}
