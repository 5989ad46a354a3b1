/*
 * Exercises PullToRefreshListView's touch handling with synthetic drags on a bare activity. setUp
 * attaches the list, runs the main looper so it is laid out, and registers a two-way listener that
 * records "start" for a pull down and "end" for a pull up in mCalls. pull() fakes one drag from
 * fromY to toY, so fromY < toY pulls from the start and fromY > toY pulls from the end. Tests
 * assert on the recorded calls and on the view's State.
 */
package com.dorrotix.mobile.pulltorefresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.dorrotix.mobile.pulltorefresh.library.PullToRefreshBase;
import com.dorrotix.mobile.pulltorefresh.library.PullToRefreshBase.Mode;
import com.dorrotix.mobile.pulltorefresh.library.PullToRefreshBase.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshListViewTest {
	private PullToRefreshListView mList;
	private final List<String> mCalls = new ArrayList<String>();

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		mList = new PullToRefreshListView(activity);
		activity.setContentView(mList);
		// Runs pending main-looper work so the view has been attached and laid out before any
		// touch is dispatched.
		shadowOf(Looper.getMainLooper()).idle();
		mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				mCalls.add("start");
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				mCalls.add("end");
			}
		});
	}

	@Test
	public void pullFromStartRefreshesAndPullFromEndLoadsMore() {
		mList.setMode(Mode.BOTH);
		// A 380 px downward drag from near the top goes past the threshold and fires the pull-down
		// callback, leaving the view refreshing.
		pull(20, 400);
		assertEquals(Arrays.asList("start"), mCalls);
		assertTrue(mList.isRefreshing());
		// no second pull until the refresh is complete
		pull(400, 20);
		assertEquals(Arrays.asList("start"), mCalls);

		mList.onRefreshComplete();
		assertEquals(State.RESET, mList.getState());
		// After onRefreshComplete has put the view back in RESET, the same upward drag now reaches
		// onPullUpToRefresh.
		pull(400, 20);
		assertEquals(Arrays.asList("start", "end"), mCalls);
	}

	@Test
	public void modesAndShortPullsStopAPull() {
		// Under DISABLED neither direction fires, and under PULL_FROM_START an upward drag fires
		// nothing either.
		mList.setMode(Mode.DISABLED);
		pull(20, 400);
		pull(400, 20);
		mList.setMode(Mode.PULL_FROM_START);
		pull(400, 20);
		// released before the loading layout is fully out
		pull(20, 60);
		// None of the four drags reached a listener, and the view ends in RESET.
		assertEquals(0, mCalls.size());
		assertEquals(State.RESET, mList.getState());
	}

	@Test
	public void setRefreshingRunsTheRefreshListener() {
		final List<String> calls = new ArrayList<String>();
		// Replaces the two-way listener from setUp, so mCalls stays untouched in this test.
		mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				calls.add("refresh");
			}
		});
		// A refresh started from code, with no gesture, calls the single listener at once and
		// enters MANUAL_REFRESHING rather than REFRESHING.
		mList.setRefreshing();
		assertEquals(Arrays.asList("refresh"), calls);
		assertEquals(State.MANUAL_REFRESHING, mList.getState());
	}

	/**
	 * Sends one DOWN at fromY, five MOVEs 10 ms apart at evenly spaced points, then an UP at toY
	 * 60 ms after the DOWN, all at x = 50. For pull(20, 400) the moves land at 96, 172, 248, 324
	 * and 400.
	 */
	private void pull(float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		mList.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
		for (int i = 1; i <= 5; i++) {
			// The arithmetic is done in float with the multiply before the divide, so step i lies
			// exactly i/5 of the way along.
			mList.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50,
					fromY + (toY - fromY) * i / 5, 0));
		}
		mList.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 50, toY, 0));
	}
}
