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
  WebView webView;
  private int timeoutMillis = 0;
  JpWebViewCallback callback = null;
  protected UrlLoadListener listener = null;
  Handler handler = null;
  Timer timer = null;
  private boolean retryPending = false;
  private String userAgent;
  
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
        base64 = Base64.encodeToString(bytes, 2);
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
        String[] parts = joined.split(",");
        for (String value : parts) {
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
  
  private static void handleCanLaunch(WebView view, String command)
  {
    int installedPosition = 0;
    Bundle params = UrlParser.toBundle(command);
    Logger.verbose("JPWebViewClient", "urlBundle=" + params);
    if (params.containsKey("url"))
    {
      Uri uri = Uri.parse(params.getString("url"));
      Intent intent = new Intent("android.intent.action.VIEW", uri);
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
  
  private static void handleGetLocalFiles(WebView view, String command)
  {
    Context context = view.getContext();
    String names = UrlParser.toBundle(command).getString("names");
    if (names != null)
    {
      String[] entries = names.split(",");
      for (String entry : entries)
      {
        String fileName = entry.trim();
        String[] nameParts = fileName.split("\\.");
        if ((nameParts == null) || (nameParts.length != 2))
        {
          Logger.info("JPWebViewClient", "Failed to get image file's name");
          return;
        }
        String baseName = nameParts[0];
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
  
  private void loadBlankPage(WebView paramWebView)
  {
    WebView localWebView = paramWebView;
    if (paramWebView == null) {
      localWebView = this.webView;
    }
    localWebView.loadData("<html></html>", "text/html", null);
  }
  
  private synchronized void scheduleTimeout(int paramInt)
  {
    Logger.debug("JPWebViewClient", "kick Webview timeout:" + paramInt + "msec");
    if (this.timer != null) {
      cancelTimeout();
    }
    if (this.timeoutMillis > 0)
    {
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
              JpWebViewClient.this.webView.stopLoading();
              JpWebViewClient.this.showConnectionAlert(JpWebViewClient.this.callback);
              JpWebViewClient.this.cancelTimeout();
              JpWebViewClient.this.setTimeout(0);
              JpWebViewClient.this.setRetryPending(false);
            }
          });
        }
      }, paramInt);
    }
  }
  
  public JpWebViewClient(WebView paramWebView)
  {
    this.webView = paramWebView;
    this.userAgent = this.webView.getSettings().getUserAgentString();
    Logger.verbose("JPWebViewClient", "mUserAgent=" + this.userAgent);
    this.timeoutMillis = 0;
  }
  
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
  
  protected void handleMailtoLink(String paramString)
  {
    Logger.warn("JPWebViewClient", "mailto: link detected. handleMailtoLink need to be overridden.");
  }
  
  protected void handleNgcoreCommand(WebView paramWebView, String paramString, Bundle paramBundle)
    throws SDKException
  {
    Logger.verbose("JPWebViewClient", "handleNgcoreCommand command=" + paramString);
    cancelTimeout();
    this.retryPending = false;
    if (paramString.startsWith("ngcore:///session_callback"))
    {
      handleSessionCallback(paramString);
      return;
    }
    if (paramString.startsWith("ngcore:///oauth_callback"))
    {
      handleOauthCallback(paramString);
      return;
    }
    if (paramString.startsWith("ngcore:///login_session"))
    {
      handleLoginSession(paramString);
      return;
    }
    if (paramString.startsWith("ngcore:///login_cancel"))
    {
      handleLoginCancel(paramString);
      return;
    }
    if (paramString.startsWith("ngcore:///logout"))
    {
      handleLogout(paramString);
      return;
    }
    if (paramString.startsWith("ngcore:///out"))
    {
      handleOutLink(paramString);
      return;
    }
    if (paramString.startsWith("ngcore:///can_launch"))
    {
      handleCanLaunch(paramWebView, paramString);
      return;
    }
    if (paramString.startsWith("ngcore:///iab_purchase"))
    {
      handleIabPurchase(paramString);
      return;
    }
    if (paramString.startsWith("ngcore:///kr_tstore_purchase"))
    {
      handleKrTstorePurchase(paramString);
      return;
    }
    if (paramString.startsWith("ngcore:///kr_olleh_purchase"))
    {
      handleKrOllehPurchase(paramString);
      return;
    }
    if (paramString.startsWith("ngcore:///get_account"))
    {
      handleGetAccount(paramWebView);
      return;
    }
    if (paramString.startsWith("ngcore:///webview_api"))
    {
      String str1 = (String)parseFragment(Uri.parse(paramString).getEncodedFragment()).get("command");
      if ((str1 != null) && (str1.equals("can_execute_onetime_command"))) {
        this.webView.loadUrl("javascript: recv_can_execute_onetime_command(1)");
      }
      return;
    }
    if (paramString.startsWith("ngcore:///open_with_new_view"))
    {
      String str2 = (String)parseFragment(Uri.parse(paramString).getEncodedFragment()).get("url");
      if (str2 != null) {
        attachCallback(str2, null);
      }
      return;
    }
    if (paramString.startsWith("ngcore:///notification_num_update"))
    {
      HashMap localHashMap = parseFragment(Uri.parse(paramString).getEncodedFragment());
      int i = Integer.parseInt((String)localHashMap.get("num"));
      String str3 = (String)localHashMap.get("num_game");
      int j;
      if ((str3 != null) && (str3.length() > 0)) {
        j = Integer.parseInt(str3);
      } else {
        j = 0;
      }
      onNotificationUpdate(i, j);
      return;
    }
    if (paramString.startsWith("ngcore:///minimail_sent"))
    {
      onMinimailSent();
      return;
    }
    if (paramString.startsWith("ngcore:///diary_written"))
    {
      onDiaryWritten();
      return;
    }
    if (paramString.startsWith("ngcore:///get_local_files"))
    {
      handleGetLocalFiles(paramWebView, paramString);
      return;
    }
    if (paramString.startsWith("ngcore:///login_sdk_out_callback")) {
      handleLoginSdkOutCallback(paramString);
    }
  }
  
  protected abstract void handleSessionCallback(String paramString)
    throws SDKException;
  
  protected abstract void handleIabPurchase(String paramString)
    throws SDKException;
  
  protected abstract void handleKrOllehPurchase(String paramString)
    throws SDKException;
  
  protected abstract void handleKrTstorePurchase(String paramString)
    throws SDKException;
  
  protected abstract void handleLoginSdkOutCallback(String paramString)
    throws SDKException;
  
  protected abstract void handleLogout(String paramString)
    throws SDKException;
  
  public final void loadUrlQuietly(String paramString)
  {
    attachCallback(paramString, null);
  }
  
  protected abstract void onLoadStarted();
  
  protected abstract void resetLoadState();
  
  public final void setCallback(JpWebViewCallback paramJpWebViewCallback)
  {
    this.callback = paramJpWebViewCallback;
  }
  
  public final void setTimeout(int paramInt)
  {
    this.timeoutMillis = paramInt;
  }
  
  public final void setRetryPending(boolean paramBoolean)
  {
    this.retryPending = paramBoolean;
  }
  
  public void resetState()
  {
    resetLoadState();
    cancelTimeout();
    this.timeoutMillis = 0;
    this.retryPending = false;
  }
  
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
  
  protected abstract void handleLoginCancel(String paramString)
    throws SDKException;
  
  protected abstract void handleLoginSession(String paramString)
    throws SDKException;
  
  protected abstract void handleOauthCallback(String paramString)
    throws SDKException;
  
  protected void handleOutLink(String paramString)
    throws SDKException
  {
    Bundle localBundle = UrlParser.toBundle(paramString);
    Logger.verbose("JPWebViewClient", "urlBundle=" + localBundle);
    if (localBundle.containsKey("url"))
    {
      Activity localActivity = ActivityStateManager.getInstance().getPrimaryActivity();
      String str1 = localBundle.getString("url");
      Uri localUri = Uri.parse(str1);
      Intent localIntent = new Intent("android.intent.action.VIEW", localUri);
      String str2 = Platform.getInstance().getAppId();
      if (localIntent.getScheme().equals("ralnevan-jp"))
      {
        localUri = Uri.parse(str1 + "&packageName=" + localActivity.getComponentName().getPackageName());
        localIntent = new Intent("android.intent.action.VIEW", localUri);
      }
      else if ((localIntent.getScheme().equals("ralnevan-kr-" + str2)) || (localIntent.getScheme().equals("ralnevan-jp-" + str2)))
      {
        Activity localCurrentActivity = ActivityStateManager.getInstance().getCurrentActivity();
        if ((localCurrentActivity != null) && (localCurrentActivity.getLocalClassName().equals(RalnevanDashboardActivity.class.getCanonicalName())))
        {
          ((RalnevanDashboardActivity)localCurrentActivity).closeDashboard();
        }
        else if (localIntent.getScheme().equals("ralnevan-jp-" + str2))
        {
          try
          {
            LoginController localLoginController = LoginController.getInstance();
            UserSession.getInstance().getAccountId();
            localLoginController.onLoginPause();
            return;
          }
          catch (SDKException localSDKException)
          {
            Logger.warn("JPWebViewClient", "Ralnevan system is not ready.", localSDKException);
            return;
          }
        }
      }
      Logger.verbose("JPWebViewClient", "handleNgcoreCommand out uri=" + localUri);
      Logger.verbose("JPWebViewClient", "handleNgcoreCommand out intent=" + localIntent);
      List<ResolveInfo> localList = localActivity.getPackageManager().queryIntentActivities(localIntent, 0);
      Logger.debug("JPWebViewClient", "installAppList" + localList);
      ArrayList<String> localArrayList = new ArrayList<String>();
      for (ResolveInfo localResolveInfo : localList)
      {
        localArrayList.add(localResolveInfo.activityInfo.packageName);
        Logger.debug("JPWebViewClient", " packageNameList.add(" + localResolveInfo.activityInfo.packageName);
      }
      String str3;
      String[] arrayOfString;
      if ((localBundle.containsKey("packages")) && ((str3 = localBundle.getString("packages")) != null) && (str3.length() > 0)) {
        arrayOfString = str3.split(":");
      } else {
        arrayOfString = null;
      }
      if (arrayOfString != null)
      {
        int j = arrayOfString.length;
        int i = 0;
        while (i < j)
        {
          Logger.debug("JPWebViewClient", "startActivity packageName=" + arrayOfString[i]);
          if (localArrayList.contains(arrayOfString[i]))
          {
            Logger.debug("JPWebViewClient", "startActivity packageName found");
            localIntent.setPackage(arrayOfString[i]);
            RalnevanProxyActivity.startActivityViaProxy(localActivity, localIntent);
            return;
          }
          i += 1;
        }
        Logger.debug("JPWebViewClient", "No available activity for" + localIntent);
        Toast.makeText(localActivity, LocalText.localize("端末に該当アプリが設置されていません。"), 0).show();
        return;
      }
      if (localArrayList.size() > 0)
      {
        RalnevanProxyActivity.startActivityViaProxy(localActivity, localIntent);
      }
      else
      {
        Logger.debug("JPWebViewClient", "No available activity for" + localIntent);
        Toast.makeText(localActivity, LocalText.localize("端末に該当アプリが設置されていません。"), 0).show();
      }
    }
  }
  
  protected void onDiaryWritten()
  {
    Logger.warn("JPWebViewClient", "handleMinimailSenderResponse need to be overridden.");
  }
  
  protected void onMinimailSent()
  {
    Logger.warn("JPWebViewClient", "handleDiaryWriterResponse need to be overridden.");
  }
  
  protected abstract void onNotificationUpdate(int paramInt1, int paramInt2);
  
  @Override
  public void onLoadResource(WebView paramWebView, String paramString)
  {
    Logger.verbose("JPWebViewClient", "onLoadResource=" + paramString);
    if (!UrlParser.isAllowedUrl(paramString))
    {
      Logger.error("JPWebViewClient", "Could not load the resource url:" + paramString);
      if (this.listener != null) {
        this.listener.onResult("Could not load the resource url via the SDK.", paramString);
      }
      paramWebView.stopLoading();
      loadBlankPage(paramWebView);
      return;
    }
    super.onLoadResource(paramWebView, paramString);
  }
  
  @Override
  public void onPageFinished(WebView paramWebView, String paramString)
  {
    Logger.verbose("JPWebViewClient", "onPageFinished.url=" + paramString);
    super.onPageFinished(paramWebView, paramString);
    CookieSyncManager.getInstance().sync();
    resetLoadState();
    cancelTimeout();
    if (this.retryPending)
    {
      scheduleTimeout(3000);
      this.retryPending = false;
    }
  }
  
  @Override
  public void onPageStarted(WebView paramWebView, String paramString, Bitmap paramBitmap)
  {
    Logger.verbose("JPWebViewClient", "onPageStarted=" + paramString);
    if (!UrlParser.isAllowedUrl(paramString))
    {
      Logger.error("JPWebViewClient", "Could not load the url:" + paramString);
      if (this.listener != null) {
        this.listener.onResult("Could not load the url via the SDK.", paramString);
      }
      paramWebView.stopLoading();
      loadBlankPage(paramWebView);
      return;
    }
    scheduleTimeout(this.timeoutMillis);
    onLoadStarted();
    super.onPageStarted(paramWebView, paramString, paramBitmap);
  }
  
  @Override
  public void onReceivedError(WebView paramWebView, int paramInt, String paramString1, String paramString2)
  {
    Logger.error("JPWebViewClient", "onReceivedError" + paramInt + ":" + paramString1);
    Logger.verbose("JPWebViewClient", " in " + paramString2);
    if (this.listener != null) {
      this.listener.onResult(paramString1, paramString2);
    }
    resetLoadState();
    cancelTimeout();
    this.timeoutMillis = 0;
    this.retryPending = false;
  }
  
  @Override
  public void onReceivedHttpAuthRequest(WebView paramWebView, HttpAuthHandler paramHttpAuthHandler, String paramString1, String paramString2)
  {
    Logger.verbose("JPWebViewClient", "onReceivedHttpAuthRequest:" + paramString1 + ":" + paramString2);
    String[] arrayOfString = paramWebView.getHttpAuthUsernamePassword(paramString1, paramString2);
    if (arrayOfString == null)
    {
      Logger.info("JPWebViewClient", "Http Auth is required");
      JSONObject localJSONObject1 = Ralnevan.getDevelopmentConfig();
      if (localJSONObject1 == null)
      {
        paramHttpAuthHandler.cancel();
        Logger.verbose("JPWebViewClient", "There is no development config");
        return;
      }
      try
      {
        JSONArray localJSONArray = localJSONObject1.getJSONArray("basicAuth");
        boolean bool = false;
        int i = 0;
        while (i < localJSONArray.length())
        {
          JSONObject localJSONObject2 = localJSONArray.getJSONObject(i);
          Logger.verbose("JPWebViewClient", "Auth Candidate:" + localJSONObject2.optString("host") + ":" + localJSONObject2.optString("realm"));
          String str1 = localJSONObject2.getString("host");
          String str2 = localJSONObject2.getString("realm");
          String str3 = localJSONObject2.getString("id");
          String str4 = localJSONObject2.getString("password");
          if ((str1.equals(paramString1)) && (str2.equals(paramString2)))
          {
            paramHttpAuthHandler.proceed(str3, str4);
            bool = true;
            break;
          }
          i += 1;
        }
        if (!bool)
        {
          paramHttpAuthHandler.cancel();
          Logger.verbose("JPWebViewClient", "There is no auth info in file.  cannot process HTTP Auth");
        }
        return;
      }
      catch (JSONException localJSONException)
      {
        paramHttpAuthHandler.cancel();
        Logger.verbose("JPWebViewClient", "cannot process HTTP Auth:", localJSONException);
        return;
      }
    }
    paramHttpAuthHandler.proceed(arrayOfString[0], arrayOfString[1]);
  }
  
  @Override
  public boolean shouldOverrideUrlLoading(WebView paramWebView, String str1)
  {
    Logger.verbose("JPWebViewClient", "webView.shouldOverrideUrlLoading=" + str1);
    CookieManager localCookieManager = CookieManager.getInstance();
    Logger.verbose("JPWebViewClient", "baseHost=" + getBaseHost());
    Logger.verbose("JPWebViewClient", "CookieManager.getCookie()=" + (localCookieManager.getCookie(getBaseHost() + "/") != null));
    Logger.verbose("JPWebViewClient", "CookieManager.hasCookies()=" + localCookieManager.hasCookies());
    if (this.listener != null) {
      this.listener.shouldOverrideUrl(str1);
    }
    if ((str1 != null) && (str1.startsWith("ngcore://")))
    {
      try
      {
        handleNgcoreCommand(paramWebView, str1, null);
      }
      catch (SDKException localSDKException)
      {
        Logger.warn("JPWebViewClient", "Unexpected exception is found.", localSDKException);
      }
      Logger.verbose("JPWebViewClient", "shouldOverrideUrlLoading return true `" + str1);
      return true;
    }
    if (str1.startsWith("mailto:"))
    {
      handleMailtoLink(str1);
      return true;
    }
    String str2 = Uri.parse(str1).getHost();
    if (str2 == null) {
      str2 = "";
    }
    boolean bool = false;
    try
    {
      bool = JPLoginController.getInstance().isValidSession(str2);
    }
    catch (SDKException localSDKException) {}
    if (!bool) {
      // hosts outside the allowed list are opened through the server's redirect page
      try
      {
        String str3 = "http://" + getBaseHost() + "/_sdk_out?url=" + URLEncoder.encode(str1, "UTF-8");
        Logger.verbose("JPWebViewClient", "REDIRECTING by CLIENT SIDE:\n" + str1 + " to " + str3);
        attachCallback(str3, null);
        return true;
      }
      catch (UnsupportedEncodingException localUnsupportedEncodingException) {}
    }
    Logger.verbose("JPWebViewClient", "shouldOverrideUrlLoading return false" + str1);
    return false;
  }
  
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
    catch (Exception localException)
    {
      Logger.warn("JPWebViewClient", "loadUrl Error", localException);
      resetLoadState();
      cancelTimeout();
      this.timeoutMillis = 0;
      this.retryPending = false;
      showConnectionAlert(null);
    }
  }
  
  final void showConnectionAlert(final JpWebViewCallback paramJpWebViewCallback)
  {
    String str = LocalText.localize("インターネット接続を確認してください。インターネット接続が有効な場合、時間をおいてからお試しください。");
    try
    {
      ConfirmDialogController.getInstance().showConfirm(LocalText.localize("サーバー接続エラー"), str, "OK", new ConfirmCallback()
      {
        @Override
        public final void onConfirm()
        {
          if (paramJpWebViewCallback != null) {
            paramJpWebViewCallback.onComplete();
          }
        }
      });
    }
    catch (SDKException localSDKException)
    {
      Logger.warn("JPWebViewClient", "ConnectionAlertDialog initialize error:", localSDKException);
    }
  }
}
