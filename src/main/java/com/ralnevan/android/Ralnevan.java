/*
 * Gathers the SDK's public surface. initializeInternal sets up the singletons in a fixed order;
 * after that the app calls the static lifecycle methods from its Activity callbacks, and each
 * forwards first to ActivityStateManager and then to Platform. The development config comes from a
 * system property on every request and is never cached. The nested enums and listener interfaces
 * are the types the app passes in or implements.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.content.Intent;

import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.notification.NotificationCenter;
import com.ralnevan.android.purchase.KROllehController;
import com.ralnevan.android.purchase.KRTStoreController;
import com.ralnevan.android.utils.BuildInfo;
import com.ralnevan.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's entry: initialisation, the Activity lifecycle calls, and the types the app sees.
 */
public final class Ralnevan
{
  /**
   * System property holding the development config, a JSON object whose keys (spWebDomain,
   * spWebSSLUrl, pfApiDomain, iapApiUrl, analyticsUrl, basicAuth) override the region's server
   * settings.
   */
  public static final String DEVELOPMENT_CONFIG_PROPERTY = "ralnevan.config";

  public enum Region { JP, KR, US }

  public enum ServerMode { PRODUCTION, SANDBOX, RESERVED0, RESERVED1, RESERVED2, RESERVED3, RESERVED4, RESERVED5, RESERVED6 }

  public enum MarketCode
  {
    RALNEVAN, DAUM, GOOGLE_ANDROID_MARKET;

    /**
     * Case and surrounding white space are ignored; an unknown name gives RALNEVAN.
     */
    public static MarketCode fromString(String name)
    {
      // Example: " google_android_market " is trimmed and matches GOOGLE_ANDROID_MARKET; null and
      // unknown names fall through to RALNEVAN.
      for (MarketCode code : values())
        if (name != null && code.name().equalsIgnoreCase(name.trim()))
          return code;
      return RALNEVAN;
    }
  }

  public interface PlatformListener
  {
    public void onSplashComplete();
    public void onLoginComplete(String userId);
    public void onLoginRequired();
    public void onLoginError(Error error);
    public void onLoginCancel();
  }

  public interface OnLogoutComplete
  {
    public void onSuccess();
    public void onCancel();
  }

  public interface OnNicknameRegistrationComplete
  {
    public void onSuccess(boolean alreadyRegistered);
  }

  private Ralnevan()
  {
  }

  /**
   * Sets the SDK going for the activity: the activity registry, the event center, Platform (which
   * installs the region's server config and controllers), the development config when one is set,
   * and the region's billing controllers.
   */
  public static void initializeInternal(Region region, ServerMode serverMode, String appId,
      String consumerKey, String consumerSecret, Activity activity, boolean runSplash)
  {
    // The activity registry is created first; the lifecycle methods and getCurrentActivity below
    // fetch it with getInstance.
    ActivityStateManager.createInstance().setPrimaryActivity(activity);
    NotificationCenter.reset();
    Platform.create().initialize(activity, appId, region, serverMode, consumerKey, consumerSecret, runSplash);
    // The development config is applied only after Platform has installed the region's
    // ServerConfig, so its keys override the region's values; if no ServerConfig is installed,
    // getInstance throws SDKException, which is logged, and the region's values stay.
    JSONObject config = getConfig();
    if (config != null) {
      try {
        ServerConfig.getInstance().loadConfig(config);
      } catch (SDKException e) {
        Logger.error("Ralnevan", "Could not apply the development config.", e);
      }
    }
    if (region == Region.KR) {
      KROllehController.getInstance().initialize(activity);
      KRTStoreController.getInstance().initialize(activity);
    } else {
      // v3 only where Google Play's billing v3 service is on the device; otherwise the legacy billing serves.
      Intent billingV3 = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
      // The V3 controller is set up only when isMarketSupported holds and the package manager
      // finds a service for the billing bind intent; the legacy controller is initialised in
      // either case.
      if (GoogleInAppBillingV3Controller.isMarketSupported()
          && !activity.getPackageManager().queryIntentServices(billingV3, 0).isEmpty())
        GoogleInAppBillingV3Controller.createInstance().initialize(activity);
      GoogleInAppBillingController.createInstance().initialize(activity);
    }
  }

  /**
   * The development config, or null when none is set.
   */
  public static JSONObject getConfig()
  {
    // The property is read and parsed on each call, so a value set later takes effect on the next
    // call; text that is not a JSON object is logged and treated as absent.
    String text = System.getProperty(DEVELOPMENT_CONFIG_PROPERTY);
    if (text == null)
      return null;
    try {
      return new JSONObject(text);
    } catch (JSONException e) {
      Logger.error("Ralnevan", "Invalid development config.", e);
      return null;
    }
  }

  public static JSONObject getDevelopmentConfig()
  {
    return getConfig();
  }

  public static JSONObject loadDevelopmentConfig()
  {
    return getConfig();
  }

  public static Activity getCurrentActivity()
  {
    return ActivityStateManager.getInstance().getCurrentActivity();
  }

  public static boolean isReady()
  {
    // isCreated is checked first, so no Platform instance is requested before one exists.
    return Platform.isCreated() && Platform.getInstance().isReady();
  }

  public static String getSdkVersion()
  {
    return BuildInfo.getSdkVersion();
  }

  public static void onCreate(Activity activity)
  {
    ActivityStateManager.getInstance().onActivityCreated(activity);
    Platform.getInstance().notifyActivityCreate(activity);
  }

  public static void onStart(Activity activity)
  {
    ActivityStateManager.getInstance().onActivityStarted(activity);
    Platform.getInstance().notifyActivityStart(activity);
  }

  public static void onResume(Activity activity)
  {
    ActivityStateManager.getInstance().onActivityResumed(activity);
    Platform.getInstance().onResume(activity);
  }

  public static void onPause(Activity activity)
  {
    ActivityStateManager.getInstance().onActivityPaused(activity);
    Platform.getInstance().notifyActivityPause(activity);
    try {
      // Only the SDKException from LoginController is caught and logged, so it does not escape the
      // app's onPause.
      LoginController.getInstance().onPause();
    } catch (SDKException e) {
      Logger.warn("Ralnevan", "LoginController is not ready.", e);
    }
  }

  public static void onStop(Activity activity)
  {
    ActivityStateManager.getInstance().onActivityStopped(activity);
    Platform.getInstance().notifyActivityStop(activity);
    // The Korean billing controllers hear of stop and restart only in the KR region, the only
    // region where initializeInternal initialises them.
    if (Platform.isKoreaRegion()) {
      KROllehController.getInstance().onStop();
      KRTStoreController.getInstance().onStop();
    }
  }

  public static void onRestart(Activity activity)
  {
    ActivityStateManager.getInstance().onActivityRestarted(activity);
    Platform.getInstance().notifyActivityRestart(activity);
    if (Platform.isKoreaRegion()) {
      KROllehController.getInstance().onRestart();
      KRTStoreController.getInstance().onRestart();
    }
  }

  public static void onDestroy(Activity activity)
  {
    ActivityStateManager.getInstance().onActivityDestroyed(activity);
    Platform.getInstance().notifyActivityDestroy(activity);
  }
}
