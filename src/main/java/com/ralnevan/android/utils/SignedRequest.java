/*
 * sign copies the caller's map into a sorted map, adds the protocol fields and then an HMAC-SHA1
 * signature computed over them, and toQueryString renders that same map. Because sign clears
 * earlier parameters, it must run before toQueryString and again for each request; the nonce and
 * timestamp change on every call.
 */
package com.ralnevan.android.utils;

import android.util.Base64;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs request parameters the OAuth 1.0 way (HMAC-SHA1, RFC 5849) with a copy of the given
 * credentials, and gives them back as a query string.
 */
public class SignedRequest
{
  private static final SecureRandom RANDOM = new SecureRandom();
  private Credentials credentials;
  /**
   * Refilled by each sign call and read by toQueryString; its order by raw name is not used for
   * output, because encodedParams sorts again after encoding.
   */
  private final TreeMap<String, String> params = new TreeMap<String, String>();

  public SignedRequest()
  {
    this.credentials = new Credentials();
  }

  /** Works on a copy, so changes made through getCredentials leave the caller's object alone. */
  public SignedRequest(Credentials credentials)
  {
    this.credentials = new Credentials(credentials);
  }

  public Credentials getCredentials()
  {
    return this.credentials;
  }

  /** Stores a copy, as the constructor does. */
  public void setCredentials(Credentials credentials)
  {
    this.credentials = new Credentials(credentials);
  }

  /**
   * Takes params (null values count as ""), adds the oauth_* parameters and oauth_signature over
   * METHOD&amp;enc(url)&amp;enc(sorted encoded parameters), keyed by
   * enc(consumerSecret)&amp;enc(tokenSecret).
   */
  public void sign(String httpMethod, String url, TreeMap map)
  {
    params.clear();
    // String.valueOf turns keys and values of any type into text, and a caller key such as
    // oauth_nonce is overwritten by the lines below.
    for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry) it.next();
      params.put(String.valueOf(entry.getKey()), entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
    }
    params.put("oauth_consumer_key", text(credentials.getConsumerKey()));
    // 64 random bits plus nanoTime, both in hex, so two calls in the same second still get
    // different nonces.
    params.put("oauth_nonce", Long.toHexString(RANDOM.nextLong()) + Long.toHexString(System.nanoTime()));
    params.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
    params.put("oauth_signature_method", "HMAC-SHA1");
    params.put("oauth_version", "1.0");
    String token = text(credentials.getToken());
    // With no token, oauth_token is left out entirely rather than sent empty.
    if (token.length() > 0)
      params.put("oauth_token", token);

    // The parameter string is encoded twice: each name and value first, then the whole string, so
    // a=1&b=2 enters the base as a%3D1%26b%3D2.
    String base = httpMethod.toUpperCase() + "&" + encode(url) + "&" + encode(encodedParams());
    // With no token secret the key still ends with &, as the signature scheme requires.
    String key = encode(text(credentials.getConsumerSecret())) + "&" + encode(text(credentials.getTokenSecret()));
    try {
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
      // NO_WRAP keeps the Base64 text on one line; the signature is added only after the base was
      // built, so it is not part of what it signs.
      params.put("oauth_signature", Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP));
    } catch (Exception e) {
      // HmacSHA1 and UTF-8 are always present.
      throw new IllegalStateException(e);
    }
  }

  /** All parameters, percent-encoded, as k=v joined with &amp;. */
  public String toQueryString()
  {
    return encodedParams();
  }

  /** The parameters encoded and sorted by encoded name, joined as k=v&amp;... */
  private String encodedParams()
  {
    TreeMap<String, String> encoded = new TreeMap<String, String>();
    for (Map.Entry<String, String> entry : params.entrySet())
      encoded.put(encode(entry.getKey()), encode(entry.getValue()));
    StringBuilder out = new StringBuilder();
    for (Map.Entry<String, String> entry : encoded.entrySet()) {
      if (out.length() > 0)
        out.append('&');
      out.append(entry.getKey()).append('=').append(entry.getValue());
    }
    return out.toString();
  }

  private static String text(String value)
  {
    return value == null ? "" : value;
  }

  /** RFC 5849 percent-encoding: only ALPHA, DIGIT, '-', '.', '_' and '~' stay as they are. */
  private static String encode(String value)
  {
    try {
      // URLEncoder does form encoding, so these replaces fix the differences: a b~* becomes
      // a+b%7E* and then a%20b~%2A.
      return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
