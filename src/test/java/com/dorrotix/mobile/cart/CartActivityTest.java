/*
 * Tests CartActivity against the test server after signing in, with cart rows added through server
 * calls before the screen opens. One test follows the total and the checkout button as rows are
 * checked and quantities change. The other deletes rows one by one until the empty tip shows.
 */
package com.dorrotix.mobile.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrotix.mobile.AppTestSupport;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.utils.StringsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CartActivityTest {

	private CartActivity mCart;
	private ListView mList;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.server();
		Shop.signIn();
	}

	/** Goods 1 (599.00) twice, then goods 4 (79.00) once: the list shows the newest row first. */
	private void openCartWithTwoRows() throws Exception {
		Shop.call("goods/addShoppingCart.json", "sessionId", Shop.session(), "goodsId", "1", "goodsNum", "2",
				"goodsSize", "M", "goodsColor", "棕色");
		Shop.call("goods/addShoppingCart.json", "sessionId", Shop.session(), "goodsId", "4", "goodsNum", "1",
				"goodsSize", "L", "goodsColor", "白色");
		Activity host = Shop.host();
		CartActivity.startSelf(host);
		mCart = Shop.next(host);
		mList = Shop.list(mCart.findViewById(R.id.content));
		assertTrue(Shop.waitFor(() -> mList.getAdapter().getCount() - mList.getFooterViewsCount() == 2));
	}

	/** The bottom bar's views (rows use the same ids). */
	private View bar(int id) {
		return ((View) mCart.findViewById(R.id.buy).getParent()).findViewById(id);
	}

	private String total() {
		return ((TextView) bar(R.id.price)).getText().toString();
	}

	@Test
	public void totalFollowsCheckedRowsQuantityStaysInBoundsAndCheckoutTakesCheckedRows() throws Exception {
		openCartWithTwoRows();
		// Both rows start checked, so the total is 2 × 59900 + 7900 = 127700 fen. The buy button
		// counts pieces, 2 + 1 = 3, not rows.
		assertEquals(StringsUtils.get2DecimalsWithFen(2 * 59900 + 7900), total());
		assertEquals("去结算(3)", ((TextView) mCart.findViewById(R.id.buy)).getText().toString());
		assertEquals("颜色:白色  尺寸:L", ((TextView) Shop.row(mList, 0).findViewById(R.id.sizeColor)).getText().toString());

		// Unchecking goods 4 takes its 7900 fen off, and with one row unchecked the select-all box
		// clears.
		Shop.row(mList, 0).findViewById(R.id.check_box).performClick();
		assertEquals(StringsUtils.get2DecimalsWithFen(2 * 59900), total());
		CheckBox all = (CheckBox) bar(R.id.check_box);
		assertEquals(false, all.isChecked());

		Shop.row(mList, 1).findViewById(R.id.plus_icon).performClick();
		// The new quantity is also seen on the server below, and the test waits for the total to
		// become 3 × 59900 = 179700.
		assertTrue(Shop.waitFor(() -> total().equals(StringsUtils.get2DecimalsWithFen(3 * 59900))));
		Shop.row(mList, 0).findViewById(R.id.reduce_icon).performClick();
		// The condition is never true, so this only lets time pass for any reply to the minus tap
		// on goods 4, whose quantity is 1.
		AppTestSupport.waitFor(() -> false, 300);
		assertEquals("1", ((TextView) Shop.row(mList, 0).findViewById(R.id.num)).getText().toString());
		// The server lists the rows in the same order, so index 1 is goods 1 with its new quantity
		// 3, and the minus left goods 4 at its lowest quantity, 1.
		assertEquals(3, Shop.call("user/shoppingCartList.json", "sessionId", Shop.session(), "pageIndex", "0",
				"pageSize", "20").getJSONObject("body").getJSONArray("shoppingCartList").getJSONObject(1).getInt("goodsNum"));

		all.performClick(); // all checked
		all.performClick(); // none checked
		assertEquals(StringsUtils.get2DecimalsWithFen(0), total());
		mCart.findViewById(R.id.buy).performClick();
		assertEquals("请选择要结算的商品", Shop.toast());

		Shop.row(mList, 1).findViewById(R.id.check_box).performClick();
		mCart.findViewById(R.id.buy).performClick();
		ShadowActivity.IntentForResult started = shadowOf(mCart).getNextStartedActivityForResult();
		assertEquals(OrderConfirmActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(OrderConfirmActivity.REQ_CHOOSE_ADDRESS, started.requestCode);
		// The checked rows reach OrderConfirmActivity through its static goods list, which holds
		// only goods 1.
		assertEquals(1, OrderConfirmActivity.getGoodsList().size());
		assertEquals(1, OrderConfirmActivity.getGoodsList().get(0).goodsId);
	}

	@Test
	public void deletingRowsUpdatesTheBadgeAndEndsWithTheEmptyTip() throws Exception {
		openCartWithTwoRows();
		for (int left = 1; left >= 0; left--) {
			Shop.row(mList, 0).findViewById(R.id.del_icon).performClick();
			Shop.tapInDialog(R.id.alert_positive);
			// The loop variable changes, so its value is copied into a final local that the lambda
			// may capture.
			final int count = left;
			// Both the badge count kept by CartManager and the list must drop to the rows left, 1
			// after the first pass and 0 after the second.
			assertTrue(Shop.waitFor(() -> CartManager.getInstance(mCart).getCartNum() == count
					&& mList.getAdapter().getCount() - mList.getFooterViewsCount() == count));
			assertEquals("已删除", Shop.toast());
		}
		assertEquals(View.VISIBLE, mCart.findViewById(R.id.tips).getVisibility());
		assertEquals(0, Shop.call("goods/getShoppingCartCount.json", "sessionId", Shop.session())
				.getJSONObject("body").getInt("totalCount"));
	}
}
