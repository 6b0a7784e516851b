package com.ralnevan.android.mobagenativeandroid;

/**
 * Layout resource ids. Each must match the packaged layout of the same name.
 */
public final class R$layout {
	public static final int ralnevan_dashboard = 2130903040;
	public static final int ralnevan_splash = 2130903041;
}
