/*
 * Drives ActivityStateManager through a scripted lifecycle of two activities and checks both the
 * listener callbacks in order and the transitions logged as invalid. The private singleton field
 * "instance" is read by reflection before createInstance replaces it, and is restored in finally
 * so the running app's manager survives the test.
 */
package com.ralnevan.android;

import static org.junit.Assert.*;

import android.app.Activity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ActivityStateManagerTest {
    @Test
    public void transitionsAndListenerRules() throws Exception {
        Field field = ActivityStateManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        Object running = field.get(null);
        try {
            ActivityStateManager m = ActivityStateManager.createInstance();
            final Activity a = Robolectric.buildActivity(Activity.class).get(), b = Robolectric.buildActivity(Activity.class).get();
            final List<String> calls = new ArrayList<>();
            ActivityListener listener = new ActivityListenerAdapter() {
                public void onFrontChanged(Activity x) { calls.add(x == a ? "frontA" : "frontB"); }
                public void onAppDestroyed() { calls.add("app"); }
                public void onActivityDestroyed(Activity x) { calls.add(x == a ? "destroyedA" : "destroyedB"); }
            };
            m.addListener(listener);
            // The same listener is added twice, yet each event appears once in the expected list,
            // so a duplicate registration must not double the calls.
            m.addListener(listener);
            // Clearing the log keeps earlier messages out of the invalid-transition check.
            ShadowLog.clear();
            m.onActivityCreated(a); m.onActivityStarted(a); m.onActivityResumed(a);
            m.onActivityPaused(a); m.onActivityResumed(a);
            m.onActivityPaused(a); m.onActivityStopped(a); m.onActivityRestarted(a); m.onActivityStarted(a); m.onActivityResumed(a);
            m.onActivityCreated(b); m.onActivityStarted(b); m.onActivityResumed(b);
            // a is still RESUMED here, so this resume is logged as "RESUMED -> RESUMED", yet it
            // still reports a as front again.
            m.onActivityResumed(a);
            m.onActivityPaused(b); m.onActivityStopped(b); m.onActivityDestroyed(b);
            // a skips the stopped state, giving the logged "PAUSED -> DESTROYED"; as the last
            // activity, it fires onAppDestroyed before its own onActivityDestroyed.
            m.onActivityPaused(a); m.onActivityDestroyed(a);
            assertEquals(Arrays.asList("frontA", "frontA", "frontB", "frontA", "destroyedB", "app", "destroyedA"), calls);
            // Only messages starting "Invalid state changing:" are kept, each cut to the text
            // after its last colon.
            assertEquals(Arrays.asList("RESUMED -> RESUMED", "PAUSED -> DESTROYED"), ShadowLog.getLogsForTag("ActivityStateManager").stream()
                    .filter(l -> l.msg.startsWith("Invalid state changing:")).map(l -> l.msg.substring(l.msg.lastIndexOf(':') + 1))
                    .collect(Collectors.toList()));
        } finally {
            field.set(null, running);
        }
    }
}
