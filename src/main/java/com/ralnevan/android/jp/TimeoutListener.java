/*
 * Turns a WebView timeout into an Error with code 500 and sends it through
 * WebDialogClient.reportError, the same route as any other load error.
 */
package com.ralnevan.android.jp;

import com.ralnevan.android.Error;
import com.ralnevan.android.jp.widget.JpWebViewCallback;
import com.ralnevan.android.utils.Logger;

final class TimeoutListener implements JpWebViewCallback {
  final JPWebDialog dialog;

  TimeoutListener(JPWebDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public final void onComplete() {
    // Stays empty when there is no WebView, and getUrl may still return null.
    String currentUrl = "";
    if (this.dialog.webView != null) {
      currentUrl = this.dialog.webView.getUrl();
    }

    Logger.error("JPWebDialog", "WebView is timeout!");
    Logger.verbose("JPWebDialog", " in " + currentUrl);

    Error error = new Error();
    error.setCode(500);
    error.setDescription("Error.  Request timeout.");

    if (this.dialog.webViewClient != null)
      WebDialogClient.reportError(error);
  }

}
