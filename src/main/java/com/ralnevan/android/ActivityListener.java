/*
 * Callbacks ActivityStateManager sends to its listeners when activities resume, pause or are
 * destroyed, when the app is destroyed, and when the front activity changes.
 */
package com.ralnevan.android;

import android.app.Activity;

public interface ActivityListener
{
  void onActivityDestroyed(Activity activity);

  void onActivityPaused(Activity activity);

  void onActivityResumed(Activity activity);

  void onAppDestroyed();

  void onFrontChanged(Activity newFront);
}
