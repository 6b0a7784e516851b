/*
 * Two separate ids for server calls: getDeviceId reads SessionManager and getDuid reads Platform,
 * so each needs its singleton set up before it is called.
 */
package com.ralnevan.android.analytics;

import com.ralnevan.android.Platform;
import com.ralnevan.android.utils.SessionManager;

/**
 * Ids that tell the server which device it talks to.
 */
public final class DeviceIdentifier
{
  /** The per-install UUID kept by SessionManager; stable until the app is reinstalled. */
  public static String getDeviceId()
  {
    return SessionManager.getInstance().getSessionId().toString();
  }

  /** Platform's device UUID (set in the JP region only). */
  public static String getDuid()
  {
    return Platform.getInstance().getDeviceUuid();
  }
}
