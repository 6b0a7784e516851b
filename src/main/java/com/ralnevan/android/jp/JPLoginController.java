/*
 * Drives a WebView-based login flow and keeps the resulting OAuth credentials fresh. Signed GET
 * URLs for the service endpoints are built and loaded into a LoginDialog; the server replies
 * through callback URLs handled by startLogin, handleLoginResult and handleTokenUpdateResponse.
 * saveAuthToken stores the tokens, starts a repeating refresh timer, and then either opens a
 * pending outgoing URL or notifies the platform listeners once per login sequence. Flags such as
 * waitingLoginComplete, resumeCheckPending, loginCompletePending and showInfoView carry state
 * between these callbacks, the activity lifecycle hooks and a local broadcast receiver. A splash
 * screen, remember-me tokens shared with other apps, cookie plumbing and push-token registration
 * hang off the same flow.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.ActivityListenerAdapter;
import com.ralnevan.android.C2DMBaseReceiver;
import com.ralnevan.android.Error;
import com.ralnevan.android.LoadOptions;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.LoginWebView;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Ralnevan.OnLogoutComplete;
import com.ralnevan.android.Ralnevan.PlatformListener;
import com.ralnevan.android.Platform;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.TrackingReceiver;
import com.ralnevan.android.UserSession;
import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.activity.RalnevanProxyActivity;
import com.ralnevan.android.analytics.DeviceIdentifier;
import com.ralnevan.android.HttpRequest;
import com.ralnevan.android.ApiClient;
import com.ralnevan.android.JsonResponseHandler;
import com.ralnevan.android.ResponseParser;
import com.ralnevan.android.TextResponseHandler;
import com.ralnevan.android.PersistentCookieStore;
import com.ralnevan.android.jp.widget.EmptyJpWebViewListener;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.InfoViewManager;
import com.ralnevan.android.PopupDialog;
import com.ralnevan.android.utils.BuildInfo;
import com.ralnevan.android.utils.Credentials;
import com.ralnevan.android.utils.DeviceUtils;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.HashUtils;
import com.ralnevan.android.utils.HtmlBuilder;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.SignedRequest;
import com.ralnevan.android.utils.UrlParser;
import com.ralnevan.android.utils.apptoappsso.AppSsoRecentApps;
import com.ralnevan.android.utils.apptoappsso.Token;
import com.ralnevan.android.utils.sharedkeyvaluestore.SharedKeyValueStore;
import com.ralnevan.android.utils.sharedkeyvaluestore.SharedKeyValueStore.ValueCallback2;
import com.ralnevan.android.utils.sharedkeyvaluestore.Value;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JPLoginController extends LoginController {
	
    /**
     * Path of the info view page, set by parseInfoView and appended to the base URL in showPopup.
     */
    private String infoViewUrl;
	/**
	 * When true, setAutoLogin shows the info view popup instead of the login page. It is set in
	 * startLogin and cleared on logout and when the popup is dismissed.
	 */
	boolean showInfoView;
	
    /**
     * Handler created by startTokenUpdater on the calling thread; timer ticks post to it.
     * stopTokenUpdater nulls it so ticks that are already queued do nothing.
     */
    Handler tokenHandler = null;

	/**
	 * Set in onResume when the dashboard activity is open and reset at the end of every
	 * startLogin; while true, startLogin will not allow the info view.
	 */
	private boolean fromDashboard;
	/**
	 * Set at the end of every onResume, so the next onResume runs the token check. The proxy
	 * broadcast clears it so that a login or SSO result is not followed by that check.
	 */
	boolean resumeCheckPending;
	/**
	 * Set by the "/login_complete" broadcast; the next onResume either reports login complete or
	 * fetches fresh tokens, then clears it.
	 */
	boolean loginCompletePending;

	/**
	 * Set by handleLoginResult; the next saveAuthToken opens outgoingUrl instead of notifying
	 * login complete, then clears both.
	 */
	private boolean launchBrowserOnUpdate;
	private String outgoingUrl;
	/**
	 * Gate for notifyLoginComplete. setAutoLogin, checkLoginStatus and saveCredentials set it;
	 * notifyLoginComplete clears it, so listeners hear onLoginComplete once per sequence.
	 */
	private boolean waitingLoginComplete;

	
	/**
	 * Host suffixes from the server's allowed_hosts list; isAllowedHost accepts these and their
	 * subdomains.
	 */
	private List allowedHosts;
	
	/**
	 * Filled lazily by isAllowedHost with every prefix combination of the service host.
	 */
	private List serviceHosts;

	
	/**
	 * Progress of a login sequence. checkLoginStatus sets STARTED, startLogin sets
	 * CALLBACK_RECEIVED, onLoginPause and already_login set LOGIN_DONE, and errors or cancellation
	 * reset it to NOT_IN_SEQUENCE.
	 */
	enum LoginState {
		NOT_IN_SEQUENCE,
		STARTED,
		CALLBACK_RECEIVED,
		LOGIN_DONE,
	}
	

	/**
	 * startLogin reads the value held before its own update; no_reload is honored only when a
	 * sequence was already under way.
	 */
	private LoginState loginState;
	
	/**
	 * Set from the "/from_aff_app_launch" broadcast; sent to the server as the skip-browser-SSO
	 * flag ("1" or "0") in login page URLs.
	 */
	boolean fromAffAppLaunch;
	
    /**
     * Key-value store for the remember-me token; created lazily with the application context by
     * whichever token method runs first.
     */
    SharedKeyValueStore tokenStore;
    
    /**
     * Remember-me token cached at construction and after each new one is saved; getAccessToken
     * uses this cached copy only in the Korea region.
     */
    Token rememberMeToken;
    
    /**
     * Dialog hosting the login WebView; it is replaced by setupLoginDialog whenever a different
     * activity resumes.
     */
    private LoginDialog loginDialog;
    
    private PopupDialog popupDialog;
    
    private static final String TAG = "JPLoginController";
    
    
    /**
     * This is the splash screen shown while the application starts.
     */
    static final class SplashScreen {
    	
    	/**
    	 * Inflated once in the constructor without a parent; show attaches it to the activity.
    	 */
    	private View splashView;
    	
    	private Activity activity;
    	
    	/**
    	 * One of the SPLASH_STATE_* constants; pause, resume and the activity listener use it so
    	 * that only an active splash is paused and only a paused one resumed.
    	 */
    	private int state;
    	
    	/**
    	 * Non-daemon timer that fires the single splash timeout; null whenever no timeout is
    	 * scheduled.
    	 */
    	private Timer timer;
    	
    	
    	/**
    	 * Created in show on the calling thread so the timeout runs notifySplashComplete there;
    	 * stopTimer nulls it, after which a rescheduled task posts nothing.
    	 */
    	Handler handler;
    	
    	/**
    	 * @param activity activity to add the splash view to
    	 * @param splashResource layout resource of the splash view
    	 */
    	public SplashScreen(final Activity activity, final int splashResource) {
    		// Fields are reset first and then assigned, so a failure while inflating leaves
    		// activity set and splashView null.
    		splashView = null;
    		this.activity = null;
    		state = Constants.SPLASH_STATE_NULL;
    		timer = null;
    		handler = null;
    		
    		this.activity = activity;
    		this.splashView = activity.getLayoutInflater().inflate(splashResource, null);
    	}

    	/**
    	 * This is java.util.TimerTask generating runnable for handler which runs on UI thread.
    	 * 
    	 * The runnable calls notifySplashComplete(), then the timer is stopped.
    	 */
    	static final class SplashTimerTask extends TimerTask {
    		
    		/**
    		 * Splash screen whose handler and timer this task uses; it is read when the task
    		 * fires, not copied.
    		 */
    		final SplashScreen splashScreen;
    		
    		private SplashTimerTask(SplashScreen parent) {
    			splashScreen =parent;
    		}
    		
			@Override
			public void run() {
				// Runs on the timer thread, so the work is posted to the handler rather than done
				// here.
				Logger.verbose(TAG, "SplashTimerTask runs");
				if (splashScreen.handler != null) {
					splashScreen.handler.post(new Runnable(){
						@Override
						public void run() {
							Logger.verbose(TAG, "SplashHandler runs");
							Platform.getInstance().notifySplashComplete();
						}
					});
				}
				
				// Timer shutdown happens on the timer thread after posting; this also drops the
				// handler, so a later resume schedules a task that only stops itself.
				splashScreen.stopTimer();
			}
    	}
    	
    	
    	/**
    	 * Cancels the pending timeout but keeps the handler, so resumeTimer can still deliver
    	 * notifySplashComplete.
    	 */
    	private synchronized void pauseTimer() {
    		if (timer != null) {
				Logger.verbose(TAG, "SplashTimer pausing...");
    			timer.cancel();
    			timer.purge();
    			timer = null;
    		}
    	}
    	
    	private synchronized void resumeTimer() {
    		// A fresh Timer is needed because a cancelled one cannot be reused; the full
    		// SPLASH_MILLIS restarts rather than the time that was left.
    		timer = new Timer(false);
			Logger.verbose(TAG, "SplashTimer resuming...");
			timer.schedule(new SplashTimerTask(this), Constants.SPLASH_MILLIS);
    	}
    	
    	
    	/**
    	 * Called from the timer thread as well as from the main thread, hence synchronized along
    	 * with pause and resume.
    	 */
    	final synchronized void stopTimer() {
    		if (timer != null) {
				Logger.verbose(TAG, "SplashTimer terminating...");
    			timer.cancel();
    			timer.purge();
    			timer = null;
    			handler = null;
    		}
    	}
    	
    	public final int getState() {
    		return state;
    	}
    	
    	/**
    	 * show splash screen immediately.
    	 */
    	public final synchronized void show()
    	{
    		
    		// Only in the Japan region is a size-specific drawable chosen for the image view;
    		// elsewhere the layout's own image is kept.
    		if (Platform.isJapanRegion()) {
    			final int imageId = activity.getResources()
                        .getIdentifier(Constants.SPLASH_ID, "id",
                                activity.getPackageName());
    			final ImageView imageView = (ImageView) (splashView.findViewById(imageId));
    			if (imageView != null) {
    				int imageResId = 0;
    				
    				// Orientation is inferred from the current display size: wider than tall means
    				// landscape.
    				Display display = activity.getWindowManager().getDefaultDisplay();
    				int width = display.getWidth();
    				int height = display.getHeight();
    				boolean landscape = width > height;
    				
    				Logger.debug(TAG, 
    						"display width = " + width + ", height = " + height 
    						+ ", isLandscape = " + landscape);
    				
    				// Each size list is scanned smallest first. The last drawable found is kept,
    				// and the scan stops at the first found size whose first number is at least
    				// the display width. Example: a portrait display 1000 wide with all four
    				// drawables present skips 480, 540 and 720 and stops at 1080x1920; with only
    				// 480x800 and 720x1280 present it ends on 720x1280.
    				String imageName = null;
    				if (landscape) {
						String[] sizes = {
								"800x480",
								"960x540",
								"1280x720",
								"1920x1080"
						};
						// Landscape names add "landscape_" after the prefix, and the first number
						// of each size is the landscape width.
						for (int i = 0; i < sizes.length; i++) {
							String size = sizes[i];
							String currentName = Constants.SPLASH_RESOURCE_PREFIX + "landscape_" + size;
							int res = activity.getResources()
			                        .getIdentifier(currentName, "drawable",
			                                activity.getPackageName());
							// getIdentifier returns 0 when no drawable has that name, so missing
							// sizes are skipped without changing the choice.
							if (res != 0) {
								Logger.debug(TAG, "found splash image: name = " + currentName);
								imageResId = res;
								imageName = currentName;
								
								// The width is the text before 'x', e.g. "1280x720" gives 1280.
								int x = size.indexOf('x');
								int resWidth = Integer.parseInt(size.substring(0, x));
								if (resWidth >= width) {
									break;
								}
							}
						}
    				} else {
						// Portrait sizes put the narrow side first, so the comparison is again
						// against the display width.
						String[] sizes = {
								"480x800",
								"540x960",
								"720x1280",
								"1080x1920"
						};
						for (int i = 0; i < sizes.length; i++) {
							String size = sizes[i];
							String currentName = Constants.SPLASH_RESOURCE_PREFIX + size;
							int res = activity.getResources()
			                        .getIdentifier(currentName, "drawable",
			                                activity.getPackageName());
							if (res != 0) {
								Logger.debug(TAG, "found splash image: name = " + currentName);
								imageResId = res;
								imageName = currentName;
								
								int x = size.indexOf('x');
								int resWidth = Integer.parseInt(size.substring(0, x));
								if (resWidth >= width) {
									break;
								}
							}
						}
    				}
    				
					if (imageResId != 0) {
						Logger.debug(TAG, "using splash image: " + imageName);
					}
    				
    				// When no drawable matched, the image from the layout stays as it is.
    				if (imageResId != 0) {
        				imageView.setImageResource(imageResId);
    				}
    			}
    		}

    		// The splash view is laid over the existing content at full size rather than replacing
    		// it.
    		activity.addContentView(splashView, new LinearLayout.LayoutParams(
    				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
    		
    		// Handler and timer start together; the timeout posts notifySplashComplete after
    		// SPLASH_MILLIS unless paused first.
    		handler = new Handler();
    		timer = new Timer(false);
			Logger.verbose(TAG, "SplashTimer starts...");
    		timer.schedule(new SplashTimerTask(this), Constants.SPLASH_MILLIS);
    		
        	state = Constants.SPLASH_STATE_ACTIVE;
    	}
    	
    	/**
    	 * Called from onPause while the splash is active so the timeout does not fire while the
    	 * activity is in the background.
    	 */
    	public final void pause()
    	{
    		pauseTimer();
    		state = Constants.SPLASH_STATE_PAUSED;
    	}
	
    	/**
    	 * The activity listener calls this when a paused splash's activity resumes; the timeout
    	 * starts over from the full duration.
    	 */
    	public final void resume()
    	{
    		resumeTimer();
        	state = Constants.SPLASH_STATE_ACTIVE;
    	}
    	
    	/**
    	 * hide splash screen immediately.
    	 */
    	public final void hide()
    	{
    		// Hiding only makes the view invisible; it stays attached and the timer is not stopped
    		// here.
    		if (splashView != null) {
    			splashView.setVisibility(View.INVISIBLE);
    		}
    		state = Constants.SPLASH_STATE_NULL;
    	}
    }

	/**
	 * This is an interface to invoke completion of requesting a URI.
	 */
	interface UriCallback {
		@SuppressWarnings("javadoc")
		public void onUriReady(Uri uri);
	}
	
	/**
	 * This is an interface to invoke completion of requesting a token.
	 */
	interface TokenCallback {
		@SuppressWarnings("javadoc")
		public void onToken(Token token);
	}
	
	/**
	 * Build load options.
	 * 
	 * @param needRequestParams
	 *            If true, it needs A_ID, DEVICE_ID and SIGNATURE in cookie.
	 * @param needLoadCommand
	 *            If true, this options needs to handle LOAD request.
	 * @param needResultCallback
	 *            If true, this options needs to call OnResult.
	 * @param needBridge
	 *            The bridge option of the load.
	 * 
	 * @return A LoadOptions object.
	 */
	private static LoadOptions buildOptions(boolean needRequestParams, boolean needLoadCommand,
			boolean needResultCallback, boolean needBridge) {
		
		// The four flags are copied as they are; each load site passes its own combination, for
		// example signed SSO URLs need request params and the load command.
		LoadOptions options = new LoadOptions();
		options.needRequestParams = needRequestParams;
		options.needLoadCommand = needLoadCommand;
		options.needResultCallback = needResultCallback;
		options.needBridge = needBridge;
		
		return options;
	}
	
	/**
	 * Builds the login page URI and hands it to callback, at once or after an asynchronous lookup.
	 * remember=false uses "/_lg". remember=true uses "/_sdk_remember_me" and adds a remember-me
	 * token from local storage, else from other recent apps.
	 */
	private void loadLoginPage(final UriCallback callback, final boolean remember) throws SDKException {
		String baseUrl = ServerConfig.getInstance().getServiceUrl();
		final Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
		
		// Query parameters are added before the path is set; Uri.Builder keeps them, so both
		// branches share them.
		builder
			.appendQueryParameter(USER_UPGRADABLE_PARAM, "true")
			.appendQueryParameter(SKIP_BROWSER_SSO_PARAM, fromAffAppLaunch ? "1" : "0");
		
        if (DeviceUtils.isTablet())
        {
        	builder.appendQueryParameter("tablet", "1");
        }
        
		final boolean isJapanRegion = Platform.isJapanRegion();
		if (isJapanRegion) {
			builder.appendQueryParameter(SSO_PARAM, "begin");
		}
        
		// The builder is captured by the callbacks below and finished there, so the URI is
		// complete only when onUriReady runs.
		if (remember) {
        	builder.path("/_sdk_remember_me");
        	
        	// A non-empty token is cached in rememberMeToken and added as a query parameter. A
        	// null or empty token still completes the URI without it, so the login page always
        	// loads.
        	final TokenCallback tokenCallback = new TokenCallback(){
        		
				@Override
				public void onToken(Token token) {
					if (token != null && !TextUtils.isEmpty(token.getToken())) {
						rememberMeToken = token;
						builder.appendQueryParameter(REMEMBER_ME_TOKEN_PARAM, token.getToken());
        			}
					
					if (callback != null) {
						callback.onUriReady(builder.build());
					}
				}
    		};
        	
    		// A valid local token short-circuits the remote lookup.
    		Token token = loadRememberMeToken();
    		if (token != null) {
    			Logger.verbose(TAG, "loadRememberMeToken_:calling callback");
    			tokenCallback.onToken(token);
    			return;
    		}
    		
			Logger.verbose(TAG, "loadRememberMeToken_:could not get local value");
			
			// Receives the remote lookup result. A null value, or one that Token.fromValue cannot
			// turn into a token, ends with onToken(null) so the page still loads without a token.
			ValueCallback2 valueCallback = new ValueCallback2(){

				@Override
				public void onValue(Value value) {
					Logger.verbose(TAG, "loadRememberMeToken_:got remote value:" + value);
					
					if (value == null) {
						if (tokenCallback != null) {
			    			Logger.verbose(TAG, "loadRememberMeToken_:calling callback");
							tokenCallback.onToken(null);
						}
						
						return;
					}
					
					
					Token token = Token.fromValue(value);
					if (token != null) {
						Logger.verbose(TAG, "loadRememberMeToken_:got remote token");
		    			if (tokenCallback != null) {
			    			Logger.verbose(TAG, "loadRememberMeToken_:calling callback");
		    				tokenCallback.onToken(token);
		    			}
						
						return;
					}
					// a value that holds no token: the login page loads without one
					if (tokenCallback != null) {
						tokenCallback.onToken(null);
					}
				}
    		};
    		
    		// other applications that may share a remember me token
    		List candidates = new AppSsoRecentApps().getRecentApps();
    		// This app's own package is removed so the remote lookup only asks other apps.
    		candidates.remove(ActivityStateManager.getInstance().getPrimaryActivity().getPackageName());
    		Logger.verbose("TokenManager", "sourceAppCandidates:" + candidates.size());
    		// With no other apps the remote lookup is skipped and the callback runs at once with
    		// null.
    		if (candidates.isEmpty()) {
    			valueCallback.onValue(null);
    		} else {
    			tokenStore.getRemote(Constants.REMEMBER_ME_TOKEN_KEY, candidates, valueCallback);
    		}
    		
    		Logger.verbose(TAG, "loadRememberMeToken_:waiting for remote token");
		} else {
    		// Plain login: the URI is final immediately and delivered synchronously.
    		builder.path("/_lg");
    		
    		if (callback != null) {
    			callback.onUriReady(builder.build());
    		}
		}
	}
	
	/**
	 * Loads URL into the login dialog.
	 * @param urlString URL to load
	 * @param options LoadOptions
	 */
	private void loadUrl(final String urlString, final LoadOptions options) {
		// The URL is logged in full, signature included.
		Logger.verbose(TAG, "loading url:" + urlString);
		loginDialog.loadUrl(urlString, options);
	}
	
	/**
	 * Entry point for UriCallback results: every login page URI is signed before loading.
	 */
	final void handleUri(Uri uri) {
		loadSignedUrl(uri);
	}


	/**
	 * Handle a SSO response provided by the native SDK/application.
	 * @param redirectUri URI to the provider
	 * @param token session token
	 * @param provider name of the provider
	 */
	@SuppressWarnings("rawtypes")
	private void handleSsoResponse(final String redirectUri, final String token, final String provider) {
		// Without a redirect URI, the URI is built as "/_lg" with sso=end plus the token and
		// provider when present; with one, the server-given URI is used as is.
		Uri uri = null;
		if (redirectUri == null) {
			try {
				String baseUrl = ServerConfig.getInstance().getServiceUrl();
				Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
				builder
					.path("/_lg")
					.appendQueryParameter(SSO_PARAM, "end")
					.appendQueryParameter(USER_UPGRADABLE_PARAM, "true")
					.appendQueryParameter(SKIP_BROWSER_SSO_PARAM, fromAffAppLaunch ? "1" : "0");
				if (token != null) {
					builder.appendQueryParameter(TOKEN_PARAM, token);
				}
				
				if (provider != null) {
					builder.appendQueryParameter(PROVIDER_PARAM, provider);
				}
				
				uri = builder.build();
			} catch (SDKException e) {
				Logger.warn(TAG, "Ralnevan is not initialized.", e);
				return;
			}
		} else {
			uri = Uri.parse(redirectUri);
		}

		
		// Starts rejected and is cleared only by an http or https scheme, or by a missing scheme.
		boolean rejected = true;
		if (uri == null) {
			Logger.debug(TAG, "null url");
		} else {
			// The scheme is lower-cased before comparison, so "HTTPS" passes.
			String scheme = uri.getScheme();
			if (scheme != null) {
				scheme = scheme.toLowerCase();
				if (!"http".equals(scheme) && !"https".equals(scheme)) {
					Logger.debug(TAG, "Unexpected protocol:" + scheme);
				} else {
					rejected = false;
				}
			} else {
				rejected = false;
			}
			
			if (!rejected) {
				String host = uri.getHost();
				if (host != null ? !isAllowedHost(host.toLowerCase()) : scheme != null) {
					Logger.debug(TAG, "Unexpected host:" + host);
					rejected = true;
				}
			}
		}
			
		if (rejected) {
			Logger.error(TAG, "Could not load the URL as SSO response." + uri);
			return;
		}
		
		// Only URIs that pass both checks are signed and loaded.
		loadSignedUrl(uri);
	}

	/**
	 * Loads a URL signed with the current credentials.
	 * @param uri URI to load
	 */
	private void loadSignedUrl(final Uri uri) {
		// Request params and the load command are enabled, with no result callback and no bridge.
		LoadOptions options = buildOptions(true, true, false, false);
		Credentials credentials = UserSession.getInstance().getDataStore();
		SignedRequest request = new SignedRequest(credentials);
		// The signed request's credentials get an empty token, so the signature covers the URL
		// without the user token.
		request.getCredentials().setToken("");
		
		// The query is removed for signing; its parameters are signed separately and then
		// re-attached.
		String stripped = uri.buildUpon().query(null).build().toString();
		
		// Parameters go into a TreeMap, so they are ordered by name and a repeated name keeps only
		// its last value.
		TreeMap map = new TreeMap();
		List nvps = UrlParser.parseQuery(uri.getQuery());
		
		for (Iterator it = nvps.iterator(); it.hasNext();) {
			NameValuePair param = (NameValuePair) it.next();
			map.put(param.getName(), param.getValue());
		}
		
		// Signed as GET over the bare URL; toQueryString then yields the original parameters plus
		// the signing fields.
		request.sign("GET", stripped, map);
		String url = stripped + "?" + request.toQueryString();
		
		loadUrl(url, options);
	}


	/**
	 * Common parameters for the signed auth endpoints. on_launch is always empty, on_resume is "1"
	 * only for ON_RESUME, and game_id carries the app id, so every other reason gives the same
	 * map.
	 */
	private static TreeMap buildCommonParams(final LoginReason reason)
	{
		TreeMap map = new TreeMap();
		String onLaunch = "";
		String onResume;
		if (reason == LoginReason.ON_RESUME) {
			onResume = "1";
		} else {
			onResume = "";
		}

		map.put("on_launch", onLaunch);
		map.put("on_resume", onResume);
		
		String gameId = Platform.getInstance().getAppId();
		map.put("game_id", gameId);
		
		return map;
	}


	/**
	 * A running updater is stopped first, so at most one refresh timer exists.
	 */
	private synchronized void startTokenUpdater(int expiresInSec) {
		if (tokenUpdateTimer != null) {
			stopTokenUpdater();
		}
		tokenHandler = new Handler();
		tokenUpdateTimer = new Timer(false);
		// Refresh happens at 75% of the lifetime. Example: expiresInSec 3600 gives 3600 * 1000 *
		// 0.75 = 2,700,000 ms, a refresh every 45 minutes, the first one after 45 minutes.
		long interval = (long) (expiresInSec * 1000 * Constants.TOKEN_REQUEST_INTERVAL);
		// Fixed-rate repeats on a non-daemon timer thread; each tick only posts to tokenHandler,
		// so getAccessToken runs on the handler's thread.
		tokenUpdateTimer.scheduleAtFixedRate(new TimerTask() {
			
			@Override
			public void run() {
				// stopTokenUpdater may have run since the timer fired
				Handler handler = tokenHandler;
				if (handler != null) handler.post(new Runnable() {
					
					@Override
					public void run() {
						try {
							Logger.debug(TAG, "The access token updating now...");
							// Reloads "/_sdk_auth"; the response arrives later through
							// handleTokenUpdateResponse or another callback and restarts this
							// updater via saveAuthToken.
							getAccessToken(LoginReason.DEFAULT);
						} catch (SDKException e) {
							Logger.error(TAG, "Ralnevan is not initialized.");
						}
						
					}
				});
			}
		}, interval, interval);
	}
	
	/**
	 * Stop updating token if the updater is working.
	 */
	final synchronized void stopTokenUpdater() {
		if (tokenUpdateTimer != null) {
			Logger.debug(TAG, "Stop tokenUpdater.");
			tokenUpdateTimer.cancel();
			tokenUpdateTimer.purge();
			// Clearing the handler makes ticks that were already queued skip their post.
			tokenHandler = null;
			tokenUpdateTimer = null;
		}
	}	

	
	/**
	 * Ends the current sequence and forwards the error to every registered platform listener.
	 */
	@Override
	public final void handleError(Error error) {
		loginState = LoginState.NOT_IN_SEQUENCE;
		
		// A null listener set means there is no one to notify.
		Set plfs = Platform.getInstance().getPlatformListeners();
		if (plfs != null) {
			Iterator itr = plfs.iterator();
			while (itr.hasNext()) {
				((PlatformListener)itr.next()).onLoginError(error);
			}
		}
	}
	
	/**
	 * Refresh timer owned by startTokenUpdater and stopTokenUpdater; null while no refresh is
	 * scheduled.
	 */
	Timer tokenUpdateTimer = null;
	
	/**
	 * Handles the response of the remote notification token update API.
	 */
	public static final class RemoteTokenUpdateHandler extends JsonResponseHandler {
		
		/**
		 * Kept from the constructor; the error paths below report through the static reportError
		 * instead.
		 */
		protected RemoteNotificationCallback callback;
		
		RemoteTokenUpdateHandler(RemoteNotificationCallback callback) {
			super(callback);
			this.callback = callback;
		}

		/**
		 * Server-side API errors are logged and reported; nothing is retried and
		 * pendingTokenUpdate is already cleared by then.
		 */
		@Override
		public final void onError(Error error, JSONObject jsonResponse) {
			Logger.error(TAG, "updateRemoteNotificationToken - request failure" + error.getCode() + error.getDescription());
			RemoteNotificationCallback.reportError(error);
		}

		/**
		 * Connection failures are wrapped as NETWORK_UNAVAILABLE and only reported.
		 */
		@Override
		public final void onFailure(Throwable error,
				String content) {
			Logger.error(TAG, "updateRemoteNotificationToken - request failure due to not connecting to the server: " + error.getMessage());
			RemoteNotificationCallback.reportError(new Error(ErrorCode.NETWORK_UNAVAILABLE, error));
		}


		/**
		 * Success only logs the response; no state changes.
		 */
		@Override
		public final void onSuccess(JSONObject jsonResponse) {
			Logger.debug(TAG, "updateRemoteNotificationToken response from server:" + jsonResponse);
			Logger.verbose("RemoteNotificationOnUpdateTokenComplete", "Updated remote notification token.");
		}
		
	}

	
	/**
	 * Callback of the remote notification token update.
	 */
	public static final class RemoteNotificationCallback {
		/**
		 * Controller the callback was created for.
		 */
		final JPLoginController loginController;

		/**
		 * @param controller login controller
		 */
		public RemoteNotificationCallback(JPLoginController controller) {
			this.loginController = controller;
		}

		/**
		 * report error method.
		 * 
		 * @param error The error object
		 */
		public static void reportError(Error error) {
			// Reporting means logging under a fixed tag; no listener is told.
			Logger.error("RemoteNotificationOnUpdateTokenComplete", error.toString());
		}

	}

	/**
	 * Sends the push registration id to the server as an encoded NotificationToken. It is called
	 * from saveAuthToken or RegistrationReceiver only while pendingTokenUpdate is set and the id
	 * is non-empty.
	 */
	private static void sendRemoteNotificationToken(final String registrationId, RemoteNotificationCallback callback) {
	
		// The device id is hashed before it is sent.
		final String deviceId = HashUtils.hash(Platform.getInstance().getDeviceId());
		final String bundleId = Platform.getPackageName();
		
		NotificationToken notificationToken = new NotificationToken(registrationId, deviceId, bundleId, Constants.GCM);
		
		try {
			ApiClient apiClient = HtmlBuilder.getApiClient(false);
			// "@app" and "@me" are sent literally as appId and userId; the API client request
			// carries the current session.
			JSONObject apiData = new JSONObject();
			apiData.put("appId", "@app");
			apiData.put("userId", "@me");
			apiData.put("token", notificationToken.encode());
			apiClient.request("remotenotification.updateToken", apiData, new RemoteTokenUpdateHandler(callback));
		} catch (JSONException e) {
			// JSON building failures become BAD_REQUEST and an uninitialized SDK becomes
			// RALNEVAN_NOT_INITIALIZED; both are only reported.
			RemoteNotificationCallback.reportError(new Error(ErrorCode.BAD_REQUEST, e));
		} catch (SDKException e) {
			RemoteNotificationCallback.reportError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
		}
	}

	/**
     * Sets up the login dialog and the listeners for the current activity.
     */
    public JPLoginController() {
    	// The controller binds to whatever activity is primary at construction; later activities
    	// are picked up by the listener below.
    	Logger.verbose(TAG, "constructor of JPLoginController called");
    	
    	// The dialogs need the activity context, so they are set up before anything else loads.
    	final Activity currentActivity = ActivityStateManager.getInstance().getPrimaryActivity();
    	/* setup login dialog for current activity. */
    	setupLoginDialog(currentActivity);
    	
    	// Flags start false, so the first onResume skips the token check and nothing is pending.
    	pendingTokenUpdate = false;
    	resumeCheckPending = false;
    	fromDashboard = false;
    	loginCompletePending = false;
    	launchBrowserOnUpdate = false;
		outgoingUrl = null;
    	
    	// Only writes the SDK cookies (see showLoginDialog); no dialog is shown yet.
    	showLoginDialog();
    	
    	waitingLoginComplete = false;
    	
    	// Both host lists start empty; serviceHosts fills on the first isAllowedHost call and
    	// allowedHosts on the first allowed_hosts callback.
    	allowedHosts = new ArrayList();
    	serviceHosts = new ArrayList();
		loginState = LoginState.NOT_IN_SEQUENCE;
		
		fromAffAppLaunch = false;
		
		// Loading here also creates tokenStore, so later token methods find it ready.
		rememberMeToken = loadRememberMeToken();
    	
		// Keeps the dialogs bound to the resumed activity and restarts a splash timeout that
		// onPause paused.
		class SplashActiveListenerAdapter extends ActivityListenerAdapter
		{
			
			/**
			 * Last activity seen resumed; compared by identity to detect a switch.
			 */
			private Activity currentActivity;
			
			private final Activity initialActivity;
			
			JPLoginController parent;
			
			SplashActiveListenerAdapter(JPLoginController parent, final Activity activity) {
				this.parent = parent;
				initialActivity = activity;
				currentActivity = initialActivity;
			}
			
			@Override
			public final void onActivityResumed(final Activity activity) {

				// A different activity resuming gets fresh dialogs; the old ones are dismissed
				// inside setupLoginDialog.
				if (currentActivity != activity) {
					currentActivity = activity;
					/* setup login dialog for new activity. */
					parent.setupLoginDialog(activity);
				}

				// Only a PAUSED splash is resumed, so an active or hidden splash keeps its state.
				if (parent.splashScreen != null) {
					if (parent.splashScreen.getState() == Constants.SPLASH_STATE_PAUSED) {
						parent.splashScreen.resume();
					}
				}
			}
			
		}
    	
        // Registered for the controller's whole lifetime; the shown code never removes it.
        ActivityListenerAdapter activityListener = 
        		new SplashActiveListenerAdapter(this, currentActivity);
        ActivityStateManager.getInstance().addListener(activityListener);
        
        /*
         * register receiver
         */
        final IntentFilter intentFilter = new IntentFilter();
        // Receives url_command broadcasts from the proxy activity; the path picks the action.
        intentFilter.addAction(RalnevanProxyActivity.getBroadcastAction());
        // registerReceiver is inherited; the receiver is anonymous, so no handle to it is kept
        // here.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public final void onReceive(final Context context, final Intent intent) {
            	// A broadcast without url_command or without a path is ignored.
            	String url = intent.getStringExtra("url_command");
            	if (url == null) {
            		Logger.debug(TAG, "Cannot get url_command");
            		return;
            	}
            	
            	Uri uri = Uri.parse(url);
            	String path = uri.getPath();
            	if (path == null) {
            		Logger.debug(TAG, "Cannot get path");
            		return;
            	}
            	
            	// Defers login completion to the next onResume and suppresses that resume's token
            	// check.
            	if (path.equals("/login_complete")) {
                	resumeCheckPending = false;
            		loginCompletePending = true;
            	} else if (path.equals("/sso_response")) {
                	resumeCheckPending = false;
                	
            		// SSO responses are passed on at once; handleSsoResponse rejects redirect URIs
            		// with an unexpected scheme or host.
            		String redirectUri = uri.getQueryParameter(REDIRECT_URI_PARAM);
            		String token = uri.getQueryParameter(TOKEN_PARAM);
            		String provider = uri.getQueryParameter(PROVIDER_PARAM);
            		handleSsoResponse(redirectUri, token, provider);
            	}
            	
            	// Checked separately from the chain above; only the exact value "1" sets the flag,
            	// and any other or missing value clears it.
            	if (path.equals("/from_aff_app_launch")) {
        			String skipBrowserSso = uri.getQueryParameter(SKIP_BROWSER_SSO_PARAM);
        			fromAffAppLaunch = "1".equals(skipBrowserSso);
            	}
            }
        }, intentFilter);
    }
    
    /**
     * Shows the splash screen on the current activity.
     * 
     * @param splashResource layout resource of the splash view
     */
    public final void showSplashScreen(int splashResource) {
    	// Each call replaces splashScreen, so the previous instance's timer is not stopped here.
    	Logger.verbose(TAG, "showing splash screen");
    	splashScreen = new SplashScreen(ActivityStateManager.getInstance().getPrimaryActivity(), splashResource);
    	splashScreen.show();
    }
    
    /**
     * Called once the advertising id is known: analytics can start now.
     */
    public final void onAnalyticsReady() {
    	// Analytics start on the current primary activity.
    	Platform.getInstance().initAnalytics(ActivityStateManager.getInstance().getPrimaryActivity());
    }
    
    /**
     * Creates the login dialog and the popup dialog for the given context.
     * 
     * @param context Context of the activity which is accepting login.
     */
    public final void setupLoginDialog(Context context) {
    	// Called from the constructor and whenever a different activity resumes.
    	Logger.debug(TAG, "setting up LoginDialog for " + context);
    	// A dialog still showing on the old context is dismissed before being replaced, so none of
    	// the old dialogs stays on screen.
    	if (loginDialog != null && loginDialog.isShowing()) 
    		loginDialog.dismiss();
    	
    	
    	loginDialog = new LoginDialog(context);
    	// Not cancelable by default; setAutoLogin may change this per login.
    	loginDialog.setCancelable(false);
    	
    	if (popupDialog != null && popupDialog.isShowing())
    		popupDialog.dismiss();
    	
    	// The popup dialog follows the same activity so the info view opens over the current
    	// screen.
    	popupDialog = new PopupDialog(context);
    }
    
    /**
     * Prepares a WebView from the login dialog with the load command and a result callback, then
     * runs the logout load in it.
     */
    @Override
    public final void logout(OnLogoutComplete onLogoutComplete) {
    	// No request params and no bridge; the load command and the result callback are on so the
    	// listener below gets onResult.
    	LoadOptions options = buildOptions(false, true, true, false);
    	logout(onLogoutComplete, loginDialog.prepare(options));
    }
    
    /**
     * Loads the logout URL in webView. Session cleanup happens in the listener when the load
     * reports a result or when a redirect carries please_login.
     */
    @Override
    public final void logout(final OnLogoutComplete onLogoutComplete, LoginWebView webView) {
    	String url;
    	try {
    		// The Korea region adds a query flag to the logout path.
    		String path = Platform.isKoreaRegion() ? "/_logout?daum_logout=1" : "/_logout";
    		url = ServerConfig.getInstance().getServiceUrl() + path;
    	} catch (SDKException e) {
    		if (onLogoutComplete != null) {
    			onLogoutComplete.onCancel();
    		}
    		e.printStackTrace();
    		return;
    	}
    	
    	// With a null webView nothing loads and nothing is cleared; only the info view flag below
    	// is reset.
    	if (webView != null) {
    		webView.loadUrl(url, new EmptyJpWebViewListener() {
    			// Reached through the error-reporting callback (the log says onReceivedError); it
    			// is treated as logout completion and clears everything.
    			@Override
    			public final void onResult(String description, String failingUrl) {
    				Logger.verbose(TAG, "onReceivedError:" + description + ":" + failingUrl);
    				clearLoginSession();
    				if (onLogoutComplete != null) {
    					onLogoutComplete.onSuccess();
    				}
    				try {
    					JpBadgeManager.getInstance().updateBadge();
    				} catch (RuntimeException e) {
    					Logger.debug(TAG, "Could not update notification badge.");
    				}
    			}
    			
    			// A please_login parameter in any URL the WebView loads means the server no longer
    			// has a session: local state is cleared and the info view is closed as well.
    			@Override
    			public final boolean shouldOverrideUrl(String loadingUrl) {
    				Logger.verbose(TAG, "shouldOverrideUrlLoading:" + loadingUrl);
    				if (UrlParser.parseUrl(loadingUrl).containsKey(Constants.PLEASE_LOGIN)) {
    					Logger.verbose(TAG, "please_login found.  Maybe login session was expired.");
    					clearLoginSession();
    					// Cookie removals are pushed to storage at once in this branch.
    					CookieSyncManager.getInstance().sync();
    					if (onLogoutComplete != null) {
    						onLogoutComplete.onSuccess();
    					}
    					try {
    						JpBadgeManager.getInstance().updateBadge();
    					} catch (RuntimeException e) {
    						Logger.debug(TAG, "Could not update notification badge.");
    					}
    					InfoViewManager.getInstance().close();
    				}
    				// Loading is never taken over, so the WebView keeps following the redirect.
    				return false;
    			}
    		});
    	}
    	// Reset at once, so the next setAutoLogin goes to the login page rather than the popup.
    	showInfoView = false;
    }
    
    /**
     * Clears the session, the SDK cookies and the remember me token after logout.
     */
    private void clearLoginSession() {
    	// The order matters: cookies are erased before showLoginDialog, which writes the SDK
    	// device cookies again so the next login request still carries them.
    	UserSession.getInstance().clearUserData();
    	stopTokenUpdater();
    	eraseSdkCookie();
    	removeRememberMeToken();
    	showLoginDialog();
    }
    
    /**
     * Expires every cookie the WebView holds for the service host, not only the SDK ones.
     */
    private static void eraseSdkCookie() {
    	String url;
    	String domain;
    	try {
    		// Cookies are read from the http URL of the service host and removed with a
    		// leading-dot domain.
    		url = "http://" + ServerConfig.getInstance().getServiceHost() + "/";
    		domain = "." + ServerConfig.getInstance().getServiceHost();
    	} catch (SDKException e) {
    		Logger.warn(TAG, "eraseSdkCookie error:", e);
    		return;
    	}
    	
    	CookieManager cookieManager = CookieManager.getInstance();
    	Logger.debug(TAG, "cookies pre:" + cookieManager.getCookie(url));
    	// getCookieMap gives cookie names; an entry with more than one '=' is missing from the map
    	// and so is not expired.
    	for (Iterator it = getCookieMap(url).keySet().iterator(); it.hasNext();) {
    		String name = (String) it.next();
    		Logger.verbose(TAG, "removing:" + name);
    		// Each cookie is overwritten with a past expiry date under the shared domain, then
    		// purged below.
    		cookieManager.setCookie(url, name + "=null;expires=Thu, 01 Jan 1970 00:00:00 GMT;domain=" + domain);
    	}
    	// Expired entries are purged, so the "post" log shows what survived.
    	cookieManager.removeExpiredCookie();
    	Logger.debug(TAG, "cookies post:" + cookieManager.getCookie(url));
    }
    
    /**
     * Deletes the local remember-me token only; copies in other apps' stores and the cached
     * rememberMeToken field are left as they are.
     */
    private void removeRememberMeToken() {
    	Logger.verbose(TAG, "removeRememberMeToken:start processing");
    	if (tokenStore == null) {
    		Logger.verbose(TAG, "removeRememberMeToken:creating kvs manager");
    		tokenStore = new SharedKeyValueStore(
    				ActivityStateManager.getInstance().getPrimaryActivity().getApplicationContext());
    	}
    	Logger.verbose("TokenManager", "start removing local remember me token");
    	// Removal is by key in this app's store.
    	tokenStore.remove(Constants.REMEMBER_ME_TOKEN_KEY);
    	Logger.verbose("TokenManager", "finished removing remember me token, start updating recent apps list.");
    	Logger.verbose("TokenManager", "finished updating recent apps list.");
    	Logger.verbose(TAG, "removeRememberMeToken:done");
    }
    
    /**
     * Loads "/_sdk_auth" signed with the stored consumer credentials to obtain new OAuth tokens.
     * The user tokens are cleared first, so the request is not signed with them, and a remember-me
     * token is added when one is available.
     */
    public final void getAccessToken(final LoginReason reason) throws SDKException {
        Logger.verbose(TAG, "getting access token");

        clearAuthToken();
        final Activity activity = ActivityStateManager.getInstance().getPrimaryActivity();
        final ComponentName componentName = activity.getComponentName();
        // Stays empty if encoding fails, so the package_name parameter is then sent empty.
        String packageName = "";
        try {
        	packageName = URLEncoder.encode(componentName.getPackageName(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
		}
		
		// Refreshes the SDK cookies before the load, since the server reads them with the request.
		showLoginDialog();

        final String url = ServerConfig.getInstance().getServiceUrl() + "/_sdk_auth";
        
        SignedRequest request = new SignedRequest();
        // Reason-specific common parameters, then region-specific ones; the TreeMap keeps them
        // sorted for signing.
        TreeMap map = JPLoginController.buildCommonParams(reason);
        if (Platform.isKoreaRegion()) {
        	map.put("package_name", packageName);
        }
        map.put("oauth_callback", Constants.OAUTH_CALLBACK);
        
        Token rememberMeToken = null;
        
        // The Japan region re-reads the store each time, so a token saved by another path is seen.
        // The Korea region uses the cached field. Other regions send no token.
        if (Platform.isJapanRegion()) {
        	 rememberMeToken = loadRememberMeToken();
        } else if (Platform.isKoreaRegion()) {
        	rememberMeToken = this.rememberMeToken;
        }
        
        if (rememberMeToken != null) {
        	map.put(REMEMBER_ME_TOKEN_PARAM, rememberMeToken.getToken());
        }
        
        // Signing uses the session's data store after clearAuthToken, so only its consumer part
        // contributes.
        request.setCredentials(UserSession.getInstance().getDataStore());
        request.sign("GET", url, map);
        String newUrl = url + "?" + request.toQueryString();
        // Plain load options: no request params, no load command, no result callback and no
        // bridge.
        LoadOptions options = buildOptions(false, false, false, false);
        loadUrl(newUrl, options);
    }
    
    /**
     * Session check on resume: loads "/_sdk_chk2" with the current tokens, which are not cleared.
     */
    private void updateAccessToken(final LoginReason reason) throws SDKException {
        Logger.verbose(TAG, "getting access token");
        
        showLoginDialog();
        
        // Same signing scheme as getAccessToken but without the callback or remember-me
        // parameters.
        final String url = ServerConfig.getInstance().getServiceUrl() + "/_sdk_chk2";
        SignedRequest request = new SignedRequest();
        TreeMap map = JPLoginController.buildCommonParams(reason);
        request.setCredentials(UserSession.getInstance().getDataStore());
        request.sign("GET", url, map);
        String newUrl = url + "?" + request.toQueryString();
        LoadOptions options = buildOptions(false, false, false, false);
        loadUrl(newUrl, options);
    }
	
	/**
	 * Handles a login callback URL. It copies user fields and feedback into the session, updates
	 * the host and info view settings, then takes the first matching action: no_reload,
	 * please_login, login_complete, logged_in with credentials, or already_login.
	 */
	@Override
	public final void startLogin(String uriStr) throws SDKException
	{
		Bundle bundle = UrlParser.parseUrl(uriStr);
		Logger.verbose(TAG, "urlBundle=" + bundle);
		// The previous state is kept because no_reload only counts inside a sequence already under
		// way.
		final LoginState prevState = loginState;
		loginState = LoginState.CALLBACK_RECEIVED;
		
		// Each field is applied only when present, so a callback without user_id keeps the old id.
		String userId = bundle.getString(Constants.USER_ID);
		if (userId != null) {
			UserSession.getInstance().setUserId(userId);
		}
		String userIdHash = bundle.getString(Constants.USER_ID_HASH);
		if (userIdHash != null) {
			UserSession.getInstance().setToken(userIdHash);
		}
		// Only the exact value "1" marks the user logged in; any other present value clears it.
		String hasNickname = bundle.getString(Constants.HAS_NICKNAME);
		if (hasNickname != null) {
			UserSession.getInstance().setLoggedIn("1".equals(hasNickname));
		}
		// May set pendingTokenUpdate, which saveAuthToken acts on.
		String feedbacks = bundle.getString(Constants.FEEDBACKS);
		if (feedbacks != null) {
			parseFeedbacks(feedbacks);
		}
   		// Replaces the allowed host list used by isAllowedHost.
   		String allowedHosts = bundle.getString("allowed_hosts");
   		if (allowedHosts != null) {
   			setAllowedHosts(allowedHosts);
   		}
   		
   		// showInfoView changes only when info_view is present; otherwise the previous value
   		// stands.
   		String infoView = bundle.getString("info_view");
   		if (infoView != null) {
   			boolean infoViewEnabled = parseInfoView(infoView);
   			
   			boolean infoViewAllowed = false;
   			// The info view is allowed only when the login dialog is not showing, the info view is
   			// not already open, and the dashboard is not open.
   			boolean loginDialogShowing = (loginDialog != null && loginDialog.isShowing());
   			
   			if (!loginDialogShowing
   					&& !InfoViewManager.getInstance().isShowing() // not showing
   					&& !fromDashboard) {
   				infoViewAllowed = true;
   			}
   			
   			// Both conditions must hold; the non-short-circuit & gives the same result for
   			// booleans here.
   			this.showInfoView = infoViewEnabled & infoViewAllowed;
   		}
		
		// Branch order decides precedence: a URL carrying both please_login and login_complete
		// takes the please_login branch.
		if (prevState != LoginState.NOT_IN_SEQUENCE && bundle.containsKey(Constants.NO_RELOAD)) {
			Logger.verbose(TAG, "There is no_reload param.  Nothing to do.");
		} else if (bundle.containsKey(Constants.PLEASE_LOGIN)) {
			Logger.verbose(TAG, "please_login received");
			// Another user needs the plain login page; otherwise listeners are told login is
			// required.
			if (bundle.containsKey(Constants.OTHER_USER)) {
				loadLoginPage(new UriCallback(){
					
					@Override
					public void onUriReady(Uri uri) {
						handleUri(uri);
					}
				}, false);
			} else {
				onLoginDestroy();
			}
		} else if (bundle.containsKey(Constants.LOGIN_COMPLETE)) {
			Logger.verbose(TAG, "login_complete: user_id=[" + userId + "]");
			// login_complete goes through onLoginPause, which fetches tokens; completion is
			// reported after the tokens arrive.
			onLoginPause();
		} else if (bundle.containsKey(Constants.LOGGED_IN) && bundle.containsKey(Constants.CREDENTIALS_INFO)) {
			// A pending info view takes priority: listeners get onLoginRequired and the
			// credentials are not stored.
			if (showInfoView) {
				Logger.verbose(TAG, "to show the info view, invoking onLoginRequired().");
				onLoginDestroy();
			} else {
				Logger.verbose(TAG, "updating credentials info...");
				
				String creadentialsJson = bundle.getString(Constants.CREDENTIALS_INFO);
				String appInfoJson = bundle.getString(Constants.APP_INFO);
				
				// Old tokens are cleared before parsing, so a bad response leaves the session
				// without tokens.
				clearAuthToken();
				try{
					JSONObject m = new JSONObject(creadentialsJson);
					String error = m.optString("error", null);
					// An "error" field counts only when it is non-empty and not the text "null".
					if (m.has("error") && !error.equals("") && !error.equals("null")) {
						Logger.error(TAG, "credentials json has some error:");
						Logger.verbose(TAG, "json is "+ m);
						// A reported error ends the sequence through handleError with
						// UNEXPECTED_ERROR.
						handleError(new Error(Constants.UNEXPECTED_ERROR, "invalid sign"));
					} else {
						Logger.verbose(TAG, "credentials json has no error");
						// Without a credentials object nothing is stored and no error is raised.
						if (m.has("credentials")) {
							JSONObject credentialsJson = m.getJSONObject("credentials");
							String oauthToken = credentialsJson.getString("oauth_token");
							String oauthSecret = credentialsJson.getString("oauth_token_secret");
							Logger.verbose(TAG, "successfully loading token " + oauthToken + ", ***");
							// The server gives no lifetime here, so the refresh timer uses
							// INITIAL_TOKEN_INTERVAL (3600 s, a refresh after 45 minutes).
							saveAuthToken(oauthToken, oauthSecret, Constants.INITIAL_TOKEN_INTERVAL);
						}
					}
				}catch(JSONException e){
					// A parse failure is only logged; the tokens stay cleared and the dialog is
					// still dismissed.
					Logger.error(TAG, "parse error...");
					Logger.verbose(TAG, " creadentialsJson is "+ creadentialsJson);
				}
				
				dismissLoginDialog();
			}
		} else if (bundle.containsKey(Constants.ALREADY_LOGIN)) {
			// As for logged_in, a pending info view wins over continuing the login.
			if (showInfoView) {
				onLoginDestroy();
			} else {
				Logger.verbose(TAG, "already_login: user_id=[" + userId + "]");
				dismissLoginDialog();
				
				Logger.verbose(TAG, "already_login received");
				dismissLoginDialog();
				// Marks the sequence done before requesting tokens.
				loginState = LoginState.LOGIN_DONE;
				try {
					getAccessToken(LoginReason.ON_LOGIN);
				} catch (SDKException e) {
					Logger.warn(TAG, "getAccessToken error:", e);
				}
			}
		}
		
		// reset fromDashboard flag.
		fromDashboard = false;
	}
	
	/**
	 * Synchronized with setAutoLogin and showPopup so the dialog is not dismissed during their
	 * updates.
	 */
	public final synchronized void dismissLoginDialog() {
		if (loginDialog != null && loginDialog.isShowing()) {
			loginDialog.dismiss();
		}
	}
	
	/**
	 * Tells every platform listener that login is required and closes any open info view.
	 */
	@Override
	public final void onLoginDestroy() {
		
		Set plfs = Platform.getInstance().getPlatformListeners();
		if (plfs != null) {
			Iterator itr = plfs.iterator();
			while (itr.hasNext()) {
				((PlatformListener) itr.next()).onLoginRequired();
			}
		}
		
		InfoViewManager.getInstance().close();
		return;
	}
	
	
	/**
	 * Handles the sdk_out login result. It fetches tokens, restores the user id and hash, and arms
	 * saveAuthToken to open the service URL plus sdk_out instead of reporting login complete.
	 */
	@Override
	public final void handleLoginResult(final String uriStr) {
		final Bundle bundle = UrlParser.parseUrl(uriStr);

		// The token request starts before the bundle is checked, so it runs even when the fields
		// below are missing.
		dismissLoginDialog();
		try {
			getAccessToken(LoginReason.ON_LOGIN);
		} catch (SDKException e) {
			e.printStackTrace();
		}
		
		String userId = bundle.getString(Constants.USER_ID);
		String destPath = bundle.getString(Constants.SDK_OUT);
		
		// Both user_id and sdk_out are required; missing either leaves no outgoing URL armed.
		if (userId == null || destPath == null) {
			Logger.warn(TAG, "Failed to restore user ID or outgoing path");
			return;
		}
		
		UserSession.getInstance().setUserId(userId);
		
		/* restore user ID hash */
		String userIdHash = bundle.getString(Constants.USER_ID_HASH);
		// A missing hash is only logged; the user id stays set.
		if (userIdHash == null) {
			Logger.warn(TAG, "Failed to restore user ID hash");
		} else {
			UserSession.getInstance().setToken(userIdHash);
		}
		
		String url = null;
		try {
			url = ServerConfig.getInstance().getServiceUrl() + destPath;
		} catch (SDKException e) {
			e.printStackTrace();
		}
		if (url != null) {
			// Read and cleared by the next saveAuthToken.
			launchBrowserOnUpdate = true;
			this.outgoingUrl = url;
			Logger.verbose(TAG, "handling login_sdk_out_callback command: "
					+ "flagged launch-browser-on-token-updated and" + " the url is " + outgoingUrl);
		} else {
			Logger.warn(TAG, "Failed to generate outgoing URL");
		}

	}
	
	/**
	 * Tells whether the domain is one of the service hosts or the allowed hosts.
	 * 
	 * @param domain the domain you want to check that is valid or not
	 * @return true if the domain is valid.  Otherwise, false.
	 */
	@Override
	public final boolean isAllowedHost(final String domain)
	{
		// Matching is exact and case-sensitive, so callers must lower-case the domain first
		// (handleSsoResponse does).
		boolean valid = false;
		// Built once: every host prefix crossed with every ssl prefix, 4 x 4 = 16 entries. For
		// service host H these are H, ssl.H, sp.H, ssl.sp.H, then the same for pf.H, kt.H and
		// ff.H, e.g. ssl.sp.pf.H.
		if (serviceHosts.isEmpty()) {
			String service_host;
			try {
				service_host = ServerConfig.getInstance().getServiceHost();
			} catch (SDKException e) {
				Logger.warn(TAG, "Ralnevan is not initialized.", e);
				// With the config missing the list stays empty, so it is rebuilt on the next call.
				return valid;
			}
			String[] hostPrefixes = new String[] {
					"",
					"pf.",
					"kt.",
					"ff.",
			};
			String[] ssl_prefix = new String[] {
					"",
					"ssl.",
					"sp.",
					"ssl.sp.",
			};
			for (int i = 0; i < hostPrefixes.length; i++) {
				String prefix = hostPrefixes[i];
				for (int j = 0; j < ssl_prefix.length; j++) {
					String sslPrefix = ssl_prefix[j];
					serviceHosts.add(sslPrefix + prefix + service_host);
				}
				
			}
		}
		
		// Service hosts must match exactly; subdomains of them are not accepted through this list.
		for (Iterator it = serviceHosts.iterator(); it.hasNext();) {
			String serviceHost = (String) it.next();
			
			if (domain.equals(serviceHost)) {
				Logger.verbose(TAG, domain + " == " + serviceHost);
				valid = true;
				break;
			} else {
				Logger.verbose(TAG, domain + " != " + serviceHost);
			}
		}
		

		// Allowed hosts also accept subdomains: "a.b.x" passes for host "b.x" through the ".b.x"
		// suffix, while "ab.x" fails because the suffix needs the dot.
		if (!valid) {
			final int subdomainLen = domain.length();
			for (Iterator it = allowedHosts.iterator(); it.hasNext();) {
				final String host = (String)it.next();
				final int hostLen = host.length(); 
				// A domain shorter than the host cannot match at all.
				if (subdomainLen < hostLen) {
					Logger.verbose(TAG, domain + " != " + host);
				} else if (subdomainLen == hostLen) {
					// At equal length only an exact match counts.
					if (domain.equals(host)) {
						Logger.verbose(TAG, domain + " == " + host);
						valid = true;
						break;
					}
					Logger.verbose(TAG, domain + " != " + host);
				} else if (domain.endsWith("." + host)) {
					Logger.verbose(TAG, domain + " == " + host);
					valid = true;
					break;
				} else {
					Logger.verbose(TAG, domain + " != " + host);
				}
			}
		}
		
		return valid;
	}

	/**
	 * Handles the intent of the resumed activity and refreshes the login state.
	 */
	@Override
	public final void onResume() {
		// Reads the primary activity's intent on each resume. Extras are not cleared, so an SSO
		// uri extra is handled again on every resume of the same intent.
		final Intent intent = ActivityStateManager.getInstance().getPrimaryActivity().getIntent();
		Logger.debug(TAG, "onResume() intent=" + intent);
		Logger.debug(TAG, "onResume() data=" + intent.getDataString());
		
		final Bundle extras = intent.getExtras();
		
		// Recorded before the intent is processed so startLogin can block the info view while the
		// dashboard is open.
		fromDashboard = RalnevanDashboardActivity.isOpen();

		Logger.debug(TAG, "Invoking intent=" + intent.toString());
		
		Logger.debug(TAG, "Intent data=" + intent.getDataString());
		
		Logger.debug(TAG, "Intent extras=" + intent.getExtras());
		
		if (extras != null) {
			Logger.verbose(TAG, "onResume() uri=" + extras.getString("uri"));
				
			try {
				// An SSO result in the extras is handled alone: the early return skips the resume
				// token check and the pending login completion.
				if (extras.getString("uri") != null) {
					final Uri uri = Uri.parse(extras.getString("uri"));
					final String redirectUri = uri.getQueryParameter(REDIRECT_URI_PARAM);
					final String token = uri.getQueryParameter(TOKEN_PARAM);
					final String provider = uri.getQueryParameter(PROVIDER_PARAM);
					handleSsoResponse(redirectUri, token, provider);
					return;
				}
			} catch (Exception e) {
				// Any failure while reading the uri extra is logged and normal resume handling
				// continues.
				Logger.warn(TAG, "failed to get token", e);
			}
		}
		
		// RALNEVAN_API_CALL is not handled yet; it is only logged.
		final Bundle bundle = intent.getBundleExtra("RALNEVAN_API_CALL");
		if (bundle != null) {
			Logger.warn(TAG, "NOT IMPLEMENTED YET!  onResume() bundle=" + bundle.toString());
			intent.removeExtra("RALNEVAN_API_CALL");
		}

		// 再度アクセストークンの取得を試みる
		try {
			// Skipped on the first resume after construction and after a proxy broadcast cleared
			// the flag.
			if (resumeCheckPending) {
				updateAccessToken(LoginReason.ON_RESUME);
			}
		} catch (SDKException e) {
			Logger.info(TAG, "updateAccessToken() failed.", e);
		}
		
		// Set unconditionally, so every later resume checks the session unless a broadcast clears
		// it first.
		resumeCheckPending = true;
		
		// Completion is reported only when both token and secret are present; otherwise
		// onLoginPause fetches tokens and saveAuthToken reports completion later.
		if (loginCompletePending) {
			Credentials credentials = UserSession.getInstance().getDataStore();
			if (credentials == null || TextUtils.isEmpty(credentials.getToken()) || TextUtils.isEmpty(credentials.getTokenSecret())) {
				Logger.warn(TAG, "The credentials is not valid.  Fetching new tokens...");
				String userId = UserSession.getInstance().getAccountId();
				onLoginPause();
			} else {
				// notifyLoginComplete still does nothing unless waitingLoginComplete is set.
				notifyLoginComplete(UserSession.getInstance().getAccountId());
			}
		}
		
		// Cleared in both branches so a single broadcast leads to one attempt.
		loginCompletePending = false;
	}

	/**
	 * Reports a finished login at most once per sequence; waitingLoginComplete is the guard.
	 */
	private void notifyLoginComplete(String userId) {
		if (waitingLoginComplete) {
			// The user id is sent to the platform before the listeners are called.
			Platform.getInstance().sendUserId();
			
			Set plfs = Platform.getInstance().getPlatformListeners();
			if (plfs != null) {
				Iterator itr = plfs.iterator();
				while (itr.hasNext()) {
					((PlatformListener)itr.next()).onLoginComplete(userId);
				}
			}
			// Hides the splash screen.
			onLoginSuccess();
			
            // Update the notification badge.
            try {
                JpBadgeManager.getInstance().updateBadge();
            }catch(RuntimeException e){
                Logger.debug(TAG, "Could not update notification badge.");
            }
            
			// Cleared last, so a second saveAuthToken in the same sequence only logs.
			waitingLoginComplete = false;
		} else {
			Logger.debug(TAG, "IsWaitingLoginComplete flag is false:" + userId);
		}
	}
	
	/**
	 * Ends the splash screen when login succeeds; the timer is left to stop itself.
	 */
	@Override
	public final void onLoginSuccess() {
        Logger.verbose(TAG, "hides splash screen");
		if (splashScreen != null) {
			splashScreen.hide();
		}
	}
	
	/**
	 * Pausing the activity pauses the dialog, stops token refresh, and pauses an active splash.
	 * Refresh restarts only when saveAuthToken runs again.
	 */
	@Override
	public final void onPause() {
		loginDialog.onPause();
		stopTokenUpdater();
		// Only an ACTIVE splash is paused, so a hidden one is not revived by a later resume.
		if (splashScreen != null && splashScreen.getState() == Constants.SPLASH_STATE_ACTIVE) {
			splashScreen.pause();
		}
	}

	
	/**
	 * Continues the login by dismissing the dialog and requesting tokens. Also used by the popup
	 * cancel and the app's own URL scheme.
	 */
	@Override
	public final void onLoginPause() {
		dismissLoginDialog();
		// The sequence is marked done before the token request.
		loginState = LoginState.LOGIN_DONE;
		try {
			getAccessToken(LoginReason.ON_LOGIN);
		} catch (SDKException e) {
			Logger.warn(TAG, "getAccessToken error:", e);
		}
	}
	
	
	/**
	 * Cancellation resets the sequence and tells every listener.
	 */
	@Override
	public final void onLoginStop() {
		loginState = LoginState.NOT_IN_SEQUENCE;
		
		Set plfs = Platform.getInstance().getPlatformListeners();
		if (plfs != null) {
			Iterator itr = plfs.iterator();
			while (itr.hasNext()) {
				((PlatformListener)itr.next()).onLoginCancel();
			}
		}
	}
	
	/**
	 * Sets the paused flag.
	 */
	@Override
	public final void onLoginResume() {
		paused = true;
	}
	
	boolean paused = false;

	
	/**
	 * Reports SDK initialization to the service host.
	 */
	public final void reportInitialize() {
		
		// Fire-and-forget report of SDK start: the result is only logged and no state changes.
		try {
			HttpRequest httpRequest = new HttpRequest();
			
			final String service_host = ServerConfig.getInstance().getServiceHost();
			// Plain http URL on the service host with on_launch=1.
			final String url = "http://" + service_host + "/_sdk_chk_initialize?on_launch=1";
			// The WebView's cookies for this URL are copied into a persistent cookie store so the
			// HTTP request carries the same session.
			final PersistentCookieStore cookieStore  = new  PersistentCookieStore(ActivityStateManager.getInstance().getPrimaryActivity());

			CookieManager cookieManager = CookieManager.getInstance();
			String cookies = cookieManager.getCookie(url);
			Logger.verbose(TAG, "report initialize url " + url);
			Logger.verbose(TAG, "cookies " + cookies);
			cookieStore.setCookies(service_host, cookies);     
			httpRequest.setUrl(url);

			// The request uses the login WebView's user agent so the server sees the same client
			// as in the dialog.
			httpRequest.setUserAgent(loginDialog.getWebView(1).getSettings().getUserAgentString());
			
			// Attached under the standard Apache HttpClient cookie store attribute so execute uses
			// this store.
			httpRequest.getHttpContext().setAttribute("http.cookie-store", cookieStore);
			
			httpRequest.execute(new ResponseParser(), new TextResponseHandler() {
				@Override
				public void onSuccess(String response) {
                    Logger.info(TAG, "reportInitializeWithHttpClient.onsucess:" + response);
				}

				@Override
				public void onFailure(Throwable error) {
					Logger.warn(TAG, "reportInitializeWithHttpClient.error:" + error.toString());
				}
			});
		} catch (SDKException e) {
			Logger.warn(TAG, "Ralnevan System is not ready.", e);
		}
	}
	
	

	
	/**
	 * Waits for a push registration event when saveAuthToken found no registration id yet.
	 */
	final class RegistrationReceiver extends  BroadcastReceiver {
		final JPLoginController parent;
		
		RegistrationReceiver(JPLoginController parent) {
			this.parent = parent;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// The id is read from the C2DM receiver's stored state, not from the intent.
			String registrationId = C2DMBaseReceiver.getRegistrationId();
			String event = intent.getStringExtra("event_type");
			
			// It acts only on REGISTRATION events with a non-empty id while an update is still
			// pending; other broadcasts leave it registered.
			if (event.equals("REGISTRATION") && registrationId.length() > 0 && pendingTokenUpdate) {
				Logger.verbose(TAG, "Retry sending registration id to send to the server.");
				sendRemoteNotificationToken(registrationId, new RemoteNotificationCallback(parent));
				// After one send, the receiver unregisters itself and clears the field and the
				// flag, so the token is sent once.
				LocalBroadcastManager.getInstance(
						ActivityStateManager.getInstance().getPrimaryActivity().getApplicationContext())
						.unregisterReceiver(registrationReceiver);
				registrationReceiver = null;
				pendingTokenUpdate = false;
			}
		}
		
		
	}
	
	/**
	 * Occurs after successful getting token.
	 * 
	 * @param token oauth_token
	 * @param tokenSecret oauth_token_secret
	 * @param expiresIn oauth_expires_in
	 */
	public final void saveAuthToken(final String token, final String tokenSecret, final int expiresIn) {
		// Stores new OAuth tokens and then does what depends on having them: pending push token
		// upload, periodic refresh, and either opening the armed outgoing URL or reporting login
		// complete.
		Logger.verbose(TAG, "on setAuthToken(" + token + ",***)");
		UserSession.getInstance().storeTokens(token, tokenSecret);
		
		/*
		 * If a remote notification token update is pending,
		 * the registration id is sent to the server.
		 */
		String registrationId = C2DMBaseReceiver.getRegistrationId();
		// With a registration id already known, the pending push token is sent now.
		if (pendingTokenUpdate && registrationId.length() > 0) {
			/* The token is obtained.  Then send it to the server. */
			sendRemoteNotificationToken(registrationId, new RemoteNotificationCallback(this));
			Logger.verbose(TAG, "Sending registration id to send to the server.");
			pendingTokenUpdate = false;
		} else if (pendingTokenUpdate && registrationReceiver == null) {
			/* The token is not yet obtained.  Then register the receiver to wait for the token. */
			IntentFilter intentFilter = new IntentFilter();
			// Otherwise a single receiver is registered; the null check keeps repeated calls from
			// adding more.
			intentFilter.addAction(C2DMBaseReceiver.getRegistrationAction());
			// The field is read by RegistrationReceiver when it unregisters itself.
			registrationReceiver = new RegistrationReceiver(this);
			// register receiver to receive registration event
			LocalBroadcastManager.getInstance(
					ActivityStateManager.getInstance().getPrimaryActivity().getApplicationContext())
					.registerReceiver(registrationReceiver, intentFilter);
		}
		
		Logger.verbose(TAG, "registration_id length=" + registrationId.length()
				+ " isPendingUpdateToken=" + pendingTokenUpdate);
		
		// Update the access token every given seconds
		startTokenUpdater(expiresIn);
		
		// An armed outgoing URL replaces the login-complete report for this call.
		if (launchBrowserOnUpdate) {
			if (TextUtils.isEmpty(outgoingUrl)) {
				Logger.error(TAG, "The outgoing url is not defined.");
			} else {
				
				Uri uri = Uri.parse(outgoingUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				RalnevanProxyActivity.startActivityViaProxy(ActivityStateManager.getInstance().getPrimaryActivity(), intent);
			}
			// Cleared even when the URL was empty, so the next call reports login complete
			// normally.
			outgoingUrl = null;
			launchBrowserOnUpdate = false;
		} else {
			
			// success updating token means successful login.
			notifyLoginComplete(UserSession.getInstance().getAccountId());
		}
	}
	
	/**
	 * Returns the locally stored remember-me token when Token.fromValue accepts it and isValid
	 * holds, otherwise null; no remote lookup.
	 */
	private Token loadRememberMeToken() {
		if (tokenStore == null) {
			Logger.verbose(TAG, "loadRememberMeTokenLocal:creating kvs manager");
			tokenStore = new SharedKeyValueStore(
					ActivityStateManager.getInstance().getPrimaryActivity().getApplicationContext());
		}
		// The raw value is logged in full.
		Value value = tokenStore.get(Constants.REMEMBER_ME_TOKEN_KEY);
		
		Logger.verbose(TAG, "loadRememberMeToken_:got local value:" + (value != null ? value.getData() : null));
		
		if (value != null) {
			Token token = Token.fromValue(value);
			// A stored value that is not a valid token is treated as missing but not deleted.
			if (token != null && token.isValid()) {
				Logger.verbose(TAG, "loadRememberMeToken_:got local token");
				return token;
			}
		}
		
		return null;
	}
	
	/**
	 * Saves value as this app's remember-me token and adds the app to the recent apps list so
	 * others can find it.
	 */
	private void saveRememberMeToken(String value) {
		Logger.verbose(TAG, "saveRememberMeToken:start processing");
		if (tokenStore == null) {
			Logger.verbose(TAG, "saveRememberMeToken:creating kvs manager");
			tokenStore = new SharedKeyValueStore(
					ActivityStateManager.getInstance().getPrimaryActivity().getApplicationContext());
		}
		// An empty or null token is refused and nothing changes.
		if (TextUtils.isEmpty(value)) {
			Logger.warn("TokenManager", "Cannot store null string as remember me token.");
		} else {
			// The token records its owning package; the same package is added to the recent apps
			// list.
			String packageName = ActivityStateManager.getInstance().getPrimaryActivity().getPackageName();
			Token token = new Token();
			token.setToken(value);
			token.setPackageName(packageName);
			Logger.verbose("TokenManager", "start saving remember me token:***:" + token.getPackageName());
			tokenStore.put(Constants.REMEMBER_ME_TOKEN_KEY, token);
			Logger.verbose("TokenManager", "finished saving remember me token, start updating recent apps list.");
			new AppSsoRecentApps().addRecentApp(packageName);
			Logger.verbose("TokenManager", "finished updating recent apps list.");
		}
		Logger.verbose(TAG, "saveRememberMeToken:done");
	}
	
	/**
	 * Handles a token callback. It dismisses the dialog, updates the user id, stores the tokens
	 * through saveAuthToken, and saves a new remember-me token when one is sent.
	 */
	@Override
	public final void handleTokenUpdateResponse(String uriStr) {
		dismissLoginDialog();
		Bundle bundle = UrlParser.parseUrl(uriStr);
		String userId = bundle.getString(Constants.USER_ID);
		if (userId != null) {
			UserSession.getInstance().setUserId(userId);
		}
		String token = bundle.getString("oauth_token");
		String tokenSecret = bundle.getString("oauth_token_secret");
		// oauth_expires_in must be present and numeric; otherwise parseInt throws before any token
		// is saved.
		int expiresIn = Integer.parseInt(bundle.getString("oauth_expires_in"));
		String appInfo = bundle.getString("app_info");
		// Read under the same key as the stored token.
		String newRememberMeToken = bundle.getString(Constants.REMEMBER_ME_TOKEN_KEY);
		Logger.verbose(TAG, "at handleTokenUpdateResponse:token" + token + ":tokenSecret:***:appInfo:" + appInfo
				+ ":rememberMeToken:***");
		// Runs before the remember-me save, so a login-complete notification goes out first.
		saveAuthToken(token, tokenSecret, expiresIn);
		// The cached field is refreshed from the store after saving, so it holds the validated
		// form.
		if (!TextUtils.isEmpty(newRememberMeToken)) {
			saveRememberMeToken(newRememberMeToken);
			rememberMeToken = loadRememberMeToken();
		}
	}

	/**
	 * Starts login: shows the info view popup if required, otherwise loads the login page.
	 * 
	 * @param cancelable whether the login dialog can be canceled
	 * @throws SDKException
	 */
	@Override
	public final synchronized void setAutoLogin(final boolean cancelable) throws SDKException 
	{
		// Refreshes the SDK cookies before either page loads.
		showLoginDialog();
		// A pending info view replaces the login page; cancelling the popup then continues through
		// onLoginPause.
		if (showInfoView) {
			dismissLoginDialog();
			showPopup();
		} else {
			// Armed before loading so the eventual saveAuthToken reports login complete.
			waitingLoginComplete = true;
			loginDialog.setCancelable(cancelable);
			// Loads the remember-me login page, which may wait for a remote token lookup first.
			loadLoginPage(new UriCallback(){
				
				@Override
				public void onUriReady(Uri uri) {
					handleUri(uri);
				}
			}, true);
		}
	}
	
	/**
	 * Starts a login sequence: clears the tokens, marks STARTED, arms the completion report, and
	 * loads the signed "/_sdk_chk_and_auth" URL. The server then answers through the callback
	 * URLs.
	 */
	@Override
	public final void checkLoginStatus() throws SDKException {
		Logger.verbose(TAG, "checking login status");
		clearAuthToken();
		showLoginDialog();
		loginState = LoginState.STARTED;
		waitingLoginComplete = true;
		
		// Both values stay empty if encoding fails.
		String sdkType = "";
		String packageName = "";
		try {
			sdkType = URLEncoder.encode(BuildInfo.getTargetWithOs(), "UTF-8");
			packageName = URLEncoder.encode(
					ActivityStateManager.getInstance().getPrimaryActivity().getComponentName().getPackageName(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
		}
		
		// Same signing scheme as getAccessToken, with the ON_LAUNCH reason and extra SDK
		// identification parameters.
		final String url = ServerConfig.getInstance().getServiceUrl() + "/_sdk_chk_and_auth";
		SignedRequest request = new SignedRequest();
		TreeMap map = JPLoginController.buildCommonParams(LoginReason.ON_LAUNCH);
		// Only the Korea region sends the package name and device identifiers as parameters.
		if (Platform.isKoreaRegion()) {
			map.put("package_name", packageName);
			String deviceId = Platform.getInstance().getDeviceId();
			String androidId = Platform.getInstance().getAndroidId();
			String macAddress = Platform.getInstance().getMacAddress();
			map.put("device_id", deviceId);
			map.put("android_id", androidId);
			map.put("mac_address", macAddress);
		}
		// These mirror several of the SDK cookies set in showLoginDialog, sent here as signed
		// parameters.
		map.put("SP_SDK_BUNDLE_IDENTIFIER", packageName);
		map.put("SP_SDK_RALNEVAN_BUNDLE_IDENTIFIER", Platform.getPackageName());
		map.put("SP_SDK_TYPE", sdkType);
		map.put("SP_SDK_NOTIFICATION_TOKEN_TYPE", Constants.GCM);
		// Signed after clearAuthToken, so only the consumer part of the credentials contributes.
		request.setCredentials(UserSession.getInstance().getDataStore());
		request.sign("GET", url, map);
		String newUrl = url + "?" + request.toQueryString();
		LoadOptions options = buildOptions(false, false, false, false);
		loadUrl(newUrl, options);
	}
	
	/**
	 * Generic callbacks go through the same state machine as startLogin.
	 */
	@Override
	public final void handleCallback(String uriStr) throws SDKException {
		startLogin(uriStr);
	}
	
	/**
	 * Cancels only a dialog that is showing; otherwise nothing happens.
	 */
	@Override
	public final void cancelLogin() {
		if (loginDialog != null && loginDialog.isShowing()) {
			loginDialog.cancel();
		}
	}
	
	/**
	 * Opens a URL from a command callback. The app's own scheme continues login, the SDK scheme
	 * gets package details appended, and other URLs open in an installed app, restricted to the
	 * packages list when one is given.
	 */
	@Override
	public final void handleNgcoreCommand(String uriStr) {
		Bundle bundle = UrlParser.parseUrl(uriStr);
		Logger.verbose(TAG, "urlBundle=" + bundle);
		// A command without a url parameter is ignored.
		if (!bundle.containsKey("url")) {
			return;
		}
		
		Activity activity = ActivityStateManager.getInstance().getPrimaryActivity();
		String url = bundle.getString("url");
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		String appId = Platform.getInstance().getAppId();
		// The scheme depends on the region; the app-specific form adds "-" and the app id.
		String scheme;
		if (Platform.isKoreaRegion()) {
			scheme = "ralnevan-kr";
		} else {
			scheme = "ralnevan-jp";
		}
		
		// A URL in this app's own scheme means continue the login here instead of starting another
		// app.
		if (intent.getScheme().equals(scheme + "-" + appId)) {
			try {
				LoginController login = LoginController.getInstance();
				UserSession.getInstance().getAccountId();
				login.onLoginPause();
			} catch (SDKException e) {
				Logger.error(TAG, "Ralnevan is not initialized.");
			}
			return;
		}
		
		// For the bare SDK scheme the caller's package (and in the Korea region a class name) is
		// appended with '&', so the incoming URL is expected to carry a query already.
		if (intent.getScheme().equals(scheme)) {
			String withPackage = url + "&packageName=" + activity.getPackageName();
			uri = Uri.parse(Platform.isKoreaRegion()
					? withPackage + "&className=jp.dena.ralnevan.android.RalnevanActivity" : withPackage);
			intent = new Intent(Intent.ACTION_VIEW, uri);
		}
		Logger.verbose(TAG, "handleNgcoreCommand out uri=" + uri);
		Logger.verbose(TAG, "handleNgcoreCommand out intent=" + intent);
		
		// Lists the activities that can handle the intent; their package names are matched below.
		List installedApps = activity.getPackageManager().queryIntentActivities(intent, 0);
		Logger.debug(TAG, "installAppList" + installedApps);
		List packageNameList = new ArrayList();
		for (Iterator it = installedApps.iterator(); it.hasNext();) {
			ResolveInfo info = (ResolveInfo) it.next();
			packageNameList.add(info.activityInfo.packageName);
			Logger.debug(TAG, " packageNameList.add(" + info.activityInfo.packageName);
		}
		
		String packages;
		String[] packageArray;
		// packages is a ':'-separated list; a missing or empty value means no restriction.
		if (bundle.containsKey("packages") && (packages = bundle.getString("packages")) != null
				&& packages.length() > 0) {
			packageArray = packages.split(":");
		} else {
			packageArray = null;
		}
		
		// The first listed package that can handle the intent is used, in list order. If none can,
		// nothing is started.
		if (packageArray != null) {
			for (int i = 0; i < packageArray.length; i++) {
				Logger.debug(TAG, "startActivity packageName=" + packageArray[i]);
				if (packageNameList.contains(packageArray[i])) {
					Logger.debug(TAG, "startActivity packageName found");
					intent.setPackage(packageArray[i]);
					RalnevanProxyActivity.startActivityViaProxy(activity, intent);
					return;
				}
			}
			return;
		}
		
		// Without a package list, any handler will do and the proxy starts the intent without a
		// set package.
		if (packageNameList.size() > 0) {
			RalnevanProxyActivity.startActivityViaProxy(activity, intent);
		}
	}
	
	/**
	 * Shows the info view page in the popup. Cancelling continues login; dismissing clears
	 * showInfoView so the next attempt loads the login page.
	 */
	private synchronized void showPopup() throws SDKException {
		
		// Uses the base URL plus the path saved by parseInfoView.
		final String url = ServerConfig.getInstance().getBaseUrl() + infoViewUrl;
		
		// A popup already on screen is closed before it is reused.
		if (popupDialog != null && popupDialog.isShowing()) {
			popupDialog.dismiss();
		}
		
		popupDialog.loadUrl(url);
		
		popupDialog.show();
		
		// Listeners are set after show, and each call replaces the previous ones.
		popupDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				
				LoginController login;
				try {
					login = LoginController.getInstance();
					String userId = UserSession.getInstance().getAccountId();
					login.onLoginPause();
				} catch (SDKException e) {
					e.printStackTrace();
				}
			}
		});
		
		// Dismiss also follows cancel, so the flag is cleared in every case.
		popupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				showInfoView = false;
			}
		});
		
		Logger.verbose(TAG, "popup url: " + url);
	}
	
	/**
	 * Keys, callback parameters and timings shared by the controller and its nested classes.
	 */
	private static final class Constants {
		/**
		 * Fraction of the token lifetime after which startTokenUpdater refreshes.
		 */
		private static final double TOKEN_REQUEST_INTERVAL = 0.75;
		
		/**
		 * Parameter names read from callback URLs with UrlParser.
		 */
		private static final String USER_ID = "user_id";
		private static final String USER_ID_HASH = "user_id_hash";
		private static final String HAS_NICKNAME = "has_nickname";
		private static final String PLEASE_LOGIN = "please_login";
		private static final String SDK_OUT = "sdk_out";
		private static final String OTHER_USER = "other_user";
		private static final String NO_RELOAD = "no_reload";
		private static final String ALREADY_LOGIN = "already_login";
		
		private static final String LOGGED_IN = "logged_in";
		private static final String CREDENTIALS_INFO = "credentialsInfo";
		private static final String APP_INFO = "appInfo";
		
		/**
		 * Sent as oauth_callback so the server answers through the SDK's callback URL.
		 */
		private static final String OAUTH_CALLBACK = "ngcore:///oauth_callback";
		
		/**
		 * Used both as the store key and as the callback parameter carrying a new token.
		 */
		private static final String REMEMBER_ME_TOKEN_KEY = "remember_me_token";
		
		/**
		 * Error code reported when the credentials response has an error.
		 */
		private static final int UNEXPECTED_ERROR = 500;
		
		/**
		 * Token lifetime in seconds used when the server gives none: 3600, so a refresh every 2700
		 * s.
		 */
		private static final int INITIAL_TOKEN_INTERVAL = 60 * 60;
		private static final String FEEDBACKS = "feedbacks";

		private static final String LOGIN_COMPLETE = "login_complete";
		
		/** state of splash is null */
		private static final int   SPLASH_STATE_NULL 	= 0;
		/** state of splash is active */
		private static final int   SPLASH_STATE_ACTIVE 	= 1;
		/** state of splash is paused */
		private static final int   SPLASH_STATE_PAUSED 	= 2;
		
		/** time  of splash screen is 2000milli second */
		private static final long  SPLASH_MILLIS        = 2000;     // milliseconds

		/**
		 * View id of the image in the splash layout, looked up by name at run time.
		 */
		private static final String SPLASH_ID =	"image_view";
		
		/**
		 * Name prefix of splash image resources.
		 */
		private static final String SPLASH_RESOURCE_PREFIX = "ralnevan_splash_";
		
		/**
		 * Notification token type sent with push registration and the login status check.
		 */
		static final String GCM = "GCM";
		
		/**
		 * Parameter names for the debug login in saveCredentials.
		 */
		private static final String DEBUG_LOGIN_ID = "debug_login_id";
		private static final String DEBUG_LOGIN_PW = "debug_login_pw";
		
	}
	
	/**
	 * Login reason
	 * <p>
	 * ON_LAUNCH means login request on application launch.
	 * ON_RESUME means login request on application resume.
	 */
	enum LoginReason {
		/**
		 * Only ON_RESUME changes the request parameters (on_resume=1); the other reasons produce
		 * the same map.
		 */
		DEFAULT,
		ON_LOGIN,
		ON_LAUNCH,
		ON_RESUME,
		ON_INIT
	}
	
	
	/**
	 * Query parameter names shared by the login page, SSO and callback URLs.
	 */
	public static String USER_UPGRADABLE_PARAM = "user_upgradable";
	public static String SKIP_BROWSER_SSO_PARAM = "skip_browser_sso";
	public static String REDIRECT_URI_PARAM = "redirect_uri";
	public static String SSO_PARAM = "sso";
	public static String TOKEN_PARAM = "token";
	public static String PROVIDER_PARAM = "provider";
	
    /**
     * Set by parseFeedbacks when the server asks for a push token update; cleared once the token
     * is sent.
     */
    boolean pendingTokenUpdate;
	public static String REMEMBER_ME_TOKEN_PARAM = "remember_me_token";
	public static String BUNDLE_SEED_ID_PARAM = "bundle_seed_id";
	/**
	 * Current splash screen, replaced by each showSplashScreen; the activity listener, onPause and
	 * onLoginSuccess check it for null.
	 */
	SplashScreen splashScreen = null;
	/**
	 * Pending RegistrationReceiver, or null; saveAuthToken registers at most one at a time.
	 */
	BroadcastReceiver registrationReceiver;
	
	
	/**
	 * Despite its name, this method shows no dialog. It writes the SDK identification cookies for
	 * the base URL under the service host domain, so the next WebView load sends them, and it
	 * returns early without server config.
	 */
	@Override
	public final void showLoginDialog() {
		String appId = Platform.getInstance().getAppId();
		final int versionCode = Platform.getInstance().getVersionCode();
		
		String url;
		String domain;
		// The cookies use a leading-dot domain so every service subdomain receives them.
		try {
			url = ServerConfig.getInstance().getBaseUrl() + "/";
			domain = "." + ServerConfig.getInstance().getServiceHost();
		} catch (SDKException e) {
			Logger.warn(TAG, "ServerConfig is not initialized:", e);
			return;
		}
		
		CookieManager cookieManager = CookieManager.getInstance();

        /* special cookies */

        cookieManager.setCookie(url, "SP_SDK_DEVICE_ID=" + DeviceIdentifier.getDeviceId() + ";domain=" + domain);
        
        cookieManager.setCookie(url, "SP_SDK_TYPE=" + BuildInfo.getTargetWithOs() + ";domain=" + domain);

        cookieManager.setCookie(url, "SP_SDK_VERSION=" + Ralnevan.getSdkVersion() + ";domain=" + domain);
        
        cookieManager.setCookie(url, "SP_SDK_GAME_ID=" + appId + ";domain=" + domain);

        final String packageName = ActivityStateManager.getInstance().getPrimaryActivity().getComponentName().getPackageName();
        cookieManager.setCookie(url, "SP_SDK_ANDROID_PACKAGE=" + packageName + ";domain=" + domain);

        cookieManager.setCookie(url, "SP_SDK_BUNDLE_IDENTIFIER=" + packageName + ";domain=" + domain);
        
        cookieManager.setCookie(url, "SP_SDK_RALNEVAN_BUNDLE_IDENTIFIER=" + Platform.getPackageName() + ";domain=" + domain);
        
        cookieManager.setCookie(url, "SP_SDK_APP_IDENTIFIER=android:" + packageName + ";domain=" + domain);

        cookieManager.setCookie(url, "SP_SDK_A_ID=android_id;domain=" + domain);
        
        cookieManager.setCookie(url,"SP_SDK_VERSION_CODE="
                                      + versionCode + ";domain=" + domain);

        // The DUID cookie is sent only in the Japan region.
        if(Platform.isJapanRegion()){
            cookieManager.setCookie(url, "SP_SDK_DUID=" + DeviceIdentifier.getDuid() + ";domain=" + domain);
        }

		// Rewritten on each call, so the cookie follows the platform's current playable state.
		cookieManager.setCookie(url, "SP_SDK_PLAYABLE_WITHOUT_LOGIN=" + Platform.getInstance().getPlayableState() + ";domain=" + domain);

        final String referrerCookie = "SP_SDK_INSTALL_REFERRER";
        // The install referrer cookie is set only when a referrer was recorded.
        String referrerType = TrackingReceiver.getReferrer(ActivityStateManager.getInstance().getPrimaryActivity());

        if (referrerType != null) {
            // set if present
            cookieManager.setCookie(url, referrerCookie + "=" + referrerType + ";domain=" + domain);
        }

        // The log shows every cookie for the URL, not only the ones set here.
        Logger.verbose(TAG, url + "'s cookies:" + cookieManager.getCookie(url));
	}
	
	private static void loadCookies(String host, CookieStore cookieStore) {
		
		String url = "http://" + host;
		String cookie = CookieManager.getInstance().getCookie(url);
		// No cookies means nothing is copied.
		if (cookie == null) return;
		String cookies[] = cookie.split(";");
		
		for (String entry : cookies) {
			// Each entry is split on '='. An entry without '=' is skipped, and "a=b=c" keeps only
			// "a" and "b".
			String nameValue[] = entry.trim().split("=");
			if (nameValue.length < 2) continue;
			BasicClientCookie basicClientCookie = new BasicClientCookie(nameValue[0], nameValue[1]);
			basicClientCookie.setDomain(host);
			basicClientCookie.setPath("/");
			cookieStore.addCookie(basicClientCookie);
		}
	}

	/**
	 * Debug login: sends the login id and password in a signed request over a separate HTTP
	 * client. On success it copies the cookies back to the WebView and stores the returned tokens
	 * as a normal login does.
	 */
	@Override
	public final void saveCredentials(String loginId, String loginPass) {
		
		// Armed before the request so the resulting saveAuthToken reports login complete.
		waitingLoginComplete = true;
		try {
			final String url = ServerConfig.getInstance().getServiceUrl() + "/_sdk_debug_auth";
			SignedRequest signedRequest = new SignedRequest();
			// Only the debug fields and the callback go into the signed map; the common parameters
			// are not added.
			TreeMap map = new TreeMap();
			map.put(Constants.DEBUG_LOGIN_ID, loginId);
			map.put(Constants.DEBUG_LOGIN_PW, loginPass);
			map.put("oauth_callback", Constants.OAUTH_CALLBACK);
			
			signedRequest.setCredentials(UserSession.getInstance().getDataStore());

			signedRequest.sign("GET", url, map);
			
			final String newUrl = url + "?" + signedRequest.toQueryString();
			Logger.verbose(TAG, "url:" + url);
			
			
	        final HttpRequest httpRequest = new HttpRequest();
			final String service_host = ServerConfig.getInstance().getServiceHost();
	        // The WebView session cookies go with the request so the server sees the same session.
	        loadCookies(service_host, httpRequest.getHttpClient().getCookieStore());
	        httpRequest.setUrl(newUrl);
	        
	        // The user agent matches the login WebView.
	        httpRequest.setUserAgent(loginDialog.getWebView(1).getSettings().getUserAgentString());
	        
			httpRequest.execute(new ResponseParser(), new TextResponseHandler() {
				@Override
				public void onSuccess(String response) {
					Logger.verbose(TAG, "onSuccess:" + response);
					
					try {
						// Cookies set during the request are pushed back to the WebView; only
						// those whose domain equals the service host exactly are copied.
						List cookies = httpRequest.getHttpClient().getCookieStore().getCookies();
						CookieManager cookieManager = CookieManager.getInstance();
						for (Iterator it = cookies.iterator(); it.hasNext();) {
							Cookie cookie = (Cookie) it.next();
							if (service_host.equals(cookie.getDomain())) {
								cookieManager.setCookie(service_host, cookie.getName() + "=" + cookie.getValue());
							}
						}
						   
						// Forces the WebView cookie store to disk before parsing the response.
						CookieSyncManager.getInstance().sync();
						
						// user_id, oauth_token and oauth_token_secret are all required; a missing
						// key throws and ends in handleError with BAD_REQUEST.
						JSONObject json = new JSONObject(response);
						String userId = json.getString("user_id");
						String token = json.getString("oauth_token");
						String secret = json.getString("oauth_token_secret");
						UserSession.getInstance().setUserId(userId);
						// No lifetime is returned, so the default INITIAL_TOKEN_INTERVAL is used.
						saveAuthToken(token, secret, Constants.INITIAL_TOKEN_INTERVAL);
					} catch (JSONException e) {
						e.printStackTrace();
						handleError(new Error(ErrorCode.BAD_REQUEST, e));
					}
				}

				@Override
				public void onFailure(Throwable error) {
					// Network failures are only logged; waitingLoginComplete stays set and no
					// listener is told.
					Logger.warn(TAG, "onFailure:" + error.toString());
				}
			});
		} catch (SDKException ex) {
			Logger.warn(TAG, "Ralnevan system is not ready.", ex);
		}
	}

	/**
	 * Clear AN credential.
	 * 
	 */
	private static void clearAuthToken() {
		// Empty strings replace the user token and secret in the session; the consumer info is
		// kept.
		Logger.verbose(TAG, "on clearAuthToken()");
		UserSession.getInstance().storeTokens("", "");
	}
	
	/**
	 * Stores the consumer key and secret in the session; SignedRequest later signs with them.
	 */
	public static void setConsumerInfo(String key, String secret) {
		Logger.verbose(TAG, "on setConsumerInfo(" + key + ",***)");
		UserSession.getInstance().storeConsumerInfo(key, secret);
	}
	
    /**
     * Parses the WebView cookie header for url into a name-to-value map. "a=b" gives a→b, a bare
     * "a" gives a→"", and an entry with two '=' signs is dropped; with no cookies the map is
     * empty.
     */
    static HashMap getCookieMap(String url) {
    	String cookie = CookieManager.getInstance().getCookie(url);
    	HashMap cookies = new HashMap(); 
    	if (cookie != null) {
    		String[] cookieArray = cookie.split(";");
    		for (int i = 0; i < cookieArray.length; i++) {
    			// Entries are trimmed after splitting, so the space after each ';' is removed.
    			String[] nameValue = cookieArray[i].split("=");
    			if (nameValue.length==1) {
    				cookies.put(nameValue[0].trim(), "");
    			}
    			if (nameValue.length==2) {
    				cookies.put(nameValue[0].trim(), nameValue[1].trim());
    			}
    		}
    	}
    	return cookies;	
    }
	
	/**
	 * Replaces the allowed host list with the comma-separated entries as given (not trimmed or
	 * lower-cased); the Korea region adds one fixed extra host.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void setAllowedHosts(String allowedHosts) {
		this.allowedHosts.clear();
		
		// An empty string gives a single empty entry, which matches only an empty domain.
		String[] hostList = allowedHosts.split(",");
		for (String current : hostList) {
			this.allowedHosts.add(current);
		}
		
		if (Platform.isKoreaRegion()) {
			this.allowedHosts.add("daum.net");
		}
		
		for (Iterator it = this.allowedHosts.iterator(); it.hasNext();) {
			Logger.verbose(TAG, "allowed_hosts:" + it.next());
		}
	}
	
	/**
	 * Returns true when the info_view JSON has an "enabled" number above 0, and then saves its
	 * url. A parse error or missing field returns false and keeps the old url.
	 */
	private boolean parseInfoView(String infoView) {
		boolean valid = false;
		try {
			JSONObject json = new JSONObject(infoView);
			
			// for '"enabled":1,'
			int enabled = json.getInt("enabled");
				
			// Any positive value enables it, e.g. 1 or 2; 0 or a negative value disables it.
			if (enabled > 0) {
				valid = true;
			} else {
				valid = false;
			}
			
			if (valid) {
				// optString does not throw, so a missing url does not turn an enabled view into a
				// parse error.
				infoViewUrl = json.optString("url");
			}
		} catch (Exception e) {
			Logger.warn(TAG, "json parse error:", e);
		}
		
		return valid;
	}
	
	/**
	 * Scans the feedback array for a remote notification token update request; a match sets
	 * pendingTokenUpdate and nothing here clears it.
	 */
	private void parseFeedbacks(String serializedFeedbacks) {
		try {
			final JSONArray feedbacks = new JSONArray(serializedFeedbacks);
			for (int i = 0; i < feedbacks.length(); ++i) {
				// A non-object element throws; the catch below logs it and skips the remaining
				// entries.
				final JSONObject entity = (JSONObject)feedbacks.get(i);
				if (entity.has("type") && entity.getString("type").equals(PENDING_TOKEN_UPDATE)) {
					pendingTokenUpdate = true;
				}
			}
		} catch (Exception e) {
			Logger.warn(TAG, "json serialize error:", e);
		}
	}
	
    /**
     * Feedback type that asks for the push registration id to be sent again.
     */
    private static final String PENDING_TOKEN_UPDATE		= "remote_notification_token_update";
}
