/*
 * Tracks one nickname-registration session in the web dialog. When the controller reports a close
 * or an error, onClose sets a pending flag. The next finished page load clears the flag and shows
 * a retry prompt, and confirming it reloads that page. A dismiss command from the page marks the
 * session as logged in, reports whether the nickname was already registered, closes the dialog and
 * unregisters the handler.
 */
package com.ralnevan.android.jp;

import com.ralnevan.android.ConfirmDialogController;
import com.ralnevan.android.Ralnevan.OnNicknameRegistrationComplete;
import com.ralnevan.android.UserSession;
import com.ralnevan.android.WebDialogListener;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.LocalText;
import com.ralnevan.android.utils.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class NicknameRegistrationHandler implements WebDialogListener {
	
  final JPWebDialogController controller;
  final OnNicknameRegistrationComplete callback;
  /**
   * Set by onClose and cleared by the next onUrlLoaded; both methods are synchronized on this
   * handler.
   */
  private boolean pending;

  NicknameRegistrationHandler(JPWebDialogController controller, OnNicknameRegistrationComplete callback) {
    this.controller = controller;
    this.callback = callback;
    this.pending = false;
  }

  @Override
  public final synchronized void onClose() {
    this.pending = true;
  }

  @Override
  public final synchronized void onUrlLoaded(String url) {
    String title;
    String content;
    String retry;
    
    // Without a prior close, the page load is ignored. Because the flag is cleared first, at most
    // one prompt is shown per close.
    if (this.pending) {
      this.pending = false;
      
      title = LocalText.localize("ネットワークエラー");
      content = LocalText.localize("インターネット接続を確認してください。インターネット接続が有効な場合、時間をおいてからお試しください。");
      retry = LocalText.localize("再試行");
      ConnectionRetryListener listener = new ConnectionRetryListener(this, url);
      
      try {
        ConfirmDialogController.getInstance().showConfirm(title, content, retry, listener);
      } catch (SDKException exception) {
        Logger.warn("JPWebDialogController", "ConnectionAlertDialog initialize error:", exception);
      }
    }
  }

  @Override
  public final void onAction(String command, HashMap params) {
    // Stays false unless the params hold nickname_already_registered with exactly the string true.
    boolean nickNameRegistered = false;
    
    if ("dismiss_window".endsWith(command)) {
      if (params != null) {
        Iterator iter = params.entrySet().iterator();
        
        while (iter.hasNext()) {
          Map.Entry entry = (Map.Entry) iter.next();
          String key = (String) entry.getKey();
          String val = (String) entry.getValue();
          if ("nickname_already_registered".equals(key)) {
            if ("true".equals(val)) {
              nickNameRegistered = true;
            }
          }
        }
      }
      
      UserSession.getInstance().setLoggedIn(true);
      
      if (this.callback != null) {
        this.callback.onSuccess(nickNameRegistered);
      }
      
      // Removing itself during a notification is allowed because the controller iterates over a
      // copy of its listener list.
      this.controller.dialog.dismiss();
      this.controller.removeListener(this);
    }
  }
}
