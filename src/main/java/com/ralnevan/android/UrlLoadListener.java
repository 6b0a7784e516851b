/*
 * Listener attached through ProxyWebViewClient.attachCallback for URL load results and override
 * checks.
 */
package com.ralnevan.android;

public interface UrlLoadListener
{
  void onResult(String description, String failingUrl);

  boolean shouldOverrideUrl(String url);
}
