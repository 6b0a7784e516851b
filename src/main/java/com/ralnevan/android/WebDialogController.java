package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

import java.util.HashMap;

/**
 * Singleton slot for the web dialog implementation, which is installed through setInstance.
 */
public abstract class WebDialogController
{
  private static WebDialogController instance = null;

  /**
   * Throws SDKException until setInstance supplies a controller, so callers must handle the
   * uninitialised case.
   */
  public static WebDialogController getInstance()
    throws SDKException
  {
    if (instance == null)
    {
      throw new SDKException("WebDialogController is not initialized yet.");
    }
    return instance;
  }

  public static void setInstance(WebDialogController w)
  {
    instance = w;
  }

  public abstract void closeDialog();

  public abstract void dismissDialogFor(String paramString);

  public abstract void handleError(Error paramError);

  public abstract void loadDialogUrl(String paramString);

  public abstract void onDialogAction(String paramString);

  public abstract void reloadDialog();

  public abstract void showDialog(String paramString);

  public abstract void handleDialog(String paramString, HashMap paramHashMap);

  public abstract void showNicknameRegistration(String paramString, Ralnevan.OnNicknameRegistrationComplete paramOnNicknameRegistrationComplete);
}
