package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

public abstract class ConfirmDialogController
{
  private static ConfirmDialogController instance = null;

  /**
   * Throws SDKException until setInstance supplies a controller. Calling setInstance(null) returns
   * it to that state.
   */
  public static ConfirmDialogController getInstance()
    throws SDKException
  {
    if (instance == null)
    {
      throw new SDKException("ConfirmDialogController is not initialized yet.");
    }
    return instance;
  }

  public static void setInstance(ConfirmDialogController c)
  {
    instance = c;
  }

  public abstract void showConfirm(String paramString1, String paramString2, String paramString3, ConfirmCallback paramConfirmCallback);

  public abstract void showConfirmWithCancel(String paramString1, String paramString2, String paramString3, String paramString4, ConfirmCancelCallback paramConfirmCancelCallback);
}
