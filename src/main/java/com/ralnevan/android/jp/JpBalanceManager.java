/*
 * Keeps one process-wide list of BalanceButtons and shows the same balance on all of them.
 * addBalanceButton records a button, attaches it to its activity on the UI thread if it has no
 * parent, then calls refresh. refresh asks the platform API for the balance, and its callback
 * writes the value onto every recorded button. No method here removes a button from the list.
 */
package com.ralnevan.android.jp;

import android.app.Activity;

import com.ralnevan.android.JsonResponseHandler;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.utils.HtmlBuilder;
import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the balance buttons on screen and shows the user's coin balance on them. The balance is
 * read with the platform API call "bank.getBalance" {"userId":"@me"}, answered with
 * {"balance": coins}.
 */
public final class JpBalanceManager {
    private static final String TAG = "JpBalanceManager";
    private static JpBalanceManager instance;
    /**
     * Guarded by synchronized(buttons): buttons may be added from any thread while the API
     * callback walks the list.
     */
    private final List buttons = new ArrayList();

    /**
     * Platform calls this on every initialize; the first manager and its buttons are kept.
     */
    public static synchronized void create() {
        if (instance == null) {
            instance = new JpBalanceManager();
        }
    }

    /**
     * Throws IllegalStateException until create has run.
     */
    public static synchronized JpBalanceManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("JpBalanceManager is not created yet.");
        }
        return instance;
    }

    /**
     * Puts the button on its activity's content unless it is already in a layout, and shows the
     * balance on it. May be called from any thread; adding a button twice keeps one entry.
     */
    public void addBalanceButton(final BalanceButton button) {
        synchronized (buttons) {
            if (!buttons.contains(button)) {
                buttons.add(button);
            }
        }
        // The button's context must be an Activity; any other context makes this cast throw
        // ClassCastException.
        final Activity activity = (Activity) button.getContext();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // A view that already has a parent cannot be added again, so a button already in a
                // layout is only refreshed.
                if (button.getParent() == null) {
                    activity.addContentView(button, button.getLayoutParams());
                }
                refresh();
            }
        });
    }

    /**
     * Reads the balance again and shows it on every button.
     */
    public void refresh() {
        try {
            JSONObject params = new JSONObject();
            params.put("userId", "@me");
            // Each added button triggers its own request, so buttons added together cause several
            // balance reads.
            HtmlBuilder.createApiClient(false).sendRequest("bank.getBalance", params, new JsonResponseHandler(this) {
                public void onSuccess(JSONObject body) {
                    // optInt gives 0 when "balance" is missing or not a number, so a malformed
                    // answer shows zero coins.
                    int balance = body.optInt("balance");
                    Logger.debug(TAG, "balance=" + balance);
                    synchronized (buttons) {
                        for (Object button : buttons) {
                            ((BalanceButton) button).setBalance(balance);
                        }
                    }
                }
            });
        } catch (JSONException e) {
            Logger.warn(TAG, "Could not build the balance request.", e);
        } catch (SDKException e) {
            Logger.warn(TAG, "Ralnevan system is not ready.", e);
        }
    }
}
