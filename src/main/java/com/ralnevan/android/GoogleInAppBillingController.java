/*
 * Sends Google in-app billing receipts to the server's currency purchase API and tracks whether
 * billing can be used. Billing results arrive in onPurchaseStateChanged, which first fires any
 * waiting per-product callbacks and then queues the receipt. The queue is drained one record at a
 * time by PurchaseTask instances, each of which decides from the server's answer whether to drop
 * the head record and start the next one. Lifecycle events reach the controller through
 * BillingLifecycleCallback, which binds the billing service and starts the support check that
 * requestPurchase relies on. Receipts are also kept in SharedPreferences so resendOrphanedReceipts
 * can queue them again until the server settles them.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import com.ralnevan.android.Ralnevan.MarketCode;
import com.ralnevan.android.iab.BillingConnection;
import com.ralnevan.android.iab.BillingRegistry;
import com.ralnevan.android.iab.RalnevanBillingService;
import com.ralnevan.android.iab.PurchaseDataParser;
import com.ralnevan.android.iab.PurchaseDataParser.PurchaseData;
import com.ralnevan.android.jp.JpBalanceManager;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service.OnDialogComplete;
import com.ralnevan.android.utils.LocalText;
import com.ralnevan.android.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all billing state (the queue, the taskRunning flag, the checked and billingSupported
 * flags, and the purchase callbacks) in one instance reached through the static instance field.
 */
public final class GoogleInAppBillingController implements ActivityInitializer {
	private GoogleInAppBillingController() {}

	private static GoogleInAppBillingController instance = null;

	/**
	 * Each call builds a fresh controller and replaces the static instance, so getInstance returns
	 * whichever instance was created last.
	 */
	public static GoogleInAppBillingController createInstance() {
		instance = new GoogleInAppBillingController();
		return instance;
	}

	/**
	 * Created with the controller itself, and added as a listener by initialize so that activity
	 * changes call back into register.
	 */
	BillingLifecycleCallback lifecycleCallback = new BillingLifecycleCallback(this);
	BillingConnection billingConnection;
	RalnevanBillingService billingService;

	private Activity activity;
	private boolean registered;

	/**
	 * Rebinds billing to a newly fronted activity. It passes the handler built in initialize to
	 * the new BillingConnection, and it unbinds any earlier service before binding a new one so
	 * that one service instance stays in use. checkBillingSupport runs before activity and
	 * registered are set, and it resets the checked flags.
	 */
	private void register(Activity activity) {
		Logger.debug(logTag, "GoogleInAppBillingController.register()");

		// Asking again for the same activity keeps the existing connection and service untouched.
		if (this.activity == activity) {
			Logger.warn(logTag, "[Skip]Already registered:" + activity);
			// already registered.
			return;
		}

		this.billingConnection = new BillingConnection(activity, handler);
		BillingRegistry.register(this.billingConnection);

		if (this.billingService != null) {
			this.billingService.unbind();
		}
		this.billingService = new RalnevanBillingService();
		this.billingService.bind(activity);

		checkBillingSupport();

		this.activity = activity;
		this.registered = true;
	}

	/**
	 * Returns null before createInstance has run; the IllegalStateException is passed only so the
	 * log shows the caller's stack.
	 */
	public static GoogleInAppBillingController getInstance() {
		if (instance == null) {
			Logger.info(logTag, "GoogleInAppBillingController's instance is not created yet.", new IllegalStateException());
		}
		return instance;
	}
	public static boolean isCreated() {
		return instance != null;
	}
	
	/**
	 * Name of the private preferences file; each key is a receipt's signedData and its value is
	 * the matching signature.
	 */
	static String orphanedDataPrefs = "RalnevanNativeSdkOrphanedData";

	/**
	 * Saves a receipt so it survives until the server settles it. A pair that is already stored is
	 * not written again, while the same signedData with a different signature overwrites the
	 * stored value after a warning. commit writes synchronously, and a false result is only
	 * logged.
	 */
	public static void storeOrphanedData(String signedData, String signature, Context sdkClient) {
		// store signedData, signature in persisted key-value store with local-storage.
		SharedPreferences prefs = sdkClient.getSharedPreferences(orphanedDataPrefs, Context.MODE_PRIVATE);
		String sig = prefs.getString(signedData, null);
		if (sig != null) {
			// already exist data, check unmatch or match.
			if (sig.equals(signature)) {
				Logger.debug(logTag, "Same key-value is already stored:" + signedData);
				return; // already stored.
			}
			Logger.warn(logTag, "Same key is found but value is unmatched:" + signedData + " : " + signature);
		}
		SharedPreferences.Editor editor = prefs.edit();
		Logger.debug(logTag, "Writing orphanedData:" + signedData + ":" + signature);
		editor.putString(signedData, signature);
		if (!editor.commit()) {
			Logger.error(logTag, "Writing orphanedData failed:" + signedData + ":" + signature);
		}
	}

	/**
	 * Forwards lifecycle events to the controller and remembers the activity last brought to the
	 * front, which onActivityDestroyed compares against.
	 */
	public static final class BillingLifecycleCallback implements ActivityListener {
		final GoogleInAppBillingController controller;
		Activity activity;

		public BillingLifecycleCallback(GoogleInAppBillingController controller) {
			this.controller = controller;
			this.activity = null;
		}

		/**
		 * Unregisters the connection and unbinds the service whichever activity is current.
		 */
		@Override
		public void onAppDestroyed() {
			Logger.info(logTag, "Unregistering Google IAB services.");
			BillingRegistry.unregister(controller.billingConnection);
			controller.billingService.unbind();
		}

		@Override
		public void onActivityResumed(Activity activity) {
			// NOP.
		}

		/**
		 * register skips its work when it is given the activity that is already registered, so
		 * repeated front changes to one activity leave the binding in place.
		 */
		@Override
		public void onFrontChanged(Activity activity) {
			Logger.info(logTag, "Re-registering Google IAB services. " + this + " : " + controller);
			controller.register(activity);
			this.activity = activity;
		}

		@Override
		public void onActivityPaused(Activity activity) {
			// NOP.
		}

		/**
		 * Only the destruction of the activity last brought to the front tears down billing; other
		 * activities closing leave it bound.
		 */
		@Override
		public void onActivityDestroyed(Activity activity) {
			if (this.activity == activity) {
				Logger.info(logTag, "Unregistering Google IAB services.");
				BillingRegistry.unregister(controller.billingConnection);
				controller.billingService.unbind();
			}
		}

		/**
		 * Returns the state manager's primary activity rather than the stored one, and only logs a
		 * warning when the two differ; every preferences and notification call in this class goes
		 * through here.
		 */
		public Activity getActivity() {
			Activity activeActivity = ActivityStateManager.getInstance().getPrimaryActivity();
			if (activeActivity != this.activity) {
				Logger.warn(logTag, "The current activity is ambiguous...");
			}
			return activeActivity;
		}
	};

	/**
	 * Sends one queued record to the server. doInBackground returns the response body, or null for
	 * any transport or HTTP failure, and onPostExecute on the UI thread turns that into queue and
	 * preference updates.
	 */
	public static final class PurchaseTask extends AsyncTask<PurchaseRecord, Integer, String> {
		private ProgressDialog progressDialog;

		final GoogleInAppBillingController controller;

		public PurchaseTask(GoogleInAppBillingController controller) {
			this.controller = controller;
		}

		/**
		 * Set in doInBackground and read afterwards by onPostExecute and its helpers, so each task
		 * instance serves exactly one record.
		 */
		private PurchaseRecord currentTask = null;

		@Override
		protected String doInBackground(PurchaseRecord... params) {
			// Only the first record is used; startNextPurchase always passes the queue head alone.
			currentTask = params[0];
			Logger.debug(logTag, "purchase data:" + currentTask.signedData);
			String httpRequestBody = buildRequestBody(currentTask);
			Logger.debug(logTag, "Http request body is " + httpRequestBody);
			HttpResponse response = null;
			try {
				response = postRequest(httpRequestBody);

				// A null response also covers postRequest returning null when ServerConfig cannot
				// supply the URL. Any non-200 status is logged with its headers and reported as
				// null, which leaves the record at the head of the queue.
				if (response == null
						|| response.getStatusLine().getStatusCode() != 200 /* HTTP OK */) {
					StringBuffer headers = new StringBuffer();
					if (response != null) {
						for (Header header: response.getAllHeaders()) {
							headers.append(header.getName() + ":" + header.getValue() + "\n");
						}
					}
					Logger.error(logTag, "sendPurchseRequest network error:\n"
							+ (response != null ? response.getStatusLine() : null) + "\n" + headers);
					return null; // notifying network error...
				}
				Logger.debug(logTag, "sendPurchseRequest networking is ok.");

				// A failure while reading the body falls through to the final return null, so it
				// is handled as a network error.
				try {
					String responseBody = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
					Logger.debug(logTag, "Http response is " + responseBody);
					return responseBody;
				} catch (Exception e) {
					Logger.warn(logTag, "internal error", e);
				}
			} catch (ClientProtocolException e) {
				Logger.warn(logTag, "doSendRequest error", e);
				return null;
			} catch (IOException e) {
				Logger.warn(logTag, "doSendRequest error", e);
				return null;
			}
			return null;
		}

		/**
		 * Builds the API payload, for example
		 * {"method":"google_checkout","app_id":...,"user_id":...,"signed_data":...,"signature":...}.
		 * If a put fails, the JSON built so far is still returned.
		 */
		private static String buildRequestBody(PurchaseRecord record) {
			Platform platform = Platform.getInstance();
		    String appId = platform.getAppId();
	        String userId = UserSession.getInstance().getAccountId();
			JSONObject json = new JSONObject();
			try {
				json.put("method", "google_checkout");
				json.put("app_id", appId);
				json.put("user_id", userId);
				json.put("signed_data", record.signedData);
				json.put("signature", record.signature);
			} catch (JSONException e) {
				Logger.warn(logTag, "json serialize error:", e);
			}
			return json.toString();
		}

		/**
		 * Builds a new client for each request with http on 80 and https on 443. The request line
		 * carries only the path /_api_currency_purchase, while scheme, host and port come from the
		 * configured IAB API URL through the HttpHost passed to execute; any path in that URL is
		 * not used.
		 */
		private static HttpResponse postRequest(String httpRequestBody) throws ClientProtocolException, IOException {
			// Register HTTP and HTTPS
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http",
					PlainSocketFactory.getSocketFactory(), 80));
			SSLSocketFactory sslSocketFactory = SSLSocketFactory
					.getSocketFactory();
			registry.register(new Scheme("https", sslSocketFactory, 443));

			HttpParams params = new BasicHttpParams();

			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			// build destination URL
			Uri.Builder uriBuilder = new Uri.Builder();
			uriBuilder.path("/_api_currency_purchase");
			// client
			ClientConnectionManager manager = new ThreadSafeClientConnManager(
					params, registry);
			DefaultHttpClient httpclient = new DefaultHttpClient(manager, params);
			// request
			final HttpPost req = new HttpPost(uriBuilder.build().toString());
			req.setHeader("Content-Type", "application/json");
			final String url;
			try {
				url = ServerConfig.getInstance().getIabApiUrl();
				Logger.debug(logTag, "IAB API URL is " + url);
			} catch (SDKException e) {
				Logger.warn(logTag, "SDK is not initialize yet", e);
				return null;
			}
			Uri uri = Uri.parse(url);
			// Uri.getPort gives -1 when the URL names no port, and the registered scheme's default
			// port then applies.
			HttpHost targetHost = new HttpHost(uri.getHost(), uri.getPort(),
					uri.getScheme());
			// Add basic auth info
			addBasicAuth(targetHost, httpclient);

			req.setEntity(new StringEntity(httpRequestBody, HTTP.UTF_8));
			Logger.debug(logTag, "HTTP Post is " + req);

			return httpclient.execute(targetHost, req);
		}

		/**
		 * Sets the HTTP basic auth info if it exists
		 */
		private static void addBasicAuth(HttpHost targetHost,
				DefaultHttpClient httpclient) {
			// Searches the "basicAuth" array in the Ralnevan config and applies the first entry
			// whose host equals the target host name, scoped to that host, port and realm. A
			// missing array or field throws JSONException, which ends the search silently, so an
			// incomplete entry before the matching one prevents credentials from being set.
			JSONObject config = Ralnevan.getConfig();
			if (config == null) {
				return;
			}
			try {
				JSONArray basicAuthCandidates = config
						.getJSONArray("basicAuth");
				for (int i = 0; i < basicAuthCandidates.length(); i++) {
					JSONObject basicAuthCandidate = basicAuthCandidates
							.getJSONObject(i);
					Logger.verbose(logTag, "Auth Candidate:" + basicAuthCandidate.optString("host"));
					String host = basicAuthCandidate.getString("host");
					String realm = basicAuthCandidate.getString("realm");
					String id = basicAuthCandidate.getString("id");
					String password = basicAuthCandidate.getString("password");
					if (host.equals(targetHost.getHostName())) {
						httpclient
								.getCredentialsProvider()
								.setCredentials(
										new AuthScope(targetHost.getHostName(),
												targetHost.getPort(), realm),
										new UsernamePasswordCredentials(id,
												password));
						break;
					}
				}
			} catch (JSONException e) {
				// Ignore
			}
		}

		/**
		 * Nulls the field after dismissing, so a second call does nothing.
		 */
		private void dismissProgress() {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}

		/**
		 * Runs on the UI thread before the request and only clears a dialog that is still showing.
		 */
		@Override
		protected void onPreExecute() {
			final Activity activity = controller.lifecycleCallback.getActivity();
			Logger.info(logTag, "sending purchase data...");
			if (activity != null) {
				// progressとりあえずOFF
				dismissProgress();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			Logger.verbose(logTag, "PurchaseTask progress:" + values[0]);
		}

		/**
		 * Routes on the server's status. 0 and 200 both confirm the receipt with Google and clear
		 * its stored copy, but only 0 runs the balance refresh and the notification. 100 and
		 * unknown codes drop the record from the queue but keep the stored copy for a later
		 * resend. 103 drops and clears it.
		 */
		@Override
		protected void onPostExecute(String response) {
			dismissProgress();

			if (response == null) {
				handleNetworkError();
				return;
			}

			JSONObject json;
			try {
				json = new JSONObject(response);
			} catch (JSONException e) {
				// Unknown reason.
				Logger.error(logTag, "Http response is not right json:" + response);
				handleNetworkError();
				return;
			}

			// A missing status counts as 500, which the default branch handles as an error.
			int status = json.optInt("status", 500);
			switch (status) {
			case 0:
				Logger.info(logTag, "This purchase data was processed successfully.");
				handlePurchaseResult(true);
				// remove stored orphanedData
				clearOrphanedDataStore();
				break;
			case 100:
				Logger.error(logTag, "This purchase request was failed:" + currentTask.signedData);
				// In case of recoverable unknown error or network error, remain
				// stored data.
				handleError(status);
				break;
			case 200:
				Logger.info(logTag, "This purchase data was already processed.");
				handlePurchaseResult(false);
				// remove stored orphanedData
				clearOrphanedDataStore();
				break;
			case 103:
				Logger.error(logTag, "This purchase signature was invalid:" + currentTask.signedData);
				handleError(status);
				// In case of illegal signature, remove stored orphanedData
				// (always!).
				clearOrphanedDataStore();
				Logger.error(logTag, "Illegal data was removed.");
				break;
			default:
				Logger.error(logTag, "Unknown purchase api response:" + json.toString());
				handleError(status);
			}
		}

		/**
		 * Deletes this task's receipt from the orphan store; entries for other receipts are
		 * untouched.
		 */
		private void clearOrphanedDataStore() {
			SharedPreferences prefs = controller.lifecycleCallback.getActivity().getSharedPreferences(orphanedDataPrefs, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			Logger.debug(logTag, "Clearing orphanedData:" + currentTask.signedData);
			editor.remove(currentTask.signedData);
			if (!editor.commit()) {
				Logger.error(logTag, "Clearing orphanedData failed:" + currentTask.signedData);
			}
		}

		/**
		 * The failed record is removed and the queue moves on, so that record is not retried from
		 * the queue itself.
		 */
		private void handleError(int status) {
			Logger.error(logTag, "purchase error:" + status + ":" + currentTask.signedData);
			finishTask(true, true);
		}

		/**
		 * Keeps the record at the head and clears taskRunning, so the next enqueuePurchase starts
		 * a task that retries it before anything queued after it.
		 */
		private void handleNetworkError() {
			Logger.error(logTag, "network error:" + currentTask.signedData);
			finishTask(false, false);
		}

		/**
		 * poll removes the record this task ran, because startNextPurchase only peeks at the head.
		 * If the queue is empty after the removal, startNextPurchase starts nothing and
		 * taskRunning stays true; enqueuePurchase still starts a task because it also checks for
		 * an empty queue.
		 */
		private void finishTask(boolean remove, boolean executeNext) {
			if (remove) {
				controller.purchaseQueue.poll();
				Logger.info(logTag, "purchase task queue size is "
						+ controller.purchaseQueue.size());
				Logger.info(logTag, "remove completed task from queue.");
			} else {
				Logger.info(logTag, "remain uncompleted task to queue.");
			}
			if (executeNext) {
				controller.startNextPurchase();
				Logger.info(logTag, "kick next purchase task.");
			} else {
				controller.taskRunning = false;
				Logger.info(logTag, "don't kick next purchase task.");
			}
		}

		/**
		 * purchase is true only for status 0. The balance refresh and the notification happen only
		 * when at least one parsed entry is PURCHASED. Confirmation to Google and moving the queue
		 * on happen for both 0 and 200.
		 */
		private void handlePurchaseResult(boolean purchase) {
			Logger.info(logTag, "Purchase finished successfully.");

			if (purchase) {
				// まず、レシートの中身から有効な購入記録を取得する。
				ArrayList<PurchaseData> purchaseList = PurchaseDataParser.parse(currentTask.signedData);
				boolean purchased = false;
				if (purchaseList != null && !purchaseList.isEmpty()) {
					for (PurchaseData data: purchaseList) {
						switch (data.state) {
						case PURCHASED:
							Logger.debug(logTag, "The purchase is processed successfully.");
							purchased = true;
							break;
						case CANCELED:
							Logger.debug(logTag, "The purchase is canceled.");
							break;
						case REFUNDED:
							Logger.debug(logTag, "The purchase is refunded.");
							break;
						}
					}
				} else {
					Logger.warn(logTag, "But no purchase in the data.");
				}
				if (purchased) {
					// This Handler is created on the UI thread, where onPostExecute runs, so the
					// refresh the timer posts after 5000 ms runs there. Each purchase replaces the
					// stored handler and timer references.
					controller.retryHandler = new Handler();
					controller.retryTimer = new Timer(false/*non daemon*/);
					controller.retryTimer.schedule(new TimerTask() {
						 @Override
						 public void run() {
							 controller.retryHandler.post(new Runnable() {
								 public void run() {
									 // 残高を再読み出しする。
									 JpBalanceManager manager = JpBalanceManager.getInstance();
									 manager.refresh();
								 }
							 });
						 }
					 }, 5000);

					Activity activity = controller.lifecycleCallback.getActivity();

					// getIdentifier returns 0 when the app has no drawable named "icon", and a
					// system drawable is then used.
					int iconResId = activity.getResources()
							.getIdentifier("icon", "drawable", activity.getPackageName());
					if (iconResId == 0) {
						iconResId = android.R.drawable.btn_default;
					}
					NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
					final Notification notification
							  = new Notification(iconResId, LocalText.get("モバコインの購入が完了しました。"),
									System.currentTimeMillis());
					CharSequence applicationName = null;
					try {
						PackageManager pm = activity.getPackageManager();
						applicationName = pm.getApplicationLabel(
								pm.getApplicationInfo(activity.getPackageName(), 0));
					} catch (PackageManager.NameNotFoundException e) {
						Logger.info(logTag, "cannot fetch application label", e);
					}
					// The region-based name is used only when the label lookup threw; outside both
					// regions the title stays null.
					if (applicationName == null) {
						if (Platform.isJapanRegion()) {
							applicationName = "Ralnevan";
						} else if (Platform.isKoreaRegion()) {
							applicationName = "DaumRalnevan";
						}
					}

					PackageManager pm = activity.getPackageManager();
					// Android内部からアプリを起動するためのIntentを取得
					Intent intent = pm.getLaunchIntentForPackage(activity.getPackageName());
					// FLAG_AUTO_CANCEL removes the notification once it is tapped, and the tap
					// opens the app through its launch intent.
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					// Intentからアプリ起動するためのPendingIntentを生成
					final PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, intent, 0);  
					notification.setLatestEventInfo(activity.getApplicationContext(),
								applicationName,
								LocalText.get("モバコインの購入が完了しました。\nモバコイン残高はモバゲー通帳で確認できます。"),
								contentIntent);
					// 購入完了を意味する定数を指定する。
					notificationManager.notify(19820320, notification);		
				}
			}

			Logger.debug(logTag, "send PurchaseComplete to Google");
			String signedData = currentTask.signedData;
			// send Google Purchase Complete Message.
			sendConfirmNotifications(signedData);
			finishTask(true, true);
		}

		/**
		 * Collects the notification ids of the parsed purchases and asks RalnevanBillingService to
		 * confirm them through the CONFIRM_NOTIFICATION action and a "notification_id"
		 * string-array extra. Nothing is sent if no entry has an id.
		 */
		private void sendConfirmNotifications(String signedData) {
			Logger.debug(logTag, "sendConfirmNotifications:");
			ArrayList<PurchaseData> purchaseList = PurchaseDataParser.parse(signedData);
			if (purchaseList == null || purchaseList.isEmpty()) {
				Logger.warn(logTag, "But no purchase in the data.");
				return;
			}
			ArrayList<String> notificationIds = new ArrayList<String>();
			for (PurchaseData data: purchaseList) {
				if (data != null && data.notificationId != null) {
					notificationIds.add(data.notificationId);
					Logger.debug(logTag, "verified purchase:" + data.notificationId);
				}
			}
			if (notificationIds.isEmpty()) {
				Logger.warn(logTag, "no valid purchase in signedData:" + currentTask.signedData);
				return;
			}
			String[] ids = notificationIds.toArray(new String[notificationIds.size()]);
			Context context = controller.lifecycleCallback.getActivity().getApplicationContext();
			Intent intent = new Intent("com.ralnevan.android.iab.CONFIRM_NOTIFICATION");
			intent.setClass(context, RalnevanBillingService.class);
			intent.putExtra("notification_id", ids);
			context.startService(intent);
		}

		@Override
		protected void onCancelled() {
			Logger.verbose(logTag, "PurchaseTask cancelled.");
			dismissProgress();
		}
	}

	/**
	 * Wraps the pair in a record and starts processing when the queue was empty or no task is
	 * running. For example, with A running and B added, B waits for A's finishTask; after a
	 * network error on A, adding B restarts A first.
	 */
	final synchronized void enqueuePurchase(String signedData, String signature) {
		PurchaseRecord current = new PurchaseRecord(this);
		current.signedData = signedData;
		current.signature = signature;
		boolean wasEmpty = purchaseQueue.isEmpty();
		purchaseQueue.add(current);
		if (wasEmpty || !taskRunning) {
			// start task if the queue was empty or task was not still run.
			startNextPurchase();
		}
	}

	/**
	 * peek leaves the record queued until finishTask decides to remove it. A new task is built
	 * each time because an AsyncTask instance can run only once.
	 */
	final void startNextPurchase() {
		PurchaseRecord current = purchaseQueue.peek();
		if (current != null) {
			PurchaseTask task = new PurchaseTask(this);
			task.execute(current);
			taskRunning = true;
		}
	}

	/**
	 * One receipt pair; isValid requires both strings to be non-null and non-empty.
	 */
	public static final class PurchaseRecord {
		final GoogleInAppBillingController controller;
		public PurchaseRecord(GoogleInAppBillingController controller) {
			this.controller = controller;
			this.signedData = null;
			this.signature = null;
		}
		public String signedData;
		public String signature;
		public boolean isValid() {
			return (signedData != null && signature != null)
					&& (signedData.length() > 0 && signature.length() > 0);
		}
	}

	// signedData, signature.
	Queue<PurchaseRecord> purchaseQueue = new LinkedList<PurchaseRecord>();
	/**
	 * Set by startNextPurchase and cleared only by initialize or a network error.
	 */
	boolean taskRunning;
	static String logTag = "GoogleInAppBillingController";

	/**
	 * Set in handlePurchaseResult to run the delayed balance refresh.
	 */
	Handler retryHandler = null;
	Timer retryTimer = null;

	/**
	 * True only for the GOOGLE_ANDROID_MARKET and DAUM market codes; a NullPointerException while
	 * reading the code, such as an uninitialised Platform, gives false.
	 */
	public static boolean isGoogleMarket() {
		boolean googleMarket = true;
		try {
			MarketCode code = Platform.getInstance().getMarketCode();
			if (code == MarketCode.GOOGLE_ANDROID_MARKET || code == MarketCode.DAUM) {
				googleMarket = true;
			} else {
				googleMarket = false;
			}
			
		} catch (NullPointerException nullEx) {
			// NOP.
			googleMarket = false;
		}
		return googleMarket;
	}

	/**
	 * checked stays false until setBillingSupported answers, and billingSupported is meaningful
	 * only after that.
	 */
	private boolean billingSupported;
	private boolean checked;
	
	/**
	 * Falls back to the primary activity when no front-change event has registered one yet. It
	 * does nothing until Ralnevan is ready.
	 */
	private void ensureRegistered() {
		if (!this.registered) {
			if (!Ralnevan.isReady()) {
				// NPE予防
				Logger.info(logTag, "Ralnevan system is not ready.");
				return;
			}
			Logger.warn(logTag, "Some neccessary resources was not registered yet."
					+ "  Did you call Ralnevan.onResume()?");
			// Without a front-change event, billing binds to the state manager's primary activity.
			ActivityStateManager stateMan = ActivityStateManager.getInstance();
			if (stateMan != null) {
				Activity activity = stateMan.getPrimaryActivity();
				if (activity != null) {
					register(activity);
				} else {
					Logger.error(logTag, "No activity is registered in Ralnevan system.");
				}
			} else {
				Logger.error(logTag, "Ralnevan system is not ready.");
			}
		}
	}
	
	/**
	 * Clears both flags first so requestPurchase treats billing as pending until the service
	 * reports back. Outside the Google market no check starts, and checked stays false.
	 */
	private void checkBillingSupport() {
		this.checked = false;
		this.billingSupported = false;
		// google market in-app-service check.
		if (GoogleInAppBillingController.isGoogleMarket()) {
			if (!this.billingService.startBillingCheck()) {
				Logger.error(logTag, "Cannot start checkBillingSupported.");
			}
		}
	}

	/**
	 * Fires the waiting purchase callbacks before the server has answered, and then queues the
	 * receipt for the server.
	 */
	public final void onPurchaseStateChanged(String signedData, String signature) {
		Logger.debug(logTag, "purchaseStateChanged called back with data: " + signedData);
		if (!Ralnevan.isReady()) {
			Logger.info(logTag, "Ralnevan system is not ready.");
			return;
		}
		ensureRegistered();
		Logger.debug(logTag, "send onPurchaseComplete callback to listener.");
		notifyPurchaseComplete(signedData);
		enqueuePurchase(signedData, signature);
	}
	
	// コールバックの辞書. key=productKey, value=OnDialogComplete
	private Map completeCallbacks = new HashMap();
	
	/**
	 * Takes one of three paths. When billing is confirmed supported, the callback is stored under
	 * productKey, replacing any earlier one for that key, and the sku is sent with the JSON
	 * payload. When billing is confirmed unsupported, a dialog is shown. When the check is still
	 * pending, it is restarted and a try-later dialog is shown. If a dialog cannot be shown, the
	 * callback is dismissed at once.
	 */
	public final void requestPurchase(String productKey, String sku, String unitPrice, final OnDialogComplete complete) {
		// 未登録の場合は準備
		ensureRegistered();
		
		if (this.checked && this.billingSupported) {
			// サポートしてるのでそのまま実行
			String productJsonData = buildPurchaseJson(productKey, unitPrice);
			// 課金完了callback登録
			Logger.debug(logTag, "OnPurchaseComplete callback registering:" + productKey);
			completeCallbacks.put(productKey, complete);
			Logger.debug(logTag, "requestPurchase:" + productJsonData);
			this.billingService.requestPurchase(sku, productJsonData);
		} else if (this.checked) {
			// すでにチェック済
			// 未サポート
			String message = LocalText.get("この端末ではIn App Billing決済を利用できません。管理者にお問い合わせください。");
			String ok = LocalText.get("OK");
			// try ConfirmDialog
			try {
				ConfirmDialogController.getInstance().showConfirm("", message, ok,
						new ConfirmCallback() {
							public void onConfirm() {
								Logger.info(logTag, "confirmed:" + message);
								if (complete != null) {
									Logger.warn(logTag, "BillingService is not supported in this console.");
									complete.onDismiss();
								}
							}
				});
			} catch (SDKException e) {
				Logger.warn(logTag, "showing confirm dialog error:", e);
				if (complete != null) {
					complete.onDismiss();
				}
			}
		} else {
			// not activate checkBillingSupported
			// チェック中拒絶
			// try ConfirmDialog
			checkBillingSupport();
			// The support check was restarted just above, so pressing buy again after it finishes
			// can take the supported path.
			String message = LocalText.get("購入できませんでした。\n\nしばらくしてから\n再度購入ボタンを押して下さい。");
			String ok = LocalText.get("OK");
			try {
				ConfirmDialogController.getInstance().showConfirm("", message, ok,
						new ConfirmCallback() {
							public void onConfirm() {
								Logger.info(logTag, "confirmed:" + message);
								if (complete != null) {
									Logger.warn(logTag, "checkBillingSupported is running.");
									complete.onDismiss();
								}
							}
				});
			} catch (SDKException e) {
				Logger.warn(logTag, "showing confirm dialog error:", e);
				if (complete != null) {
					complete.onDismiss();
				}
			}
		}
	}
	
	/**
	 * For productKey "p1" and unitPrice "100" this gives {"key":"p1","unitPrice":"100"}; it
	 * becomes the developer payload of the billing request.
	 */
	private static String buildPurchaseJson(String productKey, String unitPrice) {
		JSONObject json = new JSONObject();
		try {
			json.put("key", productKey);
			json.put("unitPrice", unitPrice);
		} catch (JSONException e) {
			Logger.warn(logTag, "json serialize error:", e);
		}
		return json.toString();
	}

	/**
	 * Built in initialize and passed to each BillingConnection that register creates.
	 */
	private Handler handler;

	/**
	 * Stores the service's answer and marks the check finished; checkBillingSupport clears both
	 * flags again.
	 */
	public final void setBillingSupported(boolean supported) {
		this.billingSupported = supported;
		if (this.billingSupported) {
			Logger.info(logTag, "Google in-app billing is supported.");
		} else {
			Logger.warn(logTag, "Google in-app billing is not supported in this terminal.");
		}
		this.checked = true;
	}

	/**
	 * Fires and removes the callback stored for each purchase's productKey, so each callback runs
	 * at most once. Entries without an orderId, and keys with no stored callback (such as receipts
	 * that were not requested in this session), are skipped.
	 */
	private void notifyPurchaseComplete( String signedData) {
		Logger.debug(logTag, "notifyPurchaseCompletionToCallbackListener");
		ArrayList<PurchaseData> purchaseList = PurchaseDataParser.parse(signedData);
		if (purchaseList == null) {
			Logger.warn(logTag, "There is no purchase data.");
			return;
		}
		for (PurchaseData data: purchaseList) {
			if (data.orderId == null) {
				Logger.error(logTag, "There is no orderId:" + data.toString());
				continue;
			}
			// 完了通知
			Logger.debug(logTag, "complete:" + data.orderId);
			String productKey = data.productKey;
			if (completeCallbacks == null) {
				Logger.warn(logTag, "OnPurchaseComplete map is not initialized:" + productKey);
				continue; // NPE予防
			}
			OnDialogComplete complete = (OnDialogComplete)completeCallbacks.remove(productKey);
			if (complete == null) {
				Logger.info(logTag, "OnPurchaseComplete callback is not registered:" + productKey);
				continue;
			}
			Logger.debug(logTag, "Call OnPurchaseComplete callback:" + productKey);
			complete.onDismiss();
		}
	}

	/**
	 * Runs only on the Google market. It gathers every stored pair that passes isValid and, when
	 * at least one exists, asks the user before queueing them. Cancelling leaves the store
	 * unchanged, and entries stay stored until the server answers 0, 200 or 103.
	 */
	public final void resendOrphanedReceipts() {
		if (!GoogleInAppBillingController.isGoogleMarket()) {
			// NOP
			return;
		}
		ensureRegistered();

		// 購入済みのorphaned receipt(注文未処理の可能性)が存在するかを確認し...
		Logger.debug(logTag, "checking orphaned receipt.");
		SharedPreferences prefs = lifecycleCallback.getActivity().getSharedPreferences(orphanedDataPrefs, Context.MODE_PRIVATE);
		// key is signedData, value is signature.
		final ArrayList<PurchaseRecord> orphanedRecords = new ArrayList<PurchaseRecord>();
		for (String signedData: prefs.getAll().keySet()) {
			PurchaseRecord record = new PurchaseRecord(this);
			record.signedData = signedData;
			record.signature = prefs.getString(signedData, null);
			if (!record.isValid()) {
				// Blank pairs are logged at info level and other invalid pairs as errors; both are
				// left out of the resend list.
				if (record.signedData == null && record.signature == null) {
					Logger.info(logTag, "Stored orphanedData is blank");
				} else {
					Logger.error(logTag, "Stored orphanedData is broken:" + record);
				}
				continue;
			}
			orphanedRecords.add(record);
		}
		if (orphanedRecords.isEmpty()) {
			// NOP.
			// ダイアログも何もアクションを起こさず、手続きは終了。
			return;
		}
		// 取得できる場合、ここでダイアログを表示する。
		String title = LocalText.get("送信確認");
		String message = LocalText.get("処理が完了していない注文データがあります。いますぐデータを送信し、注文処理を完了させますか？");
		String okButton = LocalText.get("送信");
		String cancelButton = LocalText.get("キャンセル");
		ConfirmCancelCallback confirm = new ConfirmCancelCallback() {
			public void onConfirm() {
				Logger.info(logTag, "Resend orphaned receipt.");
				// 購入済みのorphaned receiptを再送する。
				if (orphanedRecords == null) {
					Logger.warn(logTag, "orphaned receipt list is empty.");
				}
				
				for(PurchaseRecord record: orphanedRecords) {
					if (record == null || !record.isValid()) {
						Logger.debug(logTag, "skip null/invalid orphaned data.");
						continue;
					}
					
					Logger.debug(logTag, "orphaned:" + record.signedData + ":" + record.signature);
					enqueuePurchase(record.signedData, record.signature);
				}
			}
			public void onCancel() {
				Logger.info(logTag, "Resending orphaned receipt is canceled.");
			}
		};
		try {
			// ダイアログを生成
			ConfirmDialogController.getInstance().showConfirmWithCancel(title, message, okButton, cancelButton, confirm);
		} catch (SDKException e) {
			Logger.warn(logTag, "show resending dialog failed.", e);
			// NOP
		}
		
	}

	/**
	 * Registration itself waits for the next front change, or for the ensureRegistered fallback on
	 * the first billing call.
	 */
	@Override
	public final void initialize(Activity activity) {
		Logger.debug(logTag, "GoogleInAppBillingController.initialize()");
		this.handler = new Handler();

		this.taskRunning = false;
		ActivityStateManager.getInstance().addListener(lifecycleCallback);
	}
}
