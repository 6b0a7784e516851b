/*
 * Holds the single LoginController implementation installed through setInstance; getInstance
 * throws SDKException until one is set. Subclasses implement the login flow: starting and
 * cancelling login, handling callback, result and token-update URLs, errors, saved credentials,
 * auto-login, logout and the login screen's lifecycle hooks. registerReceiver is a shared helper
 * for subclasses that keeps at most one local broadcast receiver registered across all
 * controllers.
 */
package com.ralnevan.android;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;

public abstract class LoginController
{
  private static LoginController instance = null;
  /**
   * Shared by every controller. It holds only the receiver most recently registered through
   * registerReceiver.
   */
  private static BroadcastReceiver receiver = null;

  public static LoginController getInstance()
    throws SDKException
  {
    if (instance == null)
      throw new SDKException("LoginController is not initialized yet.");
    return instance;
  }

  /**
   * Requires the ActivityStateManager instance and its primary activity to be set, because the
   * broadcast manager comes from that activity's application context. The previous receiver is
   * unregistered before the new one is stored and registered, so each call replaces the old
   * receiver.
   */
  protected static void registerReceiver(BroadcastReceiver newReceiver, IntentFilter filter)
  {
    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ActivityStateManager.getInstance().getPrimaryActivity().getApplicationContext());
    Logger.verbose("LoginController", "Set receiver: " + manager);
    if (receiver != null)
      manager.unregisterReceiver(receiver);
    receiver = newReceiver;
    manager.registerReceiver(receiver, filter);
  }

  public static void setInstance(LoginController controller)
  {
    // Passing null makes getInstance throw again.
    instance = controller;
  }

  public abstract void cancelLogin();

  public abstract void onResume();

  public abstract void handleError(Error error);

  public abstract void handleLoginResult(String url);

  public abstract boolean isAllowedHost(String domain);

  public abstract void logout(Ralnevan.OnLogoutComplete onLogoutComplete);

  public abstract void logout(Ralnevan.OnLogoutComplete onLogoutComplete, LoginWebView webView);

  public abstract void onLoginDestroy();

  public abstract void onLoginPause();

  public abstract void onLoginResume();

  public abstract void onLoginStop();

  public abstract void onLoginSuccess();

  public abstract void onPause();

  public abstract void handleCallback(String url)
    throws SDKException;

  public abstract void checkLoginStatus()
    throws SDKException;

  public abstract void saveCredentials(String loginId, String password);

  public abstract void setAutoLogin(boolean cancelable)
    throws SDKException;

  public abstract void showLoginDialog();

  public abstract void handleNgcoreCommand(String url);

  public abstract void startLogin(String url)
    throws SDKException;

  public abstract void handleTokenUpdateResponse(String url);
}
