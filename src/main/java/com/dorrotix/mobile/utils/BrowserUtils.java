package com.dorrotix.mobile.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

public class BrowserUtils {

	/**
	 * An intent that opens text (a scanned link) in the user's default browser; when no default is
	 * set, the system lets the user choose.
	 */
	public static Intent getPreferredBrowserIntent(Context context, String text) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(text));
		ResolveInfo info = context.getPackageManager().resolveActivity(
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), 0);
		if (info != null && info.activityInfo != null
				&& !"android".equals(info.activityInfo.packageName)) {
			intent.setPackage(info.activityInfo.packageName);
		}
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		return intent;
	}
}
