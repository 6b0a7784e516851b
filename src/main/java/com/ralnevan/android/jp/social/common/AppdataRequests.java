/*
 * Sends the three appdata calls for the current user's per-app key/value entries and turns each
 * reply into a callback. Each static method builds a JSON body addressed to "@app", "@me" and
 * "@self", hands it to an ApiClient together with a handler, and reports body-building errors to
 * the same callback before returning. The handler classes below then report the outcome: onFailure
 * passes the server's Error through, onNetworkFailure wraps the throwable as NETWORK_UNAVAILABLE,
 * and onSuccess either parses the entries (get) or just signals completion (update, delete).
 */
package com.ralnevan.android.jp.social.common;

import com.ralnevan.android.ApiClient;
import com.ralnevan.android.Error;
import com.ralnevan.android.JsonResponseHandler;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Appdata;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.HtmlBuilder;
import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The appdata calls: the current user's key/value store for this app. appdata.get answers
 * {"entry": {key: value, ...}}; update and delete answer any object.
 */
public final class AppdataRequests
{
    /**
     * Reads the entries with the given keys, or every entry when keys is null.
     */
    public static void getEntries(ArrayList keys, Appdata.OnGetEntriesComplete callback)
    {
        // Errors are split by type: a JSONException while building the body becomes BAD_REQUEST,
        // and an SDKException from creating or using the client becomes the not-initialised error.
        // Either way onError runs before getEntries returns, and no handler is involved.
        try {
            ApiClient apiclient = HtmlBuilder.createApiClient(false);
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("appId", "@app");
            jsonobject.put("userId", "@me");
            jsonobject.put("groupId", "@self");
            // With keys null the "fields" key is left out altogether, which is how the call asks
            // for every entry; an empty list instead sends an empty array.
            if (keys != null)
                jsonobject.put("fields", new JSONArray(keys));
            apiclient.sendRequest("appdata.get", jsonobject, new GetEntriesHandler(callback));
        } catch (JSONException jsonexception) {
            callback.onError(new Error(ErrorCode.BAD_REQUEST, jsonexception));
        } catch (SDKException sdkexception) {
            callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, sdkexception));
        }
    }

    /**
     * Stores the given key/value pairs, sent as the "data" object.
     */
    public static void updateEntries(HashMap entries, Appdata.OnUpdateEntriesComplete callback)
    {
        try {
            ApiClient apiclient = HtmlBuilder.createApiClient(false);
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("appId", "@app");
            jsonobject.put("userId", "@me");
            jsonobject.put("groupId", "@self");
            // The map is copied into a JSON object, so each key becomes an entry name and each
            // value its stored value; for example {level="3"} goes out as "data":{"level":"3"}.
            jsonobject.put("data", new JSONObject(entries));
            apiclient.sendRequest("appdata.update", jsonobject, new UpdateEntriesHandler(callback));
        } catch (JSONException jsonexception) {
            callback.onError(new Error(ErrorCode.BAD_REQUEST, jsonexception));
        } catch (SDKException sdkexception) {
            callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, sdkexception));
        }
    }

    /**
     * Deletes the entries with the given keys; a null list sends an empty one.
     */
    public static void deleteEntries(ArrayList keys, Appdata.OnDeleteEntriesComplete callback)
    {
        try {
            ApiClient apiclient = HtmlBuilder.createApiClient(false);
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("appId", "@app");
            jsonobject.put("userId", "@me");
            jsonobject.put("groupId", "@self");
            // The same "fields" key that getEntries uses to pick entries here names the entries to
            // remove.
            jsonobject.put("fields", new JSONArray(keys));
            apiclient.sendRequest("appdata.delete", jsonobject, new DeleteEntriesHandler(callback));
        } catch (JSONException jsonexception) {
            callback.onError(new Error(ErrorCode.BAD_REQUEST, jsonexception));
        } catch (SDKException sdkexception) {
            callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, sdkexception));
        }
    }
}

/**
 * Turns the appdata.get reply into a String map for OnGetEntriesComplete, keeping the callback in
 * a typed field so that onSuccess can be called with that map.
 */
final class GetEntriesHandler extends JsonResponseHandler
{
    protected Appdata.OnGetEntriesComplete callback;

    GetEntriesHandler(Appdata.OnGetEntriesComplete oncomplete) {
        super(oncomplete);
        callback = oncomplete;
    }

    @Override
    public final void onFailure(Error error, JSONObject jsonobject) {
        Logger.error("JPAppdata", "getEntries request failure" + error.getCode() + error.getDescription());
        callback.onError(error);
    }

    @Override
    public final void onNetworkFailure(Throwable throwable, String s) {
        Logger.error("JPAppdata", "getEntries request failure due to not connecting to the server: " + throwable.getMessage());
        callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, throwable));
    }

    @Override
    public final void onSuccess(JSONObject jsonobject) {
        Logger.debug("JPAppdata", "getEntries - response from server:" + jsonobject);
        // The map is filled first and handed over only after every key is read, so a value that
        // fails to read throws away the partial map and the caller sees SERVER_UNEXPECTED_RESPONSE
        // instead. getString gives non-string values as their text, so
        // {"entry":{"score":10,"name":"a"}} yields {score="10", name="a"}.
        HashMap hashmap = new HashMap();
        try {
            // A reply with no "entry" key, or with something other than an object there, throws
            // here and is reported as an unexpected response; an empty object yields an empty map.
            JSONObject entry = jsonobject.getJSONObject("entry");
            for (Iterator it = entry.keys(); it.hasNext();) {
                String key = (String) it.next();
                hashmap.put(key, entry.getString(key));
            }
            callback.onSuccess(hashmap);
        } catch (JSONException jsonexception) {
            callback.onError(new Error(ErrorCode.SERVER_UNEXPECTED_RESPONSE, jsonexception));
        }
    }
}

/**
 * Completes an appdata.update; the body of a successful reply is only logged, so any object counts
 * as success.
 */
final class UpdateEntriesHandler extends JsonResponseHandler
{
    protected Appdata.OnUpdateEntriesComplete callback;

    UpdateEntriesHandler(Appdata.OnUpdateEntriesComplete oncomplete) {
        super(oncomplete);
        callback = oncomplete;
    }

    @Override
    public final void onFailure(Error error, JSONObject jsonobject) {
        Logger.error("JPAppdata", "updateEntries request failure" + error.getCode() + error.getDescription());
        callback.onError(error);
    }

    @Override
    public final void onNetworkFailure(Throwable throwable, String s) {
        Logger.error("JPAppdata", "updateEntries request failure due to not connecting to the server: " + throwable.getMessage());
        callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, throwable));
    }

    @Override
    public final void onSuccess(JSONObject jsonobject) {
        Logger.debug("JPAppdata", "updateEntries - response from server:" + jsonobject);
        callback.onSuccess();
    }
}

/**
 * Same shape as UpdateEntriesHandler, for appdata.delete; only the logged operation name differs.
 */
final class DeleteEntriesHandler extends JsonResponseHandler
{
    protected Appdata.OnDeleteEntriesComplete callback;

    DeleteEntriesHandler(Appdata.OnDeleteEntriesComplete oncomplete) {
        super(oncomplete);
        callback = oncomplete;
    }

    @Override
    public final void onFailure(Error error, JSONObject jsonobject) {
        Logger.error("JPAppdata", "deleteEntries request failure" + error.getCode() + error.getDescription());
        callback.onError(error);
    }

    @Override
    public final void onNetworkFailure(Throwable throwable, String s) {
        Logger.error("JPAppdata", "deleteEntries request failure due to not connecting to the server: " + throwable.getMessage());
        callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, throwable));
    }

    @Override
    public final void onSuccess(JSONObject jsonobject) {
        Logger.debug("JPAppdata", "deleteEntries - response from server:" + jsonobject);
        callback.onSuccess();
    }
}
