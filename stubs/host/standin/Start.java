/*
 * The start example: MainActivity under Robolectric (the Android host here), with the stand-in
 * servers of this folder, printing what it did. The host's part (the user's sign-in on the login
 * page, the web view following the page's answer) is played by Host.
 */
package standin;

import com.ralnevan.android.Platform;
import com.ralnevan.android.Ralnevan;

import jp.obririx.bomberman.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

public final class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void start() throws Exception {
            Host.servers();
            Host.platform.addUser("alice", "alice-pw", "Alice");
            Host.launch();
            System.out.println("MainActivity started: SDK ready " + Ralnevan.isReady() + ", region JP " + Platform.isJapanRegion());
            System.out.println("login check answered: " + Host.follow(Host.loginWebView()));
            Host.follow(Host.loginWebView());
            System.out.println("alice signs in on the login page: " + Host.signIn("alice", "alice-pw"));
            System.out.println("token page answered: " + Host.follow(Host.loginWebView()));
            Host.waitFor(() -> MainActivity.signInState != MainActivity.STATE_RUNNING);
            System.out.println("game server sign-in: state " + MainActivity.signInState + ", user " + MainActivity.ralnevanUserId
                    + ", session " + MainActivity.sessionId + ", items " + MainActivity.itemList);
            MainActivity.purchaseItem("bomb_up");
            Host.waitFor(() -> MainActivity.purchaseState != MainActivity.STATE_RUNNING);
            System.out.println("purchase of bomb_up: state " + MainActivity.purchaseState + ", items " + MainActivity.itemList);
        }
    }
}
