/*
 * Holds the advertising id in a volatile static, so a value set on a worker thread is seen by
 * later readers; AnalyticsManager turns null into "".
 */
package com.ralnevan.android.analytics;

/**
 * Values that go with every analytics report. The advertising id arrives asynchronously and is ""
 * when the device has none.
 */
public final class AnalyticsEvents
{
  private static volatile String advertisingId = null;

  public static void setAdvertisingId(String id)
  {
    advertisingId = id;
  }

  /** null until setAdvertisingId has run. */
  public static String getAdvertisingId()
  {
    return advertisingId;
  }
}
