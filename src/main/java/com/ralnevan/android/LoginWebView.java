/*
 * Connects a WebView's command URLs to the SDK's controllers: the JpWebViewClient base calls the
 * handle methods below, which forward the URL to LoginController or, for purchases, to
 * WebDialogController. Loading state goes to the given dialog's spinner; a client made without a
 * dialog shows it only if a subclass overrides onLoadStarted and resetLoadState.
 */
package com.ralnevan.android;

import android.webkit.WebView;

import com.ralnevan.android.jp.BaseDialog;
import com.ralnevan.android.jp.JpBadgeManager;
import com.ralnevan.android.jp.widget.JpWebViewClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;

/**
 * Web view client of the login dialog. It hands the login commands of the pages to the
 * LoginController:
 * session_callback → handleCallback, oauth_callback → handleTokenUpdateResponse,
 * login_session → handleNgcoreCommand, login_cancel → cancelLogin + onLoginStop,
 * login_sdk_out_callback → handleLoginResult, logout → logout.
 */
public class LoginWebView extends JpWebViewClient {
  private final BaseDialog dialog;

  /**
   * @param webView the web view this client drives
   * @param dialog the dialog whose spinner shows the loading state, or null
   */
  public LoginWebView(WebView webView, BaseDialog dialog) {
    super(webView);
    this.dialog = dialog;
  }

  /** Loads the URL and reports its result to the listener. */
  public void loadUrl(String url, UrlLoadListener listener) {
    // The URL and listener go to the base class's attachCallback, which does the loading and the
    // reporting.
    attachCallback(url, listener);
  }

  @Override
  protected void handleSessionCallback(String url) throws SDKException {
    LoginController.getInstance().handleCallback(url);
  }

  @Override
  protected void handleOauthCallback(String url) throws SDKException {
    LoginController.getInstance().handleTokenUpdateResponse(url);
  }

  @Override
  protected void handleLoginSession(String url) throws SDKException {
    LoginController.getInstance().handleNgcoreCommand(url);
  }

  @Override
  protected void handleLoginCancel(String url) throws SDKException {
    LoginController login = LoginController.getInstance();
    // The pending login is cancelled first and onLoginStop runs after it, both on the same
    // LoginController instance.
    login.cancelLogin();
    login.onLoginStop();
  }

  @Override
  protected void handleLoginSdkOutCallback(String url) throws SDKException {
    LoginController.getInstance().handleLoginResult(url);
  }

  @Override
  protected void handleLogout(String url) throws SDKException {
    LoginController.getInstance().logout(null);
  }

  /**
   * The three purchase commands go to WebDialogController rather than LoginController, one handler
   * per store.
   */
  @Override
  protected void handleIabPurchase(String url) throws SDKException {
    WebDialogController.getInstance().handleIabPurchase(url);
  }

  @Override
  protected void handleKrTstorePurchase(String url) throws SDKException {
    WebDialogController.getInstance().handleKrTstorePurchase(url);
  }

  @Override
  protected void handleKrOllehPurchase(String url) throws SDKException {
    WebDialogController.getInstance().handleKrOllehPurchase(url);
  }

  @Override
  protected void onNotificationUpdate(int unreadNews, int messageNum) {
    // The unread-news and message counts are not passed on; the badge manager refreshes the badge
    // by itself, and a RuntimeException from it is only logged, so it does not leave this
    // callback.
    try {
      JpBadgeManager.getInstance().updateBadge();
    } catch (RuntimeException e) {
      Logger.debug("LoginWebView", "Could not update notification badge.");
    }
  }

  @Override
  protected void onLoadStarted() {
    // A null dialog is allowed; then the loading state is shown only by a subclass that overrides
    // this, as the dashboard does.
    if (dialog != null)
      dialog.setLoading(true);
  }

  @Override
  protected void resetLoadState() {
    if (dialog != null)
      dialog.setLoading(false);
  }
}
