package com.ralnevan.android.mobagenativeandroid;

/**
 * Resource ids, one nested class per resource type.
 */
public final class R {
	/**
	 * Drawable resource ids. Each value must equal the id of the drawable with the same name in the
	 * packaged resources. Changing one here alone makes lookups return a different image or fail.
	 */
	public static final class drawable {
		public static final int ralnevan_back = 2130837533;
		/**
		 * The _normal, _pressed and _disable entries are separate ids, so each state image must exist
		 * under its own name.
		 */
		public static final int ralnevan_back_disable = 2130837534;
		public static final int ralnevan_back_normal = 2130837535;
		public static final int ralnevan_back_pressed = 2130837536;
		public static final int ralnevan_back_to_game_icon = 2130837537;
		public static final int ralnevan_back_to_game_icon_normal = 2130837538;
		public static final int ralnevan_back_to_game_icon_pressed = 2130837539;
		public static final int ralnevan_close = 2130837540;
		public static final int ralnevan_close_circle = 2130837541;
		public static final int ralnevan_coin_blue = 2130837542;
		public static final int ralnevan_coin_white = 2130837543;
		public static final int ralnevan_community_basic = 2130837544;
		public static final int ralnevan_community_basic_normal = 2130837545;
		public static final int ralnevan_community_blue = 2130837546;
		public static final int ralnevan_community_dark = 2130837547;
		public static final int ralnevan_community_gray = 2130837548;
		public static final int ralnevan_custom_button_game_start = 2130837549;
		/**
		 * Tablet and landscape variants are distinct ids, so callers choose the variant themselves.
		 */
		public static final int ralnevan_custom_button_game_start_tablet = 2130837550;
		public static final int ralnevan_custom_login_img = 2130837551;
		public static final int ralnevan_custom_login_img_landscape = 2130837552;
		public static final int ralnevan_custom_login_img_tablet = 2130837553;
		public static final int ralnevan_custom_login_img_tablet_landscape = 2130837554;
		public static final int ralnevan_custom_nickname_img = 2130837555;
		public static final int ralnevan_custom_nickname_img_landscape = 2130837556;
		public static final int ralnevan_custom_nickname_img_tablet = 2130837557;
		public static final int ralnevan_custom_nickname_img_tablet_landscape = 2130837558;
		public static final int ralnevan_custom_splash = 2130837559;
		public static final int ralnevan_custom_splash_landscape = 2130837560;
		public static final int ralnevan_header_gradient = 2130837561;
		public static final int ralnevan_notification_badge_n_community = 2130837562;
		public static final int ralnevan_partialview_close = 2130837563;
		public static final int ralnevan_reload = 2130837564;
		public static final int ralnevan_reload_normal = 2130837565;
		public static final int ralnevan_reload_pressed = 2130837566;
		public static final int ralnevan_spinner_background = 2130837567;
	}

	/**
	 * View ids. Fields are ordered by name, not by value, and each must match the id of the same name
	 * in the packaged layouts.
	 */
	public static final class id {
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

	/**
	 * Layout resource ids. Each must match the packaged layout of the same name.
	 */
	public static final class layout {
		public static final int ralnevan_dashboard = 2130903040;
		public static final int ralnevan_splash = 2130903041;
	}

	/**
	 * Style resource ids. Each must match the packaged style of the same name.
	 */
	public static final class style {
		public static final int WebView_Translucent = 2131034117;
		public static final int WebView_Translucent_Fullscreen = 2131034118;
		public static final int bottomDrawerDialogAnimationNoFade = 2131034119;
		public static final int switchBackDialogAnimationNoFade = 2131034120;
	}
}
