/*
 * A Button that hands touches and drawing to a MaterialHelper for the ripple. performClick returns
 * early when the helper puts off the click, and the helper later calls perfirmSuperClick to run
 * the real click.
 */
package com.dorrotix.mobile.material.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

/**
 * A Button with the material pressed ripple (see MaterialHelper).
 */
public class LButton extends Button implements IMaterial {
	private final MaterialHelper mHelper;

	public LButton(Context context) {
		this(context, null);
	}

	public LButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The helper reads the ripple attributes from the same attrs that the Button was built
		// from.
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

	public void setRoundRadius(int radius) {
		mHelper.mRadius = radius;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mHelper.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	@Override
	public void draw(Canvas canvas) {
		// The ripple is drawn after the button, so it lies on top of the text and background.
		super.draw(canvas);
		mHelper.draw(canvas);
	}

	@Override
	public boolean performClick() {
		// When delayClick returns true, super.performClick is skipped here and runs later through
		// perfirmSuperClick.
		return mHelper.delayClick() || super.performClick();
	}

	@Override
	public void perfirmSuperClick() {
		super.performClick();
	}
}
