package com.ralnevan.android.social.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static standin.Recorder.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ralnevan.android.UnityProxy;
import com.ralnevan.android.activity.RalnevanProxyActivity;
import com.ralnevan.android.jp.widget.BadgeView;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.social.jp.DocumentType;
import com.ralnevan.android.social.jp.OnShareMessageComplete;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.Host;

/** Each service screen opens its page, view or app, and its callback fires when it closes. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /** The web view of the dialog shown last, and the URL it loaded. */
    static WebView webView() throws Exception {
        Dialog d = ShadowDialog.getLatestDialog();
        // getDeclaredField looks only at the runtime class, so the latest dialog must declare
        // webView itself.
        Field f = d.getClass().getDeclaredField("webView");
        f.setAccessible(true);
        return (WebView) f.get(d);
    }

    static String loaded() throws Exception {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /** The user taps the page's first link to an ngcore:///command. */
    static void tap(String command) throws Exception {
        // The link runs from the command to the next double quote, as inside an href. If the page
        // lacks the command, indexOf returns -1 and substring throws.
        String page = Host.fetch(loaded())[1], link = page.substring(page.indexOf("ngcore:///" + command));
        shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), link.substring(0, link.indexOf('"')));
        Host.idle();
    }

    @Test
    public void webDialogScreens() throws Exception {
        // webLogIn returns the logged-in user's id, and befriending gives the picker a friend to
        // choose.
        String me = SocialApiTest.webLogIn("svc-a"), friend = Host.platform.addUser("svc-b", "pw", "B");
        Host.platform.befriend(me, friend);
        Service.showBankUi(of(Service.OnDialogComplete.class));
        Host.idle();
        assertEquals(Host.base() + "/_bank", loaded());
        tap("dismiss_window");
        // dismiss_window closes the bank dialog and fires onDismiss.
        assertEquals("onDismiss", await()[0]);

        final ArrayList<String> calls = new ArrayList<>();
        Service.openFriendPicker(2, new Service.OnFriendPickerComplete() {
            public void onDismiss() { calls.add("dismissed"); }
            public void onInviteSent(ArrayList ids) { calls.add("invited " + ids); }
            public void onPicked(ArrayList ids) { calls.add("picked " + ids); }
        });
        Host.idle();
        assertEquals(Host.base() + "/_friend_picker?index=2", loaded());
        tap("users_picked");
        // Picking reports the friend's id; the dialog then closes and onDismiss follows.
        assertEquals("[picked [" + friend + "], dismissed]", calls.toString());

        com.ralnevan.android.social.jp.Service.openDocument(DocumentType.LEGAL, of(com.ralnevan.android.social.jp.OnDialogComplete.class));
        Host.idle();
        // LEGAL opens /thisgame/tokushoho, and dismissing the dialog directly also fires
        // onDismiss.
        assertEquals(Host.base() + "/thisgame/tokushoho", loaded());
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals("onDismiss", await()[0]);

        BalanceButton button = Service.getBalanceButton(10, 20);
        // The balance is fetched in the background, so the test waits until the text reads 0 and
        // the button is attached.
        assertTrue(Host.waitFor(() -> "0".equals(button.getText().toString()) && button.getParent() != null));
        // Clicking the button opens the bank page in a new dialog.
        button.performClick();
        Host.idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Host.base() + "/_bank", loaded());
    }

    /** Confirms the latest AlertDialog and plays the proxy activity that starts the portal app; gives the app's intent. */
    static Intent confirmAndStart(Activity from) {
        // Confirming makes the given activity start the proxy, which is then built from that
        // intent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        RalnevanProxyActivity proxy = Robolectric.buildActivity(RalnevanProxyActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        // The proxy starts the app for a result, and feeding RESULT_OK back lets the callback
        // fire.
        Intent started = shadowOf(proxy).getNextStartedActivityForResult().intent;
        shadowOf(proxy).receiveResult(started, Activity.RESULT_OK, null);
        return started;
    }

    @Test
    public void portalApp() throws Exception {
        Activity main = Host.launch().get();
        Service.launchPortalApp(of(Service.OnDialogComplete.class));
        Host.idle();
        // Before any app resolves the profile intent, the started intent opens the portal app
        // download page.
        assertEquals(Host.base() + "/_portal_app_download", confirmAndStart(main).getDataString());
        assertEquals("onDismiss", await()[0]);

        Intent profile = new Intent(Intent.ACTION_VIEW, Uri.parse("ralnevan-jp://profile?user_id=42&packageName=" + main.getPackageName()));
        ResolveInfo portal = new ResolveInfo();
        portal.activityInfo = new ActivityInfo();
        portal.activityInfo.packageName = "portal";
        portal.activityInfo.name = "Portal";
        // Registering a resolver for the profile URI makes the portal app appear installed, so
        // openUserProfile starts exactly that intent.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(profile, portal);
        Service.openUserProfile("42", of(Service.OnDialogComplete.class));
        Host.idle();
        assertTrue(confirmAndStart(main).filterEquals(profile));
        assertEquals("onDismiss", await()[0]);

        Service.showCommunityUI(of(Service.OnDialogComplete.class));
        Host.idle();
        // Declining the community alert still fires onDismiss.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("onDismiss", await()[0]);
    }

    static BadgeView badge(Activity activity) {
        // Only direct children of the content view are scanned; null means no badge is shown.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof BadgeView)
                return (BadgeView) content.getChildAt(i);
        return null;
    }

    @Test
    public void shareMessageCommunityButtonAndEngineBalanceButton() throws Exception {
        ActivityController<?> app = Host.launch();
        Activity main = (Activity) app.get();
        SocialApiTest.logIn("svc-c");
        com.ralnevan.android.social.jp.Service.shareMessage("hi <b>", "Title", "http://p/1.png", of(OnShareMessageComplete.class));
        Host.idle();
        Uri shown = Uri.parse(loaded());
        // Message, title and picture URL travel as query parameters and decode back unchanged,
        // markup included.
        assertEquals("/_sdk_share_message hi <b> Title http://p/1.png", shown.getPath() + " " + shown.getQueryParameter("message") + " "
                + shown.getQueryParameter("title") + " " + shown.getQueryParameter("pictureUrl"));
        tap("dismiss_window");
        assertEquals("onDismiss", await()[0]);

        com.ralnevan.android.social.jp.Service.showCommunityButton(main, com.ralnevan.android.social.jp.Service.Gravity.BOTTOM_RIGHT, "t");
        Host.idle();
        // BOTTOM_RIGHT maps to Gravity.BOTTOM | Gravity.RIGHT on the badge's FrameLayout params.
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, ((FrameLayout.LayoutParams) badge(main).getLayoutParams()).gravity);
        // Hiding the button removes the badge view from the content view.
        com.ralnevan.android.social.jp.Service.hideCommunityButton();
        Host.idle();
        assertNull(badge(main));

        // A BalanceButton built from a Rect and added through UnityProxy shows the fetched
        // balance, as the one from getBalanceButton does.
        BalanceButton button = new BalanceButton(main, new Rect(0, 0, 100, 40));
        UnityProxy.addBalanceButton(button);
        assertTrue(Host.waitFor(() -> "0".equals(button.getText().toString()) && button.getParent() != null));
    }
}
