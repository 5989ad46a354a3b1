/*
 * Drives the goods search screen against the backend. search() types a word and fires the keyboard
 * search action, rows() counts data rows in the result list, and the history helpers read the word
 * rows of the history view. Tests cover paging up to the backend's totalCount, the no-result tip,
 * a ten-word newest-first history kept in the "search_history" preferences, hot words loaded into
 * a flow layout, and the open and buy actions of result rows. setUp builds a fresh activity
 * through an ActivityController so lifecycle steps can be driven.
 */
package com.dorrotix.mobile.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrotix.mobile.AppTestSupport;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.cart.OrderConfirmActivity;
import com.dorrotix.mobile.cart.Shop;
import com.dorrotix.mobile.goods.details.GoodsDetailsActivity;
import com.dorrotix.mobile.material.widget.LButton;
import com.dorrotix.mobile.pulltorefresh.PullToRefreshListView;
import com.dorrotix.mobile.pulltorefresh.library.PullToRefreshBase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GoodsSearchActivityTest {

	/**
	 * Kept so tests can pause and resume the activity; the history test checks the stored
	 * preferences after those steps.
	 */
	private ActivityController<GoodsSearchActivity> mController;
	private GoodsSearchActivity mSearch;
	private PullToRefreshListView mResults;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.server();
		// the title bars' search button starts it with a plain intent
		mController = Robolectric.buildActivity(GoodsSearchActivity.class,
				new Intent(Shop.host(), GoodsSearchActivity.class)).setup();
		mSearch = mController.get();
		mResults = mSearch.findViewById(R.id.search_result_list);
	}

	private int rows() {
		ListView list = Shop.list(mResults);
		// Headers and footers are subtracted as on other list screens; for example 21 adapter
		// items with one footer leave 20 rows.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private void search(String word) {
		EditText edit = mSearch.findViewById(R.id.search_edit_text);
		edit.setText(word);
		// Calls the editor action directly, as the keyboard's search key would, without needing a
		// soft keyboard.
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	private ViewGroup history() {
		return mSearch.findViewById(R.id.search_history_lv);
	}

	private String historyWord(int i) {
		return ((TextView) history().getChildAt(i).findViewById(R.id.word_item_text)).getText().toString();
	}

	@Test
	public void keywordSearchPagesUntilTotalCountAgainForEachSearchAndTellsWhenNothingIsFound() throws Exception {
		mSearch.findViewById(R.id.search_launch_btn).performClick();
		// An empty field is refused with a toast.
		assertEquals("请输入关键词", Shop.toast());

		// The total is asked of the backend directly, with the same word and page size, instead of
		// being fixed in the test. It must exceed one page of 20, or there would be nothing to
		// page through.
		int total = Shop.call("goods/queryGoodsDetailListByPage.json", "keyWord", "，", "pageIndex", "0",
				"pageSize", "20").getJSONObject("body").getInt("totalCount");
		assertTrue(total > 20);
		// Two rounds show that a fresh search restarts at the first page and turns loading back on
		// after the previous search used up every page.
		for (int round = 0; round < 2; round++) {
			search("，");
			assertTrue(Shop.waitFor(() -> rows() == 20 && mResults.getVisibility() == View.VISIBLE));
			// While more pages remain, only pulling from the end (loading more) is offered.
			assertEquals(PullToRefreshBase.Mode.PULL_FROM_END, mResults.getMode());
			Shop.pull(mResults, true);
			assertTrue(Shop.waitFor(() -> rows() == total));
			// Once the rows reach the total, pulling is switched off altogether.
			assertEquals(PullToRefreshBase.Mode.DISABLED, mResults.getMode());
		}

		search("没有这种商品");
		// A word with no matches shows the tip and hides the result list.
		assertTrue(Shop.waitFor(() -> mSearch.findViewById(R.id.seach_no_result_tips).getVisibility() == View.VISIBLE));
		assertEquals(View.GONE, mResults.getVisibility());
	}

	@Test
	public void historyKeepsTheTenNewestWordsNewestFirstSearchesAgainAndClears() throws Exception {
		// Eleven searches, 词0 to 词10, are one more than the history keeps.
		for (int i = 0; i <= 10; i++) {
			search("词" + i);
			// The sleep puts each search a few milliseconds after the previous one.
			Thread.sleep(3);
		}
		// The oldest word, 词0, has been dropped: 词10 comes first and 词1 last.
		assertEquals(10, history().getChildCount());
		assertEquals("词10", historyWord(0));
		assertEquals("词1", historyWord(9));

		// With newest first, child 5 holds 词5. Clicking it refills the field and moves the word to
		// the front.
		history().getChildAt(5).performClick();
		assertEquals("词5", ((EditText) mSearch.findViewById(R.id.search_edit_text)).getText().toString());
		assertEquals("词5", historyWord(0));

		mController.pause().resume();
		// After a pause and resume, the number of stored preference entries matches the number of
		// rows shown.
		assertEquals(history().getChildCount(), mSearch.getSharedPreferences("search_history", 0).getAll().size());
		mSearch.findViewById(R.id.search_history_delete_btn).performClick();
		// Clearing asks first. The positive answer empties the list, and after the next pause the
		// preferences are empty too.
		Shop.tapInDialog(R.id.alert_positive);
		assertEquals(0, history().getChildCount());
		mController.pause();
		assertEquals(0, mSearch.getSharedPreferences("search_history", 0).getAll().size());
	}

	@Test
	public void hotWordsShowAsRoundButtonsThatSearch() throws Exception {
		final ViewGroup flow = mSearch.findViewById(R.id.search_flow_layout);
		// Eight hot words arrive asynchronously from the backend, each added as an LButton child.
		assertTrue(Shop.waitFor(() -> flow.getChildCount() == 8));
		LButton word = (LButton) flow.getChildAt(0);
		word.performClick();
		assertEquals(word.getText().toString(),
				((EditText) mSearch.findViewById(R.id.search_edit_text)).getText().toString());
		assertTrue(Shop.waitFor(() -> rows() > 0));
		// A search started from a hot word is also recorded at the head of the history.
		assertEquals(word.getText().toString(), historyWord(0));
	}

	@Test
	public void resultRowsOpenTheGoodsAndBuy() throws Exception {
		// Buying adds to the signed-in session's cart, so the sign-in comes first.
		Shop.signIn();
		search("真皮双肩包");
		assertTrue(Shop.waitFor(() -> rows() == 1));
		View row = Shop.row(Shop.list(mResults), 0);
		row.performClick();
		// A row click opens goods details with the goods id as an int extra; the -1 default would
		// show up if the extra were missing.
		Intent details = shadowOf(mSearch).getNextStartedActivity();
		assertEquals(GoodsDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(1, details.getIntExtra("goods_id", -1));
		// This goods goes straight into the cart. The cart is then read back from the backend to
		// check the size and colour that were chosen.
		row.findViewById(R.id.buy).performClick();
		assertTrue(Shop.waitFor(() -> "已加入购物车".equals(Shop.toast())));
		JSONObject inCart = Shop.call("user/shoppingCartList.json", "sessionId", Shop.session(), "pageIndex", "0",
				"pageSize", "20").getJSONObject("body").getJSONArray("shoppingCartList").getJSONObject(0);
		assertEquals("S", inCart.getString("goodsSize"));
		assertEquals("黑色", inCart.getString("goodsColor"));

		// The second word's goods is bought through order confirmation instead, and goods 13 is
		// expected in OrderConfirmActivity's static goods list.
		search("车厘子");
		assertTrue(Shop.waitFor(() -> rows() == 1 && "车厘子".equals(
				((EditText) mSearch.findViewById(R.id.search_edit_text)).getText().toString())));
		Shop.row(Shop.list(mResults), 0).findViewById(R.id.buy).performClick();
		assertEquals(OrderConfirmActivity.class.getName(),
				shadowOf(mSearch).getNextStartedActivity().getComponent().getClassName());
		assertEquals(13, OrderConfirmActivity.getGoodsList().get(0).goodsId);
	}
}
