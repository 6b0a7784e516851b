package com.ralnevan.android.social.common;

import com.ralnevan.android.Error;

/**
 * Result of RemoteNotification.setRemoteNotificationsEnabled.
 */
public interface RemoteNotification$OnSetRemoteNotificationsEnabledComplete {

  void onSuccess();

  void onError(Error error);
}
