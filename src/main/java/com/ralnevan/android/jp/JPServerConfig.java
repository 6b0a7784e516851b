/*
 * Holds the host names and base URLs for one region's web, in-app purchase, platform API and
 * analytics services. setServerMode records a mode and fills the fields from a fixed table for
 * that mode, while loadConfig overwrites selected fields from a JSON object. The getters just
 * return whatever those two paths last wrote, so calling setServerMode after loadConfig discards
 * the JSON overrides, and a field stays null until one of them assigns it.
 */
package com.ralnevan.android.jp;

import com.ralnevan.android.Ralnevan.Region;
import com.ralnevan.android.Ralnevan.ServerMode;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.utils.Logger;

import org.json.JSONObject;

public class JPServerConfig extends ServerConfig {

	/**
	 * Starts as SANDBOX, but the URL fields below are not filled from it; only setServerMode
	 * applies a mode's table.
	 */
	protected ServerMode serverMode = ServerMode.SANDBOX;
	protected String spWebDomain = null;
	protected String spWebBaseUrl = null;
	protected String spWebSSLUrl = null;
	protected String iapApiUrl = null;
	protected String pfApiDomain = null;
	protected String analyticsUrl = null;

	/**
	 * Apply Server Mode to the specific configuration
	 * @param mode	ServerMode
	 */
	protected void applyServerMode(ServerMode mode) {
		// Each case writes its fields directly; a field that a case does not assign keeps whatever
		// value it held before.
		switch (mode) {
		case PRODUCTION:
			spWebDomain = "sp.mbga.jp";
			spWebBaseUrl = "http://sp.mbga.jp";
			spWebSSLUrl = "https://ssl.sp.mbga.jp";
			iapApiUrl = "https://iap.mbga.jp";
			pfApiDomain = "sp.mbga-platform.jp";
			analyticsUrl = "https://ngpipes.analytics.mbga.jp";
			break;
		case SANDBOX:
			spWebDomain = "sb-sp.mbga.jp";
			spWebBaseUrl = "http://sb-sp.mbga.jp";
			spWebSSLUrl = "http://sb-sp.mbga.jp";
			iapApiUrl = "http://sb.mbga.jp";
			pfApiDomain = "sb.sp.mbga-platform.jp";
			analyticsUrl = "https://ngpipes.sb.analytics.mbga.jp";
			break;
		case RESERVED0:
			spWebDomain = "dev-sp.test.mbga.jp";
			spWebBaseUrl = "http://dev-sp.test.mbga.jp";
			spWebSSLUrl = "https://dev-sp.test.mbga.jp";
			iapApiUrl = "https://currency.test.mbga.jp";
			pfApiDomain = "mstg.sp.mbga-platform.jp";
			break;
		case RESERVED1:
			spWebDomain = "sp.test-pf.dena.jp";
			spWebBaseUrl = "http://sp.test-pf.dena.jp";
			spWebSSLUrl = "http://ssl.sp.test-pf.dena.jp";
			iapApiUrl = "https://currency.test.mbga.jp";
			pfApiDomain = "mstg.sp.mbga-platform.jp";
			break;
		case RESERVED2:
			spWebDomain = "sp.stg.mbga.jp";
			spWebBaseUrl = "http://sp.stg.mbga.jp";
			spWebSSLUrl = "http://ssl.sp.stg.mbga.jp";
			iapApiUrl = "https://iap.mbga.jp";
			pfApiDomain = "sp.mbga-platform.jp";
			break;
		case RESERVED3:
			spWebDomain = "sp.mbga.jp";
			spWebBaseUrl = "http://sp.mbga.jp";
			spWebSSLUrl = "http://ssl.sp.mbga.jp";
			iapApiUrl = "https://iap.mbga.jp";
			pfApiDomain = "sp.mbga-platform.jp";
			break;
		case RESERVED4:
			spWebDomain = "sp.sbdev.dena.jp";
			spWebBaseUrl = "http://sp.sbdev.dena.jp";
			spWebSSLUrl = "http://sp.sbdev.dena.jp";
			iapApiUrl = "http://sbdev.dena.jp";
			pfApiDomain = "sbdev.sp.mbga-platform.jp";
			break;
		default:
			// Any mode without a case above fails here, with the region taken from getRegion, so
			// an unhandled mode stops the caller instead of leaving the earlier URLs in place
			// silently.
			throw new RuntimeException(mode.name() + " in " + getRegion().name() + " is not implemented yet.");
		}
	}

	/**
	 * Load from JSON configuration
	 * @param jsonConfigSettings    JSONObject
	 */
	@Override
	public final void loadConfig(JSONObject jsonConfigSettings) {
		// optString with a null fallback yields null for an absent key, which below means the
		// current value is left untouched.
		String _spWebDomain = jsonConfigSettings.optString("spWebDomain", null);
		String _spWebSSLUrl = jsonConfigSettings.optString("spWebSSLUrl", null);
		String _pfApiDomain = jsonConfigSettings.optString("pfApiDomain", null);

		// "iapApiUrlV" takes precedence over "iapApiUrl"
		String _iapApiUrl = jsonConfigSettings.optString("iapApiUrlV", null);
		if (_iapApiUrl == null) {
			_iapApiUrl = jsonConfigSettings.optString("iapApiUrl", null);
		}

		// Stays false when the object has none of the four recognised keys, for example an empty
		// object, which triggers the warning at the end.
		boolean configChanged = false;

		if (_spWebDomain != null) {
			Logger.debug("JPServerConfig", "Replacing spWebDomain:" + spWebDomain);
			Logger.debug("JPServerConfig", "Replacing spWebBaseUrl:" + spWebBaseUrl);
			spWebDomain = _spWebDomain;
			spWebBaseUrl = "http://" + spWebDomain;
			Logger.debug("JPServerConfig", "New spWebDomain:" + spWebDomain);
			Logger.debug("JPServerConfig", "New spWebBaseUrl:" + spWebBaseUrl);
			configChanged = true;
		}

		// The SSL URL is taken as given and is not derived from the domain, so overriding only the
		// domain leaves it pointing at the previous host.
		if (_spWebSSLUrl != null) {
			Logger.debug("JPServerConfig", "Replacing spWebSSLUrl:" + spWebSSLUrl);
			spWebSSLUrl = _spWebSSLUrl;
			Logger.debug("JPServerConfig", "New spWebSSLUrl:" + spWebSSLUrl);
			configChanged = true;
		}

		if (_pfApiDomain != null) {
			Logger.debug("JPServerConfig", "Replacing pfApiDomain:" + pfApiDomain);
			pfApiDomain = _pfApiDomain;
			Logger.debug("JPServerConfig", "New pfApiDomain:%s" + pfApiDomain);
			configChanged = true;
		}

		if (_iapApiUrl != null) {
			Logger.debug("JPServerConfig", "Replacing iapApiUrl:" + iapApiUrl);
			iapApiUrl = _iapApiUrl;
			Logger.debug("JPServerConfig", "New iapApiUrl:" + iapApiUrl);
			configChanged = true;
		}

		// Logs the whole JSON text so a caller can see which keys were expected but absent.
		if (!configChanged) {
			Logger.warn("JPServerConfig", "Ralnevan::JPHostConfig::loadConfigFromJson(" + jsonConfigSettings.toString()
					+ ") has no effect.");
		}
	}

	@Override
	public Region getRegion() {
		// Fixed region, also used in the unhandled-mode message of applyServerMode.
		return Region.JP;
	}

	/**
	 * Get the current configured Server Mode
	 * 
	 * @return ServerMode
	 */
	@Override
	public final ServerMode getServerMode() {
		// loadConfig never changes this value, so after JSON overrides the mode reported here may
		// not match the URLs in use.
		return serverMode;
	}

	/**
	 * Set the Server Mode and apply its configuration
	 * 
	 * @param serverMode
	 *            ServerMode
	 */
	public final void setServerMode(ServerMode serverMode) {
		// The mode is stored before the table is applied, so if applyServerMode throws, this field
		// already holds the rejected mode.
		this.serverMode = serverMode;
		applyServerMode(serverMode);
	}

	/**
	 * Return the Domain name of the SPWeb service
	 */
	@Override
	public final String getSpWebDomain() {
		return spWebDomain;
	}

	/**
	 * Return the Base URL of the SPWeb service
	 */
	@Override
	public final String getSpWebBaseUrl() {
		return spWebBaseUrl;
	}

	/**
	 * Return the SSL Base URL of the SPWeb service
	 */
	@Override
	public final String getSpWebSSLUrl() {
		return spWebSSLUrl;
	}

	/**
	 * Return the IAP API URL
	 */
	@Override
	public final String getIapApiUrl() {
		return iapApiUrl;
	}

	/**
	 * Return the Platform API domain
	 */
	@Override
	public final String getPfApiDomain() {
		return pfApiDomain;
	}

	/**
	 * Return the Analytics URL
	 */
	@Override
	public final String getAnalyticsUrl() {
		// Set only by applyServerMode; loadConfig reads no key for it.
		return analyticsUrl;
	}

}
