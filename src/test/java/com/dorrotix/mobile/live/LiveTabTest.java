/*
 * End-to-end test of the live tab against the test backend. It registers a fresh random phone
 * number through the server's HTTP API, opens MainActivity and waits for the list and the banner
 * title. It then logs in through the login screen that a favourite tap opens while logged out.
 * Next it favourites the first row twice, expecting success and then the already-favourited
 * message, and comments through a dialog. After each of these it checks that the count shown on
 * the row has risen by one. Finally it checks that buying opens order confirmation.
 */
package com.dorrotix.mobile.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrotix.mobile.AppTestSupport;
import com.dorrotix.mobile.MainActivity;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.cart.OrderConfirmActivity;
import com.dorrotix.mobile.cart.Shop;
import com.dorrotix.mobile.me.LoginActivity;
import com.dorrotix.mobile.pulltorefresh.PullToRefreshListView;
import com.dorrotix.mobile.pulltorefresh.library.PullToRefreshBase.Mode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class LiveTabTest {

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listThenFavouriteAndCommentAfterLoginAndBuy() throws Exception {
		AppTestSupport.server();
		// a new account, made on the server; the app logs in with it through its login screen
		String phone = "137" + (10000000 + new Random().nextInt(89999999));
		// Requests a verification code of type 1 for the new phone, then registers with the code
		// the server recorded for that phone and type.
		Shop.call("auth/requestVerificationCode.json", "areaCode", "+86", "mobile", phone, "verificationType", "1");
		Shop.call("auth/register.json", "areaCode", "+86", "mobile", phone, "validateCode",
				AppTestSupport.server().lastCode(phone, 1), "passwd", "e14fcd72fc01736928c70c08a0328de5");

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View live = null;
		// The view of the last LiveTabFragment found is kept.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			live = f instanceof LiveTabFragment ? f.getView() : live;
		}
		PullToRefreshListView ptr = live.findViewById(R.id.content);
		ListView list = ptr.getRefreshableView();
		TextView banner = live.findViewById(R.id.title);
		// Waits until the adapter holds more than the header views plus one, and until the banner
		// title has been filled in.
		assertTrue(Shop.waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + 1
				&& "鲜到家".equals(banner.getText().toString())));
		// fewer rows than a page: the list does not page further
		assertEquals(Mode.PULL_FROM_START, ptr.getMode());

		View row = Shop.row(list, 0);
		row.findViewById(R.id.fav_icon).performClick();
		// Favouriting while logged out opens the login screen, which Shop.next returns so the test
		// can fill it in.
		LoginActivity login = Shop.next(main);
		((EditText) login.findViewById(R.id.login_id)).setText(phone);
		((EditText) login.findViewById(R.id.login_pwd)).setText("123456");
		login.findViewById(R.id.login).performClick();
		assertTrue(Shop.waitFor(login::isFinishing));

		// The count is read from the row view captured before login, while the later value comes
		// from a fresh Shop.row lookup, so a rebound or rebuilt row is still checked.
		int favs = Integer.parseInt(text(row, R.id.fav_num));
		row.findViewById(R.id.fav_icon).performClick();
		assertTrue(Shop.waitFor(() -> "收藏成功".equals(Shop.toast())));
		assertEquals(String.valueOf(favs + 1), text(Shop.row(list, 0), R.id.fav_num));
		// Favouriting the same goods again gives the already-favourited toast instead of a second
		// success.
		row.findViewById(R.id.fav_icon).performClick();
		assertTrue(Shop.waitFor(() -> "您已收藏该商品".equals(Shop.toast())));

		int comments = Integer.parseInt(text(row, R.id.comment_num));
		row.findViewById(R.id.comment_icon).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.coment)).setText("很新鲜");
		// Confirms the comment dialog after typing the text into its comment field.
		Shop.tapInDialog(R.id.ok);
		assertTrue(Shop.waitFor(() -> "已评论".equals(Shop.toast())));
		assertEquals(String.valueOf(comments + 1), text(Shop.row(list, 0), R.id.comment_num));

		// Now that the user is logged in, buy opens OrderConfirmActivity directly instead of the
		// login screen.
		row.findViewById(R.id.buy).performClick();
		assertEquals(OrderConfirmActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
