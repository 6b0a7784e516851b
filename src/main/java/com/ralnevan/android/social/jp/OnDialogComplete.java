package com.ralnevan.android.social.jp;

/**
 * Told when a document opened by Service.openDocument is closed. It is a common
 * Service.OnDialogComplete, so the web dialog can report to it directly.
 */
public interface OnDialogComplete extends com.ralnevan.android.social.common.Service.OnDialogComplete {
}
