/*
 * Hands a token to AuthRequests.authorizeToken when the platform is in the Japan or Korea region,
 * and the verifier or error comes back through the callback.
 */
package com.ralnevan.android.social.common;

import com.ralnevan.android.Error;
import com.ralnevan.android.Platform;
import com.ralnevan.android.jp.social.common.AuthRequests;

public final class Auth {

    /**
     * Result of Auth.authorizeToken: the verifier that goes with the authorised token.
     */
    public interface OnAuthorizeTokenComplete {

        void onSuccess(String verifier);

        void onError(Error error);
    }

    /**
     * In any other region the call returns at once and the callback is never called.
     */
    public static void authorizeToken(String token,
        final OnAuthorizeTokenComplete callback) {
        if (Platform.isJapanRegion()) {
            AuthRequests.authorizeToken(token, callback);
        }
        else
            if (Platform.isKoreaRegion()) {
                AuthRequests.authorizeToken(token, callback);
            }
    }
}
