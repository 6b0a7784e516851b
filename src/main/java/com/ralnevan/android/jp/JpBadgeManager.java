package com.ralnevan.android.jp;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.jp.widget.BadgeView;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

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
        int size = (int) (48 * activity.getResources().getDisplayMetrics().density);
        activity.addContentView(badge, new FrameLayout.LayoutParams(size, size, position.gravity));
        updateBadge();
    }

    public void hideBadge() {
        if (badge != null && badge.getParent() != null) {
            ((ViewGroup) badge.getParent()).removeView(badge);
        }
        badge = null;
    }

    /**
     * Reads the unread count on a worker thread and shows it on the badge; without a badge there
     * is nothing to update.
     */
    public void updateBadge() {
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
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    InputStream in = conn.getInputStream();
                    final int num = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getInt("num");
                    in.close();
                    conn.disconnect();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            view.setCount(num);
                        }
                    });
                } catch (Exception e) {
                    Logger.warn(TAG, "Could not read the badge count.", e);
                }
            }
        }).start();
    }
}
