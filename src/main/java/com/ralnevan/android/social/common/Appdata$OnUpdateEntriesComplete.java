package com.ralnevan.android.social.common;

import com.ralnevan.android.Error;

/**
 * Result of Appdata.updateEntries.
 */
public interface Appdata$OnUpdateEntriesComplete {

  void onSuccess();

  void onError(Error error);
}
