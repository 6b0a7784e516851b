/*
 * Handles a T Store purchase result the same way as the Olleh path: failure dismisses the dialog,
 * and success loads the coin-done page carrying the store's result.
 */
package com.ralnevan.android.jp;

import com.ralnevan.android.Error;
import com.ralnevan.android.LoadOptions;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.purchase.KRTStoreController.OnPurchaseComplete;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;

final class TStorePurchaseListener implements OnPurchaseComplete {
  final JPWebDialogController controller;

  TStorePurchaseListener(JPWebDialogController controller) {
    this.controller = controller;
  }

  @Override
  public final void onError(Error error) {
    Logger.warn("JPWebDialogController", "Cannot complete T Store purchase:" + error);
    
    // A dialog that was never created is left alone, and the error is only logged.
    if (this.controller.dialog != null)
      this.controller.dialog.dismiss();
    
  }

  @Override
  public final void onComplete(String result) {
    if (this.controller.dialog != null) {
      try {
        // The login dialog is shown before the page loads, as in the other purchase listeners.
        LoginController.getInstance().showLoginDialog();
        
        String dialogUrl = ServerConfig.getInstance().getBaseUrl();                  
        String nonce = dialogUrl + "/_coin_done";
        // status is the result text as given, with no URL encoding, so characters such as an
        // ampersand or a space go into the query unchanged.
        final String urlDone = nonce + "?type=1&status=" + String.valueOf(result);
        LoadOptions options = new LoadOptions();
        options.show = true;
        options.useTimeout = false;
        controller.dialog.loadUrl(urlDone, options);
      } catch (SDKException exception) {
        Logger.info("JPWebDialogController", "cannot show coin purchase complete page.", exception);
      }
    }
  }
    
}
