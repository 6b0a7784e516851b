/*
 * After a web login via SocialApiTest.webLogIn, triggers the analytics launch report, the
 * conversion report and the user-id report, and checks their bodies as recorded by
 * Host.platform.reports(path). Counts taken before each action make the checks indifferent to
 * reports left by earlier tests.
 */
package com.ralnevan.android;

import static org.junit.Assert.*;

import com.ralnevan.android.analytics.DeviceIdentifier;
import com.ralnevan.android.social.common.SocialApiTest;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

/** The analytics report and the conversion reports reach the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlatformAnalyticsTest {
    /**
     * Polls until at least count reports have arrived for the path.
     */
    static boolean arrived(String path, int count) throws Exception {
        return Host.waitFor(() -> Host.platform.reports(path).size() >= count);
    }

    @Test
    public void analyticsConversionAndUserId() throws Exception {
        SocialApiTest.webLogIn("an-a");
        String device = DeviceIdentifier.getDeviceId();
        int analytics = Host.platform.reports("/_analytics").size();
        Platform.getInstance().initAnalytics(Ralnevan.getCurrentActivity());
        assertTrue(arrived("/_analytics", analytics + 1));
        // The first report after the earlier count is the new one; it carries the device id and a
        // launch event first.
        JSONObject report = new JSONObject(Host.platform.reports("/_analytics").get(analytics));
        assertEquals(device + " launch", report.getString("deviceId") + " " + report.getJSONArray("events").getJSONObject(0).getString("event"));

        int conversions = Host.platform.reports("/_aff_app_launch").size();
        Platform.getInstance().sendConversion();
        // sendConversion is called twice, yet the two entries after the count must be one
        // conversion then the user-id report, so the repeat adds no report ahead of it.
        Platform.getInstance().sendConversion();
        assertTrue(arrived("/_aff_app_launch", conversions + 1));
        Platform.getInstance().sendUserId();
        assertTrue(arrived("/_aff_app_launch", conversions + 2));
        List<String> sent = Host.platform.reports("/_aff_app_launch").subList(conversions, conversions + 2);
        // Both reports are form-encoded and start with app_id and sdk_device_id; the conversion
        // adds callback_id, the user-id report adds the session token as user_id.
        String launch = "app_id=100001&sdk_device_id=" + device;
        assertNotNull(UserSession.getInstance().getToken());
        assertEquals("[" + launch + "&callback_id=100001a, " + launch + "&user_id=" + UserSession.getInstance().getToken() + "]", sent.toString());
    }
}
