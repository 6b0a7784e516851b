/*
 * Writes one info-level line per purchase step under the Tracker tag; nothing is stored, so the
 * steps can only be seen in the log.
 */
package com.ralnevan.android.utils;

/**
 * Records the steps of a purchase flow, keyed by the order id, in the SDK's log.
 */
public final class Tracker
{
  public static void track(String orderId, String step)
  {
    Logger.info("Tracker", "order " + orderId + " step " + step);
  }

  public static void track(String orderId, String step, String detail)
  {
    Logger.info("Tracker", "order " + orderId + " step " + step + ": " + detail);
  }
}
