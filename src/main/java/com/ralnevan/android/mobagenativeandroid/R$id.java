package com.ralnevan.android.mobagenativeandroid;

/**
 * View ids. Fields are ordered by name, not by value, and each must match the id of the same name
 * in the packaged layouts.
 */
public final class R$id {
	public static final int frame_splash = 2131230747;
	public static final int image_view = 2131230748;
	public static final int ralnevan_dashboard_footer = 2131230740;
	public static final int ralnevan_dashboard_progress_view = 2131230746;
	public static final int ralnevan_dashboard_webview_holder = 2131230745;
	public static final int ralnevan_footer_back = 2131230741;
	public static final int ralnevan_footer_back_to_game = 2131230744;
	public static final int ralnevan_footer_back_to_game_icon = 2131230743;
	public static final int ralnevan_footer_reload = 2131230742;
}
