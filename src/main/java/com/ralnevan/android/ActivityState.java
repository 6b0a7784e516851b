/*
 * Lifecycle states tracked per activity; NULL stands for an activity with no recorded state.
 */
package com.ralnevan.android;

public enum ActivityState
{
  CREATED, STARTED, RESUMED, PAUSED, STOPPED, RESTARTED, DESTROYED, NULL;
  
  private ActivityState() {}
}
