/*
 * Plain holder of public flags, all false on construction, so a caller sets only those it needs
 * before a page is loaded.
 */
package com.ralnevan.android;

/**
 * How a web dialog or the login dialog loads a page: whether it is shown, kept, timed out or
 * retried, and which request parameters and bridges the page gets.
 */
public class LoadOptions
{
  public boolean show;
  public boolean persistent;
  public boolean useTimeout;
  public boolean retryPending;
  public boolean needRequestParams;
  public boolean needLoadCommand;
  public boolean needResultCallback;
  public boolean needBridge;
}
