/*
 * True only when the context's current orientation is portrait; landscape or undefined gives
 * false.
 */
package com.dorrotix.mobile.video;

import android.content.Context;
import android.content.res.Configuration;

public class DensityUtil {

	public static boolean isScreenOriatationPortrait(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}
}
