package com.ralnevan.android.social.common;

import com.ralnevan.android.Error;

/**
 * Result of Profanity.checkProfanity: isValid is true when the text holds no NG word.
 */
public interface Profanity$OnCheckProfanityComplete {

  void onSuccess(boolean isValid);

  void onError(Error error);
}
