/*
 * Static helpers that native code calls for platform data and UI. They give the locale language
 * code, model name, network interface MAC addresses and a random UUID, open a URL, kill the
 * process, show toasts, and show dialogs or web views. The dialog and web view calls post a
 * ModalDialog to the UI thread and call latchWait on it before returning. getRetString and
 * isComplete read the latest dialog's answer. One shared StringBuilder serves both hex formatting
 * and the MAC result string.
 */
package com.obririx.bomberman;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class JNIInterface {
    public static Activity activity;
    private static ModalDialog asyncDialog;
    private static StringBuilder mStringBuilder;

    public static String GetLocale() {
        return Locale.getDefault().getISO3Language();
    }

    public static void SetActivity(Activity act) {
        activity = act;
    }

    /**
     * Maps each interface name to its address as lowercase hex without separators, e.g. bytes 0x0A
     * 0x1B give "0a1b". Interfaces without an address map to null, and any exception makes the
     * whole result null.
     */
    public static Map getMacAddress() {
        try {
            Map<String, String> macMap = new HashMap();
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String interfaceName = networkInterface.getName();
                if (interfaceName != null) {
                    byte[] macBytes = networkInterface.getHardwareAddress();
                    if (macBytes != null) {
                        macMap.put(interfaceName, getMacString(macBytes));
                    } else {
                        macMap.put(interfaceName, null);
                    }
                }
            }
            return macMap;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getMacAddressString() {
        Map<String, String> macMap = getMacAddress();
        // The shared builder is safe to clear here, since getMacAddress has already finished every
        // getMacString call it made.
        mStringBuilder.setLength(0);
        for (Map.Entry<String, String> entry : macMap.entrySet()) {
            if (entry.getValue() != null) {
                mStringBuilder.append(entry.getValue());
                break;
            }
        }
        return mStringBuilder.toString();
    }

    private static String getMacString(byte[] macBytes) {
        mStringBuilder.setLength(0);
        for (int i = 0; i < macBytes.length; i++) {
            // For hex, Formatter treats a negative byte as unsigned, so -1 gives "ff" and every
            // byte gives two digits.
            mStringBuilder.append(String.format("%02x", macBytes[i]));
        }
        return mStringBuilder.toString();
    }

    public static String getModelName() {
        return Build.MODEL;
    }

    public static String getRetString() {
        return asyncDialog.getReturnString();
    }

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    public static boolean isComplete() {
        boolean complete = false;
        // False before any dialog is shown, and until the current dialog's return string is
        // non-null.
        if (asyncDialog == null) {
            return false;
        }
        if (asyncDialog.getReturnString() != null) {
            complete = true;
        }
        return complete;
    }

    public static void jumpUrl(String url) {
        activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
    }

    public static void killProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Replaces asyncDialog, so getRetString and isComplete then refer to this dialog.
     */
    public static String showDialog(String title, String message, String button1, String button2) {
        asyncDialog = new ModalDialog(title, message, button1, button2);
        activity.runOnUiThread(asyncDialog);
        asyncDialog.latchWait();
        return asyncDialog.getReturnString();
    }

    public static void showWebView(String url, int mode) {
        asyncDialog = new ModalDialog(url, "close", mode);
        activity.runOnUiThread(asyncDialog);
        asyncDialog.latchWait();
    }

    public static void toast(final String message) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Reads the activity field when the runnable runs, not when toast was called.
                Toast.makeText(JNIInterface.activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    static {
        // Built in the static initializer, so the MAC helpers can use it from their first call.
        mStringBuilder = new StringBuilder();
    }
}
