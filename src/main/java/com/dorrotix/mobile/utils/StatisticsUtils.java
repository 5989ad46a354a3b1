/*
 * Static helpers that read the installed app's version through PackageManager, format a Date with
 * a pattern, and report the display size in pixels from the context's resources.
 */
package com.dorrotix.mobile.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StatisticsUtils {

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// A missing package gives null here, which getVersionCode and getVersionName turn into
			// 0 and an empty string.
			return null;
		}
	}

	/**
	 * The installed versionCode, 0 when it cannot be read.
	 */
	public static int getVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	public static String getVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? "" : info.versionName;
	}

	public static String getTimeString(String pattern, Date date) {
		// Locale.US keeps digits and month or day names the same whatever the device language. A
		// new formatter is built on each call.
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}

	/**
	 * Screen size in pixels as "widthxheight", e.g. "1080x1920".
	 */
	public static String getResolution(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels + "x" + dm.heightPixels;
	}
}
