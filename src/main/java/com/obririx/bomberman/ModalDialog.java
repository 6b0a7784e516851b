/*
 * Holds the settings of either form, a CountDownLatch of one that the first answer releases, and
 * the answer in a field the waiting thread reads. Calls must come in this order: post run() to the
 * UI thread, call latchWait() on the caller's thread, then read getReturnString().
 */
package com.obririx.bomberman;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.CountDownLatch;

/**
 * A dialog that native code waits on: run() shows it on the UI thread (on JNIInterface.activity),
 * latchWait() blocks the calling thread until it is answered, and getReturnString() then gives the
 * label of the pressed button (the close label for the web page form).
 */
public class ModalDialog implements Runnable {

	private final CountDownLatch latch = new CountDownLatch(1);
	private String title;
	private String message;
	private String button1;
	private String button2;
	private String url;
	private String closeLabel;
	private int mode;
	/**
	 * Volatile so the waiting thread sees the label written on the UI thread.
	 */
	private volatile String returnString = null;

	/**
	 * A yes/no dialog with two buttons.
	 */
	public ModalDialog(String title, String message, String button1, String button2) {
		this.title = title;
		this.message = message;
		this.button1 = button1;
		this.button2 = button2;
	}

	/**
	 * A web page on url with one close button. mode 0 fills the screen; any other mode shows it as
	 * a floating dialog.
	 */
	public ModalDialog(String url, String closeLabel, int mode) {
		this.url = url;
		this.closeLabel = closeLabel;
		this.mode = mode;
	}

	public void run() {
		// Only the web-page constructor sets url, so null selects the yes/no form.
		if (url == null) {
			// Not cancelable, so the back key or an outside touch cannot close it without an
			// answer, which would leave latchWait blocked.
			new AlertDialog.Builder(JNIInterface.activity)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(button1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						answer(button1);
					}
				})
				.setNegativeButton(button2, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						answer(button2);
					}
				})
				.show();
			return;
		}
		// Mode 0 picks the fullscreen theme and any other mode the floating dialog theme.
		final Dialog dialog = new Dialog(JNIInterface.activity, mode == 0
				? android.R.style.Theme_Black_NoTitleBar_Fullscreen : android.R.style.Theme_Dialog);
		LinearLayout layout = new LinearLayout(JNIInterface.activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		WebView webView = new WebView(JNIInterface.activity);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another app.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		// Height 0 with weight 1 lets the page take all the space the close button leaves.
		layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		Button close = new Button(JNIInterface.activity);
		close.setText(closeLabel);
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		layout.addView(close, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		dialog.setContentView(layout);
		// The close button and the back key both end here.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				answer(closeLabel);
			}
		});
		webView.loadUrl(url);
		dialog.show();
		// Sizing is applied after show(), stretching the window to the whole screen in both modes.
		dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	}

	/**
	 * The first answer releases the latch; countDown on a latch already at zero does nothing, so a
	 * later call changes only returnString.
	 */
	private void answer(String label) {
		returnString = label;
		latch.countDown();
	}

	/**
	 * Blocks the calling thread until the dialog is answered. Must not run on the UI thread.
	 */
	public void latchWait() {
		try {
			latch.await();
		} catch (InterruptedException e) {
			// Restores the interrupt flag, and the call returns early with getReturnString()
			// possibly still null.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * @return null until answered, then the pressed label
	 */
	public String getReturnString() {
		return returnString;
	}
}
