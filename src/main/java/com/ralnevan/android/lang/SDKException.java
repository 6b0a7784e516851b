/*
 * A checked exception carrying only a message, so callers must catch or declare it.
 */
package com.ralnevan.android.lang;

/**
 * Thrown when the SDK, or one of its singletons, is not ready for the call.
 */
public class SDKException extends Exception
{
  public SDKException(String message)
  {
    super(message);
  }
}
