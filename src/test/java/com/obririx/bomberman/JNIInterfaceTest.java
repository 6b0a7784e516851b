/*
 * Checks the static JNIInterface bridge under Robolectric: device details, blocking dialogs and
 * web views, URL jumps, toasts and process kill. Each test calls Host.launch() first so an
 * activity exists for JNIInterface to act on. The blocking calls run on a separate "game" thread.
 * The test thread waits with Host.waitFor for the dialog to appear, presses a button and runs
 * Host.idle so the click is processed. It then joins the thread with a time bound and reads the
 * answer back through getRetString and isComplete.
 */
package com.obririx.bomberman;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import java.net.NetworkInterface;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class JNIInterfaceTest {

    /**
     * Depth-first, pre-order search that returns the first view that is an instance of type,
     * testing the view itself before its children; a leaf that is not a ViewGroup fails the loop
     * condition at once, and null comes back when nothing in the tree matches.
     */
    private static View find(View v, Class<?> type) {
        if (type.isInstance(v))
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void deviceInfoComesFromTheDevice() throws Exception {
        Host.launch();
        // getISO3Language gives the three-letter code, so GetLocale must return that form rather
        // than the two-letter one.
        assertEquals(Locale.getDefault().getISO3Language(), JNIInterface.GetLocale());
        assertEquals(Build.MODEL, JNIInterface.getModelName());
        String uuid = JNIInterface.getUUID();
        // UUID.toString always yields lowercase canonical 8-4-4-4-12 text, so the round trip only
        // equals the original when getUUID returns exactly that form.
        assertEquals(uuid, UUID.fromString(uuid).toString());
        // Two calls must differ, so getUUID makes a fresh value on every call instead of keeping
        // one.
        assertNotEquals(uuid, JNIInterface.getUUID());
        Map<String, String> macs = JNIInterface.getMacAddress();
        for (Map.Entry<String, String> e : macs.entrySet()) {
            // Each map key must be a real interface name; its value is the hardware address as
            // unseparated lowercase hex, for example bytes 0x0A, 0xFF become "0aff" (the %02x
            // format on a byte prints negatives as their unsigned two digits).
            byte[] hw = NetworkInterface.getByName(e.getKey()).getHardwareAddress();
            StringBuilder hex = new StringBuilder();
            for (int i = 0; hw != null && i < hw.length; i++)
                hex.append(String.format("%02x", hw[i]));
            // An interface without a hardware address must map to null, not to an empty string.
            assertEquals(hw == null ? null : hex.toString(), e.getValue());
        }
        String mac = JNIInterface.getMacAddressString();
        // The single address may be empty only when no interface has one; otherwise it must be one
        // of the map's values, and the address itself is the failure message.
        assertTrue(mac, mac.isEmpty() ? !macs.values().stream().anyMatch(v -> v != null) : macs.containsValue(mac));
    }

    @Test
    public void showDialogReturnsThePressedLabelOnceAnswered() throws Exception {
        Host.launch();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        String[] answer = new String[1];
        // showDialog blocks until a button is pressed, so it cannot run on the test thread; the
        // one-element array lets the lambda hand its result out.
        Thread game = new Thread(() -> answer[0] = JNIInterface.showDialog("Quit?", "Leave the game", "Yes", "No"));
        game.start();
        // Comparing with the dialog seen before the call makes the wait detect the new dialog
        // rather than one left over from setup.
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quit?", shadowOf(dialog).getTitle().toString());
        assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // While the dialog is open, the call must report not complete and the game thread must
        // still be blocked.
        assertFalse(JNIInterface.isComplete());
        assertTrue(game.isAlive());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        // The 5000 ms bound turns a thread that is never released into failed assertions rather
        // than a hung test.
        game.join(5000);
        // The returned value and getRetString both equal the pressed button's label.
        assertEquals("No", answer[0]);
        assertTrue(JNIInterface.isComplete());
        assertEquals("No", JNIInterface.getRetString());
    }

    @Test
    public void showWebViewShowsTheUrlAndReturnsWhenClosed() throws Exception {
        Host.launch();
        Dialog before = ShadowDialog.getLatestDialog();
        String url = Host.base() + "/t1-page";
        Thread game = new Thread(() -> JNIInterface.showWebView(url, 1));
        game.start();
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != before));
        Dialog dialog = ShadowDialog.getLatestDialog();
        View content = dialog.getWindow().getDecorView();
        // The dialog content holds a WebView whose last loaded URL is exactly the one passed in.
        assertEquals(url, shadowOf((WebView) find(content, WebView.class)).getLastLoadedUrl());
        Button close = (Button) find(content, Button.class);
        // The dialog's button reads "close", and that label is what getRetString holds after it is
        // pressed.
        assertEquals("close", close.getText().toString());
        assertTrue(dialog.isShowing());
        assertTrue(game.isAlive());
        close.performClick();
        Host.idle();
        game.join(5000);
        // Pressing close must both end the blocked call and dismiss the dialog.
        assertFalse(game.isAlive());
        assertFalse(dialog.isShowing());
        assertEquals("close", JNIInterface.getRetString());
    }

    @Test
    public void jumpUrlToastAndKillProcess() throws Exception {
        Activity activity = Host.launch().get();
        JNIInterface.jumpUrl("http://example.com/bomberman");
        // jumpUrl must start an ACTION_VIEW intent for the given URL from the launched activity.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://example.com/bomberman"), view.getData());
        JNIInterface.toast("saved");
        // The toast is shown via queued work, so the looper is idled before ShadowToast can see
        // it.
        Host.idle();
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        // Robolectric records the kill instead of ending the JVM.
        JNIInterface.killProcess();
        // The kill must target this process's own pid.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
