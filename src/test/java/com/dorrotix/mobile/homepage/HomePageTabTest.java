/*
 * Robolectric tests that drive the home tab inside a fully set-up MainActivity and wait on its
 * asynchronous loads with Shop.waitFor. The static helpers find the home tab fragment's view,
 * count list rows without header and footer views, read the class of the next started activity and
 * send a synthetic tap. One test points the app at a throwaway local HTTP server through the
 * dorrotix.api system property and restores the property afterwards. Another reads the fragment's
 * private heartbeat thread by reflection and checks that it ends when the activity is destroyed.
 */
package com.dorrotix.mobile.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrotix.mobile.AppTestSupport;
import com.dorrotix.mobile.MainActivity;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.cart.Shop;
import com.dorrotix.mobile.goods.details.GoodsDetailsActivity;
import com.dorrotix.mobile.me.LoginActivity;
import com.dorrotix.mobile.promotion.PromotionActivity;
import com.dorrotix.mobile.pulltorefresh.PullToRefreshListView;
import com.dorrotix.mobile.pulltorefresh.library.PullToRefreshBase.Mode;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class HomePageTabTest {

	@Before
	public void setUp() throws Exception {
		// Obtains the test backend before each test; only the call matters here, so the returned
		// server is ignored.
		AppTestSupport.server();
	}

	/** The home tab's view in a started MainActivity. */
	static View home(MainActivity main) {
		// Returns the view of the first HomePageTabFragment among the attached fragments, and
		// throws AssertionError when there is none so that a test fails at once instead of on a
		// null view.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof HomePageTabFragment) {
				return f.getView();
			}
		}
		throw new AssertionError("no home tab");
	}

	static int rows(ListView list) {
		// The adapter count includes the header and footer views added to the ListView, so they
		// are subtracted: with 1 header, 5 picks and 1 footer the count is 7 and this returns 5.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static String started(MainActivity main) {
		// Each call takes the next intent off the shadow's queue of started activities, so
		// consecutive calls see consecutive starts.
		return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
	}

	private static void tap(View v) {
		// Sends DOWN and then UP at the same point 50 ms apart, timed on the uptime clock that
		// MotionEvent uses, so the view's touch handling sees a short tap.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
	}

	@Test
	public void bannersFlashSaleAndPicksLoadTickOpenBuyAndReload() throws Exception {
		// setup() runs create, start and resume, so the tab fragments are attached and have views
		// before they are looked up.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View home = home(main);
		PullToRefreshListView ptr = home.findViewById(R.id.content);
		ListView list = ptr.getRefreshableView();
		LinearLayout flash = home.findViewById(R.id.flash_sale_list);
		TextView title = home.findViewById(R.id.title);
		assertTrue(Shop.waitFor(() -> flash.getChildCount() > 0 && rows(list) > 0
				&& "秋冬焕新季".equals(title.getText().toString()) && ptr.getVisibility() == View.VISIBLE));
		// every picks row came on the first page (fewer than 20): no pulling up for more
		assertEquals(Mode.PULL_FROM_START, ptr.getMode());

		// The first flash-sale item's countdown must read as "剩余", then optional days, then
		// hh:mm:ss, and the following wait passes only if a later update changes the text.
		TextView time = flash.getChildAt(0).findViewById(R.id.time);
		String remain = time.getText().toString();
		assertTrue(remain, remain.matches("剩余 (\\d+天 )?\\d\\d:\\d\\d:\\d\\d"));
		assertTrue(Shop.waitFor(() -> !remain.equals(time.getText().toString())));

		// The first tap on the banner pager opens PromotionActivity. Five idle seconds on the main
		// looper then let the pager move on, so its title changes and the second tap opens
		// GoodsDetailsActivity.
		View pager = home.findViewById(R.id.recommend);
		tap(pager);
		assertEquals(PromotionActivity.class.getName(), started(main));
		// Advances the main looper's clock by 5 s so that delayed messages, such as the banner's
		// move to its next page, run now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("真皮双肩包", title.getText().toString());
		Thread.sleep(600); // past the double-tap guard
		tap(pager);
		assertEquals(GoodsDetailsActivity.class.getName(), started(main));

		// buying asks for a login first
		flash.getChildAt(0).findViewById(R.id.buy).performClick();
		// The flash-sale buy button and the buy button on the first picks row both lead to
		// LoginActivity, because no user is logged in.
		assertEquals(LoginActivity.class.getName(), started(main));
		Shop.row(list, 0).findViewById(R.id.buy).performClick();
		assertEquals(LoginActivity.class.getName(), started(main));

		// Shop.pull starts a refresh. The list is emptied at once and then refilled to the same
		// row count, and the pull mode stays start-only.
		int picks = rows(list);
		Shop.pull(ptr, false);
		assertEquals(0, rows(list));
		assertTrue(Shop.waitFor(() -> rows(list) == picks && ptr.getMode() == Mode.PULL_FROM_START));
	}

	@Test
	public void oneFailedAnswerShowsTheErrorLayoutAndATapRetries() throws Exception {
		// refuses the picks list at once, answers the banners and the flash sale half a second later
		HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool handles each exchange on its own thread, so the delayed banner and
		// hot-list answers do not hold up the picks request, which is refused at once.
		fake.setExecutor(Executors.newCachedThreadPool());
		// Banner and hot-list paths get an empty success body after 500 ms. Every other path gets
		// respCode 500 at once, still over HTTP 200, so the failure is carried in the JSON status
		// rather than in the transport.
		fake.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			boolean ok = path.endsWith("getBannerList.json") || path.endsWith("queryGoodsHotListByPage.json");
			try {
				// If the handler thread is interrupted during the delay, it returns without
				// sending an answer.
				Thread.sleep(ok ? 500 : 0);
			} catch (InterruptedException e) {
				return;
			}
			byte[] b = (ok ? "{\"status\":{\"respCode\":200,\"respMsg\":\"ok\"},\"body\":{\"bannerList\":[],\"hotList\":[]}}"
					: "{\"status\":{\"respCode\":500,\"respMsg\":\"busy\"}}").getBytes("UTF-8");
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			// The declared length is the exact UTF-8 byte count of the body.
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		fake.start();
		// Saves the current API base and points the app at the fake server's port; port 0 at
		// creation let the system pick a free one.
		String api = System.getProperty("dorrotix.api");
		System.setProperty("dorrotix.api", "http://127.0.0.1:" + fake.getAddress().getPort());
		View home;
		try {
			home = home(Robolectric.buildActivity(MainActivity.class).setup().get());
			// A single refused request is enough for the tab to show the error layout and hide the
			// content list.
			assertTrue(Shop.waitFor(() -> home.findViewById(R.id.error_layout).getVisibility() == View.VISIBLE));
			assertEquals(View.GONE, home.findViewById(R.id.content).getVisibility());
		} finally {
			// Restores the API base and stops the fake server, so the retry below and later tests
			// reach the normal backend.
			System.setProperty("dorrotix.api", api);
			fake.stop(0);
		}
		// Tapping the error layout reloads from the normal backend; afterwards the list has rows,
		// the content is visible and the error layout is gone.
		home.findViewById(R.id.error_layout).performClick();
		ListView list = ((PullToRefreshListView) home.findViewById(R.id.content)).getRefreshableView();
		assertTrue(Shop.waitFor(() -> rows(list) > 0 && home.findViewById(R.id.content).getVisibility() == View.VISIBLE
				&& home.findViewById(R.id.error_layout).getVisibility() == View.GONE));
	}

	@Test
	public void theFlashSaleHeartbeatEndsWithTheScreen() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Fragment home = null;
		// The last HomePageTabFragment found is kept; home stays null if there is none.
		for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
			home = f instanceof HomePageTabFragment ? f : home;
		}
		// Reads the private field mHeartbeatThread by name, so renaming that field breaks this
		// test.
		Field field = HomePageTabFragment.class.getDeclaredField("mHeartbeatThread");
		field.setAccessible(true);
		Thread heartbeat = (Thread) field.get(home);
		assertTrue(heartbeat.isAlive());
		// Runs the lifecycle down to destroy, then gives the thread up to 5 s to finish before
		// asserting that it has.
		controller.pause().stop().destroy();
		heartbeat.join(5000);
		assertFalse(heartbeat.isAlive());
	}
}
