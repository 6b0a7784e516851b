/*
 * Creates, reads, updates and deletes text entries in one group through Textdata, and checks that
 * a bad group name or an oversized entry is refused. Each call is observed through Recorder. The
 * first test logs in through SocialApiTest.logIn. The second needs no launch or login, because the
 * refusals are expected to come before any request is sent. GROUP and DATA sit exactly at the
 * limits, so one more character in either goes over.
 */
package com.ralnevan.android.social.jp;

import static org.junit.Assert.*;
import static standin.Recorder.*;

import com.ralnevan.android.Error;
import com.ralnevan.android.social.common.SocialApiTest;
import com.ralnevan.android.social.jp.Textdata.TextdataEntry;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

/** Text data stored on the platform, and the SDK's own checks of group name and entry size. */
@RunWith(RobolectricTestRunner.class)
public class TextdataTest {
    /** A name of the longest length allowed (32) and an entry whose JSON is the longest allowed (2047). */
    static final String GROUP = "board-0123456789abcdefghijklmnop", DATA = new String(new char[2023]).replace('\0', 'd');

    static TextdataEntry entry(String data) {
        // Builds an entry with only its data set.
        TextdataEntry e = new TextdataEntry();
        e.setData(data);
        return e;
    }

    @Test
    public void entriesAreStoredReadUpdatedAndDeleted() throws Exception {
        Host.launch();
        String me = SocialApiTest.logIn("td-a");
        // DATA is 2023 characters, which puts the entry at its size limit, so creating it is
        // expected to succeed.
        Textdata.createEntry(GROUP, entry(DATA), of(Textdata.OnCreateEntryComplete.class));
        TextdataEntry created = (TextdataEntry) await()[1];
        assertEquals(me + " " + GROUP, created.getWriterId() + " " + created.getGroupName());
        Textdata.updateEntry(GROUP, created.getEntryId(), entry("changed"), of(Textdata.OnUpdateEntryComplete.class));
        assertEquals("onSuccess", await()[0]);
        // The unknown id "none" is expected to be dropped, leaving one entry that carries the
        // updated data.
        Textdata.getEntries(GROUP, new ArrayList(Arrays.asList(created.getEntryId(), "none")), of(Textdata.OnGetEntriesComplete.class));
        ArrayList got = (ArrayList) await()[1];
        assertEquals(1, got.size());
        assertEquals("changed", ((TextdataEntry) got.get(0)).getData());
        Textdata.deleteEntry(GROUP, created.getEntryId(), of(Textdata.OnUpdateEntryComplete.class));
        assertEquals("onSuccess", await()[0]);
        // Deleting the same id a second time is expected to give 404.
        Textdata.deleteEntry(GROUP, created.getEntryId(), of(Textdata.OnUpdateEntryComplete.class));
        assertEquals(404, ((Error) await()[1]).getCode());
    }

    static void refused(String message) throws Exception {
        // Awaits the latest call and expects onError whose error prints as "400: " followed by the
        // message.
        Object[] r = await();
        assertEquals("onError", r[0]);
        assertEquals("400: " + message, r[1].toString());
    }

    @Test
    public void aMissingOrLongGroupNameAndAnOversizedEntryAreRefusedBeforeSending() throws Exception {
        // longName is 33 characters and bigData 2024, each one over its limit; a null group name
        // is expected to be refused the same way as a long one.
        String longName = GROUP + "x", bigData = DATA + "d";
        Textdata.createEntry(null, entry("a"), of(Textdata.OnCreateEntryComplete.class));
        refused("Illegal length of groupName");
        Textdata.createEntry(GROUP, entry(bigData), of(Textdata.OnCreateEntryComplete.class));
        refused("Illegal length of entry data");
        Textdata.updateEntry(longName, "1", entry("a"), of(Textdata.OnUpdateEntryComplete.class));
        refused("Illegal length of groupName");
        Textdata.updateEntry(GROUP, "1", entry(bigData), of(Textdata.OnUpdateEntryComplete.class));
        refused("Illegal length of entry data");
        Textdata.getEntries(longName, new ArrayList(), of(Textdata.OnGetEntriesComplete.class));
        refused("Illegal length of groupName");
        Textdata.deleteEntry(null, "1", of(Textdata.OnUpdateEntryComplete.class));
        refused("Illegal length of groupName");
    }
}
