package com.ralnevan.android.social.common;

import com.ralnevan.android.Error;
import com.ralnevan.android.social.PagingResult;

import java.util.ArrayList;

/**
 * Result of the People list calls: a list of User and the page.
 */
public interface People$OnGetUsersComplete {

  void onSuccess(ArrayList users, PagingResult paging);

  void onError(Error error);
}
