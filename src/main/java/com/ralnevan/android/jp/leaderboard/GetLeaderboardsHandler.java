/*
 * Parses the reply to a leaderboards.get request for an array of ids into a list of
 * LeaderboardResponse objects plus paging data for an OnGetLeaderboardsComplete callback. The
 * Error given to onFailure is logged and forwarded unchanged, and a connection failure becomes
 * NETWORK_UNAVAILABLE. On success the reply is read as an "entry" array with one leaderboard per
 * element, or else as one bare leaderboard. A JSONException while parsing is reported as
 * SERVER_UNEXPECTED_RESPONSE rather than a success.
 */
package com.ralnevan.android.jp.leaderboard;

import com.ralnevan.android.Error;
import com.ralnevan.android.JsonResponseHandler;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.common.Leaderboard;
import com.ralnevan.android.social.common.LeaderboardResponse;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GetLeaderboardsHandler extends JsonResponseHandler {

    protected Leaderboard.OnGetLeaderboardsComplete callback;

    GetLeaderboardsHandler(Leaderboard.OnGetLeaderboardsComplete oncomplete) {
        super(oncomplete);
        callback = oncomplete;
    }

    @Override
    public final void onFailure(Error error, JSONObject jsonobject) {
        Logger.error("JPLeaderboard", (new StringBuilder())
                .append("getLeaderboards - request failure")
                .append(error.getCode()).append(error.getDescription())
                .toString());
        callback.onError(error);
    }

    @Override
    public final void onNetworkFailure(Throwable throwable, String s) {
        Logger.error("JPLeaderboard", (new StringBuilder())
                .append("getLeaderboards - request failure due to not connecting to the server: ")
                .append(throwable.getMessage()).toString());
        callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, throwable));
    }

    @Override
    public final void onSuccess(JSONObject jsonobject) {
        Logger.debug("RalnevanJsonHttpResponseHandler", (new StringBuilder())
                .append("getLeaderboards - response from server:")
                .append(jsonobject).toString());
        ArrayList arraylist = new ArrayList();
        try {
            PagingResult pagingresult;
            // optJSONArray is null when "entry" is absent or holds something other than an array,
            // and either case goes to the single-object branch.
            if (jsonobject.has("entry")
                    && jsonobject.optJSONArray("entry") != null) {
                JSONArray jsonarray = jsonobject.getJSONArray("entry");
                for (int i = 0; i < jsonarray.length(); i++) {
                    LeaderboardResponse leaderboardresponse = new LeaderboardResponse(
                            jsonarray.getJSONObject(i));
                    arraylist.add(leaderboardresponse);
                }

            } else {
                LeaderboardResponse leaderboardresponse1 = new LeaderboardResponse(
                        jsonobject);
                // Even when several ids were asked for, a reply without an "entry" array yields at
                // most one leaderboard, and none if its id is empty.
                if (leaderboardresponse1.getId().length() > 0)
                    arraylist.add(leaderboardresponse1);
            }
            pagingresult = new PagingResult();
            // Paging data is taken from the top-level reply in both branches.
            pagingresult.setFromResponseJson(jsonobject);
            callback.onSuccess(arraylist, pagingresult);

        }catch (JSONException jsonexception) {
            callback.onError(new Error(ErrorCode.SERVER_UNEXPECTED_RESPONSE,
                    jsonexception));
        }

    }
}
