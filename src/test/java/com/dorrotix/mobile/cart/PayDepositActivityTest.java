/*
 * Opens PayDepositActivity for an unpaid order that setUp makes on the test server, and pays it
 * through Alipay or WeChat, which answer unpaid here. resultDialog waits for a showing
 * PayResultDialog and checks that it reports failure with a repay button. serverStatus reads the
 * newest order's status, which stays 0. The tests cover repaying, a dialog left behind by a
 * destroyed screen, and the WeChat answer arriving through WXPayEntryActivity, after which the
 * dialog can lead to the order list.
 */
package com.dorrotix.mobile.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.dorrotix.mobile.AppTestSupport;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.me.OrderListActivity;
import com.dorrotix.mobile.wxapi.WXPayEntryActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PayDepositActivityTest {

	private String mOrderNo;

	/** A new user's unpaid order for goods 13 (deposit 50.00), as the confirmation screen creates it. */
	@Before
	public void setUp() throws Exception {
		AppTestSupport.server();
		Shop.signIn();
		String order = "{\"goodsList\":[{\"goodsId\":13,\"goodsSize\":\"2.5kg\",\"goodsColor\":\"默认\",\"goodsNum\":1}],"
				+ "\"address\":{\"address\":\"北京市东城区1号\",\"consigneeName\":\"王五\",\"consigneeMobile\":\"13600000000\"},"
				+ "\"orderType\":1,\"payType\":1,\"redPaperId\":0}";
		String no = Shop.call("order/createOrder.json", "sessionId", Shop.session(), "order", order)
				.getJSONObject("body").getJSONObject("item").getString("orderNumber");
		// The screen is given the returned order number with its last character dropped.
		mOrderNo = no.substring(0, no.length() - 1);
	}

	private int serverStatus() throws Exception {
		JSONObject o = Shop.call("user/orderList.json", "sessionId", Shop.session(), "status", "-1", "pageIndex", "0",
				"pageSize", "20").getJSONObject("body").getJSONArray("orderList").getJSONObject(0);
		return o.getJSONObject("orderCore").getInt("status");
	}

	private static Dialog resultDialog() {
		assertTrue(Shop.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PayResultDialog
				&& ShadowDialog.getLatestDialog().isShowing()));
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("支付失败", ((TextView) d.findViewById(R.id.result_title)).getText().toString());
		assertEquals(View.VISIBLE, d.findViewById(R.id.repay).getVisibility());
		return d;
	}

	@Test
	public void alipayAnswersUnpaidSoTheDialogOffersToRepayAndTheOrderStaysUnpaid() throws Exception {
		Activity host = Shop.host();
		// The two amounts are passed as display strings, the second matching the 50.00 deposit of
		// goods 13.
		PayDepositActivity.startSelfByOrderDetail(host, mOrderNo, "299.00", "50.00");
		PayDepositActivity pay = Shop.next(host);
		assertEquals(mOrderNo, ((TextView) pay.findViewById(R.id.order_id)).getText().toString());
		assertTrue(((CheckBox) pay.findViewById(R.id.check_box_use_ali_pay)).isChecked());
		pay.findViewById(R.id.ali_pay_layout).performClick(); // already chosen: it stays chosen
		assertTrue(((CheckBox) pay.findViewById(R.id.check_box_use_ali_pay)).isChecked());

		pay.findViewById(R.id.confirm_pay).performClick();
		Dialog d = resultDialog();
		assertEquals(0, serverStatus());
		// Repay closes the dialog but keeps the payment screen open.
		d.findViewById(R.id.repay).performClick();
		assertFalse(d.isShowing());
		assertFalse(pay.isFinishing());
		// repay pays again: Alipay answers unpaid once more
		assertTrue(Shop.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PayResultDialog
				&& ShadowDialog.getLatestDialog() != d));
		resultDialog();
	}

	@Test
	public void aResultDialogLeftOpenByADestroyedScreenDoesNotHideTheNextOne() throws Exception {
		Activity host = Shop.host();
		PayDepositActivity.startSelfByOrderDetail(host, mOrderNo, "299.00", "50.00");
		// The intent is taken from the host and the screen is built by hand, so that its
		// controller can pause, stop and destroy it.
		Intent intent = shadowOf(host).getNextStartedActivity();
		ActivityController<PayDepositActivity> first = Robolectric.buildActivity(PayDepositActivity.class, intent)
				.setup();
		first.get().findViewById(R.id.confirm_pay).performClick();
		Dialog d = resultDialog();
		first.pause().stop().destroy(); // the system closes the screen while the dialog shows

		// A second screen from the same intent pays again, and the dialog it shows must be new and
		// showing, whatever became of the first.
		PayDepositActivity again = Shop.open(intent);
		again.findViewById(R.id.confirm_pay).performClick();
		assertTrue(Shop.waitFor(() -> ShadowDialog.getLatestDialog() != d));
		resultDialog();
	}

	@Test
	public void weChatAnswersUnpaidThroughWXPayEntryActivityToTheResultDialog() throws Exception {
		Activity host = Shop.host();
		PayDepositActivity.startSelfByOrderCreate(host, OrderConfirmActivity.WX_PAY, mOrderNo, "299.00", "50.00");
		PayDepositActivity pay = Shop.next(host);
		assertTrue(((CheckBox) pay.findViewById(R.id.check_box_use_wx_pay)).isChecked());

		pay.findViewById(R.id.confirm_pay).performClick();
		Application app = RuntimeEnvironment.getApplication();
		// The WeChat answer screen is started on the application, so the test looks for it there
		// and not on the payment screen.
		assertTrue(Shop.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
		Intent fromWeChat = shadowOf(app).getNextStartedActivity();
		assertEquals(WXPayEntryActivity.class.getName(), fromWeChat.getComponent().getClassName());
		WXPayEntryActivity entry = Shop.open(fromWeChat);
		// WXPayEntryActivity finishes at once after passing the answer on, and the dialog then
		// shows on the payment screen.
		assertTrue(entry.isFinishing());

		Dialog d = resultDialog();
		assertEquals(0, serverStatus());
		// Going to the orders closes the payment screen and starts OrderListActivity.
		d.findViewById(R.id.go_to_orders).performClick();
		assertTrue(pay.isFinishing());
		assertEquals(OrderListActivity.class.getName(),
				shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
	}
}
