/*
 * Walks OrderConfirmActivity against the test server along its two ways in: the cart's checkout
 * and a goods page's buy button. Screens started for a result are opened from their recorded
 * intents, and their answers are handed back with receiveResult, so each screen is driven without
 * a real activity stack. loaded waits for the content layout to show before anything is read.
 * Amounts on screen are checked against fen values formatted by StringsUtils, and the created
 * order is read back from the server.
 */
package com.dorrotix.mobile.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrotix.mobile.AppTestSupport;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.UserInfo;
import com.dorrotix.mobile.goods.details.GoodsDetailsActivity;
import com.dorrotix.mobile.me.MyAddrListActivity;
import com.dorrotix.mobile.me.model.MyAddrListResponseModel;
import com.dorrotix.mobile.utils.StringsUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class OrderConfirmActivityTest {

	@Before
	public void setUp() {
		AppTestSupport.server();
	}

	private static OrderConfirmActivity loaded(OrderConfirmActivity a) {
		assertTrue(Shop.waitFor(() -> a.findViewById(R.id.content_layout).getVisibility() == View.VISIBLE));
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void fromTheCartItAsksForAnAddressThenTheServerPricesTheOrderAndPaymentOpens() throws Exception {
		Shop.signIn();
		Shop.call("goods/addShoppingCart.json", "sessionId", Shop.session(), "goodsId", "1", "goodsNum", "2",
				"goodsSize", "M", "goodsColor", "棕色");
		Activity host = Shop.host();
		CartActivity.startSelf(host);
		CartActivity cart = Shop.next(host);
		ListView list = Shop.list(cart.findViewById(R.id.content));
		assertTrue(Shop.waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 1));
		cart.findViewById(R.id.buy).performClick();
		ShadowActivity.IntentForResult fromCart = shadowOf(cart).getNextStartedActivityForResult();
		assertEquals(fromCart.intent, shadowOf(cart).getNextStartedActivity()); // off the plain list too
		OrderConfirmActivity confirm = loaded(Shop.open(fromCart.intent));

		// Without an address the empty-address panel shows and the procedure panel is hidden, and
		// paying is refused with a toast.
		assertEquals(View.VISIBLE, confirm.findViewById(R.id.no_address_layout).getVisibility());
		assertEquals(View.GONE, confirm.findViewById(R.id.order_procedure).getVisibility());
		confirm.findViewById(R.id.confirm_pay).performClick();
		assertEquals("请填写收货地址", Shop.toast());

		// the address screen is another screen: it answers with the address the user added there
		confirm.findViewById(R.id.address_item).performClick();
		ShadowActivity.IntentForResult toAddr = shadowOf(confirm).getNextStartedActivityForResult();
		assertEquals(MyAddrListActivity.class.getName(), toAddr.intent.getComponent().getClassName());
		assertEquals(toAddr.intent, shadowOf(confirm).getNextStartedActivity()); // off the plain list too
		Shop.call("user/addUserAddress.json", "sessionId", Shop.session(), "realName", "李四", "userMobile",
				"13700000000", "address", "上海市浦东新区世纪大道100号", "postCode", "200120", "status", "1");
		// The address is added on the server and read back through the model, so the result
		// carries an address in the form the model parses.
		MyAddrListResponseModel.Address addr = new MyAddrListResponseModel(Shop.call("user/getUserAddressList.json",
				"sessionId", Shop.session())).body.addressList.get(0);
		// A RESULT_OK answer with an "address" extra fills the address panel and shows the price
		// of two pieces, 119800 fen.
		shadowOf(confirm).receiveResult(toAddr.intent, Activity.RESULT_OK, new Intent().putExtra("address", addr));
		assertEquals("李四", text(confirm, R.id.default_addr_name));
		assertEquals(StringsUtils.get2DecimalsWithFen(2 * 59900), text(confirm, R.id.pay_price));

		confirm.findViewById(R.id.plus_icon).performClick();
		// The plus is priced on the screen itself: 3 × 59900 = 179700 fen shows without waiting.
		assertEquals(StringsUtils.get2DecimalsWithFen(3 * 59900), text(confirm, R.id.pay_price));
		confirm.findViewById(R.id.confirm_pay).performClick();
		// Paying takes a reply first, so the test waits until the next screen has been started.
		assertTrue(Shop.waitFor(() -> shadowOf(confirm).peekNextStartedActivity() != null));
		Intent pay = shadowOf(confirm).getNextStartedActivity();
		assertEquals(PayDepositActivity.class.getName(), pay.getComponent().getClassName());
		assertTrue(confirm.isFinishing());

		JSONObject order = Shop.call("user/orderList.json", "sessionId", Shop.session(), "status", "-1",
				"pageIndex", "0", "pageSize", "20").getJSONObject("body").getJSONArray("orderList").getJSONObject(0);
		JSONObject core = order.getJSONObject("orderCore");
		// The payment screen gets the order's number, and the server holds 179700 fen and quantity
		// 3, so the change made on this screen reached the order.
		assertEquals(core.getString("no"), pay.getStringExtra("order_id"));
		assertEquals(3 * 59900, core.getLong("totalNeedPrice"));
		assertEquals(3, core.getInt("status"));
		JSONObject line = order.getJSONArray("orderGoodsList").getJSONObject(0);
		assertEquals("M", line.getString("goodsSize"));
		assertEquals(3, line.getInt("goodsNum"));

		// the cart reloads: the ordered row has left it
		shadowOf(cart).receiveResult(fromCart.intent, Activity.RESULT_OK, null);
		assertTrue(Shop.waitFor(() -> cart.findViewById(R.id.tips).getVisibility() == View.VISIBLE));
	}

	@Test
	public void theDefaultAddressShowsAndARedPaperIsTakenOffThePayableAmount() throws Exception {
		// Signs in as an account the test server knows, one with a default address, and puts its
		// session straight into UserInfo.
		JSONObject login = Shop.call("auth/login.json", "mobile", "13800138000", "passwd",
				"e10adc3949ba59abbe56e057f20f883e");
		UserInfo.getInstance().sessionId = login.getJSONObject("body").getString("sessionId");
		Shop.freshCartManager();
		Activity host = Shop.host();
		GoodsDetailsActivity.startSelfById(host, 13);
		GoodsDetailsActivity details = Shop.next(host);
		assertTrue(Shop.waitFor(() -> details.findViewById(R.id.content).getVisibility() == View.VISIBLE));
		details.findViewById(R.id.buy).performClick();
		// The goods page starts this screen itself, so it is taken from the goods page's started
		// list rather than the host's.
		OrderConfirmActivity confirm = loaded(Shop.next(details));
		assertEquals("张多多", text(confirm, R.id.default_addr_name));
		assertEquals(View.VISIBLE, confirm.findViewById(R.id.default_tag).getVisibility());
		assertEquals("未使用", text(confirm, R.id.redpaper_amount));
		// No red paper is used yet, so the payable amount is goods 13's full 5000 fen.
		assertEquals(StringsUtils.get2DecimalsWithFen(5000), text(confirm, R.id.pay_price));
		confirm.findViewById(R.id.ali_pay_layout).performClick(); // Alipay is already chosen: it stays chosen
		assertTrue(((CheckBox) confirm.findViewById(R.id.check_box_use_ali_pay)).isChecked());

		confirm.findViewById(R.id.use_red_paper_layout).performClick();
		ShadowActivity.IntentForResult toRedpaper = shadowOf(confirm).getNextStartedActivityForResult();
		// The red paper list is opened from the recorded intent, and its chosen row comes back as
		// a serializable "redpaper" extra.
		RedpaperListActivity redpapers = Shop.open(toRedpaper.intent);
		ListView list = Shop.list(redpapers.findViewById(R.id.content));
		assertTrue(Shop.waitFor(() -> list.getAdapter().getCount() == 2)); // only the unused ones
		Shop.row(list, 0).findViewById(R.id.item_panel).performClick();
		assertTrue(redpapers.isFinishing());
		Intent chosen = shadowOf(redpapers).getResultIntent();
		RedpaperListResponseModel.Redpaper redpaper = (RedpaperListResponseModel.Redpaper) chosen
				.getSerializableExtra("redpaper");
		// Forwards the list's own result code and intent, so the confirm screen sees what the list
		// set before it finished.
		shadowOf(confirm).receiveResult(toRedpaper.intent, shadowOf(redpapers).getResultCode(), chosen);
		assertEquals(StringsUtils.get2DecimalsWithFen(redpaper.redpaperAmount), text(confirm, R.id.redpaper_amount));
		// The chosen amount is taken off the 5000 fen, so a 1000 fen red paper would leave 4000.
		assertEquals(StringsUtils.get2DecimalsWithFen(5000 - redpaper.redpaperAmount), text(confirm, R.id.pay_price));
	}
}
