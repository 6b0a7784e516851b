/*
 * One static method: it checks the login rule, then hands the path and the caller's callback to
 * Platform.startDialog. Every path that does not reach the dialog ends at the shared onDismiss at
 * the bottom.
 */
package com.ralnevan.android.social.kr;

import com.ralnevan.android.Platform;
import com.ralnevan.android.UserSession;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.jp.OnDialogComplete;
import com.ralnevan.android.utils.Logger;

/**
 * Opens the platform's documents in the web dialog.
 */
public final class Service {

    /**
     * Opens the server-relative path in the web dialog and tells the callback when it is closed.
     * Outside experience mode the document needs a logged-in user; without one it is not opened
     * and the callback is told at once, as it is when the dialog cannot be opened.
     */
    public static void openDocumentUrl(String path, boolean experienceMode, OnDialogComplete callback) {
        UserSession session = UserSession.getInstance();
        // A null session counts as logged out, and experience mode skips the check entirely.
        if (!experienceMode && (session == null || !session.isLoggedIn())) {
            Logger.warn("KR::Service", "login is required to open " + path);
        } else {
            try {
                Platform.getInstance().startDialog(path, callback);
                // Returning here leaves onDismiss to the dialog, so the callback is told once, not
                // twice.
                return;
            } catch (SDKException e) {
                Logger.warn("KR::Service", "could not open " + path, e);
            }
        }
        if (callback != null) {
            callback.onDismiss();
        }
    }
}
