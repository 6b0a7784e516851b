/*
 * Lazily builds one shared instance; the first getSessionId reads the id from preferences or
 * creates it, then keeps the parsed UUID in memory for the rest of the process, and
 * synchronisation stops two threads from making two ids.
 */
package com.ralnevan.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.ralnevan.android.ActivityStateManager;

import java.util.UUID;

/**
 * Keeps a UUID that is made on first use and stays the same for this install (stored in the
 * primary activity's SharedPreferences).
 */
public final class SessionManager
{
  private static final String PREFS = "ralnevan_session";
  private static final String KEY_SESSION_ID = "session_id";
  private static SessionManager instance = null;
  private UUID sessionId = null;

  public static synchronized SessionManager getInstance()
  {
    if (instance == null)
      instance = new SessionManager();
    return instance;
  }

  public synchronized UUID getSessionId()
  {
    if (sessionId == null) {
      Activity activity = ActivityStateManager.getInstance().getPrimaryActivity();
      SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      String stored = prefs.getString(KEY_SESSION_ID, null);
      if (stored == null) {
        stored = UUID.randomUUID().toString();
        // commit writes synchronously, so the new id is on disk before it is returned and a
        // restart reads the same value.
        prefs.edit().putString(KEY_SESSION_ID, stored).commit();
        Logger.debug("SessionManager", "created session id " + stored);
      }
      // A stored string that is not a UUID makes fromString throw IllegalArgumentException.
      sessionId = UUID.fromString(stored);
    }
    return sessionId;
  }
}
