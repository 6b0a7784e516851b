/*
 * Routes outside intents through one short-lived activity. The static start methods keep the
 * listener in a static field and launch this activity with the target intent and request code;
 * onCreate starts the target, and onActivityResult hands its result to that listener and finishes.
 * An intent with a data URI takes the deep-link path instead and starts nothing.
 */
package com.ralnevan.android.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.utils.Logger;

/**
 * A transparent activity between the app and the outside. It starts an intent for the SDK (and
 * relays its result), and it receives the deep links that bring the user back: their URI is
 * broadcast locally as the extra "url_command".
 */
public class RalnevanProxyActivity extends Activity {
  private static final String TAG = "RalnevanProxyActivity";
  private static final String EXTRA_INTENT = "com.ralnevan.android.proxy.INTENT";
  private static final String EXTRA_REQUEST_CODE = "com.ralnevan.android.proxy.REQUEST_CODE";
  /**
   * One listener at a time: each start replaces it, and it is cleared once a result is delivered.
   */
  private static ActivityResultListener pendingListener;

  /** Told the result of an intent started with startActivityForResultViaProxy. */
  public interface ActivityResultListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);
  }

  /** Action of the local broadcast that carries an incoming deep link. */
  public static String getBroadcastAction() {
    return "com.ralnevan.android.activity.URL_COMMAND";
  }

  public static void startActivityViaProxy(Activity activity, Intent intent) {
    // Request code -1 marks a plain start, so no result is awaited and the listener is null.
    start(activity, intent, -1, null);
  }

  /**
   * @param activity the activity to start from; null means the primary activity
   */
  public static void startActivityForResultViaProxy(Activity activity, Intent intent, int requestCode, ActivityResultListener listener) {
    start(activity, intent, requestCode, listener);
  }

  private static void start(Activity activity, Intent intent, int requestCode, ActivityResultListener listener) {
    // The listener is stored before the proxy launches; the proxy intent carries only the target
    // and the request code.
    Context context = activity != null ? activity : ActivityStateManager.getInstance().getPrimaryActivity();
    pendingListener = listener;
    Intent proxy = new Intent(context, RalnevanProxyActivity.class);
    proxy.putExtra(EXTRA_INTENT, intent);
    proxy.putExtra(EXTRA_REQUEST_CODE, requestCode);
    context.startActivity(proxy);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    Uri data = intent.getData();
    // A data URI comes first: it is rebroadcast through LocalBroadcastManager to in-process
    // receivers of getBroadcastAction and the activity closes, whatever other extras are present.
    if (data != null) {
      Logger.debug(TAG, "url_command=" + data);
      Intent command = new Intent(getBroadcastAction());
      command.putExtra("url_command", data.toString());
      LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(command);
      finish();
      return;
    }
    if (savedInstanceState != null)
      return; // recreated while the started activity runs; its result still comes here
    Intent target = intent.getParcelableExtra(EXTRA_INTENT);
    int requestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, -1);
    if (target == null) {
      finish();
      return;
    }
    try {
      // Negative codes start the target and finish at once; a code of zero or more keeps this
      // activity open until the result arrives. If no activity handles the target, a cancelled
      // result with null data goes straight to the listener.
      if (requestCode < 0) {
        startActivity(target);
        finish();
      } else {
        startActivityForResult(target, requestCode);
      }
    } catch (ActivityNotFoundException e) {
      Logger.warn(TAG, "No activity for " + target, e);
      onActivityResult(requestCode, RESULT_CANCELED, null);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    ActivityResultListener listener = pendingListener;
    pendingListener = null;
    if (listener != null)
      listener.onActivityResult(requestCode, resultCode, data);
    finish();
  }
}
