/*
 * Thin static wrappers that pass tag, message and an optional throwable straight to the matching
 * android.util.Log level, with no filtering or formatting of their own.
 */
package com.ralnevan.android.utils;

import android.util.Log;

/**
 * The SDK's log, written to android.util.Log. The one-letter names are the same calls.
 */
public final class Logger
{
  public static void verbose(String tag, String message) { Log.v(tag, message); }
  public static void verbose(String tag, String message, Throwable t) { Log.v(tag, message, t); }
  public static void debug(String tag, String message) { Log.d(tag, message); }
  public static void debug(String tag, String message, Throwable t) { Log.d(tag, message, t); }
  public static void info(String tag, String message) { Log.i(tag, message); }
  public static void info(String tag, String message, Throwable t) { Log.i(tag, message, t); }
  public static void warn(String tag, String message) { Log.w(tag, message); }
  public static void warn(String tag, String message, Throwable t) { Log.w(tag, message, t); }
  public static void error(String tag, String message) { Log.e(tag, message); }
  public static void error(String tag, String message, Throwable t) { Log.e(tag, message, t); }
  /**
   * Log.wtf is for conditions that should never happen, and depending on system settings it can
   * also end the process.
   */
  public static void fatal(String tag, String message) { Log.wtf(tag, message); }

  /**
   * The short names have no throwable overloads, so logging a stack trace needs the long form.
   */
  public static void d(String tag, String message) { debug(tag, message); }
  public static void i(String tag, String message) { info(tag, message); }
  public static void e(String tag, String message) { error(tag, message); }
}
