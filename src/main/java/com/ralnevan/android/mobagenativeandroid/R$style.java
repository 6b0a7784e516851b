package com.ralnevan.android.mobagenativeandroid;

/**
 * Style resource ids. Each must match the packaged style of the same name.
 */
public final class R$style {
	public static final int WebView_Translucent = 2131034117;
	public static final int WebView_Translucent_Fullscreen = 2131034118;
	public static final int bottomDrawerDialogAnimationNoFade = 2131034119;
	public static final int switchBackDialogAnimationNoFade = 2131034120;
}
