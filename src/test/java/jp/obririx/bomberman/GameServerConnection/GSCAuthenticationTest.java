/*
 * Checks that the game server refuses a token request whose verifier the platform never issued,
 * and that the refusal leaves MainActivity's session id as it was. Only the servers are started,
 * and no activity is launched.
 */
package jp.obririx.bomberman.GameServerConnection;

import static org.junit.Assert.*;

import android.webkit.CookieSyncManager;

import jp.obririx.bomberman.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;
import standin.Recorder;

@RunWith(RobolectricTestRunner.class)
public class GSCAuthenticationTest {

    @Test
    public void aVerifierNotIssuedForTheTokenIsRefusedWith401() throws Exception {
        Host.servers();
        // Created here because no activity is running; Android's CookieSyncManager.getInstance
        // throws until createInstance has been called.
        CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
        GSCAuthentication.requestTemporaryCredential(Recorder.of(GSCAuthentication.RequestTemporaryCredentialCallback.class));
        Object[] call = Recorder.await();
        assertEquals("successCB", call[0]);
        assertFalse(((String) call[1]).isEmpty());
        String session = MainActivity.sessionId;
        assertFalse(session.isEmpty());
        // No verifier was issued for this user id, so the game server's check of the verifier
        // against the token and user fails with 401.
        MainActivity.ralnevanUserId = "t1-nobody";
        GSCAuthentication.requestToken("not-issued", Recorder.of(GSCAuthentication.RequestTokenCallback.class));
        assertArrayEquals(new Object[] {"errorCB", 401, -1}, Recorder.await());
        assertEquals(session, MainActivity.sessionId);
    }
}
