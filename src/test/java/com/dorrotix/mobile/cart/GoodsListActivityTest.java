/*
 * Creates an order of two goods on the test server, reads it back as the newest order and opens
 * GoodsListActivity with its type and goods lines. The title counts lines, so two lines with
 * quantities 2 and 1 read as 2, and the rows keep the order they were sent in. A second test shows
 * that the screen finishes instead of showing when it is re-created from saved state alone,
 * without its order extras.
 */
package com.dorrotix.mobile.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrotix.mobile.AppTestSupport;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.me.model.OrderListResponseModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoodsListActivityTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.server();
		Shop.signIn();
	}

	@Test
	public void anOrdersGoodsListShowsEachGoodsOfTheOrder() throws Exception {
		String order = "{\"goodsList\":[{\"goodsId\":14,\"goodsSize\":\"1kg\",\"goodsColor\":\"默认\",\"goodsNum\":2},"
				+ "{\"goodsId\":4,\"goodsSize\":\"XL\",\"goodsColor\":\"灰色\",\"goodsNum\":1}],"
				+ "\"address\":{\"address\":\"北京市东城区1号\",\"consigneeName\":\"王五\",\"consigneeMobile\":\"13600000000\"},"
				+ "\"orderType\":1,\"payType\":1,\"redPaperId\":0}";
		Shop.call("order/createOrder.json", "sessionId", Shop.session(), "order", order);
		OrderListResponseModel.Order o = new OrderListResponseModel(Shop.call("user/orderList.json", "sessionId",
				Shop.session(), "status", "-1", "pageIndex", "0", "pageSize", "20")).body.orderList.get(0);

		Activity host = Shop.host();
		GoodsListActivity.startSelfByOrder(host, o.orderCore.type, o.orderGoodsList);
		GoodsListActivity a = Shop.next(host);
		assertEquals("商品列表(2件)", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
		ListView list = a.findViewById(R.id.content);
		// Row 0 is goods 14, the first line sent, with its 1kg size and quantity 2.
		TextView size = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.goods_size);
		assertEquals("1kg", size.getText().toString());
		assertEquals("2", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.goods_num)).getText()
				.toString());
	}

	@Test
	public void recreatedAfterTheProcessWasKilledItClosesInsteadOfCrashing() throws Exception {
		// Passing a bundle to setup gives the screen a saved state, as after the process was
		// killed, while its intent carries nothing.
		GoodsListActivity a = Robolectric.buildActivity(GoodsListActivity.class).setup(new Bundle()).get();
		assertTrue(a.isFinishing());
	}
}
