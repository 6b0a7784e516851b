/*
 * WebViewClient base whose subclasses bind a UrlLoadListener to a given URL.
 */
package com.ralnevan.android;

import android.webkit.WebViewClient;

public abstract class ProxyWebViewClient extends WebViewClient{
	public abstract void attachCallback(String url, UrlLoadListener listener);
}
