/*
 * Callback with a single hook, run when the connection-error dialog is confirmed.
 */
package com.ralnevan.android.jp.widget;

public interface JpWebViewCallback
{
  void onComplete();
}
