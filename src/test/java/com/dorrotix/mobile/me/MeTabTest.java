/*
 * Tests the me tab inside MainActivity: its header logged out and logged in, the counts on the
 * order shortcuts, the screen each shortcut, row and button opens, and logging out when the server
 * rejects the session. startMain builds MainActivity and keeps the MeTabFragment's view in me,
 * which loggedInLook, badge and opens all read, so startMain must run before them. A login is made
 * either through the login screen or by filling UserInfo directly. A tab that is already showing
 * picks up the login after a pause and resume.
 */
package com.dorrotix.mobile.me;

import static com.dorrotix.mobile.AppTestSupport.waitFor;
import static com.dorrotix.mobile.me.MeScreens.WAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrotix.mobile.AppTestSupport;
import com.dorrotix.mobile.MainActivity;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.UserInfo;
import com.dorrotix.mobile.pulltorefresh.PullToRefreshListView;
import com.dorrotix.mobile.settings.ContactUSActivity;
import com.dorrotix.mobile.settings.SettingsActivity;
import com.meiqia.meiqiasdk.activity.MQConversationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Issue 7, the "我的" tab in MainActivity: header, badges, shortcuts, function rows, session error. */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest {
	/**
	 * Account seeded on the test backend; ListsTest logs in with the same credentials.
	 */
	static final String DEMO_PHONE = "13800138000", DEMO_PWD = "123456";
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private View me;

	@Before
	public void setUp() {
		AppTestSupport.server();
	}

	private void startMain() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		// If several fragments are MeTabFragment instances, me ends as the view of the last one
		// found.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof MeTabFragment) {
				me = f.getView();
			}
		}
	}

	/**
	 * The logged-in header shows the account block and hides the login button as INVISIBLE rather
	 * than GONE; both conditions must hold.
	 */
	private boolean loggedInLook() {
		return me.findViewById(R.id.account_layout).getVisibility() == View.VISIBLE
				&& me.findViewById(R.id.login).getVisibility() == View.INVISIBLE;
	}

	/**
	 * A hidden bubble counts as "0"; otherwise the count is read by reflection from a private
	 * field named text on the bubble's class.
	 */
	private static String badge(View icon) {
		View bubble = icon.findViewById(R.id.unread_msg_number);
		if (bubble.getVisibility() != View.VISIBLE) {
			return "0";
		}
		try {
			java.lang.reflect.Field text = bubble.getClass().getDeclaredField("text");
			text.setAccessible(true);
			return (String) text.get(bubble);
		} catch (ReflectiveOperationException e) {
			// A missing or inaccessible field fails the test instead of returning a count.
			throw new AssertionError(e);
		}
	}

	/** Taps the view and returns the class name of the screen it opened. */
	private String opens(View v) {
		v.performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void headerShortcutsAndRowsFollowTheLogin() {
		startMain();
		assertEquals("我的", ((TextView) me.findViewById(R.id.tv_titlebar)).getText().toString());
		assertFalse(loggedInLook());
		// While logged out, both the avatar and the messages button lead to the login screen.
		assertEquals(LoginActivity.class.getName(), opens(me.findViewById(R.id.avatar)));
		assertEquals(LoginActivity.class.getName(), opens(me.findViewById(R.id.btn_messages)));

		MeScreens.login(DEMO_PHONE, DEMO_PWD);
		// The tab refreshes its header on resume, so pausing and resuming shows the login made on
		// the other screen.
		controller.pause().resume();
		assertTrue(waitFor(this::loggedInLook, WAIT));
		UserInfo user = UserInfo.getInstance();
		assertEquals("多多", ((TextView) me.findViewById(R.id.accout_name)).getText().toString());
		assertEquals(View.VISIBLE, me.findViewById(R.id.sex).getVisibility());
		assertEquals(user.redPaerAmount + "个", ((TextView) me.findViewById(R.id.red_paer_amount)).getText().toString());
		assertEquals(String.valueOf(user.orderNums.waitingForPayment), badge(me.findViewById(R.id.wait_pay)));

		int[] shortcuts = { R.id.wait_pay, R.id.wait_apply, R.id.pay_other, R.id.wait_delivery, R.id.customer_service,
				R.id.all_orders };
		// The status extra each shortcut passes, matched by index: the all-orders shortcut passes
		// -1, and the default of -2 in getIntExtra below catches a missing extra.
		int[] statuses = { 0, 1, 2, 4, 8, -1 };
		for (int i = 0; i < shortcuts.length; i++) {
			me.findViewById(shortcuts[i]).performClick();
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(OrderListActivity.class.getName(), next.getComponent().getClassName());
			assertEquals(statuses[i], next.getIntExtra("status", -2));
		}
		ListView rows = ((PullToRefreshListView) me.findViewById(R.id.content_list)).getRefreshableView();
		Class<?>[] screens = { MyCircleListActivity.class, FavListActivity.class, ContactUSActivity.class,
				SettingsActivity.class };
		for (int i = 0; i < screens.length; i++) {
			// The function rows are bound from the tab list's adapter in order: circle posts,
			// favourites, contact us, settings.
			assertEquals(screens[i].getName(), opens(rows.getAdapter().getView(i, null, rows)));
		}
		assertEquals(MQConversationActivity.class.getName(), opens(me.findViewById(R.id.cs_button)));
		assertEquals(MessagesListActivity.class.getName(), opens(me.findViewById(R.id.btn_messages)));
		assertEquals(PersonalInfoActivity.class.getName(), opens(me.findViewById(R.id.accout_name)));
	}

	@Test
	public void badgesShowTheOrderCounters() {
		UserInfo user = UserInfo.getInstance();
		// The tab is shown from this local state alone; with no nickname set, the phone number
		// becomes the account name.
		user.sessionId = "offline-session";
		user.sex = 0;
		user.phone = "13800000009";
		user.orderNums.waitingForPayment = 5;
		user.orderNums.waitingForAccept = 6;
		user.orderNums.waitingForFinal = 7;
		user.orderNums.waitingForReceipt = 8;
		user.orderNums.waitingForReview = 9;
		AppTestSupport.offline();
		startMain();
		assertTrue(loggedInLook());
		assertEquals("13800000009", ((TextView) me.findViewById(R.id.accout_name)).getText().toString());
		assertEquals("5", badge(me.findViewById(R.id.wait_pay)));
		assertEquals("6", badge(me.findViewById(R.id.wait_apply)));
		assertEquals("7", badge(me.findViewById(R.id.pay_other)));
		assertEquals("8", badge(me.findViewById(R.id.wait_delivery)));
		// The customer-service shortcut shows no count even though waitingForReview is 9.
		assertEquals("0", badge(me.findViewById(R.id.customer_service)));
	}

	@Test
	public void rejectedSessionLogsOutAndHeaderFollows() {
		MeScreens.login(DEMO_PHONE, DEMO_PWD);
		startMain();
		assertTrue(waitFor(this::loggedInLook, WAIT));
		// A session the server won't accept makes the refresh on resume fail, and the app then
		// logs out.
		UserInfo.getInstance().sessionId = "expired-session";
		controller.pause().resume();
		assertTrue(waitFor(() -> me.findViewById(R.id.login).getVisibility() == View.VISIBLE, WAIT));
		assertEquals(View.INVISIBLE, me.findViewById(R.id.account_layout).getVisibility());
		assertFalse(UserInfo.getInstance().isLogin());
		// The logout removes the saved session from the user_info preferences as well as from
		// memory.
		assertNull(main.getSharedPreferences("user_info", 0).getString("sessionId", null));
	}
}
