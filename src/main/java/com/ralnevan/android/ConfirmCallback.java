package com.ralnevan.android;

/**
 * Passed to ConfirmDialogController.showConfirm, which has only a confirm outcome.
 */
public abstract interface ConfirmCallback
{
  public abstract void onConfirm();
}
