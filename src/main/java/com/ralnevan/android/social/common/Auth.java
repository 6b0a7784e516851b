package com.ralnevan.android.social.common;

import com.ralnevan.android.Platform;
import com.ralnevan.android.jp.social.common.AuthRequests;

/**
 * Forwards to AuthRequests in Japan and Korea only. Elsewhere the callback is never invoked.
 */
public final class Auth {

    public static void authorizeToken(String token,
        final Auth$OnAuthorizeTokenComplete callback) {
        if (Platform.isJapanRegion()) {
            AuthRequests.authorizeToken(token, callback);
        }
        else
            if (Platform.isKoreaRegion()) {
                AuthRequests.authorizeToken(token, callback);
            }
    }
}
