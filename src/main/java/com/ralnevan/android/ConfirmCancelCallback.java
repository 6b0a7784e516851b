/*
 * Confirm and cancel actions passed to ConfirmDialogController.showConfirmWithCancel.
 */
package com.ralnevan.android;

public interface ConfirmCancelCallback
{
  void onCancel();

  void onConfirm();
}
