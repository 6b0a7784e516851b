package com.ralnevan.android.social.common;

import com.ralnevan.android.Platform;
import com.ralnevan.android.jp.social.common.BlacklistRequests;
import com.ralnevan.android.social.PagingOption;

/**
 * Forwards to BlacklistRequests in Japan and Korea only. In other regions the call is dropped and
 * the callback never runs.
 */
public final class Blacklist {

    public static void checkBlacklist(String toUserId, String jurisdictionId,
        PagingOption pagingOption, final Blacklist$OnCheckBlacklistComplete callback) {
        if (Platform.isJapanRegion()) {
            BlacklistRequests.checkBlacklist(toUserId, jurisdictionId, pagingOption, callback);
        }
        else
            if (Platform.isKoreaRegion()) {
                BlacklistRequests.checkBlacklist(toUserId, jurisdictionId, pagingOption, callback);
            }

    }
}
