package com.ralnevan.android.social.common;

import java.util.ArrayList;

/**
 * Callbacks for openFriendPicker. Both id lists are raw ArrayLists.
 */
public interface Service$OnFriendPickerComplete {

  void onDismiss();

  void onInviteSent(ArrayList userIds);

  void onPicked(ArrayList userIds);
}
