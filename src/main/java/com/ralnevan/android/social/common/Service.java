/*
 * Gives static access to service screens and UI: balance buttons, the portal app, the friend
 * picker, user profiles and the bank screen. Each call forwards to ServiceRequests when Platform
 * reports the Japan or Korea region. The getBalanceButton overloads return what ServiceRequests
 * builds, or null elsewhere. openFriendPicker defers its work to the primary activity's UI thread,
 * and showCommunityUI calls launchPortalApp with no region check.
 */
package com.ralnevan.android.social.common;

import android.app.Activity;
import android.graphics.Rect;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.Platform;
import com.ralnevan.android.jp.social.common.ServiceRequests;
import com.ralnevan.android.social.BalanceButton;
import java.util.ArrayList;

public final class Service {

    /**
     * onPicked and onInviteSent each receive a list of user ids.
     */
    public interface OnFriendPickerComplete {

        void onDismiss();

        void onInviteSent(ArrayList userIds);

        void onPicked(ArrayList userIds);
    }

    /**
     * Told when a service screen opened by these methods is closed.
     */
    public interface OnDialogComplete {
        void onDismiss();
    }

    /**
     * Positions the button at x, y. It returns null when neither region applies, so callers should
     * check the result before use.
     */
    public static BalanceButton getBalanceButton(int x, int y) {
        BalanceButton balanceButton = null;
        if (Platform.isJapanRegion()) {
            balanceButton = ServiceRequests.getBalanceButton(x, y);
        }
        else
            if (Platform.isKoreaRegion()) {
                balanceButton = ServiceRequests.getBalanceButton(x, y);
            }
        return balanceButton;
    }

    /**
     * Works like the x, y overload but places the button by a Rect.
     */
    public static BalanceButton getBalanceButton(Rect rect) {
        BalanceButton balanceButton = null;
        if (Platform.isJapanRegion()) {
            balanceButton = ServiceRequests.getBalanceButton(rect);
        }
        else
            if (Platform.isKoreaRegion()) {
                balanceButton = ServiceRequests.getBalanceButton(rect);
            }
        return balanceButton;
    }

    public static void launchPortalApp(final OnDialogComplete callback) {
        if (Platform.isJapanRegion()) {
            ServiceRequests.launchPortalApp(callback);
        }
        else
            if (Platform.isKoreaRegion()) {
                ServiceRequests.launchPortalApp(callback);
            }
    }

    public static void openFriendPicker(final int pickerIndex, final OnFriendPickerComplete callback) {

        // Requires ActivityStateManager to hold a primary activity, since it is dereferenced at
        // once.
        Activity activity = ActivityStateManager.getInstance().getPrimaryActivity();
        // The region check and the picker call run later on the UI thread, so this method returns
        // before the picker opens.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (Platform.isJapanRegion()) {
                    ServiceRequests.openFriendPicker(pickerIndex, callback);
                }
                else
                    if (Platform.isKoreaRegion()) {
                        ServiceRequests.openFriendPicker(pickerIndex, callback);
                    }
            }
        });
    }

    public static void openUserProfile(String targetUserId,
        final OnDialogComplete callback) {
        if (Platform.isJapanRegion()) {
            ServiceRequests.openUserProfile(targetUserId, callback);
        }
        else
            if (Platform.isKoreaRegion()) {
                ServiceRequests.openUserProfile(targetUserId, callback);
            }
    }

    public static void showBankUi(final OnDialogComplete callback) {
        if (Platform.isJapanRegion()) {
            ServiceRequests.showBankUi(callback);
        }
        else
            if (Platform.isKoreaRegion()) {
                ServiceRequests.showBankUi(callback);
            }
    }

    public static void showCommunityUI(final OnDialogComplete callback) {
        // Unlike the other methods, this skips the region check and always calls
        // ServiceRequests.launchPortalApp.
        ServiceRequests.launchPortalApp(callback);
    }
}
