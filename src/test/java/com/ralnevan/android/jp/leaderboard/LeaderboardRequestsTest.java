/*
 * Checks two rules of LeaderboardRequests. One is the JSON field list that the private
 * buildFieldsJson builds: null means every leaderboard field in declaration order, an empty array
 * means none, and a selection keeps the caller's order. The other is the BAD_REQUEST error that
 * getLeaderboard reports for a null id.
 */
package com.ralnevan.android.jp.leaderboard;

import static com.ralnevan.android.social.common.Leaderboard.Field.*;
import static org.junit.Assert.*;
import static standin.Recorder.*;

import com.ralnevan.android.Error;
import com.ralnevan.android.social.common.Leaderboard;
import com.ralnevan.android.utils.ErrorCode;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of LeaderboardRequests: the fields asked for, and the null id of getLeaderboard. */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardRequestsTest {
    static String fields(Leaderboard.Field[] selected) throws Exception {
        Method m = LeaderboardRequests.class.getDeclaredMethod("buildFieldsJson", Leaderboard.Field[].class);
        m.setAccessible(true);
        // The array is cast to Object so that invoke receives it as one argument rather than as
        // varargs. Quotes are removed so the JSON array can be compared as plain text.
        return m.invoke(null, (Object) selected).toString().replace("\"", "");
    }

    @Test
    public void nullFieldsAskForEveryLeaderboardFieldEmptyForNoneAndTheOrderIsKept() throws Exception {
        assertEquals("[id,appId,title,scoreFormat,scorePrecision,iconUrl,allowLowerScore,reverse,defaultScore,archived,published,updated]",
                fields(null));
        assertEquals("[]", fields(new Leaderboard.Field[0]));
        assertEquals("[rank,value,displayValue]", fields(new Leaderboard.Field[] {RANK, VALUE, DISPLAY_VALUE}));
    }

    @Test
    public void aNullLeaderboardIdIsABadRequest() throws Exception {
        // The null id is reported through the callback rather than thrown; await()[1] is the Error
        // passed to it.
        LeaderboardRequests.getLeaderboard(null, null, of(Leaderboard.OnGetLeaderboardComplete.class));
        assertEquals(ErrorCode.BAD_REQUEST, ((Error) await()[1]).getCode());
    }
}
