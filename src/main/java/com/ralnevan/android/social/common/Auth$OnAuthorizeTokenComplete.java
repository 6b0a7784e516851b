package com.ralnevan.android.social.common;

import com.ralnevan.android.Error;

/**
 * Result of Auth.authorizeToken: the verifier that goes with the authorised token.
 */
public interface Auth$OnAuthorizeTokenComplete {

  void onSuccess(String verifier);

  void onError(Error error);
}
