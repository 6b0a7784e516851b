/*
 * Holds one process-wide ServerConfig set by setInstance. Subclasses supply the region's raw
 * values through the abstract getters, and the final getters here only rename them or derive from
 * them, so getServiceUrl, getBaseUrl and getHostUrl follow whatever the subclass returns.
 * loadConfig takes a JSON object of overrides after installation.
 */
package com.ralnevan.android;

import android.net.Uri;

import com.ralnevan.android.Ralnevan.Region;
import com.ralnevan.android.Ralnevan.ServerMode;
import com.ralnevan.android.lang.SDKException;

import org.json.JSONObject;

/**
 * Host settings of the region's servers. Platform installs the region's config with setInstance;
 * the getters below derive the URLs the SDK loads from the region's values.
 */
public abstract class ServerConfig
{
  /**
   * A plain static with no locking; setInstance may replace it or set it to null, after which
   * getInstance throws again.
   */
  private static ServerConfig instance = null;

  /**
   * Throws SDKException until setInstance supplies a config.
   */
  public static ServerConfig getInstance()
    throws SDKException
  {
    if (instance == null)
      throw new SDKException("ServerConfig is not initialized yet.");
    return instance;
  }

  public static void setInstance(ServerConfig config)
  {
    instance = config;
  }

  public abstract void loadConfig(JSONObject config);

  public abstract Region getRegion();

  public abstract ServerMode getServerMode();

  public abstract String getSpWebDomain();

  public abstract String getSpWebBaseUrl();

  public abstract String getSpWebSSLUrl();

  public abstract String getIapApiUrl();

  public abstract String getPfApiDomain();

  public abstract String getAnalyticsUrl();

  public final String getIabApiUrl()
  {
    return getIapApiUrl();
  }

  /** Base of the login, auth and logout pages. */
  public final String getServiceUrl()
  {
    return getSpWebSSLUrl();
  }

  /**
   * The web service's host without port and without its "sp." prefix: the cookie domain and the
   * root of the allowed hosts.
   */
  public final String getServiceHost()
  {
    // The domain is parsed as a URL's authority so the port drops out: "sp.h.test:8443" gives host
    // "sp.h.test", which becomes "h.test"; a host without the prefix is returned unchanged.
    String host = Uri.parse("http://" + getSpWebDomain()).getHost();
    return host.startsWith("sp.") ? host.substring(3) : host;
  }

  public final String getBaseUrl()
  {
    return getSpWebBaseUrl();
  }

  public final String getHostUrl()
  {
    return getSpWebBaseUrl();
  }

  public final String getBaseHost()
  {
    return getSpWebDomain();
  }
}
