/*
 * Static entry points for Unity that forward to Ralnevan, Platform, JpBalanceManager and the
 * installed login controller. addBalanceButton and the two login dialog calls catch their expected
 * exception and log it instead of passing it to the caller. The login dialog calls act only in the
 * Japan or Korea region and log an error elsewhere; they cast the controller to JPLoginController.
 */
package com.ralnevan.android;

import android.app.Activity;

import com.ralnevan.android.jp.JPLoginController;
import com.ralnevan.android.jp.JpBalanceManager;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.utils.Logger;

/**
 * Proxy to handle Unity API
 */
public class UnityProxy {

    /**
     * Forwards every argument unchanged to Ralnevan.initializeInternal, with the trailing flag
     * always false.
     */
    public static void initialize(final Ralnevan.Region region,
        final Ralnevan.ServerMode serverMode, final String appId,
        final String consumerKey, final String consumerSecret, Activity activity) {
        Ralnevan.initializeInternal(region, serverMode, appId, consumerKey, consumerSecret,
            activity, false);
    }

    public static boolean isKR() {
        return Platform.isKoreaRegion();
    }

    public static void onSplashComplete() {
        Platform.getInstance().notifySplashComplete();
    }

    /**
     * An IllegalStateException from the balance manager is logged as the system not being ready,
     * not thrown.
     */
    public static void addBalanceButton(BalanceButton button) {
        try {
            JpBalanceManager.getInstance().addBalanceButton(button);
        } catch (IllegalStateException e) {
            Logger.error("UnityProxy", "Ralnevan system is not ready.");
        }
    }

    public static void setupLoginDialog() {
        if (Platform.isJapanRegion() || Platform.isKoreaRegion()) {
            // An SDKException raised here is logged as a warning, not thrown.
            try {
                ((JPLoginController) JPLoginController.getInstance())
                    .setupLoginDialog(Ralnevan.getCurrentActivity());
            } catch (SDKException e) {
                Logger.warn("UnityProxy", "Could not setup login dialog", e);
            }
        } else {
            Logger.error("UnityProxy", "Not implemented yet:setupLoginDialog");
        }
        // Logged on every call, whichever branch ran.
        Logger.verbose("UnityProxy", "setup login dialog called");
    }

    public static void dismissLoginDialog() {
        if (Platform.isJapanRegion() || Platform.isKoreaRegion()) {
            // The installed controller must be a JPLoginController for the cast; an SDKException
            // is logged as a warning.
            try {
                ((JPLoginController) LoginController.getInstance())
                    .dismissLoginDialog();
            } catch (SDKException e) {
                Logger.warn("UnityProxy", "Could not dismiss login dialog", e);
            }
        } else {
            Logger.error("UnityProxy", "Not implemented yet:dismissLoginDialog");
        }
        Logger.verbose("UnityProxy", "dismiss login dialog called");
    }
}
