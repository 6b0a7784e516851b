/*
 * Singleton that owns at most one BadgeView. showBadge removes any old badge, stores the token,
 * adds a new square badge at the position's gravity and asks for its count. updateBadge builds the
 * badge URL from ServerConfig and writes the response's count onto the badge. hideBadge detaches
 * and forgets it. Only getInstance checks that the SDK is ready.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralnevan.android.HttpRequest;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ResponseParser;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.TextResponseHandler;
import com.ralnevan.android.jp.widget.BadgeView;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the floating community badge: shows it in a corner of an activity, refreshes its unread
 * count and removes it. The count is read from GET &lt;baseUrl&gt;/_sdk_badge?access_token=&lt;token&gt;,
 * which answers {"num": unread count}.
 */
public final class JpBadgeManager {
    private static final String TAG = "JpBadgeManager";
    private static JpBadgeManager instance;
    private BadgeView badge;
    /**
     * The token of the last showBadge call; every later updateBadge sends this one.
     */
    private String accessToken;

    /**
     * Throws IllegalStateException until the SDK is initialised.
     */
    public static synchronized JpBadgeManager getInstance() {
        if (!Ralnevan.isReady()) {
            throw new IllegalStateException("Ralnevan system is not ready.");
        }
        if (instance == null) {
            instance = new JpBadgeManager();
        }
        return instance;
    }

    /**
     * Runs on the UI thread. Replaces a badge already shown; tapping the badge opens the community.
     */
    public void showBadge(Activity activity, BadgeView.Position position, String accessToken) {
        hideBadge();
        this.accessToken = accessToken;
        badge = new BadgeView(activity);
        badge.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Service.showCommunityUI(null);
            }
        });
        // Example: 48 dp at density 2.0 gives a 96 × 96 pixel badge; the cast truncates fractions.
        int size = (int) (48 * activity.getResources().getDisplayMetrics().density);
        activity.addContentView(badge, new FrameLayout.LayoutParams(size, size, position.gravity));
        updateBadge();
    }

    public void hideBadge() {
        if (badge != null && badge.getParent() != null) {
            ((ViewGroup) badge.getParent()).removeView(badge);
        }
        // Cleared even when the badge had no parent, so a later updateBadge does nothing until
        // showBadge runs again.
        badge = null;
    }

    /**
     * Reads the unread count on a worker thread and shows it on the badge; without a badge there
     * is nothing to update.
     */
    public void updateBadge() {
        // Captured so the answer updates the badge that was current when the request was made,
        // even if it has since been replaced or hidden.
        final BadgeView view = badge;
        if (view == null) {
            Logger.verbose(TAG, "No badge to update.");
            return;
        }
        final String url;
        try {
            url = ServerConfig.getInstance().getBaseUrl() + "/_sdk_badge?access_token="
                    + Uri.encode(accessToken == null ? "" : accessToken);
        } catch (SDKException e) {
            Logger.warn(TAG, "ServerConfig is not initialized.", e);
            return;
        }
        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.execute(new ResponseParser(), new TextResponseHandler() {
            public void onSuccess(String body) {
                try {
                    // getInt throws when "num" is missing or not a number, which lands in the
                    // catch and leaves the old count shown.
                    view.setCount(new JSONObject(body).getInt("num"));
                } catch (JSONException e) {
                    Logger.warn(TAG, "Could not read the badge count.", e);
                }
            }

            public void onFailure(Throwable error) {
                Logger.warn(TAG, "Could not read the badge count.", error);
            }
        });
    }
}
