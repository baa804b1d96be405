/*
 * Thin static wrappers over the app's default SharedPreferences. Every call looks the preferences
 * up again through prefs(), so the class holds no state and keeps no Context between calls. Each
 * put opens its own editor and commits synchronously, so the value is written before the call
 * returns, and several puts in a row are separate writes.
 */
package com.ci.connectdialer.core.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes single values in the default shared preferences, the same file AppSettings
 * uses. Without a context a read gives the default and a write does nothing.
 */
public class PrefsHelper {

	/**
	 * Fetched again on each call rather than cached, so no Context outlives the call that passed
	 * it.
	 */
	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String getString(Context context, String key, String defValue) {
		if (context == null) return defValue;
		return prefs(context).getString(key, defValue);
	}

	public static void putString(Context context, String key, String value) {
		if (context == null) return;
		// commit() writes on the calling thread before returning, and its boolean result is not
		// passed back to the caller.
		prefs(context).edit().putString(key, value).commit();
	}

	/**
	 * If the key holds a value of another type, the SharedPreferences getter throws
	 * ClassCastException instead of returning defValue.
	 */
	public static int getInt(Context context, String key, int defValue) {
		if (context == null) return defValue;
		return prefs(context).getInt(key, defValue);
	}

	public static void putInt(Context context, String key, int value) {
		if (context == null) return;
		prefs(context).edit().putInt(key, value).commit();
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		if (context == null) return defValue;
		return prefs(context).getBoolean(key, defValue);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		if (context == null) return;
		prefs(context).edit().putBoolean(key, value).commit();
	}

	public static long getLong(Context context, String key, long defValue) {
		if (context == null) return defValue;
		return prefs(context).getLong(key, defValue);
	}
}
