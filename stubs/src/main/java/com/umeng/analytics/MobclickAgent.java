// Stand-in for the UMeng analytics SDK (com.umeng.analytics). Only the calls the app makes;
// nothing is recorded or sent.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
