/*
 * Checks a piece of text against the platform's profanity filter and reports one boolean.
 * checkProfanity rejects a null text, sends profanity.check with a CheckProfanityHandler, and
 * reports body-building or setup errors directly. The handler forwards server and network failures
 * and reads "valid" from a successful reply.
 */
package com.ralnevan.android.jp.social.common;

import com.ralnevan.android.ApiClient;
import com.ralnevan.android.Error;
import com.ralnevan.android.JsonResponseHandler;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Profanity;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.HtmlBuilder;
import com.ralnevan.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The profanity.check call: sends the text and gets {"valid": boolean}, true when the text holds
 * no NG word.
 */
public final class ProfanityRequests
{
    public static void checkProfanity(String content, Profanity.OnCheckProfanityComplete callback)
    {
        // Only null is rejected; an empty string is sent to the server like any other text.
        if (content == null) {
            callback.onError(new Error(ErrorCode.BAD_REQUEST));
            return;
        }
        try {
            ApiClient apiclient = HtmlBuilder.createApiClient(false);
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("appId", "@app");
            jsonobject.put("text", content);
            apiclient.sendRequest("profanity.check", jsonobject, new CheckProfanityHandler(callback));
        } catch (JSONException jsonexception) {
            callback.onError(new Error(ErrorCode.BAD_REQUEST, jsonexception));
        } catch (SDKException sdkexception) {
            callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, sdkexception));
        }
    }
}

final class CheckProfanityHandler extends JsonResponseHandler
{
    protected Profanity.OnCheckProfanityComplete callback;

    CheckProfanityHandler(Profanity.OnCheckProfanityComplete oncomplete) {
        super(oncomplete);
        callback = oncomplete;
    }

    @Override
    public final void onFailure(Error error, JSONObject jsonobject) {
        Logger.error("JPProfanity", "checkProfanity request failure" + error.getCode() + error.getDescription());
        callback.onError(error);
    }

    @Override
    public final void onNetworkFailure(Throwable throwable, String s) {
        Logger.error("JPProfanity", "checkProfanity request failure due to not connecting to the server: " + throwable.getMessage());
        callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, throwable));
    }

    @Override
    public final void onSuccess(JSONObject jsonobject) {
        Logger.debug("JPProfanity", "checkProfanity - response from server:" + jsonobject);
        try {
            // True means the text passed. A reply without "valid", or with a value that is neither
            // a boolean nor the text true or false, throws and becomes SERVER_UNEXPECTED_RESPONSE,
            // so a broken reply is never read as passing.
            callback.onSuccess(jsonobject.getBoolean("valid"));
        } catch (JSONException jsonexception) {
            callback.onError(new Error(ErrorCode.SERVER_UNEXPECTED_RESPONSE, jsonexception));
        }
    }
}
