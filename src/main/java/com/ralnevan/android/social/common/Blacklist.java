/*
 * Checks a user against the blacklist by forwarding to BlacklistRequests in the Japan or Korea
 * region, and the matches and paging come back through OnCheckBlacklistComplete.
 */
package com.ralnevan.android.social.common;

import com.ralnevan.android.Error;
import com.ralnevan.android.Platform;
import com.ralnevan.android.jp.social.common.BlacklistRequests;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import java.util.ArrayList;

public final class Blacklist {

    /**
     * Result of Blacklist.checkBlacklist: the ids (String) of the
     * users on the blacklist that match, and the page.
     */
    public interface OnCheckBlacklistComplete {

        void onSuccess(ArrayList entries, PagingResult paging);

        void onError(Error error);
    }

    /**
     * toUserId, jurisdictionId and pagingOption are forwarded unchanged. Outside both regions the
     * method does nothing and the callback never fires.
     */
    public static void checkBlacklist(String toUserId, String jurisdictionId,
        PagingOption pagingOption, final OnCheckBlacklistComplete callback) {
        if (Platform.isJapanRegion()) {
            BlacklistRequests.checkBlacklist(toUserId, jurisdictionId, pagingOption, callback);
        }
        else
            if (Platform.isKoreaRegion()) {
                BlacklistRequests.checkBlacklist(toUserId, jurisdictionId, pagingOption, callback);
            }

    }
}
