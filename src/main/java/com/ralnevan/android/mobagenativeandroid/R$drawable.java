package com.ralnevan.android.mobagenativeandroid;

/**
 * Drawable resource ids. Each value must equal the id of the drawable with the same name in the
 * packaged resources. Changing one here alone makes lookups return a different image or fail.
 */
public final class R$drawable {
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
