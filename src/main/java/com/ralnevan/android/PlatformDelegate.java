/*
 * Declares the calls Platform forwards: one per activity lifecycle stage, each taking the affected
 * Activity, plus adding, removing and starting dialogs that report through OnDialogComplete.
 * Starting a dialog may throw SDKException.
 */
package com.ralnevan.android;

import android.app.Activity;

import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service.OnDialogComplete;

public interface PlatformDelegate {
    public void onActivityStart(Activity activity);
    public void onActivityRestart(Activity activity);
    public void onActivityPause(Activity activity);
    public void onActivityCreate(Activity activity);
    public void onActivityResume(Activity activity);
    public void onActivityDestroy(Activity activity);
    public void onActivityStop(Activity activity);

    public void addDialogListener(OnDialogComplete listener);
    public void removeDialogListener(OnDialogComplete listener);
    public void startDialog(String dialogId, OnDialogComplete listener) throws SDKException;
}
