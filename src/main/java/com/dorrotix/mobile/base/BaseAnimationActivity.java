package com.dorrotix.mobile.base;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.dorrotix.mobile.R;

/**
 * Base of the secondary screens: slides in from the right and out again on finish. Subclasses set
 * their content view before super.onCreate, which then calls initView().
 */
public class BaseAnimationActivity extends BaseFragmentActivity {
	private int mBackgroundColor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mBackgroundColor != 0) {
			setBackgroundColor(mBackgroundColor);
		}
		overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
		initView();
	}

	/**
	 * Called by onCreate once the content view is set; subclasses look up their views here.
	 */
	protected void initView() {
	}

	/**
	 * Window background colour (a colour value, not a resource id). May be called before
	 * super.onCreate.
	 */
	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
		getWindow().setBackgroundDrawable(new ColorDrawable(color));
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
	}
}
