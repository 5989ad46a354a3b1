/*
 * Drives the promotion screen against the backend that AppTestSupport.server() provides. open()
 * has a Shop host activity launch PromotionActivity with an id, a title and a banner URL, then
 * keeps the started activity and the ListView inside its pull-to-refresh content. Loading is
 * asynchronous, so tests poll with Shop.waitFor until row counts or visibilities change. Each id
 * gets its own answer from the backend: a paged list, a refusal, or short lists whose rows can be
 * favourited, commented on and bought.
 */
package com.dorrotix.mobile.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrotix.mobile.AppTestSupport;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.cart.OrderConfirmActivity;
import com.dorrotix.mobile.cart.Shop;
import com.dorrotix.mobile.pulltorefresh.PullToRefreshListView;
import com.dorrotix.mobile.pulltorefresh.library.PullToRefreshBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PromotionActivityTest {

	private PromotionActivity mPromotion;
	private ListView mList;

	@Before
	public void setUp() throws Exception {
		// Called before each test so the screen's requests have a backend to answer them; the
		// returned server is not used here.
		AppTestSupport.server();
	}

	private void open(long activityId, String name) throws Exception {
		Activity host = Shop.host();
		PromotionActivity.startSelf(host, activityId, name, AppTestSupport.server().baseUrl() + "/files/banner.png");
		// Shop.next picks up the activity the host has just started, so startSelf must run first.
		mPromotion = Shop.next(host);
		// R.id.content is the pull-to-refresh wrapper; Shop.list gives the ListView inside it,
		// which holds the adapter and the header and footer views.
		mList = Shop.list(mPromotion.findViewById(R.id.content));
	}

	private int rows() {
		// The adapter count includes header and footer views, so both are subtracted to leave
		// goods rows only; for example 22 items with one header and one footer leave 20 rows.
		return mList.getAdapter().getCount() - mList.getHeaderViewsCount() - mList.getFooterViewsCount();
	}

	@Test
	public void itPagesThroughAllItsGoodsAndPullingDownReloads() throws Exception {
		open(103, "全场精选");
		assertEquals("全场精选", ((TextView) mPromotion.findViewById(R.id.tv_title)).getText().toString());
		// The first page holds 20 goods, and the content view only counts as loaded once it is
		// also visible.
		assertTrue(Shop.waitFor(() -> rows() == 20 && mPromotion.findViewById(R.id.content).getVisibility() == View.VISIBLE));
		PullToRefreshListView ptr = mPromotion.findViewById(R.id.content);
		// This pull loads the next page: 22 rows means two more goods arrived, and with that the
		// mode narrows to PULL_FROM_START, so no further page is offered.
		Shop.pull(ptr, true);
		assertTrue(Shop.waitFor(() -> rows() == 22));
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, ptr.getMode());
		// The opposite pull reloads from the start, leaving the first 20 rows and both pull
		// directions available again.
		Shop.pull(ptr, false);
		assertTrue(Shop.waitFor(() -> rows() == 20 && ptr.getMode() == PullToRefreshBase.Mode.BOTH));
	}

	@Test
	public void aRefusedAnswerShowsTheErrorLayout() throws Exception {
		// The backend refuses id 999, so the error layout must appear and the loading layout must
		// be gone.
		open(999, "已结束的活动");
		assertTrue(Shop.waitFor(() -> mPromotion.findViewById(R.id.error_layout).getVisibility() == View.VISIBLE));
		assertEquals(View.GONE, mPromotion.findViewById(R.id.detail_loading_layout).getVisibility());
	}

	@Test
	public void rowsFavouriteCommentAndBuy() throws Exception {
		// Favouriting and commenting need a session, so the sign-in comes before the screen opens.
		Shop.signIn();
		open(102, "鲜到家");
		assertTrue(Shop.waitFor(() -> rows() == 6));
		View row = Shop.row(mList, 0);
		// The count is read before the click so the value shown after the toast can be checked as
		// exactly one more.
		int favs = Integer.parseInt(((TextView) row.findViewById(R.id.fav_num)).getText().toString());
		row.findViewById(R.id.fav_icon).performClick();
		assertTrue(Shop.waitFor(() -> "收藏成功".equals(Shop.toast())));
		assertEquals(String.valueOf(favs + 1), ((TextView) Shop.row(mList, 0).findViewById(R.id.fav_num)).getText().toString());

		int comments = Integer.parseInt(((TextView) row.findViewById(R.id.comment_num)).getText().toString());
		// The comment icon opens a dialog; its text field is filled before OK sends the comment.
		row.findViewById(R.id.comment_icon).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.coment)).setText("新鲜");
		Shop.tapInDialog(R.id.ok);
		assertTrue(Shop.waitFor(() -> "已评论".equals(Shop.toast())));
		assertEquals(String.valueOf(comments + 1),
				((TextView) Shop.row(mList, 0).findViewById(R.id.comment_num)).getText().toString());

		// Goods in this promotion go straight to order confirmation; the intent is only recorded,
		// not run.
		row.findViewById(R.id.buy).performClick();
		assertEquals(OrderConfirmActivity.class.getName(),
				shadowOf(mPromotion).getNextStartedActivity().getComponent().getClassName());

		// Opening a second promotion replaces mPromotion and mList, so the rows below belong to
		// the new list.
		open(101, "秋冬焕新季");
		assertTrue(Shop.waitFor(() -> rows() == 4));
		Shop.row(mList, 0).findViewById(R.id.buy).performClick(); // goods 5, a common goods: to the cart
		assertTrue(Shop.waitFor(() -> "已加入购物车".equals(Shop.toast())));
	}
}
