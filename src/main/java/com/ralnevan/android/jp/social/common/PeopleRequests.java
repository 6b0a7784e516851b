/*
 * Fetches user profiles through people.get in three forms: one user, a list of given ids, and a
 * page of friends, and converts the replies into User objects. Every public method builds a body
 * with "@app" and a fields array from buildFieldsJson, then sends it with GetUserHandler for a
 * single user or GetUsersHandler for lists. The two friends entry points share one private method
 * that differs only in adding a HAS_APP equality filter and in the operation name the handler
 * logs. Body-building errors go straight to the callback, while the handler delivers the server's
 * Error, a network failure, or the parsed users.
 */
package com.ralnevan.android.jp.social.common;

import com.ralnevan.android.ApiClient;
import com.ralnevan.android.Error;
import com.ralnevan.android.JsonResponseHandler;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.User;
import com.ralnevan.android.social.common.People;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.HtmlBuilder;
import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The people.get calls. A single user is answered as the user object itself, a list as
 * {"entry": [user, ...]} plus the paging keys; the user keys are those of User.Field.
 */
public final class PeopleRequests
{
    /**
     * The keys of the requested fields in the given order; null asks for every field.
     */
    private static JSONArray buildFieldsJson(User.Field[] fields)
    {
        // Null means every field, in the order the enum declares them; an empty array is kept as
        // it is and sends an empty "fields" list.
        if (fields == null)
            fields = User.Field.values();
        JSONArray jsonarray = new JSONArray();
        // Keys keep the caller's order and duplicates are not removed, so {HAS_APP, HAS_APP} sends
        // the HAS_APP key twice.
        for (int i = 0; i < fields.length; i++)
            jsonarray.put(fields[i].getKey());
        return jsonarray;
    }

    public static void getCurrentUser(User.Field[] fields, People.OnGetUserComplete callback)
    {
        // getUser with the "@me" alias, so it takes the same fields and gets the same reply
        // handling.
        getUser("@me", fields, callback);
    }

    /**
     * targetUserId is required.
     */
    public static void getUser(String targetUserId, User.Field[] fields, People.OnGetUserComplete callback)
    {
        // Checked before any client is built, so a null id never reaches the server and is
        // reported as BAD_REQUEST.
        if (targetUserId == null) {
            callback.onError(new Error(ErrorCode.BAD_REQUEST));
            return;
        }
        try {
            ApiClient apiclient = HtmlBuilder.createApiClient(false);
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("appId", "@app");
            jsonobject.put("userId", targetUserId);
            jsonobject.put("groupId", "@self");
            jsonobject.put("fields", buildFieldsJson(fields));
            apiclient.sendRequest("people.get", jsonobject, new GetUserHandler(callback));
        } catch (JSONException jsonexception) {
            callback.onError(new Error(ErrorCode.BAD_REQUEST, jsonexception));
        } catch (SDKException sdkexception) {
            callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, sdkexception));
        }
    }

    /**
     * The ids go out as a JSON array under "userId".
     */
    public static void getUsers(ArrayList targetUserIds, User.Field[] fields, People.OnGetUsersComplete callback)
    {
        try {
            ApiClient apiclient = HtmlBuilder.createApiClient(false);
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("appId", "@app");
            // The ids are sent together as one array, so a single request covers them all, and the
            // reply is read as a list.
            jsonobject.put("userId", new JSONArray(targetUserIds));
            jsonobject.put("groupId", "@self");
            jsonobject.put("fields", buildFieldsJson(fields));
            // The operation name only labels log lines in GetUsersHandler; parsing is the same for
            // every caller.
            apiclient.sendRequest("people.get", jsonobject, new GetUsersHandler("getUsers", callback));
        } catch (JSONException jsonexception) {
            callback.onError(new Error(ErrorCode.BAD_REQUEST, jsonexception));
        } catch (SDKException sdkexception) {
            callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, sdkexception));
        }
    }

    public static void getFriends(String targetUserId, User.Field[] fields, PagingOption pagingOption,
            People.OnGetUsersComplete callback)
    {
        getFriends(targetUserId, fields, pagingOption, false, callback);
    }

    /**
     * Like getFriends, limited to friends who have this app (User.Field.HAS_APP).
     */
    public static void getFriendsWithGame(String targetUserId, User.Field[] fields, PagingOption pagingOption,
            People.OnGetUsersComplete callback)
    {
        getFriends(targetUserId, fields, pagingOption, true, callback);
    }

    /**
     * The friends of targetUserId (the current user when null). pagingOption must not be null.
     */
    private static void getFriends(String targetUserId, User.Field[] fields, PagingOption pagingOption,
            boolean withGame, People.OnGetUsersComplete callback)
    {
        try {
            ApiClient apiclient = HtmlBuilder.createApiClient(false);
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("appId", "@app");
            // A null target means the current user; the "@friends" group makes people.get return
            // that user's friends instead of the user.
            jsonobject.put("userId", targetUserId != null ? targetUserId : "@me");
            jsonobject.put("groupId", "@friends");
            jsonobject.put("startIndex", pagingOption.start);
            jsonobject.put("count", pagingOption.count);
            jsonobject.put("fields", buildFieldsJson(fields));
            // The filter keeps friends whose HAS_APP field equals "true"; filterValue is sent as
            // text, not as a JSON boolean.
            if (withGame) {
                jsonobject.put("filterBy", User.Field.HAS_APP.getKey());
                jsonobject.put("filterOp", "equals");
                jsonobject.put("filterValue", "true");
            }
            apiclient.sendRequest("people.get", jsonobject,
                    new GetUsersHandler(withGame ? "getFriendsWithGame" : "getFriends", callback));
        } catch (JSONException jsonexception) {
            callback.onError(new Error(ErrorCode.BAD_REQUEST, jsonexception));
        } catch (SDKException sdkexception) {
            callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, sdkexception));
        }
    }
}

/**
 * Delivers a single people.get reply as one User built from the whole body; it reads no key
 * itself, so it has no unexpected-response path.
 */
final class GetUserHandler extends JsonResponseHandler
{
    protected People.OnGetUserComplete callback;

    GetUserHandler(People.OnGetUserComplete oncomplete) {
        super(oncomplete);
        callback = oncomplete;
    }

    @Override
    public final void onFailure(Error error, JSONObject jsonobject) {
        Logger.error("JPPeople", "getUser request failure" + error.getCode() + error.getDescription());
        callback.onError(error);
    }

    @Override
    public final void onNetworkFailure(Throwable throwable, String s) {
        Logger.error("JPPeople", "getUser request failure due to not connecting to the server: " + throwable.getMessage());
        callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, throwable));
    }

    @Override
    public final void onSuccess(JSONObject jsonobject) {
        Logger.debug("JPPeople", "getUser - response from server:" + jsonobject);
        callback.onSuccess(new User(jsonobject));
    }
}

/**
 * Shared by getUsers, getFriends and getFriendsWithGame; operation only appears in log text, so
 * the three calls log differently but parse alike.
 */
final class GetUsersHandler extends JsonResponseHandler
{
    protected People.OnGetUsersComplete callback;
    private final String operation;

    GetUsersHandler(String operation, People.OnGetUsersComplete oncomplete) {
        super(oncomplete);
        callback = oncomplete;
        this.operation = operation;
    }

    @Override
    public final void onFailure(Error error, JSONObject jsonobject) {
        Logger.error("JPPeople", operation + " request failure" + error.getCode() + error.getDescription());
        callback.onError(error);
    }

    @Override
    public final void onNetworkFailure(Throwable throwable, String s) {
        Logger.error("JPPeople", operation + " request failure due to not connecting to the server: " + throwable.getMessage());
        callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, throwable));
    }

    @Override
    public final void onSuccess(JSONObject jsonobject) {
        Logger.debug("JPPeople", operation + " - response from server:" + jsonobject);
        ArrayList arraylist = new ArrayList();
        try {
            // Without an "entry" array the body is read as one user, kept only when it has an id.
            if (jsonobject.optJSONArray("entry") != null) {
                JSONArray jsonarray = jsonobject.getJSONArray("entry");
                // Each element becomes a User; an element that is not an object throws and the
                // whole reply becomes SERVER_UNEXPECTED_RESPONSE.
                for (int i = 0; i < jsonarray.length(); i++)
                    arraylist.add(new User(jsonarray.getJSONObject(i)));
            } else {
                // A reply without an "entry" array is taken as one user; if its id is empty the
                // result is an empty list rather than a list holding one blank User.
                User user = new User(jsonobject);
                if (user.getId().length() > 0)
                    arraylist.add(user);
            }
            PagingResult pagingresult = new PagingResult();
            // Paging is read from the top-level reply, whichever of the two shapes it had.
            pagingresult.setFromResponseJson(jsonobject);
            callback.onSuccess(arraylist, pagingresult);
        } catch (JSONException jsonexception) {
            callback.onError(new Error(ErrorCode.SERVER_UNEXPECTED_RESPONSE, jsonexception));
        }
    }
}
