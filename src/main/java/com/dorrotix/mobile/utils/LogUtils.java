package com.dorrotix.mobile.utils;

import android.util.Log;

import com.dorrotix.mobile.Config;

/**
 * Debug log. Nothing is written in the publish build.
 */
public class LogUtils {

	private static final String TAG = "dorrotix";

	public static void Log(String msg) {
		Log(TAG, msg);
	}

	public static void Log(String tag, String msg) {
		if (Config.mode != Config.Mode.publish) {
			Log.d(tag, String.valueOf(msg));
		}
	}
}
