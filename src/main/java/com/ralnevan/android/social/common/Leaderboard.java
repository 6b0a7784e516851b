package com.ralnevan.android.social.common;

import com.ralnevan.android.Platform;
import com.ralnevan.android.jp.leaderboard.LeaderboardRequests;
import com.ralnevan.android.social.PagingOption;

import java.util.ArrayList;

/**
 * Every method forwards its arguments unchanged to LeaderboardRequests when the region is Japan or
 * Korea. In any other region the call does nothing and the callback is never invoked, so code
 * waiting on it gets no result.
 */
public class Leaderboard {

    public static void deleteCurrentUserScore(final String leaderboardId,
        final Leaderboard$OnDeleteCurrentUserScoreComplete callback) {
        if (Platform.isJapanRegion()) {
            LeaderboardRequests.deleteCurrentUserScore(leaderboardId, callback);
        } else if (Platform.isKoreaRegion()) {
            LeaderboardRequests.deleteCurrentUserScore(leaderboardId, callback);
        }
    }


    /**
     * selectedFields is passed through unchecked, so null or empty arrays reach
     * LeaderboardRequests as given.
     */
    public static void getAllLeaderboards(final Leaderboard$Field[] selectedFields,
            final Leaderboard$OnGetAllLeaderboardsComplete callback) {
        if (Platform.isJapanRegion()) {
            LeaderboardRequests.getAllLeaderboards(selectedFields, callback);
        } else if (Platform.isKoreaRegion()) {
            LeaderboardRequests.getAllLeaderboards(selectedFields, callback);
        }
    }

    /**
     * pagingOption is forwarded as is, with no defaults applied here.
     */
    public static void getFriendsScoresList(final String leaderboardId, final Leaderboard$Field[] selectedFields,
            final PagingOption pagingOption, final Leaderboard$OnGetFriendsScoresListComplete callback) {
        if (Platform.isJapanRegion()) {
            LeaderboardRequests.getFriendsScoresList(leaderboardId, selectedFields, pagingOption, callback);
        } else if (Platform.isKoreaRegion()) {
            LeaderboardRequests.getFriendsScoresList(leaderboardId, selectedFields, pagingOption, callback);
        }
    }

    public static void getLeaderboard(final String leaderboardId,
        final Leaderboard$Field[] selectedFields,
        final Leaderboard$OnGetLeaderboardComplete callback) {
        if (Platform.isJapanRegion()) {
            LeaderboardRequests.getLeaderboard(leaderboardId, selectedFields, callback);
        } else if (Platform.isKoreaRegion()) {
            LeaderboardRequests.getLeaderboard(leaderboardId, selectedFields, callback);
        }
    }

    /**
     * leaderboardIds is a raw ArrayList, and its element type is not checked here.
     */
    public static void getLeaderboards(
        final ArrayList leaderboardIds,
        final Leaderboard$Field[] selectedFields,
        final Leaderboard$OnGetLeaderboardsComplete callback) {
        if (Platform.isJapanRegion()) {
            LeaderboardRequests.getLeaderboards(leaderboardIds, selectedFields, callback);
        } else if (Platform.isKoreaRegion()) {
            LeaderboardRequests.getLeaderboards(leaderboardIds, selectedFields, callback);
        }
    }

    /**
     * userId is passed unchanged, and no current-user default is filled in here.
     */
    public static void getScore(final String leaderboardId,
        final String userId,
        final Leaderboard$Field[] selectedFields,
        final Leaderboard$OnGetScoreComplete callback) {
        if (Platform.isJapanRegion()) {
            LeaderboardRequests.getScore(leaderboardId, userId, selectedFields, callback);
        } else if (Platform.isKoreaRegion()) {
            LeaderboardRequests.getScore(leaderboardId, userId, selectedFields, callback);
        }
    }


    public static void getTopScoresList(final String leaderboardId,
        final Leaderboard$Field[] selectedFields, final PagingOption pagingOption,
        final Leaderboard$OnGetTopScoresListComplete callback) {
        if (Platform.isJapanRegion()) {
            LeaderboardRequests.getTopScoresList(leaderboardId, selectedFields, pagingOption, callback);
        } else if (Platform.isKoreaRegion()) {
            LeaderboardRequests.getTopScoresList(leaderboardId, selectedFields, pagingOption, callback);
        }
    }

    /**
     * score is a double and is forwarded without rounding or range checks.
     */
    public static void updateCurrentUserScore(final String leaderboardId,
            double score, final Leaderboard$OnUpdateCurrentUserScoreComplete callback) {
        if (Platform.isJapanRegion()) {
            LeaderboardRequests.updateCurrentUserScore(leaderboardId, score, callback);
        } else if (Platform.isKoreaRegion()) {
            LeaderboardRequests.updateCurrentUserScore(leaderboardId, score, callback);
        }
    }
}
