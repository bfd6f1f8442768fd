/*
 * Reads and writes string settings in one private SharedPreferences file, so a value stored by
 * setValue is what getValue returns later, even after a restart.
 */
package com.brabefen.oldfilmcam2;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String settings kept in the app's SharedPreferences, so they last across restarts.
 */
public class PreferenceUtil {
	private static final String PREFS_NAME = "oldfilmcam2";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getValue(Context context, String key, String defaultValue) {
		return prefs(context).getString(key, defaultValue);
	}

	public static void setValue(Context context, String key, String value) {
		// commit writes the change before it returns, so a read that follows sees it.
		prefs(context).edit().putString(key, value).commit();
	}
}
