/*
 * Connects a WebView page's file input to the system content picker. The two shorter overloads
 * pass empty strings on to the three-argument form. That form stores the page's callback and
 * starts a GET_CONTENT intent for images through RalnevanProxyActivity with request code 1. It
 * later hands the picked Uri, or null, back to that callback.
 */
package com.ralnevan.android.jp.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.ralnevan.android.activity.RalnevanProxyActivity;
import com.ralnevan.android.utils.Logger;

public final class FileChooserChromeClient extends WebChromeClient
{
	static String tag;
	ValueCallback mUploadFile;
	
	static
	{
		tag = "JPUIWebChromeClient";
	}
	
	public void openFileChooser(final ValueCallback callback, final String acceptType)
	{
		openFileChooser(callback, acceptType, "");
	}
	
	public void openFileChooser(final ValueCallback callback)
	{
		openFileChooser(callback, "", "");
	}
	
	@Override
	public void openFileChooser(final ValueCallback uploadFile, final String acceptType, final String capture)
	{
		// A second call before the result arrives overwrites this, so that result goes to the
		// newer callback.
		this.mUploadFile = uploadFile;
		final Intent intent = new Intent("android.intent.action.GET_CONTENT");
		intent.addCategory("android.intent.category.OPENABLE");
		intent.setType("image/*");
		RalnevanProxyActivity.startActivityForResultViaProxy(null, intent, 1, new RalnevanProxyActivity.ActivityResultListener() {
			@Override
			public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
				if (requestCode == 1) {
					if (mUploadFile != null) {
						Uri uri = null;
						if (data != null) {
							if (resultCode == Activity.RESULT_OK) {
								uri = data.getData();
							}
						}
						mUploadFile.onReceiveValue(uri);
						mUploadFile = null;
						Logger.error(FileChooserChromeClient.tag, "mUploadFile.onReceiveValue(" + uri + ")");
					}
				}
			}
		});
	}
}
