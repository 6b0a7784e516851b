/*
 * Drives the SDK's social calls (leaderboards, people, app data, token authorisation, blacklist
 * and profanity) against the platform server that Host starts, after launching the app and signing
 * a user in. Each call is given a callback from Recorder.of, and await then returns that
 * callback's method name and arguments, so each check reads the reply to the call just made.
 * Users, friendships and blocks are set up directly on the server through Host.platform, while the
 * SDK only ever acts as the logged-in user. logIn, webLogIn and closedPort are public so that
 * other tests reuse them.
 */
package com.ralnevan.android.social.common;

import static org.junit.Assert.*;
import static standin.Recorder.*;

import com.ralnevan.android.Error;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.User;
import com.ralnevan.android.utils.ErrorCode;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import jp.obririx.bomberman.GameServerConnection.GSCAuthentication;
import jp.obririx.bomberman.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

/** The platform API calls of social.common after the app's start and a login. */
@RunWith(RobolectricTestRunner.class)
public class SocialApiTest {
    /** Registers a fresh user and logs in with the debug login (the app is launched); gives the user id. */
    public static String logIn(String name) throws Exception {
        // The user is created on the server with the same login id and nickname, and then only the
        // credentials are saved; nothing here starts a sign-in, so the app must already be
        // running.
        String id = Host.platform.addUser(name, "pw", name);
        LoginController.getInstance().saveCredentials(name, "pw");
        // The id check matters: after an earlier logIn the state is already STATE_DONE for the
        // previous user, so checking the state alone would pass at once.
        assertTrue(Host.waitFor(() -> MainActivity.signInState == MainActivity.STATE_DONE && id.equals(MainActivity.ralnevanUserId)));
        return id;
    }

    /** Launches the app and logs in a fresh user on the login page, as Start does; gives the user id. */
    public static String webLogIn(String name) throws Exception {
        Host.launch();
        String id = Host.platform.addUser(name, "pw", name);
        // The page is followed twice before the form is submitted and once after it, the same
        // order that MainActivityTest.signIn uses.
        Host.follow(Host.loginWebView());
        Host.follow(Host.loginWebView());
        Host.signIn(name, "pw");
        Host.follow(Host.loginWebView());
        assertTrue(Host.waitFor(() -> MainActivity.signInState == MainActivity.STATE_DONE && id.equals(MainActivity.ralnevanUserId)));
        return id;
    }

    /** A local port nothing listens on. */
    public static int closedPort() throws Exception {
        // Port 0 lets the system pick a free port, and the socket closes when the try block
        // returns, so at return nothing listens on the number.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Checks a list reply: the call must be onSuccess (the whole call is printed on failure) with
     * exactly size elements in its first argument, which is returned as an array for indexing.
     */
    static Object[] list(Object[] call, int size) {
        assertEquals(Arrays.deepToString(call), "onSuccess", call[0]);
        assertEquals(size, ((ArrayList) call[1]).size());
        return ((ArrayList) call[1]).toArray();
    }

    @Test
    public void leaderboards() throws Exception {
        Host.launch();
        Host.platform.addLeaderboard("lb-time", "Fastest", true);
        String a = logIn("lb-a");
        // On this board the test expects lower values to rank first: a's 30.5 is rank 1 alone, b's
        // 20 then also gets rank 1, and b's later 40 leaves b's stored value at 20.
        Leaderboard.updateCurrentUserScore("lb-time", 30.5, of(Leaderboard.OnUpdateCurrentUserScoreComplete.class));
        assertEquals(1, ((LeaderboardTopScore) await()[1]).getRank());
        // Logging b in makes b the current user for the calls below, and the friendship is set up
        // only after both users exist.
        String b = logIn("lb-b");
        Host.platform.befriend(a, b);
        Leaderboard.updateCurrentUserScore("lb-time", 20, of(Leaderboard.OnUpdateCurrentUserScoreComplete.class));
        assertEquals(1, ((LeaderboardTopScore) await()[1]).getRank());
        Leaderboard.updateCurrentUserScore("lb-time", 40, of(Leaderboard.OnUpdateCurrentUserScoreComplete.class));
        assertEquals(20, ((LeaderboardTopScore) await()[1]).getValue(), 0);
        // The top list is expected to hold both users, with b (20) first and a at rank 2, while
        // current user b's friends list holds only a.
        Leaderboard.getTopScoresList("lb-time", null, new PagingOption(0, 10), of(Leaderboard.OnGetTopScoresListComplete.class));
        Object[] top = list(await(), 2);
        assertEquals(b, ((LeaderboardTopScore) top[0]).getUserId());
        assertEquals(2, ((LeaderboardTopScore) top[1]).getRank());
        Leaderboard.getFriendsScoresList("lb-time", null, new PagingOption(0, 10), of(Leaderboard.OnGetFriendsScoresListComplete.class));
        assertEquals(a, ((LeaderboardTopScore) list(await(), 1)[0]).getUserId());
        Leaderboard.getScore("lb-time", a, null, of(Leaderboard.OnGetScoreComplete.class));
        // a's 30.5 is expected to appear as "31" in its display value.
        assertEquals("31", ((LeaderboardTopScore) await()[1]).getDisplayValue());
        Leaderboard.getLeaderboard("lb-time", null, of(Leaderboard.OnGetLeaderboardComplete.class));
        assertEquals("Fastest", ((LeaderboardResponse) await()[1]).getTitle());
        // The unknown id "none" is expected to be left out, so only one board comes back.
        Leaderboard.getLeaderboards(new ArrayList(Arrays.asList("lb-time", "none")), null, of(Leaderboard.OnGetLeaderboardsComplete.class));
        assertEquals("Fastest", ((LeaderboardResponse) list(await(), 1)[0]).getTitle());
        Leaderboard.getAllLeaderboards(null, of(Leaderboard.OnGetAllLeaderboardsComplete.class));
        // The ids are joined with a trailing comma, so the check needs "lb-time" followed by the
        // separator.
        String ids = "";
        for (Object board : (ArrayList) await()[1])
            ids += ((LeaderboardResponse) board).getId() + ",";
        assertTrue(ids, ids.contains("lb-time,"));
        Leaderboard.deleteCurrentUserScore("lb-time", of(Leaderboard.OnDeleteCurrentUserScoreComplete.class));
        assertEquals("onSuccess", await()[0]);
        // After the deletion, reading "@me" (the current user) is expected to give an Error with
        // code 404.
        Leaderboard.getScore("lb-time", "@me", null, of(Leaderboard.OnGetScoreComplete.class));
        assertEquals(404, ((Error) await()[1]).getCode());
        // Points the platform API domain at a closed local port, so the next call cannot connect
        // and is expected to report ErrorCode.NETWORK_UNAVAILABLE.
        ServerConfig.getInstance().loadConfig(new JSONObject().put("pfApiDomain", "127.0.0.1:" + closedPort()));
        try {
            Leaderboard.getTopScoresList("lb-time", null, new PagingOption(), of(Leaderboard.OnGetTopScoresListComplete.class));
            assertEquals(ErrorCode.NETWORK_UNAVAILABLE, ((Error) await()[1]).getCode());
        } finally {
            // Restores the server's config even when the assertion fails, so that later calls in
            // the same JVM reach the server again.
            ServerConfig.getInstance().loadConfig(new JSONObject(Host.platform.config()));
        }
    }

    @Test
    public void people() throws Exception {
        Host.launch();
        // b logs in first, c is only added (display name Carol) and never logs in, and a logs in
        // last, so a is the current user for every call below.
        String b = logIn("ppl-b"), c = Host.platform.addUser("ppl-c", "pw", "Carol"), a = logIn("ppl-a");
        Host.platform.befriend(a, b);
        Host.platform.befriend(a, c);
        People.getCurrentUser(new User.Field[] {User.Field.NICKNAME}, of(People.OnGetUserComplete.class));
        User me = (User) await()[1];
        // Only NICKNAME is requested, and the expected text ends in a space after the nickname, so
        // the display name is expected to be empty.
        assertEquals(a + " ppl-a ", me.getId() + " " + me.getNickname() + " " + me.getDisplayName());
        People.getUser(b, null, of(People.OnGetUserComplete.class));
        assertTrue(((User) await()[1]).hasApp());
        People.getUsers(new ArrayList(Arrays.asList(b, c)), null, of(People.OnGetUsersComplete.class));
        assertEquals("Carol", ((User) list(await(), 2)[1]).getDisplayName());
        // The page (1, 1) is expected to hold only c, while the paging result in the third
        // argument still counts both friends as 2.
        People.getFriends(null, null, new PagingOption(1, 1), of(People.OnGetUsersComplete.class));
        Object[] r = await();
        assertEquals(c, ((User) list(r, 1)[0]).getId());
        assertEquals(2, ((PagingResult) r[2]).getTotalResults());
        People.getFriendsWithGame(null, null, new PagingOption(), of(People.OnGetUsersComplete.class));
        // Of a's friends only b has ever logged in, and b is the only friend expected back.
        assertEquals(b, ((User) list(await(), 1)[0]).getId());
    }

    @Test
    public void appdata() throws Exception {
        Host.launch();
        logIn("app-a");
        HashMap<String, String> d = new HashMap<>();
        d.put("level", "3");
        d.put("name", "x");
        Appdata.updateEntries(d, of(Appdata.OnUpdateEntriesComplete.class));
        assertEquals("onSuccess", await()[0]);
        Appdata.deleteEntries(new ArrayList(Arrays.asList("name")), of(Appdata.OnDeleteEntriesComplete.class));
        assertEquals("onSuccess", await()[0]);
        // After writing two entries and deleting name, the read is expected to return a map
        // holding only level=3.
        Appdata.getEntries(null, of(Appdata.OnGetEntriesComplete.class));
        assertEquals("{level=3}", String.valueOf(await()[1]));
    }

    @Test
    public void authorizeTokenGivesTheVerifierTheGameServerAccepts() throws Exception {
        Host.launch();
        logIn("auth-a");
        GSCAuthentication.requestTemporaryCredential(of(GSCAuthentication.RequestTemporaryCredentialCallback.class));
        // The token from the game server's temporary credential is authorised through the
        // platform, which gives the verifier; a changed verifier is expected to be refused first,
        // and the real one is still expected to be accepted after that refusal.
        Auth.authorizeToken((String) await()[1], of(Auth.OnAuthorizeTokenComplete.class));
        String verifier = (String) await()[1];
        GSCAuthentication.requestToken(verifier + "x", of(GSCAuthentication.RequestTokenCallback.class));
        assertEquals("errorCB", await()[0]);
        GSCAuthentication.requestToken(verifier, of(GSCAuthentication.RequestTokenCallback.class));
        assertEquals("successCB", await()[0]);
    }

    @Test
    public void blacklistAndProfanity() throws Exception {
        Host.launch();
        // a logs in last, so a is the current user and the one who blocks b.
        String b = logIn("bl-b"), a = logIn("bl-a");
        Host.platform.block(a, b);
        // With null as the first argument, the current user a's list is expected to be [b]; with a
        // passed explicitly it is expected to be empty.
        Blacklist.checkBlacklist(null, null, new PagingOption(0, 10), of(Blacklist.OnCheckBlacklistComplete.class));
        assertEquals("[" + b + "]", String.valueOf(await()[1]));
        Blacklist.checkBlacklist(a, null, new PagingOption(0, 10), of(Blacklist.OnCheckBlacklistComplete.class));
        assertEquals("[]", String.valueOf(await()[1]));
        Profanity.checkProfanity("you IDIOT", of(Profanity.OnCheckProfanityComplete.class));
        // The callback's value is expected to be false for text with an offensive word and true
        // for plain text.
        assertEquals(false, await()[1]);
        Profanity.checkProfanity("hello", of(Profanity.OnCheckProfanityComplete.class));
        assertEquals(true, await()[1]);
    }
}
