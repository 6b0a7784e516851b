/*
 * Buffers analytics events as JSON in memory and sends them as one report per flush. start creates
 * the single instance and adds a launch event on every call; flush wraps the events with the
 * device and advertising ids and passes the text to EventReporter. Adding and flushing both lock
 * the instance.
 */
package com.ralnevan.android.analytics;

import android.app.Activity;

import com.ralnevan.android.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects analytics events and hands them to EventReporter on flush. It exists once start has
 * run; start records a launch event.
 */
public final class AnalyticsManager
{
  private static final String TAG = "AnalyticsManager";
  private static AnalyticsManager instance = null;
  private JSONArray pending = new JSONArray();

  /** null until start has run. */
  public static synchronized AnalyticsManager getInstance()
  {
    return instance;
  }

  public static synchronized void start(Activity activity)
  {
    // Repeated calls keep the same instance and its pending events, adding one more launch event
    // each time.
    if (instance == null)
      instance = new AnalyticsManager();
    try {
      JSONObject launch = new JSONObject();
      launch.put("event", "launch");
      launch.put("package", activity.getPackageName());
      launch.put("time", System.currentTimeMillis());
      instance.add(launch);
    } catch (JSONException e) {
      Logger.warn(TAG, "could not record the launch event", e);
    }
  }

  private synchronized void add(JSONObject event)
  {
    pending.put(event);
  }

  /**
   * Sends the pending events with the device id and the advertising id ("" while it is unknown),
   * and clears them. Does nothing when none are pending.
   */
  public synchronized void flush()
  {
    if (pending.length() == 0)
      return;
    try {
      JSONObject report = new JSONObject();
      String advertisingId = AnalyticsEvents.getAdvertisingId();
      report.put("deviceId", DeviceIdentifier.getDeviceId());
      report.put("advertisingId", advertisingId == null ? "" : advertisingId);
      report.put("events", pending);
      // The buffer is replaced only after the report holds it, so a JSONException before this
      // point leaves the events pending for the next flush.
      pending = new JSONArray();
      EventReporter.send(report.toString());
    } catch (JSONException e) {
      Logger.warn(TAG, "could not build the analytics report", e);
    }
  }
}
