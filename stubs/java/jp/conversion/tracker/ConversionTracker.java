/*
 * Stand-in for the conversion tracking SDK's ConversionTracker: the constructor and the two calls
 * the SDK makes. Each sends what it is given as an HTTP GET off the UI thread: sendConversion to the
 * report URL given, with the callback id; sendUserId to the last report URL, with the user id.
 */
package jp.conversion.tracker;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

public class ConversionTracker {
    private static final String TAG = "ConversionTracker";

    private String reportUrl;

    public ConversionTracker(Activity activity) {
        Log.d(TAG, "created for " + activity);
    }

    public void sendConversion(String reportUrl, String callbackId) {
        this.reportUrl = reportUrl;
        get(Uri.parse(reportUrl).buildUpon().appendQueryParameter("callback_id", callbackId).build().toString());
    }

    public void sendUserId(String userId) {
        if (reportUrl == null) {
            Log.w(TAG, "No report URL yet; user id not sent.");
            return;
        }
        get(Uri.parse(reportUrl).buildUpon().appendQueryParameter("user_id", userId).build().toString());
    }

    private static void get(final String url) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    Log.d(TAG, "GET " + url + " -> " + connection.getResponseCode());
                    connection.disconnect();
                } catch (Exception e) {
                    Log.w(TAG, "GET " + url + " failed", e);
                }
            }
        }).start();
    }
}
