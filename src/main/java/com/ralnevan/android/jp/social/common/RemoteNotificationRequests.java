/*
 * Wraps the three push-notification calls and turns each reply into a callback.
 * getRemoteNotificationsEnabled and setRemoteNotificationsEnabled address the "@me" setting for
 * this app, while send targets another user and carries an encoded payload. Each method builds its
 * body, sends it with a matching handler, and reports body-building errors as BAD_REQUEST and
 * setup errors as the not-initialised error before returning. Of the handlers, only
 * GetEnabledHandler reads the reply; SetEnabledHandler and SendHandler treat any successful body
 * as completion.
 */
package com.ralnevan.android.jp.social.common;

import com.ralnevan.android.ApiClient;
import com.ralnevan.android.Error;
import com.ralnevan.android.JsonResponseHandler;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.HtmlBuilder;
import com.ralnevan.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The remotenotification calls of the current user: whether pushes are enabled
 * (getEnabled answers {"enabled": boolean}), switching them, and sending one to another user.
 */
public final class RemoteNotificationRequests
{
    public static void getRemoteNotificationsEnabled(RemoteNotification.OnGetRemoteNotificationsEnabledComplete callback)
    {
        // Only the app and user are sent; the value handed to the caller comes from the server's
        // reply, not from any local state.
        try {
            ApiClient apiclient = HtmlBuilder.createApiClient(false);
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("appId", "@app");
            jsonobject.put("userId", "@me");
            apiclient.sendRequest("remotenotification.getEnabled", jsonobject, new GetEnabledHandler(callback));
        } catch (JSONException jsonexception) {
            callback.onError(new Error(ErrorCode.BAD_REQUEST, jsonexception));
        } catch (SDKException sdkexception) {
            callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, sdkexception));
        }
    }

    public static void setRemoteNotificationsEnabled(boolean enabled,
            RemoteNotification.OnSetRemoteNotificationsEnabledComplete callback)
    {
        try {
            ApiClient apiclient = HtmlBuilder.createApiClient(false);
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("appId", "@app");
            jsonobject.put("userId", "@me");
            // The flag goes out as a JSON boolean; the success callback carries no value, so a
            // caller that needs the stored state can read it back with
            // getRemoteNotificationsEnabled.
            jsonobject.put("enabled", enabled);
            apiclient.sendRequest("remotenotification.setEnabled", jsonobject, new SetEnabledHandler(callback));
        } catch (JSONException jsonexception) {
            callback.onError(new Error(ErrorCode.BAD_REQUEST, jsonexception));
        } catch (SDKException sdkexception) {
            callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, sdkexception));
        }
    }

    /**
     * Sends payload to the user userId; both are required.
     */
    public static void send(String userId, RemoteNotificationPayload payload, RemoteNotification.OnSendComplete callback)
    {
        // Both are checked before the client is made, so a missing recipient or payload fails with
        // BAD_REQUEST and nothing is sent.
        if (userId == null || payload == null) {
            callback.onError(new Error(ErrorCode.BAD_REQUEST));
            return;
        }
        try {
            ApiClient apiclient = HtmlBuilder.createApiClient(false);
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("appId", "@app");
            jsonobject.put("userId", userId);
            // The payload is encoded inside the try, so a JSONException raised while encoding it
            // is reported as BAD_REQUEST like any other body error.
            jsonobject.put("payload", payload.toJsonObject());
            apiclient.sendRequest("remotenotification.send", jsonobject, new SendHandler(callback));
        } catch (JSONException jsonexception) {
            callback.onError(new Error(ErrorCode.BAD_REQUEST, jsonexception));
        } catch (SDKException sdkexception) {
            callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, sdkexception));
        }
    }
}

/**
 * Reads the setting back from the reply; it is the only handler in this file that parses the body.
 */
final class GetEnabledHandler extends JsonResponseHandler
{
    protected RemoteNotification.OnGetRemoteNotificationsEnabledComplete callback;

    GetEnabledHandler(RemoteNotification.OnGetRemoteNotificationsEnabledComplete oncomplete) {
        super(oncomplete);
        callback = oncomplete;
    }

    @Override
    public final void onFailure(Error error, JSONObject jsonobject) {
        // The server's Error is passed on unchanged; only network failures get a new
        // NETWORK_UNAVAILABLE error.
        Logger.error("JPRemoteNotification", "getRemoteNotificationsEnabled request failure" + error.getCode() + error.getDescription());
        callback.onError(error);
    }

    @Override
    public final void onNetworkFailure(Throwable throwable, String s) {
        Logger.error("JPRemoteNotification", "getRemoteNotificationsEnabled request failure due to not connecting to the server: " + throwable.getMessage());
        callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, throwable));
    }

    @Override
    public final void onSuccess(JSONObject jsonobject) {
        Logger.debug("JPRemoteNotification", "getRemoteNotificationsEnabled - response from server:" + jsonobject);
        try {
            // A missing or non-boolean "enabled" throws and is reported as
            // SERVER_UNEXPECTED_RESPONSE rather than being read as false.
            callback.onSuccess(jsonobject.getBoolean("enabled"));
        } catch (JSONException jsonexception) {
            callback.onError(new Error(ErrorCode.SERVER_UNEXPECTED_RESPONSE, jsonexception));
        }
    }
}

/**
 * Completes setRemoteNotificationsEnabled; the reply body is only logged.
 */
final class SetEnabledHandler extends JsonResponseHandler
{
    protected RemoteNotification.OnSetRemoteNotificationsEnabledComplete callback;

    SetEnabledHandler(RemoteNotification.OnSetRemoteNotificationsEnabledComplete oncomplete) {
        super(oncomplete);
        callback = oncomplete;
    }

    @Override
    public final void onFailure(Error error, JSONObject jsonobject) {
        Logger.error("JPRemoteNotification", "setRemoteNotificationsEnabled request failure" + error.getCode() + error.getDescription());
        callback.onError(error);
    }

    @Override
    public final void onNetworkFailure(Throwable throwable, String s) {
        Logger.error("JPRemoteNotification", "setRemoteNotificationsEnabled request failure due to not connecting to the server: " + throwable.getMessage());
        callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, throwable));
    }

    @Override
    public final void onSuccess(JSONObject jsonobject) {
        Logger.debug("JPRemoteNotification", "setRemoteNotificationsEnabled - response from server:" + jsonobject);
        callback.onSuccess();
    }
}

/**
 * Completes send; success carries no data to the caller, and the body is only logged.
 */
final class SendHandler extends JsonResponseHandler
{
    protected RemoteNotification.OnSendComplete callback;

    SendHandler(RemoteNotification.OnSendComplete oncomplete) {
        super(oncomplete);
        callback = oncomplete;
    }

    @Override
    public final void onFailure(Error error, JSONObject jsonobject) {
        Logger.error("JPRemoteNotification", "send request failure" + error.getCode() + error.getDescription());
        callback.onError(error);
    }

    @Override
    public final void onNetworkFailure(Throwable throwable, String s) {
        Logger.error("JPRemoteNotification", "send request failure due to not connecting to the server: " + throwable.getMessage());
        callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, throwable));
    }

    @Override
    public final void onSuccess(JSONObject jsonobject) {
        Logger.debug("JPRemoteNotification", "send - response from server:" + jsonobject);
        callback.onSuccess();
    }
}
