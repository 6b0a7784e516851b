/*
 * Base for the web dialogs: a subclass calls layoutWebView from onCreate to wrap its web view in a
 * frame with a centred spinner and size the window from a ratio pair. The loading flag is stored
 * apart from the spinner, so setLoading may be called before the layout exists and still take
 * effect once it is built. setCancelable records its flag so subclasses can reapply it after
 * creation.
 */
package com.ralnevan.android.jp;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Frame of the SDK's web dialogs: a web view sized as a share of the screen, with a loading
 * spinner over it.
 */
public abstract class BaseDialog extends Dialog {
  /** Width and height of the dialog as fractions of the screen, on tablets and on phones. */
  protected float[] tabletRatios = { 0.8f, 0.8f };
  protected float[] phoneRatios = { 0.95f, 0.9f };
  /** Kept so that onCreate can apply the flag given before the dialog was created. */
  protected boolean cancelable = true;
  private ProgressBar spinner;
  private boolean loading;

  public BaseDialog(Context context) {
    super(context);
    // The no-title feature must be requested before any content is set, which is why it happens in
    // the constructor.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
  }

  @Override
  public void setCancelable(boolean flag) {
    this.cancelable = flag;
    super.setCancelable(flag);
  }

  /**
   * Makes the web view the dialog's content, sized by ratios ({width, height} of the screen).
   */
  protected void layoutWebView(WebView webView, float[] ratios) {
    // A view can have only one parent; detaching it lets the same web view be laid out again when
    // the dialog is recreated.
    if (webView.getParent() != null) {
      ((ViewGroup) webView.getParent()).removeView(webView);
    }
    FrameLayout frame = new FrameLayout(getContext());
    frame.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    spinner = new ProgressBar(getContext());
    frame.addView(spinner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    setContentView(frame);
    DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
    // Example: on a 1080×1920 phone with phoneRatios the window becomes 1026×1728 (1080×0.95 and
    // 1920×0.9); the int casts truncate any fraction.
    getWindow().setLayout((int) (metrics.widthPixels * ratios[0]), (int) (metrics.heightPixels * ratios[1]));
    // Applies a loading state that was set before the spinner existed.
    setLoading(loading);
  }

  /** Shows or hides the loading spinner. */
  public void setLoading(boolean loading) {
    this.loading = loading;
    // The spinner is null until layoutWebView has run; only the flag is kept until then.
    if (spinner != null) {
      spinner.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
  }
}
