/*
 * Places a scrollable view made by a subclass between a header and a footer loading layout in a
 * vertical LinearLayout, and turns vertical drags at the content's edges into a small refresh
 * state machine. onInterceptTouchEvent waits for a drag past the touch slop in an allowed
 * direction while the subclass reports that the content is at that edge. onTouchEvent then grows
 * the matching loading layout by half the finger's travel and switches between PULL_TO_REFRESH and
 * RELEASE_TO_REFRESH. On release, setState either starts a refresh and calls the refresh listener,
 * or resets. mCurrentMode is shared by the touch handlers and setState and records which edge the
 * current pull belongs to.
 */
package com.dorrotix.mobile.pulltorefresh.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dorrotix.mobile.R;
import com.dorrotix.mobile.pulltorefresh.library.internal.LoadingLayout;

/**
 * A vertical container around a scrollable view: pulling down at its start or up at its end shows
 * a loading layout and, once pulled far enough and released, refreshes (from the start) or loads
 * more (from the end) through the refresh listener. onRefreshComplete() ends it. The mode (also
 * the XML attribute ptrMode) says which pulls are allowed.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/**
	 * Which edges may be pulled; with BOTH, the direction of a drag picks the edge.
	 */
	public enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

		boolean permitsPullFromStart() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean permitsPullFromEnd() {
			return this == PULL_FROM_END || this == BOTH;
		}
	}

	/**
	 * The two pull states are set while dragging below, or at and over, the loading height.
	 * REFRESHING follows a release and MANUAL_REFRESHING follows setRefreshing, and isRefreshing
	 * counts both.
	 */
	public enum State {
		RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING, MANUAL_REFRESHING
	}

	/**
	 * Gets one call for every refresh, whichever edge started it.
	 */
	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	/**
	 * Gets a separate call for each edge, chosen by mCurrentMode when refreshing starts.
	 */
	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/**
	 * Called on every setState, after the loading layout is updated and before any refresh
	 * listener.
	 */
	public interface OnPullEventListener<V extends View> {
		void onPullEvent(PullToRefreshBase<V> refreshView, State state, Mode direction);
	}

	/** The pull distance is the finger's travel divided by this. */
	private static final float FRICTION = 2.0f;

	private final T mRefreshableView;
	protected final FrameLayout mRefreshableViewWrapper;
	private final LoadingLayout mHeaderLayout, mFooterLayout;
	/**
	 * mLoadingHeight is both the pull distance at which a release refreshes and the height a
	 * loading layout keeps while refreshing.
	 */
	private final int mLoadingHeight, mTouchSlop;
	private Mode mMode = Mode.PULL_FROM_START;
	/**
	 * mMode holds the allowed edges, while mCurrentMode is the edge of the current or last pull
	 * and is never BOTH.
	 */
	private Mode mCurrentMode = Mode.PULL_FROM_START;
	private State mState = State.RESET;
	private boolean mShowHeader = true, mShowFooter = true;
	private boolean mIsBeingDragged;
	/**
	 * Set on ACTION_DOWN and measured against by both touch handlers for the rest of the gesture.
	 */
	private float mInitialY;
	private OnRefreshListener<T> mOnRefreshListener;
	private OnRefreshListener2<T> mOnRefreshListener2;
	private OnPullEventListener<T> mOnPullEventListener;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mLoadingHeight = getResources().getDimensionPixelSize(R.dimen.ptr_loading_height);
		mHeaderLayout = new LoadingLayout(context, true);
		mFooterLayout = new LoadingLayout(context, false);
		// This runs inside this constructor, so a subclass's own field initializers have not run
		// yet when it is called.
		mRefreshableView = createRefreshableView(context, attrs);
		mRefreshableViewWrapper = new FrameLayout(context);
		mRefreshableViewWrapper.addView(mRefreshableView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// Appended in this order, the header is child 0, the content wrapper is child 1 and the
		// footer is child 2. The loading layouts start at height 0, and the wrapper's weight of 1
		// gives it all remaining height.
		super.addView(mHeaderLayout, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		super.addView(mRefreshableViewWrapper, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		super.addView(mFooterLayout, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
		// The attribute is used as an index into Mode.values(), so its integers must follow the
		// enum's order, 0 to 3.
		setMode(Mode.values()[a.getInt(R.styleable.PullToRefresh_ptrMode, Mode.PULL_FROM_START.ordinal())]);
		a.recycle();
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final Mode getMode() {
		return mMode;
	}

	public final void setMode(Mode mode) {
		mMode = mode;
		// For BOTH, a manual refresh or the next state change starts from the start edge.
		mCurrentMode = mode != Mode.BOTH ? mode : Mode.PULL_FROM_START;
	}

	public final State getState() {
		return mState;
	}

	public final boolean isRefreshing() {
		return mState == State.REFRESHING || mState == State.MANUAL_REFRESHING;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
		// Only one kind of refresh listener is held at a time, so setting one clears the other.
		mOnRefreshListener2 = null;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mOnRefreshListener2 = listener;
		mOnRefreshListener = null;
	}

	public void setOnPullEventListener(OnPullEventListener<T> listener) {
		mOnPullEventListener = listener;
	}

	/** Whether the loading layout at the start is shown while pulling or refreshing. */
	public void setShowHeader(boolean show) {
		mShowHeader = show;
	}

	/** Whether the loading layout at the end is shown while pulling or loading more. */
	public void setShowFooter(boolean show) {
		mShowFooter = show;
	}

	/** Starts a refresh as if pulled (from the start unless the mode is PULL_FROM_END). */
	public final void setRefreshing() {
		// The guard keeps a second call from firing the refresh listener again.
		if (!isRefreshing()) {
			setState(State.MANUAL_REFRESHING);
		}
	}

	public final void onRefreshComplete() {
		if (isRefreshing()) {
			setState(State.RESET);
		}
	}

	/** Sets the labels of both loading layouts. */
	public ILoadingLayout getLoadingLayoutProxy() {
		// Each call returns a new proxy, and every setter writes to both the header and the
		// footer.
		return new ILoadingLayout() {
			public void setPullLabel(CharSequence label) {
				mHeaderLayout.setPullLabel(label);
				mFooterLayout.setPullLabel(label);
			}

			public void setRefreshingLabel(CharSequence label) {
				mHeaderLayout.setRefreshingLabel(label);
				mFooterLayout.setRefreshingLabel(label);
			}

			public void setReleaseLabel(CharSequence label) {
				mHeaderLayout.setReleaseLabel(label);
				mFooterLayout.setReleaseLabel(label);
			}

			public void setLastUpdatedLabel(CharSequence time) {
				mHeaderLayout.setLastUpdatedLabel(time);
				mFooterLayout.setLastUpdatedLabel(time);
			}

			public void setLoadingDrawable(Drawable drawable) {
				mHeaderLayout.setLoadingDrawable(drawable);
				mFooterLayout.setLoadingDrawable(drawable);
			}

			public void setTextTypeface(Typeface tf) {
				mHeaderLayout.setTextTypeface(tf);
				mFooterLayout.setTextTypeface(tf);
			}
		};
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// While refreshing, touches go straight to the children, so no new pull can start until
		// onRefreshComplete.
		if (mMode == Mode.DISABLED || isRefreshing()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mInitialY = event.getY();
			mIsBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// A positive dy means the finger moved down, which is a pull from the start.
			float dy = event.getY() - mInitialY;
			// For example, with a touch slop of 16 px, a dy of 20 while the content is at its top
			// starts a pull from the start.
			if (!mIsBeingDragged && dy > mTouchSlop && mMode.permitsPullFromStart() && isReadyForPullStart()) {
				mIsBeingDragged = true;
				mCurrentMode = Mode.PULL_FROM_START;
			} else if (!mIsBeingDragged && dy < -mTouchSlop && mMode.permitsPullFromEnd()
					&& isReadyForPullEnd()) {
				mIsBeingDragged = true;
				mCurrentMode = Mode.PULL_FROM_END;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			break;
		}
		// Returning true takes the rest of the gesture from the child, so onTouchEvent receives
		// it.
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mMode == Mode.DISABLED || isRefreshing()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Reached only when no child took the touch, e.g. an empty list.
			mInitialY = event.getY();
			// The gesture is claimed only at an edge, so that later MOVE events reach this view.
			return isReadyForPullStart() || isReadyForPullEnd();
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged) {
				// Applies the same thresholds when this view owns the gesture without having
				// intercepted it.
				onInterceptTouchEvent(event);
			}
			if (mIsBeingDragged) {
				float dy = event.getY() - mInitialY;
				// Example: a pull from the end with dy of -250 gives 250 / 2 = 125. Moving back
				// beyond the starting point gives 0 through the max, and the drag goes on.
				int distance = (int) (Math.max(0, mCurrentMode == Mode.PULL_FROM_START ? dy : -dy) / FRICTION);
				setLoadingLayoutHeight(distance);
				State state = distance < mLoadingHeight ? State.PULL_TO_REFRESH : State.RELEASE_TO_REFRESH;
				// With a loading height of 100, a distance of 125 gives RELEASE_TO_REFRESH and 90
				// gives PULL_TO_REFRESH. Only a change calls setState, so labels and the pull
				// listener are not rerun on every move.
				if (state != mState) {
					setState(state);
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mIsBeingDragged) {
				mIsBeingDragged = false;
				// Refreshes only when released at or over the threshold and a refresh listener
				// exists; otherwise RESET collapses the layouts.
				setState(mState == State.RELEASE_TO_REFRESH
						&& (mOnRefreshListener != null || mOnRefreshListener2 != null) ? State.REFRESHING
						: State.RESET);
				return true;
			}
			break;
		}
		return false;
	}

	private void setLoadingLayoutHeight(int height) {
		boolean start = mCurrentMode == Mode.PULL_FROM_START;
		View layout = start ? mHeaderLayout : mFooterLayout;
		// A hidden layout stays at height 0, but the states still advance and listeners still
		// fire.
		layout.getLayoutParams().height = (start ? mShowHeader : mShowFooter) ? height : 0;
		layout.requestLayout();
	}

	private void setState(State state) {
		mState = state;
		// The layout is picked before the RESET branch can change mCurrentMode.
		LoadingLayout layout = mCurrentMode == Mode.PULL_FROM_END ? mFooterLayout : mHeaderLayout;
		switch (state) {
		case RESET:
			mHeaderLayout.reset();
			mFooterLayout.reset();
			mHeaderLayout.getLayoutParams().height = 0;
			mFooterLayout.getLayoutParams().height = 0;
			requestLayout();
			// Both layouts are cleared whichever edge was pulled, and the edge goes back to the
			// mode's default.
			mCurrentMode = mMode != Mode.BOTH ? mMode : Mode.PULL_FROM_START;
			break;
		case PULL_TO_REFRESH:
			layout.reset();
			break;
		case RELEASE_TO_REFRESH:
			layout.releaseToRefresh();
			break;
		// Covers both REFRESHING and MANUAL_REFRESHING: the layout shows its spinner and is held
		// at the loading height.
		default:
			layout.refreshing();
			setLoadingLayoutHeight(mLoadingHeight);
			break;
		}
		if (mOnPullEventListener != null) {
			mOnPullEventListener.onPullEvent(this, mState, mCurrentMode);
		}
		// When mCurrentMode is neither edge, for example with mode DISABLED, OnRefreshListener2
		// gets no call.
		if (isRefreshing()) {
			if (mOnRefreshListener != null) {
				mOnRefreshListener.onRefresh(this);
			} else if (mOnRefreshListener2 != null && mCurrentMode == Mode.PULL_FROM_START) {
				mOnRefreshListener2.onPullDownToRefresh(this);
			} else if (mOnRefreshListener2 != null && mCurrentMode == Mode.PULL_FROM_END) {
				mOnRefreshListener2.onPullUpToRefresh(this);
			}
		}
	}
}
