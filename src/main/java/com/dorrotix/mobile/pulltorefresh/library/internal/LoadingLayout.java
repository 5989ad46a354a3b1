/*
 * Builds one loading layout from the pull_to_refresh_loading layout and switches its label, icon
 * and spinner as PullToRefreshBase calls reset, releaseToRefresh and refreshing. The
 * ILoadingLayout setters change the label texts and styling that those state methods use.
 */
package com.dorrotix.mobile.pulltorefresh.library.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorrotix.mobile.R;
import com.dorrotix.mobile.pulltorefresh.library.ILoadingLayout;

/**
 * The header or footer shown while the list is pulled: an icon (a spinner while refreshing), the
 * state label and the last-updated label.
 */
public class LoadingLayout extends LinearLayout implements ILoadingLayout {
	private final ImageView mImage;
	private final ProgressBar mProgress;
	private final TextView mLabel;
	private final TextView mSubLabel;
	private CharSequence mPullLabel, mRefreshingLabel, mReleaseLabel;

	public LoadingLayout(Context context, boolean fromStart) {
		super(context);
		// Pulled less than its height, the layout shows its bottom part.
		setGravity(Gravity.BOTTOM);
		inflate(context, R.layout.pull_to_refresh_loading, this);
		mImage = (ImageView) findViewById(R.id.ptr_image);
		mProgress = (ProgressBar) findViewById(R.id.ptr_progress);
		mLabel = (TextView) findViewById(R.id.ptr_text);
		mSubLabel = (TextView) findViewById(R.id.ptr_sub_text);
		// Only the pull label differs between the start and end layouts; the refreshing and
		// release labels are shared.
		mPullLabel = context.getString(fromStart ? R.string.pull_to_refresh_pull_label
				: R.string.pull_to_refresh_from_bottom_pull_label);
		mRefreshingLabel = context.getString(R.string.pull_to_refresh_refreshing_label);
		mReleaseLabel = context.getString(R.string.pull_to_refresh_release_label);
		// Puts the fresh layout into the pull state with its spinner hidden.
		reset();
	}

	public void reset() {
		mLabel.setText(mPullLabel);
		mProgress.setVisibility(View.GONE);
		// The icon shows only when a drawable has been set.
		mImage.setVisibility(mImage.getDrawable() == null ? View.GONE : View.VISIBLE);
	}

	public void releaseToRefresh() {
		mLabel.setText(mReleaseLabel);
	}

	public void refreshing() {
		mLabel.setText(mRefreshingLabel);
		// The spinner replaces the icon until the next reset.
		mImage.setVisibility(View.GONE);
		mProgress.setVisibility(View.VISIBLE);
	}

	@Override
	public void setPullLabel(CharSequence pullLabel) {
		mPullLabel = pullLabel;
		// Only the pull label is shown at once. The refreshing and release labels are stored and
		// appear at the next matching state change.
		mLabel.setText(pullLabel);
	}

	@Override
	public void setRefreshingLabel(CharSequence refreshingLabel) {
		mRefreshingLabel = refreshingLabel;
	}

	@Override
	public void setReleaseLabel(CharSequence releaseLabel) {
		mReleaseLabel = releaseLabel;
	}

	@Override
	public void setLastUpdatedLabel(CharSequence time) {
		mSubLabel.setText(time);
		// A null or empty time hides the sub-label so it takes no space.
		mSubLabel.setVisibility(TextUtils.isEmpty(time) ? View.GONE : View.VISIBLE);
	}

	@Override
	public void setLoadingDrawable(Drawable loadingDrawable) {
		mImage.setImageDrawable(loadingDrawable);
		mImage.setVisibility(loadingDrawable == null ? View.GONE : View.VISIBLE);
	}

	@Override
	public void setTextTypeface(Typeface tf) {
		mLabel.setTypeface(tf);
		mSubLabel.setTypeface(tf);
	}
}
