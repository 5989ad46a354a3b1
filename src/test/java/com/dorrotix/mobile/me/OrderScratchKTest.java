package com.dorrotix.mobile.me;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dorrotix.mobile.AppTestSupport;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.UserInfo;
import com.dorrotix.mobile.cart.Shop;
import com.dorrotix.mobile.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderScratchKTest {
	@Test
	public void scratch() throws Exception {
		AppTestSupport.server();
		Shop.signIn();
		for (int i = 0; i < 22; i++)
			Shop.call("order/createOrder.json", "sessionId", Shop.session(), "order",
				"{\"goodsList\":[{\"goodsId\":" + 13 + ",\"goodsSize\":\"2.5kg\",\"goodsColor\":\"默认\",\"goodsNum\":1}],"
						+ "\"address\":{\"address\":\"北京市东城区1号\",\"consigneeName\":\"王五\",\"consigneeMobile\":\"13600000000\"},"
						+ "\"orderType\":1,\"payType\":1,\"redPaperId\":0}");
		Activity host = Shop.host();
		OrderListActivity.startSelf(host, -1, "全部订单");
		OrderListActivity a = Shop.next(host);
		PullToRefreshListView ptr = a.findViewById(R.id.content);
		assertTrue(Shop.waitFor(() -> !ptr.isRefreshing()));
		System.out.println("K rows after first page: " + MeScreens.rows(a, R.id.content).getCount() + " mode " + ptr.getMode());
		Shop.pull(ptr, false);
		assertTrue(Shop.waitFor(() -> MeScreens.rows(a, R.id.content).getCount() > 20));
		System.out.println("K rows after pull: " + MeScreens.rows(a, R.id.content).getCount() + " mode " + ptr.getMode());
		// empty tab
		OrderListActivity.startSelf(host, 4, "待收货");
		OrderListActivity e = Shop.next(host);
		assertTrue(Shop.waitFor(() -> e.findViewById(R.id.tips).getVisibility() == View.VISIBLE));
		System.out.println("K empty tips: " + ((android.widget.TextView) e.findViewById(R.id.tips)).getText());
		// screenshot of demo all list
		UserInfo.getInstance().sessionId = Shop.call("auth/login.json", "mobile", "13800138000", "passwd",
				"e10adc3949ba59abbe56e057f20f883e").getJSONObject("body").getString("sessionId");
		OrderListActivity.startSelf(host, -1, "全部订单");
		OrderListActivity d = Shop.next(host);
		PullToRefreshListView p2 = d.findViewById(R.id.content);
		assertTrue(Shop.waitFor(() -> !p2.isRefreshing()));
		AppTestSupport.waitFor(() -> false, 1500);
		View root = d.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		try (java.io.FileOutputStream out = new java.io.FileOutputStream("/tmp/build-K/orders.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
