/*
 * Confirm-dialog controller built on ActivityStateManager. The constructor refuses to run before
 * the manager exists. Each show method looks up the current activity, logs and returns when there
 * is none, and otherwise builds and shows an AlertDialog on that activity's UI thread. The
 * callbacks are called from the dialog's button and cancel listeners.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.ConfirmCallback;
import com.ralnevan.android.ConfirmCancelCallback;
import com.ralnevan.android.ConfirmDialogController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;

/**
 * Shows the SDK's confirm dialogs as AlertDialogs on the current activity's UI thread.
 */
public final class JpPlatformHandler extends ConfirmDialogController {
    private static final String TAG = "JpPlatformHandler";

    /**
     * Throws SDKException when there is no ActivityStateManager to find the activity with.
     */
    public JpPlatformHandler() throws SDKException {
        if (!ActivityStateManager.isInstantiated()) {
            throw new SDKException("ActivityStateManager is not initialized yet.");
        }
    }

    /**
     * One button, which closes the dialog and calls onConfirm; the back key does nothing.
     */
    @Override
    public final void showConfirm(final String title, final String message, final String button,
                                  final ConfirmCallback callback) {
        // Looked up on the calling thread; if the current activity changes before the runnable
        // runs, the dialog still goes to this one.
        final Activity activity = currentActivity(message);
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // setCancelable(false) blocks the back key and outside touches, so the button is
                // the only way to close the dialog; AlertDialog dismisses itself after the click.
                new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                callback.onConfirm();
                            }
                        }).show();
            }
        });
    }

    /**
     * Confirm and cancel buttons; the back key counts as cancel.
     */
    @Override
    public final void showConfirmWithCancel(final String title, final String message, final String ok,
                                            final String cancel, final ConfirmCancelCallback callback) {
        final Activity activity = currentActivity(message);
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Tapping either button dismisses the dialog rather than cancelling it, so the
                // cancel listener only fires for the back key or an outside touch and onCancel
                // runs once per close.
                new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                        .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                callback.onConfirm();
                            }
                        })
                        .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                callback.onCancel();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                callback.onCancel();
                            }
                        }).show();
            }
        });
    }

    private static Activity currentActivity(String message) {
        // This relies on the manager existing, which the constructor's isInstantiated check made
        // sure of.
        Activity activity = ActivityStateManager.getInstance().getCurrentActivity();
        if (activity == null) {
            // The message is logged so a dialog that could not be shown can be told apart from
            // others.
            Logger.error(TAG, "No activity to show the dialog on: " + message);
        }
        return activity;
    }
}
