/*
 * Specialises PullToRefreshBase for a ListView. The base asks createRefreshableView for an
 * InternalListView, which the adapter and scroll listener setters reach. The base also asks
 * whether the list sits at its top or bottom, to decide when a pull may start. Empty views go into
 * mRefreshableViewWrapper beside the list, whichever setEmptyView is called.
 */
package com.dorrotix.mobile.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dorrotix.mobile.pulltorefresh.library.PullToRefreshBase;
import com.dorrotix.mobile.pulltorefresh.library.internal.EmptyViewMethodAccessor;

/**
 * Pull to refresh around a ListView. The ListView takes the XML attributes meant for it
 * (android:divider, ...).
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		this(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView lv = new InternalListView(context, attrs);
		// Gives the list the android.R.id.list id.
		lv.setId(android.R.id.list);
		lv.setVisibility(View.VISIBLE);
		return lv;
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		getRefreshableView().setOnScrollListener(listener);
	}

	/** Shows emptyView over the list while the adapter is empty. */
	public void setEmptyView(View emptyView) {
		// A view can have only one parent, and addView would throw if emptyView still had one.
		if (emptyView.getParent() != null) {
			((ViewGroup) emptyView.getParent()).removeView(emptyView);
		}
		mRefreshableViewWrapper.addView(emptyView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		((EmptyViewMethodAccessor) getRefreshableView()).setEmptyViewInternal(emptyView);
	}

	@Override
	protected boolean isReadyForPullStart() {
		ListView lv = getRefreshableView();
		// An empty list, or one with no children laid out yet, counts as ready to pull at both
		// ends.
		if (lv.getCount() == 0 || lv.getChildCount() == 0) {
			return true;
		}
		// Ready at the top only when item 0 is shown and not scrolled under the top padding; for
		// example, with paddingTop 8 a child top of 8 passes, while -3 means the list is scrolled.
		return lv.getFirstVisiblePosition() == 0 && lv.getChildAt(0).getTop() >= lv.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ListView lv = getRefreshableView();
		if (lv.getCount() == 0 || lv.getChildCount() == 0) {
			return true;
		}
		View last = lv.getChildAt(lv.getChildCount() - 1);
		// Ready at the bottom only when the last item is shown and its bottom edge is within the
		// height minus the bottom padding, so it is fully visible.
		return lv.getLastVisiblePosition() == lv.getCount() - 1
				&& last.getBottom() <= lv.getHeight() - lv.getPaddingBottom();
	}

	/**
	 * setEmptyView here sends the call to the outer view so that the empty view ends up in the
	 * wrapper, while setEmptyViewInternal reaches ListView's own. The outer view calls the
	 * internal one, so the two calls do not loop.
	 */
	private class InternalListView extends ListView implements EmptyViewMethodAccessor {
		InternalListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public void setEmptyView(View emptyView) {
			PullToRefreshListView.this.setEmptyView(emptyView);
		}

		@Override
		public void setEmptyViewInternal(View emptyView) {
			super.setEmptyView(emptyView);
		}
	}
}
