/*
 * Checks the app's start the way a launcher runs it: the activity is handed to the native-side
 * interfaces, the SDK's singletons are made for the JP region and the login check is loaded in the
 * web view, followed by the game-server sign-in and item purchases. signIn walks the login pages
 * through Host and is reused by GSCBankTest. Results are read from MainActivity's static fields
 * (signInState, purchaseState, itemList, errorCode, errorText), which the tests poll through
 * Host.waitFor.
 */
package jp.obririx.bomberman;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;

import com.obririx.bomberman.BluetoothInterface;
import com.obririx.bomberman.JNIInterface;
import com.obririx.bomberman.JNIPrefsPreferences;
import com.ralnevan.android.ConfirmDialogController;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.WebDialogController;
import com.ralnevan.android.jp.JPLoginController;

import jp.obririx.bomberman.GameServerConnection.GSCBank;
import jp.obririx.bomberman.GameServerConnection.SupportingFiles.GSCDefine;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;
import standin.Recorder;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Start.java's flow for a new user: launch, login check, login page, sign-in, game server sign-in. */
    public static String signIn(String login) throws Exception {
        Host.servers();
        // Each login id gets its own password, login + "-pw", which the later Host.signIn call
        // must repeat.
        String id = Host.platform.addUser(login, login + "-pw", login);
        // Reset before the launch so that the wait below ends on this sign-in's result and not on
        // a state left by an earlier one; the wait ends on success or failure, and callers check
        // which.
        MainActivity.signInState = MainActivity.STATE_RUNNING;
        Host.launch();
        Host.follow(Host.loginWebView());
        Host.follow(Host.loginWebView());
        Host.signIn(login, login + "-pw");
        Host.follow(Host.loginWebView());
        assertTrue(Host.waitFor(() -> MainActivity.signInState != MainActivity.STATE_RUNNING));
        return id;
    }

    @Test
    public void launchHandsOverTheActivityInitialisesTheSdkAndStartsTheLoginCheck() throws Exception {
        // The singletons are cleared so that the assertions below show that launch created them,
        // not that an earlier test did.
        ServerConfig.setInstance(null);
        LoginController.setInstance(null);
        WebDialogController.setInstance(null);
        ConfirmDialogController.setInstance(null);
        MainActivity activity = Host.launch().get();
        assertSame(activity, JNIInterface.activity);
        assertSame(activity, JNIPrefsPreferences.activity);
        assertSame(activity, BluetoothInterface.activity);
        assertEquals(Ralnevan.Region.JP, ServerConfig.getInstance().getRegion());
        assertTrue(LoginController.getInstance() instanceof JPLoginController);
        assertNotNull(WebDialogController.getInstance());
        assertNotNull(ConfirmDialogController.getInstance());
        int splash = activity.getResources().getIdentifier("frame_splash", "id", activity.getPackageName());
        // The splash frame is expected to be in the view tree right after launch.
        assertNotNull(activity.findViewById(splash));
        assertTrue(shadowOf(Host.loginWebView()).getLastLoadedUrl().contains("/_sdk_chk_and_auth"));
    }

    @Test
    public void loginCompleteSignsInToTheGameServer() throws Exception {
        Host.servers();
        // A cookie that a page of the game server set, in the standard name=value form.
        CookieManager.getInstance().setCookie(GSCDefine.GSC_GAMESERVER_HOST, "lang=ja");
        String id = signIn("t1-g2");
        assertEquals(MainActivity.STATE_DONE, MainActivity.signInState);
        assertEquals(id, MainActivity.ralnevanUserId);
        assertFalse(MainActivity.sessionId.isEmpty());
        // A new user owns nothing, so the item list from the game server's sign-in reply is
        // expected to be "[]".
        assertEquals("[]", MainActivity.itemList);
        android.app.Activity activity = JNIInterface.activity;
        int splash = activity.getResources().getIdentifier("frame_splash", "id", activity.getPackageName());
        // After the sign-in, the splash frame is expected to be hidden.
        assertNotEquals(android.view.View.VISIBLE, activity.findViewById(splash).getVisibility());
    }

    @Test
    public void purchaseAddsTheItemAndARefusalReachesErrorCB() throws Exception {
        signIn("t1-g3");
        MainActivity.purchaseItem("bomb_up");
        // purchaseState leaves STATE_RUNNING on both success and failure, and the next line checks
        // which one happened.
        assertTrue(Host.waitFor(() -> MainActivity.purchaseState != MainActivity.STATE_RUNNING));
        assertEquals(MainActivity.STATE_DONE, MainActivity.purchaseState);
        JSONArray items = new JSONArray(MainActivity.itemList);
        assertEquals("bomb_up", items.getJSONObject(0).getString("id"));
        assertEquals(1, items.getJSONObject(0).getInt("num"));
        // A transaction for fire_up left open: the purchase's Req 810 is refused with 409.
        GSCBank.requestCreateTransactionByItem("fire_up", Recorder.of(GSCBank.RequestBankdebitCallback.class));
        assertEquals("successCB", Recorder.await()[0]);
        MainActivity.purchaseItem("fire_up");
        assertTrue(Host.waitFor(() -> MainActivity.purchaseState != MainActivity.STATE_RUNNING));
        assertEquals(MainActivity.STATE_FAILED, MainActivity.purchaseState);
        assertEquals(409, MainActivity.errorCode);
        // The error text is expected to carry the game server's message with the same "data:"
        // prefix that GSCConnecterTest expects for a non-200 body.
        assertTrue(MainActivity.errorText, MainActivity.errorText.startsWith("data:")
                && MainActivity.errorText.contains("fire_up is already open"));
    }
}
