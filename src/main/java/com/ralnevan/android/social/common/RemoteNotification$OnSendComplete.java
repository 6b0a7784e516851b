package com.ralnevan.android.social.common;

import com.ralnevan.android.Error;

/**
 * Result of RemoteNotification.send.
 */
public interface RemoteNotification$OnSendComplete {

  void onSuccess();

  void onError(Error error);
}
