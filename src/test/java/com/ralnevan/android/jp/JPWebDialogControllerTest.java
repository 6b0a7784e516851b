/*
 * Walks a JP user through nickname registration in the web dialog. After sign-in, the controller
 * loads the registration page with the hint. A connection error swaps in an error page, and
 * confirming the retry alert reloads the same URL. Submitting the nickname completes the callback
 * with onSuccess and false, leaves the session logged in and dismisses the dialog.
 */
package com.ralnevan.android.jp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.Ralnevan.OnNicknameRegistrationComplete;
import com.ralnevan.android.UserSession;
import com.ralnevan.android.WebDialogController;
import com.ralnevan.android.WebDialogListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Host;
import standin.Recorder;

@RunWith(RobolectricTestRunner.class)
public class JPWebDialogControllerTest {
    @Test
    public void nicknameRegistrationCompletesAfterARetry() throws Exception {
        Host.launch();
        Host.platform.addUser("nickname_user", "pw", null);
        // The page is followed, the user signs in, and the page is followed again, so the login is
        // complete before the nickname flow starts.
        Host.follow(Host.loginWebView());
        Host.signIn("nickname_user", "pw");
        Host.follow(Host.loginWebView());
        JPWebDialogController controller = (JPWebDialogController) WebDialogController.getInstance();
        controller.showNicknameRegistration("bob", Recorder.of(OnNicknameRegistrationComplete.class));
        Host.idle();
        // dialog and webView are fields visible to the package, read here directly.
        WebView view = controller.dialog.webView;
        WebViewClient client = shadowOf(view).getWebViewClient();
        String url = shadowOf(view).getLastLoadedUrl();
        assertTrue(url, url.startsWith(Host.base() + "/_sdk_nm_reg?hint=bob&"));
        // Calling the client directly simulates a failed load; it responds by loading error markup
        // through loadData.
        client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "unreachable", url);
        assertNotNull(shadowOf(view).getLastLoadData());
        client.onPageFinished(view, url);
        view.loadUrl("about:blank"); // the view shows the error page now (the shadow keeps loadData apart)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // The retry reloads exactly the URL that failed.
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        assertTrue(Host.follow(view).contains("<form"));
        // The second element of Host.fetch's result, which other tests read as the response body,
        // is handed to the client as the next navigation of the page.
        client.shouldOverrideUrlLoading(view, Host.fetch(Host.base() + "/_sdk_nm_reg?nickname=Bobby")[1]);
        assertArrayEquals(new Object[] {"onSuccess", false}, Recorder.await());
        assertTrue(UserSession.getInstance().isLoggedIn());
        assertFalse(controller.dialog.isShowing());
        // The listeners still registered hear of the dismissal.
        controller.addListener(Recorder.of(WebDialogListener.class));
        assertEquals("onClose", Recorder.await()[0]);
    }
}
