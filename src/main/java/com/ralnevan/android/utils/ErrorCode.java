/*
 * Fixed int error codes; as compile-time constants they are copied into the code that uses them,
 * so changing a number means rebuilding those callers.
 */
package com.ralnevan.android.utils;

/**
 * Codes of com.ralnevan.android.Error; the ones below 1000 are HTTP statuses.
 */
public final class ErrorCode
{
  public static final int BAD_REQUEST = 400;
  public static final int RALNEVAN_NOT_INITIALIZED = 1001;
  public static final int NETWORK_UNAVAILABLE = 1002;
  public static final int SERVER_UNEXPECTED_RESPONSE = 1003;
}
