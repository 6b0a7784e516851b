/*
 * Supplies KR-region server hosts: getRegion reports KR, and applyServerMode overwrites the
 * inherited host fields with one fixed set for each listed ServerMode. Every listed case assigns
 * all five of spWebDomain, spWebBaseUrl, spWebSSLUrl, iapApiUrl and pfApiDomain. Switching between
 * listed modes therefore leaves no value from the previous mode behind in those fields.
 */
package com.ralnevan.android.purchase;

import com.ralnevan.android.Ralnevan.Region;
import com.ralnevan.android.Ralnevan.ServerMode;
import com.ralnevan.android.jp.JPServerConfig;

/*
 * Server settings for the KR region, one set per ServerMode.
 */

public final class KrServerConfig extends JPServerConfig  {
    /**
     * Fixed at KR for every instance, regardless of server mode.
     */
    @Override
    public final Region getRegion() {
        return Region.KR;
    }

    /**
     * Overrides the inherited hook; only the fields named in the chosen case change, others keep
     * their current values.
     */
    @Override
    protected final void applyServerMode(final ServerMode serverMode) {
        // analyticsUrl is set only for SANDBOX and PRODUCTION.
        switch (serverMode) {
            // In SANDBOX the base, SSL and IAP URLs are the same http host.
            case SANDBOX:
                spWebDomain = "sb.portal.example";
                spWebBaseUrl = "http://sb.portal.example";
                spWebSSLUrl = "http://sb.portal.example";
                iapApiUrl = "http://sb.portal.example";
                pfApiDomain = "sp.sb.platform.example";

                analyticsUrl = "https://pipes.sb.analytics.example";
                break;
            // Together with RESERVED2, the only case in which both spWebSSLUrl and iapApiUrl use
            // https.
            case PRODUCTION:
                spWebDomain = "portal.example";
                spWebBaseUrl = "http://portal.example";
                spWebSSLUrl = "https://ssl.portal.example";
                iapApiUrl = "https://ssl.portal.example";
                pfApiDomain = "sp.platform.example";

                analyticsUrl = "https://pipes.analytics.example";
                break;
            // RESERVED0 is the one case whose iapApiUrl matches spWebBaseUrl while spWebSSLUrl
            // names a separate ssl host.
            case RESERVED0:
                spWebDomain = "st.dev.portal.example";
                spWebBaseUrl = "http://st.dev.portal.example";
                spWebSSLUrl = "http://ssl.st.dev.portal.example";
                iapApiUrl = "http://st.dev.portal.example";
                pfApiDomain = "sp.st.dev.platform.example";
                break;
            // RESERVED1 sends iapApiUrl to the same ssl host as spWebSSLUrl, both over http.
            case RESERVED1:
                spWebDomain = "test.portal.example";
                spWebBaseUrl = "http://test.portal.example";
                spWebSSLUrl = "http://ssl.test.portal.example";
                iapApiUrl = "http://ssl.test.portal.example";
                pfApiDomain = "sp.test.platform.example";
                break;
            case RESERVED2:
                spWebDomain = "stg.portal.example";
                spWebBaseUrl = "http://stg.portal.example";
                spWebSSLUrl = "https://ssl.stg.portal.example";
                iapApiUrl = "https://ssl.stg.portal.example";
                pfApiDomain = "sp.stg.platform.example";
                break;
            // RESERVED3 uses the PRODUCTION hosts, but its spWebSSLUrl is http while iapApiUrl
            // stays https, and it leaves analyticsUrl untouched.
            case RESERVED3:
                spWebDomain = "portal.example";
                spWebBaseUrl = "http://portal.example";
                spWebSSLUrl = "http://ssl.portal.example";
                iapApiUrl = "https://ssl.portal.example";
                pfApiDomain = "sp.platform.example";
                break;
            // RESERVED4 to RESERVED6 follow the SANDBOX pattern on their own hosts: one http host
            // for base, SSL and IAP URLs.
            case RESERVED4:
                spWebDomain = "sb.stg.portal.example";
                spWebBaseUrl = "http://sb.stg.portal.example";
                spWebSSLUrl = "http://sb.stg.portal.example";
                iapApiUrl = "http://sb.stg.portal.example";
                pfApiDomain = "sp.sb.stg.platform.example";
                break;
            case RESERVED5:
                spWebDomain = "sb.test.portal.example";
                spWebBaseUrl = "http://sb.test.portal.example";
                spWebSSLUrl = "http://sb.test.portal.example";
                iapApiUrl = "http://sb.test.portal.example";
                pfApiDomain = "sp.sb.test.platform.example";
                break;
            case RESERVED6:
                spWebDomain = "sb.dev.portal.example";
                spWebBaseUrl = "http://sb.dev.portal.example";
                spWebSSLUrl = "http://sb.dev.portal.example";
                iapApiUrl = "http://sb.dev.portal.example";
                pfApiDomain = "sp.sb.dev.platform.example";
                break;
            default:
                new RuntimeException(serverMode.name() + " in " + Region.KR.name() + " is not implemented yet.");
                break;
        }
    }
}
