/*
 * Keeps one process-wide Platform object that gathers device identifiers, app version, billing
 * market and server configuration, and forwards activity lifecycle and dialog calls to a
 * region-specific PlatformDelegate. create() must run first so that getInstance() returns
 * non-null. initialize() then fills every field inside a Runnable on the UI thread, and the
 * calling thread waits on a latch until that Runnable ends, with started and ready set along the
 * way. The delegate, activityListeners and the ServerConfig instance are assigned only inside
 * initialize(), so the notify, dialog and listener methods depend on it having completed.
 * Per-activity PlatformListener sets live in activityListeners, which is read and changed under
 * the object's monitor in the synchronized methods.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Xml;
import android.view.KeyEvent;

import com.ralnevan.android.Ralnevan.MarketCode;
import com.ralnevan.android.Ralnevan.PlatformListener;
import com.ralnevan.android.Ralnevan.Region;
import com.ralnevan.android.Ralnevan.ServerMode;
import com.ralnevan.android.ad.advertising.AdvertisingInfo;
import com.ralnevan.android.ad.advertising.AdvertisingInfoCallback;
import com.ralnevan.android.analytics.AnalyticsEvents;
import com.ralnevan.android.analytics.AnalyticsManager;
import com.ralnevan.android.analytics.DeviceIdentifier;
import com.ralnevan.android.analytics.EventReporter;
import com.ralnevan.android.jp.JPLoginController;
import com.ralnevan.android.jp.JPServerConfig;
import com.ralnevan.android.jp.JPWebDialogController;
import com.ralnevan.android.jp.JapaneseStrings;
import com.ralnevan.android.jp.JpBadgeManager;
import com.ralnevan.android.jp.JpBalanceManager;
import com.ralnevan.android.jp.JpDialogService;
import com.ralnevan.android.jp.JpPlatformHandler;
import com.ralnevan.android.purchase.KrServerConfig;
import com.ralnevan.android.purchase.PurchaseStrings;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service.OnDialogComplete;
import com.ralnevan.android.utils.BuildInfo;
import com.ralnevan.android.utils.LocalText;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.SessionManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import jp.conversion.tracker.ConversionTracker;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Platform holds device, application and server settings and dispatches
 * activity events to the region's delegate.
 *
 */
public final class Platform {

    /**
     * The singleton instance of this object.
     */
    private static Platform instance = null;

    /**
     * Receives the lifecycle and dialog calls. initialize() sets it to a JpDialogService for both
     * JP and KR and leaves it null for any other region.
     */
    PlatformDelegate delegate;

    /**
     * Maps each Activity to the Set of PlatformListener objects registered for it. initialize()
     * creates it; entries are added, removed and read only in synchronized methods.
     */
    HashMap activityListeners;

    /**
    *  Current activuty.
    */
    Activity activity;

    /**
    *  Current apilication ID.
    */
    String appId;

    /**
    *  Region specified by application.
    */
    Region region;

    /**
    *  ServerMode specified by application.
    */
    ServerMode serverMode;

    /**
    *  Device's ID.
    */
    String deviceId;

    /**
    *  Device's UUID.
    */
    String deviceUuid;

    /**
    *  Fetching Carrier Name.
    */
    String carrierName;

    /**
    *  macAddress for the Android.
    */
    String macAddress;

    /**
    *  androidId for the Android.
    */
    String androidId;

    /**
    *  the version code of this application
    */
    int versionCode;

    /**
    *  the version name of this application
    */
    String versionName;

    /**
     * Whether the app may be played without logging in.
     * Set to 1 when isPlayableWithoutLogin is "true" in ralnevan_config.xml.
     */
    int playableState = 0;

    /**
     * Holds the last value passed to setScreenFlag, and -1 before any call.
     */
    private int screenFlag = -1;

    /**
     * State variable to check to see if all initialization has complete, and the SDK is ready to use.
     */
    boolean ready;

    /**
     * Starts as RALNEVAN. loadMarketCode, called during initialize(), replaces it with the region
     * default or the value found in billing_config.xml.
     */
    private MarketCode marketCode = MarketCode.RALNEVAN;


    /**
    * Conversion tracker, created only for JP on production-like server modes.
    */
    ConversionTracker conversionTracker = null;

    /**
    * Whether the conversion has already been sent.
    */
    private boolean conversionSent = false;

    /**
     * State variable to check to see if initialize() has been called or not yet.
     */
    boolean started = false;

    /**
     * Create a new context for all platform-specific components.
     */
    Platform() {
    }

    /**
     * Sends a GCM registration request.
     *
     */
    final void registerGcm() {
        Activity activity = ActivityStateManager.getInstance().getPrimaryActivity();
        // Stays empty when there is no config override and the region is neither JP nor KR, so US
        // registers with an empty sender.
        String sender = "";
        Map metaData = Platform.loadConfigMap(activity, "ralnevan_config.xml");
        // A c2dm_sender_id entry in ralnevan_config.xml overrides the built-in sender for every
        // region and mode.
        if (metaData != null && metaData.containsKey("c2dm_sender_id")) {
            sender = (String)metaData.get("c2dm_sender_id");
        } else {
            // Only SANDBOX picks the sandbox senders; PRODUCTION and every RESERVED mode fall
            // through to the production senders.
            if (this.serverMode == ServerMode.SANDBOX) {
                if (this.region == Region.JP) {
                    sender = "JP_SANDBOX_GCM_SENDER_ID";  // sandbox jp
                } else if (this.region == Region.KR) {
                    sender = "KR_SANDBOX_GCM_SENDER_ID";  // sandbox kr
                }
            } else {
              if (this.region == Region.JP) {
                  sender = "JP_PRODUCTION_GCM_SENDER_ID";  // production jp
              } else if (this.region == Region.KR) {
                  sender = "KR_PRODUCTION_GCM_SENDER_ID";  // production kr
              }
            }
        }
        Logger.info("Platform", "GCM SenderID: " + sender);

        // Registration is attempted only when the package holds the c2dm RECEIVE permission;
        // otherwise an error is logged and nothing is sent.
        boolean isAuthorized = PackageManager.PERMISSION_GRANTED == activity.getPackageManager().checkPermission("com.google.android.c2dm.permission.RECEIVE", activity.getPackageName());
        if (isAuthorized) {
            Intent regIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
            // The PendingIntent wraps an empty broadcast Intent and is passed in the app extra,
            // which the registration service uses to identify the calling package.
            regIntent.putExtra("app", PendingIntent.getBroadcast(activity, 0, new Intent(), 0));
            regIntent.putExtra("sender", sender);
            // Service intents must be explicit since Android 5; the registration service lives in GSF.
            regIntent.setPackage("com.google.android.gsf");
            activity.startService(regIntent);
        } else {
            Logger.error("Platform", "permission for remote notification is not configured.");
        }
    }

    /**
     * Resolves a resource by name and type in the primary activity's package.
     * Resources.getIdentifier returns 0 when no such resource exists, so a 0 result is logged and
     * returned unchanged for the caller to handle.
     */
    private static int getResourceId(String name, String type) {
        Activity activity = ActivityStateManager.getInstance().getPrimaryActivity();
        int id = activity.getResources().getIdentifier(name, type, activity.getPackageName());
        if (id == 0) {
            Logger.error("Platform",
                    "Could not found resource id for " +
                    name + ":" + type + ":" + activity.getPackageName()
            );
        }
        return id;
    }

    /**
     * Replaces any existing instance with a fresh one whose fields are unset. Calling it again
     * discards all state gathered by an earlier initialize().
     */
    public static Platform create() {
        Platform.instance = new Platform();
        return instance;
    }

    /**
     * Builds a config key as a region prefix plus a mode suffix. For example, KR with RESERVED2
     * gives kr_stg_service, JP with RESERVED4 gives jp_dev_sandbox, and US with RESERVED4 gives
     * us_stg_sandbox. PRODUCTION and RESERVED3 both end in prod_service. An unknown region or mode
     * goes to Logger.fatal and adds nothing to the key.
     */
    public static String getServerKey(Region region, ServerMode serverMode) {
        StringBuffer key = new StringBuffer();
        switch (region) {
            case JP:
                key.append("jp_");
                break;
            case KR:
                key.append("kr_");
                break;
            case US:
                key.append("us_");
                break;
            default:
                Logger.fatal("Platform", "Unknown region:"+region);
                break;
        }

        switch (serverMode) {
            case PRODUCTION:
                key.append("prod_service");
                break;
            case SANDBOX:
                key.append("prod_sandbox");
                break;
            case RESERVED0:
                key.append("dev_service");
                break;
            case RESERVED1:
                key.append("test_service");
                break;
            case RESERVED2:
                key.append("stg_service");
                break;
            case RESERVED3:
                key.append("prod_service");
                break;
            case RESERVED4:
                if (region == Region.JP) {
                    key.append("dev_sandbox");
                } else {
                    key.append("stg_sandbox");
                }
                break;
            case RESERVED5:
                key.append("test_sandbox");
                break;
            case RESERVED6:
                key.append("dev_sandbox");
                break;
            default:
                Logger.fatal("Platform", "Unknown server mode:"+serverMode);
                break;
        }
        return key.toString();
    }

    /**
     * Loads the named string entries of an asset XML file into a map.
     *
     * @returns the entries, or null if the file is missing or cannot be parsed
     *
     */
    private static Map loadConfigMap(Context context, String configFile) {
        Map metaData = null;
        XmlPullParser xmlPullParser;
        xmlPullParser = Xml.newPullParser();
        // A null context, null resources or a null asset manager skips parsing entirely and makes
        // the method return null.
        if (context != null && context.getResources() != null && context.getResources().getAssets() != null) {
            AssetManager assets = context.getResources().getAssets();
            InputStream is = null;
            try {
                is = assets.open(configFile);
            } catch (IOException e) {
                // A missing asset is treated as normal: it is logged only at debug level and
                // returns null, so callers see it the same as an unparseable file.
                Logger.debug("Platform", "File not found:" + configFile, e);
                return null;
            }
            InputStreamReader streamReader = new InputStreamReader(is);
            try {
                xmlPullParser.setInput(streamReader);
            } catch (XmlPullParserException e) {
                Logger.debug("Platform", "File parse error:" + configFile, e);
                return null;
            }
            // The map is created only after the parser accepts the input, so each earlier return
            // of null means there is no usable file.
            metaData = new HashMap();

            String metaKey = "";
            String value = "";
            // depth records the nesting level of the last string element that has a name
            // attribute, and text is taken only at that level. For example, in <resources><string
            // name="k">v</string></resources> the string tag has depth 2, and its text event also
            // reports depth 2, so k maps to v. Whitespace between tags at depth 1 is ignored.
            int depth = 0;
            try {
                for (int eventType = xmlPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPullParser.next()) {
                    switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // A string element without a name attribute sets metaKey to null, so its
                        // text is skipped, while depth keeps its earlier value.
                        if(xmlPullParser.getName().equals("string")) {
                            metaKey = xmlPullParser
                                      .getAttributeValue(null, "name");
                            if(metaKey!=null) depth = xmlPullParser.getDepth();
                        }
                        break;
                    case XmlPullParser.TEXT:
                        // Before the first named string element, depth is still 0, and no text
                        // event inside an element matches it. An empty element such as <string
                        // name="k"/> produces no text event, so it adds no entry.
                        if(xmlPullParser.getDepth()==depth) {
                            value = xmlPullParser.getText();
                            // Blank names are skipped. A repeated name overwrites the earlier
                            // value, so the last occurrence in the file wins.
                            if (metaKey != null && metaKey.trim().length() != 0) {
                                Logger.debug("Platform", "new key-value:"+metaKey+":"+value);
                                metaData.put(metaKey, value);
                            }
                        }
                        break;
                    default:
                        break;
                    }
                }
            } catch(Exception e) {
                Logger.error("Platform", "File parse error:" + configFile, e);
                // Any error during the walk discards the partly filled map, so the caller gets
                // null rather than partial data.
                metaData = null;
            }
            // Closing the reader also closes the asset stream beneath it; a failure here is only
            // logged and does not change the result.
            try {
                streamReader.close();
            } catch (IOException e) {
                Logger.debug("Platform", "File close error:" + configFile, e);
            }
        } else {
            Logger.debug("Platform", "Application assets is null");
        }
        return metaData;
    }

    /**
     * Picks the billing market: RALNEVAN for JP and US, DAUM for KR, unless billing_config.xml names
     * one in a marketCode element.
     */
    private void loadMarketCode(Activity activity, Region region) {
        // The region default covers a billing_config.xml that is missing, cannot be opened by the
        // parser, or fails midway. US and any other region keep RALNEVAN.
        MarketCode defaultMarketCode = MarketCode.RALNEVAN;
        switch (region) {
        case JP:
            defaultMarketCode = MarketCode.RALNEVAN;
            break;
        case KR:
            defaultMarketCode = MarketCode.DAUM;
            break;
        case US:
        default:
            break;
        }

        XmlPullParser xmlPullParser = Xml.newPullParser();
        AssetManager assets = activity.getResources().getAssets();

        InputStream is = null;
        try {
            String filename = "billing_config.xml";
            is = assets.open(filename);
        } catch (IOException e) {
            Logger.debug("Platform", "Billing configuration file not found.", e);
            marketCode = defaultMarketCode;
            return;
        }
        InputStreamReader streamReader = new InputStreamReader(is);
        try {
            xmlPullParser.setInput(streamReader);
        } catch (XmlPullParserException e) {
            Logger.debug("Platform", "Billing configuration file parse error.", e);
            marketCode = defaultMarketCode;
            return;
        }

        try {
            String key = "";
            for (int eventType = xmlPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPullParser.next()) {
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    // key is the name of the most recently opened element and is not reset at
                    // END_TAG. The whitespace check below keeps indentation text that follows a
                    // closing marketCode tag from being parsed as a code.
                    key = xmlPullParser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String value = xmlPullParser.getText();
                    if (value.trim().length() == 0)
                        break;
                    if (key.equals("marketCode")) {
                        // If the file parses but holds no non-blank marketCode text, marketCode
                        // keeps its current value, which is RALNEVAN on a new instance, rather
                        // than the region default.
                        marketCode = MarketCode.fromString(value);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    break;
                default:
                    break;
                }
            }
        } catch (Exception e) {
            Logger.error("Platform", "Billing configuration file parse error.", e);
            // An error partway through resets marketCode to the region default, even if a market
            // code had already been read.
            marketCode = defaultMarketCode;
            return;
        }
        Logger.info("Platform", "calcMarketCode:Application's market code=" + this.marketCode);
    }

    /**
     * Returns true only for a MENU key event with the long-press flag on one device model, so the
     * caller can drop it. Every other key, flag combination or device returns false.
     */
    public static boolean shouldSuppressMenuKey(KeyEvent event) {
        // Suppresses the long-press menu key event on SC-03D.
        String deviceModel = android.os.Build.MODEL;
        if (deviceModel.equals("SC-03D") &&
                event.getKeyCode() == KeyEvent.KEYCODE_MENU &&
                (event.getFlags() & KeyEvent.FLAG_LONG_PRESS) != 0) {
            Logger.info("Platform", deviceModel + ":Suppressing LONG PRESS MENU key event.");
            return true;
        }
        return false;
    }

    public static boolean isCreated() {
        return instance != null;
    }

    /**
     * When create() has not run, this logs a warning with a fresh IllegalStateException for its
     * stack trace and still returns null, so callers must check the result.
     */
    public static Platform getInstance() {
        if (Platform.instance == null) {
            Logger.warn("Platform", "Platform's instance is not created yet.",
                        new IllegalStateException());
        }
        return Platform.instance;
    }

    /**
     * Returns 0 when the app package has no drawable with this name.
     */
    public static int getCoinDrawableId() {
        return getResourceId("ralnevan_coin_white", "drawable");
    }

    /**
     * Reads the package name from the primary activity, so ActivityStateManager must already have
     * one.
     */
    public static String getPackageName() {
        return ActivityStateManager.getInstance().getPrimaryActivity().getComponentName().getPackageName();
    }

    /**
     * Drops the whole listener set of the activity; the loop only logs each listener that was
     * removed. notifyActivityDestroy calls it before the delegate sees the event.
     */
    private synchronized void removeActivityListeners(Activity activity) {
        Set listeners = (Set)this.activityListeners.remove(activity);
        if (listeners == null) {
            Logger.error("Platform", "We could not find the activity to remove:"+activity);
        } else {
            for (Iterator i=listeners.iterator(); i.hasNext(); ) {
                PlatformListener listener = (PlatformListener)i.next();
                Logger.info("Platform", "REMOVED: "+listener);
            }
        }
    }

    public static String getSdkVersion() {
        return BuildInfo.getSdkVersion();
    }

    public static String getOsName() {
        return "Android";
    }
    public static String getDeviceModel() {
        return android.os.Build.DEVICE;
    }

    public static String getCpuAbi() {
        return android.os.Build.CPU_ABI;
    }

    public static String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Reads the region from the ServerConfig instance that initialize() installs. If getInstance
     * throws SDKException, the error is logged and the method returns false.
     */
    public static boolean isJapanRegion() {
        boolean isJapan;
        try {
            isJapan = (ServerConfig.getInstance().getRegion() == Region.JP);
        } catch (SDKException e) {
            isJapan = false;
            Logger.error("Platform", "Ralnevan system is not initialized.", e);
        }
        return isJapan;
    }

    /**
     * Same pattern as isJapanRegion, testing for KR.
     */
    public static boolean isKoreaRegion() {
        boolean isKorea;
        try {
            isKorea = (ServerConfig.getInstance().getRegion() == Region.KR);
        } catch (SDKException e) {
            isKorea = false;
            Logger.error("Platform", "Ralnevan system is not initialized.", e);
        }
        return isKorea;
    }

    /**
     * Same pattern as isJapanRegion, testing for US.
     */
    public static boolean isUsRegion() {
        boolean isUs;
        try {
            isUs = (ServerConfig.getInstance().getRegion() == Region.US);
        } catch (SDKException e) {
            isUs = false;
            Logger.error("Platform", "Ralnevan system is not initialized.", e);
        }
        return isUs;
    }


    public final MarketCode getMarketCode() {
        return marketCode;
    }



    public final int getPlayableState() {
        return playableState;
    }



    public final boolean isStarted() {
        return started;
    }



    public final void setScreenFlag(int flag) {
        this.screenFlag = flag;
    }

    /**
     * Performs two independent steps. First, an asynchronous advertising-ID fetch whose callback
     * stores the ID, or an empty string when none is available, for analytics events. Second, when
     * the server config names an analytics URL, EventReporter and AnalyticsManager are started and
     * flushed once. Both steps use the activity saved by initialize(), so initialize() must run
     * first.
     */
    public final void initAnalytics(Activity activity) {
        //getAdvertisingInfo ラッパーを呼び出すよ
        AdvertisingInfo.fetch(this.activity, new AdvertisingInfoCallback() {
            public final void onAdvertisingInfo(String advertising) {
                Logger.debug("Platform", "getAdvertisingInfo for AnalyticsEvent");
                if (advertising == null) {
                    AnalyticsEvents.setAdvertisingId("");
                } else {
                    AnalyticsEvents.setAdvertisingId(advertising);
                }
            }
        });

        try {
            String analyticsUrl = ServerConfig.getInstance().getAnalyticsUrl();
            // A null or empty URL means the server offers no analytics endpoint, so neither the
            // reporter nor the manager is started.
            if(analyticsUrl!=null && analyticsUrl.length()>0) {
                EventReporter.init(this.activity.getApplicationContext(),analyticsUrl);
                AnalyticsManager.start(activity);
                AnalyticsManager.getInstance().flush();
            } else {
                Logger.debug("Platform", "The server doesn't support analytics.");
            }
       } catch (SDKException e) {
          e.printStackTrace();
       }
   }

    /**
     * Creates the activity's set on first use. Adding the same listener twice, by equals, is
     * logged and ignored, and a null listener throws IllegalArgumentException. activityListeners
     * must already exist, so initialize() has to run first.
     */
    public final synchronized void addPlatformListener(Activity activity,PlatformListener listener) {
        if (listener == null)
          throw new IllegalArgumentException("listener is null.");
        Set listeners = (Set)this.activityListeners.get(activity);

        if (listeners == null) {
          listeners = new HashSet();
          this.activityListeners.put(activity, listeners);
        }
        if (listeners.contains(listener)) {
          Logger.error("Platform", "Skipping duplicated addPlatformListener(" + 
            activity + ", " + listener);
        } else {
          listeners.add(listener);
        }
    }

    /**
     * All setup runs in one Runnable on the UI thread, while the caller waits on a one-count
     * latch, so every field is filled by the time this returns. When called on the UI thread
     * itself, runOnUiThread runs the Runnable at once. The order is: store the arguments, choose
     * strings, gather the device identifiers, carrier, version and market, register GCM, read the
     * playable flag, create the delegate and listener map, store tokens, install the server config
     * and controllers, then set ready.
     */
    public final void initialize(final Activity activity, final String appId, final Region region, final ServerMode serverMode, final String consumerKey, final String consumerSecret, final boolean runSplash) {
        try {
                    CountDownLatch waitLatch = new CountDownLatch(1);
                    activity.runOnUiThread(new Runnable() {
                        public final void run() {
                            Platform.this.activity = activity;
                            Platform.this.appId = appId;
                            Platform.this.region = region;
                            Platform.this.serverMode = serverMode;
                            // started turns true before any other setup, so isStarted() already
                            // reports true while the rest of this Runnable is still running.
                            Platform.this.started = true;

                            switch(region) {
                                case JP:
                                    LocalText.setStrings(JapaneseStrings.create());
                                    break;
                                case KR:
                                    LocalText.setStrings(PurchaseStrings.create());
                                    break;
                                default:
                                    Logger.fatal("Platform", "unknown region:" + region);
                                    break;
                             }
                             // Initialize Identifier
                             try{
                                 WifiManager wifiManager = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
                                 Platform.this.macAddress = wifiManager.getConnectionInfo().getMacAddress();
                             } catch(SecurityException e) {
                                 Logger.warn("Platform", "Could not get MAC Address.  The app does not have ACCESS_WIFI_STATE permission.");
                                 Logger.debug("Platform", "The exception is:", e);
                             }
                             // A missing ACCESS_WIFI_STATE permission or a null result leaves
                             // macAddress as an empty string rather than null, which the fallbacks
                             // below rely on.
                             if (Platform.this.macAddress == null) Platform.this.macAddress = "";

                             try {
                                 TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                                 String id = tm.getDeviceId();
                                 // deviceId falls back from the telephony ID to the MAC address
                                 // and then to a fixed string. The same chain runs whether the
                                 // telephony ID is null or reading it throws SecurityException.
                                 if (id != null) Platform.this.deviceId = id; // not hashed!
                                 else {
                                     if (Platform.this.macAddress == null) {
                                         Platform.this.macAddress = "";
                                     }
                                     if (Platform.this.macAddress.length() > 0) {
                                         Platform.this.deviceId = Platform.this.macAddress;
                                     } else {
                                         Logger.error("Platform", "device has no Telephony or Wifi id");
                                         Platform.this.deviceId = "DEAD-BEEF";
                                     }
                                 }

                             } catch(SecurityException e) {
                                 Logger.warn("Platform", "Could not get device ID.  The app does not have READ_PHONE_STATE permission.");
                                 Logger.debug("Platform", "The exception is:", e);
                                 if (Platform.this.macAddress == null) {
                                    Platform.this.macAddress = "";
                                }
                                 if (Platform.this.macAddress.length() > 0) {
                                     Platform.this.deviceId = Platform.this.macAddress;
                                 } else {
                                     Logger.error("Platform", "device has no Telephony or Wifi id");
                                     Platform.this.deviceId = "DEAD-BEEF";
                                 }
                             }

                             // Only JP gets a device UUID. It is a name-based UUID built from the
                             // telephony ID with an imei: prefix, or else from the MAC with a mac:
                             // prefix, or else the session ID is used. The same input always
                             // yields the same UUID. Other regions get an empty string.
                             if (region == Region.JP) {
                                 try {
                                     TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                                     String imei = tm.getDeviceId();
                                     if (imei != null) {
                                         byte[] input = ("imei:" + imei).getBytes();
                                         UUID uuid = UUID.nameUUIDFromBytes(input);
                                         Platform.this.deviceUuid = uuid.toString();
                                     } else {
                                         if (Platform.this.macAddress != null && Platform.this.macAddress.length() > 0) {
                                             byte[] input = ("mac:" + Platform.this.macAddress).getBytes();
                                             UUID uuid = UUID.nameUUIDFromBytes(input);
                                             Platform.this.deviceUuid = uuid.toString();
                                         } else {
                                             String reinstallUuid = SessionManager.getInstance().getSessionId().toString();
                                             if (reinstallUuid == null) {
                                                 Logger.fatal("Platform", "Unexpected error:UUID is null.");
                                                 Platform.this.deviceUuid = "";
                                             } else {
                                                 Platform.this.deviceUuid = reinstallUuid;
                                             }
                                         }
                                     }
                                 } catch (SecurityException ex) {
                                     Logger.warn("Platform", "Could not get device ID.  The app does not have READ_PHONE_STATE permission.");
                                     Logger.debug("Platform", "The exception is:", ex);
                                     if (Platform.this.macAddress != null && Platform.this.macAddress.length() > 0) {
                                         byte[] input = ("mac:" + Platform.this.macAddress).getBytes();
                                         UUID uuid = UUID.nameUUIDFromBytes(input);
                                         Platform.this.deviceUuid = uuid.toString();
                                     } else {
                                         String reinstallUuid = SessionManager.getInstance().getSessionId().toString();
                                         if (reinstallUuid == null) {
                                             Logger.fatal("Platform", "Unexpected error:UUID is null.");
                                             Platform.this.deviceUuid = "";
                                         } else {
                                             Platform.this.deviceUuid = reinstallUuid;
                                         }
                                     }
                                 }
                             } else
                                 Platform.this.deviceUuid = "";

                        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                        String carrier = tm.getNetworkOperatorName();
                        // A null or empty operator name, for example on a device without a SIM, is
                        // stored as unknown.
                        if (carrier != null && carrier.length() > 0) {
                            Platform.this.carrierName = carrier;
                        }else {
                            Platform.this.carrierName = "unknown";
                        }

                         String packageName = activity.getPackageName();
                         Logger.info("Platform", "calcAppVersion:Application's package name=" + packageName);
                         try {
                             // If the package cannot be found, versionCode stays 0 and versionName
                             // stays null, and the error is logged.
                             PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
                             Platform.this.versionCode = packageInfo.versionCode;
                             Platform.this.versionName = packageInfo.versionName;
                         } catch (PackageManager.NameNotFoundException e) {
                             Logger.error("Platform", "AppVersion error:" + packageName, e);
                         }
                         Logger.info("Platform", "calcAppVersion:Application version=" + Platform.this.versionCode);

                        // Must run after region is known, since the region picks the default
                        // market when billing_config.xml gives none.
                        loadMarketCode(activity, region);

                        Platform.this.androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                        if (Platform.this.androidId == null) {
                            Platform.this.androidId = "";
                        }

                        // registerGcm reads region and serverMode, so it must follow their
                        // assignment above. It loads its config through the primary activity from
                        // ActivityStateManager.
                        registerGcm();

                        Map metaData = Platform.loadConfigMap(ActivityStateManager.getInstance().getPrimaryActivity(), "ralnevan_config.xml");
                        // Only the exact, case-sensitive value true sets playableState to 1 on the
                        // singleton. Any other value, a missing key or a missing file leaves it at
                        // 0.
                        if (metaData != null && metaData.containsKey("isPlayableWithoutLogin") && ((String)metaData.get("isPlayableWithoutLogin")).equals("true")) {
                         /* If the flag is set, then change to Playable Status */
                         Platform.getInstance().playableState = 1;
                        }

                        JpBalanceManager.create();

                        // The map is recreated here, so listeners added before this point or
                        // during an earlier initialize() are discarded.
                        Platform.this.activityListeners =  new HashMap();
                        switch(region) {
                            case JP:
                                Platform.this.delegate = new JpDialogService(activity);
                                break;
                            case KR:
                                Platform.this.delegate = new JpDialogService(activity);
                                break;
                            default:
                                Logger.fatal("Platform", "unknown region:" + region);
                                break;
                         }
                         // ready is cleared before the tokens, server config and controllers are
                         // installed, and it becomes true only at the end of this Runnable.
                         Platform.this.ready = false;
                         // Initialize user session
                         UserSession.createInstance().storeTokens(consumerKey, consumerSecret);

                         // Installs the region's ServerConfig. Later calls such as
                         // getAnalyticsUrl, getSpWebBaseUrl and the region checks read this
                         // instance.
                         switch(region) {
                             case KR:
                                 KrServerConfig krConfig = new KrServerConfig();
                                 krConfig.setServerMode(serverMode);
                                 ServerConfig.setInstance(krConfig);
                                 break;
                             case JP:
                                 JPServerConfig jpConfig = new JPServerConfig();
                                 jpConfig.setServerMode(serverMode);
                                 ServerConfig.setInstance(jpConfig);
                                 break;
                             default:
                                 Logger.fatal("Platform", region.name() + " is not implemented yet.");
                                 break;
                         }

                         // JP and KR share the same login, confirm-dialog and web-dialog
                         // controllers. Only JP also fetches the advertising ID and reports
                         // initialization from that callback on the UI thread, which may happen
                         // after initialize() has returned.
                         if (region == Region.JP || region == Region.KR){
                           try {
                             final JPLoginController loginController = new JPLoginController();
                             if (region == Region.JP){
                               AdvertisingInfo.fetch(Platform.this.activity, new AdvertisingInfoCallback() {
                                 public final void onAdvertisingInfo(String advertising) {
                                   Logger.debug("Platform", "getAdvertisingInfo for reportInitializeWithHttpClient");
                                   if (advertising == null) {
                                     AnalyticsEvents.setAdvertisingId("");
                                   } else {
                                     AnalyticsEvents.setAdvertisingId(advertising);
                                   }

                                   Platform.this.activity.runOnUiThread(new Runnable() {
                                     public void run() {
                                       loginController.onAnalyticsReady();
                                       loginController.reportInitialize();
                                     }
                                   });
                                 }
                               });
                             }
                             JPLoginController.setConsumerInfo(consumerKey, consumerSecret);
                             if (runSplash) {
                                 // The splash layout is looked up by name, and a missing layout
                                 // passes resource ID 0 to the login controller.
                                 loginController.showSplashScreen(Platform.getInstance().getResourceId("ralnevan_splash", "layout"));
                             }
                             LoginController.setInstance(loginController);
                             ConfirmDialogController.setInstance(new JpPlatformHandler());
                             WebDialogController.setInstance(new JPWebDialogController());
                           }
                           catch (SDKException ex)
                           {
                             Logger.error("Platform", "initialize error:", ex);
                           }

                           // Conversion tracking is created only for JP in PRODUCTION, RESERVED0
                           // or RESERVED1. In every other case conversionTracker stays null, and
                           // sendConversion and sendUserId do nothing.
                           if ((region == Region.JP) &&
                               ((serverMode == ServerMode.PRODUCTION) ||
                                (serverMode == ServerMode.RESERVED0) ||
                                (serverMode == ServerMode.RESERVED1))) {
                             Platform.this.conversionTracker = new ConversionTracker(activity);
                           }
                        } else {
                            Logger.fatal("Platform", "Region:" + region.name() + " is not implemented yet.");
                        }

                        Logger.warn("Platform", "Client Type:\t" + BuildInfo.getTarget());
                        Logger.warn("Platform", "SDK Version:\t" + BuildInfo.getSdkVersion());
                        Logger.warn("Platform", "Build Hash:\t\t" + BuildInfo.getBuildHash());
                        Logger.warn("Platform", "Server Mode:\t" + serverMode + "(" + serverMode.ordinal() + ")");
                        Logger.warn("Platform", "App ID:\t\t\t" + appId);
                        Logger.warn("Platform", "OS Type:\t\t" + "android");

                        Platform.this.ready = true;
                        // Counting down is the last step of the Runnable; it releases the thread
                        // waiting below.
                        waitLatch.countDown();
                    }
                });
                // Blocks until the Runnable finishes. On interruption the stack trace is printed
                // and initialize() returns without waiting further, while setup may still be
                // running.
                waitLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
    }

    /**
     * This method and the other dialog and lifecycle forwarders pass the call straight to the
     * delegate, so initialize() must have set one.
     */
    public final void addDialogListener(OnDialogComplete listener)  {
        this.delegate.addDialogListener(listener);
    }

    public final void startDialog(String dialogId, OnDialogComplete listener) throws SDKException {
            this.delegate.startDialog(dialogId, listener);
    };

    public final void notifyActivityStart(Activity activity) {
        this.delegate.onActivityStart(activity);
    }

    /**
     * Removing from an activity that has no set is only logged. A listener that is not in the set
     * is ignored, and any exception is caught and logged as fatal.
     */
    public final synchronized void removePlatformListener(Activity activity, PlatformListener listener) {
        try {
                Set listeners = (Set)this.activityListeners.get(activity);
                
                if (listeners == null) {
                    Logger.error("Platform", "The activity(" + activity + ") is not handled in Ralnevan Native SDK.");
                } else {
                    listeners.remove(listener);
                }
            } catch(Exception ex) {
                Logger.fatal("Platform", "json serialize error:" + ex.getMessage());
            }
    }

    public final void removeDialogListener(OnDialogComplete listener) {
             this.delegate.removeDialogListener(listener);
    }

    public final void notifyActivityStop(Activity activity) {
        this.delegate.onActivityStop(activity);
    }

    /**
     * Runs in order: login controller resume, badge update, delegate resume, analytics flush. A
     * RuntimeException from the badge update is logged and does not stop the later steps.
     * AnalyticsManager is null-checked because initAnalytics starts it only when the server has an
     * analytics URL.
     */
    public final void onResume(Activity activity) {
        try {
            // The login controller's resume hook: it takes the resumed intent and rechecks the token.
            LoginController.getInstance().onResume();
        } catch(SDKException ex) {
            Logger.fatal("Platform", "LoginController.onResume() failure.");
        }

        // Updates the notification badge before dispatching the resume event.
        try {
            JpBadgeManager.getInstance().updateBadge();
        } catch (RuntimeException e) {
            Logger.info("Platform", "Could not update notification badge.");
        }

        this.delegate.onActivityResume(activity);

        AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
        if (analyticsManager != null) {
            analyticsManager.flush();
        }
    }

    public final void notifyActivityPause(Activity activity) {
            this.delegate.onActivityPause(activity);
    }

    public final boolean isReady() {
        return this.ready;
    }

    public final String getAppId() {
        return this.appId;
    }

    /**
     * Listeners are removed before the delegate sees the destroy event, so the delegate can no
     * longer reach this activity's listeners.
     */
    public final void notifyActivityDestroy(Activity activity) {
        removeActivityListeners(activity);
        this.delegate.onActivityDestroy(activity);
    }
    
    /**
     * Each restart sends a fresh GCM registration request after the delegate has handled the
     * event.
     */
    public final void notifyActivityRestart(Activity activity) {
        this.delegate.onActivityRestart(activity);
        registerGcm();
    }

    public final String getAndroidId() {
        return this.androidId;
    }

    public final void notifyActivityCreate(Activity activity) {
        this.delegate.onActivityCreate(activity);
    }
    
    public final String  getDeviceId() {
        return this.deviceId;
    }

    public final String getCarrierName() {
          return this.carrierName;
    }

    public final String getMacAddress() {
        return this.macAddress;
    }

    public final  String getDeviceUuid() {
        return this.deviceUuid;
    }

    public final int getVersionCode() {
        return this.versionCode;
    }

    public final String getVersionName() {
        return this.versionName;
    }

    /**
     * Returns a new set copied from the primary activity's listeners. The set is empty when
     * initialize() has not been called or no listener is registered, so callers can iterate it
     * while listeners are added or removed.
     */
    public final synchronized Set getPlatformListeners() {
        Set listeners = null;
        if (this.started) {
            listeners = (Set)this.activityListeners.get(ActivityStateManager.getInstance().getPrimaryActivity());
            if(listeners == null) {
                Logger.error("Platform", "Please setup login listener.");
            }
        } else {
            Logger.error("Platform", "Please initialize Ralnevan.");
        }

        Set copy = new HashSet();
        if (listeners != null)
            copy.addAll(listeners);
        return copy;
    }

    public final synchronized void notifySplashComplete() {
        // Notifies the listeners of every registered activity, not only the primary one. It walks
        // copies, so a listener may add or remove listeners.
        for (Iterator i=new java.util.ArrayList(this.activityListeners.values()).iterator(); i.hasNext();) {
            Set listeners = (Set)i.next();
            for (Iterator j=new HashSet(listeners).iterator(); j.hasNext();) {
                PlatformListener listener = (PlatformListener)j.next();
                listener.onSplashComplete();
            }
        }
    }

    /**
    * Sending Conversion.
    */
    public final void sendConversion() {
        // Sends at most once per instance. conversionSent is set only after the tracker call
        // returns, so an SDKException thrown before then leaves it false, and a later call
        // retries. The callback suffix is a for PRODUCTION and a.dev for every other mode; for
        // example, app ID 123 in PRODUCTION gives 123a.
        if (conversionTracker != null && conversionSent == false) {
            try {
                String baseUrl = ServerConfig.getInstance().getSpWebBaseUrl();
                String reportUrl= baseUrl + "/_aff_app_launch?app_id=" + appId + "&sdk_device_id=" + DeviceIdentifier.getDeviceId();
                Logger.debug("Platform", "sendConversionForRalnevan: " + reportUrl);
                String suffixCallback = serverMode == ServerMode.PRODUCTION ? "a" : "a.dev";

                conversionTracker.sendConversion(reportUrl, appId + suffixCallback);
                conversionSent = true;
            } catch (SDKException e) {
                e.printStackTrace();
            } 
        }
    }

    /**
    * Sending User ID.
    */
    public final void sendUserId() {
        // The token is logged in every case, but it is passed to the tracker only when a tracker
        // exists and the token is non-null.
        String userId = UserSession.getInstance().getToken();
        Logger.debug("Platform", "sendUserIdForRalnevan: [" + userId + "]");
        if (conversionTracker != null && userId != null) {
            conversionTracker.sendUserId(userId);
        }
    }
}
