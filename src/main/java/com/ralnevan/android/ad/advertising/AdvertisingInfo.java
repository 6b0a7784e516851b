/*
 * Each fetch starts a new thread, and the callback is invoked on that thread with null, never on
 * the caller's thread, so callers that touch views must post back to the main thread.
 */
package com.ralnevan.android.ad.advertising;

import android.app.Activity;

import com.ralnevan.android.utils.Logger;

/**
 * Looks up the device's advertising id asynchronously; the callback runs on a worker thread.
 */
public final class AdvertisingInfo
{
  public static void fetch(Activity activity, final AdvertisingInfoCallback callback)
  {
    new Thread(new Runnable() {
      public void run() {
        // The advertising-id provider (Google Play services) is not part of this build, so there is no id.
        Logger.debug("AdvertisingInfo", "no advertising-id provider; reporting none");
        callback.onAdvertisingInfo(null);
      }
    }).start();
  }
}
