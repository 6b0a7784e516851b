/*
 * Checks, under Robolectric, what Platform and its collaborators hold once Host.launch() has
 * started MainActivity: the Japan region, production mode, market code and device ids taken from
 * the shipped config, and the JP controller singletons. Other tests follow the activity lifecycle
 * into the ActivityStateManager listeners, the PlatformDelegate and the GCM registration service,
 * and check that the splash screen starts the login check. The rest probe the helpers
 * getServerKey, loadConfigMap and MarketCode.fromString. Tests that read Platform state call
 * Host.launch() first. serverKeys needs no launch because getServerKey is static and takes the
 * region and mode as arguments.
 */
package com.ralnevan.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.ralnevan.android.Ralnevan.MarketCode;
import com.ralnevan.android.Ralnevan.PlatformListener;
import com.ralnevan.android.Ralnevan.Region;
import com.ralnevan.android.Ralnevan.ServerMode;
import com.ralnevan.android.jp.JPLoginController;
import com.ralnevan.android.jp.JPWebDialogController;
import com.ralnevan.android.jp.JpPlatformHandler;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import jp.obririx.bomberman.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import standin.Host;
import standin.Recorder;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    @Test
    public void initialisesForJapanFromTheShippedConfig() throws Exception {
        // The launch must come before Platform.getInstance(); the assertions below read what
        // initialisation derived from the config bundled with the app.
        Host.launch();
        Platform p = Platform.getInstance();
        assertTrue(Ralnevan.isReady());
        assertTrue(Platform.isJapanRegion());
        assertFalse(Platform.isKoreaRegion());
        assertEquals(ServerMode.PRODUCTION, ServerConfig.getInstance().getServerMode());
        assertEquals(Host.base(), ServerConfig.getInstance().getServiceUrl());
        assertEquals(MarketCode.GOOGLE_ANDROID_MARKET, p.getMarketCode());
        // Playable state is 0 here, alongside the isPlayableWithoutLogin value of false that
        // configReaders reads from the same config.
        assertEquals(0, p.getPlayableState());
        assertFalse(p.getDeviceId().isEmpty());
        // The device UUID is the name-based UUID of the bytes of "mac:" followed by the MAC
        // address, so the same MAC always gives the same UUID.
        assertEquals(UUID.nameUUIDFromBytes(("mac:" + p.getMacAddress()).getBytes()).toString(), p.getDeviceUuid());
        // The JP region selects the JP implementations of the login, confirm dialog and web dialog
        // singletons.
        assertTrue(LoginController.getInstance() instanceof JPLoginController);
        assertTrue(ConfirmDialogController.getInstance() instanceof JpPlatformHandler);
        assertTrue(WebDialogController.getInstance() instanceof JPWebDialogController);
        // Production in JP maps to jp_prod_service; serverKeys covers other region and mode pairs.
        assertEquals("jp_prod_service", Platform.getServerKey(p.region, p.serverMode));
    }

    @Test
    public void lifecycleReachesStateManagerDelegateAndGcm() throws Exception {
        ActivityController<MainActivity> c = Host.launch();
        final List<String> calls = new ArrayList<>();
        // Only three state-manager events are recorded; the adapter's other methods are not
        // overridden.
        ActivityStateManager.getInstance().addListener(new ActivityListenerAdapter() {
            public void onActivityPaused(Activity a) { calls.add("paused"); }
            public void onActivityResumed(Activity a) { calls.add("resumed"); }
            public void onFrontChanged(Activity a) { calls.add("front"); }
        });
        // A dynamic proxy implements PlatformDelegate by recording the name of each method called
        // on it, so one list interleaves state-manager events and delegate calls in the order they
        // happen.
        Platform.getInstance().delegate = (PlatformDelegate) Proxy.newProxyInstance(PlatformDelegate.class.getClassLoader(),
                new Class[] {PlatformDelegate.class}, (proxy, m, args) -> { calls.add(m.getName()); return null; });
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Services started during launch are cleared, so the next started service read after
        // restart is the registration this cycle triggered.
        app.clearStartedServices();
        c.pause();
        assertFalse(ActivityStateManager.getInstance().isAnyoneOnScreen());
        c.stop().restart();
        Intent gcm = app.getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", gcm.getAction());
        // The sender extra is the JP production sender id, which matches the region and mode
        // asserted in the first test.
        assertEquals("JP_PRODUCTION_GCM_SENDER_ID", gcm.getStringExtra("sender"));
        c.resume();
        assertTrue(ActivityStateManager.getInstance().isAnyoneOnScreen());
        // On pause, listeners hear before the delegate. On resume, the front change and resumed
        // events come before the delegate's onActivityResume. Stop, restart and start reach only
        // the delegate.
        assertEquals(Arrays.asList("paused", "onActivityPause", "onActivityStop", "onActivityRestart", "onActivityStart",
                "front", "resumed", "onActivityResume"), calls);
    }

    @Test
    public void splashIsShownThenCompletes() throws Exception {
        MainActivity a = Host.launch().get();
        // The view id is looked up by name because the resource belongs to the app's package.
        View image = a.findViewById(a.getResources().getIdentifier("image_view", "id", a.getPackageName()));
        assertTrue(image.isShown());
        // MainActivity.onSplashComplete started the login check
        assertTrue(shadowOf(Host.loginWebView()).getLastLoadedUrl().startsWith(Host.base() + "/_sdk_chk_and_auth?"));
        // Recorder.of gives a PlatformListener whose calls Recorder.await() returns as the method
        // name followed by its arguments.
        Platform.getInstance().addPlatformListener(a, Recorder.of(PlatformListener.class));
        UnityProxy.onSplashComplete();
        assertEquals("onSplashComplete", Recorder.await()[0]);
    }

    @Test
    public void serverKeys() {
        // RESERVED4 maps to the sandbox key with a region-specific stage: dev for JP, stg for KR
        // and US. RESERVED3 yields the same key as PRODUCTION.
        assertEquals("jp_dev_sandbox", Platform.getServerKey(Region.JP, ServerMode.RESERVED4));
        assertEquals("kr_stg_sandbox", Platform.getServerKey(Region.KR, ServerMode.RESERVED4));
        assertEquals("us_stg_sandbox", Platform.getServerKey(Region.US, ServerMode.RESERVED4));
        assertEquals("kr_prod_service", Platform.getServerKey(Region.KR, ServerMode.RESERVED3));
        assertEquals(Platform.getServerKey(Region.KR, ServerMode.PRODUCTION), Platform.getServerKey(Region.KR, ServerMode.RESERVED3));
    }

    @Test
    public void configReaders() throws Exception {
        Activity a = Host.launch().get();
        // loadConfigMap is private and static, so it is reached by reflection and invoked with a
        // null receiver.
        Method load = Platform.class.getDeclaredMethod("loadConfigMap", Context.class, String.class);
        load.setAccessible(true);
        // The shipped ralnevan_config.xml yields one entry and billing_config.xml yields an empty
        // map. A file that is absent gives null rather than an exception.
        assertEquals(Collections.singletonMap("isPlayableWithoutLogin", "false"), load.invoke(null, a, "ralnevan_config.xml"));
        assertEquals(Collections.emptyMap(), load.invoke(null, a, "billing_config.xml"));
        assertNull(load.invoke(null, a, "missing_config.xml"));
        // fromString trims whitespace and ignores case; an unknown name or null falls back to
        // RALNEVAN.
        assertEquals(MarketCode.GOOGLE_ANDROID_MARKET, MarketCode.fromString(" google_Android_market\n"));
        assertEquals(MarketCode.RALNEVAN, MarketCode.fromString("amazon"));
        assertEquals(MarketCode.RALNEVAN, MarketCode.fromString(null));
    }
}
