/*
 * A FrameLayout that hands touches and drawing to a MaterialHelper for the ripple. Its click can
 * be put off until the ripple has filled the view, either through the XML attribute or through
 * setDelayClick, and the helper then runs it through perfirmSuperClick.
 */
package com.dorrotix.mobile.material.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A FrameLayout with the material pressed ripple (see MaterialHelper).
 */
public class LFrameLayout extends FrameLayout implements IMaterial {
	private final MaterialHelper mHelper;

	public LFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHelper = new MaterialHelper(this, this, attrs);
	}

	@Override
	public void setColor(int color) {
		mHelper.setColor(color);
	}

	@Override
	public void setType(int type) {
		mHelper.mType = type;
	}

	/**
	 * Overrides the value the helper read from XML; it takes effect on the next click.
	 */
	public void setDelayClick(boolean delay) {
		mHelper.mDelayClick = delay;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mHelper.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// Drawn after the children, so the ripple covers them too.
		mHelper.draw(canvas);
	}

	@Override
	public boolean performClick() {
		// A delayed click returns true at once without calling the click listener yet.
		return mHelper.delayClick() || super.performClick();
	}

	@Override
	public void perfirmSuperClick() {
		super.performClick();
	}
}
