/*
 * A mutable holder whose fields are set one by one and then turned into JSON by toJsonObject.
 * Unset strings stay null and badge stays 0.
 */
package com.ralnevan.android.social.common;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push message: its text, optional badge, sound and style, and extra key/value pairs. Build one
 * with the setters (a received push: one setter or putExtra per Intent extra).
 */
public class RemoteNotificationPayload
{
  private String message;
  private int badge;
  private String sound;
  private String style;
  /**
   * A raw map filled with String values by putExtra. getExtras hands out this same map, so changes
   * made through it reach toJsonObject.
   */
  private HashMap extras = new HashMap();

  public String getMessage() { return message; }
  public void setMessage(String message) { this.message = message; }
  public int getBadge() { return badge; }
  public void setBadge(int badge) { this.badge = badge; }
  public String getSound() { return sound; }
  public void setSound(String sound) { this.sound = sound; }
  public String getStyle() { return style; }
  public void setStyle(String style) { this.style = style; }
  public HashMap getExtras() { return extras; }
  public void putExtra(String key, String value) { extras.put(key, value); }

  /**
   * {"message":..,"badge":..,"sound":..,"style":..,"extras":{..}}; null members are left out.
   */
  public JSONObject toJsonObject()
  {
    JSONObject json = new JSONObject();
    try {
      json.put("message", message);
      // badge is an int, so it is always written, as 0 when unset.
      json.put("badge", badge);
      json.put("sound", sound);
      json.put("style", style);
      JSONObject ext = new JSONObject();
      // HashMap order is not fixed, so the key order inside "extras" can differ between runs. An
      // empty map still yields "extras":{}.
      for (Iterator it = extras.entrySet().iterator(); it.hasNext();) {
        Map.Entry entry = (Map.Entry) it.next();
        ext.put((String) entry.getKey(), entry.getValue());
      }
      json.put("extras", ext);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return json;
  }
}
