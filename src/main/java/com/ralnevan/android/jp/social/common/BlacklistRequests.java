/*
 * Queries a user's blacklist and delivers the blocked user ids together with paging data.
 * checkBlacklist builds the blacklist.get body, defaulting the owner to "@me" and passing the
 * caller's paging window, then sends it with a CheckBlacklistHandler. The handler accepts two
 * reply shapes, a list under "entry" or a single object, flattens either into a list of id
 * strings, and fills a PagingResult from the same reply before calling onSuccess once with both.
 * Body-building errors become BAD_REQUEST, setup errors the not-initialised error, and bad replies
 * SERVER_UNEXPECTED_RESPONSE.
 */
package com.ralnevan.android.jp.social.common;

import com.ralnevan.android.ApiClient;
import com.ralnevan.android.Error;
import com.ralnevan.android.JsonResponseHandler;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.common.Blacklist;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.HtmlBuilder;
import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The blacklist.get call: which users the owner of a blacklist has blocked. The answer is
 * {"entry": [{"targetUserId": id}, ...]} plus the paging keys.
 */
public final class BlacklistRequests
{
    /**
     * Looks in jurisdictionId's blacklist (the current user's when null) for toUserId, or lists all
     * of it when toUserId is null. pagingOption must not be null.
     */
    public static void checkBlacklist(String toUserId, String jurisdictionId, PagingOption pagingOption,
            Blacklist.OnCheckBlacklistComplete callback)
    {
        try {
            ApiClient apiclient = HtmlBuilder.createApiClient(false);
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("appId", "@app");
            jsonobject.put("userId", jurisdictionId != null ? jurisdictionId : "@me");
            jsonobject.put("groupId", "@self");
            // When toUserId is null, put removes the key rather than storing null, so the body
            // carries no "targetUserId" and the whole list is requested.
            jsonobject.put("targetUserId", toUserId);
            // The paging window is copied as given; nothing here clamps or checks start and count.
            jsonobject.put("startIndex", pagingOption.start);
            jsonobject.put("count", pagingOption.count);
            apiclient.sendRequest("blacklist.get", jsonobject, new CheckBlacklistHandler(callback));
        } catch (JSONException jsonexception) {
            callback.onError(new Error(ErrorCode.BAD_REQUEST, jsonexception));
        } catch (SDKException sdkexception) {
            callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, sdkexception));
        }
    }
}

final class CheckBlacklistHandler extends JsonResponseHandler
{
    protected Blacklist.OnCheckBlacklistComplete callback;

    CheckBlacklistHandler(Blacklist.OnCheckBlacklistComplete oncomplete) {
        super(oncomplete);
        callback = oncomplete;
    }

    @Override
    public final void onFailure(Error error, JSONObject jsonobject) {
        Logger.error("JPBlacklist", "checkBlacklist request failure" + error.getCode() + error.getDescription());
        callback.onError(error);
    }

    @Override
    public final void onNetworkFailure(Throwable throwable, String s) {
        Logger.error("JPBlacklist", "checkBlacklist request failure due to not connecting to the server: " + throwable.getMessage());
        callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, throwable));
    }

    @Override
    public final void onSuccess(JSONObject jsonobject) {
        Logger.debug("JPBlacklist", "checkBlacklist - response from server:" + jsonobject);
        // Ids are collected before paging is read, and both go to the caller in the same onSuccess
        // call.
        ArrayList arraylist = new ArrayList();
        try {
            // Without an "entry" array the body is read as one entry, kept only when it names a user.
            if (jsonobject.optJSONArray("entry") != null) {
                JSONArray jsonarray = jsonobject.getJSONArray("entry");
                // Each element must be an object with a "targetUserId"; one bad element throws and
                // the whole reply becomes SERVER_UNEXPECTED_RESPONSE. For example
                // {"entry":[{"targetUserId":"u1"},{"targetUserId":"u2"}]} yields ["u1","u2"].
                for (int i = 0; i < jsonarray.length(); i++)
                    arraylist.add(jsonarray.getJSONObject(i).getString("targetUserId"));
            } else if (jsonobject.optString("targetUserId").length() > 0) {
                // optString gives an empty string for a missing key, so {"targetUserId":"u7"}
                // yields ["u7"] while {} yields an empty list without an error.
                arraylist.add(jsonobject.getString("targetUserId"));
            }
            PagingResult pagingresult = new PagingResult();
            // Paging keys are read from the top-level reply, the same object that held "entry".
            pagingresult.setFromResponseJson(jsonobject);
            callback.onSuccess(arraylist, pagingresult);
        } catch (JSONException jsonexception) {
            callback.onError(new Error(ErrorCode.SERVER_UNEXPECTED_RESPONSE, jsonexception));
        }
    }
}
