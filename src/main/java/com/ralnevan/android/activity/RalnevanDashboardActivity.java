/*
 * Hosts a FullScreenWebView driven by a LoginWebView subclass, so dashboard pages can use the
 * login and purchase commands, with a progress view in place of a dialog spinner. Views and the
 * layout are looked up by resource name in the app's package, so the app has to ship the
 * ralnevan_dashboard layout and the ids named here.
 */
package com.ralnevan.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralnevan.android.LoginWebView;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.jp.widget.FullScreenWebView;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;

/**
 * The full-screen community dashboard: the page of the intent extra "url" (the service's base
 * page by default) with a back / reload / back-to-game footer. It counts as open from creation
 * to destruction, so the game's activity resuming from it still sees it open.
 */
public class RalnevanDashboardActivity extends Activity {
  /**
   * One flag for all instances: any onCreate sets it and any onDestroy clears it.
   */
  private static boolean open = false;
  private WebView webView;

  public static boolean isOpen() {
    return open;
  }

  public void closeDashboard() {
    finish();
  }

  /**
   * Resolves an id by its name in the app's package through getIdentifier rather than through a
   * generated R class.
   */
  private View view(String name) {
    return findViewById(getResources().getIdentifier(name, "id", getPackageName()));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    open = true;
    setContentView(getResources().getIdentifier("ralnevan_dashboard", "layout", getPackageName()));
    final View progress = view("ralnevan_dashboard_progress_view");
    webView = new FullScreenWebView(this);
    // A null dialog, so the loading state comes only from these overrides: the progress view shows
    // when a load starts and hides when the load state is reset.
    LoginWebView client = new LoginWebView(webView, null) {
      @Override
      protected void onLoadStarted() {
        progress.setVisibility(View.VISIBLE);
      }

      @Override
      protected void resetLoadState() {
        progress.setVisibility(View.GONE);
      }
    };
    webView.setWebViewClient(client);
    ((ViewGroup) view("ralnevan_dashboard_webview_holder")).addView(webView);
    view("ralnevan_footer_back").setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Back walks the page history first and closes the dashboard only when there is no history
        // left.
        if (webView.canGoBack())
          webView.goBack();
        else
          closeDashboard();
      }
    });
    view("ralnevan_footer_reload").setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        webView.reload();
      }
    });
    view("ralnevan_footer_back_to_game").setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        closeDashboard();
      }
    });
    String url = getIntent().getStringExtra("url");
    try {
      // The "url" extra wins; without it the base URL needs ServerConfig, and when that is not set
      // the dashboard logs and closes.
      client.loadUrlQuietly(url != null ? url : ServerConfig.getInstance().getBaseUrl());
    } catch (SDKException e) {
      Logger.warn("RalnevanDashboardActivity", "ServerConfig is not initialized.", e);
      closeDashboard();
    }
  }

  @Override
  protected void onDestroy() {
    open = false;
    super.onDestroy();
  }
}
