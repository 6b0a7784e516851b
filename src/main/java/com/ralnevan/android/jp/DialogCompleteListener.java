/*
 * Completion callback given to the older billing controller; it holds the dialog controller but
 * does nothing when the dismiss event arrives.
 */
package com.ralnevan.android.jp;

import com.ralnevan.android.social.common.Service.OnDialogComplete;

final class DialogCompleteListener implements OnDialogComplete {
	
  final JPWebDialogController controller;

  DialogCompleteListener(JPWebDialogController controller) {
    this.controller = controller;
  }

  @Override
  public final void onDismiss() {
    // Do nothing.
  }
}
