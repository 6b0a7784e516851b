/*
 * Checks ConfirmDialogController: showConfirm and showConfirmWithCancel display an alert with the
 * given message and labels, and each button press reaches its callback. Recorder.of builds a
 * callback whose next call is captured; Recorder.await returns that call with the method name
 * first.
 */
package com.ralnevan.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Host;
import standin.Recorder;

@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogControllerTest {
    /**
     * Idles the looper so the posted dialog exists, then insists the latest alert dialog is
     * actually showing before it is used.
     */
    private static AlertDialog shown() {
        Host.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void buttonsReportConfirmAndCancel() throws Exception {
        Host.launch();
        ConfirmDialogController.getInstance().showConfirm("Title", "Sure?", "OK", Recorder.of(ConfirmCallback.class));
        AlertDialog dialog = shown();
        assertEquals("Sure?", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("onConfirm", Recorder.await()[0]);
        // The cancel variant must put the cancel label on the negative button and report its press
        // as onCancel.
        ConfirmDialogController.getInstance().showConfirmWithCancel("Title", "Buy?", "Yes", "No", Recorder.of(ConfirmCancelCallback.class));
        dialog = shown();
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("onCancel", Recorder.await()[0]);
        // The cancel variant is shown again to prove its positive button still reports onConfirm,
        // not onCancel.
        ConfirmDialogController.getInstance().showConfirmWithCancel("Title", "Buy?", "Yes", "No", Recorder.of(ConfirmCancelCallback.class));
        shown().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("onConfirm", Recorder.await()[0]);
    }
}
