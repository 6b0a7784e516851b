/*
 * Stores and reads string, int and float values in one private SharedPreferences file for native
 * code, keyed by caller-given names. SetActivity must come first, since every method opens the
 * file through that activity. Writes use commit, so each setter returns only once the value is
 * written; getters return type defaults for missing keys.
 */
package com.obririx.bomberman;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class JNIPrefsPreferences{
	public static Activity activity;
	private static final String PREF_KEY = "bomberman_data";
	
	public static void SetActivity( Activity activity ) 
	{
		JNIPrefsPreferences.activity = activity;
	}

	/*** SET ***/
	public static void SetValueString( String key, String value )
	{
		SharedPreferences preferences = activity.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = preferences.edit();
	
		editor.putString( key, value );
		// commit writes synchronously on the calling thread, unlike apply.
		editor.commit();
	}

	public static void SetValueInt( String key, int value )
	{
		SharedPreferences preferences = activity.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = preferences.edit();
	
		editor.putInt( key, value );
		editor.commit();
	}

	/**
	 * Stores a float; GetValueDouble reads the same entry back as a float.
	 */
	public static void SetValueDobule( String key, float value )
	{
		SharedPreferences preferences = activity.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = preferences.edit();

		editor.putFloat( key, value );
		editor.commit();
	}


	/*** GET ***/
	public static String GetValueString( String key )
	{
		SharedPreferences preferences = activity.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE );
		return preferences.getString( key, "" );
	}

	public static int GetValueInt( String key )
	{
		SharedPreferences preferences = activity.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE );
		// If a value of another type is stored under this key, getInt throws ClassCastException.
		return preferences.getInt( key, 0 );
	}

	public static float GetValueDouble( String key )
	{
		SharedPreferences preferences = activity.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE );
		return preferences.getFloat( key, 0 );
	}

	public static void Remove( String key )
	{
		SharedPreferences preferences = activity.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = preferences.edit();
		
		// Removing a key that is not present changes nothing.
		editor.remove( key );
		editor.commit();

	}
}
