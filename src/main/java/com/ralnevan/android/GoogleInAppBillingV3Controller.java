/*
 * Drives an in-app purchase from start to finish as a process-wide singleton, using the device's
 * v3 billing service and a backend receipt endpoint. An ActivityListener registered by initialize
 * binds the billing service to whichever activity comes to the front, and the connection callback
 * stores the service stub and whether in-app billing is supported. startPurchase gets a buy intent
 * and starts GoogleInAppBillingV3Activity, and handlePurchaseResult takes that activity's result
 * and parses the receipt. launchCoinPurchase then runs a PurchaseTask that posts the receipt,
 * consumes the purchase and reports a code to the stored PurchaseListener through
 * onPurchaseFinished. A named sequence flag lets only one of the purchase, receipt-sending or
 * orphan-check flows run at a time, and each stage ends its sequence before the next one begins.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.ralnevan.android.activity.GoogleInAppBillingV3Activity;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.LocalText;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.Tracker;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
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
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All flows share this singleton's sequence flag, listener, order id and service stub, so an
 * overlapping call is rejected by beginSequence rather than queued.
 */
public class GoogleInAppBillingV3Controller implements ActivityInitializer {

    /**
     * Tracks which activity holds the billing-service binding and moves the binding as the front
     * activity changes, so the binding's Context belongs to an activity the state manager
     * reported.
     */
    public final static class ActivityListener extends ActivityListenerAdapter {

        final GoogleInAppBillingV3Controller controller;

        /**
         * Activity whose Context holds the current binding; null until the first onFrontChanged.
         */
        Activity activity = null;

        public ActivityListener(GoogleInAppBillingV3Controller controller) {
            this.controller = controller;
        }

        @Override
        public final void onActivityDestroyed(Activity that) {
            // Only the activity that holds the binding unbinds it; destroying any other activity
            // leaves the service connected.
            if (this.activity == that) {
                Logger.info(TAG, "Unregistering Google IAB services.");
                this.controller.unbindBillingService(that);
            }
        }

        @Override
        public final void onFrontChanged(Activity that) {
            Logger.info(TAG, "Re-registering Google IAB services. " + this + " : "
                    + controller);
            // Unbinding from the old activity before binding with the new one keeps a single
            // ServiceConnection registered; on a fresh controller serviceConnection is still null,
            // so this first unbind does nothing.
            controller.unbindBillingService(this.activity);
            controller.bindBillingService(that);
            this.activity = that;
        }

        @Override
        public final void onAppDestroyed() {
            Logger.info(TAG, "Unregistering Google IAB services.");
        }

        /**
         * Returns the manager's primary activity, which can differ from the bound one; the
         * mismatch is only logged, and callers use the result for package names and for starting
         * activities.
         */
        public final Activity getActivity() {
            Activity activity = ActivityStateManager.getInstance()
                    .getPrimaryActivity();
            if (activity != this.activity) {
                Logger.warn(TAG, "The current activity is ambiguous...");
            }
            return activity;
        }

    }

    /**
     * Receives the bind result: it stores the service stub on the controller and asks whether
     * "inapp" billing is supported at API version 3, which canStartPurchase later requires.
     */
    final static class BillingServiceConnection implements ServiceConnection {

        final Context context;

        final GoogleInAppBillingV3Controller controller;

        BillingServiceConnection(GoogleInAppBillingV3Controller controller,
                Context context) {
            this.controller = controller;
            this.context = context;
        }

        @Override
        public final void onServiceConnected(ComponentName name,
                IBinder service) {
            Logger.debug(TAG, "Billing service connected.");
            // Set before the support check, so the stub is in place even when the check fails;
            // onServiceDisconnected sets it back to null.
            this.controller.billingService = IInAppBillingService.Stub.asInterface(service);
            String packageName = context.getPackageName();
            try {
                int response = this.controller.billingService.isBillingSupported(IAB_API_VERSION, packageName,
                        "inapp");
                // Response 0 is the billing service's OK; any other value, such as 3, listed as
                // Billing Unavailable in describeResponse, marks the device unsupported.
                if (response == 0) {
                    this.controller.billingSupported = true;
                    Logger.info(TAG, "Google in-app billing(v3) is supported.");
                } else {
                    this.controller.billingSupported = false;
                    Logger.warn(TAG,
                            "Google in-app billing(v3) is not supported in this terminal.");
                }
            } catch (RemoteException e) {
                // A RemoteException leaves billingSupported at its previous value, which is false
                // on a fresh controller.
                Logger.error(TAG, "Cannot start checkBillingSupported.");
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Logger.debug(TAG, "Billing service disconnected.");
            // billingSupported keeps its last value after a disconnect; only the stub is cleared.
            this.controller.billingService = null;
        }

    }

    /**
     * Callback for a purchase outcome, chosen in onPurchaseFinished: onSuccess for codes -1 and 0,
     * onNoAction for -2, -3 and -4, nothing for 1, and onFailure for every other code.
     */
    public static interface PurchaseListener {

        public void onSuccess();

        public void onNoAction(int code);

        public void onFailure(int code, String errorMessage);

    }

    /**
     * Carries a billing or helper error code and text in public fields; catch sites pass e.code
     * and e.message to describeResponse and onPurchaseFinished.
     */
    public static final class PurchaseException extends Exception {

        final GoogleInAppBillingV3Controller controller;

        public int code;
        public String message;

        public PurchaseException(GoogleInAppBillingV3Controller controller,
                int code, String message) {
            this.controller = controller;
            this.code = code;
            this.message = message;
        }

    }

    /**
     * Outcome of sending a receipt, with codes from the same space as describeResponse: -1 means
     * sent and consumed and 0 means sent but not consumed, -3 and -2 mean the same for a receipt
     * the server had already processed, and -1008 to -1013 are network or server errors.
     */
    public static final class PurchaseResult {

        public int code;
        public String message;

        public static final PurchaseResult create(int code, String message) {
            PurchaseResult result = new PurchaseResult();
            result.code = code;
            result.message = message;
            return result;
        }

    }

    /**
     * Receipt fields read from the billing service's signed JSON, kept next to the exact signed
     * text and signature that are forwarded to the server.
     */
    public static final class PurchaseData {
        public String productId;
        public int purchaseState;
        public String orderId;
        public long purchaseTime;
        public String developerPayload;
        public String purchaseToken;
        public String packageName;

        /**
         * original signed data
         */
        public String signedData = null;
        /**
         * original signature
         */
        public String signature = null;

        /**
         * Returns null when either input is null, or when the JSON lacks any of the seven fields,
         * because getString, getLong and getInt throw JSONException on a missing key; for example,
         * a receipt without developerPayload yields null.
         */
        public static final PurchaseData parse(String signedData,
                String signature) {
            PurchaseData data = null;
            if (signedData == null || signature == null) {
                Logger.warn(TAG, "Invalid receipt data found.");
            } else {
                try {
                    data = new PurchaseData();
                    data.signedData = signedData;
                    data.signature = signature;
                    JSONObject json = new JSONObject(data.signedData);
                    data.orderId = json.getString("orderId");
                    data.packageName = json.getString("packageName");
                    data.productId = json.getString("productId");
                    data.purchaseTime = json.getLong("purchaseTime");
                    data.purchaseState = json.getInt("purchaseState");
                    data.developerPayload = json.getString("developerPayload");
                    data.purchaseToken = json.getString("purchaseToken");
                } catch (JSONException e) {
                    Logger.warn(TAG, "Invalid receipt data found.", e);
                    Logger.error(
                            TAG,
                            "SignedData :"
                                    + (signedData == null ? "null" : signedData));
                    Logger.error(
                            TAG,
                            "Signature  :"
                                    + (signature == null ? "null" : signature));
                    data = null;
                } catch (Throwable e) {
                    Logger.warn(TAG, "Unknown error.", e);
                }
            }
            return data;
        }

    }

    /**
     * Sends one receipt to the server off the UI thread and handles the result on the UI thread,
     * keeping a non-cancelable spinner up meanwhile; launchCoinPurchase creates a new task for
     * each send because an AsyncTask can execute only once.
     */
    public static final class PurchaseTask extends AsyncTask<PurchaseData, Integer, PurchaseResult> {

        final GoogleInAppBillingV3Controller controller;

        private ProgressDialog progressDialog;

        private Activity activity;

        /**
         * Kept so that a retry after a network failure can relaunch the same receipt.
         */
        PurchaseData purchaseData;

        public PurchaseTask(GoogleInAppBillingV3Controller controller) {
            this.controller = controller;
        }

        /**
         * Runs on the UI thread before doInBackground, so the spinner is shown before the network
         * call starts.
         */
        @Override
        protected final void onPreExecute() {
            Logger.debug(TAG, "sending purchase data...");
            Tracker.track(this.controller.orderId, "06:sendIABReceipt");
            this.showProgressDialog();
        }

        @Override
        protected final PurchaseResult doInBackground(PurchaseData... params) {
            return this.sendReceipt(params);
        }

        @Override
        protected final void onPostExecute(final PurchaseResult result) {
            this.dismissProgressDialog();

            // The coin-purchase sequence is ended before any dialog or callback, so that a retry's
            // launchCoinPurchase can begin a new sequence instead of being rejected with -1011.
            this.controller.endSequence(COIN_PURCHASE);

            // Only -1008, a network or unreadable-response failure, offers a retry. Server
            // rejections such as -1009 or -1010, and all success codes, go straight to
            // reportPurchaseFailure, and onPurchaseFinished sorts them into success, no-action or
            // failure.
            if (result.code == -1008) {
                Tracker.track(this.controller.orderId, "08:invokeIABSendReceiptRetry");
                ConfirmCancelCallback callback = new ConfirmCancelCallback() {

                    @Override
                    public final void onConfirm() {
                        Logger.debug(TAG, "re-launching coin purchase flow.");
                        Tracker.track(controller.orderId, "08-1:invokeIABSendReceiptRetryGo");
                        // Re-sends the stored receipt through a new PurchaseTask and a new
                        // sequence.
                        controller.launchCoinPurchase(PurchaseTask.this.purchaseData);
                    }

                    @Override
                    public final void onCancel() {
                        // Declining the retry shows a second notice and reports the original -1008
                        // result once that notice is confirmed.
                        Tracker.track(controller.orderId, "08-2:invokeIABSendReceiptRetryUserCanceled");

                        String title = localizeText("ネットワークエラー");
                        String message = localizeText("購入データが送信\nできませんでした。\n\n再送するため、\nネットワーク接続を確認して\n再度購入ボタンを押して下さい。");
                        ConfirmCallback callback = new ConfirmCallback() {

                            @Override
                            public final void onConfirm() {
                                controller.reportPurchaseFailure(result.code, result.message);
                            }

                        };
                        try {
                            ConfirmDialogController.getInstance().showConfirm(title, message, localizeText("OK"), callback);
                        } catch (SDKException e) {
                            Logger.info(TAG, "could not show retry-confirmation-dialog.", e);
                            // When the notice cannot be shown, the failure is reported at once so
                            // the listener still gets a callback.
                            controller.reportPurchaseFailure(result.code, result.message);
                        }
                    }

                };

                String title = localizeText("ネットワークエラー");
                String message = localizeText("購入データが送信\nできませんでした。\n\nネットワーク接続を確認して\n再試行してください。");
                String ok = localizeText("再試行");
                String cancel = localizeText("キャンセル");
                try {
                    ConfirmDialogController.getInstance().showConfirmWithCancel(title, message, ok, cancel, callback);
                } catch (SDKException e) {
                    Logger.info(TAG, "could not show retry-confirmation-dialog.", e);
                    // Same fallback as above: without the retry dialog the -1008 result is
                    // reported directly.
                    this.controller.reportPurchaseFailure(result.code, result.message);
                }
            } else {
                this.controller.reportPurchaseFailure(result.code, result.message);
            }
        }

        /**
         * Progress values are used only for logging. Each update re-creates the spinner when the
         * current activity is no longer the one that owns it, for example after the user switches
         * activities while the receipt is being sent.
         */
        @Override
        protected final void onProgressUpdate(Integer... values) {
            Logger.verbose(TAG, "PurchaseTask progress:" + values[0]);
            if (ActivityStateManager.getInstance().getCurrentActivity() != this.activity) {
                this.showProgressDialog();
            }
        }

        /**
         * Runs on the worker thread and turns every outcome into a PurchaseResult instead of
         * throwing. Transport errors, a null or non-200 response and an unreadable or non-JSON
         * body all become -1008, and the body's status field decides every other code.
         */
        private final PurchaseResult sendReceipt(PurchaseData[] data) {
            PurchaseData purchaseData = data[0];
            this.purchaseData = purchaseData;
            publishProgress(0);
            String postData = buildRequestBody(purchaseData);

            Logger.debug(TAG, "Http request body is " + postData);
            publishProgress(10);

            HttpResponse response = null;
            try {
                Tracker.track(this.controller.orderId, "06-1:sendIABReceipt", purchaseData.signedData);
                // postReceipt returns null when the server address is not configured yet, and the
                // check below turns that into -1008.
                response = postReceipt(postData);
                Tracker.track(this.controller.orderId, "06-2:sendIABReceiptDone");
                publishProgress(50);
            } catch (ClientProtocolException e) {
                Logger.warn(TAG, "doSendRequest error", e);
                Tracker.track(this.controller.orderId, "06-3:sendIABReceiptFailed");
                return PurchaseResult.create(-1008,
                        "Network error on doSendRequest()");
            } catch (IOException e) {
                Logger.warn(TAG, "doSendRequest error", e);
                Tracker.track(this.controller.orderId, "06-4:sendIABReceiptFailed");
                return PurchaseResult.create(-1008,
                        "Network error on doSendRequest()");
            }

            PurchaseResult result = null;
            if (response == null || response.getStatusLine().getStatusCode() != 200) {
                // No response when the IAB API URL could not be read.
                if (response == null) {
                    Tracker.track(this.controller.orderId, "06-5:sendIABReceiptFailed");
                    return PurchaseResult.create(-1008,
                            "Bad response on sendPurchaseRequest()");
                }
                // Collects every response header for the error log, so a non-200 reply can be
                // diagnosed from its status line and headers.
                StringBuffer headers = new StringBuffer();
                for (Header header : response.getAllHeaders()) {
                    headers.append(header.getName() + ":"
                            + header.getValue() + "\n");
                }
                Logger.error(TAG, "sendPurchseRequest network error:\n"
                        + response.getStatusLine() + "\n" + headers);
                Tracker.track(this.controller.orderId, "06-5:sendIABReceiptFailed", response.getStatusLine().getReasonPhrase());
                result = PurchaseResult.create(-1008,
                        "Bad response on sendPurchaseRequest()");
            } else {
                Logger.debug(TAG, "sendPurchseRequest networking is ok.");
                HttpEntity entity = response.getEntity();
                String httpResponse = null;
                try {
                    httpResponse = EntityUtils.toString(entity,
                            "UTF-8");
                } catch (Exception e) {
                    Logger.warn(TAG, "internal error", e);
                    Tracker.track(this.controller.orderId, "06-6:sendIABReceiptFailed");
                    return PurchaseResult.create(-1008,
                            "Unexpected response was found.");
                }
                Logger.debug(TAG, "Http response is " + httpResponse);

                publishProgress(60);

                JSONObject httpResponseJson = null;
                try {
                    httpResponseJson = new JSONObject(httpResponse);
                } catch (JSONException e1) {
                    Logger.error(TAG, "Http response is not right json:" + httpResponse);
                    Tracker.track(this.controller.orderId, "06-7:sendIABReceiptFailed");
                    return PurchaseResult.create(-1008, "Response json error");
                }
                // A body without a status field counts as 500 and falls to the default branch,
                // giving -1013.
                int status = httpResponseJson.optInt(PURCHASE_STATUS, 500);
                switch (status) {
                // Status 0 means the server accepted a new receipt. The purchase is then consumed
                // so the item can be bought again, and whether consuming works decides between -1
                // and 0.
                case 0:
                    Logger.info(TAG, "This purchase data was processed successfully.");
                    Tracker.track(this.controller.orderId, "06-8:sendIABReceiptSuccess");
                    // The non-daemon timer is stored on the controller so UiThreadTask can clear
                    // it; it is scheduled before consuming, so it fires five seconds later
                    // whichever result follows.
                    this.controller.timer = new Timer(false);
                    TimerTask task = new UiThreadTask(this.controller);
                    this.controller.timer.schedule(task, 5000);
                    publishProgress(70);

                    if (this.consumePurchase(purchaseData)) {
                        Tracker.track(this.controller.orderId, "06-9:sendIABReceiptSuccessConsumedSuccessfully", String.valueOf(status));
                        result = PurchaseResult.create(-1,
                                "Complete success.");
                    } else {
                        Tracker.track(this.controller.orderId, "06-10:sendIABReceiptSuccessConsummingFailed", String.valueOf(status));
                        result = PurchaseResult.create(0, "Success.");
                    }
                    publishProgress(90);
                    break;
                // Status 200 means the server had already processed this receipt; the purchase is
                // still consumed, giving -3 when that works and -2 when it does not.
                case 200:
                    Logger.info(TAG,
                            "This purchase data was already processed.");
                    Tracker.track(this.controller.orderId, "06-13:sendIABReceiptAlreadyProcessed", String.valueOf(status));
                    publishProgress(70);

                    if (this.consumePurchase(purchaseData)) {
                        Tracker.track(this.controller.orderId, "06-14:sendIABReceiptAlreadyProcessedConsumedSuccessfully", String.valueOf(status));
                        result = PurchaseResult.create(-3,
                                "Complete success(Already processed).");
                    } else {
                        Tracker.track(this.controller.orderId, "06-15:sendIABReceiptAlreadyProcessedConsummingFailed", String.valueOf(status));
                        result = PurchaseResult.create(-2,
                                "Success(Already processed).");
                    }
                    publishProgress(90);
                    break;
                // Status 100 maps to -1009 and status 103, a rejected signature, maps to -1010;
                // neither attempts to consume the purchase.
                case 100:
                    Logger.error(TAG, "This purchase request was failed("
                            + status + "):" + purchaseData.signedData);
                    Tracker.track(this.controller.orderId, "06-11:sendIABReceiptFailed", String.valueOf(status));
                    result = PurchaseResult.create(-1009,
                            "Internal server error");
                    break;
                case 103:
                    Logger.error(TAG,
                            "This purchase signature was invalid("
                                    + status + "):" + purchaseData.signedData);
                    Tracker.track(this.controller.orderId, "06-12:sendIABReceiptFailed", String.valueOf(status));
                    result = PurchaseResult.create(-1010,
                            "Signature error");
                    break;
                // Any other status, including the 500 default for a missing field, maps to -1013.
                default:
                    Logger.error(TAG, "Unknown purchase api response("
                            + status + "):" + httpResponseJson.toString());
                    Tracker.track(this.controller.orderId, "06-16:sendIABReceiptFailed", String.valueOf(status));
                    result = PurchaseResult.create(-1013,
                            "Signature error");
                    break;
                }
            }

            return result;
        }

        /**
         * Asks the billing service to consume the purchase token with API version 3, the same
         * value as IAB_API_VERSION. The loop body runs once, for i equal to 0. A non-zero response
         * or a RemoteException becomes a PurchaseException that is caught and logged right away,
         * so the method returns true only when the service answers 0.
         */
        private final boolean consumePurchase(final PurchaseData data) {
            for (int i = 0; i <= 0; i++) {
                String key = "";
                try {
                    key = data.productId + "(" + data.purchaseToken + ")";
                    try {
                        Logger.debug(TAG, "Consuming " + key);
                        Tracker.track(this.controller.orderId, "07:invokeIABConsuming", data.purchaseToken);
                        String token = data.purchaseToken;
                        // The package name comes from the listener's primary activity, not from
                        // the activity that shows the spinner.
                        Activity activity = this.controller.activityListener.getActivity();
                        String packageName = activity.getPackageName();
                        int response = this.controller.billingService.consumePurchase(3, packageName, token);
                        if (response != 0) {
                            Logger.error(TAG, "Error consuming " + key + ". "
                                    + describeResponse(response));
                            Tracker.track(this.controller.orderId, "07-2:invokeIABConsumingFailed");
                            throw new PurchaseException(this.controller, response,
                                    "Error consuming " + key);
                        } else {
                            Logger.debug(TAG, "Successfully consumed " + key);
                            Tracker.track(this.controller.orderId, "07-1:invokeIABConsumingSuccess");
                            return true;
                        }
                    } catch (RemoteException e) {
                        Logger.warn(TAG, "Remote error on consuming " + key, e);
                        Tracker.track(this.controller.orderId, "07-3:invokeIABConsumingFailed", e.getMessage());
                        throw new PurchaseException(this.controller, -1001,
                                "Remote exception while consuming.");
                    }
                } catch (PurchaseException e) {
                    Logger.warn(TAG, i + ": " + e.message, e);
                }
            }
            return false;
        }

        /**
         * Builds the request JSON with method, app_id, user_id, signed_data and signature, passing
         * the receipt text and signature through unchanged so the server can check them and answer
         * 103 on a mismatch. A JSONException is only logged, and whatever object was built so far
         * is still sent.
         */
        private final static String buildRequestBody(PurchaseData data) {

            String appId = Platform.getInstance().getAppId();
            String userId = UserSession.getInstance().getAccountId();

            JSONObject postData = new JSONObject();
            try {
                postData.put(METHOD, PURCHASE_API);
                postData.put(APP_ID, appId);
                postData.put(USER_ID, userId);
                postData.put(SIGNED_DATA, data.signedData);
                postData.put(SIGNATURE, data.signature);
            } catch (JSONException e) {
                Logger.warn(TAG, "json serialize error:", e);
            }

            return postData.toString();
        }

        /**
         * Posts the JSON to a fixed path on the host named by the server configuration. The
         * request line carries only the path, while the scheme, host and port come from the
         * configured IAB API URL through the HttpHost passed to execute. A new client and
         * connection manager are built on every call, and IOException from the transport
         * propagates to sendReceipt.
         */
        private static final HttpResponse postReceipt(String postData) throws IOException {

            SchemeRegistry supportedSchemes = new SchemeRegistry();
            supportedSchemes.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            supportedSchemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            BasicHttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            Uri.Builder builder = new Uri.Builder();
            builder.path("/_api_currency_purchase");
            ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(
                    params, supportedSchemes);
            DefaultHttpClient client = new DefaultHttpClient(connectionManager, params);

            HttpPost request = new HttpPost(builder.build().toString());
            request.setHeader("Content-Type", "application/json");

            String rootUrl = null;
            try {
                rootUrl = ServerConfig.getInstance().getIabApiUrl();
            } catch (SDKException e) {
                Logger.warn(TAG, "SDK is not initialize yet", e);
                // Returning null here, instead of throwing, lets sendReceipt report a missing
                // configuration as -1008 like any other network failure.
                return null;
            }
            Logger.debug(TAG, "IAB API URL is " + rootUrl);
            Uri uri = Uri.parse(rootUrl);
            // Uri.getPort gives -1 when the URL has no port, and HttpHost then uses the scheme's
            // default, 80 or 443 as registered above.
            HttpHost targetHost = new HttpHost(uri.getHost(), uri.getPort(),
                    uri.getScheme());

            // Credentials are set before execute so the client can answer a basic-auth challenge
            // from that host.
            addBasicAuth(targetHost, client);

            // JSON serialize
            request.setEntity(new StringEntity(postData, "UTF-8"));
            Logger.debug(TAG, "HTTP Post is " + request);

            return client.execute(targetHost, request);
        }

        /**
         * Reads the configuration's basicAuth array, whose objects hold host, realm, id and
         * password. The first entry whose host equals the target host name sets credentials scoped
         * to that host, port and realm. A missing array or a missing field in any entry ends the
         * scan through the empty catch, and the request then goes out without credentials unless
         * an earlier entry matched.
         */
        private static final void addBasicAuth(HttpHost targetHost,
                DefaultHttpClient client) {
            JSONObject config = Ralnevan.getConfig();
            if (config != null) {
                try {
                    JSONArray auths = config
                            .getJSONArray(BASIC_AUTH_CANDIDATES);
                    for (int i = 0; i < auths.length(); i++) {
                        JSONObject auth = auths.getJSONObject(i);
                        Logger.verbose(TAG, "Auth Candidate:" + auth.optString(BASIC_AUTH_HOST));
                        String host = auth.getString(BASIC_AUTH_HOST);
                        String realm = auth.getString(BASIC_AUTH_REALM);
                        String id = auth.getString(BASIC_AUTH_ID);
                        String password = auth.getString(BASIC_AUTH_PASSWORD);
                        if (host.equals(targetHost.getHostName())) {

                            AuthScope authScope = new AuthScope(targetHost
                                    .getHostName(), targetHost.getPort(), realm);
                            UsernamePasswordCredentials creds = new UsernamePasswordCredentials(
                                    id, password);
                            client.getCredentialsProvider().setCredentials(
                                    authScope, creds);
                            break;
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }

        /**
         * Replaces any existing spinner with one on the current activity. When there is no current
         * activity, no dialog is shown and activity stays null, so a later progress update shows
         * the spinner once a current activity exists.
         */
        private void showProgressDialog() {
            this.dismissProgressDialog();
            Activity activity = ActivityStateManager.getInstance()
                    .getCurrentActivity();
            if (null != activity) {
                this.activity = activity;
                this.progressDialog = new ProgressDialog(activity);
                this.progressDialog
                        .setProgressStyle(ProgressDialog.STYLE_SPINNER);
                this.progressDialog
                        .setMessage(localizeText("購入データを\n送信中です..."));
                this.progressDialog.setCancelable(false);
                this.progressDialog.show();
            }
        }

        /**
         * Clears the owning activity together with the dialog, so activity is non-null exactly
         * while a spinner is up.
         */
        private void dismissProgressDialog() {
            if (null != this.progressDialog) {
                this.progressDialog.dismiss();
                this.progressDialog = null;
                this.activity = null;
            }
        }

    }

    /**
     * Completes the running purchase sequence on the UI thread.
     */
    static final class UiThreadTask extends TimerTask {

        final GoogleInAppBillingV3Controller controller;

        UiThreadTask(GoogleInAppBillingV3Controller controller) {
            this.controller = controller;
        }

        /**
         * Runs on the Timer's thread, so it switches to the UI thread through the current activity
         * before touching the listener and the sequence state. If onPurchaseFinished has already
         * run, purchaseListener is null and only the timer field and the sequence are reset.
         */
        @Override
        public final void run() {
            Activity activity = ActivityStateManager.getInstance().getCurrentActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    controller.timer = null;
                    Tracker.track(controller.orderId, "09:IABFinished", "0, Final Timer(UI)");
                    if (controller.purchaseListener != null) {
                        controller.purchaseListener.onSuccess();
                        controller.purchaseListener = null;
                    }
                    if (controller.sequenceRunning) {
                        Logger.warn(TAG, "Force exit from "
                                + controller.sequenceName + " sequence.");
                    }
                    controller.endSequence(null);
                }
            });
        }

    }

    /**
     * Dialog callback for the orphaned-receipt notice; confirming resends the held receipt through
     * launchCoinPurchase.
     */
    static final class ResendConfirmCallback implements ConfirmCallback {

        final GoogleInAppBillingV3Controller controller;
        final PurchaseData data;

        ResendConfirmCallback(GoogleInAppBillingV3Controller controller, PurchaseData data) {
            this.controller = controller;
            this.data = data;
        }

        @Override
        public final void onConfirm() {
            Logger.info(TAG, "Resend orphaned receipt.");
            this.controller.launchCoinPurchase(this.data);
        }
    }

    /**
     * Log tag shared by the controller and all its nested classes.
     */
    static String TAG = "GoogleInAppBillingV3Controller";

    /**
     * Keys of the receipt request body and of the status field in its JSON reply.
     */
    private static final String PURCHASE_STATUS = "status";
    private static final String SIGNED_DATA = "signed_data";
    private static final String USER_ID = "user_id";
    private static final String SIGNATURE = "signature";
    private static final String METHOD = "method";
    private static final String APP_ID = "app_id";
    private static final String PURCHASE_API = "google_checkout_v3";
    /**
     * Keys of the configuration's basic-auth candidate entries, read by addBasicAuth.
     */
    private static final String BASIC_AUTH_CANDIDATES = "basicAuth";
    private static final String BASIC_AUTH_HOST = "host";
    private static final String BASIC_AUTH_REALM = "realm";
    private static final String BASIC_AUTH_ID = "id";
    private static final String BASIC_AUTH_PASSWORD = "password";

    /**
     * Sequence names passed to beginSequence and endSequence; endSequence compares them only to
     * log a mismatch.
     */
    private static final String COIN_PURCHASE = "Coin Purchase";
    private static final String IAB_PURCHASE = "IAB Purchase";
    private static final String GET_PURCHASES = "Get Purchases";

    private static final int IAB_API_VERSION = 3;

    /**
     * Extra keys of the billing service's buy-intent bundle and of the purchase activity's result.
     */
    private static final String IAB_BUY_INTENT = "BUY_INTENT";
    private static final String IAB_RESPONSE_CODE = "RESPONSE_CODE";
    private static final String IAB_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String IAB_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    /**
     * Keys of a getPurchases page; the data and signature lists are parallel, and a non-empty
     * continuation token asks for the next page.
     */
    private static final String IAB_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String IAB_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String IAB_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String IAB_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    /**
     * Helper error code that describeResponse lists as "Bad response received".
     */
    private static final int IAB_ERROR_BAD_RESPONSE = -1002;

    /**
     * IAB_INITIALIZED is the billing service's OK response, 0; IAB_RESULT_OK is this class's -1
     * for a fully completed purchase.
     */
    private static final int IAB_INITIALIZED = 0;
    private static final int IAB_RESULT_OK = -1;

    /**
     * Set by createInstance; null until then.
     */
    private static GoogleInAppBillingV3Controller instance = null;

    /**
     * Set to true in the constructor and written nowhere else in this class; isBillingSupported
     * returns it.
     */
    private boolean enabled;
    /**
     * Guard shared by all flows: true between beginSequence and endSequence, with sequenceName
     * naming the flow that holds it.
     */
    private boolean sequenceRunning;
    private String sequenceName;

    /**
     * Created when the server accepts a new receipt; UiThreadTask sets it back to null when it
     * fires.
     */
    Timer timer;

    ActivityListener activityListener;

    ServiceConnection serviceConnection;

    /**
     * Written only by BillingServiceConnection; false until the service connects and reports
     * support.
     */
    boolean billingSupported;

    /**
     * Key under which Tracker groups events: the caller's order id in startPurchase, or an empty
     * string in checkOrphanedReceipts.
     */
    String orderId;

    /**
     * Service stub used by every billing call; null before binding completes and after a
     * disconnect.
     */
    IInAppBillingService billingService;

    /**
     * Listener of the flow in progress; onPurchaseFinished calls it and then clears it.
     */
    private PurchaseListener purchaseListener;

    /**
     * Reads RESPONSE_CODE from a billing Bundle. A missing code counts as 0 (OK), an Integer is
     * returned as it is and a Long is narrowed to int. Any other type throws RuntimeException,
     * which is not a PurchaseException and so is not caught by the callers' catch blocks.
     */
    private static final int getResponseCode(Bundle response) {
        Object code = response.get(IAB_RESPONSE_CODE);
        if (code == null) {
            Logger.debug(TAG, "Bundle with null response code, assuming OK (known issue)");
            return IAB_INITIALIZED;
        } else {
            if (code instanceof Integer) {
                return ((Integer) code).intValue();
            } else if (code instanceof Long) {
                return (int) ((Long) code).longValue();
            } else {
                Logger.error(TAG, "Unexpected type for bundle response code.");
                Logger.error(TAG, code.getClass().getName());

                throw new RuntimeException(
                        "Unexpected type for bundle response code: "
                                + code.getClass().getName());
            }
        }
    }

    /**
     * Binds through an intent with an explicit package, which Android requires for service binding
     * from API 21 on. A new connection replaces the field even if an old one is still registered,
     * and only a log line reports that case.
     */
    private void bindBillingService(Context context) {
        Logger.debug(TAG, "GoogleInAppBillingV3Controller.bindBillingService()");
        if (this.serviceConnection != null) {
            Logger.error(TAG, "Billing serviceConnection instance is still alive!");
        }
        this.serviceConnection = new BillingServiceConnection(this, context);
        Intent serviceIntent = new Intent(
                "com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        context.bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds only when a connection exists and then drops the reference, so a repeated call does
     * nothing.
     */
    private void unbindBillingService(Context context) {
        if (this.serviceConnection != null) {
            context.unbindService(this.serviceConnection);
            this.serviceConnection = null;
        }
    }

    /**
     * Ends whatever sequence is running; expectedName only affects logging, and a mismatch is
     * warned about but the sequence is cleared anyway. Passing null is the forced exit used by
     * onPurchaseFinished and UiThreadTask.
     */
    void endSequence(String expectedName) {
        if (expectedName == null) {
            Logger.debug(TAG, "Exit from any sequence.");
        } else {
            Logger.debug(TAG, "Exit from " + expectedName + ".");
            if (!expectedName.equals(this.sequenceName)) {
                Logger.warn(TAG, "In unexpected operation.  Expected:"
                        + expectedName + ", Now:" + this.sequenceName);
            }
        }
        this.sequenceName = "null";
        this.sequenceRunning = false;
    }

    /**
     * Begins the coin-purchase sequence and starts a PurchaseTask for the receipt. If another
     * sequence is running, beginSequence throws -1011, which onPurchaseFinished passes to the
     * stored listener's onFailure.
     */
    private void launchCoinPurchase(PurchaseData data) {
        Logger.debug(TAG, "launching MobaCoin purchase flow: "
                + data.signedData + " : " + data.signature);
        Tracker.track(this.orderId, "05:invokeIABSendReceipt");

        try {
            this.beginSequence(COIN_PURCHASE);
            PurchaseTask task = new PurchaseTask(this);
            task.execute(data);
        } catch (PurchaseException e) {
            Logger.warn(TAG, e.message + "\nDesc: "
                    + describeResponse(e.code), e);
            this.onPurchaseFinished(e.code, e.message, null);
        }
    }

    /**
     * Asks the billing service for a buy intent for the SKU with the JSON payload, then puts the
     * returned BUY_INTENT parcelable and the order id into an intent for
     * GoogleInAppBillingV3Activity. A RemoteException becomes -1001, and a non-zero response
     * becomes a PurchaseException carrying that code; for example, 7 means the item is already
     * owned.
     */
    private Intent createBuyIntent(String sku, String payload)
            throws PurchaseException {

        Bundle buyIntentBundle = null;

        /* run mbga purchase flow */
        try {
            Activity activity = this.activityListener.getActivity();
            String packageName = activity.getPackageName();
            buyIntentBundle = this.billingService.getBuyIntent(IAB_API_VERSION,
                    packageName, sku, "inapp", payload);
        } catch (RemoteException e) {
            Logger.warn(TAG, "RemoteException while launching purchase flow", e);
            throw new PurchaseException(this, -1001,
                    "Remote exception while starting purchase flow");
        }

        int response = getResponseCode(buyIntentBundle);
        if (response != 0) {
            Logger.error(TAG, "Unable to buy item, Error response: "
                    + describeResponse(response));
            throw new PurchaseException(this, response, "Unable to buy item");
        }

        Activity activity = this.activityListener.getActivity();
        Intent intent = new Intent(activity.getApplicationContext(),
                GoogleInAppBillingV3Activity.class);
        intent.putExtra(IAB_BUY_INTENT, (Parcelable) buyIntentBundle.getParcelable(IAB_BUY_INTENT));
        intent.putExtra("mbgaOrderId", this.orderId);

        Logger.debug(TAG, "Launching buy activity for " + sku + ".");
        return intent;
    }

    /**
     * Maps a code to text using two tables. Codes above -1000 index the billing table: 7 gives
     * index 11, "7:Item Already Owned". Codes of -1000 and below index the helper table by -1000
     * minus the code: -1002 gives index 2, "-1002:Bad response received". A code outside either
     * table gets its number with an Unknown suffix: 9 gives index 13, past the 13 entries, so the
     * result is "9:Unknown".
     */
    private static final String describeResponse(int response) {
        // Billing responses are indexed by code + 4, helper errors by -1000 - code.
        String[] responses = ("-4:OK, Item not owend/" +
                "-3:OK, Purchase already processed/" +
                "-2:OK, Purchase already processed and consumed successfully/" +
                "-1:Complete Success/" +
                "0:OK/" +
                "1:Unknown/" +
                "2:User Canceled/" +
                "3:Billing Unavailable/" +
                "4:Item unavailable/" +
                "5:Developer Error/" +
                "6:Error/" +
                "7:Item Already Owned/" +
                "8:Item not owned").split("/");

        String[] iab_errors = ("0:OK/" +
                "-1001:Remote exception during initialization/" +
                "-1002:Bad response received/" +
                "-1003:Purchase signature verification failed/" +
                "-1004:Send intent failed/" +
                "-1005:User cancelled/" + "-1006:Unknown purchase response/" +
                "-1007:Missing token/" + "-1008:Bad response received from Ralnevan server/" +
                "-1009:Some server error in Ralnevan server/" +
                "-1010:Failed signature validation in Ralnevan server/" +
                "-1011:Cannot start sequence because another sequence is running/" +
                "-1012:Google in-app billing V3 is not supported in this device/" +
                "-1013:Unknown error in Ralnevan server/" +
                "-1014:Unknown error").split("/");

        String message = null;
        if (response <= -1000) {
            int index = (-1000 - response);
            if (index >= 0 && index < iab_errors.length) {
                message = iab_errors[index];
            } else {
                message = String.valueOf(response) + ":Unknown IAB Helper Error";
            }
        } else {
            int index = response + 4;
            if (index >= 0 && index < responses.length) {
                message = responses[index];
            } else {
                message = String.valueOf(response) + ":Unknown";
            }
        }
        return message;
    }

    /**
     * Builds the developer payload sent with the buy intent: a JSON object whose key is the order
     * id and whose unitPrice is the second argument, startPurchase's orderKey. For example, ("A1",
     * "100") gives {"key":"A1","unitPrice":"100"}, in either key order.
     */
    private static final String buildPurchaseJson(String orderId, String price) {
        JSONObject json = new JSONObject();
        try {
            json.put("key", orderId);
            json.put("unitPrice", price);
        } catch (JSONException e) {
            Logger.warn(TAG, "json serialize error:", e);
        }
        return json.toString();
    }

    /**
     * Falls back to the given text when LocalText throws IllegalStateException, so dialogs always
     * get a string.
     */
    static final String localizeText(String text) {
        try {
            return LocalText.localize(text);
        } catch (IllegalStateException e) {
            return text;
        }
    }

    /**
     * Replaces any existing instance; the old instance's listener registration and binding are not
     * touched here.
     */
    public static GoogleInAppBillingV3Controller createInstance() {
        instance = new GoogleInAppBillingV3Controller();
        return instance;
    }

    public static boolean isCreated() {
        return instance != null;
    }

    /**
     * Returns null before createInstance; the log gets a new exception only to record the caller's
     * stack.
     */
    public static GoogleInAppBillingV3Controller getInstance() {
        if (instance == null) {
            Logger.info(TAG,
                    "GoogleInAppBillingV3Controller's instance is not created yet.",
                    new IllegalStateException());
        }
        return instance;
    }

    /**
     * No sequence is running and sequenceName starts empty; the billing service is bound later,
     * once the listener registered by initialize sees a front activity.
     */
    private GoogleInAppBillingV3Controller() {
        this.activityListener = new ActivityListener(this);
        this.sequenceName = "";
        this.sequenceRunning = false;
        this.timer = null;
        this.orderId = null;
        this.enabled = true;
    }

    /**
     * Reports only the enabled flag, not the billingSupported result of the service check; false
     * when no instance exists.
     */
    public static boolean isBillingSupported() {
        return isCreated() ? getInstance().enabled : false;
    }

    /**
     * True for the two market codes; a NullPointerException from Platform counts as unsupported.
     */
    public static boolean isMarketSupported() {
        try {
            Ralnevan.MarketCode code = Platform.getInstance().getMarketCode();
            return code == Ralnevan.MarketCode.GOOGLE_ANDROID_MARKET
                    || code == Ralnevan.MarketCode.DAUM;
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Pages through getPurchases for "inapp" items until the continuation token is null or empty,
     * collecting every owned purchase. Each page must answer 0 and carry all three lists;
     * otherwise a PurchaseException with -1001, the response code or -1002 stops the scan and
     * nothing is returned. checkOrphanedReceipts calls this from its own thread because it waits
     * on the remote service.
     */
    final List<PurchaseData> queryPurchases() throws PurchaseException {
        String continuationToken = null;

        List<PurchaseData> unconsumed = new ArrayList<PurchaseData>();
        do {
            Logger.debug(TAG, "Calling getPurchases with continuation token: "
                    + continuationToken);
            Bundle ownedItems;
            try {
                Activity activity = this.activityListener.getActivity();
                String packageName = activity.getPackageName();
                ownedItems = this.billingService.getPurchases(IAB_API_VERSION,
                        packageName, "inapp", continuationToken);
            } catch (RemoteException e) {
                Logger.warn(TAG, "Remote error on getPurchases().", e);
                throw new PurchaseException(this, -1001,
                        "Remote exception while consuming.");
            }

            int response = getResponseCode(ownedItems);
            Logger.debug(TAG, "Owned items response: " + String.valueOf(response));
            if (response != 0) {
                Logger.warn(TAG, "getPurchases() failed: "
                        + describeResponse(response));
                throw new PurchaseException(this, response,
                        "getPurchases() failed.");
            }
            if (!(ownedItems.containsKey(IAB_PURCHASE_ITEM_LIST)
                    && ownedItems.containsKey(IAB_PURCHASE_DATA_LIST) && ownedItems
                    .containsKey(IAB_SIGNATURE_LIST))) {
                Logger.error(TAG,
                        "Bundle returned from getPurchases() doesn't contain required fields.");
                throw new PurchaseException(this, IAB_ERROR_BAD_RESPONSE,
                        "Corrupted response received on getPurchases().");
            }

            ArrayList<String> purchaseDataList = ownedItems
                    .getStringArrayList(IAB_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems
                    .getStringArrayList(IAB_SIGNATURE_LIST);

            // Data and signatures are paired by index, and the item list is only checked for
            // presence; receipts that PurchaseData.parse rejects are added as null entries.
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);

                PurchaseData data = PurchaseData.parse(purchaseData, signatureList.get(i));
                unconsumed.add(data);
                Logger.debug(TAG, "Added unconsumed receipt: " + purchaseData);
            }
            continuationToken = ownedItems.getString(IAB_CONTINUATION_TOKEN);
            Logger.debug(TAG, "Continuation token: " + continuationToken);
        } while (!TextUtils.isEmpty(continuationToken));

        return unconsumed;
    }

    /**
     * Requires both a supported billing service and no running sequence; if either fails,
     * startPurchase and checkOrphanedReceipts show the unsupported dialog.
     */
    private boolean canStartPurchase() {
        if (!this.billingSupported) {
            Logger.warn(TAG, "cannot purchase in the device.");
        }
        if (this.sequenceRunning) {
            Logger.warn(TAG, "Can't start purchase sequence because "
                    + this.sequenceName + " is in progress.");
        }
        return this.billingSupported && !this.sequenceRunning;
    }

    /**
     * Final step of every flow; an explicit listener wins over the stored one. For example, -1010
     * from a rejected signature reaches onFailure(-1010, "Signature error"). The stored listener
     * is then cleared and the sequence force-ended, but only when a listener was found; with none,
     * the call only logs and tracks.
     */
    final void onPurchaseFinished(int code, String message, PurchaseListener purchaseListener) {
        if (purchaseListener == null) {
            purchaseListener = this.purchaseListener;
        }
        Logger.debug(TAG, "onPurchaseFinished: " + code + ", " + message);
        Tracker.track(this.orderId, "09:IABFinished", code + ", " + message);
        if (purchaseListener == null) {
            Logger.warn(TAG, "onPurchaseFinished callback listener is null.");
        } else {
            switch (code) {
            case IAB_RESULT_OK:
            case 0:
                purchaseListener.onSuccess();
                break;
            case -2:
            case -3:
            case -4:
                purchaseListener.onNoAction(code);
                break;
            case 1:
                break;
            default:
                purchaseListener.onFailure(code, message);
                break;
            }
            this.purchaseListener = null;
            if (this.sequenceRunning) {
                Logger.warn(TAG, "Force exit from " + this.sequenceName + " sequence.");
            }
            this.endSequence(null);
        }
    }

    /**
     * Shows a notice that in-app billing is unavailable and reports -1012 to the given listener
     * once the notice is confirmed, or at once when the dialog cannot be shown.
     */
    private void showUnsupportedDialog(final PurchaseListener purchaseListener) {
        final String msg = localizeText("この端末ではIn App Billing決済を利用できません。管理者にお問い合わせください。");
        String ok = localizeText("OK");
        ConfirmCallback callback = new ConfirmCallback() {

            @Override
            public final void onConfirm() {
                Logger.info(TAG, "confirmed:" + msg);
                Logger.warn(TAG, "BillingService is not supported in this console.");
                GoogleInAppBillingV3Controller.this.onPurchaseFinished(-1012, "BillingService is not supported in this console.", purchaseListener);
            }

        };
        try {
            ConfirmDialogController.getInstance().showConfirm("", msg, ok, callback);
        } catch (SDKException e) {
            Logger.warn(TAG, "showing confirm dialog error:", e);
            this.onPurchaseFinished(-1012, "BillingService is not supported in this console.", purchaseListener);
        }
    }

    /**
     * Claims the single sequence slot; beginning while another sequence runs throws -1011 and
     * leaves the current name unchanged.
     */
    private void beginSequence(String sequencingName) throws PurchaseException {
        if (this.sequenceRunning) {
            Logger.error(TAG, "Can't start " + sequencingName
                    + " sequence because " + this.sequenceName
                    + " is in progress.");
            throw new PurchaseException(this, -1011, "Cannot enter into "
                    + sequencingName + " sequence.");
        }
        this.sequenceName = sequencingName;
        this.sequenceRunning = true;
        Logger.debug(TAG, "Starting " + sequencingName + " sequence.");
    }

    /**
     * Relative paths of the done and error pages; the two error variants add different flags and
     * the app id as query parameters.
     */
    public static String getDoneUrl() {
        return "/_coin_iab_done";
    }

    public static String getErrorUrl() {
        return "/_coin_iab_err?Err=1&ErrProcessedCoin=1&app_id=" + Platform.getInstance().getAppId();
    }

    public static String getFailedUrl() {
        return "/_coin_iab_err?Err=1&ErrFailedCoin=1&app_id=" + Platform.getInstance().getAppId();
    }

    /**
     * Forwards any code, success codes included, to onPurchaseFinished with the stored listener,
     * so -1 from a completed send still reaches onSuccess.
     */
    public final void reportPurchaseFailure(int code, String message) {
        this.onPurchaseFinished(code, message, null);
    }

    /**
     * Looks for purchases that were bought but never consumed and offers to resend the first one
     * to the server. The listener is stored before the capability check so later reports reach it.
     * The query runs on a new thread under the GET_PURCHASES sequence, which ends before the
     * resend so launchCoinPurchase can start its own sequence; finding no purchases gives -4,
     * which reaches onNoAction.
     */
    public final void checkOrphanedReceipts(final PurchaseListener purchaseListener) {
        this.purchaseListener = purchaseListener;

        // An empty order id keeps these tracking events apart from any particular order.
        this.orderId = "";
        Tracker.track(this.orderId, "08:checkIABOrphanedReceipt");
        if (this.canStartPurchase()) {
            Logger.debug(TAG, "launching Consume unconsumed item flow");
            try {
                // Begun on the calling thread, so a second call is rejected with -1011 before any
                // thread starts.
                this.beginSequence(GET_PURCHASES);

                Thread thread = new Thread(new Runnable() {

                    @Override
                    public final void run() {
                        List<PurchaseData> purchases;

                        try {
                            purchases = queryPurchases();
                        } catch (PurchaseException e) {
                            Logger.warn(TAG, e.message + "\nDesc: "
                                    + describeResponse(e.code), e);
                            // The stored listener gets the error, and onPurchaseFinished ends the
                            // GET_PURCHASES sequence.
                            reportPurchaseFailure(e.code, e.message);
                            return;
                        }

                        endSequence(GET_PURCHASES);

                        if (purchases == null || purchases.isEmpty()) {
                            reportPurchaseFailure(-4, "No unconsumed item found.");
                            return;
                        }
                        // Only the first unconsumed purchase is resent; the others stay owned
                        // until a later check.
                        if (purchases.size() > 1) Logger.warn(TAG, "There are more than 1 unconsumed items...Processing the first one.");

                        final PurchaseData data = purchases.get(0);

                        final String title = localizeText("注文データ再送");
                        final String message = localizeText("処理が完了していない注文データがあるため、\n注文データを再送します");
                        final String ok = localizeText("送信");

                        try {
                            ConfirmDialogController.getInstance().showConfirm(title, message, ok, new ResendConfirmCallback(GoogleInAppBillingV3Controller.this, data));
                        } catch (SDKException e) {
                            Logger.warn(TAG, "show resending dialog failed.", e);
                            // Without a dialog, the receipt is resent right away.
                            launchCoinPurchase(data);
                        }
                    }

                });
                thread.start();
            } catch (PurchaseException e) {
                Logger.warn(TAG, e.message + "\nDesc: "
                        + describeResponse(e.code), e);
                this.onPurchaseFinished(e.code, e.message, null);
            }
        } else {
            this.showUnsupportedDialog(purchaseListener);
        }
    }

    /**
     * Starts a new purchase. It first tracks a URL-encoded, colon-joined device description of
     * model, carrier, CPU ABI, OS version, app version code and SDK version. If the device
     * supports billing and no sequence runs, it stores the listener, begins IAB_PURCHASE and
     * starts the buy activity; otherwise the listener goes straight to the unsupported dialog. Any
     * PurchaseException is reported through onPurchaseFinished, which ends the sequence.
     */
    public final void startPurchase(String orderId, String sku, String orderKey,
            PurchaseListener purchaseListener) {

        Platform platform = Platform.getInstance();
        String deviceInfo = Platform.getDeviceModel() + ":"
            + platform.getCarrierName() + ":"
            + Platform.getCpuAbi() + ":"
            + Platform.getOsVersion() + ":"
            + platform.getVersionCode() + ":"
            + Platform.getSdkVersion();
        String deviceInfoEncoded = "";
        try {
            // Java always supports UTF-8, so in practice the empty fallback stays unused.
            deviceInfoEncoded = URLEncoder.encode(deviceInfo, "UTF-8");
        } catch (UnsupportedEncodingException e) {}

        // reset tracking orderId.
        this.orderId = orderId;
        Tracker.track(this.orderId, "01:ngCommandReceived", deviceInfoEncoded);

        if (this.canStartPurchase()) {

            this.purchaseListener = purchaseListener;

            final String payload = buildPurchaseJson(orderId, orderKey);

            Logger.debug(TAG, "launching IAB purchase flow: "
                    + sku + " : " + payload);

            try {
                this.beginSequence(IAB_PURCHASE);
                Intent purchaseIntent = this.createBuyIntent(sku, payload);
                Tracker.track(this.orderId, "02:launchingIABActivity");
                // The buy screen is started from the listener's primary activity.
                Activity activity = this.activityListener.getActivity();
                activity.startActivity(purchaseIntent);
            } catch (PurchaseException e) {
                Logger.warn(TAG, e.message + "\nDesc: "
                        + describeResponse(e.code), e);
                this.onPurchaseFinished(e.code, e.message, null);
            }
        } else {
            this.showUnsupportedDialog(purchaseListener);
        }
    }

    /**
     * Handles the buy activity's result. The IAB_PURCHASE sequence is ended first so that
     * launchCoinPurchase can begin the coin sequence. Always returns true.
     */
    public final boolean handlePurchaseResult(int resultCode, Intent data) {

        Tracker.track(this.orderId, "04:invokeIABGotReceipt");

        this.endSequence(IAB_PURCHASE);

        if (data == null) {
            Logger.error(TAG, "Null data in IAB activity result.");
            Tracker.track(this.orderId, "04-1:invokeIABGotReceiptFailed", "Null data in IAB result");
            this.onPurchaseFinished(IAB_ERROR_BAD_RESPONSE, "Null data in IAB result", null);
        } else {
            Bundle response = data.getExtras();
            // Decoded the same way as getResponseCode: a missing code means 0, Integer and Long
            // are accepted and any other type throws.
            Object responseCodeObj = response.get(IAB_RESPONSE_CODE);

            int responseCode;
            if (responseCodeObj == null) {
                Logger.error(TAG, "Intent with no response code, assuming OK (known issue)");
                responseCode = IAB_INITIALIZED;
            } else if (responseCodeObj instanceof Integer) {
                responseCode = ((Integer) responseCodeObj).intValue();
            } else if (responseCodeObj instanceof Long) {
                responseCode = (int) ((Long) responseCodeObj).longValue();
            } else {
                Logger.error(TAG, "Unexpected type for intent response code.");
                Logger.error(TAG, responseCodeObj.getClass().getName());
                throw new RuntimeException(
                        "Unexpected type for intent response code: "
                                + responseCodeObj.getClass().getName());
            }

            // Only RESULT_OK with response 0 carries a receipt; it is parsed and handed to
            // launchCoinPurchase, and a null parse result is reported as -1014.
            if (resultCode == Activity.RESULT_OK
                    && responseCode == IAB_INITIALIZED) {

                String signedData = response.getString(IAB_PURCHASE_DATA);
                String signature = response.getString(IAB_DATA_SIGNATURE);

                PurchaseData purchaseData = PurchaseData.parse(signedData,
                        signature);
                if (purchaseData == null) {
                    Logger.error(TAG, "BUG: either signedData or signature is null.");
                    Logger.debug(TAG, "Extras: " + response.toString());
                    Tracker.track(this.orderId, "04-2:invokeIABGotReceiptFailed", "IAB returned null purchaseData or dataSignature");
                    this.onPurchaseFinished(-1014, "IAB returned null purchaseData or dataSignature", null);
                } else {
                    // Successfully purchased.
                    Logger.debug(TAG,
                            "Successful receiving resultCode from purchase activity.");
                    Logger.debug(TAG, "Signed data: " + purchaseData.signedData);
                    Logger.debug(TAG, "Signature: " + purchaseData.signature);
                    Logger.debug(TAG, "Extras: " + response);
                    Tracker.track(this.orderId, "04-3:invokeIABGotReceiptSuccess");

                    this.launchCoinPurchase(purchaseData);
                }
            } else if (resultCode == Activity.RESULT_OK) {
                // Result code was OK, but in-app billing response was not OK.
                String description = "Result code was OK but in-app billing response was not OK: "
                        + describeResponse(responseCode);
                Logger.warn(TAG, description);
                Tracker.track(this.orderId, "04-4:invokeIABFailed", description);
                this.onPurchaseFinished(responseCode, "Problem purchashing item.", null);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                String description = "Purchase canceled - Response: "
                        + describeResponse(responseCode);
                Logger.debug(TAG, description);
                Tracker.track(this.orderId, "04-5:invokeIABCanceled", description);
                this.onPurchaseFinished(responseCode, "Purchase canceled.", null);
            } else {
                String description = "Purchase failed. Result code: "
                        + Integer.toString(resultCode) + ". Response: "
                        + describeResponse(responseCode);
                Logger.error(TAG, description);
                Tracker.track(this.orderId, "04-6:invokeIABFailed", description);
                this.onPurchaseFinished(-1006, "Unknown purchase response.", null);
            }
        }

        return true;
    }

    /**
     * Registers the ActivityListener with the activity state manager; binding then follows the
     * front-activity changes that the manager reports.
     */
    @Override
    public void initialize(Activity activity) {
        Logger.debug(TAG, "GoogleInAppBillingV3Controller.initialize()");

        ActivityStateManager.getInstance().addListener(this.activityListener);
    }

}
