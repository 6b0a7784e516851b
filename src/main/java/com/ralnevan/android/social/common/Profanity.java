/*
 * Sends text to ProfanityRequests.checkProfanity in the Japan or Korea region and reports the
 * verdict through OnCheckProfanityComplete.
 */
package com.ralnevan.android.social.common;

import com.ralnevan.android.Error;
import com.ralnevan.android.Platform;
import com.ralnevan.android.jp.social.common.ProfanityRequests;

public final class Profanity {

    /**
     * Result of Profanity.checkProfanity: isValid is true when the text holds no NG word.
     */
    public interface OnCheckProfanityComplete {

        void onSuccess(boolean isValid);

        void onError(Error error);
    }

    /**
     * content is forwarded unchanged. In any other region nothing is sent and the callback is
     * never called.
     */
    public static void checkProfanity(String content,
        final OnCheckProfanityComplete callback) {
        if (Platform.isJapanRegion()) {
            ProfanityRequests.checkProfanity(content, callback);
        }
        else
            if (Platform.isKoreaRegion()) {
                ProfanityRequests.checkProfanity(content, callback);
            }
    }
}
