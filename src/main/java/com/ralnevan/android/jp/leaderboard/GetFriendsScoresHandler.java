/*
 * Parses the reply to a scores.get request for the current user's friends into a list of
 * LeaderboardTopScore objects plus paging data for an OnGetFriendsScoresListComplete callback. The
 * Error given to onFailure is logged and forwarded as is, and a connection failure becomes
 * NETWORK_UNAVAILABLE. On success the reply is read either as an "entry" array with one score per
 * element or as one bare score. A JSONException while reading it is reported as
 * SERVER_UNEXPECTED_RESPONSE instead of a success.
 */
package com.ralnevan.android.jp.leaderboard;

import com.ralnevan.android.Error;
import com.ralnevan.android.JsonResponseHandler;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.common.Leaderboard;
import com.ralnevan.android.social.common.LeaderboardTopScore;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GetFriendsScoresHandler extends JsonResponseHandler {

    protected Leaderboard.OnGetFriendsScoresListComplete callback;

    GetFriendsScoresHandler(
            Leaderboard.OnGetFriendsScoresListComplete oncomplete) {
        super(oncomplete);
        callback = oncomplete;
    }

    @Override
    public final void onFailure(Error error, JSONObject jsonobject) {
        Logger.error("JPLeaderboard", (new StringBuilder())
                .append("getFriendsScoresList request failure")
                .append(error.getCode()).append(error.getDescription())
                .toString());
        callback.onError(error);
    }

    @Override
    public final void onNetworkFailure(Throwable throwable, String s) {
        Logger.error("JPLeaderboard", (new StringBuilder())
                .append("getFriendsScoresList request failure due to not connecting to the server: ")
                .append(throwable.getMessage()).toString());
        callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, throwable));
    }

    @Override
    public final void onSuccess(JSONObject jsonobject) {
        Logger.debug("JPLeaderboard", (new StringBuilder())
                .append("getFriendsScoresList - response from server:")
                .append(jsonobject).toString());
        ArrayList arraylist = new ArrayList();
        try {
            PagingResult pagingresult;
            // optJSONArray returns null when "entry" is missing or is not an array, so a reply
            // like {"entry": {...}} takes the single-object branch.
            if (jsonobject.has("entry")
                    && jsonobject.optJSONArray("entry") != null) {
                JSONArray jsonarray = jsonobject.getJSONArray("entry");
                for (int i = 0; i < jsonarray.length(); i++) {
                    LeaderboardTopScore leaderboardtopscore = new LeaderboardTopScore(
                            jsonarray.getJSONObject(i));
                    arraylist.add(leaderboardtopscore);
                }

            } else {
                LeaderboardTopScore leaderboardtopscore1 = new LeaderboardTopScore(
                        jsonobject);
                // The whole reply is read as one score and kept only if its user id is non-empty,
                // so an empty user id gives an empty list instead of a blank row.
                if (leaderboardtopscore1.getUserId().length() > 0)
                    arraylist.add(leaderboardtopscore1);
            }
            pagingresult = new PagingResult();
            // Paging data is read from the top-level reply whichever branch built the list.
            pagingresult.setFromResponseJson(jsonobject);
            callback.onSuccess(arraylist, pagingresult);

        }catch (JSONException jsonexception) {
            callback.onError(new Error(ErrorCode.SERVER_UNEXPECTED_RESPONSE,
                    jsonexception));
        }
    }
}
