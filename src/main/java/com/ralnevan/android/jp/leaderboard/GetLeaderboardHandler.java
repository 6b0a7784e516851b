/*
 * Handles the reply to a leaderboards.get request for a single id and reports to an
 * OnGetLeaderboardComplete callback. The Error given to onFailure is logged and forwarded, and a
 * connection failure becomes NETWORK_UNAVAILABLE. A successful reply becomes one
 * LeaderboardResponse.
 */
package com.ralnevan.android.jp.leaderboard;

import com.ralnevan.android.Error;
import com.ralnevan.android.JsonResponseHandler;
import com.ralnevan.android.social.common.Leaderboard;
import com.ralnevan.android.social.common.LeaderboardResponse;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.Logger;

import org.json.JSONObject;

public final class GetLeaderboardHandler extends JsonResponseHandler {

    /**
     * The same listener passed to the superclass, kept with its single-leaderboard type.
     */
    protected Leaderboard.OnGetLeaderboardComplete callback;

    GetLeaderboardHandler(Leaderboard.OnGetLeaderboardComplete oncomplete) {
        super(oncomplete);
        callback = oncomplete;
    }

    @Override
    public final void onFailure(Error error, JSONObject jsonobject) {
        Logger.error("JPLeaderboard", (new StringBuilder())
                .append("getLeaderboard - request failure")
                .append(error.getCode()).append(" - ")
                .append(error.getDescription()).toString());
        callback.onError(error);
    }

    @Override
    public final void onNetworkFailure(Throwable throwable, String s) {
        Logger.error("JPLeaderboard", (new StringBuilder())
                .append("getLeaderboard - request failure due to not connecting to the server: ")
                .append(throwable.getMessage()).toString());
        // The throwable is kept as the Error's cause for the listener.
        callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, throwable));
    }

    @Override
    public final void onSuccess(JSONObject jsonobject) {
        Logger.debug("RalnevanJsonHttpResponseHandler", (new StringBuilder())
                .append("getLeaderboard - response from server:")
                .append(jsonobject).toString());
        // The whole reply is read as one leaderboard, with no "entry" unwrapping, no empty-id
        // check and no JSONException catch, unlike the list handlers.
        LeaderboardResponse leaderboardresponse = new LeaderboardResponse(
                jsonobject);
        callback.onSuccess(leaderboardresponse);
    }
}
