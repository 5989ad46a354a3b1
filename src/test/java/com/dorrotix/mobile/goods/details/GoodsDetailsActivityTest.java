/*
 * Checks the goods details screen under Robolectric against the test server: showing a product,
 * writing and deleting one's own review, avatars in reused review rows, favourites, buying, and
 * the customer-service chat. Each test picks a product from the server catalogue with a predicate
 * through Shop.goods and opens it with open. Shop helpers sign in, tap in dialogs, read toasts and
 * call the server directly to confirm what the screen did. Waits use Shop.waitFor because every
 * screen fills from network answers.
 */
package com.dorrotix.mobile.goods.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorrotix.mobile.AppTestSupport;
import com.cy.volley.toolbox.ImageLoader;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.UserInfo;
import com.dorrotix.mobile.VolleyManager;
import com.dorrotix.mobile.cart.CartManager;
import com.dorrotix.mobile.cart.OrderConfirmActivity;
import com.dorrotix.mobile.cart.Shop;
import com.dorrotix.mobile.goods.details.GoodsCommentsListResponseModel.Comment;
import com.dorrotix.mobile.me.LoginActivity;
import com.dorrotix.mobile.utils.StringsUtils;
import com.dorrotix.mobile.widget.BannerAdapter;
import com.dorrotix.mobile.widget.NumBubbleTextView;
import com.meiqia.meiqiasdk.activity.MQConversationActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GoodsDetailsActivityTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.server();
	}

	private GoodsDetailsActivity open(int goodsId) throws Exception {
		Activity host = Shop.host();
		GoodsDetailsActivity.startSelfById(host, goodsId);
		final GoodsDetailsActivity a = Shop.next(host);
		// The screen counts as loaded only once the content is visible and the loading layout is
		// gone.
		assertTrue(Shop.waitFor(() -> a.findViewById(R.id.content).getVisibility() == View.VISIBLE
				&& a.findViewById(R.id.detail_loading_layout).getVisibility() == View.GONE));
		return a;
	}

	private static int reviewCount(ListView list) {
		// Counts review rows only: adapter items minus header and footer views.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@Test
	public void showsTheGoodsAndWritesAndDeletesOwnReview() throws Exception {
		// A product of type 2 whose sizes hold a '|' has several sizes, which the spinner check
		// needs.
		JSONObject g = Shop.goods(o -> o.optInt("goodsType") == 2 && o.optString("goodsSize").contains("|"));
		final GoodsDetailsActivity a = open(g.getInt("goodsId"));
		assertTrue(((TextView) a.findViewById(R.id.title)).getText().toString().startsWith(g.getString("goodsName")));
		assertEquals(StringsUtils.get2DecimalsWithFen(g.getLong("goodsPrice")),
				((TextView) a.findViewById(R.id.price)).getText().toString());
		// The spinner offers one entry per '|'-separated size; sizes S|M|L would give three
		// entries.
		assertEquals(g.getString("goodsSize").split("\\|").length,
				((Spinner) a.findViewById(R.id.goods_size)).getAdapter().getCount());
		// the banner: the cover, then the other pictures, each once
		ListView details = Shop.list(a.findViewById(R.id.content));
		BannerAdapter pics = (BannerAdapter) ((ViewPager) details.getAdapter().getView(0, null, details)
				.findViewById(R.id.banners)).getAdapter();
		// Banner item 1 is the cover. The loop walks items 1 to getValidCount, and Set.add
		// returning false on a repeat fails the test with that picture as the message.
		assertEquals(g.getString("goodsIcon"), pics.getItem(1));
		Set<String> shown = new HashSet<String>();
		for (int i = 1; i <= pics.getValidCount(); i++) {
			assertTrue(pics.getItem(i), shown.add(pics.getItem(i)));
		}

		// logged out, writing a review asks for login first
		a.findViewById(R.id.bottom_bar).performClick();
		// Logged out, the bottom bar only starts LoginActivity.
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		Shop.signIn();
		final ListView list = Shop.list(a.findViewById(R.id.content));
		final int before = reviewCount(list);
		a.findViewById(R.id.bottom_bar).performClick();
		// An empty text is refused with a toast, and the dialog stays open for the text set next.
		Shop.tapInDialog(R.id.ok);
		assertEquals("说点什么吧", Shop.toast());
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.coment)).setText("质量很好");
		Shop.tapInDialog(R.id.ok);
		// The list must grow by one; the new review is then row 0, and the count on the page also
		// rises by one.
		assertTrue(Shop.waitFor(() -> reviewCount(list) == before + 1));
		assertEquals("已评论", Shop.toast());
		View row = Shop.row(list, 0);
		assertEquals("质量很好", ((TextView) row.findViewById(R.id.content)).getText().toString());
		assertEquals(String.valueOf(before + 1), ((TextView) a.findViewById(R.id.comment_num)).getText().toString());

		row.findViewById(R.id.delete).performClick();
		// Deleting needs confirmation in the alert, and after the success toast the list is back
		// to its old size.
		Shop.tapInDialog(R.id.alert_positive);
		assertTrue(Shop.waitFor(() -> "删除成功".equals(Shop.toast())));
		assertEquals(before, reviewCount(list));
		// A direct server query with a page size of 50 checks that the review is gone on the
		// server too, not only from the list.
		JSONArray left = Shop.call("goods/queryGoodsReviewListByPage.json", "goodsId", g.getString("goodsId"),
				"pageIndex", "0", "pageSize", "50").getJSONObject("body").getJSONArray("reviewList");
		assertEquals(before, left.length());
	}

	@Test
	public void aReusedReviewRowKeepsItsOwnReviewersAvatar() throws Exception {
		JSONObject g = Shop.goods(o -> true);
		// Each pass signs in, sets an avatar URL built from that user's id, and posts one review,
		// so the two reviews carry different avatars.
		for (String text : new String[] { "第一条", "第二条" }) { // two reviewers, each with an avatar
			Shop.signIn();
			Shop.call("user/completeInfo.json", "sessionId", Shop.session(), "userIcon",
					AppTestSupport.server().baseUrl() + "/files/img/reviewer-" + UserInfo.getInstance().id + ".png");
			Shop.call("goods/reviewGoods.json", "sessionId", Shop.session(), "goodsId", g.getString("goodsId"),
					"content", text);
		}
		GoodsDetailsActivity a = open(g.getInt("goodsId"));
		ListView list = Shop.list(a.findViewById(R.id.content));
		int second = list.getHeaderViewsCount(), first = second + 1; // newest first
		ImageLoader loader = VolleyManager.getInstance().getImageLoader();
		String firstIcon = ((Comment) list.getAdapter().getItem(first)).userDetail.userIcon;
		String secondIcon = ((Comment) list.getAdapter().getItem(second)).userDetail.userIcon;
		View shown = list.getAdapter().getView(second, null, list);
		// Only the second review's row has been built so far, so only its avatar is fetched; the
		// 200 ms idle lets the loader hand the bitmap to that row.
		assertTrue(Shop.waitFor(() -> loader.isCached(secondIcon, 0, 0)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

		// The first avatar must not be cached yet, so that its answer arrives after the reuse
		// below.
		assertFalse(loader.isCached(firstIcon, 0, 0));
		// other stays a row for the first review; row is also built for the first review, then
		// handed back as the convertView for the second before the first avatar loads.
		View other = list.getAdapter().getView(first, null, list);
		View row = list.getAdapter().getView(first, null, list);
		list.getAdapter().getView(second, row, list); // scrolled: reused before the first avatar came
		assertTrue(Shop.waitFor(() -> loader.isCached(firstIcon, 0, 0)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// After the first avatar arrives, other shows a different bitmap while the reused row
		// keeps the second reviewer's, so the late answer did not land in the reused row.
		assertNotSame(avatar(other), avatar(shown));
		assertSame(avatar(shown), avatar(row));
	}

	private static Bitmap avatar(View row) {
		// Reads the bitmap the avatar ImageView shows at the moment; a drawable that is not a
		// BitmapDrawable fails the cast.
		return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.avatar)).getDrawable()).getBitmap();
	}

	@Test
	public void favouriteTwiceSaysAlreadyFavourite() throws Exception {
		JSONObject g = Shop.goods(o -> true);
		GoodsDetailsActivity a = open(g.getInt("goodsId"));
		Shop.signIn();
		a.findViewById(R.id.fav_icon).performClick();
		assertTrue(Shop.waitFor(() -> "收藏成功".equals(Shop.toast())));
		// The shown favourite count goes from the server's storeNum to one more.
		assertEquals(String.valueOf(g.getInt("storeNum") + 1), ((TextView) a.findViewById(R.id.fav_num)).getText().toString());
		// The second attempt uses the other favourite button and must get the already-favourite
		// toast.
		a.findViewById(R.id.btn_fav).performClick();
		assertTrue(Shop.waitFor(() -> "您已收藏该商品".equals(Shop.toast())));
	}

	@Test
	public void buyPutsCommonGoodsWithChosenSpecsInCartAndOthersInOrderConfirmation() throws Exception {
		// Signing in first lets buying a common product add to the server cart.
		Shop.signIn();
		JSONObject common = Shop.goods(o -> o.optInt("goodsType") == 1 && o.optString("goodsSize").contains("|"));
		final GoodsDetailsActivity a = open(common.getInt("goodsId"));
		String size = common.getString("goodsSize").split("\\|")[1];
		((Spinner) a.findViewById(R.id.goods_size)).setSelection(1);
		AppTestSupport.waitFor(() -> false, 100);
		a.findViewById(R.id.buy).performClick();
		// After the buy, the cart holds one item, and the server's cart row records the second
		// size and the first colour.
		assertTrue(Shop.waitFor(() -> CartManager.getInstance(a).getCartNum() == 1));
		assertEquals("已加入购物车", Shop.toast());
		JSONObject row = Shop.call("user/shoppingCartList.json", "sessionId", Shop.session(), "pageIndex", "0",
				"pageSize", "20").getJSONObject("body").getJSONArray("shoppingCartList").getJSONObject(0);
		assertEquals(size, row.getString("goodsSize"));
		assertEquals(common.getString("goodsColor").split("\\|")[0], row.getString("goodsColor"));
		// the cart badge on the title bar shows the count
		ViewGroup bar = a.findViewById(R.id.title_bar);
		// The badge is taken as the last child of the title bar and must turn visible.
		final View bubble = bar.getChildAt(bar.getChildCount() - 1);
		assertTrue(bubble instanceof NumBubbleTextView);
		assertTrue(Shop.waitFor(() -> bubble.getVisibility() == View.VISIBLE));

		// A product not of type 1 skips the cart and opens order confirmation with its first
		// parsed size and its id first in the order's goods list.
		JSONObject other = Shop.goods(o -> o.optInt("goodsType") != 1);
		GoodsDetailsActivity b = open(other.getInt("goodsId"));
		b.findViewById(R.id.buy).performClick();
		Intent confirm = shadowOf(b).getNextStartedActivity();
		assertEquals(OrderConfirmActivity.class.getName(), confirm.getComponent().getClassName());
		assertEquals(StringsUtils.parseSpec(other.optString("goodsSize"))[0], confirm.getStringExtra("choosen_size"));
		assertEquals(other.getInt("goodsId"), OrderConfirmActivity.getGoodsList().get(0).goodsId);
	}

	@Test
	public void customerServiceOpensTheChatWithTheGoodsText() throws Exception {
		JSONObject g = Shop.goods(o -> true);
		final GoodsDetailsActivity a = open(g.getInt("goodsId"));
		a.findViewById(R.id.cs_button).performClick();
		// The chat screen starts after a delay, so the test waits for a started intent before
		// reading it.
		assertTrue(Shop.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null));
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals(MQConversationActivity.class.getName(), chat.getComponent().getClassName());
		// The text pre-filled for sending must contain the product name.
		assertTrue(chat.getStringExtra(MQConversationActivity.EXTRA_PRE_SEND_TEXT).contains(g.getString("goodsName")));
	}
}
