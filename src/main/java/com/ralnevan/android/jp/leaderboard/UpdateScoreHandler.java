/*
 * Reports the reply to a scores.update request to an OnUpdateCurrentUserScoreComplete callback.
 * The Error given to onFailure is logged and passed on unchanged, and a connection failure becomes
 * NETWORK_UNAVAILABLE. On success the whole reply, for which updateCurrentUserScore asks only the
 * "value" field, is parsed into one LeaderboardTopScore.
 */
package com.ralnevan.android.jp.leaderboard;

import com.ralnevan.android.Error;
import com.ralnevan.android.JsonResponseHandler;
import com.ralnevan.android.social.common.Leaderboard;
import com.ralnevan.android.social.common.LeaderboardTopScore;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.Logger;

import org.json.JSONObject;

public final class UpdateScoreHandler extends JsonResponseHandler {

    /**
     * Holds the same listener passed to the superclass, typed as the update listener so the score
     * object can be delivered directly.
     */
    protected Leaderboard.OnUpdateCurrentUserScoreComplete callback;

    UpdateScoreHandler(
            Leaderboard.OnUpdateCurrentUserScoreComplete oncomplete) {
        super(oncomplete);
        callback = oncomplete;
    }

    @Override
    public final void onFailure(Error error, JSONObject jsonobject) {
        Logger.error("JPLeaderboard", (new StringBuilder())
                .append("updateCurrentUserScore request failure")
                .append(error.getCode()).append(error.getDescription())
                .toString());
        callback.onError(error);
    }

    @Override
    public final void onNetworkFailure(Throwable throwable, String s) {
        Logger.error("JPLeaderboard", (new StringBuilder())
                .append("updateCurrentUserScore request failure due to not connecting to the server: ")
                .append(throwable.getMessage()).toString());
        // The throwable is kept as the Error's cause so the listener can see why the connection
        // failed.
        callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, throwable));
    }

    @Override
    public final void onSuccess(JSONObject jsonobject) {
        Logger.debug("JPLeaderboard", (new StringBuilder())
                .append("updateCurrentUserScore - response from server:")
                .append(jsonobject).toString());
        callback.onSuccess(new LeaderboardTopScore(jsonobject));
    }
}
