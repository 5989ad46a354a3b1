/*
 * Shows five star images in a row for a score from 0 to 5. Tapping a star sets the score from that
 * star's 1-based tag and notifies the listener. Dragging across the row also sets the score
 * through onInterceptTouchEvent, but does not notify. setScore redraws the stars and stores the
 * score it was given.
 */
package com.dorrotix.mobile.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorrotix.mobile.R;
import com.dorrotix.mobile.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class ScoreStar extends LinearLayout {
	private LayoutInflater mInflater;
	private final Context mContext;
	private List<ImageView> mStars;
	private int score;
	private int starSize;
	private int starPadding;
	private OnScoreChangedListener mOnScoreChangedListener;
	private boolean canClickStar;
	
	public ScoreStar(Context context, int starSize, int starPadding, boolean canClickStar) {
		super(context);
		this.starSize = starSize;
		this.starPadding = starPadding;
		this.mContext = context;
		this.canClickStar = canClickStar;
		initView();
	}
	
	public ScoreStar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScoreStar);
		this.starSize = (int) a.getDimension(R.styleable.ScoreStar_starImageSize, ViewUtils.dipToPixel(40));
		// Without the attribute, starPadding is -1, which makes initView give the stars
		// equal-weight widths instead of a fixed size.
		this.starPadding = (int) a.getDimension(R.styleable.ScoreStar_starPadding, -1);
		this.canClickStar = a.getBoolean(R.styleable.ScoreStar_starTouchable, true);
		a.recycle();
		initView();
	}
	
	public void setOnScoreChangedListener(OnScoreChangedListener listener) {
		this.mOnScoreChangedListener = listener;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Only move events change the score, taken from the star under the finger. A point outside
		// every star gives index -1 and score 0, which is ignored. The event is still passed to
		// super, so children keep receiving touches.
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			int index = getChildIndex((int)ev.getX(), (int)ev.getY());
			int s = index + 1;
			if (s > 0 && s != score) {
				setScore(s);
			}
		}
		return super.onInterceptTouchEvent(ev);
	}
	
	private int getChildIndex(int x, int y) {
		Rect rect = new Rect();
		for (int i = 0; i < mStars.size(); i++) {
			mStars.get(i).getHitRect(rect);
			// Only the horizontal bounds are tested, so y plays no part. An x on the edge shared
			// by two stars picks the left one, since the loop runs left to right.
			if (rect != null && rect.left <= x && x <= rect.right) {
				return i;
			}
		}
		return -1;
	}
	
	private void initView() {
		mInflater = LayoutInflater.from(mContext);
		mInflater.inflate(R.layout.score_star, this);
		mStars = new ArrayList<ImageView>();
		LayoutParams param; 
		// One LayoutParams object is shared by all five stars.
		if (this.starPadding == -1) {
			param = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
			param.weight = 1f;
		} else {
			// A fixed slot holds the star plus padding on both sides, so a size of 40 with padding
			// 5 gives 50.
			param = new LinearLayout.LayoutParams(starSize + starPadding * 2, starSize + starPadding * 2);
		}
		for (int i = 0; i < 5; i++) {
			ImageView iv = new ImageView(mContext);
			iv.setLayoutParams(param);
			// The tag holds the 1-based score that the click listener reads back.
			iv.setTag(i + 1);
			iv.setPadding(starPadding, starPadding, starPadding, starPadding);
			if (canClickStar) {
				iv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						int score = (Integer) v.getTag();
						setScore(score);
						if (mOnScoreChangedListener != null) {
							mOnScoreChangedListener.onScoreChanged(score);
						}
					}
				});
			}
			mStars.add(iv);
			addView(iv);
		}
		// Starts with all five stars unchecked.
		setScore(0);
	}
	
	public int getScore() {
		return this.score;
	}

	public void setScore(int score) {
		// The clamp affects only which stars are drawn. The stored score stays raw, so setScore(7)
		// fills all five stars but getScore returns 7, and -2 shows none and returns -2.
		int starNum = Math.min(Math.max(score, 0), 5);
		for (int i = 0; i < 5; i++) {
			if (i < starNum) {
				mStars.get(i).setImageResource(R.drawable.comment_star_checked);
			} else {
				mStars.get(i).setImageResource(R.drawable.comment_star_normal);
			}
		}
		this.score = score;
	}
	
	public interface OnScoreChangedListener {
		void onScoreChanged(int score);
	}
}
