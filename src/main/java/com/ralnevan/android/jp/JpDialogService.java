/*
 * Keeps two lists: permanent listeners from addDialogListener and one-shot callbacks from
 * startDialog. startDialog builds the page URL, then on the UI thread refreshes the login cookies,
 * adds a controller listener that closes the dialog on dismiss_window, loads the page and wraps
 * the dismiss listener. On dismiss the wrapper restores the dialog's own DismissListener, removes
 * that controller listener and calls notifyDismiss, which tells every pending callback and
 * permanent listener once and empties pending. Of the lifecycle methods, only resume, pause and
 * destroy act, and only on a dialog owned by that activity.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.content.DialogInterface;

import com.ralnevan.android.LoadOptions;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.PlatformDelegate;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.WebDialogController;
import com.ralnevan.android.WebDialogListener;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service.OnDialogComplete;
import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Platform's delegate in JP and KR: opens the platform's pages in the web dialog of
 * JPWebDialogController, tells the listeners when the dialog closes, and passes the activity
 * lifecycle on to the dialog's web view.
 */
public final class JpDialogService implements PlatformDelegate {
    private static final String TAG = "JpDialogService";
    private final Activity activity;
    /** Told of every dialog this service opens. */
    private final List listeners = new ArrayList();
    /** The callbacks of the startDialog calls whose dialog is still open. */
    private final List pending = new ArrayList();

    public JpDialogService(Activity activity) {
        this.activity = activity;
    }

    /** The web dialog, or null while JPWebDialogController is not installed. */
    private static JPWebDialog webDialog() {
        try {
            // The cast assumes the installed controller is a JPWebDialogController; any other kind
            // throws ClassCastException instead of returning null.
            return ((JPWebDialogController) WebDialogController.getInstance()).dialog;
        } catch (SDKException e) {
            return null;
        }
    }

    @Override
    public void onActivityCreate(Activity activity) {
        Logger.verbose(TAG, "onActivityCreate:" + activity);
    }

    @Override
    public void onActivityStart(Activity activity) {
        Logger.verbose(TAG, "onActivityStart:" + activity);
    }

    @Override
    public void onActivityRestart(Activity activity) {
        Logger.verbose(TAG, "onActivityRestart:" + activity);
    }

    @Override
    public void onActivityResume(Activity activity) {
        JPWebDialog dialog = webDialog();
        // Matching the owner means lifecycle events from other activities never pause or resume
        // this web view.
        if (dialog != null && dialog.getOwnerActivity() == activity) {
            dialog.webView.onResume();
        }
    }

    @Override
    public void onActivityPause(Activity activity) {
        JPWebDialog dialog = webDialog();
        if (dialog != null && dialog.getOwnerActivity() == activity) {
            dialog.webView.onPause();
        }
    }

    @Override
    public void onActivityStop(Activity activity) {
        Logger.verbose(TAG, "onActivityStop:" + activity);
    }

    /** A dialog still open on a destroyed activity is closed, which tells its listeners. */
    @Override
    public void onActivityDestroy(Activity activity) {
        JPWebDialog dialog = webDialog();
        if (dialog != null && dialog.getOwnerActivity() == activity && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public synchronized void addDialogListener(OnDialogComplete listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public synchronized void removeDialogListener(OnDialogComplete listener) {
        listeners.remove(listener);
    }

    /**
     * Opens &lt;baseUrl&gt;/&lt;dialogId&gt; (dialogId is a server-relative page path) in the web
     * dialog on the UI thread. When the dialog closes, the listener (may be null) and the added
     * dialog listeners get onDismiss. Throws SDKException when the SDK is not initialised.
     */
    @Override
    public void startDialog(String dialogId, final OnDialogComplete listener) throws SDKException {
        // Example: with base URL B, both "foo" and "/foo" become B + "/foo" with a single slash; a
        // null dialogId throws NullPointerException.
        final String url = ServerConfig.getInstance().getBaseUrl() + (dialogId.startsWith("/") ? "" : "/") + dialogId;
        final LoginController login = LoginController.getInstance();
        final JPWebDialog dialog = webDialog();
        // Checked before anything is queued, so a missing dialog fails the call at once and no
        // callback is recorded.
        if (dialog == null) {
            throw new SDKException("The web dialog is not ready.");
        }
        final JPWebDialogController controller = (JPWebDialogController) WebDialogController.getInstance();
        // The dialog is not cancelable: the page closes it with ngcore:///dismiss_window.
        final WebDialogListener closer = new WebDialogListener() {
            public void onAction(String command, HashMap params) {
                // Any other command from the page is ignored.
                if ("dismiss_window".equals(command)) {
                    dialog.dismiss();
                }
            }

            public void onClose() {
            }

            public void onUrlLoaded(String url) {
            }
        };
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Uses the service lock because notifyDismiss copies and clears pending under the
                // same lock.
                synchronized (JpDialogService.this) {
                    if (listener != null) {
                        pending.add(listener);
                    }
                }
                // Sets the SDK cookies the page reads.
                login.showLoginDialog();
                LoadOptions options = new LoadOptions();
                options.show = true;
                options.useTimeout = true;
                // Added before the load so the page's dismiss_window is heard; the dismiss wrapper
                // removes it, so listeners from earlier calls do not pile up on the controller.
                controller.addListener(closer);
                dialog.loadUrl(url, options);
                Logger.verbose(TAG, "loading url:" + url);
                // The first show installs the dialog's own DismissListener; it is chained here
                // and put back once this dialog has closed.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialogInterface) {
                        DismissListener own = new DismissListener(dialog);
                        // Puts the dialog's own listener back, then runs it once by hand so its
                        // work still happens for this dismissal.
                        dialog.setOnDismissListener(own);
                        own.onDismiss(dialogInterface);
                        controller.removeListener(closer);
                        notifyDismiss();
                    }
                });
            }
        });
    }

    private void notifyDismiss() {
        List told;
        // The snapshot is taken under the lock and the callbacks run outside it, so a listener may
        // add or remove listeners without changing the current round.
        synchronized (this) {
            told = new ArrayList(pending);
            pending.clear();
            // A callback both passed to startDialog and added as a listener appears twice in the
            // snapshot and gets onDismiss twice.
            told.addAll(listeners);
        }
        for (Object listener : told) {
            ((OnDialogComplete) listener).onDismiss();
        }
    }
}
