/*
 * Exercises the favourites, messages and circle-post list screens against the test backend, with
 * the demo account logged in before each test. Each test opens its screen through openList, which
 * waits for the server's rows, and then reads rows from the wrapped adapter and binds row views
 * through MeScreens. Taps are checked by the class and extras of the next started activity, which
 * startedScreen pops one at a time. Long presses are sent as real touch events through
 * longPressRow, so the list's own long-click handling runs. Deletions are checked by the row count
 * dropping by one and by the last toast.
 */
package com.dorrotix.mobile.me;

import static com.dorrotix.mobile.AppTestSupport.waitFor;
import static com.dorrotix.mobile.me.MeScreens.WAIT;
import static com.dorrotix.mobile.me.MeScreens.rows;
import static com.dorrotix.mobile.me.MeScreens.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.dorrotix.mobile.AppTestSupport;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.VolleyManager;
import com.dorrotix.mobile.cart.OrderConfirmActivity;
import com.dorrotix.mobile.circle.CircleDetailsActivity;
import com.dorrotix.mobile.circle.model.Topic;
import com.dorrotix.mobile.goods.details.GoodsDetailsActivity;
import com.dorrotix.mobile.me.model.FavListResponseModel;
import com.dorrotix.mobile.me.model.MessagesListResponseModel;
import com.dorrotix.mobile.pulltorefresh.PullToRefreshListView;
import com.dorrotix.mobile.pulltorefresh.library.PullToRefreshBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/** Issue 7: favourites, messages and my circle posts of the demo account. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

	@Before
	public void setUp() {
		// The backend must be running before login, because MeScreens.login goes through the real
		// login screen and waits for it to finish.
		AppTestSupport.server();
		MeScreens.login(MeTabTest.DEMO_PHONE, MeTabTest.DEMO_PWD);
	}

	/**
	 * Builds the screen through its full lifecycle and blocks for up to WAIT ms until the first
	 * page of rows has arrived, so callers can index row 0 straight away. The mode check pins that
	 * these lists have pull-to-refresh turned off.
	 */
	private static <T extends Activity> T openList(Class<T> screen) {
		T a = Robolectric.setupActivity(screen);
		assertTrue(waitFor(() -> rows(a, R.id.content).getCount() > 0, WAIT));
		PullToRefreshListView list = (PullToRefreshListView) a.findViewById(R.id.content);
		assertEquals(PullToRefreshBase.Mode.DISABLED, list.getMode());
		return a;
	}

	/** Presses row i of the list on screen with a finger for longer than the long-press timeout, then lifts it. */
	private static void longPressRow(Activity a, int i) {
		// A picture landing during the press lays the list out again, which takes the press off
		// the row: let the pictures in flight land first.
		RequestQueue images = ReflectionHelpers.getField(VolleyManager.getInstance(), "mImageRequestQueue");
		// If the image queue has not been created yet, nothing can be in flight, so an empty set
		// lets the wait below pass at once.
		Set<?> inFlight = images == null ? new HashSet<>() : ReflectionHelpers.getField(images, "mCurrentRequests");
		assertTrue(waitFor(() -> {
			// The queue's worker threads add to and remove from this set while holding its lock,
			// so it is read under the same lock.
			synchronized (inFlight) {
				return inFlight.isEmpty();
			}
		}, WAIT));
		// Runs the main-looper callbacks of loads that just finished, so their layout passes
		// happen before the finger goes down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		ListView list = ((PullToRefreshListView) a.findViewById(R.id.content)).getRefreshableView();
		// getChildAt counts only attached children, header views included, so the adapter position
		// is shifted by the header count and the first visible position; for example, one header,
		// first visible 0 and row 2 give child 3.
		View row = list.getChildAt(i + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
		int[] at = new int[2];
		row.getLocationInWindow(at);
		// Touches the middle of the row in window coordinates, which is what the activity's
		// dispatchTouchEvent works in.
		float x = at[0] + row.getWidth() / 2f, y = at[1] + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advancing the main looper past the long-press timeout lets the pending long-click fire
		// while the finger is still down; the extra 300 ms is slack.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 300));
		// The up event reuses the down time, so the list treats it as the end of the same gesture.
		a.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/**
	 * Each call consumes one queued start; null means the screen started nothing since the last
	 * check.
	 */
	private static String startedScreen(Activity a) {
		Intent next = shadowOf(a).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void favouritesOpenBuyAndDeleteAfterLongPress() {
		FavListActivity fav = openList(FavListActivity.class);
		int count = rows(fav, R.id.content).getCount();
		// Ends as the last row whose goodsType is not 1; the demo favourites are expected to
		// contain one.
		int typeTwo = -1;
		for (int i = 0; i < count; i++) {
			if (((FavListResponseModel.Goods) rows(fav, R.id.content).getItem(i)).goodsType != 1) {
				typeTwo = i;
			}
		}
		FavListResponseModel.Goods first = (FavListResponseModel.Goods) rows(fav, R.id.content).getItem(0);
		View row = MeScreens.row(fav, R.id.content, 0);
		assertEquals(first.goodsName, ((TextView) row.findViewById(R.id.title)).getText().toString());
		// Tapping the row body opens goods details, with the favourite's goodsId in the goods_id
		// extra.
		row.performClick();
		Intent details = shadowOf(fav).getNextStartedActivity();
		assertEquals(GoodsDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(first.goodsId, details.getIntExtra("goods_id", -1));

		// A buy tap on that row goes to order confirmation, while the cart row below only adds to
		// the cart and shows a toast.
		MeScreens.row(fav, R.id.content, typeTwo).findViewById(R.id.buy).performClick();
		assertEquals(OrderConfirmActivity.class.getName(), startedScreen(fav));
		// Row 0 is used unless it is the row already tapped above, in which case row 1 is used;
		// for example, typeTwo 0 gives cartRow 1.
		int cartRow = typeTwo == 0 ? 1 : 0;
		MeScreens.row(fav, R.id.content, cartRow).findViewById(R.id.buy).performClick();
		assertTrue(waitFor(() -> "已加入购物车".equals(toast()), WAIT));

		// Neither long press may open a screen; afterwards the row is in edit mode, where the
		// delete control is shown and the buy button carries the delete label.
		longPressRow(fav, 0);
		longPressRow(fav, 0);
		assertNull(startedScreen(fav));
		View editRow = MeScreens.row(fav, R.id.content, 0);
		assertEquals(View.VISIBLE, editRow.findViewById(R.id.btn_delete).getVisibility());
		assertEquals("删除", ((TextView) editRow.findViewById(R.id.buy)).getText().toString());
		// In edit mode the buy button removes the favourite, and the list reloads with exactly one
		// row fewer.
		editRow.findViewById(R.id.buy).performClick();
		assertTrue(waitFor(() -> rows(fav, R.id.content).getCount() == count - 1, WAIT));
		assertEquals("已取消收藏", toast());
	}

	@Test
	public void messagesShowTimeAndOpenByType() {
		MessagesListActivity msgs = openList(MessagesListActivity.class);
		for (int i = 0; i < rows(msgs, R.id.content).getCount(); i++) {
			MessagesListResponseModel.Message m = (MessagesListResponseModel.Message) rows(msgs, R.id.content).getItem(i);
			View row = MeScreens.row(msgs, R.id.content, i);
			// The row date is createdAt formatted with this pattern in the default zone, so the
			// test formats the same instant the same way.
			assertEquals(new SimpleDateFormat("yyyy年M月d日 HH:mm").format(new Date(m.createdAt)),
					((TextView) row.findViewById(R.id.date)).getText().toString());
			row.performClick();
			// Type 1 opens the order list, type 3 opens the user's circle posts, and any other
			// type opens nothing.
			String expected = m.messageType == 1 ? OrderListActivity.class.getName()
					: m.messageType == 3 ? MyCircleListActivity.class.getName() : null;
			Intent next = shadowOf(msgs).getNextStartedActivity();
			assertEquals(expected, next == null ? null : next.getComponent().getClassName());
			if (m.messageType == 1) {
				// Orders reached from a message open on the all-statuses tab, which is passed as
				// -1.
				assertEquals(-1, next.getIntExtra("status", 0));
			}
		}
	}

	@Test
	public void myCirclePostsOpenAndDeleteAfterLongPress() {
		MyCircleListActivity circle = openList(MyCircleListActivity.class);
		int count = rows(circle, R.id.content).getCount();
		Topic first = (Topic) rows(circle, R.id.content).getItem(0);
		View row = MeScreens.row(circle, R.id.content, 0);
		// The post row shows the topic content as its title and createdAt as its date.
		assertEquals(first.content, ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals(new SimpleDateFormat("yyyy年M月d日 HH:mm").format(new Date(first.createdAt)),
				((TextView) row.findViewById(R.id.date)).getText().toString());
		row.performClick();
		assertEquals(CircleDetailsActivity.class.getName(), startedScreen(circle));

		longPressRow(circle, 0);
		assertNull(startedScreen(circle));
		// A long press asks for confirmation in a dialog instead of opening details; its positive
		// button deletes the post, and the list then reloads with one row fewer.
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_positive).performClick();
		assertTrue(waitFor(() -> rows(circle, R.id.content).getCount() == count - 1, WAIT));
		assertEquals("已删除", toast());
	}
}
