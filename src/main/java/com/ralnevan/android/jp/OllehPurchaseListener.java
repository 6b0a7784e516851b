/*
 * Handles an Olleh purchase result for the web dialog. An error closes the dialog, and completion
 * shows the login dialog and then loads the coin-done page with the result code.
 */
package com.ralnevan.android.jp;

import com.ralnevan.android.Error;
import com.ralnevan.android.LoadOptions;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.purchase.KROllehController.OnPurchaseComplete;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;

final class OllehPurchaseListener implements OnPurchaseComplete {
	
  final JPWebDialogController controller;

  OllehPurchaseListener(JPWebDialogController controller) {
    this.controller = controller;
  }

  @Override
  public final void onError(Error error) {
    Logger.warn("JPWebDialogController", "Cannot complete Olleh purchase:" + error);
    
    // Nothing happens if the dialog was never created.
    if (this.controller.dialog != null)
      controller.dialog.dismiss();
  }

  @Override
  public final void onComplete(String resultCode) {
    if (this.controller.dialog != null) {
      try {
        LoginController.getInstance().showLoginDialog();
        
        String dialogUrl = ServerConfig.getInstance().getBaseUrl();
        String nonce = dialogUrl + "/_coin_done";
        // Example: with result code 0 the URL is the base URL plus /_coin_done?type=1&status=0. A
        // null code becomes the text null.
        final String urlDone = nonce + "?type=1&status=" + String.valueOf(resultCode);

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
