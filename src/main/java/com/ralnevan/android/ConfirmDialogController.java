/*
 * Holds the single confirm dialog implementation installed through setInstance; getInstance throws
 * SDKException until one is set. Subclasses show a dialog either with one button that reports to
 * ConfirmCallback, or with ok and cancel buttons that report to ConfirmCancelCallback.
 */
package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

public abstract class ConfirmDialogController
{
  private static ConfirmDialogController instance = null;

  public static ConfirmDialogController getInstance()
    throws SDKException
  {
    if (instance == null)
    {
      throw new SDKException("ConfirmDialogController is not initialized yet.");
    }
    return instance;
  }

  public static void setInstance(ConfirmDialogController controller)
  {
    instance = controller;
  }

  public abstract void showConfirm(String title, String message, String button, ConfirmCallback callback);

  public abstract void showConfirmWithCancel(String title, String message, String ok, String cancel, ConfirmCancelCallback callback);
}
