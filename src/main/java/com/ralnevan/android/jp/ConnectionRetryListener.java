/*
 * Reloads a stored URL into the controller's dialog when the user confirms a retry prompt,
 * reaching the controller through the handler it was given.
 */
package com.ralnevan.android.jp;

import com.ralnevan.android.ConfirmCallback;
import com.ralnevan.android.LoadOptions;

final class ConnectionRetryListener implements ConfirmCallback {
	
  final NicknameRegistrationHandler handler;
  final String url;

  ConnectionRetryListener(NicknameRegistrationHandler handler, String url) {
    this.handler = handler;
    this.url = url;
  }

  /**
   * The load uses a timeout but never calls show, so the dialog keeps the visibility it already
   * has.
   */
  @Override
  public final synchronized void onConfirm() {
    LoadOptions options = new LoadOptions();
    
    options.show = false;
    options.persistent = true;
    options.useTimeout = true;
    options.retryPending = false;
    
    handler.controller.dialog.loadUrl(this.url, options);
  }
}
