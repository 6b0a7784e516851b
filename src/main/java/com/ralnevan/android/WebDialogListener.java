package com.ralnevan.android;

import java.util.HashMap;

/**
 * Receives actions, close events and loaded URLs from a web dialog.
 */
public abstract interface WebDialogListener
{
  public abstract void onAction(String paramString, HashMap paramHashMap);

  public abstract void onClose();

  public abstract void onUrlLoaded(String paramString);
}
