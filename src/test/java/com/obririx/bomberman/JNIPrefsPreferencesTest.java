/*
 * Checks that JNIPrefsPreferences writes through to the activity's private "bomberman_data"
 * preferences, reads its own values back, and after Remove reads the defaults "", 0 and 0f.
 */
package com.obririx.bomberman;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class JNIPrefsPreferencesTest {

    @Test
    public void valuesAreKeptInBombermanDataAndMissingKeysReadDefaults() throws Exception {
        // The file is opened directly so the assertions see what was really stored, independently
        // of the getters.
        SharedPreferences file = Host.launch().get().getSharedPreferences("bomberman_data", Context.MODE_PRIVATE);
        JNIPrefsPreferences.SetValueString("name", "bomber");
        JNIPrefsPreferences.SetValueInt("stage", 7);
        JNIPrefsPreferences.SetValueDobule("volume", 0.75f);
        assertEquals("bomber", file.getString("name", null));
        assertEquals(7, file.getInt("stage", 0));
        assertEquals("bomber", JNIPrefsPreferences.GetValueString("name"));
        assertEquals(7, JNIPrefsPreferences.GetValueInt("stage"));
        // The delta of 0 demands an exact round trip; 0.75f is exactly representable, so no
        // rounding can hide a loss.
        assertEquals(0.75f, JNIPrefsPreferences.GetValueDouble("volume"), 0f);
        JNIPrefsPreferences.Remove("name");
        JNIPrefsPreferences.Remove("stage");
        JNIPrefsPreferences.Remove("volume");
        assertFalse(file.contains("name"));
        // A missing string reads as an empty string, not null.
        assertEquals("", JNIPrefsPreferences.GetValueString("name"));
        assertEquals(0, JNIPrefsPreferences.GetValueInt("stage"));
        assertEquals(0f, JNIPrefsPreferences.GetValueDouble("volume"), 0f);
    }
}
