/*
 * Keeps cookies in memory in a BasicCookieStore and mirrors them to a private SharedPreferences
 * file, one JSON string per cookie. The constructor rebuilds the memory store from that file, and
 * every change to the set (adding, clearing, clearing expired ones) rewrites the whole file. The
 * public methods are synchronized on the store, so reads and rewrites do not interleave.
 */
package com.ralnevan.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnevan.android.utils.Logger;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cookie jar for the SDK's HTTP requests, kept in SharedPreferences so it outlives the process.
 */
public class PersistentCookieStore implements CookieStore {
  private final SharedPreferences prefs;
  private final BasicCookieStore cookies = new BasicCookieStore();

  public PersistentCookieStore(Context context) {
    prefs = context.getSharedPreferences("ralnevan_cookies", Context.MODE_PRIVATE);
    // Every stored value is read back whatever its key; a value that is not a JSON object with a
    // name and a value is logged and skipped, so one bad entry does not lose the others.
    for (Iterator it = prefs.getAll().values().iterator(); it.hasNext();) {
      try {
        JSONObject json = new JSONObject(String.valueOf(it.next()));
        BasicClientCookie cookie = new BasicClientCookie(json.getString("name"), json.getString("value"));
        cookie.setDomain(json.optString("domain", null));
        // A missing path falls back to "/"; the expiry is milliseconds since the epoch, as save
        // writes it.
        cookie.setPath(json.optString("path", "/"));
        if (json.has("expiry"))
          cookie.setExpiryDate(new Date(json.getLong("expiry")));
        cookies.addCookie(cookie);
      } catch (JSONException e) {
        Logger.warn("PersistentCookieStore", "skipping a broken cookie", e);
      }
    }
  }

  /**
   * Adds each "name=value" of a Cookie header as a cookie of the host with path "/". A null
   * header adds nothing.
   */
  public void setCookies(String host, String cookieHeader) {
    if (cookieHeader == null)
      return;
    String[] parts = cookieHeader.split(";");
    for (int i = 0; i < parts.length; i++) {
      String part = parts[i].trim();
      // eq <= 0 skips parts with no "=" and parts that start with it: "a=1; flag; =x" yields only
      // cookie a with value "1". Each cookie goes through addCookie, so the file is rewritten once
      // per cookie.
      int eq = part.indexOf('=');
      if (eq <= 0)
        continue;
      BasicClientCookie cookie = new BasicClientCookie(part.substring(0, eq), part.substring(eq + 1));
      cookie.setDomain(host);
      cookie.setPath("/");
      addCookie(cookie);
    }
  }

  @Override
  public synchronized void addCookie(Cookie cookie) {
    cookies.addCookie(cookie);
    save();
  }

  @Override
  public synchronized List<Cookie> getCookies() {
    return cookies.getCookies();
  }

  @Override
  public synchronized boolean clearExpired(Date date) {
    boolean removed = cookies.clearExpired(date);
    if (removed)
      save();
    return removed;
  }

  @Override
  public synchronized void clear() {
    cookies.clear();
    save();
  }

  private void save() {
    // Clearing first drops the keys of cookies no longer in memory; the key joins name, domain and
    // path, so cookie sid of domain h with path / is stored under "sid@h/", and cookies that
    // differ in any of the three get separate entries.
    SharedPreferences.Editor editor = prefs.edit().clear();
    for (Iterator it = cookies.getCookies().iterator(); it.hasNext();) {
      Cookie cookie = (Cookie) it.next();
      try {
        JSONObject json = new JSONObject();
        json.put("name", cookie.getName());
        json.put("value", cookie.getValue());
        json.put("domain", cookie.getDomain());
        json.put("path", cookie.getPath());
        if (cookie.getExpiryDate() != null)
          json.put("expiry", cookie.getExpiryDate().getTime());
        editor.putString(cookie.getName() + "@" + cookie.getDomain() + cookie.getPath(), json.toString());
      } catch (JSONException e) {
        Logger.warn("PersistentCookieStore", "could not keep cookie " + cookie.getName(), e);
      }
    }
    editor.commit();
  }
}
