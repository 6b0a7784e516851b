/*
 * Provides static entry points for leaderboard requests. Each method checks Platform for the Japan
 * region, then the Korea region, and in either case passes its arguments and callback unchanged to
 * the matching LeaderboardRequests method. Field values select which leaderboard and score
 * attributes a request asks for. Results arrive only through the callback interfaces, and when
 * neither region applies no request is made and no callback runs.
 */
package com.ralnevan.android.social.common;

import com.ralnevan.android.Error;
import com.ralnevan.android.Platform;
import com.ralnevan.android.jp.leaderboard.LeaderboardRequests;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;

import java.util.ArrayList;

public class Leaderboard {

    /**
     * Selectable attributes of leaderboards and scores, each tied to the key string that getKey
     * returns. Constant names and keys differ for several entries, so name() is not the key:
     * FORMAT maps to "scoreFormat" and PRECISION to "scorePrecision".
     */
    public enum Field {
        ID("id"), APP_ID("appId"), TITLE("title"), FORMAT("scoreFormat"), PRECISION("scorePrecision"), ICON_URL("iconUrl"), ALLOW_LOWER_SCORE("allowLowerScore"), REVERSE("reverse"), DEFAULT_SCORE("defaultScore"), ARCHIVED("archived"), PUBLISHED("published"), UPDATED("updated"), USER_ID("userId"), VALUE("value"), DISPLAY_VALUE("displayValue"), RANK("rank");

        /**
         * Set once by the constructor and never changed.
         */
        private String key;
        Field(String key) { this.key = key; }
        public final String getKey() { return key; }
    }

    /** Each callback gets onSuccess with the parsed answer, or onError. */
    public interface OnDeleteCurrentUserScoreComplete { void onSuccess(); void onError(Error error); }

    /**
     * Replies with a list of leaderboards plus paging. getAllLeaderboards takes no ids, while
     * getLeaderboards takes a list of ids and replies through OnGetLeaderboardsComplete.
     */
    public interface OnGetAllLeaderboardsComplete { void onSuccess(ArrayList leaderboards, PagingResult paging); void onError(Error error); }

    public interface OnGetFriendsScoresListComplete { void onSuccess(ArrayList scores, PagingResult paging); void onError(Error error); }

    public interface OnGetLeaderboardComplete { void onSuccess(LeaderboardResponse leaderboard); void onError(Error error); }

    public interface OnGetLeaderboardsComplete { void onSuccess(ArrayList leaderboards, PagingResult paging); void onError(Error error); }

    /**
     * Score lookups and score updates both deliver a LeaderboardTopScore.
     */
    public interface OnGetScoreComplete { void onSuccess(LeaderboardTopScore score); void onError(Error error); }

    public interface OnGetTopScoresListComplete { void onSuccess(ArrayList scores, PagingResult paging); void onError(Error error); }

    public interface OnUpdateCurrentUserScoreComplete { void onSuccess(LeaderboardTopScore score); void onError(Error error); }

    /**
     * Only the leaderboard id is needed; no user id is passed for the current user.
     */
    public static void deleteCurrentUserScore(final String leaderboardId,
        final OnDeleteCurrentUserScoreComplete callback) {
        if (Platform.isJapanRegion()) {
            LeaderboardRequests.deleteCurrentUserScore(leaderboardId, callback);
        } else if (Platform.isKoreaRegion()) {
            LeaderboardRequests.deleteCurrentUserScore(leaderboardId, callback);
        }
    }


    /**
     * selectedFields chooses which Field attributes are requested and is forwarded as is.
     */
    public static void getAllLeaderboards(final Field[] selectedFields,
            final OnGetAllLeaderboardsComplete callback) {
        if (Platform.isJapanRegion()) {
            LeaderboardRequests.getAllLeaderboards(selectedFields, callback);
        } else if (Platform.isKoreaRegion()) {
            LeaderboardRequests.getAllLeaderboards(selectedFields, callback);
        }
    }

    /**
     * pagingOption picks the page of friends' scores, and the matching PagingResult arrives with
     * onSuccess.
     */
    public static void getFriendsScoresList(final String leaderboardId, final Field[] selectedFields,
            final PagingOption pagingOption, final OnGetFriendsScoresListComplete callback) {
        if (Platform.isJapanRegion()) {
            LeaderboardRequests.getFriendsScoresList(leaderboardId, selectedFields, pagingOption, callback);
        } else if (Platform.isKoreaRegion()) {
            LeaderboardRequests.getFriendsScoresList(leaderboardId, selectedFields, pagingOption, callback);
        }
    }

    public static void getLeaderboard(final String leaderboardId,
        final Field[] selectedFields,
        final OnGetLeaderboardComplete callback) {
        if (Platform.isJapanRegion()) {
            LeaderboardRequests.getLeaderboard(leaderboardId, selectedFields, callback);
        } else if (Platform.isKoreaRegion()) {
            LeaderboardRequests.getLeaderboard(leaderboardId, selectedFields, callback);
        }
    }

    /**
     * leaderboardIds is a raw ArrayList forwarded unchanged. The reply lists the leaderboards with
     * paging, though this method takes no PagingOption.
     */
    public static void getLeaderboards(
        final ArrayList leaderboardIds,
        final Field[] selectedFields,
        final OnGetLeaderboardsComplete callback) {
        if (Platform.isJapanRegion()) {
            LeaderboardRequests.getLeaderboards(leaderboardIds, selectedFields, callback);
        } else if (Platform.isKoreaRegion()) {
            LeaderboardRequests.getLeaderboards(leaderboardIds, selectedFields, callback);
        }
    }

    /**
     * userId names whose score to fetch, unlike deleteCurrentUserScore and updateCurrentUserScore,
     * which take no user id.
     */
    public static void getScore(final String leaderboardId,
        final String userId,
        final Field[] selectedFields,
        final OnGetScoreComplete callback) {
        if (Platform.isJapanRegion()) {
            LeaderboardRequests.getScore(leaderboardId, userId, selectedFields, callback);
        } else if (Platform.isKoreaRegion()) {
            LeaderboardRequests.getScore(leaderboardId, userId, selectedFields, callback);
        }
    }


    /**
     * Takes the same arguments as getFriendsScoresList but replies through
     * OnGetTopScoresListComplete.
     */
    public static void getTopScoresList(final String leaderboardId,
        final Field[] selectedFields, final PagingOption pagingOption,
        final OnGetTopScoresListComplete callback) {
        if (Platform.isJapanRegion()) {
            LeaderboardRequests.getTopScoresList(leaderboardId, selectedFields, pagingOption, callback);
        } else if (Platform.isKoreaRegion()) {
            LeaderboardRequests.getTopScoresList(leaderboardId, selectedFields, pagingOption, callback);
        }
    }

    /**
     * score is a double passed as is, and on success the callback gets the resulting
     * LeaderboardTopScore.
     */
    public static void updateCurrentUserScore(final String leaderboardId,
            double score, final OnUpdateCurrentUserScoreComplete callback) {
        if (Platform.isJapanRegion()) {
            LeaderboardRequests.updateCurrentUserScore(leaderboardId, score, callback);
        } else if (Platform.isKoreaRegion()) {
            LeaderboardRequests.updateCurrentUserScore(leaderboardId, score, callback);
        }
    }
}
