/*
 * Registers a user, then opens MyAddrListActivity for a result from a plain caller activity and
 * checks the empty-list tip. It adds two addresses through AddAddressActivity, the first marked as
 * default, and forwards each result back to the list. A refresh must keep both rows, and only the
 * default row may show the default tag. Picking the other row must finish the list with RESULT_OK
 * and that address in the "address" extra.
 */
package com.dorrotix.mobile.me;

import static com.dorrotix.mobile.AppTestSupport.waitFor;
import static com.dorrotix.mobile.me.MeScreens.WAIT;
import static com.dorrotix.mobile.me.MeScreens.rows;
import static com.dorrotix.mobile.me.MeScreens.toast;
import static com.dorrotix.mobile.me.MeScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dorrotix.backend.BackendServer;
import com.dorrotix.mobile.AppTestSupport;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.me.model.MyAddrListResponseModel;
import com.dorrotix.mobile.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Issue 4, addresses: list default and other addresses, add one, pick one for the caller. */
@RunWith(RobolectricTestRunner.class)
public class AddressTest {

	/**
	 * Opens the add screen from the list's start-for-result request and taps submit after filling
	 * each field in turn, so each validation message is seen in order. It then adds the address,
	 * optionally ticks default, submits and waits for the screen to finish.
	 */
	private void add(MyAddrListActivity list, String name, boolean asDefault) {
		list.findViewById(R.id.create_address).performClick();
		ShadowActivity.IntentForResult req = shadowOf(list).getNextStartedActivityForResult();
		AddAddressActivity add = Robolectric.buildActivity(AddAddressActivity.class, req.intent).setup().get();
		// Each entry names the field to fill before submitting (null means none) and the toast
		// expected after the submit.
		String[][] fields = { { null, "名字不能为空" }, { "name", "手机号不能为空" }, { "phone", "地址不能为空" } };
		for (String[] f : fields) {
			if (f[0] != null) {
				type(add, add.getResources().getIdentifier(f[0], "id", add.getPackageName()),
						f[0].equals("name") ? name : "13800000000");
			}
			add.findViewById(R.id.submit_btn).performClick();
			assertEquals(f[1], toast());
		}
		type(add, R.id.address, name + "的地址 1号");
		if (asDefault) {
			add.findViewById(R.id.check_box_default_addr).performClick();
		}
		add.findViewById(R.id.submit_btn).performClick();
		assertTrue(toast(), waitFor(add::isFinishing, WAIT));
		assertEquals("已添加", toast());
		// Hands the add screen's result code back to the list with the original request intent and
		// no data, as a real return would.
		shadowOf(list).receiveResult(req.intent, shadowOf(add).getResultCode(), null);
	}

	/**
	 * Searches the adapter items by realName and returns -1 when nothing matches, so the order the
	 * server lists addresses in does not matter.
	 */
	private int findRow(MyAddrListActivity list, String name) {
		for (int i = 0; i < rows(list, R.id.content).getCount(); i++) {
			if (((MyAddrListResponseModel.Address) rows(list, R.id.content).getItem(i)).realName.equals(name)) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void addListAndPickAnAddressForTheCaller() {
		BackendServer server = AppTestSupport.server();
		MeScreens.register(server, "13900000201", "secret1");
		Activity caller = Robolectric.setupActivity(Activity.class);
		// The request code 1000 must come back unchanged on the started intent.
		MyAddrListActivity.startSelfForResult(caller, 1000);
		ShadowActivity.IntentForResult open = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(1000, open.requestCode);
		MyAddrListActivity list = Robolectric.buildActivity(MyAddrListActivity.class, open.intent).setup().get();
		TextView tips = (TextView) list.findViewById(R.id.tips);
		// An empty address list shows the tips view once the load has finished.
		assertTrue(waitFor(() -> tips.getVisibility() == View.VISIBLE, WAIT));
		assertEquals("暂无收货地址", tips.getText().toString());

		add(list, "张三", true);
		add(list, "李四", false);
		assertTrue(waitFor(() -> rows(list, R.id.content).getCount() == 2, WAIT));

		PullToRefreshListView content = (PullToRefreshListView) list.findViewById(R.id.content);
		// Starts a reload and waits a fixed 1.5 s; both rows must remain and the tip must be
		// hidden.
		content.setRefreshing();
		waitFor(() -> false, 1500);
		assertEquals(2, rows(list, R.id.content).getCount());
		assertEquals(View.GONE, tips.getVisibility());

		View def = MeScreens.row(list, R.id.content, findRow(list, "张三"));
		assertEquals(View.VISIBLE, def.findViewById(R.id.default_tag).getVisibility());
		View other = MeScreens.row(list, R.id.content, findRow(list, "李四"));
		// The default tag of a non-default row is INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, other.findViewById(R.id.default_tag).getVisibility());

		// Tapping a row's background finishes the list with that address as the result.
		other.findViewById(R.id.address_item_bg).performClick();
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		Intent result = shadowOf(list).getResultIntent();
		MyAddrListResponseModel.Address picked = (MyAddrListResponseModel.Address) result.getSerializableExtra("address");
		assertEquals("李四", picked.realName);
		assertEquals("李四的地址 1号", picked.address);
		// The picked non-default address must not have status 1.
		assertFalse(picked.status == 1);
	}
}
