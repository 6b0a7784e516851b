/*
 * Holds the single web dialog controller installed through setInstance; getInstance throws
 * SDKException until one is set, and setting null returns to that state. Subclasses implement the
 * dialog's callbacks: page finished, dismissal, errors, reload, in-page commands with a parameter
 * map, several purchase URL handlers, and nickname registration with a completion callback.
 */
package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

import java.util.HashMap;

public abstract class WebDialogController
{
  private static WebDialogController instance = null;

  public static WebDialogController getInstance()
    throws SDKException
  {
    if (instance == null)
    {
      throw new SDKException("WebDialogController is not initialized yet.");
    }
    return instance;
  }

  public static void setInstance(WebDialogController controller)
  {
    instance = controller;
  }

  public abstract void handleOnDismiss();

  public abstract void handleOnPageFinished(String url);

  public abstract void handleError(Error error);

  public abstract void handleKrTstorePurchase(String url);

  public abstract void handleKrOllehPurchase(String url);

  public abstract void reloadDialog();

  public abstract void handleIabPurchase(String url);

  public abstract void handleOnNgCommand(String command, HashMap params);

  public abstract void showNicknameRegistration(String nickname, Ralnevan.OnNicknameRegistrationComplete callback);
}
