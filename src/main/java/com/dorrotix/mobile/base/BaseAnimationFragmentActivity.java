package com.dorrotix.mobile.base;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import com.dorrotix.mobile.R;

/**
 * Base of screens with fragments that bring their content in with a layout animation. Subclasses
 * set their content view before super.onCreate, which then calls initView(); they may set
 * mLayoutAnimationListener in initLayoutAnimationListener() to follow the entry animation.
 */
public class BaseAnimationFragmentActivity extends BaseFragmentActivity {
	/** The content container, R.id.cn in the subclass's layout. */
	protected View cn;

	protected Animation.AnimationListener mLayoutAnimationListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initLayoutAnimationListener();
		// The whole content (not cn, which subclasses may hide) is animated in.
		ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
		content.setLayoutAnimation(new LayoutAnimationController(
				AnimationUtils.loadAnimation(this, R.anim.layout_enter), 0));
		content.setLayoutAnimationListener(mLayoutAnimationListener);
		content.scheduleLayoutAnimation();
	}

	protected void initView() {
		cn = findViewById(R.id.cn);
	}

	protected void initLayoutAnimationListener() {
	}
}
