/*
 * Base for plain activities: each one registers itself with the application on create and
 * unregisters on destroy, gets the shared gray window background, and reports resume and pause to
 * the MobclickAgent analytics session.
 */
package com.dorrotix.mobile.base;

import android.app.Activity;
import android.os.Bundle;

import com.umeng.analytics.MobclickAgent;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.ZXApplication;

public class BaseActivity extends Activity {
	public ZXApplication application;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (ZXApplication) getApplicationContext();
		application.pushActivity(this);
		getWindow().setBackgroundDrawableResource(R.color.gray_background);
	};

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		application.popActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
