/*
 * Exercises GoogleInAppBillingV3Controller through its private describeResponse via reflection,
 * through handlePurchaseResult, and through a PurchaseTask run synchronously against a loopback
 * HttpServer. The server is static and shared with GoogleInAppBillingControllerTest. httpStatus
 * and answer are volatile because the server's handler thread reads them while the test thread
 * sets them before each request. Recorder listeners capture which PurchaseListener callback fired
 * and with what code.
 */
package com.ralnevan.android;

import static org.junit.Assert.*;
import static standin.Recorder.*;

import android.app.Activity;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

/** Rules of the v3 billing controller: the codes of the purchase page and of the IAB API, and the listener results. */
@RunWith(RobolectricTestRunner.class)
public class GoogleInAppBillingV3ControllerTest {
    /**
     * Created lazily on first use and never stopped; later calls only point the config at it
     * again.
     */
    private static HttpServer server;
    static volatile int httpStatus;
    static volatile String answer;

    /** An IAB API that answers httpStatus and answer; the SDK's IAB API URL points at it. */
    static void pointIabApiAtTestServer() throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port, read back for the URL; a backlog of 0 means
            // the system default.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", ex -> {
                // The body is sent as UTF-8 with its exact byte length as the response length.
                byte[] b = answer.getBytes("UTF-8");
                ex.sendResponseHeaders(httpStatus, b.length);
                ex.getResponseBody().write(b);
                ex.close();
            });
            server.start();
        }
        // This replaces the loaded config with just the IAB URL, which is why callers reload the
        // full config in finally.
        ServerConfig.getInstance().loadConfig(new JSONObject().put("iapApiUrl", "http://127.0.0.1:" + server.getAddress().getPort()));
    }

    /**
     * describeResponse is static, so it is invoked with a null receiver.
     */
    static String describe(int code) throws Exception {
        Method m = GoogleInAppBillingV3Controller.class.getDeclaredMethod("describeResponse", int.class);
        m.setAccessible(true);
        return (String) m.invoke(null, code);
    }

    @Test
    public void responseCodesAreDescribedFromTheirTables() throws Exception {
        // Each description is the code, a colon and its text; the cases span positive codes and
        // negative ones, including codes whose text reads as unknown.
        assertEquals("-4:OK, Item not owend", describe(-4));
        assertEquals("2:User Canceled", describe(2));
        assertEquals("8:Item not owned", describe(8));
        assertEquals("9:Unknown", describe(9));
        assertEquals("-1008:Bad response received from Ralnevan server", describe(-1008));
        assertEquals("-1014:Unknown error", describe(-1014));
        assertEquals("-1015:Unknown IAB Helper Error", describe(-1015));
    }

    /** The listener result of the purchase page's answer (resultCode, data). */
    static String pageResult(GoogleInAppBillingV3Controller c, int resultCode, Intent data) throws Exception {
        // Swaps the controller's private listener for a recorder so handlePurchaseResult reports
        // to it.
        Field f = GoogleInAppBillingV3Controller.class.getDeclaredField("purchaseListener");
        f.setAccessible(true);
        f.set(c, of(GoogleInAppBillingV3Controller.PurchaseListener.class));
        c.handlePurchaseResult(resultCode, data);
        Object[] r = await();
        // Joins the method name with its first argument, for example onFailure and 7 give
        // "onFailure7".
        return r[0] + (r.length > 1 ? "" + r[1] : "");
    }

    @Test
    public void purchasePageAnswersReachTheListener() throws Exception {
        Host.launch();
        GoogleInAppBillingV3Controller c = GoogleInAppBillingV3Controller.getInstance();
        // The code is passed as a long here and still reaches the listener as 7.
        assertEquals("onFailure7", pageResult(c, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7L)));
        assertEquals("onFailure2", pageResult(c, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 2)));
        // RESULT_FIRST_USER gives -1006 and missing data gives -1002 regardless of any code, while
        // RESULT_OK with code 0 in data alone gives -1014.
        assertEquals("onFailure-1006", pageResult(c, Activity.RESULT_FIRST_USER, new Intent().putExtra("RESPONSE_CODE", 0)));
        assertEquals("onFailure-1002", pageResult(c, Activity.RESULT_OK, null));
        assertEquals("onFailure-1014", pageResult(c, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)));
    }

    @Test
    public void iabApiStatusesReachTheListener() throws Exception {
        Host.launch();
        GoogleInAppBillingV3Controller c = GoogleInAppBillingV3Controller.getInstance();
        GoogleInAppBillingV3Controller.PurchaseData data = GoogleInAppBillingV3Controller.PurchaseData.parse(new JSONObject()
                .put("orderId", "GPA.r1").put("packageName", "jp.obririx.bomberman").put("productId", "coin100").put("purchaseTime", 1)
                .put("purchaseState", 0).put("developerPayload", "{}").put("purchaseToken", "not-owned").toString(), "sig");
        String results = "";
        pointIabApiAtTestServer();
        try {
            for (String a : new String[] {"200 {\"status\":0}", "200 {\"status\":200}", "200 {\"status\":100}", "200 {\"status\":103}",
                    "200 {\"status\":7}", "200 {}", "500 {\"status\":0}"}) {
                httpStatus = Integer.parseInt(a.substring(0, 3));
                answer = a.substring(4);
                // doInBackground runs on the test thread, so the HTTP exchange has finished before
                // the result is passed on.
                GoogleInAppBillingV3Controller.PurchaseResult r = new GoogleInAppBillingV3Controller.PurchaseTask(c).doInBackground(data);
                c.onPurchaseFinished(r.code, r.message, of(GoogleInAppBillingV3Controller.PurchaseListener.class));
                Object[] call = await();
                // Only onFailure has its code appended, matching the expected string.
                results += " " + call[0] + (call[0].equals("onFailure") ? call[1] : "");
                // Cancels any timer the finish path started so it cannot fire during later rounds.
                if (c.timer != null)
                    c.timer.cancel();
            }
        } finally {
            ServerConfig.getInstance().loadConfig(new JSONObject(Host.platform.config()));
        }
        // Traced: status 0 gives onSuccess, 200 onNoAction, 100 -1009, 103 -1010, 7 and a missing
        // status both -1013, and HTTP 500 gives -1008 even though its body says status 0.
        assertEquals(" onSuccess onNoAction onFailure-1009 onFailure-1010 onFailure-1013 onFailure-1013 onFailure-1008", results);
    }
}
