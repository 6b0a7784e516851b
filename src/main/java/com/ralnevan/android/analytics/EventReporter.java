/*
 * Posts analytics reports to one URL chosen once by init: the development config's "analyticsUrl"
 * when a config exists, otherwise the URL passed in. init must run before send, which reads the
 * shared static url. Each send copies that URL and starts its own thread, which POSTs the JSON as
 * UTF-8 and logs the HTTP status. Nothing is returned to the caller, and no exception leaves the
 * thread.
 */
package com.ralnevan.android.analytics;

import android.content.Context;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.utils.Logger;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends analytics reports: each one is POSTed as application/json to the URL given to init, on a
 * worker thread. A failure is only logged.
 */
public final class EventReporter
{
  private static final String TAG = "EventReporter";
  private static String url = null;

  /**
   * The context is not needed for sending; the URL is the server's analytics URL, unless the
   * development config names another under "analyticsUrl".
   */
  public static void init(Context context, String analyticsUrl)
  {
    JSONObject config = Ralnevan.getConfig();
    // optString falls back to analyticsUrl when the config has no such key, so a config without it
    // still uses the server's URL.
    url = config == null ? analyticsUrl : config.optString("analyticsUrl", analyticsUrl);
    Logger.debug(TAG, "analytics URL: " + url);
  }

  static void send(final String json)
  {
    // Copied before the thread starts, so a later init does not change where this report goes; if
    // init never ran, target is null, the URL constructor throws and the catch below logs it.
    final String target = url;
    new Thread(new Runnable() {
      public void run() {
        try {
          HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
          conn.setRequestMethod("POST");
          conn.setDoOutput(true);
          conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
          OutputStream out = conn.getOutputStream();
          out.write(json.getBytes("UTF-8"));
          out.close();
          // Reading the response code completes the exchange; codes of 400 and up are logged as
          // refused, anything lower as sent.
          int status = conn.getResponseCode();
          conn.disconnect();
          if (status >= 400)
            Logger.warn(TAG, "analytics report refused: HTTP " + status);
          else
            Logger.debug(TAG, "analytics report sent: HTTP " + status);
        } catch (Exception e) {
          Logger.warn(TAG, "analytics report failed", e);
        }
      }
    }).start();
  }
}
