package com.dorrotix.mobile.material.widget;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dorrotix.mobile.R;

/**
 * The pressed effect shared by the L* widgets: a ripple in the material colour that grows from the
 * touch point, clipped to the view (a rounded rectangle, or a circle for TYPE_CIRCLE); with
 * delay-click the click runs once the ripple has filled the view.
 */
class MaterialHelper {
	static final int TYPE_RECT = 0;
	static final int TYPE_CIRCLE = 1;
	private static final int DURATION = 200;

	private final View mView;
	private final IMaterial mHost;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mClip = new Path();
	private final RectF mRect = new RectF();
	int mType;
	float mRadius;
	boolean mDelayClick;
	private float mX, mY;
	private long mStart = -1;

	MaterialHelper(View view, IMaterial host, AttributeSet attrs) {
		mView = view;
		mHost = host;
		TypedArray a = view.getContext().obtainStyledAttributes(attrs, R.styleable.LButtonStyle);
		mPaint.setColor(a.getColor(R.styleable.LButtonStyle_material_color, 0x22000000));
		mRadius = a.getDimension(R.styleable.LButtonStyle_material_radius, 0);
		mType = a.getInt(R.styleable.LButtonStyle_material_type, TYPE_RECT);
		mDelayClick = a.getBoolean(R.styleable.LButtonStyle_material_wait_for_ripple, false);
		a.recycle();
		view.setWillNotDraw(false);
	}

	void setColor(int color) {
		mPaint.setColor(color);
	}

	void onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && mView.isEnabled()) {
			mX = event.getX();
			mY = event.getY();
			mStart = SystemClock.uptimeMillis();
			mView.invalidate();
		}
	}

	void draw(Canvas canvas) {
		if (mStart < 0) {
			return;
		}
		float f = Math.min(1f, (SystemClock.uptimeMillis() - mStart) / (float) DURATION);
		int w = mView.getWidth(), h = mView.getHeight();
		mClip.reset();
		mRect.set(0, 0, w, h);
		if (mType == TYPE_CIRCLE) {
			mClip.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
		} else {
			mClip.addRoundRect(mRect, mRadius, mRadius, Path.Direction.CW);
		}
		canvas.save();
		canvas.clipPath(mClip);
		canvas.drawCircle(mX, mY, f * (float) Math.hypot(w, h), mPaint);
		canvas.restore();
		if (f < 1f || mView.isPressed()) {
			mView.postInvalidateDelayed(16);
		} else {
			mStart = -1;
		}
	}

	/** True when the click is postponed until the ripple has filled the view. */
	boolean delayClick() {
		if (!mDelayClick) {
			return false;
		}
		mView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mHost.perfirmSuperClick();
			}
		}, DURATION);
		return true;
	}
}
