/*
 * Single confirm action passed to ConfirmDialogController.showConfirm.
 */
package com.ralnevan.android;

public interface ConfirmCallback
{
  void onConfirm();
}
