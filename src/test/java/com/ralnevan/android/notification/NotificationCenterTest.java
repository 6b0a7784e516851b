/*
 * Checks that NotificationCenter delivers posted event ids to observers on the main looper,
 * whichever thread posts them. Adding the same observer twice still delivers once. removeObserver
 * and reset both stop delivery to observers added earlier.
 */
package com.ralnevan.android.notification;

import static org.junit.Assert.*;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {
    @Test
    public void observersGetPostedEventsOnTheUiThread() throws Exception {
        Host.launch();
        final List<String> got = new ArrayList<>();
        // The observer tags each id with @ui or @other depending on the looper it runs on.
        final Observer observer = id -> got.add(id + (Looper.myLooper() == Looper.getMainLooper() ? "@ui" : "@other"));
        Thread worker = new Thread(() -> {
            NotificationCenter.addObserver(observer);
            NotificationCenter.addObserver(observer);
            NotificationCenter.postEvent(1);
        });
        worker.start();
        worker.join();
        // Delivery is queued on the main looper, so nothing arrives until it is idled.
        Host.idle();
        assertEquals(Arrays.asList("1@ui"), got);
        NotificationCenter.removeObserver(observer);
        NotificationCenter.postEvent(2);
        NotificationCenter.addObserver(observer);
        // reset clears the observer added just before, so event 3 reaches no one, just as event 2
        // did after removeObserver.
        NotificationCenter.reset();
        NotificationCenter.postEvent(3);
        NotificationCenter.addObserver(observer); // posted after reset(): kept
        Host.idle();
        NotificationCenter.postEvent(4);
        Host.idle();
        assertEquals(Arrays.asList("1@ui", "4@ui"), got);
    }
}
