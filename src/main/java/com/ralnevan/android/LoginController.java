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
   * registerReceiver2.
   */
  private static BroadcastReceiver receiver = null;

  /**
   * Throws SDKException until setInstance has supplied a controller.
   */
  public static LoginController getInstance()
    throws SDKException
  {
    if (instance == null)
      throw new SDKException("LoginController is not initialized yet.");
    return instance;
  }

  /**
   * ActivityStateManager must exist and have a primary activity set, because that activity's
   * application context backs the LocalBroadcastManager.
   */
  protected static void registerReceiver2(BroadcastReceiver _receiver, IntentFilter filter)
  {
    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ActivityStateManager.getInstance().getPrimaryActivity().getApplicationContext());
    Logger.verbose("LoginController", "Set receiver: " + manager);
    // Only one receiver is kept. The previous one is unregistered first, so repeated calls do not
    // leave stale registrations.
    if (receiver != null)
      manager.unregisterReceiver(receiver);
    receiver = _receiver;
    manager.registerReceiver(receiver, filter);
  }

  public static void setInstance(LoginController controller)
  {
    instance = controller;
  }

  public abstract void cancelLogin();

  public abstract void clearSession();

  public abstract void handleError(Error paramError);

  public abstract void handleLoginResult(String paramString);

  public abstract boolean isValidSession(String paramString);

  public abstract void logout(Ralnevan.OnLogoutComplete paramOnLogoutComplete);

  public abstract void logout(Ralnevan.OnLogoutComplete paramOnLogoutComplete, LoginWebView paramLoginWebView);

  public abstract void onLoginDestroy();

  public abstract void onLoginPause();

  public abstract void onLoginResume();

  public abstract void onLoginStop();

  public abstract void onLoginSuccess();

  public abstract void onPause();

  public abstract void handleCallback(String paramString)
    throws SDKException;

  public abstract void checkLoginStatus()
    throws SDKException;

  public abstract void saveCredentials(String paramString1, String paramString2);

  public abstract void setAutoLogin(boolean paramBoolean)
    throws SDKException;

  public abstract void showLoginDialog();

  public abstract void handleNgcoreCommand(String paramString);

  public abstract void startLogin(String paramString)
    throws SDKException;

  public abstract void handleTokenUpdateResponse(String paramString);
}
