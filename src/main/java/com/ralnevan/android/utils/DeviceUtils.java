/*
 * Each call reads the primary activity's current Configuration, so results follow rotation, and a
 * primary activity must exist.
 */
package com.ralnevan.android.utils;

import android.content.res.Configuration;

import com.ralnevan.android.ActivityStateManager;

/**
 * Screen facts read from the primary activity's configuration.
 */
public final class DeviceUtils
{
  private static Configuration config()
  {
    return ActivityStateManager.getInstance().getPrimaryActivity().getResources().getConfiguration();
  }

  /** A large (or bigger) screen, or one at least 600dp wide on its smallest side. */
  public static boolean isTablet()
  {
    Configuration configuration = config();
    // The mask keeps only the size bits. For example, a NORMAL-size screen whose smallest width is
    // 600dp still counts as a tablet.
    int size = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    return size >= Configuration.SCREENLAYOUT_SIZE_LARGE || configuration.smallestScreenWidthDp >= 600;
  }

  public static boolean isLandscape()
  {
    return config().orientation == Configuration.ORIENTATION_LANDSCAPE;
  }
}
