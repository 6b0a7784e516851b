/*
 * Stand-in for the Android host's part, under Robolectric: it starts the stand-in servers and points
 * the SDK ("ralnevan.config") and the game server (bomberman.gameserver.*) at them, binds Google
 * Play's billing services to their stand-ins, launches MainActivity as the launcher does, and plays
 * the web view's part (a page's ngcore:/// redirect handed to the web view's client). Used by the
 * tests and by Start.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.webkit.WebView;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.MarketBillingService;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.jp.LoginDialog;

import java.io.InputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jp.obririx.bomberman.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public final class Host {
    public static PlatformServer platform;
    public static GameServer game;
    /** The cookies of the web view, kept while playing its part. */
    public static final CookieManager jar = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

    /** Starts the servers once per JVM: the game's server setting is read once. */
    public static synchronized void servers() throws java.io.IOException {
        if (platform != null)
            return;
        platform = new PlatformServer().start();
        game = new GameServer(platform).start();
        System.setProperty("ralnevan.config", platform.config());
        System.setProperty("bomberman.gameserver.host", game.host());
        System.setProperty("bomberman.gameserver.scheme", "http");
    }

    public static String base() {
        return "http://127.0.0.1:" + platform.port();
    }

    /** Binds the billing intents of Google Play to the stand-in services; v3's is installed only when asked. */
    public static void bindBilling(boolean v3) {
        Application app = RuntimeEnvironment.getApplication();
        if (v3) {
            ComponentName v3Service = new ComponentName("com.android.vending", "InAppBillingService");
            shadowOf(app.getPackageManager()).addServiceIfNotPresent(v3Service);
            shadowOf(app.getPackageManager()).addIntentFilterForService(v3Service,
                    new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                    v3Service, Robolectric.setupService(InAppBillingService.class).onBind(null));
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "MarketBillingService"),
                Robolectric.setupService(MarketBillingService.class).onBind(null));
    }

    public static ActivityController<MainActivity> launch() throws Exception {
        return launch(true);
    }

    /** Launches MainActivity and waits out the splash, after which the login check has started. */
    public static ActivityController<MainActivity> launch(boolean billingV3) throws Exception {
        servers();
        bindBilling(billingV3);
        jar.getCookieStore().removeAll();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Thread.sleep(2200);
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds; false after 10 s. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** GETs a page as the web view would (its cookies, no redirects): {status, Location or body}. */
    public static String[] fetch(String url) throws Exception {
        URI uri = new URI(url);
        HttpURLConnection c = (HttpURLConnection) uri.toURL().openConnection();
        c.setInstanceFollowRedirects(false);
        for (Map.Entry<String, List<String>> e : jar.get(uri, new HashMap<>()).entrySet())
            for (String v : e.getValue())
                c.addRequestProperty(e.getKey(), v);
        int status = c.getResponseCode();
        jar.put(uri, c.getHeaderFields());
        String location = c.getHeaderField("Location");
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        String body = in == null ? "" : new String(in.readAllBytes(), "UTF-8");
        return new String[] {String.valueOf(status), location != null ? location : body};
    }

    public static WebView loginWebView() throws Exception {
        java.lang.reflect.Field f = LoginController.getInstance().getClass().getDeclaredField("loginDialog");
        f.setAccessible(true);
        return ((LoginDialog) f.get(LoginController.getInstance())).getWebView(1);
    }

    /** Loads the page the web view was given and hands an ngcore:/// answer to its client. */
    public static String follow(WebView view) throws Exception {
        String[] answer = fetch(shadowOf(view).getLastLoadedUrl());
        // An Android WebView follows an HTTP redirect and loads the target itself; here redirects
        // are not followed, and only an answer starting with ngcore: reaches the client's
        // shouldOverrideUrlLoading, while any other Location or body is returned without being
        // loaded.
        if (answer[1].startsWith("ngcore:"))
            shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, answer[1]);
        idle();
        return answer[1];
    }

    /** The user signs in on the login page (the form's submit) and the page's answer goes to the web view. */
    public static String signIn(String loginId, String password) throws Exception {
        String[] answer = fetch(base() + "/_lg?login_id=" + loginId + "&login_pw=" + password);
        WebView view = loginWebView();
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, answer[1]);
        idle();
        return answer[1];
    }
}
