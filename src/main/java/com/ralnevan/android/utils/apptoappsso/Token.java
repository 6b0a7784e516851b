/*
 * A Value whose text is built on demand: getData serialises the two fields to JSON, and fromValue
 * parses any Value's text back into a new Token.
 */
package com.ralnevan.android.utils.apptoappsso;

import android.text.TextUtils;

import com.ralnevan.android.utils.sharedkeyvaluestore.Value;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The remember-me token and the package that saved it, stored as the JSON
 * {"token":..,"packageName":..}.
 */
public class Token extends Value {
  private String token;
  private String packageName;

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public String getPackageName() {
    return packageName;
  }

  public void setPackageName(String packageName) {
    this.packageName = packageName;
  }

  /** A token is usable when it is not empty. */
  public boolean isValid() {
    return !TextUtils.isEmpty(token);
  }

  @Override
  public String getData() {
    JSONObject json = new JSONObject();
    try {
      // JSONObject.put with a null value removes the key, so a missing token or package name is
      // simply absent from the JSON.
      json.put("token", token);
      json.put("packageName", packageName);
    } catch (JSONException e) {
      return null;
    }
    return json.toString();
  }

  /** The token stored in the value, or null when the value does not hold one. */
  public static Token fromValue(Value value) {
    if (value == null || value.getData() == null)
      return null;
    try {
      // Text that is not a JSON object makes this constructor throw, so fromValue returns null.
      JSONObject json = new JSONObject(value.getData());
      Token token = new Token();
      // optString with a null fallback gives null for a missing key, and isValid then reports
      // false.
      token.setToken(json.optString("token", null));
      token.setPackageName(json.optString("packageName", null));
      return token;
    } catch (JSONException e) {
      return null;
    }
  }
}
