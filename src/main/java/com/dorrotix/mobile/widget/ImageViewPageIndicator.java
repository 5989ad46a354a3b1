/*
 * Shows a row of dot images, one per page, and moves the "current" look from one dot to another
 * with a short scale animation. initialize builds the dots and records the starting index,
 * updateState swaps the current dot, and reset removes them all. The list of dots and mLastIndex
 * are shared between these methods. initialize must run before updateState, because it is what
 * creates the list.
 */
package com.dorrotix.mobile.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorrotix.mobile.R;
import com.dorrotix.mobile.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class ImageViewPageIndicator extends LinearLayout {
	
	private Context mContext;
	private List<ImageView> mList;
	private int mLastIndex;
	/**
	 * The incoming dot grows from this scale and the outgoing dot shrinks to it, so 0.5 means half
	 * size.
	 */
	float SCALE_FACTOR = 0.5f;
	private Drawable curDot;
	private Drawable normalDot;
	
	public ImageViewPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mLastIndex = 0;
		setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		curDot = getResources().getDrawable(R.drawable.ic_current_page_indicator_hollow);
		normalDot = getResources().getDrawable(R.drawable.ic_other_page_indicator_hollow);
	}

	public void reset() {
		removeAllViews();
		if (mList != null) {
			mList.clear();
		}
	}

	public void initialize(final int count, int curIndex) {
		// Each dot gets a 12 dp square slot, and its drawable is fitted inside that slot without
		// being enlarged.
		int size  = ViewUtils.dipToPixel(12);
		mList = new ArrayList<ImageView>();
		for (int i = 0; i < count; i++) {
			ImageView dot = new ImageView(mContext);
			if (i == curIndex) {
				dot.setImageDrawable(curDot);
			} else {
				dot.setImageDrawable(normalDot);
			}
			mList.add(dot);
			addView(dot);
			// The params are read after addView, because addView gives the child default
			// LinearLayout params; before that call getLayoutParams would have nothing to return.
			LinearLayout.LayoutParams lp = (LayoutParams) dot.getLayoutParams();
			lp.height = size;
			lp.width = size;
			dot.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			dot.setLayoutParams(lp);
		}
		// The dot shown as current is where updateState starts from
		mLastIndex = (curIndex >= 0 && curIndex < count) ? curIndex : 0;
	}

	public void updateState(int curPage) {
		// The call is ignored when there are no dots, when the page is out of range, or when the
		// page is already current. For example, with 3 dots a page of 3 or -1 changes nothing.
		if (mList.size() == 0 || curPage >= mList.size() || curPage < 0 || curPage == mLastIndex) return;
		ImageView lastDot = mList.get(mLastIndex);
		ImageView curDotButton = mList.get(curPage);
		// The index is recorded before the animation starts, so a later call leaves from the new
		// dot even if this animation is still running.
		mLastIndex = curPage;
		curDotButton.setImageDrawable(curDot);
		startAnim(curDotButton, lastDot, normalDot);
	}

	/**
	 * Over 200 ms, around each dot's center, the new dot scales from 0.5 up to 1 and the old dot
	 * from 1 down to 0.5. The old dot keeps the current drawable until its shrink ends, and only
	 * then gets defaultDrawable.
	 */
	private void startAnim(final ImageView newChild, final ImageView oldChild, final Drawable defaultDrawable) {
		Animation curDotAnim = new ScaleAnimation(SCALE_FACTOR, 1.0f, SCALE_FACTOR, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, 
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f); 
		curDotAnim.setDuration(200);
		newChild.startAnimation(curDotAnim);
		Animation normalDotAnim = new ScaleAnimation(1.0f, SCALE_FACTOR, 1.0f, SCALE_FACTOR, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, 
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		normalDotAnim.setDuration(200);
		normalDotAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// The drawable swap is posted to the view's message queue, so it runs after the
				// animation callback has returned, not inside it.
				post(new Runnable() {
					@Override
					public void run() {
						oldChild.setImageDrawable(defaultDrawable);
					}
				});
			}
		});
		oldChild.startAnimation(normalDotAnim);
	}
}
