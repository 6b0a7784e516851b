/*
 * Wraps a FullScreenWebView and its LoginWebView client in a BaseDialog. Callers use loadUrl, or
 * prepare and then load through the returned client. prepare sets the timeout and retry flag on
 * the client and, when the options ask, posts show to the primary activity's UI thread. onCreate
 * sizes the view by device type and reapplies the stored cancelable flag.
 */
package com.ralnevan.android.jp;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.LoadOptions;
import com.ralnevan.android.LoginWebView;
import com.ralnevan.android.jp.widget.FullScreenWebView;
import com.ralnevan.android.utils.DeviceUtils;

/**
 * The dialog the login, token and logout pages load in. It shows itself only for the login
 * pages; the token checks and the logout load hidden.
 */
public final class LoginDialog extends BaseDialog {
  private final WebView webView;
  private final LoginWebView client;

  public LoginDialog(Context context) {
    super(context);
    webView = new FullScreenWebView(context);
    client = new LoginWebView(webView, this);
    // The client gets both the web view and this dialog, and receives the web view's page events.
    webView.setWebViewClient(client);
  }

  @Override
  protected final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    layoutWebView(webView, DeviceUtils.isTablet() ? tabletRatios : phoneRatios);
    setCancelable(cancelable);
  }

  /**
   * Applies the options for the next load without loading anything: the timeout, the retry
   * flag, and showing the dialog for show or for a login page (needRequestParams: a page that
   * identifies the device by the SP_SDK cookies).
   */
  public final LoginWebView prepare(LoadOptions options) {
    if (options != null) {
      // useTimeout selects 10000 on the client, otherwise 0; null options leave the client's
      // earlier settings as they were.
      client.setTimeout(options.useTimeout ? 10000 : 0);
      client.setRetryPending(options.retryPending);
      if (options.show || options.needRequestParams) {
        // show is posted to the primary activity and runs later, so the load may begin before the
        // dialog is visible.
        ActivityStateManager.getInstance().getPrimaryActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            show();
          }
        });
      }
    }
    return client;
  }

  public final void loadUrl(String url, LoadOptions options) {
    // prepare runs first so the timeout and retry flag apply to this load.
    prepare(options).loadUrlQuietly(url);
  }

  /**
   * The dialog holds a single web view; every index gives it.
   */
  public final WebView getWebView(int index) {
    return webView;
  }

  /** Stops the pending load and its timeout while the activity is paused. */
  public final void onPause() {
    client.abortLoad();
  }
}
