package com.ralnevan.android.social.common;

import com.ralnevan.android.Error;

/**
 * Result of Appdata.deleteEntries.
 */
public interface Appdata$OnDeleteEntriesComplete {

  void onSuccess();

  void onError(Error error);
}
