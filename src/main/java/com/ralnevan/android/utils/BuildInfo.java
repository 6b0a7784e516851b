/*
 * Returns fixed strings; only getTargetWithOs reads anything at run time, the OS name from
 * Platform.
 */
package com.ralnevan.android.utils;

import com.ralnevan.android.Platform;

/**
 * Constant facts about this SDK build.
 */
public final class BuildInfo
{
  /**
   * Compile-time constants: changing them needs a rebuild, and none is read from the device or
   * server.
   */
  private static final String TARGET = "android-native";
  private static final String SDK_VERSION = "1.0.0";
  private static final String BUILD_HASH = "dev";

  public static String getTarget() { return TARGET; }
  public static String getSdkVersion() { return SDK_VERSION; }
  public static String getBuildHash() { return BUILD_HASH; }

  /** The target plus the OS name, e.g. "android-native_Android" (sent as SP_SDK_TYPE). */
  public static String getTargetWithOs() { return TARGET + "_" + Platform.getOsName(); }
}
