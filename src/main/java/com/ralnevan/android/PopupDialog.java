/*
 * Shows a server page in a full-screen WebView inside a BaseDialog, with the dialog's spinner on
 * from page start to page finish. The WebView is built in the constructor, so loadUrl may be
 * called before the dialog is shown; onCreate only lays it out.
 */
package com.ralnevan.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.jp.BaseDialog;
import com.ralnevan.android.jp.widget.FullScreenWebView;
import com.ralnevan.android.utils.DeviceUtils;

/**
 * A modal web popup for the server's info views. A page closes it by going to any ngcore: URL,
 * which cancels the popup as the back key does.
 */
public class PopupDialog extends BaseDialog {
  private final WebView webView;

  public PopupDialog(Context context) {
    super(context);
    webView = new FullScreenWebView(context);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        setLoading(true);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        setLoading(false);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true keeps the WebView from loading the ngcore: URL itself; any other URL
        // returns false and loads in place.
        if (url != null && url.startsWith("ngcore:")) {
          cancel();
          return true;
        }
        return false;
      }
    });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    layoutWebView(webView, DeviceUtils.isTablet() ? tabletRatios : phoneRatios);
  }

  public void loadUrl(String url) {
    webView.loadUrl(url);
  }
}
