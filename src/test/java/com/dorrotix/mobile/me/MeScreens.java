package com.dorrotix.mobile.me;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.EditText;

import com.dorrotix.backend.BackendServer;
import com.dorrotix.mobile.AppTestSupport;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.UserInfo;
import com.dorrotix.mobile.pulltorefresh.PullToRefreshListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Steps the "me" tests share: typing, the last toast, logging in and registering through the screens. */
final class MeScreens {
	static final long WAIT = 10000;

	private MeScreens() {
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The rows the list's adapter holds (its own adapter, without header or footer). */
	static ListAdapter rows(Activity a, int id) {
		ListAdapter adapter = ((PullToRefreshListView) a.findViewById(id)).getRefreshableView().getAdapter();
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	/** A bound row view of position i, as the list would show it. */
	static View row(Activity a, int id, int i) {
		ListView list = ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
		return rows(a, id).getView(i, null, list);
	}

	static String toast() {
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	static void login(String phone, String pwd) {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		type(login, R.id.login_id, phone);
		type(login, R.id.login_pwd, pwd);
		login.findViewById(R.id.login).performClick();
		assertTrue(toast(), AppTestSupport.waitFor(login::isFinishing, WAIT));
	}

	/** Destroys the screen, which cancels its code countdown before the next test's main looper runs. */
	static void close(ActivityController<?> screen) {
		screen.pause().stop().destroy();
	}

	/** Registers phone/pwd with the code the server sent; leaves the new user logged in. */
	static void register(BackendServer server, String phone, String pwd) {
		ActivityController<RegisterActivity> screen = Robolectric.buildActivity(RegisterActivity.class).setup();
		RegisterActivity reg = screen.get();
		type(reg, R.id.register_id, phone);
		type(reg, R.id.register_pwd, pwd);
		reg.findViewById(R.id.send_verification_code).performClick();
		assertTrue(AppTestSupport.waitFor(() -> server.lastCode(phone, 1) != null
				&& !reg.findViewById(R.id.send_verification_code).isEnabled(), WAIT));
		type(reg, R.id.verification_code, server.lastCode(phone, 1));
		reg.findViewById(R.id.agree_btn).performClick();
		reg.findViewById(R.id.register).performClick();
		assertTrue(toast(), AppTestSupport.waitFor(() -> reg.isFinishing() && UserInfo.getInstance().phone != null, WAIT));
		close(screen);
	}
}
