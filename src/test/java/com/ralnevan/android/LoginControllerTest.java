/*
 * Walks LoginController's login flows through the login WebView: page login after a remember-me
 * lookup, cancel and error callbacks, a debug credential save, logout, and the token check and SSO
 * answer on resume. Host.platform.addUser registers an account and returns its id. Host.follow
 * advances the login WebView and returns text checked for page markers, and Host.signIn submits
 * credentials. Each expected callback needs a fresh recorder registered by listen before the
 * action that causes it.
 */
package com.ralnevan.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.ralnevan.android.Ralnevan.PlatformListener;

import java.io.File;

import jp.obririx.bomberman.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.Host;
import standin.Recorder;

@RunWith(RobolectricTestRunner.class)
public class LoginControllerTest {
    /** A new recorder of the primary activity's platform events; the next call is recorded. */
    private static void listen(MainActivity a) {
        Platform.getInstance().addPlatformListener(a, Recorder.of(PlatformListener.class));
    }

    private static String lastUrl() throws Exception {
        // The URL the login WebView loaded most recently.
        return shadowOf(Host.loginWebView()).getLastLoadedUrl();
    }

    /** Launches the app and signs the user in on the login pages. */
    private static ActivityController<MainActivity> pageLogin(String loginId) throws Exception {
        ActivityController<MainActivity> c = Host.launch();
        // The first follow reaches the login page, the second completes the sign-in; success shows
        // as MainActivity.ralnevanUserId holding the new account's id.
        String userId = Host.platform.addUser(loginId, "pw", loginId);
        Host.follow(Host.loginWebView());
        Host.signIn(loginId, "pw");
        Host.follow(Host.loginWebView());
        assertEquals(userId, MainActivity.ralnevanUserId);
        return c;
    }

    @Test
    public void logsInThroughThePages() throws Exception { // please-login, login, already logged in
        // Another app of the platform left a remember-me value that holds no token.
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo other = new PackageInfo();
        other.packageName = "jp.other.game";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        // The data dir sits beside this app's, so the other package's context gets its own
        // preferences directory.
        other.applicationInfo.dataDir = new File(app.getDataDir().getParentFile(), other.packageName).getPath();
        shadowOf(app.getPackageManager()).installPackage(other);
        // Lists the other package in "recent_apps" and gives it a remember-me value, so the lookup
        // has an entry to read.
        app.getSharedPreferences("ralnevan_app_sso", 0).edit().putString("recent_apps", "jp.other.game").commit();
        app.createPackageContext("jp.other.game", 0).getSharedPreferences("ralnevan_shared_kvs", 0).edit()
                .putString("remember_me_token", "no token").commit();
        MainActivity a = Host.launch().get();
        String userId = Host.platform.addUser("page_user", "pw", "Page");
        listen(a);
        // With no usable token, the first page is please_login and the listener gets
        // onLoginRequired.
        assertTrue(Host.follow(Host.loginWebView()).contains("please_login"));
        assertEquals("onLoginRequired", Recorder.await()[0]);
        // The remember-me lookup went to the _sdk_remember_me page.
        assertTrue(lastUrl().startsWith(Host.base() + "/_sdk_remember_me?"));
        listen(a);
        Host.signIn("page_user", "pw");
        Host.follow(Host.loginWebView());
        // onLoginComplete carries the account id, and the session keeps that id and a non-empty
        // token.
        assertArrayEquals(new Object[] {"onLoginComplete", userId}, Recorder.await());
        assertEquals(userId, UserSession.getInstance().getAccountId());
        assertFalse(UserSession.getInstance().getDataStore().getToken().isEmpty());
        listen(a);
        // With a session already present, checking again shows the already_login page and
        // completes with the same id.
        LoginController.getInstance().checkLoginStatus();
        assertTrue(Host.follow(Host.loginWebView()).contains("already_login"));
        Host.follow(Host.loginWebView());
        assertArrayEquals(new Object[] {"onLoginComplete", userId}, Recorder.await());
    }

    @Test
    public void cancelAndErrorReachTheListener() throws Exception { // cancel, error
        MainActivity a = Host.launch().get();
        Host.follow(Host.loginWebView());
        assertTrue(Host.follow(Host.loginWebView()).contains("ngcore:///login_cancel"));
        WebView view = Host.loginWebView();
        listen(a);
        // Calls the WebViewClient directly with the ngcore URL, as a tap on the link would.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "ngcore:///login_cancel");
        assertEquals("onLoginCancel", Recorder.await()[0]);
        listen(a);
        LoginController.getInstance().checkLoginStatus();
        // credentialsInfo is URL-encoded JSON holding an error, which must surface as onLoginError
        // with code 500.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                "ngcore:///session_callback?logged_in=1&credentialsInfo=" + Uri.encode("{\"error\":\"sign\"}"));
        Object[] call = Recorder.await();
        assertEquals("onLoginError", call[0]);
        assertEquals(500, ((Error) call[1]).getCode());
    }

    @Test
    public void debugLoginSavesTheCredentials() throws Exception {
        MainActivity a = Host.launch().get();
        String userId = Host.platform.addUser("debug_user", "pw", "Debug");
        listen(a);
        // saveCredentials completes the login without any pages.
        LoginController.getInstance().saveCredentials("debug_user", "pw");
        assertArrayEquals(new Object[] {"onLoginComplete", userId}, Recorder.await());
        assertEquals(userId, UserSession.getInstance().getAccountId());
        assertFalse(UserSession.getInstance().getDataStore().getToken().isEmpty());
    }

    @Test
    public void logoutClearsTheSession() throws Exception {
        MainActivity a = pageLogin("logout_user").get();
        SharedPreferences store = a.getSharedPreferences("ralnevan_shared_kvs", Context.MODE_PRIVATE);
        // The page login left a remember-me token in the shared preferences.
        assertTrue(store.contains("remember_me_token"));
        // A cookie on the base URL, so the test can show that logout removes it.
        CookieManager.getInstance().setCookie(Host.base() + "/", "sid=t2");
        LoginController.getInstance().logout(Recorder.of(Ralnevan.OnLogoutComplete.class));
        // Logout first loads _logout; only after following it does onSuccess arrive.
        assertEquals(Host.base() + "/_logout", lastUrl());
        Host.follow(Host.loginWebView());
        assertEquals("onSuccess", Recorder.await()[0]);
        // Logout clears the account id, the remember-me token and the cookie.
        assertNull(UserSession.getInstance().getAccountId());
        assertFalse(store.contains("remember_me_token"));
        assertFalse(CookieManager.getInstance().getCookie(Host.base() + "/").contains("sid=t2"));
    }

    @Test
    public void resumeChecksTheTokenAndTakesSsoResponses() throws Exception {
        ActivityController<MainActivity> c = pageLogin("resume_user");
        // Resuming a logged-in activity loads the _sdk_chk2 token check, answered with no_reload.
        c.pause().resume();
        assertTrue(lastUrl().startsWith(Host.base() + "/_sdk_chk2?"));
        assertTrue(Host.follow(Host.loginWebView()).contains("no_reload"));
        // An intent carrying an sso_response uri makes the next resume load _lg with sso=end and
        // the token it carried.
        c.get().setIntent(new Intent().putExtra("uri", "ralnevan-jp-100001://sso_response?token=sso1&provider=p1"));
        c.pause().resume();
        String url = lastUrl();
        assertTrue(url, url.startsWith(Host.base() + "/_lg?") && url.contains("sso=end") && url.contains("token=sso1"));
    }
}
