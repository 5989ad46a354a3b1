/*
 * Drives the order list screen against the test backend and checks which orders each status tab
 * lists, what a row shows, and what its buttons do, both on screen and in the server's own order
 * list. Orders are set up with direct backend calls through Shop. The screen is then opened the
 * way the me tab opens it and read through its OrderListAdapter. act taps a row button, confirms
 * the dialog and waits for the toast, and server looks an order up by number to confirm the change
 * reached the backend. Tests that call demo() share the seeded demo orders; the rest work on a new
 * user from Shop.signIn.
 */
package com.dorrotix.mobile.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrotix.mobile.AppTestSupport;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.UserInfo;
import com.dorrotix.mobile.cart.GoodsListActivity;
import com.dorrotix.mobile.cart.PayDepositActivity;
import com.dorrotix.mobile.cart.Shop;
import com.dorrotix.mobile.me.adapter.OrderListAdapter;
import com.dorrotix.mobile.me.model.OrderListResponseModel.Order;
import com.dorrotix.mobile.pulltorefresh.PullToRefreshListView;
import com.dorrotix.mobile.pulltorefresh.library.PullToRefreshBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class OrderListTest {

	@Before
	public void setUp() {
		AppTestSupport.server();
	}

	/** Signs in the demo user, whose seeded orders cover every status. */
	private static void demo() throws Exception {
		// Logs in over the API and stores the returned session in UserInfo, where the screen and
		// Shop.session() both read it.
		UserInfo.getInstance().sessionId = Shop.call("auth/login.json", "mobile", "13800138000", "passwd",
				"e10adc3949ba59abbe56e057f20f883e").getJSONObject("body").getString("sessionId");
	}

	private static final String CHERRIES = "{\"goodsId\":13,\"goodsSize\":\"2.5kg\",\"goodsColor\":\"默认\",\"goodsNum\":1}";

	/** Orders the goods (JSON rows) for the signed-in user as the app does; address takes extra fields. */
	private static void createOrder(String goods, String address) throws Exception {
		// The address argument is spliced in just before the address object's closing brace, so it
		// must be empty or start with a comma.
		Shop.call("order/createOrder.json", "sessionId", Shop.session(), "order", "{\"goodsList\":[" + goods + "],"
				+ "\"address\":{\"address\":\"北京市东城区1号\",\"consigneeName\":\"王五\",\"consigneeMobile\":\"13600000000\""
				+ address + "},\"orderType\":1,\"payType\":1,\"redPaperId\":0}");
	}

	/** Opens the orders of a status the way the me tab does, once the server has answered. */
	private static OrderListActivity open(int status) throws Exception {
		Activity host = Shop.host();
		// The screen is started from a host activity and built from the resulting intent, so the
		// status and title extras arrive as they do in the app.
		OrderListActivity.startSelf(host, status, "订单");
		OrderListActivity a = Shop.next(host);
		// The screen is ready when the first load stops refreshing, not when rows exist, so a tab
		// with no orders can still be opened.
		assertTrue(Shop.waitFor(() -> !((PullToRefreshListView) a.findViewById(R.id.content)).isRefreshing()));
		return a;
	}

	private static OrderListAdapter adapter(Activity a) {
		// The wrapped adapter, so positions exclude header and footer rows.
		return (OrderListAdapter) MeScreens.rows(a, R.id.content);
	}

	private static List<Order> orders(Activity a) {
		List<Order> list = new ArrayList<>();
		for (int i = 0; i < adapter(a).getCount(); i++) {
			list.add((Order) adapter(a).getItem(i));
		}
		return list;
	}

	/** The bound row of the first order in the given status. */
	private static View row(Activity a, int status) {
		List<Order> list = orders(a);
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).orderCore.status == status) {
				return MeScreens.row(a, R.id.content, i);
			}
		}
		throw new AssertionError("no order in status " + status);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Taps a row's button (shown, as a user sees it), says yes in its dialog and waits for the toast. */
	private static void act(View row, int button, String toast) {
		// Walks from the button up to the row and requires every view on the way to be visible,
		// because performClick also fires on hidden views.
		for (View v = row.findViewById(button); v != row; v = (View) v.getParent()) {
			assertEquals(View.VISIBLE, v.getVisibility());
		}
		row.findViewById(button).performClick();
		// Every row action asks for confirmation first; the positive button sends the request.
		Shop.tapInDialog(R.id.alert_positive);
		// If the expected toast never comes, the failure message shows the latest toast instead.
		assertTrue(Shop.toast(), Shop.waitFor(() -> toast.equals(Shop.toast())));
	}

	private static Set<String> numbers(Activity a) {
		// A TreeSet makes the comparisons independent of list order.
		Set<String> nos = new TreeSet<>();
		orders(a).forEach(o -> nos.add(o.orderCore.no));
		return nos;
	}

	/** The order as the server now has it. */
	private static JSONObject server(String no) throws Exception {
		// Status -1 returns orders of every status; a single page of 100 is expected to hold all
		// the test's orders.
		JSONArray all = Shop.call("user/orderList.json", "sessionId", Shop.session(), "status", "-1", "pageIndex", "0",
				"pageSize", "100").getJSONObject("body").getJSONArray("orderList");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getJSONObject("orderCore").getString("no").equals(no)) {
				return all.getJSONObject(i);
			}
		}
		throw new AssertionError("no order " + no);
	}

	@Test
	public void ordersShowTheirStateAndTheRowButtonsPayCancelConfirmAndReturn() throws Exception {
		demo();
		OrderListActivity a = open(-1);
		// The first status-0 order is unpaid: its status text starts with the deposit-due label,
		// and its date line starts with the update prefix.
		View unpaid = row(a, 0);
		String no = text(unpaid, R.id.order_id);
		assertTrue(text(unpaid, R.id.status).startsWith("待付订金("));
		assertEquals("共1品 1件", text(unpaid, R.id.goods_num_tips));
		assertTrue(text(unpaid, R.id.address_info).startsWith("收件人：\n张多多"));
		assertTrue(text(unpaid, R.id.date).startsWith("更新："));

		unpaid.findViewById(R.id.multi_goods_layout).performClick();
		assertEquals(GoodsListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		unpaid.findViewById(R.id.pay_btn).performClick();
		Intent pay = shadowOf(a).getNextStartedActivity();
		assertEquals(PayDepositActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals(no, pay.getStringExtra("order_id"));

		act(unpaid, R.id.cancel_btn, "已取消");
		// Cancelling moves the order to status 8 on the server, and the list then shows it with
		// the cancelled label.
		assertEquals(8, server(no).getJSONObject("orderCore").getInt("status"));
		assertEquals("订单已取消", text(row(a, 8), R.id.status));

		// On a status-5 row the pay button reads as confirm receipt; confirming moves the order to
		// 6, and it no longer appears in the list.
		View sent = row(a, 5);
		String sentNo = text(sent, R.id.order_id);
		assertEquals("确认收货", text(sent, R.id.pay_btn));
		act(sent, R.id.pay_btn, "已确认收货");
		assertEquals(6, server(sentNo).getJSONObject("orderCore").getInt("status"));
		assertFalse(numbers(a).contains(sentNo));

		// On a status-7 row the cancel button reads as return request; the request is recorded in
		// the order's orderAction, and the order leaves the list.
		View done = row(a, 7);
		String doneNo = text(done, R.id.order_id);
		assertEquals("申请退货", text(done, R.id.cancel_btn));
		act(done, R.id.cancel_btn, "申请成功，等待处理");
		assertFalse(server(doneNo).optString("orderAction").isEmpty());
		assertFalse(numbers(a).contains(doneNo));
	}

	@Test
	public void eachStatusTabListsItsGroupOfOrders() throws Exception {
		demo();
		List<Order> all = orders(open(-1));
		// Each group is a tab status followed by the order statuses that tab lists: tab 0 lists 0
		// and 3, tab 4 lists 4 and 5, and tab 8 lists 8 and 10.
		int[][] groups = { { 0, 0, 3 }, { 1, 1 }, { 2, 2 }, { 4, 4, 5 }, { 8, 8, 10 } };
		for (int[] g : groups) {
			Set<String> expected = new TreeSet<>();
			for (Order o : all) {
				for (int i = 1; i < g.length; i++) {
					// Because && binds tighter than ||, the orderAction clause applies only to tab
					// 8, where any order with a non-empty orderAction is expected whatever its
					// status.
					if (o.orderCore.status == g[i] || g[0] == 8 && o.orderAction != null && !o.orderAction.isEmpty()) {
						expected.add(o.orderCore.no);
					}
				}
			}
			// A new screen is opened for each tab, and its order numbers must match the expected
			// set exactly.
			assertEquals("tab " + g[0], expected, numbers(open(g[0])));
		}
	}

	@Test
	public void aCancelTheServerRefusesLeavesTheOrderAsItWas() throws Exception {
		Shop.signIn();
		// A new user with exactly one unpaid order.
		Shop.call("order/createOrder.json", "sessionId", Shop.session(), "order",
				"{\"goodsList\":[{\"goodsId\":13,\"goodsSize\":\"2.5kg\",\"goodsColor\":\"默认\",\"goodsNum\":1}],"
						+ "\"address\":{\"address\":\"北京市东城区1号\",\"consigneeName\":\"王五\",\"consigneeMobile\":\"13600000000\"},"
						+ "\"orderType\":1,\"payType\":1,\"redPaperId\":0}");
		OrderListActivity a = open(0);
		View row = MeScreens.row(a, R.id.content, 0);
		// meanwhile cancelled elsewhere: a cancelled order can't be cancelled again
		Shop.call("order/cancelOrder.json", "sessionId", Shop.session(), "orderNumber", text(row, R.id.order_id));
		// The screen still asks to cancel; the server refuses, and its refusal text becomes the
		// toast.
		act(row, R.id.cancel_btn, "该订单当前状态不能取消");
		// The refusal leaves the list as it was loaded: one order, still in status 0.
		assertEquals(1, orders(a).size());
		assertEquals(0, orders(a).get(0).orderCore.status);
	}

	@Test
	public void aReusedRowOfAFullPaymentOrderSaysPayInFull() throws Exception {
		demo();
		OrderListActivity a = open(-1);
		// A status-2 row's pay button reads as final payment; rebinding that same view for a
		// status-3 order must reset both the status text and the button label.
		View v = row(a, 2);
		assertEquals("付尾款", text(v, R.id.pay_btn));
		List<Order> list = orders(a);
		int full = 0;
		// Finds the first status-3 order; the demo data is expected to contain one.
		while (list.get(full).orderCore.status != 3) {
			full++;
		}
		v = adapter(a).getView(full, v, Shop.list((PullToRefreshListView) a.findViewById(R.id.content)));
		assertTrue(text(v, R.id.status).startsWith("待付全款("));
		assertEquals("付全款", text(v, R.id.pay_btn));
	}

	@Test
	public void anOrderWhoseAddressHasCoordinatesIsListed() throws Exception {
		Shop.signIn();
		// Extra latitude and longitude fields in the address must not stop the order from being
		// listed.
		createOrder(CHERRIES, ",\"latitude\":\"39.9087\",\"longitude\":\"116.3975\"");
		assertEquals(1, orders(open(-1)).size());
	}

	@Test
	public void whenATabsLastOrderIsCancelledTheReloadedListStillLoadsItsNextPage() throws Exception {
		Shop.signIn();
		createOrder(CHERRIES, "");
		OrderListActivity a = open(0);
		PullToRefreshListView ptr = (PullToRefreshListView) a.findViewById(R.id.content);
		assertEquals(PullToRefreshBase.Mode.DISABLED, ptr.getMode());
		// meanwhile more than a page of orders made elsewhere
		for (int i = 0; i < 21; i++) {
			// Together with the first order this makes 22 unpaid orders on the server.
			createOrder(CHERRIES, "");
		}
		// Cancelling the only loaded order reloads the tab, and the reload shows 20 of the 21
		// orders still unpaid; pulling with false is expected to bring in the 21st, proving that
		// paging still works after the reload.
		act(MeScreens.row(a, R.id.content, 0), R.id.cancel_btn, "已取消");
		assertTrue(Shop.waitFor(() -> orders(a).size() == 20));
		Shop.pull(ptr, false);
		assertTrue(Shop.waitFor(() -> orders(a).size() == 21));
	}

	@Test
	public void aReusedRowShowsNoPictureOfTheOrderItShowedBefore() throws Exception {
		Shop.signIn();
		createOrder(CHERRIES + ",{\"goodsId\":14,\"goodsSize\":\"500g\",\"goodsColor\":\"默认\",\"goodsNum\":1}", "");
		createOrder(CHERRIES, "");
		OrderListActivity a = open(-1);
		// The order of the two orders in the list isn't fixed, so the index of the two-goods order
		// is looked up.
		int two = orders(a).get(0).orderGoodsList.size() == 2 ? 0 : 1;
		View v = MeScreens.row(a, R.id.content, two);
		assertNotNull(((ImageView) v.findViewById(R.id.goods_img2)).getDrawable());
		// Rebinds the two-goods row's view for the one-goods order, whose second picture must then
		// be cleared.
		v = adapter(a).getView(1 - two, v, Shop.list((PullToRefreshListView) a.findViewById(R.id.content)));
		assertNull(((ImageView) v.findViewById(R.id.goods_img2)).getDrawable());
	}
}
