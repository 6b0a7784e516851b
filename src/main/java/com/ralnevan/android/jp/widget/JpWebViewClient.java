/*
 * An abstract WebView client that checks each load against URL rules, arms a timeout for page
 * loads and turns command URLs from the page into native actions. Navigation goes through
 * shouldOverrideUrlLoading. Command URLs go to handleNgcoreCommand, mailto links go to
 * handleMailtoLink, and hosts the login controller does not allow are rewritten to a redirect on
 * the base host. onPageStarted arms a timer from timeoutMillis. Page finish, errors, commands and
 * resets disarm it. If the timer fires, the load is stopped and a connection alert is shown. Many
 * handlers answer the page by loading javascript: URLs that call page functions. Subclasses supply
 * the session, login, purchase, logout and load-state hooks.
 */
package com.ralnevan.android.jp.widget;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.Toast;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.ConfirmCallback;
import com.ralnevan.android.ConfirmDialogController;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.ProxyWebViewClient;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.UrlLoadListener;
import com.ralnevan.android.UserSession;
import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.activity.RalnevanProxyActivity;
import com.ralnevan.android.jp.JPLoginController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.DeviceUtils;
import com.ralnevan.android.utils.LocalText;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.UrlParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JpWebViewClient
  extends ProxyWebViewClient
{
  /**
   * The view this client drives. The constructor reads its settings, so it must be non-null. The
   * timeout task, attachCallback and abortLoad all load or stop on it.
   */
  WebView webView;
  /**
   * Delay armed at each page start. Zero or less means no timeout. It is reset to 0 after errors,
   * aborts and a fired timeout, so setTimeout must be called again before the next guarded load.
   */
  private int timeoutMillis = 0;
  /**
   * Passed to the connection alert when a timeout fires. Its onComplete runs only after the user
   * confirms the dialog.
   */
  JpWebViewCallback callback = null;
  /**
   * Receives error reports for blocked URLs and load errors. It is replaced on every
   * attachCallback, so quiet loads and client-side redirects set it to null.
   */
  protected UrlLoadListener listener = null;
  /**
   * Created on the thread that armed the timeout. The timer task posts to it, and cancelTimeout
   * nulls it so a task that has already fired does nothing.
   */
  Handler handler = null;
  /**
   * Non-null only while a timeout is armed.
   */
  Timer timer = null;
  /**
   * When true at page finish, one extra 3000 ms timeout is armed. Commands, errors and resets
   * clear it.
   */
  private boolean retryPending = false;
  private String userAgent;
  
  /**
   * Reads the whole raw resource and returns it as single-line Base64. It returns null when
   * resources are null, when the id is 0 (what getIdentifier gives for an unknown name), or when
   * the read throws before any bytes are taken.
   */
  private static String loadRawResourceAsBase64(Resources resources, int resourceId)
  {
    String base64 = null;
    if ((resources != null) && (resourceId != 0))
    {
      InputStream input = resources.openRawResource(resourceId);
      byte[] bytes = null;
      if (input != null) {
        try
        {
          bytes = new byte[input.available()];
          input.read(bytes);
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
        finally
        {
          try
          {
            input.close();
          }
          catch (IOException e)
          {
            e.printStackTrace();
          }
        }
      }
      if (bytes != null) {
        // NO_WRAP keeps the output free of line breaks so it can sit inside one javascript: URL
        // string.
        base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
      }
    }
    else
    {
      Logger.info("JPWebViewClient", "Invalid resource.");
    }
    return base64;
  }
  
  protected static ArrayList getFragmentList(String url, String key)
  {
    String joined = null;
    ArrayList<String> values = new ArrayList<String>();
    if (url != null)
    {
      Uri uri = Uri.parse(url);
      HashMap fragmentParams;
      if (uri.getEncodedFragment() != null) {
        fragmentParams = parseFragment(uri.getEncodedFragment());
      } else {
        fragmentParams = null;
      }
      if (fragmentParams != null) {
        joined = (String)fragmentParams.get(key);
      }
      if (joined != null)
      {
        for (String value : joined.split(",")) {
          values.add(value);
        }
      }
    }
    else
    {
      Logger.debug("JPWebViewClient", "URL is null");
    }
    return values;
  }
  
  /**
   * Answers the page's can_launch(n) for the url parameter. n is the 1-based index of the first
   * listed package that can handle the url. With no packages list, n is 1 if any app handles it.
   * Otherwise n is 0. For example, packages "a:b" with only b installed gives can_launch(2). The
   * page gets no call when the url parameter is absent.
   */
  private static void handleCanLaunch(WebView view, String command)
  {
    int installedPosition = 0;
    Bundle params = UrlParser.toBundle(command);
    Logger.verbose("JPWebViewClient", "urlBundle=" + params);
    if (params.containsKey("url"))
    {
      Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(params.getString("url")));
      // Only apps whose activities resolve a VIEW intent for the url count as installed.
      List<ResolveInfo> resolveInfos = ActivityStateManager.getInstance().getPrimaryActivity().getPackageManager().queryIntentActivities(intent, 0);
      Logger.debug("JPWebViewClient", "installAppList" + resolveInfos);
      ArrayList<String> installedPackages = new ArrayList<String>();
      for (ResolveInfo resolveInfo : resolveInfos) {
        installedPackages.add(resolveInfo.activityInfo.packageName);
      }
      String packages;
      String[] packageNames;
      if ((params.containsKey("packages")) && ((packages = params.getString("packages")) != null) && (packages.length() > 0)) {
        packageNames = packages.split(":");
      } else {
        packageNames = null;
      }
      if (packageNames != null)
      {
        for (int j = 0; j < packageNames.length; j++)
        {
          Logger.debug("JPWebViewClient", "packageName=" + packageNames[j]);
          if (installedPackages.contains(packageNames[j]))
          {
            // the page gets the 1-based position of the first installed package
            installedPosition = j + 1;
            break;
          }
        }
      }
      else if (installedPackages.size() > 0)
      {
        installedPosition = 1;
      }
      String script = "javascript:can_launch(" + installedPosition + ");";
      view.loadUrl(script);
      Logger.verbose("JPWebViewClient", "loading url:" + script);
    }
  }
  
  /**
   * Passes the name of the first account of type com.google to the page's get_account. The page
   * gets no call when there is no such account or when the account list can't be read
   * (SecurityException).
   */
  private static void handleGetAccount(WebView view)
  {
    try
    {
      Account[] accounts = AccountManager.get(ActivityStateManager.getInstance().getPrimaryActivity().getApplicationContext()).getAccounts();
      for (int i = 0; i < accounts.length; i++)
      {
        Account account = accounts[i];
        if (account.type.equals("com.google"))
        {
          // Backslashes are escaped before quotes so the backslashes added for quotes are not
          // doubled again, keeping the name valid inside a single-quoted JS literal.
          String escapedName = account.name.replace("\\", "\\\\").replace("'", "\\'");
          view.loadUrl("javascript:get_account('" + escapedName + "');");
          return;
        }
      }
      return;
    }
    catch (SecurityException e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * For each comma-separated name such as "login_img.png", looks up a drawable and sends
   * setLocalFile(name, dataUrl) to the page. It sends null in place of the data URL when the
   * drawable is missing. The drawable name is a fixed prefix plus the base name, then "_tablet" on
   * tablets, then "_landscape" for the two landscape-aware images. For example, login_img on a
   * landscape tablet looks up prefix + "login_img_tablet_landscape".
   */
  private static void handleGetLocalFiles(WebView view, String command)
  {
    Context context = view.getContext();
    String names = UrlParser.toBundle(command).getString("names");
    if (names != null)
    {
      for (String entry : names.split(","))
      {
        String fileName = entry.trim();
        // The split is on a literal dot. "a.b.png" (three parts) or "noext" (one part) stops the
        // loop, so that name and all later names get no reply.
        String[] nameParts = fileName.split("\\.");
        if ((nameParts == null) || (nameParts.length != 2))
        {
          Logger.info("JPWebViewClient", "Failed to get image file's name");
          return;
        }
        String baseName = nameParts[0];
        // Only these two images have landscape variants; other names ignore orientation.
        boolean hasLandscapeImage = ("login_img".equals(baseName)) || ("nickname_img".equals(baseName));
        String extension = nameParts[1];
        String resourceName = "ralnevan_custom_" + baseName;
        if (DeviceUtils.isTablet()) {
          resourceName = resourceName + "_tablet";
        }
        if ((DeviceUtils.isLandscape()) && (hasLandscapeImage)) {
          resourceName = resourceName + "_landscape";
        }
        int resourceId = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
        String imageBase64 = loadRawResourceAsBase64(context.getResources(), resourceId);
        if (imageBase64 == null) {
          view.loadUrl("javascript:setLocalFile('" + toJsStringContent(fileName) + "', null)");
        } else {
          // The extension becomes the MIME subtype, so "icon.jpg" yields
          // "data:image/jpg;base64,…".
          view.loadUrl("javascript:setLocalFile('" + toJsStringContent(fileName) + "', 'data:image/" + toJsStringContent(extension) + ";base64," + imageBase64 + "')");
        }
      }
      return;
    }
    Logger.info("JPWebViewClient", "Failed to get image files' name");
  }
  
  private static String toJsStringContent(String text)
  {
    StringBuilder builder = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')) || ((c >= '0') && (c <= '9')) || (c == '.') || (c == '_') || (c == '-')) {
        builder.append(c);
      } else {
        builder.append(String.format("\\u%04x", Integer.valueOf(c)));
      }
    }
    return builder.toString();
  }
  
  /**
   * Returns an empty string rather than throwing when the server config isn't ready, so callers
   * always get a non-null host.
   */
  private static String getBaseHost()
  {
    String baseHost;
    try
    {
      baseHost = ServerConfig.getInstance().getBaseHost();
    }
    catch (SDKException e)
    {
      Logger.warn("JPWebViewClient", "ServerConfig is not initialized.", e);
      baseHost = "";
    }
    return baseHost;
  }
  
  /**
   * Splits a raw fragment on '&' and '=' and URI-decodes both sides. A pair without exactly two
   * parts is dropped: "flag", "a=b=c" and "a=" all give no entry. A later duplicate key overwrites
   * an earlier one. For example, "k=v%20x&z" gives {k="v x"}. A null fragment gives null.
   */
  protected static HashMap parseFragment(String fragment)
  {
    if (fragment == null) {
      return null;
    }
    HashMap<String, String> params = new HashMap<String, String>();
    String[] pairs = fragment.split("&");
    int pairCount = pairs.length;
    int i = 0;
    while (i < pairCount)
    {
      String[] keyValue = pairs[i].split("=");
      if (keyValue.length == 2) {
        params.put(Uri.decode(keyValue[0]), Uri.decode(keyValue[1]));
      }
      i += 1;
    }
    return params;
  }
  
  /**
   * Replaces blocked content with an empty document. It falls back to this client's view when none
   * is given.
   */
  private void loadBlankPage(WebView view)
  {
    WebView target = view;
    if (view == null) {
      target = this.webView;
    }
    target.loadData("<html></html>", "text/html", null);
  }
  
  /**
   * Keeps at most one timeout armed by cancelling any current one first. Nothing is armed unless
   * timeoutMillis is positive, so the 3000 ms retry in onPageFinished only fires while a timeout
   * is configured. Synchronized with cancelTimeout because both replace timer and handler.
   */
  private synchronized void scheduleTimeout(int delayMillis)
  {
    Logger.debug("JPWebViewClient", "kick Webview timeout:" + delayMillis + "msec");
    if (this.timer != null) {
      cancelTimeout();
    }
    if (this.timeoutMillis > 0)
    {
      // new Handler() binds to the calling thread's Looper, so this must run on a looper thread,
      // normally the UI thread where WebView callbacks arrive.
      this.handler = new Handler();
      this.timer = new Timer(false);
      this.timer.schedule(new TimerTask()
      {
        @Override
        public final void run()
        {
          // the timeout handling runs on the thread that scheduled it, unless cancelTimeout ran
          Handler handler = JpWebViewClient.this.handler;
          if (handler != null) handler.post(new Runnable()
          {
            @Override
            public final void run()
            {
              Logger.warn("JPWebViewClient", "Webview loading timeout");
              Logger.verbose("JPWebViewClient", " in " + JpWebViewClient.this.webView.getUrl());
              // Disabling the timeout and the retry after stopping means the stopped page's finish
              // callback cannot re-arm a timer.
              JpWebViewClient.this.webView.stopLoading();
              JpWebViewClient.this.showConnectionAlert(JpWebViewClient.this.callback);
              JpWebViewClient.this.cancelTimeout();
              JpWebViewClient.this.setTimeout(0);
              JpWebViewClient.this.setRetryPending(false);
            }
          });
        }
      }, delayMillis);
    }
  }
  
  /**
   * Starts with timeouts disabled. The user agent is read from the view's settings here, so the
   * view must already exist.
   */
  public JpWebViewClient(WebView webView)
  {
    this.webView = webView;
    this.userAgent = this.webView.getSettings().getUserAgentString();
    Logger.verbose("JPWebViewClient", "mUserAgent=" + this.userAgent);
    this.timeoutMillis = 0;
  }
  
  /**
   * cancel stops future runs and purge drops the cancelled task from the queue. Nulling handler
   * also stops a task that has already fired but not yet posted. Repeated calls do nothing.
   */
  private synchronized void cancelTimeout()
  {
    if (this.timer != null)
    {
      this.timer.cancel();
      this.timer.purge();
      this.handler = null;
      this.timer = null;
    }
  }
  
  /**
   * The default only logs. shouldOverrideUrlLoading still reports the link as handled, so the
   * WebView never navigates to it.
   */
  protected void handleMailtoLink(String url)
  {
    Logger.warn("JPWebViewClient", "mailto: link detected. handleMailtoLink need to be overridden.");
  }
  
  protected void handleNgcoreCommand(WebView view, String command, Bundle options)
    throws SDKException
  {
    Logger.verbose("JPWebViewClient", "handleNgcoreCommand command=" + command);
    cancelTimeout();
    this.retryPending = false;
    if (command.startsWith("ngcore:///session_callback"))
    {
      handleSessionCallback(command);
      return;
    }
    if (command.startsWith("ngcore:///oauth_callback"))
    {
      handleOauthCallback(command);
      return;
    }
    if (command.startsWith("ngcore:///login_session"))
    {
      handleLoginSession(command);
      return;
    }
    if (command.startsWith("ngcore:///login_cancel"))
    {
      handleLoginCancel(command);
      return;
    }
    if (command.startsWith("ngcore:///logout"))
    {
      handleLogout(command);
      return;
    }
    if (command.startsWith("ngcore:///out"))
    {
      handleOutLink(command);
      return;
    }
    if (command.startsWith("ngcore:///can_launch"))
    {
      handleCanLaunch(view, command);
      return;
    }
    if (command.startsWith("ngcore:///iab_purchase"))
    {
      handleIabPurchase(command);
      return;
    }
    if (command.startsWith("ngcore:///kr_tstore_purchase"))
    {
      handleKrTstorePurchase(command);
      return;
    }
    if (command.startsWith("ngcore:///kr_olleh_purchase"))
    {
      handleKrOllehPurchase(command);
      return;
    }
    if (command.startsWith("ngcore:///get_account"))
    {
      handleGetAccount(view);
      return;
    }
    if (command.startsWith("ngcore:///webview_api"))
    {
      // Only can_execute_onetime_command is answered, always with 1. Other webview_api commands
      // get no reply.
      String apiCommand = (String)parseFragment(Uri.parse(command).getEncodedFragment()).get("command");
      if ((apiCommand != null) && (apiCommand.equals("can_execute_onetime_command"))) {
        this.webView.loadUrl("javascript: recv_can_execute_onetime_command(1)");
      }
      return;
    }
    if (command.startsWith("ngcore:///open_with_new_view"))
    {
      // Loads the fragment's url in this same view through attachCallback, which also clears the
      // listener.
      String url = (String)parseFragment(Uri.parse(command).getEncodedFragment()).get("url");
      if (url != null) {
        attachCallback(url, null);
      }
      return;
    }
    if (command.startsWith("ngcore:///notification_num_update"))
    {
      HashMap fragmentParams = parseFragment(Uri.parse(command).getEncodedFragment());
      // "num" is required and "num_game" defaults to 0 when empty or absent. For example,
      // "#num=3&num_game=" reports (3, 0).
      int notificationCount = Integer.parseInt((String)fragmentParams.get("num"));
      String gameCountText = (String)fragmentParams.get("num_game");
      int gameNotificationCount;
      if ((gameCountText != null) && (gameCountText.length() > 0)) {
        gameNotificationCount = Integer.parseInt(gameCountText);
      } else {
        gameNotificationCount = 0;
      }
      onNotificationUpdate(notificationCount, gameNotificationCount);
      return;
    }
    if (command.startsWith("ngcore:///minimail_sent"))
    {
      onMinimailSent();
      return;
    }
    if (command.startsWith("ngcore:///diary_written"))
    {
      onDiaryWritten();
      return;
    }
    if (command.startsWith("ngcore:///get_local_files"))
    {
      handleGetLocalFiles(view, command);
      return;
    }
    if (command.startsWith("ngcore:///login_sdk_out_callback")) {
      handleLoginSdkOutCallback(command);
    }
  }
  
  /**
   * Each abstract handler receives the full command URL and parses its own parameters.
   */
  protected abstract void handleSessionCallback(String command)
    throws SDKException;
  
  protected abstract void handleIabPurchase(String command)
    throws SDKException;
  
  protected abstract void handleKrOllehPurchase(String command)
    throws SDKException;
  
  protected abstract void handleKrTstorePurchase(String command)
    throws SDKException;
  
  protected abstract void handleLoginSdkOutCallback(String command)
    throws SDKException;
  
  protected abstract void handleLogout(String command)
    throws SDKException;
  
  /**
   * Loads without a listener, so failures surface only in logs and the connection alert.
   */
  public final void loadUrlQuietly(String url)
  {
    attachCallback(url, null);
  }
  
  /**
   * Called from onPageStarted after the timeout is armed, for allowed URLs only.
   */
  protected abstract void onLoadStarted();
  
  /**
   * Called on page finish, errors, resets, aborts and failed load scheduling.
   */
  protected abstract void resetLoadState();
  
  public final void setCallback(JpWebViewCallback callback)
  {
    this.callback = callback;
  }
  
  /**
   * Takes effect at the next onPageStarted; an already armed timer is not changed.
   */
  public final void setTimeout(int timeoutMillis)
  {
    this.timeoutMillis = timeoutMillis;
  }
  
  /**
   * Read and cleared at the next onPageFinished.
   */
  public final void setRetryPending(boolean retryPending)
  {
    this.retryPending = retryPending;
  }
  
  public void resetState()
  {
    resetLoadState();
    cancelTimeout();
    this.timeoutMillis = 0;
    this.retryPending = false;
  }
  
  /**
   * Clears the same state as resetState, then stops the WebView on the primary activity's UI
   * thread, so it can be called from any thread.
   */
  public void abortLoad()
  {
    resetLoadState();
    cancelTimeout();
    this.timeoutMillis = 0;
    this.retryPending = false;
    if (this.webView != null) {
      ActivityStateManager.getInstance().getPrimaryActivity().runOnUiThread(new Runnable()
      {
        @Override
        public final void run()
        {
          JpWebViewClient.this.webView.stopLoading();
        }
      });
    }
  }
  
  protected final void clearCallback()
  {
    this.callback = null;
  }
  
  protected abstract void handleLoginCancel(String command)
    throws SDKException;
  
  protected abstract void handleLoginSession(String command)
    throws SDKException;
  
  protected abstract void handleOauthCallback(String command)
    throws SDKException;
  
  /**
   * Opens the url parameter in another app. For the plain SDK scheme, "&packageName=<host
   * package>" is appended. For the app-specific schemes, an open dashboard is closed and the
   * launch still goes ahead. Otherwise the jp variant pauses login and returns without launching,
   * while the kr variant goes on to launch.
   */
  protected void handleOutLink(String command)
    throws SDKException
  {
    Bundle params = UrlParser.toBundle(command);
    Logger.verbose("JPWebViewClient", "urlBundle=" + params);
    if (params.containsKey("url"))
    {
      Activity activity = ActivityStateManager.getInstance().getPrimaryActivity();
      String url = params.getString("url");
      Uri uri = Uri.parse(url);
      Intent intent = new Intent("android.intent.action.VIEW", uri);
      String appId = Platform.getInstance().getAppId();
      if (intent.getScheme().equals("ralnevan-jp"))
      {
        uri = Uri.parse(url + "&packageName=" + activity.getComponentName().getPackageName());
        intent = new Intent("android.intent.action.VIEW", uri);
      }
      else if ((intent.getScheme().equals("ralnevan-kr-" + appId)) || (intent.getScheme().equals("ralnevan-jp-" + appId)))
      {
        Activity currentActivity = ActivityStateManager.getInstance().getCurrentActivity();
        if ((currentActivity != null) && (currentActivity.getLocalClassName().equals(RalnevanDashboardActivity.class.getCanonicalName())))
        {
          ((RalnevanDashboardActivity)currentActivity).closeDashboard();
        }
        else if (intent.getScheme().equals("ralnevan-jp-" + appId))
        {
          // Any SDKException from these calls ends the command without launching anything.
          try
          {
            LoginController loginController = LoginController.getInstance();
            UserSession.getInstance().getAccountId();
            loginController.onLoginPause();
            return;
          }
          catch (SDKException e)
          {
            Logger.warn("JPWebViewClient", "Ralnevan system is not ready.", e);
            return;
          }
        }
      }
      Logger.verbose("JPWebViewClient", "handleNgcoreCommand out uri=" + uri);
      Logger.verbose("JPWebViewClient", "handleNgcoreCommand out intent=" + intent);
      // With a packages list, only the first listed package that can handle the intent is
      // launched. With no list, the intent is launched if any app handles it. Otherwise a
      // localized toast is shown.
      List<ResolveInfo> resolveInfos = activity.getPackageManager().queryIntentActivities(intent, 0);
      Logger.debug("JPWebViewClient", "installAppList" + resolveInfos);
      ArrayList<String> installedPackages = new ArrayList<String>();
      for (ResolveInfo resolveInfo : resolveInfos)
      {
        installedPackages.add(resolveInfo.activityInfo.packageName);
        Logger.debug("JPWebViewClient", " packageNameList.add(" + resolveInfo.activityInfo.packageName);
      }
      String packages;
      String[] packageNames;
      if ((params.containsKey("packages")) && ((packages = params.getString("packages")) != null) && (packages.length() > 0)) {
        packageNames = packages.split(":");
      } else {
        packageNames = null;
      }
      if (packageNames != null)
      {
        int packageCount = packageNames.length;
        int i = 0;
        while (i < packageCount)
        {
          Logger.debug("JPWebViewClient", "startActivity packageName=" + packageNames[i]);
          if (installedPackages.contains(packageNames[i]))
          {
            Logger.debug("JPWebViewClient", "startActivity packageName found");
            // Pins the intent to that package so the chooser cannot pick a different handler.
            intent.setPackage(packageNames[i]);
            RalnevanProxyActivity.startActivityViaProxy(activity, intent);
            return;
          }
          i += 1;
        }
        Logger.debug("JPWebViewClient", "No available activity for" + intent);
        Toast.makeText(activity, LocalText.localize("端末に該当アプリが設置されていません。"), Toast.LENGTH_SHORT).show();
        return;
      }
      if (installedPackages.size() > 0)
      {
        RalnevanProxyActivity.startActivityViaProxy(activity, intent);
      }
      else
      {
        Logger.debug("JPWebViewClient", "No available activity for" + intent);
        Toast.makeText(activity, LocalText.localize("端末に該当アプリが設置されていません。"), Toast.LENGTH_SHORT).show();
      }
    }
  }
  
  /**
   * The default only logs a warning; subclasses override it to react to the event.
   */
  protected void onDiaryWritten()
  {
    Logger.warn("JPWebViewClient", "handleMinimailSenderResponse need to be overridden.");
  }
  
  /**
   * The default only logs a warning; subclasses override it to react to the event.
   */
  protected void onMinimailSent()
  {
    Logger.warn("JPWebViewClient", "handleDiaryWriterResponse need to be overridden.");
  }
  
  protected abstract void onNotificationUpdate(int notificationCount, int gameNotificationCount);
  
  /**
   * Every sub-resource is checked too. A disallowed one notifies the listener, stops the load and
   * blanks the view without passing the resource on to the superclass.
   */
  @Override
  public void onLoadResource(WebView view, String url)
  {
    Logger.verbose("JPWebViewClient", "onLoadResource=" + url);
    if (!UrlParser.isAllowedUrl(url))
    {
      Logger.error("JPWebViewClient", "Could not load the resource url:" + url);
      if (this.listener != null) {
        this.listener.onResult("Could not load the resource url via the SDK.", url);
      }
      view.stopLoading();
      loadBlankPage(view);
      return;
    }
    super.onLoadResource(view, url);
  }
  
  @Override
  public void onPageFinished(WebView view, String url)
  {
    Logger.verbose("JPWebViewClient", "onPageFinished.url=" + url);
    super.onPageFinished(view, url);
    // Syncing after each page flushes cookies set during the load to storage.
    CookieSyncManager.getInstance().sync();
    resetLoadState();
    cancelTimeout();
    // The retry timeout is armed after the normal disarm, so it covers only the time after this
    // page finished.
    if (this.retryPending)
    {
      scheduleTimeout(3000);
      this.retryPending = false;
    }
  }
  
  /**
   * A disallowed top-level URL is blanked before any timeout is armed. Allowed URLs arm the
   * timeout before the subclass's onLoadStarted runs.
   */
  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon)
  {
    Logger.verbose("JPWebViewClient", "onPageStarted=" + url);
    if (!UrlParser.isAllowedUrl(url))
    {
      Logger.error("JPWebViewClient", "Could not load the url:" + url);
      if (this.listener != null) {
        this.listener.onResult("Could not load the url via the SDK.", url);
      }
      view.stopLoading();
      loadBlankPage(view);
      return;
    }
    scheduleTimeout(this.timeoutMillis);
    onLoadStarted();
    super.onPageStarted(view, url, favicon);
  }
  
  /**
   * Reports the error to the listener and disables further timeouts. It shows no alert itself.
   */
  @Override
  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
  {
    Logger.error("JPWebViewClient", "onReceivedError" + errorCode + ":" + description);
    Logger.verbose("JPWebViewClient", " in " + failingUrl);
    if (this.listener != null) {
      this.listener.onResult(description, failingUrl);
    }
    resetLoadState();
    cancelTimeout();
    this.timeoutMillis = 0;
    this.retryPending = false;
  }
  
  /**
   * Uses credentials stored in the WebView first. Otherwise it looks in the development config's
   * "basicAuth" array of {host, realm, id, password} and proceeds with the first exact
   * host-and-realm match. No config, no match, or any entry missing a key cancels the request. A
   * bad early entry cancels even if a later entry would match.
   */
  @Override
  public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler authHandler, String host, String realm)
  {
    Logger.verbose("JPWebViewClient", "onReceivedHttpAuthRequest:" + host + ":" + realm);
    String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
    if (credentials == null)
    {
      Logger.info("JPWebViewClient", "Http Auth is required");
      JSONObject developmentConfig = Ralnevan.getDevelopmentConfig();
      if (developmentConfig == null)
      {
        authHandler.cancel();
        Logger.verbose("JPWebViewClient", "There is no development config");
        return;
      }
      try
      {
        JSONArray authEntries = developmentConfig.getJSONArray("basicAuth");
        boolean found = false;
        int i = 0;
        while (i < authEntries.length())
        {
          JSONObject authEntry = authEntries.getJSONObject(i);
          Logger.verbose("JPWebViewClient", "Auth Candidate:" + authEntry.optString("host") + ":" + authEntry.optString("realm"));
          String entryHost = authEntry.getString("host");
          String entryRealm = authEntry.getString("realm");
          String id = authEntry.getString("id");
          String password = authEntry.getString("password");
          if ((entryHost.equals(host)) && (entryRealm.equals(realm)))
          {
            authHandler.proceed(id, password);
            found = true;
            break;
          }
          i += 1;
        }
        if (!found)
        {
          authHandler.cancel();
          Logger.verbose("JPWebViewClient", "There is no auth info in file.  cannot process HTTP Auth");
        }
        return;
      }
      catch (JSONException e)
      {
        authHandler.cancel();
        Logger.verbose("JPWebViewClient", "cannot process HTTP Auth:", e);
        return;
      }
    }
    authHandler.proceed(credentials[0], credentials[1]);
  }
  
  /**
   * Returning true keeps the WebView from loading the URL itself. Command URLs, mailto links and
   * redirected hosts are all consumed. Only allowed hosts return false and load normally. The
   * listener is notified of every navigation before any decision.
   */
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url)
  {
    Logger.verbose("JPWebViewClient", "webView.shouldOverrideUrlLoading=" + url);
    CookieManager cookieManager = CookieManager.getInstance();
    Logger.verbose("JPWebViewClient", "baseHost=" + getBaseHost());
    Logger.verbose("JPWebViewClient", "CookieManager.getCookie()=" + (cookieManager.getCookie(getBaseHost() + "/") != null));
    Logger.verbose("JPWebViewClient", "CookieManager.hasCookies()=" + cookieManager.hasCookies());
    if (this.listener != null) {
      this.listener.shouldOverrideUrl(url);
    }
    if ((url != null) && (url.startsWith("ngcore://")))
    {
      try
      {
        handleNgcoreCommand(view, url, null);
      }
      catch (SDKException e)
      {
        Logger.warn("JPWebViewClient", "Unexpected exception is found.", e);
      }
      Logger.verbose("JPWebViewClient", "shouldOverrideUrlLoading return true `" + url);
      return true;
    }
    if (url.startsWith("mailto:"))
    {
      handleMailtoLink(url);
      return true;
    }
    String host = Uri.parse(url).getHost();
    if (host == null) {
      host = "";
    }
    boolean allowedHost = false;
    try
    {
      // If the controller isn't ready, allowedHost stays false and the URL is redirected.
      allowedHost = JPLoginController.getInstance().isAllowedHost(host);
    }
    catch (SDKException e) {}
    if (!allowedHost) {
      // hosts outside the allowed list are opened through the server's redirect page
      try
      {
        String redirectUrl = "http://" + getBaseHost() + "/_sdk_out?url=" + URLEncoder.encode(url, "UTF-8");
        Logger.verbose("JPWebViewClient", "REDIRECTING by CLIENT SIDE:\n" + url + " to " + redirectUrl);
        attachCallback(redirectUrl, null);
        return true;
      }
      catch (UnsupportedEncodingException e) {}
    }
    Logger.verbose("JPWebViewClient", "shouldOverrideUrlLoading return false" + url);
    return false;
  }
  
  /**
   * A URL that UrlParser.canLoadUrl rejects is reported only to the given callback and leaves the
   * current listener unchanged. An accepted URL replaces the listener, and the load is posted to
   * the primary activity's UI thread, so callers may be on any thread. An exception while getting
   * the activity or posting resets state and shows the alert with no completion callback. Failures
   * inside the posted load are not caught here.
   */
  @Override
  public void attachCallback(final String url, UrlLoadListener callback)
  {
    if (!UrlParser.canLoadUrl(url))
    {
      Logger.error("JPWebViewClient", "Could not load the url:" + url);
      if (callback != null) {
        callback.onResult("Could not load the url via the SDK.", url);
      }
      return;
    }
    this.listener = callback;
    try
    {
      Logger.verbose("JPWebViewClient", "loadUrl.url=" + url);
      ActivityStateManager.getInstance().getPrimaryActivity().runOnUiThread(new Runnable()
      {
        @Override
        public final void run()
        {
          JpWebViewClient.this.webView.loadUrl(url);
        }
      });
    }
    catch (Exception e)
    {
      Logger.warn("JPWebViewClient", "loadUrl Error", e);
      resetLoadState();
      cancelTimeout();
      this.timeoutMillis = 0;
      this.retryPending = false;
      showConnectionAlert(null);
    }
  }
  
  /**
   * Shows a localized server-error dialog with a single OK button. completionCallback runs only
   * when OK is confirmed. If the dialog controller is not ready, the error is logged and the
   * callback never runs.
   */
  final void showConnectionAlert(final JpWebViewCallback completionCallback)
  {
    String message = LocalText.localize("インターネット接続を確認してください。インターネット接続が有効な場合、時間をおいてからお試しください。");
    try
    {
      ConfirmDialogController.getInstance().showConfirm(LocalText.localize("サーバー接続エラー"), message, "OK", new ConfirmCallback()
      {
        @Override
        public final void onConfirm()
        {
          if (completionCallback != null) {
            completionCallback.onComplete();
          }
        }
      });
    }
    catch (SDKException e)
    {
      Logger.warn("JPWebViewClient", "ConnectionAlertDialog initialize error:", e);
    }
  }
}
