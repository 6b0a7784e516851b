/*
 * Splits a URL at the first # and then at ?, decodes both parts into one Bundle, and separately
 * screens URLs by scheme prefix before a web view loads them.
 */
package com.ralnevan.android.utils;

import android.os.Bundle;

import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Reads parameters out of URLs (also the SDK's own command URLs) and decides which URLs the SDK's
 * web views may load.
 */
public final class UrlParser
{
  /**
   * The URL-decoded parameters of the query and of the fragment, as String extras. A key given in
   * both keeps the fragment's value.
   */
  public static Bundle parseUrl(String url)
  {
    Bundle bundle = new Bundle();
    if (url == null)
      return bundle;
    // Only the first # splits the URL; any later # stays inside the fragment text.
    int hash = url.indexOf('#');
    String fragment = hash >= 0 ? url.substring(hash + 1) : null;
    String rest = hash >= 0 ? url.substring(0, hash) : url;
    int question = rest.indexOf('?');
    // The query is added first so that fragment values, added next, replace any key the two share;
    // ?a=1#a=2 gives a=2.
    if (question >= 0)
      addParams(bundle, rest.substring(question + 1));
    if (fragment != null)
      addParams(bundle, fragment);
    return bundle;
  }

  public static Bundle parseParams(String url) { return parseUrl(url); }

  public static Bundle toBundle(String url) { return parseUrl(url); }

  private static void addParams(Bundle bundle, String text)
  {
    // A name without = has a null value, which is stored as an empty string.
    for (NameValuePair pair : parseQuery(text))
      bundle.putString(pair.getName(), pair.getValue() == null ? "" : pair.getValue());
  }

  /** The decoded name/value pairs of a query string; empty for null. */
  public static List<NameValuePair> parseQuery(String rawQuery)
  {
    // + decodes to a space, and percent escapes are read as UTF-8.
    return URLEncodedUtils.parse(rawQuery, Charset.forName("UTF-8"));
  }

  /** http, https, about:, data: and javascript: URLs are allowed; file:, content: and others are not. */
  public static boolean isAllowedUrl(String url)
  {
    if (url == null)
      return false;
    String lower = url.trim().toLowerCase();
    return lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("about:")
        || lower.startsWith("data:") || lower.startsWith("javascript:");
  }

  /** The URL is non-empty and allowed. */
  public static boolean canLoadUrl(String url)
  {
    return url != null && url.length() > 0 && isAllowedUrl(url);
  }
}
