/*
 * Called once per fetch, on the thread that AdvertisingInfo starts.
 */
package com.ralnevan.android.ad.advertising;

/**
 * Receives the advertising id, or null when there is none.
 */
public interface AdvertisingInfoCallback
{
  void onAdvertisingInfo(String advertisingId);
}
