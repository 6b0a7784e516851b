/*
 * Routes the JP and KR social screens through a few paths. Balance buttons are built on the
 * current activity and registered with JpBalanceManager before they are returned. Web pages go
 * through the private startDialog, which turns an SDKException into an immediate onDismiss.
 * Portal-app pages go through openPortalApp, which checks the server mode, probes whether the
 * scheme URL resolves, and asks the user before launching through the proxy activity. The friend
 * picker attaches a listener to the shared web dialog controller, and the dismiss wrapper removes
 * it when the dialog ends.
 */
package com.ralnevan.android.jp.social.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.ConfirmCallback;
import com.ralnevan.android.ConfirmCancelCallback;
import com.ralnevan.android.ConfirmDialogController;
import com.ralnevan.android.Platform;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.WebDialogController;
import com.ralnevan.android.WebDialogListener;
import com.ralnevan.android.activity.RalnevanProxyActivity;
import com.ralnevan.android.jp.JPWebDialogController;
import com.ralnevan.android.jp.JpBalanceManager;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.social.common.Service.OnDialogComplete;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.LocalText;
import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The JP and KR screens behind social.common.Service. Pages open in the web dialog through
 * Platform.startDialog (paths below are relative to ServerConfig.getBaseUrl()); the portal app is
 * started with a ralnevan-jp:// (KR: ralnevan-kr://) URL through RalnevanProxyActivity. Every
 * callback (may be null) gets onDismiss when its screen closes, or at once when it cannot open.
 */
public final class ServiceRequests {
    private static final String TAG = "ServiceRequests";
    /**
     * Request code handed to the proxy. The result listener ignores it and the result code, so any
     * return from the portal app or the download page ends in onDismiss.
     */
    private static final int PORTAL_APP_REQUEST = 1;

    /** A button at (x, y) of the current activity, already on screen and kept up to date. */
    public static BalanceButton getBalanceButton(int x, int y) {
        // The button is built for whichever activity is current at this call, and it is registered
        // before it is returned, so the caller gets it already managed.
        BalanceButton button = new BalanceButton(ActivityStateManager.getInstance().getCurrentActivity(), x, y);
        JpBalanceManager.getInstance().addBalanceButton(button);
        return button;
    }

    /** A button filling the rect of the current activity, already on screen and kept up to date. */
    public static BalanceButton getBalanceButton(Rect rect) {
        // Same as the point form, except that the rect's left and top become margins and its width
        // and height become the size.
        BalanceButton button = new BalanceButton(ActivityStateManager.getInstance().getCurrentActivity(), rect);
        JpBalanceManager.getInstance().addBalanceButton(button);
        return button;
    }

    /** Opens the portal app's top page ("top"). */
    public static void launchPortalApp(OnDialogComplete callback) {
        openPortalApp("top", "ポータルアプリを起動します。よろしいですか？",
                "この機能を利用するにはポータルアプリが必要です。ポータルアプリをダウンロードしますか？", callback);
    }

    /** Opens the user's profile page ("profile?user_id=") in the portal app. */
    public static void openUserProfile(String targetUserId, OnDialogComplete callback) {
        // Uri.encode escapes the id so it cannot break the query; for example "a&b" becomes
        // "a%26b".
        openPortalApp("profile?user_id=" + Uri.encode(targetUserId), "ポータルアプリでプロフィールページを開きます。",
                "プロフィールページを開くにはポータルアプリが必要です。ポータルアプリをダウンロードしますか？", callback);
    }

    /** Opens the bank (coin) page /_bank in the web dialog. */
    public static void showBankUi(OnDialogComplete callback) {
        startDialog("/_bank", callback);
    }

    /**
     * Opens /_friend_picker?index=&lt;pickerIndex&gt; in the web dialog. The page reports with
     * ngcore:///users_picked#ids=a,b or ngcore:///users_invited#ids=a,b (onPicked / onInviteSent),
     * which also closes the dialog; onDismiss follows.
     */
    public static void openFriendPicker(int pickerIndex, final Service.OnFriendPickerComplete callback) {
        final JPWebDialogController controller;
        try {
            // The cast gives access to addListener and removeListener. If the controller is not
            // available, the picker never opens and the callback is dismissed at once.
            controller = (JPWebDialogController) WebDialogController.getInstance();
        } catch (SDKException e) {
            Logger.warn(TAG, "Could not open the friend picker.", e);
            if (callback != null) {
                callback.onDismiss();
            }
            return;
        }
        final WebDialogListener picker = new WebDialogListener() {
            public void onAction(String command, HashMap params) {
                // Commands other than these two are ignored, and with a null callback the ids are
                // never parsed.
                if (callback != null && "users_picked".equals(command)) {
                    callback.onPicked(userIds(params));
                } else if (callback != null && "users_invited".equals(command)) {
                    callback.onInviteSent(userIds(params));
                }
            }

            // Only logs here; the caller learns of the close through the onDismiss wrapper below.
            public void onClose() {
                Logger.warn(TAG, "The friend picker closed, or its page could not be loaded.");
            }

            public void onUrlLoaded(String url) {
                Logger.verbose(TAG, "friend picker loaded:" + url);
            }
        };
        // Added before the dialog starts so no early action is missed. The wrapper removes it on
        // dismiss, and that also runs when startDialog fails.
        controller.addListener(picker);
        startDialog("/_friend_picker?index=" + pickerIndex, new OnDialogComplete() {
            public void onDismiss() {
                controller.removeListener(picker);
                if (callback != null) {
                    callback.onDismiss();
                }
            }
        });
    }

    /**
     * Splits "ids" on commas: "a,b" gives [a, b], and a missing, null or empty value gives an
     * empty list, not null. Empty pieces between commas stay, so "a,,b" gives [a, "", b], while
     * split drops trailing empty ones.
     */
    private static ArrayList userIds(HashMap params) {
        ArrayList ids = new ArrayList();
        String list = params == null ? null : (String) params.get("ids");
        if (list != null && list.length() > 0) {
            ids.addAll(Arrays.asList(list.split(",")));
        }
        return ids;
    }

    /**
     * Single entry to the web dialog: a failure is logged and the callback is told at once, so
     * callers need no error handling of their own.
     */
    private static void startDialog(String path, OnDialogComplete callback) {
        try {
            Platform.getInstance().startDialog(path, callback);
        } catch (SDKException e) {
            Logger.warn(TAG, "Could not open " + path, e);
            dismiss(callback);
        }
    }

    /**
     * Null-safe onDismiss, used by every path that ends a screen.
     */
    private static void dismiss(OnDialogComplete callback) {
        if (callback != null) {
            callback.onDismiss();
        }
    }

    /**
     * Sandbox: a "not available" message. Otherwise asks before starting the portal app at the
     * page (with this app's packageName added), or, when the app is missing, before opening its
     * download page /_portal_app_download. onDismiss comes when the user returns or declines.
     */
    private static void openPortalApp(String page, String launchText, String downloadText,
                                      final OnDialogComplete callback) {
        try {
            ConfirmDialogController confirm = ConfirmDialogController.getInstance();
            // The sandbox check comes first, so neither the app probe nor the download page is
            // used there; onDismiss follows the user's OK tap.
            if (ServerConfig.getInstance().getServerMode() == Ralnevan.ServerMode.SANDBOX) {
                confirm.showConfirm("", LocalText.localize("この機能はSandbox上では確認できません。"), LocalText.localize("OK"),
                        new ConfirmCallback() {
                            public void onConfirm() {
                                dismiss(callback);
                            }
                        });
                return;
            }
            final Activity activity = ActivityStateManager.getInstance().getCurrentActivity();
            String scheme = Platform.isKoreaRegion() ? "ralnevan-kr" : "ralnevan-jp";
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(scheme + "://" + page + (page.indexOf('?') < 0 ? "?" : "&") + "packageName="
                            + activity.getPackageName()));
            // Installed means some activity resolves the scheme URL. When none does, the same
            // confirm flow opens the download page and shows the download text.
            boolean installed = !activity.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
            if (!installed) {
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(ServerConfig.getInstance().getBaseUrl() + "/_portal_app_download"));
            }
            // A final copy is needed because the anonymous callback below captures it.
            final Intent target = intent;
            confirm.showConfirmWithCancel("", LocalText.localize(installed ? launchText : downloadText),
                    LocalText.localize("OK"), LocalText.localize("キャンセル"), new ConfirmCancelCallback() {
                        public void onConfirm() {
                            // The proxy receives the result, and onDismiss is sent on any return,
                            // whatever the requestCode or resultCode.
                            RalnevanProxyActivity.startActivityForResultViaProxy(activity, target, PORTAL_APP_REQUEST,
                                    new RalnevanProxyActivity.ActivityResultListener() {
                                        public void onActivityResult(int requestCode, int resultCode, Intent data) {
                                            dismiss(callback);
                                        }
                                    });
                        }

                        public void onCancel() {
                            dismiss(callback);
                        }
                    });
        } catch (SDKException e) {
            // Any not-ready singleton in the steps above lands here, and the callback still gets
            // onDismiss.
            Logger.warn(TAG, "Ralnevan system is not ready.", e);
            dismiss(callback);
        }
    }
}
