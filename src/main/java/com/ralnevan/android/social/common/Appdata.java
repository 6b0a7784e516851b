/*
 * Forwards app data requests (delete, read and write key/value entries) to AppdataRequests when
 * Platform reports the Japan or Korea region. Results come back only through the callback passed
 * in. In any other region each method returns without doing anything, so the callback is never
 * invoked.
 */
package com.ralnevan.android.social.common;

import com.ralnevan.android.Error;
import com.ralnevan.android.Platform;
import com.ralnevan.android.jp.social.common.AppdataRequests;

import java.util.ArrayList;
import java.util.HashMap;

public final class Appdata {

    /**
     * Result of Appdata.deleteEntries.
     */
    public interface OnDeleteEntriesComplete {

        void onSuccess();

        void onError(Error error);
    }

    /**
     * Result of Appdata.getEntries: the stored key/value pairs (String to String).
     */
    public interface OnGetEntriesComplete {

        void onSuccess(HashMap entries);

        void onError(Error error);
    }

    /**
     * Result of Appdata.updateEntries.
     */
    public interface OnUpdateEntriesComplete {

        void onSuccess();

        void onError(Error error);
    }

    /**
     * keys is passed through as is, and both recognised regions call the same
     * AppdataRequests.deleteEntries method.
     */
    public static void deleteEntries(ArrayList keys,
        final OnDeleteEntriesComplete callback) {
        if (Platform.isJapanRegion()) {
            AppdataRequests.deleteEntries(keys, callback);
        }
        else
            if (Platform.isKoreaRegion()) {
                AppdataRequests.deleteEntries(keys, callback);
            }
    }

    /**
     * Nothing is returned here; the entries reach the caller only through
     * OnGetEntriesComplete.onSuccess.
     */
    public static void getEntries(
        ArrayList keys,
        final OnGetEntriesComplete callback) {
        if (Platform.isJapanRegion()) {
            AppdataRequests.getEntries(keys, callback);
        }
        else
            if (Platform.isKoreaRegion()) {
                AppdataRequests.getEntries(keys, callback);
            }
    }

    /**
     * entries maps keys to the values to store and is forwarded unchanged together with the
     * callback.
     */
    public static void updateEntries(HashMap entries,
        final OnUpdateEntriesComplete callback) {
        if (Platform.isJapanRegion()) {
            AppdataRequests.updateEntries(entries, callback);
        }
        else
            if (Platform.isKoreaRegion()) {
                AppdataRequests.updateEntries(entries, callback);
            }
    }
}
