/*
 * Full-screen dialog hosting a WebView that WebDialogClient drives. loadUrl applies LoadOptions to
 * the client, setting the timeout and retry flag, and may show the dialog before loading. The
 * dismiss listener installed in onCreate sends dismissal on to the controller singleton, and the
 * client toggles the loading indicator through setLoading.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.ralnevan.android.LoadOptions;
import com.ralnevan.android.Platform;
import com.ralnevan.android.jp.widget.FullScreenWebView;
import com.ralnevan.android.utils.DeviceUtils;

public final class JPWebDialog extends BaseDialog {
  WebView webView;
  WebDialogClient webViewClient;
  
  public JPWebDialog(Context context) {
    super(context);
    // The context must be an Activity; any other Context fails this cast with a
    // ClassCastException.
    setOwnerActivity((Activity) context);
    
    this.webView = new FullScreenWebView(this.getOwnerActivity());
    this.webViewClient = new WebDialogClient(this, this.webView);
    this.webView.setWebViewClient(this.webViewClient);
  }
  
  @Override
  public final boolean dispatchKeyEvent(KeyEvent event) {
    return Platform.shouldSuppressMenuKey(event) || super.dispatchKeyEvent(event);
  }
  
  @Override
  protected final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // The ratio arrays come from BaseDialog and size the WebView differently on tablets and
    // phones.
    float[] ratios = DeviceUtils.isTablet() ? tabletRatios : phoneRatios;
    this.layoutWebView(this.webView, ratios);
    this.setCancelable(cancelable);
    this.setOnDismissListener(new DismissListener(this));
  }
  
  /**
   * Each call installs a fresh TimeoutListener along with the new timeout value.
   */
  private void setTimeout(int timeout) {
    if (this.webViewClient != null) {
      this.webViewClient.setTimeout(timeout);
      this.webViewClient.setCallback(new TimeoutListener(this));
    }
  }
  
  public final void loadUrl(String url, LoadOptions options) {
    if (options != null) {
      // Loads with a timeout pass 10000 to the client, and all other loads pass 0.
      if (options.useTimeout) {
        this.setTimeout(10000);
      } else {
        this.setTimeout(0);
      }
      
      if (options.show) {
        this.show();
      }
      
      if (this.webViewClient != null) {
        this.webViewClient.setRetryPending(options.retryPending);
      }
    }
    
    // With null options, every setting is skipped and the client keeps its previous timeout and
    // retry state.
    this.webViewClient.loadUrlQuietly(url);
  }
  
  public final void refresh() {
    if (this.webViewClient != null) {
      this.webViewClient.resetState();
    }
  }
  
}
