/*
 * Tracks the lifecycle state of each activity in a map keyed by the activity's hashCode. Each
 * state change is checked against a table of allowed previous states; an invalid change is logged
 * but still recorded. Each lifecycle entry point first calls changeState, then copies the listener
 * list and notifies the copy, so listeners may add or remove themselves during a callback. From
 * the recorded states it derives app-wide events: a new front activity on resume, and app
 * destruction when no tracked activity is left in any other state. One instance is created by
 * createInstance and read through getInstance, and it also holds primary and secondary activity
 * references.
 */
package com.ralnevan.android;

import android.app.Activity;

import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ActivityStateManager
{
	/**
	 * Null until createInstance runs; each call to createInstance replaces it, dropping the old
	 * states and listeners.
	 */
	private static ActivityStateManager instance;
	/**
	 * Changed only inside synchronized methods; notifications iterate copies from
	 * snapshotListeners, never this list.
	 */
	private ArrayList<ActivityListener> listeners;
	/**
	 * The last activity passed to onActivityResumed, compared by reference; cleared when
	 * onActivityStopped finds no activity outside STOPPED or DESTROYED.
	 */
	private Activity frontActivity;
	/**
	 * Keyed by hashCode, so the same activity object always maps to one entry; the entry is
	 * removed at the end of onActivityDestroyed.
	 */
	private HashMap<Integer, ActivityState> stateByActivity = new HashMap<Integer, ActivityState>();
	// allowed previous states for each target state
	private HashMap<ActivityState, ActivityState[]> transitions;
	/**
	 * Set by setPrimaryActivity; LoginController.registerReceiver takes its application context
	 * from this activity.
	 */
	private Activity primaryActivity;
	/**
	 * When non-null, getCurrentActivity returns this instead of the primary activity.
	 */
	private Activity secondaryActivity;

	private ActivityStateManager()
	{
		transitions = new HashMap<ActivityState, ActivityState[]>();
		transitions.put(ActivityState.CREATED, new ActivityState[] { ActivityState.NULL, ActivityState.DESTROYED });
		transitions.put(ActivityState.STARTED, new ActivityState[] { ActivityState.CREATED, ActivityState.RESTARTED });
		transitions.put(ActivityState.RESUMED, new ActivityState[] { ActivityState.STARTED, ActivityState.PAUSED });
		transitions.put(ActivityState.PAUSED, new ActivityState[] { ActivityState.RESUMED });
		// Example: an activity stopped straight from RESUMED without a pause has an old state that
		// is not in this list, so a warning is logged but STOPPED is still stored.
		transitions.put(ActivityState.STOPPED, new ActivityState[] { ActivityState.PAUSED });
		transitions.put(ActivityState.RESTARTED, new ActivityState[] { ActivityState.STOPPED });
		transitions.put(ActivityState.DESTROYED, new ActivityState[] { ActivityState.STOPPED });

		listeners = new ArrayList<ActivityListener>();
		frontActivity = null;
	}

	public static ActivityStateManager createInstance()
	{
		instance = new ActivityStateManager();
		return instance;
	}

	/**
	 * A missing entry counts as NULL. CREATED on an already known activity only logs, and so does
	 * any other state on an unknown one. The transition check below also only logs, so the new
	 * state is always stored. Example: PAUSED to RESUMED is accepted, while STOPPED to RESUMED is
	 * warned, because RESUMED allows only STARTED or PAUSED.
	 */
	private synchronized void changeState(Activity activity, ActivityState newState){
		ActivityState oldState = this.stateByActivity.get(Integer.valueOf(activity.hashCode()));
		if (oldState == null)
			oldState = ActivityState.NULL;
		if (newState == ActivityState.CREATED) {
			if (oldState != ActivityState.NULL)
				Logger.warn("ActivityStateManager", new StringBuilder().append("This activity is already registered:").append(activity).append(":").append(oldState.name()).toString());
		}
		else if (oldState == ActivityState.NULL) {
			Logger.warn("ActivityStateManager", new StringBuilder().append("This activity is not registered yet:").append(activity).toString());
			Logger.error("ActivityStateManager", "PLEASE CALL Ralnevan.onCreate() at Activity.onCreate().");
		}

		boolean isValidTransition = false;
		// Not null here, because every state the callers in this class pass has an entry in
		// transitions.
		ActivityState[] allowedPrevious = this.transitions.get(newState);
		for (int i = 0; i < allowedPrevious.length; i++) {
			if (oldState != allowedPrevious[i])
				continue;
			isValidTransition = true;
			break;
		}

		if (!isValidTransition) Logger.warn("ActivityStateManager", new StringBuilder().append("Invalid state changing:").append(activity).append(":").append(oldState.name()).append(" -> ").append(newState.name()).toString());
		// Stored whether or not the transition was valid.
		this.stateByActivity.put(Integer.valueOf(activity.hashCode()), newState);
		Logger.verbose("ActivityStateManager", new StringBuilder().append("Activity's state is changed:").append(oldState.name()).append(" -> ").append(newState.name()).toString());
	}

	public static boolean isInstantiated()
	{
		return instance !=null;
	}

	/**
	 * Does not throw: before createInstance it logs and returns null, so callers must handle null.
	 */
	public static ActivityStateManager getInstance()
	{
		if (instance ==null) Logger.info("ActivityStateManager", "ActivityStorage's instance is not created yet.", new IllegalStateException());

		return instance;
	}

	/**
	 * Copying under the lock lets callers iterate without holding it while addListener or
	 * removeListener run.
	 */
	private synchronized List<ActivityListener> snapshotListeners()
	{
		ArrayList<ActivityListener> snapshot = new ArrayList<ActivityListener>();
		snapshot.addAll(this.listeners);
		return snapshot;
	}

	public final void setPrimaryActivity(Activity activity)
	{
		this.primaryActivity = activity;
	}

	/**
	 * Duplicates are detected with contains, that is by equals; a repeated registration is logged
	 * and ignored.
	 */
	public final synchronized void addListener(ActivityListener listener)
	{
		if (this.listeners.contains(listener)) {
			Logger.warn("ActivityStateManager", "Ignoring duplicated listener registration.");
		}
		else
			this.listeners.add(listener);
	}

	public final void setSecondaryActivity(Activity activity)
	{
		this.secondaryActivity = activity;
	}

	public final synchronized void removeListener(ActivityListener listener)
	{
		// Removal is by equals; removing a listener that was never added leaves the list
		// unchanged.
		this.listeners.remove(listener);
	}

	public final void onActivityCreated(Activity activity)
	{
		changeState(activity, ActivityState.CREATED);
		for (ActivityListener listener : snapshotListeners())
			;
	}

	public final Activity getPrimaryActivity()
	{
		return this.primaryActivity;
	}

	public final void onActivityStarted(Activity activity)
	{
		changeState(activity, ActivityState.STARTED);
		for (ActivityListener listener : snapshotListeners())
			;
	}

	/**
	 * Prefers the secondary activity; returns null only when neither activity has been set.
	 */
	public final Activity getCurrentActivity()
	{
		return this.secondaryActivity == null ? this.primaryActivity : this.secondaryActivity;
	}

	public final void onActivityResumed(Activity activity)
	{
		// Evaluated before changeState, because afterwards this activity is itself RESUMED and
		// isAnyoneOnScreen would return true.
		boolean comesOnScreen = !isAnyoneOnScreen();
		changeState(activity, ActivityState.RESUMED);
		List<ActivityListener> snapshots = snapshotListeners();
		if (comesOnScreen) {
			Logger.debug("ActivityStateManager", "The app is on screen now.");
			for (ActivityListener listener : snapshots)
				;
		}
		// Reference comparison; once onActivityStopped has cleared frontActivity, resuming even
		// the same activity fires onFrontChanged again.
		if (this.frontActivity != activity){
			Logger.debug("ActivityStateManager", "The new app is front of screen now.");
			for (ActivityListener listener : snapshots)
				listener.onFrontChanged(activity);
		}
		// Updated after onFrontChanged and before onActivityResumed, so listeners get the front
		// change first and the resume second.
		this.frontActivity = activity;

		for (ActivityListener listener : snapshots)
			listener.onActivityResumed(activity);
	}

	public final void onActivityPaused(Activity activity)
	{
		// The state changes first, so the pausing activity no longer counts as RESUMED in the
		// isAnyoneOnScreen check below.
		changeState(activity, ActivityState.PAUSED);
		List<ActivityListener> snapshots = snapshotListeners();
		if (!isAnyoneOnScreen()){
			Logger.debug("ActivityStateManager", "The app is hide now.");
			for (ActivityListener listener : snapshots)
				;
		}
		for (ActivityListener listener : snapshots)
			listener.onActivityPaused(activity);
	}

	/**
	 * Scans every tracked state; returns false when the map is empty or no activity is RESUMED.
	 */
	public final boolean isAnyoneOnScreen()
	{
		boolean isShowing = false;
		for (ActivityState state : this.stateByActivity.values()) {
			if (state == ActivityState.RESUMED) {
				isShowing = true;
				break;
			}
		}
		Logger.verbose("ActivityStateManager", new StringBuilder().append("isAnyoneOnScreen:").append(isShowing).toString());
		return isShowing;
	}

	public final void onActivityStopped(Activity activity)
	{
		changeState(activity, ActivityState.STOPPED);
		List<ActivityListener> snapshots = snapshotListeners();
		// Becomes true when any tracked activity is in a state other than STOPPED or DESTROYED;
		// for example, one STOPPED activity and one PAUSED activity give true.
		boolean isMoving = false;
		for (ActivityState state : this.stateByActivity.values()) {
			if ((state == ActivityState.STOPPED) || (state == ActivityState.DESTROYED))
				continue;
			isMoving = true;
			break;
		}
		Logger.verbose("ActivityStateManager", new StringBuilder().append("isAnyoneMoving:").append(isMoving).toString());
		if (!isMoving){
			Logger.debug("ActivityStateManager", "The app is stopped now.");
			for (ActivityListener listener : snapshots)
				;
			// Clearing makes the next resume of any activity, including this one, count as a front
			// change.
			this.frontActivity = null;
		}
		for (ActivityListener listener : snapshots)
			;
	}

	public final void onActivityRestarted(Activity activity)
	{
		changeState(activity, ActivityState.RESTARTED);
		List<ActivityListener> snapshots = snapshotListeners();
		if (!isAnyoneOnScreen()){
			Logger.debug("ActivityStateManager", "The app is restarted now.");
			for (ActivityListener listener : snapshots)
				;
		}
		for (ActivityListener listener : snapshots)
			;
	}

	public final void onActivityDestroyed(Activity activity)
	{
		changeState(activity, ActivityState.DESTROYED);
		List<ActivityListener> snapshots = snapshotListeners();
		// The activity being destroyed is already DESTROYED here, so when it is the only tracked
		// entry, this stays false and onAppDestroyed fires.
		boolean isAlive = false;
		for (ActivityState state : this.stateByActivity.values()) {
			if (state == ActivityState.DESTROYED)
				continue;
			isAlive = true;
			break;
		}
		Logger.verbose("ActivityStateManager", new StringBuilder().append("isAnyoneAlive:").append(isAlive).toString());
		// Listeners get onAppDestroyed before onActivityDestroyed for the same activity.
		if (!isAlive){
			Logger.debug("ActivityStateManager", "The app is destroyed now.");
			for (ActivityListener listener : snapshots)
				listener.onAppDestroyed();
		}
		for (ActivityListener listener : snapshots)
			listener.onActivityDestroyed(activity);
		// Once the entry is removed, a later onActivityCreated for this object starts again from
		// NULL.
		this.stateByActivity.remove(Integer.valueOf(activity.hashCode()));
	}
}
