/*
 * Checks that a user saved to preferences comes back through initialization after a logout that
 * only clears memory, and is gone after a logout given a context. It also checks that a session
 * the server rejects ends in a failed fetch, exactly one SessionErrorEvent on EventBus and a
 * logout that survives reloading.
 */
package com.dorrotix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorrotix.mobile.event.SessionErrorEvent;
import com.dorrotix.mobile.me.FetchUserInfoListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	@Test
	public void userSurvivesSaveAndInitializationUntilLogout() {
		UserInfo user = UserInfo.getInstance();
		user.sessionId = "s1";
		user.id = "7";
		user.nick = "小明";
		user.phone = "13800138000";
		user.sex = 1;
		user.redPaerAmount = 3;
		user.orderNums.waitingForPayment = 2;
		// Saving here is what the later initialization reads back.
		user.save(mContext);

		user.logout(null); // forgets it in memory only
		assertFalse(user.isLogin());
		UserInfo.initialization(mContext);

		assertTrue(user.isLogin());
		assertEquals("7", user.id);
		assertEquals("小明", user.nick);
		assertEquals(1, user.sex);
		assertEquals(3, user.redPaerAmount);
		assertEquals(2, user.orderNums.waitingForPayment);

		// Given a context, logout also clears the saved copy, so reloading finds no user.
		user.logout(mContext);
		UserInfo.initialization(mContext);
		assertFalse(user.isLogin());
		assertNull(user.nick);
		// orderNums stays a live object after logout, so callers can read it without a null check.
		assertNotNull(user.orderNums);
	}

	public static class SessionErrors {
		int count;

		@Subscribe
		public void onEvent(SessionErrorEvent event) {
			count++;
		}
	}

	@Test
	public void rejectedSessionLogsOutAndIsAnnounced() {
		AppTestSupport.server();
		UserInfo user = UserInfo.getInstance();
		// A session id the server does not know, saved so that initialization would restore it if
		// logout left it on disk.
		user.sessionId = "no-such-session";
		user.save(mContext);
		SessionErrors errors = new SessionErrors();
		EventBus.getDefault().register(errors);
		// A one-element array, because the anonymous listener can only write into an effectively
		// final variable.
		final boolean[] failed = {false};

		user.fetchUserInfoFromServer(new FetchUserInfoListener() {
			@Override
			public void onFetchSuccess() {
			}

			@Override
			public void onFetchFail() {
				failed[0] = true;
			}
		});

		// Waits until onFetchFail has run, giving up after 10 s; the listener is unregistered
		// before the count is read.
		assertTrue(AppTestSupport.waitFor(() -> failed[0], 10000));
		EventBus.getDefault().unregister(errors);
		assertEquals(1, errors.count);
		assertFalse(user.isLogin());
		// Reloading must not restore the rejected session, so the logout also cleared the saved
		// state.
		UserInfo.initialization(mContext);
		assertFalse(user.isLogin());
	}
}
