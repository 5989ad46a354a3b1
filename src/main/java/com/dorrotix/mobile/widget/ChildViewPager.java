/*
 * A ViewPager that takes every touch from its children and tells taps from swipes using a 10 dp
 * radius around the press. Moves inside that radius are withheld from the pager. The first move
 * past it picks the direction, and only a vertical one lets the parent intercept again. A release
 * inside the radius goes to the single-touch listener.
 */
package com.dorrotix.mobile.widget;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dorrotix.mobile.utils.ViewUtils;

/**
 * ChildViewPager
 */
public class ChildViewPager extends ViewPager {
	
	private static final int NONE = 0;
	private static final int VERTICAL = 1;
	private static final int HORIZONTAL = 2;
	private static final int SINGLE_TOUCH_RADIUS = ViewUtils.dipToPixel(10);	
		
	PointF downP = new PointF();
	PointF curP = new PointF();
	
	private int moveOrientation = NONE;
	
	public interface OnSingleTouchListener {
        void onSingleTouch();
    }
	
	OnSingleTouchListener onSingleTouchListener;

	public ChildViewPager(Context context) {
		super(context);
	}

	public ChildViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Always intercepting sends every touch to onTouchEvent below, so children never receive
		// them.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		curP.x = event.getX();
		curP.y = event.getY();
		
		final float dx = Math.abs(curP.x - downP.x);
		final float dy = Math.abs(curP.y - downP.y);
		
		boolean result = true;

		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			curP.x = downP.x = event.getX();
			curP.y = downP.y = event.getY();
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_UP:
			moveOrientation = NONE;
			if(isTouchedInRect((int)downP.x, (int)downP.y, (int)curP.x, (int)curP.y)) {
				onSingleTouch();
			}			
			break;
		case MotionEvent.ACTION_MOVE:
			if (dx > SINGLE_TOUCH_RADIUS || dy > SINGLE_TOUCH_RADIUS) {
				if (moveOrientation == NONE) {
					// Rewritten as a down so that the pager starts its drag from this point
					// instead of from the original press.
					event.setAction(MotionEvent.ACTION_DOWN);
					if (dx >= dy) {
						moveOrientation = HORIZONTAL;
					} else {
						moveOrientation = VERTICAL;
						getParent().requestDisallowInterceptTouchEvent(false);
					}
				}
			} else if (moveOrientation == NONE) {
				// Small moves made before any direction is chosen return here without reaching the
				// pager.
				return result;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			moveOrientation = NONE;
			break;
		}

		result = super.onTouchEvent(event);
		return result;
	}	
	
	/**
	 * 是否触摸了一个rect区域
	 * @param upX upY 手指按下之后抬起的坐标
	 */
	private boolean isTouchedInRect(int downX, int downY, int upX, int upY) {
		// Builds a square of twice the radius on each side, and only the release point is tested.
		// Example: at 3 px per dp the radius is 30 px, so a press at (100,200) with a release at
		// (125,210) counts as a tap.
		Rect rect = new Rect(downX - SINGLE_TOUCH_RADIUS,
				downY - SINGLE_TOUCH_RADIUS,
				downX + SINGLE_TOUCH_RADIUS,
				downY + SINGLE_TOUCH_RADIUS);
		return rect.contains(upX, upY);
	}
	
	public void onSingleTouch() {
	    if (onSingleTouchListener != null) {
	    	onSingleTouchListener.onSingleTouch();
	    }
	}
	
	public void setOnSingleTouchListener(OnSingleTouchListener onSingleTouchListener) {
		this.onSingleTouchListener = onSingleTouchListener;
	}
}
