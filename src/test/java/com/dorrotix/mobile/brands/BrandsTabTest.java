/*
 * Exercises the brands tab of MainActivity against the test server, using its brand grid, its
 * search result list and drop lists for brand, price and category. setUp finds the tab's view
 * among the activity's fragments and waits until the grid has rows. Expected counts come from
 * asking the server directly. Picking a filter swaps the grid for the result list, and the
 * all-brands entry or a repeat tab tap brings the grid back.
 */
package com.dorrotix.mobile.brands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrotix.mobile.AppTestSupport;
import com.dorrotix.mobile.CategoryManager;
import com.dorrotix.mobile.MainActivity;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.cart.Shop;
import com.dorrotix.mobile.pulltorefresh.PullToRefreshListView;
import com.dorrotix.mobile.pulltorefresh.library.PullToRefreshBase.Mode;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrandsTabTest {

	private MainActivity mMain;
	private View mTab;
	private PullToRefreshListView mGrid, mResult;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.server();
		mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (Fragment f : mMain.getSupportFragmentManager().getFragments()) {
			// Keeps the view of the last BrandsTabFragment seen; if there is none, mTab stays null
			// and the lookups below throw.
			mTab = f instanceof BrandsTabFragment ? f.getView() : mTab;
		}
		mGrid = mTab.findViewById(R.id.content);
		mResult = mTab.findViewById(R.id.search_result);
		assertTrue(Shop.waitFor(() -> rows(mGrid) > 0));
	}

	private static int rows(PullToRefreshListView ptr) {
		ListView list = ptr.getRefreshableView();
		// The list's adapter also counts header and footer views, so they are taken off to leave
		// only data rows.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private String label(int id) {
		return ((TextView) mTab.findViewById(id)).getText().toString();
	}

	/** Opens a drop list of the bar and taps the entry with this text. */
	private void choose(int container, String entry) {
		mTab.findViewById(container).performClick();
		ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.listview);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			// Each entry is built afresh through the adapter without a convert view, and the first
			// whose text matches is clicked; with no match the test fails.
			if (entry.equals(((TextView) v.findViewById(R.id.textView)).getText().toString())) {
				v.performClick();
				return;
			}
		}
		throw new AssertionError("no " + entry + " in the drop list");
	}

	/** How many catalogue goods the server has with a price (fen) between min and max yuan (0 = open). */
	private static int goodsPriced(int min, int max) throws Exception {
		// Asks for one page of 1000 with an empty keyword, so every goods up to that many comes
		// back in one answer.
		JSONArray all = Shop.call("goods/queryGoodsDetailListByPage.json", "keyWord", "", "pageIndex", "0",
				"pageSize", "1000").getJSONObject("body").getJSONArray("list");
		int n = 0;
		for (int i = 0; i < all.length(); i++) {
			long fen = all.getJSONObject(i).getLong("goodsPrice");
			// Bounds are yuan and prices fen, so 100L scales them in long arithmetic. For bounds
			// 500 and 1000 a price of 59900 fen counts, since 50000 ≤ 59900 ≤ 100000, while max 0
			// leaves the top open.
			n += fen >= min * 100L && (max == 0 || fen <= max * 100L) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void aBrandOrADropListSearchesAndPagesAllBrandsAndATabTapReturnToTheGrid() throws Exception {
		View firstBrand = Shop.row(mGrid.getRefreshableView(), 0);
		String brand = ((TextView) firstBrand.findViewById(R.id.left_name)).getText().toString();
		firstBrand.findViewById(R.id.left_cover).performClick();
		assertTrue(Shop.waitFor(() -> rows(mResult) > 0 && mResult.getVisibility() == View.VISIBLE));
		assertEquals(brand, label(R.id.company_filter));
		assertEquals(View.INVISIBLE, mGrid.getVisibility());
		assertEquals(Mode.DISABLED, mResult.getMode()); // one brand's goods fit in one page

		choose(R.id.company_filter_container, "全部品牌");
		assertEquals(View.VISIBLE, mGrid.getVisibility());
		assertEquals(View.INVISIBLE, mResult.getVisibility());

		// all goods take two pages; the earlier finished search must not keep paging off
		int all = goodsPriced(0, 0);
		choose(R.id.price_filter_container, "全部价格");
		// The first page shows 20 rows; pulling up loads the rest, and paging turns off once all
		// of them are shown.
		assertTrue(Shop.waitFor(() -> rows(mResult) == 20 && mResult.getVisibility() == View.VISIBLE));
		Shop.pull(mResult, true);
		assertTrue(Shop.waitFor(() -> rows(mResult) == all));
		assertEquals(Mode.DISABLED, mResult.getMode());

		// Waits until CategoryManager knows this category before opening the drop list, as choose
		// fails when the entry is missing.
		assertTrue(Shop.waitFor(() -> CategoryManager.getInstance(mMain).getAllTypeNames().contains("箱包")));
		choose(R.id.weight_filter_container, "箱包");
		assertTrue(Shop.waitFor(() -> rows(mResult) > 0 && rows(mResult) < all));

		// tapping the shown tab again: the grid and the plain labels come back
		ViewGroup tabs = (ViewGroup) ((ViewGroup) mMain.findViewById(R.id.main_tab_indicator)).getChildAt(0);
		tabs.getChildAt(1).performClick();
		// Running the main looper's queued work between the taps lets the first tap take effect
		// before the second.
		shadowOf(Looper.getMainLooper()).idle();
		tabs.getChildAt(1).performClick();
		assertEquals(View.VISIBLE, mGrid.getVisibility());
		assertEquals("全部品类", label(R.id.weight_filter));
	}

	@Test
	public void priceLabelsBecomeYuanBoundsAndNoMatchShowsTheTip() throws Exception {
		String[] labels = { "-500元", "500-1000元", "1000-5000元" };
		// Row i holds the yuan bounds for labels[i]; "-500元" has no lower bound, so its minimum is
		// 0.
		int[][] bounds = { { 0, 500 }, { 500, 1000 }, { 1000, 5000 } };
		for (int i = 0; i < labels.length; i++) {
			int n = goodsPriced(bounds[i][0], bounds[i][1]);
			choose(R.id.price_filter_container, labels[i]);
			assertEquals(labels[i], label(R.id.price_filter));
			assertTrue(labels[i], Shop.waitFor(() -> rows(mResult) == n && mResult.getVisibility() == View.VISIBLE));
		}
		// "5000元以上": 5000 yuan up; no goods costs that much
		assertEquals(0, goodsPriced(5000, 0));
		choose(R.id.price_filter_container, "5000元以上");
		assertTrue(Shop.waitFor(() -> mTab.findViewById(R.id.tips).getVisibility() == View.VISIBLE));
		assertEquals(View.INVISIBLE, mResult.getVisibility());
	}
}
