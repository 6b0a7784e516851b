/*
 * Listener for web dialog commands with parameters, closing, and loaded URLs.
 */
package com.ralnevan.android;

import java.util.HashMap;

public interface WebDialogListener
{
  void onAction(String command, HashMap params);

  void onClose();

  void onUrlLoaded(String url);
}
