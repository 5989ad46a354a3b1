package com.dorrotix.mobile.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceUtils {

	/** The app's settings file, the one SettingsActivity reads too. */
	private static final String PREF_FILE = "config";
	private static final String KEY_OLD_VERSION_CODE = "old_version_code";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
	}

	/**
	 * The version code stored by updateOldVersionCode, -1 when none was stored yet.
	 */
	public static int getOldVersionCode(Context context) {
		return getPreferences(context).getInt(KEY_OLD_VERSION_CODE, -1);
	}

	/**
	 * Stores the running version code.
	 */
	public static void updateOldVersionCode(Context context) {
		getPreferences(context).edit()
				.putInt(KEY_OLD_VERSION_CODE, StatisticsUtils.getVersionCode(context)).apply();
	}

	public static boolean getPreferenceBoolean(Context context, String key, boolean defValue) {
		return getPreferences(context).getBoolean(key, defValue);
	}

	public static void putPreferenceBoolean(Context context, String key, boolean value) {
		getPreferences(context).edit().putBoolean(key, value).apply();
	}
}
