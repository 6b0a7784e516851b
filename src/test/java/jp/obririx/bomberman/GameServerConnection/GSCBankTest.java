/*
 * Checks that starting a transaction the game server does not know reaches errorCB with status 404
 * and the server's message, and that it leaves MainActivity.itemList unchanged; it signs in
 * through MainActivityTest.signIn first.
 */
package jp.obririx.bomberman.GameServerConnection;

import static org.junit.Assert.*;

import jp.obririx.bomberman.MainActivity;
import jp.obririx.bomberman.MainActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Recorder;

@RunWith(RobolectricTestRunner.class)
public class GSCBankTest {

    @Test
    public void refusedStartReachesErrorCBWithTheStatusAndTheServersText() throws Exception {
        MainActivityTest.signIn("t1-bank");
        // The list is read before the call, so any change made by the refused call shows up in the
        // last assertion.
        String items = MainActivity.itemList;
        // Req 811's own error branch (Req 810's is the purchase test's 409).
        GSCBank.requestStartTransaction("t-none", Recorder.of(GSCBank.RequestBankdebitCallback.class));
        Object[] call = Recorder.await();
        assertEquals("errorCB", call[0]);
        assertEquals(404, call[1]);
        assertTrue((String) call[2], ((String) call[2]).contains("unknown transaction t-none"));
        assertEquals(items, MainActivity.itemList);
    }
}
