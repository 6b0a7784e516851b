package com.ralnevan.android;

/**
 * Callback pair attached to a ProxyWebViewClient through attachCallback.
 */
public abstract interface UrlLoadListener
{
  public abstract void onResult(String paramString1, String paramString2);

  public abstract boolean shouldOverrideUrl(String paramString);
}
