package com.ralnevan.android.jp.widget;

import android.content.Context;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * The view hides both scroll bars, enables JavaScript, fills its parent and routes file-upload
 * requests through FileChooserChromeClient.
 */
public final class FullScreenWebView extends WebView
{
	/**
	 * Fills the parent in width and height. One instance is shared by every view of this class.
	 */
	static final FrameLayout.LayoutParams fillLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	
	public FullScreenWebView(final Context context)
	{
		super(context);
		
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		getSettings().setJavaScriptEnabled(true);
		setWebChromeClient(new FileChooserChromeClient());
		setLayoutParams(FullScreenWebView.fillLayoutParams);
	}
}
