package com.ralnevan.android;

import java.util.HashMap;

/**
 * Receives actions, close events and loaded URLs from a web dialog.
 */
public abstract interface WebDialogListener
{
  public abstract void onAction(String command, HashMap params);

  public abstract void onClose();

  public abstract void onUrlLoaded(String url);
}
