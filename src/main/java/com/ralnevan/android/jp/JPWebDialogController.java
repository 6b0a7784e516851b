/*
 * Coordinates the web dialog and its listeners. It builds a JPWebDialog on the primary activity
 * and passes dialog events (page finished, native commands, errors, dismissal) out to registered
 * WebDialogListeners. It also turns purchase URLs from the page into calls on the Google Play, T
 * Store or Olleh billing controllers. Purchase results come back through listener objects that
 * load a completion page into the same dialog. Listener callbacks always run over a copy taken
 * under the lock, so a listener may remove itself during a callback, as
 * NicknameRegistrationHandler does.
 */
package com.ralnevan.android.jp;

import android.net.Uri;
import android.os.Bundle;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.Error;
import com.ralnevan.android.GoogleInAppBillingController;
import com.ralnevan.android.GoogleInAppBillingV3Controller;
import com.ralnevan.android.LoadOptions;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan.OnNicknameRegistrationComplete;
import com.ralnevan.android.Platform;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.UserSession;
import com.ralnevan.android.WebDialogController;
import com.ralnevan.android.WebDialogListener;
import com.ralnevan.android.purchase.KROllehController;
import com.ralnevan.android.purchase.KRTStoreController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.DeviceUtils;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.UrlParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class JPWebDialogController extends WebDialogController {
  /**
   * Replaced on every successful createDialog call; if creation fails, it keeps its previous
   * value, which is null at first.
   */
  JPWebDialog dialog;
  /**
   * Raw list of WebDialogListener, guarded by this object's monitor through the synchronized add,
   * remove and snapshot methods.
   */
  private List listeners;
  
  public JPWebDialogController() {
    Logger.verbose("JPWebDialogController", "constructor of JPWebDialogController called");
    this.listeners = new ArrayList<WebDialogListener>();
    // If the primary activity is not available, the error is only logged, and dialog stays null
    // until a later createDialog succeeds.
    this.createDialog();
  }
  
  private void createDialog() {
    try {
      // keeps the SDKException handler legal for the compiler
      if (false) {
        throw (SDKException) null;
      }
      this.dialog = new JPWebDialog(ActivityStateManager.getInstance().getPrimaryActivity());
      // Set to non-cancelable here; JPWebDialog.onCreate later calls setCancelable with
      // BaseDialog's own flag, and that call takes over once the dialog is created.
      this.dialog.setCancelable(false);
    } catch (SDKException exception) {
      Logger.warn("JPWebDialogController", "createWebDialog error:", exception);
    }
  }
  
  public final synchronized void addListener(WebDialogListener listener) {
    this.listeners.add(listener);
  }

  public final synchronized void removeListener(WebDialogListener listener) {
    this.listeners.remove(listener);
  }
  
  /**
   * Copying under the lock lets the notification loops run unlocked while listeners add or remove
   * themselves.
   */
  private synchronized List snapshotListeners() {
    List copy = new ArrayList();
    copy.addAll(this.listeners);
    return copy;
  }

  @Override
  public final void handleKrTstorePurchase(String url) {
    // Only URLs that carry t_id start a purchase; all others are ignored without any log beyond
    // the debug line.
    Bundle params = UrlParser.parseParams(url);
    Logger.debug("JPWebDialogController", "urlBundle=" + params);
    
    if (params.containsKey("t_id")) {
      String appId = params.getString("app_id");
      String itemId = params.getString("product_id");
      String tId = params.getString("t_id");
      String price = params.getString("price");
      String bpIp = params.getString("bp_ip");
      // bp_port is parsed as an int, so a missing or non-numeric value throws a
      // NumberFormatException out of this method.
      int bpPort = Integer.parseInt(params.getString("bp_port"));
      
      KRTStoreController.getInstance().purchaseItem(appId, itemId, tId, price, bpIp, bpPort, new TStorePurchaseListener(this));
    }
  }

  @Override
  public final void handleError(Error error) {
    // Every error, including the code-500 timeouts built by TimeoutListener, reaches listeners as
    // onClose; the Error itself is only logged.
    Logger.verbose("JPWebDialogController", "at handleOnError:" + error.getDescription());
    
    if (this.listeners != null) {
      List copy = this.snapshotListeners();
      Iterator iterator = copy.iterator();
      
      while (iterator.hasNext()) {
        WebDialogListener listener = (WebDialogListener) iterator.next();
        listener.onClose();
      }
    }
  }

  @Override
  public final synchronized void showNicknameRegistration(String nickname, OnNicknameRegistrationComplete callback) {
    // A logged-in user skips registration and gets onSuccess(true) at once, with no dialog shown.
    if (UserSession.getInstance().isLoggedIn()) {
      if (callback != null)
        callback.onSuccess(true);
    } else {
      // The handler is registered before the URL is built, so it stays registered even when the
      // URL cannot be built.
      this.addListener(new NicknameRegistrationHandler(this, callback));
      
      String url;
      Uri.Builder builder;
      
      try {
        builder = Uri.parse(ServerConfig.getInstance().getHostUrl()).buildUpon();
      } catch (SDKException exception) {
        Logger.warn("JPWebDialogController", "ServerConfig error", exception);
        builder = null;
      } catch (Throwable throwable) {
        builder = null;
      }
      
      if (builder == null) {
        Logger.warn("JPWebDialogController", "Fail to load nickname registration URL");
      } else {
        if (nickname == null) {
          nickname = "";
        }
        
        // path replaces any path already on the host URL. The query order is hint (empty when
        // nickname was null), then tablet=1 on tablets only, then _CODE.
        builder.path("_sdk_nm_reg");
        builder.appendQueryParameter("hint", nickname);
        
        if (DeviceUtils.isTablet()) {
          builder.appendQueryParameter("tablet", "1");
        }
        
        // _CODE takes one of two fixed one-character values, chosen by the region check.
        if (Platform.isJapanRegion()) {
          builder.appendQueryParameter("_CODE", "\u3042");
        } else {
          builder.appendQueryParameter("_CODE", "\uB3C4");
        }
        
        url = builder.build().toString();
        LoadOptions loadOption = new LoadOptions();
        loadOption.show = true;
        loadOption.persistent = true;
        loadOption.useTimeout = true;
        loadOption.retryPending = false;
        
        try {
          // A fresh dialog is created for each registration, so dialog now refers to the new
          // instance that later callbacks dismiss or reload.
          this.createDialog();
          LoginController.getInstance().showLoginDialog();
          this.dialog.loadUrl(url, loadOption);
          Logger.verbose("JPWebDialogController", "loading url:" + url);
        } catch (SDKException exception) {
          Logger.warn("JPWebDialogController", "Fail to load nickname registration URL", exception);
        }
        
      }
    }
  }

  @Override
  public final void handleIabPurchase(String url) {
    Bundle params = UrlParser.parseParams(url);
    Logger.debug("JPWebDialogController", "urlBundle=" + params);
    
    // Only URLs that carry order_id start a purchase.
    if (params.containsKey("order_id")) {
      String orderId = params.getString("order_id");
      String productId = params.getString("product_id");
      String type = params.getString("type");
      String unitPrice = params.getString("unit_price");
      
      // When billing v3 is supported, IabPurchaseListener loads the result page later. Otherwise
      // the older controller is used and the done page is shown right away, without waiting for
      // the purchase result.
      if (GoogleInAppBillingV3Controller.isBillingSupported()) {
        GoogleInAppBillingV3Controller.getInstance().startPurchase(orderId, productId,
          unitPrice, new IabPurchaseListener(this));
      } else {
        GoogleInAppBillingController.getInstance().requestPurchase(orderId, productId, unitPrice, new DialogCompleteListener(this));
        
        try {
          LoginController.getInstance().showLoginDialog();
          
          String urlDone = ServerConfig.getInstance().getBaseUrl() + "/_coin_iab_done";
          LoadOptions options = new LoadOptions();
          options.show = true;
          options.useTimeout = false;
          this.dialog.loadUrl(urlDone, options);
        } catch (SDKException exception) {
          Logger.info("JPWebDialogController", "cannot show coin purchase complete page.", exception);
        }
      }
    }
  }

  @Override
  public final void handleOnNgCommand(String command, HashMap params) {
    Logger.verbose("JPWebDialogController", "at handleOnNgCommand:" + command);
    
    // The params are only logged here; listeners receive the same map, which may be null.
    if (params != null) {
      Iterator iter = params.entrySet().iterator();
      
      while (iter.hasNext()) {
        Map.Entry entry = (Map.Entry) iter.next();
        String key = (String) entry.getKey();
        String val = (String) entry.getValue();
        Logger.verbose("JPWebDialogController", "  " + key + ":" + val);
      }
      
    }
    
    if (this.listeners != null) {
      List copy = this.snapshotListeners();
      Iterator iterator = copy.iterator();
      
      while (iterator.hasNext()) {
        WebDialogListener listener = (WebDialogListener) iterator.next();
        listener.onAction(command, params);
      }
    }
    
  }

  @Override
  public final void handleOnDismiss() {
    // Dismissal and errors both end in onClose, so listeners cannot tell them apart.
    Logger.verbose("JPWebDialogController", "at handleOnDismiss");
    
    if (this.listeners != null) {
      List copy = this.snapshotListeners();
      Iterator iterator = copy.iterator();
      
      while (iterator.hasNext()) {
        WebDialogListener listener = (WebDialogListener) iterator.next();
        listener.onClose();
      }
    }
  }

  @Override
  public final void reloadDialog() {
    // Delegates to JPWebDialog.refresh, which only resets the client's state.
    if (this.dialog != null)
      this.dialog.refresh();
  }

  @Override
  public final void handleKrOllehPurchase(String url) {
    Bundle params = UrlParser.parseParams(url);
    Logger.debug("JPWebDialogController", "urlBundle=" + params);
    
    // Only URLs that carry di_id start a purchase; OllehPurchaseListener loads the result page.
    if (params.containsKey("di_id")) {
      String userId = params.getString("user_id");
      String appId = params.getString("app_id");
      String ollehAppId = params.getString("olleh_app_id");
      String diId = params.getString("di_id");
      
      KROllehController.getInstance().purchaseItem(userId, appId, ollehAppId, diId, new OllehPurchaseListener(this));
    }
  }

  @Override
  public final void handleOnPageFinished(String url) {
    // NicknameRegistrationHandler uses this callback to show its retry prompt after a close or an
    // error.
    Logger.verbose("JPWebDialogController", "at handleOnPageFinished:" + url);
    
    if (this.listeners != null) {
      List copy = this.snapshotListeners();
      Iterator iterator = copy.iterator();
      
      while (iterator.hasNext()) {
        WebDialogListener listener = (WebDialogListener) iterator.next();
        listener.onUrlLoaded(url);
      }
    }
  }
}
