package com.ralnevan.android.notification;

import android.os.Handler;
import android.os.Looper;

import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;

/**
 * Entity which controls Notification and provides services to send and receive event. The NotificationCenter handles event receiving and
 * sending on the UI thread so register/unregister, event sending can be done from any thread in a safe manner.
 */
public class NotificationCenter {
	/**
	 * Singleton created only by reset(). Until then every static call logs an error and does
	 * nothing.
	 */
	static NotificationCenter instance = null;
	Handler handler = null;
	ArrayList observers = null;
	Runnable addObserverTask = null;
	Runnable removeObserverTask = null;
	Runnable postEventTask = null;

	private NotificationCenter() {
		observers = new ArrayList();
		// The handler is bound to the main looper, so the observer list is only read or changed on
		// the UI thread.
		handler = new Handler(Looper.getMainLooper());
	}

	public static void reset() {
		if (instance == null) {
			instance = new NotificationCenter();
		} else {
			Logger.i("NotificationCenter", "Instance already exists. Initializing again.");
			// The removeCallbacks calls drop the last stored task of each kind that is still
			// pending; earlier tasks still run before the queued clear. Tasks posted after reset()
			// run after it.
			instance.handler.removeCallbacks(instance.addObserverTask);
			instance.handler.removeCallbacks(instance.removeObserverTask);
			instance.handler.removeCallbacks(instance.postEventTask);
			instance.handler.post(new Runnable() {
				public final void run() {
					instance.observers.clear();
				}
			});
		}
	}

	public static void postEvent(int eventId) {
		if (instance == null) {
			Logger.e("NotificationCenter", "Ralnevan system is not initialized.");
			return;
		}
		instance.postEventTask = new Runnable() {
			public final void run() {
				for (Object observer : new ArrayList(instance.observers)) {
					((Observer) observer).onNotify(eventId);
				}
			}
		};
		instance.handler.post(instance.postEventTask);
	}

	public static void addObserver(Observer observer) {
		if (instance == null) {
			Logger.e("NotificationCenter", "Ralnevan system is not initialized.");
			return;
		}
		instance.addObserverTask = new Runnable() {
			public final void run() {
				// Duplicates are ignored. The check runs on the UI thread, so two concurrent adds
				// of one observer cannot both succeed.
				if (instance.observers.contains(observer)) {
					Logger.d("NotificationCenter", "Cannot register the same object twice");
					return;
				} else {
					instance.observers.add(observer);
					return;
				}
			}
		};
		instance.handler.post(instance.addObserverTask);
	}

	public static void removeObserver(Observer observer) {
		if (instance == null) {
			Logger.e("NotificationCenter", "Ralnevan system is not initialized.");
			return;
		}
		instance.removeObserverTask = new Runnable() {
			public final void run() {
				instance.observers.remove(observer);
			}
		};
		instance.handler.post(instance.removeObserverTask);
	}
}
