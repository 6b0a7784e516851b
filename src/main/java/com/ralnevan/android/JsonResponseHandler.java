/*
 * Each failure default calls the next one. Overriding onError catches every server error, and
 * overriding onConnectionError or onFailure(Throwable, String) catches every connection failure.
 * responseCallback only labels the log lines.
 */
package com.ralnevan.android;

import com.ralnevan.android.utils.Logger;

import org.json.JSONObject;

/**
 * Receives the outcome of one ApiClient call on the main thread. ApiClient calls onSuccess,
 * onFailure(Error, JSONObject) or onNetworkFailure; the defaults pass a failure on to the older
 * names (onError, then onConnectionError and onFailure(Throwable, String)), so a subclass may
 * override whichever one it knows. The last link only logs.
 */
public abstract class JsonResponseHandler
{
  private static final String TAG = "JsonResponseHandler";
  /** The caller's callback object, kept for the log. */
  protected final Object responseCallback;

  public JsonResponseHandler(Object callback)
  {
    this.responseCallback = callback;
  }

  public abstract void onSuccess(JSONObject body);

  /** A server error: HTTP status of 400 or more, or an "error" member in the answer. */
  public void onFailure(Error error, JSONObject errorResponse)
  {
    onError(error, errorResponse);
  }

  public void onError(Error error, JSONObject errorResponse)
  {
    Logger.error(TAG, "request failure " + error + " for " + responseCallback);
  }

  /** The server could not be reached, or its answer could not be read. */
  public void onNetworkFailure(Throwable throwable, String content)
  {
    onConnectionError(throwable, content);
  }

  public void onConnectionError(Throwable throwable, String content)
  {
    onFailure(throwable, content);
  }

  /**
   * content is the raw answer when one was read, else null, as ApiClient passes it.
   */
  public void onFailure(Throwable throwable, String content)
  {
    Logger.error(TAG, "connection failure for " + responseCallback, throwable);
  }
}
