package com.dorrotix.mobile.welcome;

import android.content.Intent;
import android.os.Bundle;

import com.dorrotix.mobile.MainActivity;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.base.BaseActivity;

/**
 * Shows the splash for a moment, then opens MainActivity and leaves the back stack.
 */
public class SplashActivity extends BaseActivity {
	private static final int SPLASH_TIME = 1500;

	private final Runnable mEnterMain = new Runnable() {
		@Override
		public void run() {
			startActivity(new Intent(SplashActivity.this, MainActivity.class));
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		getWindow().getDecorView().postDelayed(mEnterMain, SPLASH_TIME);
	}

	@Override
	public void onBackPressed() {
		// Back leaves the app without opening MainActivity afterwards.
		getWindow().getDecorView().removeCallbacks(mEnterMain);
		super.onBackPressed();
	}
}
