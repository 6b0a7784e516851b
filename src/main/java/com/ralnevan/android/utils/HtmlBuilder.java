/*
 * Two independent static helpers that share no state: every client factory call constructs a new
 * ApiClient, and buildMessagePage joins the given texts into one complete HTML document.
 */
package com.ralnevan.android.utils;

import android.text.TextUtils;

import com.ralnevan.android.ApiClient;
import com.ralnevan.android.lang.SDKException;

/**
 * Makes the platform API client, and the small HTML pages shown in a web view after an error.
 */
public final class HtmlBuilder
{
  /**
   * A new ApiClient on every call; secure selects https for the API host. Throws SDKException
   * while the SDK's ServerConfig is not set.
   */
  public static ApiClient createApiClient(boolean secure) throws SDKException
  {
    return new ApiClient(secure);
  }

  /**
   * Returns exactly what createApiClient returns, a new client on each call.
   */
  public static ApiClient getClient(boolean secure) throws SDKException { return createApiClient(secure); }

  public static ApiClient getApiClient(boolean secure) throws SDKException { return createApiClient(secure); }

  /**
   * A self-contained UTF-8 page with the title as heading and the message below it. Both are
   * HTML-escaped unless isHtml is true.
   */
  public static String buildMessagePage(String title, String message, boolean isHtml)
  {
    // With isHtml true the texts go in unchanged, and a null one becomes the word null through
    // string concatenation.
    if (!isHtml) {
      // A null text becomes empty before escaping, so characters such as <, >, & and quotes turn
      // into entities.
      title = TextUtils.htmlEncode(title == null ? "" : title);
      message = TextUtils.htmlEncode(message == null ? "" : message);
    }
    return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
      + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + title + "</title></head>"
      + "<body style=\"font-family:sans-serif;text-align:center;padding:16px\"><h3>" + title + "</h3><p>"
      + message + "</p></body></html>";
  }
}
