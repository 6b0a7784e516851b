package com.ralnevan.android.social.common;

import com.ralnevan.android.Error;
import com.ralnevan.android.social.PagingResult;

import java.util.ArrayList;

/**
 * Result of Blacklist.checkBlacklist: the ids (String) of the
 * users on the blacklist that match, and the page.
 */
public interface Blacklist$OnCheckBlacklistComplete {

  void onSuccess(ArrayList entries, PagingResult paging);

  void onError(Error error);
}
