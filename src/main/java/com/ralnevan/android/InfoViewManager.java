/*
 * A lazily created singleton holds the one PopupDialog in dialog. show() replaces any open popup,
 * and close() and isShowing() act on the current one.
 */
package com.ralnevan.android;

import android.content.DialogInterface;
import android.net.Uri;

import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.jp.OnShareMessageComplete;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Shows one overlay info view at a time: a server page in a PopupDialog, with the parameters as
 * its query. When the view is dismissed the callback stored under its ticket is told.
 */
public final class InfoViewManager {
  /** The info views and the server page of each. */
  public enum Type {
    ShareMessage("/_sdk_share_message");

    final String path;

    Type(String path) {
      this.path = path;
    }
  }

  private static InfoViewManager instance;
  private PopupDialog dialog;

  public static synchronized InfoViewManager getInstance() {
    if (instance == null)
      instance = new InfoViewManager();
    return instance;
  }

  /**
   * Opens the view; runs on the UI thread.
   *
   * @param ticket the CallbackRegistry ticket of the callback told on dismiss
   * @throws SDKException when the server config is not ready
   */
  public void show(Type type, final int ticket, HashMap<String, Object> params) throws SDKException {
    // The page URL is the base URL followed by the type's path, so ShareMessage with params {n=3}
    // ends in /_sdk_share_message?n=3. Null values are skipped and the others become text through
    // String.valueOf, in the map's iteration order.
    Uri.Builder builder = Uri.parse(ServerConfig.getInstance().getBaseUrl() + type.path).buildUpon();
    if (params != null) {
      for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
        Map.Entry entry = (Map.Entry) it.next();
        if (entry.getValue() != null)
          builder.appendQueryParameter((String) entry.getKey(), String.valueOf(entry.getValue()));
      }
    }
    // The previous popup is closed first, and its own dismiss listener then pops its ticket.
    close();
    final PopupDialog popup = new PopupDialog(ActivityStateManager.getInstance().getPrimaryActivity());
    popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface d) {
        // Clears the field only when it still holds this popup, so a late dismiss of an older
        // popup leaves the newer one in place.
        if (dialog == popup)
          dialog = null;
        // The callback is removed from the registry on every dismiss, and it is told only when it
        // is an OnShareMessageComplete.
        Object callback = CallbackRegistry.getInstance().pop(String.valueOf(ticket));
        if (callback instanceof OnShareMessageComplete)
          ((OnShareMessageComplete) callback).onDismiss();
      }
    });
    dialog = popup;
    String url = builder.build().toString();
    Logger.verbose("InfoViewManager", "info view url: " + url);
    popup.loadUrl(url);
    popup.show();
  }

  public void close() {
    if (dialog != null && dialog.isShowing())
      dialog.dismiss();
    // Cleared even when the popup was not showing.
    dialog = null;
  }

  public boolean isShowing() {
    return dialog != null && dialog.isShowing();
  }
}
