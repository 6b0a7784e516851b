package com.ralnevan.android;

import android.app.Activity;

/**
 * Callbacks that ActivityStateManager delivers to each registered listener on lifecycle changes.
 */
public abstract interface ActivityListener
{
  public abstract void onActivityDestroyed(Activity activity);

  public abstract void onActivityPaused(Activity activity);

  public abstract void onActivityResumed(Activity activity);

  public abstract void onAppDestroyed();

  public abstract void onFrontChanged(Activity newFront);
}
