/*
 * Forwards the Android dialog's dismiss event to the WebDialogController singleton so its
 * listeners can react.
 */
package com.ralnevan.android.jp;

import android.content.DialogInterface;

import com.ralnevan.android.WebDialogController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;

final class DismissListener implements DialogInterface.OnDismissListener {
	
  final JPWebDialog dialog;

  DismissListener(JPWebDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public final void onDismiss(DialogInterface dialogInterface) {
    Logger.info("OnDismissListener", "onDismiss");
    
    // An SDKException from the singleton lookup is logged and swallowed, so the dismissal itself
    // never fails because of it.
    try {
      WebDialogController.getInstance().handleOnDismiss();
    } catch (SDKException exception) {
      Logger.warn("JPWebDialog", "could not invoke WebDialogController.handleOnDismiss()", exception);
    }
  }
}
