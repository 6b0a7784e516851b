/*
 * A single callback with no result; unlike the jp OnDialogComplete, it extends nothing.
 */
package com.ralnevan.android.social.jp;

/**
 * Told when the share message view opened by Service.shareMessage is dismissed.
 */
public interface OnShareMessageComplete {
    void onDismiss();
}
