/*
 * Shows the About screen: the title bar gets the About title, a left button that closes the screen
 * and a hidden right button, and the version line is filled from the installed version name.
 */
package com.dorrotix.mobile.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorrotix.mobile.R;
import com.dorrotix.mobile.base.BaseAnimationActivity;
import com.dorrotix.mobile.utils.StatisticsUtils;

/**
 * About: the app's name and version.
 */
public class AboutActivity extends BaseAnimationActivity implements View.OnClickListener {

	public static void startSelf(Context context) {
		context.startActivity(new Intent(context, AboutActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_about);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initView() {
		super.initView();
		findViewById(R.id.btn_left).setOnClickListener(this);
		// INVISIBLE rather than GONE keeps the button's space in the title bar.
		findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.tv_title)).setText(R.string.settings_about);
		((TextView) findViewById(R.id.version)).setText(getString(R.string.about_version,
				StatisticsUtils.getVersionName(this)));
	}

	@Override
	public void onClick(View v) {
		// Only the left button has this listener, so any click here closes the screen.
		finish();
	}
}
