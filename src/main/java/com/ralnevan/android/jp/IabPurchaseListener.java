/*
 * Receives the result of a Google Play billing v3 purchase and, whatever the outcome, shows the
 * login dialog and loads a result page into the controller's dialog. Success, no-action and
 * failure each take a different path from GoogleInAppBillingV3Controller, and that path is
 * appended to the server base URL.
 */
package com.ralnevan.android.jp;

import com.ralnevan.android.GoogleInAppBillingV3Controller;
import com.ralnevan.android.GoogleInAppBillingV3Controller.PurchaseListener;
import com.ralnevan.android.LoadOptions;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;

final class IabPurchaseListener implements PurchaseListener {
	
  final JPWebDialogController controller;

  IabPurchaseListener(JPWebDialogController controller) {
    this.controller = controller;
  }
    
  /**
   * The path is joined to the base URL as plain text, so any separator has to come from the path
   * itself. An SDKException from either singleton is logged and no page is loaded.
   */
  private void showCoinCompletePage(String path) {
    try {
      LoginController.getInstance().showLoginDialog();
      
      String urlDone = ServerConfig.getInstance().getBaseUrl() + path;
      LoadOptions options = new LoadOptions();
      options.show = true;
      options.useTimeout = false;
      controller.dialog.loadUrl(urlDone, options);
    } catch (SDKException exception) {
      Logger.info("JPWebDialogController", "cannot show coin purchase complete page.", exception);
    }
  }
  
  @Override
  public final void onSuccess() {
    showCoinCompletePage(GoogleInAppBillingV3Controller.getDoneUrl());
  }

  @Override
  public final void onNoAction(int resultCode) {
    showCoinCompletePage(GoogleInAppBillingV3Controller.getErrorUrl());
  }

  @Override
  public final void onFailure(int resultCode, String reasonMessage) {
    showCoinCompletePage(GoogleInAppBillingV3Controller.getFailedUrl());
  }
}
