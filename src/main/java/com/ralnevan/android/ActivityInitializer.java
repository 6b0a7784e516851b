/*
 * A callback interface whose one method receives the Activity to set up.
 */
package com.ralnevan.android;

import android.app.Activity;

/**
 * A part that Ralnevan.initializeInternal sets going once the SDK is initialised.
 */
public interface ActivityInitializer
{
  public void initialize(Activity activity);
}
