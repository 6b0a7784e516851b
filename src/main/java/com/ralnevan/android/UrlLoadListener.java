package com.ralnevan.android;

/**
 * Callback pair attached to a ProxyWebViewClient through attachCallback.
 */
public abstract interface UrlLoadListener
{
  public abstract void onResult(String description, String failingUrl);

  public abstract boolean shouldOverrideUrl(String url);
}
