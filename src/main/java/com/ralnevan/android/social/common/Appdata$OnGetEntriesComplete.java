package com.ralnevan.android.social.common;

import com.ralnevan.android.Error;

import java.util.HashMap;

/**
 * Result of Appdata.getEntries: the stored key/value pairs (String to String).
 */
public interface Appdata$OnGetEntriesComplete {

  void onSuccess(HashMap entries);

  void onError(Error error);
}
