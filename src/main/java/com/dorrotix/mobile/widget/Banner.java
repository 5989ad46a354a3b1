/*
 * Shows image URLs as a full-width square pager with a dot indicator, advancing every five seconds
 * and reporting single taps. With more than one URL, the adapter pads the list with a copy of the
 * last URL at the front and of the first at the end. onPageSelected and onPageScrollStateChanged
 * then jump from a copy to its real page without animation, so the pages seem to loop. The timer
 * task and the page listener share handler, isAuto and scrollState; pause and resume only toggle
 * isAuto, while destroy removes the pending task.
 */
package com.dorrotix.mobile.widget;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.dorrotix.mobile.R;
import com.dorrotix.mobile.utils.LogUtils;
import com.dorrotix.mobile.utils.ViewUtils;

import java.util.List;

/**
 * banner view
 */
public class Banner extends RelativeLayout {

	private static final int AUTO_PLAY_AD_DURATION = 5000;

	/**
	 * Pager height divided by width: a 1080 px wide screen gives a 1080 px tall pager.
	 */
	private static final float RECOMMEND_PIC_H_W_RATIO = 1.0f;

	public interface OnItemClickListener {
		/**
		 * On click item
		 * @param position
		 * @param url
		 */
		void onItemClick(int position, String url);
	}

	public Banner(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private OnItemClickListener mOnItemClickListener;

	/**
	 * Set on item click lisetener
	 * 
	 * @param onItemClickListener
	 */
	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		mOnItemClickListener = onItemClickListener;
	}

	private ChildViewPager mViewPager;
	private ImageViewPageIndicator mDotIndicator;
	private BannerAdapter mAdapter;

	private void initView() {
		final View root = LayoutInflater.from(getContext()).inflate(
				R.layout.banner, this);
		mViewPager = (ChildViewPager) root.findViewById(R.id.banners);
		mViewPager.setOnSingleTouchListener(singleTouchListener);
		mDotIndicator = (ImageViewPageIndicator) root
				.findViewById(R.id.page_indicator);
		final int w = ViewUtils.getScreenWidth(getContext());
		mViewPager.setLayoutParams(new LayoutParams(w,
				(int) (w * RECOMMEND_PIC_H_W_RATIO)));
		mAdapter = new BannerAdapter(getContext(), true);
	}

   /**
    * Refresh data of the viewpager
    * @param banners
    */
	public void setData(List<String> banners) {
		// Null or empty input leaves the current pages and timer untouched.
		if ((null == banners) || (banners.size() <= 0)) {
			return;
		}
		mAdapter.reset();
		mAdapter.setInfinity(banners.size() > 1 ? true : false);
		mAdapter.initData(banners);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(onPageChangeListener);
		mDotIndicator.reset();
		mDotIndicator.initialize(mAdapter.getValidCount(), 0);
		// When the list is padded, item 1 is the first real banner, because item 0 is the copy of
		// the last one.
		mViewPager.setCurrentItem(banners.size() > 1 ? 1 : 0, false);
		upateCurrentIndicator(banners.size() > 1 ? 1 : 0);
		// Removing any pending task before starting keeps repeated calls from stacking several
		// timers.
		stopAutoSwitch();
		if (banners.size() > 1) {
			startAutoSwitch();
		}
	}

	public void pause() {
		pauseAutoSwitch();
	}

	public void resume() {
		resumeAutoSwitch();
	}

	public void destroy() {
		stopAutoSwitch();
	}

	/**
	 * Single click listener
	 */
	private ChildViewPager.OnSingleTouchListener singleTouchListener = new ChildViewPager.OnSingleTouchListener() {

		@Override
		public void onSingleTouch() {
			LogUtils.Log("onSingleTouch,position="+mViewPager.getCurrentItem());
			if (ViewUtils.isFastDoubleClick()) {
				return;
			}
			if (null != mOnItemClickListener) {
				// The position passed is the pager index, so when looping the first real banner
				// reports 1; the URL comes from that same index.
				mOnItemClickListener.onItemClick(mViewPager.getCurrentItem(),
						mAdapter.getItem(mViewPager.getCurrentItem()));
			}
		}
	};
	private Handler handler = new Handler();
	private boolean isAuto = true;
	private Runnable switchTask = new Runnable() {

		@Override
		public void run() {
			// Advances only while playing and while the pager is neither dragged nor settling, but
			// always reschedules itself, so the loop runs until stopAutoSwitch removes it.
			if (isAuto && (ViewPager.SCROLL_STATE_IDLE == scrollState)) {
				mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
				upateCurrentIndicator(mViewPager.getCurrentItem());
			}

			handler.postDelayed(switchTask, AUTO_PLAY_AD_DURATION);
		}
	};

	private void startAutoSwitch() {
		handler.postDelayed(switchTask, AUTO_PLAY_AD_DURATION);
		isAuto = true;
	}

	private void stopAutoSwitch() {
		handler.removeCallbacks(switchTask);
		isAuto = false;
	}

	private void pauseAutoSwitch() {
		// Only the flag changes; the task still runs every five seconds and just skips its
		// advance.
		isAuto = false;
	}

	private void resumeAutoSwitch() {
		isAuto = true;
	}

	private int scrollState = ViewPager.SCROLL_STATE_IDLE;
	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
		// lastPosition starts at -1, so the first selection does not redraw the dot that setData
		// already set.
		private int lastPosition = -1;
		private int changePosition = -1;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {			
		}

		@Override
		public void onPageSelected(int selectedPosition) {
			final int position;
			if (mAdapter.getValidCount() > 1) {
				// Example with three banners, padded list [c3,1,2,3,c1]: selecting 0 means real
				// page 3 and selecting 4 means page 1, and changePosition records where to jump.
				if (0 == selectedPosition) {
					changePosition = mAdapter.getValidCount();
					position = changePosition;
				} else if (selectedPosition == (mAdapter.getCount() - 1)) {
					changePosition = 1;
					position = changePosition;
				} else {
					position = selectedPosition;
				}
			} else {
				position = selectedPosition;
			}
			if (lastPosition >= 0) {
				if (lastPosition != position) {
					upateCurrentIndicator(position);
				}
			}
			lastPosition = position;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			scrollState = state;
			if (ViewPager.SCROLL_STATE_IDLE == state) {
				// Once the scroll rests, the pager jumps without animation from the copy to the
				// real page; that jump selects a position equal to lastPosition, so the dot is not
				// redrawn.
				if (changePosition > 0) {
					mViewPager.setCurrentItem(changePosition, false);
				}
			}
			if ((ViewPager.SCROLL_STATE_IDLE == state)
					|| (ViewPager.SCROLL_STATE_SETTLING == state)) {
				changePosition = -1;
			}
		}
	};

	private void upateCurrentIndicator(int position) {
		// Converts a padded pager index to a dot index: item 1 becomes dot 0.
		mDotIndicator.updateState(position - 1);
	}
}
