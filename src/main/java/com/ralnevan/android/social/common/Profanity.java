package com.ralnevan.android.social.common;

import com.ralnevan.android.Platform;
import com.ralnevan.android.jp.social.common.ProfanityRequests;

/**
 * Forwards to ProfanityRequests in Japan and Korea only. Elsewhere content is ignored and the
 * callback never runs.
 */
public final class Profanity {

    public static void checkProfanity(String content,
        final Profanity$OnCheckProfanityComplete callback) {
        if (Platform.isJapanRegion()) {
            ProfanityRequests.checkProfanity(content, callback);
        }
        else
            if (Platform.isKoreaRegion()) {
                ProfanityRequests.checkProfanity(content, callback);
            }
    }
}
