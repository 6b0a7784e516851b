package com.ralnevan.android.social.common;

import com.ralnevan.android.Error;

/**
 * Result of RemoteNotification.getRemoteNotificationsEnabled.
 */
public interface RemoteNotification$OnGetRemoteNotificationsEnabledComplete {

  void onSuccess(boolean enabled);

  void onError(Error error);
}
