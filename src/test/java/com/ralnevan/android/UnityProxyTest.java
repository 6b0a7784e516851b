/*
 * Drives the SDK only through UnityProxy's static entry points after Host.launch(). The login
 * dialog is dismissed and rebuilt, and the SDK is reinitialised for the JP sandbox. The
 * splash-complete event is relayed to a recorded PlatformListener, and a balance button is
 * attached to the screen.
 */
package com.ralnevan.android;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.webkit.WebView;

import com.ralnevan.android.Ralnevan.PlatformListener;
import com.ralnevan.android.Ralnevan.Region;
import com.ralnevan.android.Ralnevan.ServerMode;
import com.ralnevan.android.social.BalanceButton;

import jp.obririx.bomberman.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Host;
import standin.Recorder;

@RunWith(RobolectricTestRunner.class)
public class UnityProxyTest {
    @Test
    public void drivesTheSdkAsItsOwnCallsDo() throws Exception {
        MainActivity a = Host.launch().get();
        // Following the login web view's page is what brings up the login dialog checked below.
        Host.follow(Host.loginWebView());
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        UnityProxy.dismissLoginDialog();
        assertFalse(login.isShowing());
        WebView before = Host.loginWebView();
        UnityProxy.setupLoginDialog();
        // setupLoginDialog builds a new WebView rather than reusing the previous one.
        assertNotSame(before, Host.loginWebView());
        // Reinitialising replaces the app id and switches ServerConfig to SANDBOX.
        UnityProxy.initialize(Region.JP, ServerMode.SANDBOX, "100002", "bomberman-consumer-key", "bomberman-consumer-secret", a);
        assertEquals("100002", Platform.getInstance().getAppId());
        assertEquals(ServerMode.SANDBOX, ServerConfig.getInstance().getServerMode());
        assertFalse(UnityProxy.isKR());
        Platform.getInstance().addPlatformListener(a, Recorder.of(PlatformListener.class));
        UnityProxy.onSplashComplete();
        assertEquals("onSplashComplete", Recorder.await()[0]);
        BalanceButton button = new BalanceButton(a, 0, 0);
        UnityProxy.addBalanceButton(button);
        // The button is attached through posted work, so the looper is run before its parent is
        // checked.
        Host.idle();
        assertNotNull(button.getParent());
    }
}
