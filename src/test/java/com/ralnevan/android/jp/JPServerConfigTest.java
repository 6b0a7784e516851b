/*
 * Checks how JPServerConfig derives hosts and URLs from its server mode and how loadConfig
 * overrides them. Each test builds fresh instances through config(), so overrides never leak
 * between cases. A JSON override holds only until setServerMode is called again, which brings back
 * that mode's values.
 */
package com.ralnevan.android.jp;

import static org.junit.Assert.*;

import android.util.Log;

import com.ralnevan.android.Ralnevan.ServerMode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class JPServerConfigTest {
    private static JPServerConfig config(ServerMode mode) {
        JPServerConfig c = new JPServerConfig();
        c.setServerMode(mode);
        return c;
    }

    @Test
    public void serviceHostDropsPortAndSpPrefix() throws Exception {
        JPServerConfig production = config(ServerMode.PRODUCTION), sandbox = config(ServerMode.SANDBOX);
        // In production the service host is the web domain minus its first three characters, the
        // sp. prefix; in sandbox the domain is used unchanged.
        assertEquals(production.getSpWebDomain().substring(3), production.getServiceHost());
        assertEquals(sandbox.getSpWebDomain(), sandbox.getServiceHost());
        sandbox.loadConfig(new JSONObject().put("spWebDomain", "sp.game.test:8080"));
        assertEquals("game.test", sandbox.getServiceHost());
        assertEquals("http://sp.game.test:8080", sandbox.getBaseUrl());
    }

    @Test
    public void loadConfigOverridesUntilTheModeIsSetAgain() throws Exception {
        JPServerConfig c = config(ServerMode.SANDBOX), production = config(ServerMode.PRODUCTION);
        String ssl = c.getServiceUrl(), analytics = c.getAnalyticsUrl();
        c.loadConfig(new JSONObject().put("iapApiUrl", "http://iap.test"));
        // iapApiUrl alone sets getIabApiUrl; when iapApiUrlV is given as well, it wins. The
        // service URL is unaffected.
        assertEquals("http://iap.test", c.getIabApiUrl());
        c.loadConfig(new JSONObject().put("iapApiUrl", "http://iap.test").put("iapApiUrlV", "http://iapv.test"));
        assertEquals("http://iapv.test", c.getIabApiUrl());
        assertEquals(ssl, c.getServiceUrl());
        ShadowLog.clear();
        // analyticsUrl cannot be overridden: the old value stays and a warning ending in "has no
        // effect." is logged under the JPServerConfig tag.
        c.loadConfig(new JSONObject().put("analyticsUrl", "http://analytics.test"));
        assertEquals(analytics, c.getAnalyticsUrl());
        assertTrue(ShadowLog.getLogsForTag("JPServerConfig").stream().anyMatch(l -> l.type == Log.WARN && l.msg.endsWith("has no effect.")));
        // Setting the mode again discards the earlier overrides, so the URLs equal those of a
        // fresh production config.
        c.setServerMode(ServerMode.PRODUCTION);
        assertEquals(ServerMode.PRODUCTION, c.getServerMode());
        assertEquals(production.getIapApiUrl(), c.getIapApiUrl());
        assertEquals(production.getServiceUrl(), c.getServiceUrl());
    }
}
