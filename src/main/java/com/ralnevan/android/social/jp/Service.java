package com.ralnevan.android.social.jp;

import android.app.Activity;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.InfoViewManager;
import com.ralnevan.android.jp.JpBadgeManager;
import com.ralnevan.android.jp.widget.BadgeView;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.Logger;

import java.util.HashMap;

/**
 * The static utility class for social features.
 */
public final class Service {

    /**
     * The corner of the activity that showCommunityButton places the button in.
     */
    public enum Gravity { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }

    /**
     * Maps each document type to a server-relative path before handing it to the KR service; only
     * the two LITE types turn on experience mode.
     */
    public static void openDocument(final DocumentType type,
                                    OnDialogComplete complete) {
        String path = "";
        boolean experienceMode = false;
        switch (type) {
            case LEGAL:
                path = "/thisgame/tokushoho";
                break;
            case AGREEMENT:
                path = "/thisgame/agreement";
                break;
            case CONTACT:
                path = "/thisgame/inquiry";
                break;
            case SMS_VERIFICATION:
                path = "/thisgame/user_verification";
                break;
            case TOS_LITE:
                path = "/kiyaku/index_light_fr.html";
                experienceMode = true;
                break;
            case AGREEMENT_LITE:
                path = "/kiyaku/agreement_fr.html";
                experienceMode = true;
                break;
            // An unknown type only logs; path stays empty and experienceMode false, and the KR call
            // below is still made.
            default:
                Logger.d("JP::Service", "unknown documemnt type: " + type);
        }
        // The document itself is opened by the KR service implementation.
        com.ralnevan.android.social.kr.Service.openDocumentUrl(path, experienceMode, complete);
    }

    /**
     * Shows the share message view.
     *
     * @param comment    the message to be shared
     * @param displayUrl the text sent as the message title
     * @param imageUrl   the image URL
     * @param complete   the callback that is notified when the share view is dismissed
     */
    public static void shareMessage(final String comment,
                                    final String displayUrl, final String imageUrl,
                                    final OnShareMessageComplete complete) {
        // Everything runs on the primary activity's UI thread, so the view is always built there
        // whichever thread calls this.
        ActivityStateManager
                .getInstance()
                .getPrimaryActivity()
                .runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        InfoViewManager mgr = InfoViewManager.getInstance();
                        // The callback is registered first so its ticket can be passed to the
                        // view, which uses it to find the callback when dismissed.
                        int ticket = CallbackRegistry.getInstance().push(complete);
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("message", comment);
                        params.put("title", displayUrl);
                        params.put("pictureUrl", imageUrl);
                        try {
                            mgr.show(InfoViewManager.Type.ShareMessage, ticket, params);
                        } catch (SDKException e) {
                            e.printStackTrace();
                            // When show fails, the callback is notified at once and its ticket
                            // removed from the registry; with a null callback neither step
                            // happens.
                            if (complete != null) {
                                complete.onDismiss();
                                // The registry is keyed by the ticket's string form, so the int is
                                // converted before removal.
                                CallbackRegistry.getInstance().pop(
                                        String.valueOf(ticket));
                            }
                        }
                    }
                });
    }

    /**
     * Shows community button.
     *
     * @param gravity     the gravity for the placement of the button
     * @param accessToken the access token handed to the badge manager
     */
    public static void showCommunityButton(final Activity activity,
                                           final Service.Gravity gravity, final String accessToken) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // TOP_LEFT is the starting value and stays for any gravity not listed below; a
                // null gravity throws NullPointerException at the switch.
                BadgeView.Position position = BadgeView.Position.TOP_LEFT;
                switch (gravity) {
                    case BOTTOM_LEFT:
                        position = BadgeView.Position.BOTTOM_LEFT;
                        break;
                    case BOTTOM_RIGHT:
                        position = BadgeView.Position.BOTTOM_RIGHT;
                        break;
                    case TOP_RIGHT:
                        position = BadgeView.Position.TOP_RIGHT;
                        break;
                    case TOP_LEFT:
                        position = BadgeView.Position.TOP_LEFT;
                        break;
                }
                JpBadgeManager.getInstance().showBadge(activity, position, accessToken);
            }
        });
    }

    /**
     * Hides community button.
     */
    public static void hideCommunityButton() {
        // Unlike showCommunityButton, this takes no activity and always posts to the primary
        // activity.
        final Activity activity = ActivityStateManager.getInstance().getPrimaryActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JpBadgeManager.getInstance().hideBadge();
            }
        });
    }

}
