package com.ralnevan.android.social.common;

import com.ralnevan.android.Error;
import com.ralnevan.android.social.User;

/**
 * Result of People.getCurrentUser and getUser.
 */
public interface People$OnGetUserComplete {

  void onSuccess(User user);

  void onError(Error error);
}
