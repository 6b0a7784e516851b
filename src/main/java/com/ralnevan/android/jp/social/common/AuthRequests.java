/*
 * Asks the platform to authorise a request token for the current user and hands the resulting
 * verifier string to the caller. authorizeToken checks the token, sends auth.authorizeToken with
 * an AuthorizeTokenHandler, and reports body-building or setup errors straight to the callback.
 * The handler later reports the server's Error, a network failure as NETWORK_UNAVAILABLE, or the
 * verifier.
 */
package com.ralnevan.android.jp.social.common;

import com.ralnevan.android.ApiClient;
import com.ralnevan.android.Error;
import com.ralnevan.android.JsonResponseHandler;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Auth;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.HtmlBuilder;
import com.ralnevan.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The auth.authorizeToken call: the platform authorises a game server's request token for the
 * current user and answers {"verifier": String}, which the game server later checks.
 */
public final class AuthRequests
{
    public static void authorizeToken(String token, Auth.OnAuthorizeTokenComplete callback)
    {
        // A null token is rejected with BAD_REQUEST before any client is created, so no request
        // goes out; an empty string is still sent.
        if (token == null) {
            callback.onError(new Error(ErrorCode.BAD_REQUEST));
            return;
        }
        try {
            ApiClient apiclient = HtmlBuilder.createApiClient(false);
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("appId", "@app");
            jsonobject.put("userId", "@me");
            jsonobject.put("token", token);
            apiclient.sendRequest("auth.authorizeToken", jsonobject, new AuthorizeTokenHandler(callback));
        } catch (JSONException jsonexception) {
            callback.onError(new Error(ErrorCode.BAD_REQUEST, jsonexception));
        } catch (SDKException sdkexception) {
            callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, sdkexception));
        }
    }
}

final class AuthorizeTokenHandler extends JsonResponseHandler
{
    protected Auth.OnAuthorizeTokenComplete callback;

    AuthorizeTokenHandler(Auth.OnAuthorizeTokenComplete oncomplete) {
        super(oncomplete);
        callback = oncomplete;
    }

    @Override
    public final void onFailure(Error error, JSONObject jsonobject) {
        Logger.error("JPAuth", "authorizeToken request failure" + error.getCode() + error.getDescription());
        callback.onError(error);
    }

    @Override
    public final void onNetworkFailure(Throwable throwable, String s) {
        Logger.error("JPAuth", "authorizeToken request failure due to not connecting to the server: " + throwable.getMessage());
        callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, throwable));
    }

    @Override
    public final void onSuccess(JSONObject jsonobject) {
        Logger.debug("JPAuth", "authorizeToken - response from server:" + jsonobject);
        try {
            // For example {"verifier":"abc"} calls onSuccess("abc"); a reply without a "verifier"
            // key throws and is reported as SERVER_UNEXPECTED_RESPONSE instead of a success with
            // no value.
            callback.onSuccess(jsonobject.getString("verifier"));
        } catch (JSONException jsonexception) {
            callback.onError(new Error(ErrorCode.SERVER_UNEXPECTED_RESPONSE, jsonexception));
        }
    }
}
