/*
 * Adapts the shared JpWebViewClient to this dialog. Purchase URLs and native commands go to the
 * WebDialogController singleton, and load start and reset toggle the dialog's loading indicator.
 * Finished pages are reported onward. Login, session, OAuth and logout commands are only logged or
 * ignored here. Load errors replace the page with a local message page and report an Error through
 * reportError.
 */
package com.ralnevan.android.jp;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.ralnevan.android.Error;
import com.ralnevan.android.WebDialogController;
import com.ralnevan.android.jp.widget.JpWebViewClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.HtmlBuilder;
import com.ralnevan.android.utils.LocalText;
import com.ralnevan.android.utils.Logger;

import java.util.HashMap;

public final class WebDialogClient extends JpWebViewClient {
	
  final JPWebDialog dialog;

  public WebDialogClient(JPWebDialog dialog, WebView webView) {
    super(webView);
    this.dialog = dialog;
  }
	
  @Override
  protected final void onNotificationUpdate(final int unreadNews, final int messageNum) {
    // Do nothing.
  }
	
  @Override
  protected final void handleLoginSession(final String command) {
    Logger.warn("JPWebDialog", "Cannot handle SSO login command:");
    Logger.verbose("JPWebDialog", "command=" + command);
  }
	
  @Override
  protected final void handleLoginCancel(final String command) {
    Logger.warn("JPWebDialog", "Cannot handle login cancel command:");
    Logger.verbose("JPWebDialog", "command=" + command);
  }
	
  @Override
  protected final void handleSessionCallback(final String command) {
    Logger.warn("JPWebDialog", "Cannot handle session response command:");
    Logger.verbose("JPWebDialog", "command=" + command);
  }
	
  @Override
  protected final void handleLoginSdkOutCallback(final String command) {
    Logger.warn("JPWebDialog", "Cannot handle login sdk out command:" + command);
  }
	
  @Override
  protected final void handleOauthCallback(String command) {
    Logger.warn("JPWebDialog", "Cannot handle token update command:");
    Logger.verbose("JPWebDialog", "command=" + command);
  }
	
  @Override
  protected final void handleIabPurchase(final String url) throws SDKException {
    WebDialogController.getInstance().handleIabPurchase(url);
  }
	
  @Override
  protected final void handleKrTstorePurchase(final String url) throws SDKException {
    WebDialogController.getInstance().handleKrTstorePurchase(url);
  }
	
  @Override
  protected final void handleKrOllehPurchase(final String url) throws SDKException {
    WebDialogController.getInstance().handleKrOllehPurchase(url);
  }
	
  @Override
  protected final void handleLogout(String url) { /* do nothing */ }
	
  @Override
  protected final void onLoadStarted() {
    this.dialog.setLoading(true);
  }
	
  @Override
  protected final void resetLoadState() {
    this.dialog.setLoading(false);
  }
	
  @Override
  protected final void handleOutLink(String url) throws SDKException {
    super.handleOutLink(url);
  }

  @Override
  protected final void handleNgcoreCommand(final WebView view, String url, final Bundle options) throws SDKException {
    // The superclass handles the command first; this method then reports it to the controller and
    // dismisses the dialog after a pick or an invite.
    super.handleNgcoreCommand(view, url, options);
    
    Uri command = Uri.parse(url);
    String path = command.getPath();
    
    // Drops one leading slash. Example: a path of /users_picked gives the command users_picked,
    // which also dismisses the dialog.
    if (path.indexOf("/") == 0) 
      path = path.substring(1, path.length());
    
    String fragment = command.getEncodedFragment();
    
    // The params come from the URL fragment, not from the query string.
    HashMap<String, String> params = parseFragment(fragment);
    WebDialogController.getInstance().handleOnNgCommand(path, params);
    
    // Listeners are notified before the dismiss, so they see the command while the dialog is still
    // showing.
    if (path.equals("users_picked") || path.equals("users_invited"))
      this.dialog.dismiss();
    
  }
	
  @Override
  public final void onPageFinished(WebView view, String url) {
    // Listeners are told only after the superclass has finished its own page handling.
    super.onPageFinished(view, url);
    
    try {
      WebDialogController.getInstance().handleOnPageFinished(url);
    } catch (SDKException exception) {
      Logger.warn("JPWebDialog", "could not invoke WebDialogController.handleOnPageFinished()", exception);
    }
  }
	
  @Override
  public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    // The failed page is replaced with a local message page before the error is reported, instead
    // of leaving the WebView's own error page in place.
    view.loadData(
      HtmlBuilder.buildMessagePage(LocalText.localize("ネットワークエラー"), 
      LocalText.localize("インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。"), false),
      "text/html; charset=utf-8", "UTF-8");
    
    // The WebView error code and description are passed on unchanged.
    Error error = new Error();
    error.setCode(errorCode);
    error.setDescription(description);
    
    reportError(error);
  }
	
  @Override
  public final boolean shouldOverrideUrlLoading(WebView view, String url) {
    return super.shouldOverrideUrlLoading(view, url);
  }
	
  /**
   * Being static, it lets TimeoutListener report without a client instance. An SDKException from
   * the singleton lookup is logged and dropped.
   */
  public static void reportError(Error error) {
    try {
      WebDialogController.getInstance().handleError(error);
    } catch (SDKException exception) {
      Logger.warn("JPWebDialog", "could not invoke WebDialogController.handleOnError()", exception);
    }
  }
}
