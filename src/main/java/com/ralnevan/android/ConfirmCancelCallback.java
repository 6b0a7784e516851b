package com.ralnevan.android;

/**
 * Passed to showConfirmWithCancel, which has both confirm and cancel outcomes.
 */
public abstract interface ConfirmCancelCallback
{
  public abstract void onCancel();

  public abstract void onConfirm();
}
