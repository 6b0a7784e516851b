/*
 * Holds one device's push registration as four strings fixed at construction and turns it into the
 * JSON object that the token update call carries. encode builds a fresh JSONObject from the fields
 * on every call, and nothing changes them afterwards, so one instance can be encoded any number of
 * times.
 */
package com.ralnevan.android.jp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The push registration sent with remotenotification.updateToken.
 */
final class NotificationToken {
  private final String registrationId;
  private final String deviceId;
  private final String bundleId;
  private final String type;

  /**
   * @param registrationId the push service's registration id
   * @param deviceId the hashed device id
   * @param bundleId the app's package name
   * @param type the push service, "GCM"
   */
  NotificationToken(String registrationId, String deviceId, String bundleId, String type) {
    this.registrationId = registrationId;
    this.deviceId = deviceId;
    this.bundleId = bundleId;
    this.type = type;
  }

  /** {"registrationId":..,"deviceId":..,"bundleId":..,"type":..} */
  JSONObject encode() throws JSONException {
    // A null field makes put drop that key rather than store null, so the object can have fewer
    // than four keys.
    JSONObject json = new JSONObject();
    json.put("registrationId", registrationId);
    json.put("deviceId", deviceId);
    json.put("bundleId", bundleId);
    json.put("type", type);
    return json;
  }
}
