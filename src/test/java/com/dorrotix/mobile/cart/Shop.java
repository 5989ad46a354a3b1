package com.dorrotix.mobile.cart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.dorrotix.mobile.AppTestSupport;
import com.dorrotix.mobile.UserInfo;
import com.dorrotix.mobile.pulltorefresh.PullToRefreshListView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** Test help for the shop screens: a fresh signed-in user, server calls, screens, rows and pulls. */
public final class Shop {

	private Shop() {
	}

	/** Posts form fields (name, value, ...) to the replacement server and returns its answer. */
	public static JSONObject call(String path, String... kv) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(AppTestSupport.server().baseUrl() + "/" + path)
				.openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.toString().getBytes("UTF-8"));
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0;) {
				buf.write(b, 0, n);
			}
		}
		return new JSONObject(buf.toString("UTF-8"));
	}

	/** Registers a new user on the server and signs the app in as that user; returns the sessionId. */
	public static String signIn() throws Exception {
		String mobile = "139" + (10000000 + new Random().nextInt(89999999));
		call("auth/requestVerificationCode.json", "areaCode", "+86", "mobile", mobile, "verificationType", "1");
		String code = AppTestSupport.server().lastCode(mobile, 1);
		JSONObject reg = call("auth/register.json", "areaCode", "+86", "mobile", mobile, "validateCode", code,
				"passwd", "e10adc3949ba59abbe56e057f20f883e");
		UserInfo user = UserInfo.getInstance();
		user.sessionId = reg.getJSONObject("body").getString("sessionId");
		user.id = call("user/detail.json", "sessionId", user.sessionId).getJSONObject("body")
				.getJSONObject("detail").getString("userId");
		freshCartManager();
		return user.sessionId;
	}

	/** As in a newly started app: the cart count is asked for when CartManager is first made. */
	public static void freshCartManager() throws Exception {
		java.lang.reflect.Field f = CartManager.class.getDeclaredField("sInstance");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** The first catalogue goods (as the search answers it) that matches. */
	public static JSONObject goods(java.util.function.Predicate<JSONObject> match) throws Exception {
		org.json.JSONArray all = call("goods/queryGoodsDetailListByPage.json", "keyWord", "", "pageIndex", "0",
				"pageSize", "1000").getJSONObject("body").getJSONArray("list");
		for (int i = 0; i < all.length(); i++) {
			if (match.test(all.getJSONObject(i))) {
				return all.getJSONObject(i);
			}
		}
		throw new AssertionError("no such goods in the catalogue");
	}

	public static String session() {
		return UserInfo.getInstance().sessionId;
	}

	public static boolean waitFor(BooleanSupplier condition) {
		return AppTestSupport.waitFor(condition, 10000);
	}

	/** A screen the app asked for with startActivity, created the way Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) throws Exception {
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Opens the screen that from has just started. */
	public static <T extends Activity> T next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			throw new AssertionError("no screen started");
		}
		return open(intent);
	}

	public static Activity host() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Row view of a list item (header rows counted), made by the list's own adapter. */
	public static View row(ListView list, int position) {
		return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
	}

	public static ListView list(PullToRefreshListView ptr) {
		return ptr.getRefreshableView();
	}

	/** A user's pull: down from the top (up = false) or up at the end of the list (up = true). */
	public static void pull(PullToRefreshListView ptr, boolean up) {
		ListView lv = ptr.getRefreshableView();
		lv.setSelection(up ? lv.getCount() - 1 : 0);
		lv.measure(View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(lv.getHeight(), View.MeasureSpec.EXACTLY));
		lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom());
		long t = SystemClock.uptimeMillis();
		float y0 = 600, y1 = up ? -2000 : 3200;
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y0, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, (y0 + y1) / 2, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, y1, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, y1, 0));
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Taps a view of the latest dialog shown. */
	public static void tapInDialog(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}
}
