/*
 * Two callbacks: the body text on success, the raised error on failure.
 */
package com.ralnevan.android;

/**
 * Result of an HttpRequest, told on the main thread.
 */
public interface TextResponseHandler {
  void onSuccess(String body);

  void onFailure(Throwable error);
}
