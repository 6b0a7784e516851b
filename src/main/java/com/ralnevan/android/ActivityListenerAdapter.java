/*
 * Implements every ActivityListener callback as an empty method, so subclasses override only the
 * callbacks they need.
 */
package com.ralnevan.android;

import android.app.Activity;

public class ActivityListenerAdapter
  implements ActivityListener
{
  public void onActivityDestroyed(Activity activity) {}

  public void onActivityPaused(Activity activity) {}

  public void onActivityResumed(Activity activity) {}

  public void onAppDestroyed() {}

  public void onFrontChanged(Activity newFront) {}
}
