/*
 * Robolectric tests of the circle feature, run against a backend reached over HTTP: other users
 * and their topics, likes and comments are made straight on the server through api(), then
 * MainActivity, CircleDetailsActivity and PublishCircleActivity are opened and driven by taps,
 * pulls and captured intents. Results are checked in three places: the list adapters, the latest
 * toast or dialog, and the server's own counts. Asynchronous work is awaited with waitFor, which
 * polls a condition. settle advances the main looper's clock. Shared state is the UserInfo
 * singleton's sessionId, which setUp clears and login sets, and the static sMobile counter, which
 * gives every registered user a new phone number.
 */
package com.dorrotix.mobile.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrotix.backend.BackendServer;
import com.dorrotix.mobile.AppTestSupport;
import com.dorrotix.mobile.MainActivity;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.UserInfo;
import com.dorrotix.mobile.base.BaseListAdapter;
import com.dorrotix.mobile.circle.model.Topic;
import com.dorrotix.mobile.circle.model.UserBaseInfo;
import com.dorrotix.mobile.me.LoginActivity;
import com.dorrotix.mobile.pulltorefresh.PullToRefreshListView;
import com.dorrotix.mobile.widget.Banner;
import com.dorrotix.mobile.widget.BannerAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** The circle: topic list, likes, comments, details and publishing, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircleTest {
	/**
	 * Seeded from the clock modulo 10,000,000 and raised by newUser before each use, so numbers
	 * differ between runs and between users of one run. It is static because JUnit makes a new
	 * test instance per test; a clock ending in 1234567 gives 13901234568 for the first user.
	 */
	private static int sMobile = (int) (System.currentTimeMillis() % 10000000);
	/**
	 * Used for verification codes and for the base address of the image URLs the topics carry.
	 */
	private BackendServer mServer;

	@Before
	public void setUp() {
		mServer = AppTestSupport.server();
		// Each test starts signed out, so the first tap on write, like or comment must lead to
		// LoginActivity.
		UserInfo.getInstance().sessionId = null;
	}

	@Test
	public void circleTabListsPagesReloadsAndWriteNeedsLogin() throws Exception {
		String other = newUser();
		// Tops the server up to at least 25 topics so page 0 is full and a second page exists.
		// Topics left by other tests count toward totalCount too.
		while (api("/group/getTopicList.json", "pageIndex", "0").getJSONObject("body").getInt("totalCount") < 25) {
			addTopic(other, "凑数的话题", img("fill"));
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		PullToRefreshListView list = circleList(main);
		final BaseListAdapter<?> topics = adapter(list);
		// A first page holds 20 topics.
		assertTrue(waitFor(() -> topics.getCount() == 20));
		JSONObject first = api("/group/getTopicList.json", "pageIndex", "0").getJSONObject("body")
				.getJSONArray("topicList").getJSONObject(0);
		// The first row must show the server's first topic: nickname, text and both counts.
		View row = row(list, 0);
		assertEquals(first.getJSONObject("userDetail").getString("nickName"), text(row, R.id.name));
		assertEquals(first.getString("content"), text(row, R.id.comment));
		assertEquals(String.valueOf(first.getInt("reviewNum")), text(row, R.id.comment_num));
		assertEquals(String.valueOf(first.getInt("loveNum")), text(row, R.id.like_num));

		// pull up: the next page; pull down: page 0 again, with a topic published meanwhile on top
		pullUp(list);
		// Asked without pageIndex, only for totalCount, after the pull so it includes anything
		// added meanwhile.
		int total = api("/group/getTopicList.json").getJSONObject("body").getInt("totalCount");
		// The second page adds at most 20 more rows: with 27 topics the list holds 27, with 60 it
		// holds 40.
		assertTrue(waitFor(() -> topics.getCount() == Math.min(40, total)));
		addTopic(other, "刚刚发布的话题", img("new"));
		pullDown(list);
		// A pull down reloads page 0 and replaces the rows: back to 20, with the topic just added
		// expected first.
		assertTrue(waitFor(() -> topics.getCount() == 20 && "刚刚发布的话题".equals(((Topic) topics.getItem(0)).content)));

		// the write button: login first, then publishing
		View write = main.findViewById(R.id.write_comment_btn);
		write.performClick();
		// Signed out, the write button opens the login screen, not the publish screen.
		assertStarted(LoginActivity.class, shadowOf(main).getNextStartedActivity());
		// login only sets the session in UserInfo; the login screen itself is never run.
		login(newUser());
		write.performClick();
		assertStarted(PublishCircleActivity.class, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void likeFromListAndDetailsCountsOnce() throws Exception {
		String author = newUser();
		int listTopic = addTopic(author, "列表里点赞", img("l1"));
		int detailTopic = addTopic(author, "详情里点赞", img("d1"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		PullToRefreshListView list = circleList(main);
		BaseListAdapter<?> topics = adapter(list);
		assertTrue(waitFor(() -> topics.getCount() > 1));
		// detailTopic was added later and is expected at position 0, so listTopic sits at 1.
		assertEquals(listTopic, ((Topic) topics.getItem(1)).topicId);
		View row = row(list, 1);
		// Still signed out here, so the like goes to the login screen and counts nothing.
		row.findViewById(R.id.like_icon).performClick();
		assertStarted(LoginActivity.class, shadowOf(main).getNextStartedActivity());

		login(newUser());
		row.findViewById(R.id.like_icon).performClick();
		assertTrue(waitFor(() -> "点赞成功".equals(ShadowToast.getTextOfLatestToast())));
		// The row is fetched again because the like may rebind or recreate the list's child views.
		assertEquals("1", text(row(list, 1), R.id.like_num));
		// A second like from the same user is refused by toast and the count stays at 1.
		row(list, 1).findViewById(R.id.like_icon).performClick();
		assertTrue(waitFor(() -> "您已经赞过了".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("1", text(row(list, 1), R.id.like_num));

		// Position 0 holds detailTopic, the one liked only from the details screen.
		CircleDetailsActivity details = openDetails(main, list, 0, detailTopic);
		View likeIcon = details.findViewById(R.id.like_icon);
		likeIcon.performClick();
		assertTrue(waitFor(() -> "点赞成功".equals(ShadowToast.getTextOfLatestToast())));
		likeIcon.performClick();
		assertTrue(waitFor(() -> "您已经赞过了".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("1", text(details.getWindow().getDecorView(), R.id.like_num));
		// Both server counts are 1: each refused repeat added nothing.
		assertEquals(1, topicOnServer(detailTopic).getInt("loveNum"));
		assertEquals(1, topicOnServer(listTopic).getInt("loveNum"));
	}

	/** A reused topic row shows no other user's avatar: neither one it showed nor one still on its way. */
	@Test
	public void aReusedRowShowsOnlyItsOwnAvatar() throws Exception {
		String author = newUser();
		// Gives the author a loadable icon; sMobile makes its file name differ from run to run.
		api("/user/completeInfo.json", "sessionId", author, "userIcon", img("icon" + sMobile));
		addTopic(author, "有头像", img("a1"));
		String other = newUser();
		// An icon path under /files/none/, which the test relies on failing to load.
		api("/user/completeInfo.json", "sessionId", other, "userIcon", mServer.baseUrl() + "/files/none/icon.png");
		addTopic(other, "头像打不开", img("b1"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		PullToRefreshListView list = circleList(main);
		BaseListAdapter<?> topics = adapter(list);
		// The other user's topic is newest, so it is item 0 and the author's topic is item 1.
		assertTrue(waitFor(() -> topics.getCount() > 1 && "头像打不开".equals(((Topic) topics.getItem(0)).content)));
		ListView lv = list.getRefreshableView();

		// the author's row is reused for a user whose icon fails; a second row with the icon tells when it came
		View row = topics.getView(1, null, lv);
		View second = topics.getView(1, null, lv);
		// row is rebound to the topic whose icon fails while its first load is still pending;
		// second stays bound to the author.
		topics.getView(0, row, lv);
		// the image loader hands its answers over after a short delay
		assertTrue(waitFor(() -> {
			// The looper is advanced on each poll because the loader posts its answer to the main
			// thread.
			settle();
			return !defaultAvatar(second);
		}));
		// second now shows the icon, so the load row started has arrived too, yet row must still
		// show the default avatar.
		assertTrue(defaultAvatar(row));
		// Rebinding a view that already shows an icon must put the default avatar back.
		topics.getView(0, second, lv);
		settle();
		assertTrue(defaultAvatar(second));
	}

	@Test
	public void commentFromListAndDetailsEmptyRefused() throws Exception {
		int topicId = addTopic(newUser(), "来评论吧", img("c1"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		PullToRefreshListView list = circleList(main);
		BaseListAdapter<?> topics = adapter(list);
		assertTrue(waitFor(() -> topics.getCount() > 0 && ((Topic) topics.getItem(0)).topicId == topicId));
		row(list, 0).findViewById(R.id.comment_icon).performClick();
		assertStarted(LoginActivity.class, shadowOf(main).getNextStartedActivity());
		// Signed out, no comment dialog appears at all.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		login(newUser());
		row(list, 0).findViewById(R.id.comment_icon).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// An empty comment is refused with a toast, and the dialog stays open for a retry.
		dialog.findViewById(R.id.ok).performClick();
		assertEquals("说点什么吧", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.coment)).setText("列表里的评论");
		dialog.findViewById(R.id.ok).performClick();
		assertTrue(waitFor(() -> "已评论".equals(ShadowToast.getTextOfLatestToast())));
		// The row's comment count rises to 1 without a reload.
		assertEquals("1", text(row(list, 0), R.id.comment_num));

		CircleDetailsActivity details = openDetails(main, list, 0, topicId);
		BaseListAdapter<?> comments = adapter(detailsList(details));
		// The details list holds the single comment made from the list.
		assertTrue(waitFor(() -> comments.getCount() == 1));
		details.findViewById(R.id.bottom_bar).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.coment)).setText("详情里的评论");
		dialog.findViewById(R.id.ok).performClick();
		assertTrue(waitFor(() -> comments.getCount() == 2));
		// The new comment comes first, above the older one from the list.
		assertEquals("详情里的评论", ((com.dorrotix.mobile.circle.model.CircleCommentsListResponseModel.Comment)
				comments.getItem(0)).content);
		assertEquals("2", text(details.getWindow().getDecorView(), R.id.comment_num));
		// The server counts both comments, one from each screen.
		assertEquals(2, topicOnServer(topicId).getInt("reviewNum"));
	}

	@Test
	public void detailsShowBannerFullPictureAndPagedCommentsOnceEach() throws Exception {
		String user = newUser();
		// Two picture URLs joined by a semicolon give two banner pages.
		int topicId = addTopic(user, "很多评论", img("p1") + ";" + img("p2"));
		// 25 comments: one full page of 20 plus a second page of 5.
		for (int i = 0; i < 25; i++) {
			api("/group/reviewTopic.json", "sessionId", user, "topicId", String.valueOf(topicId), "content", "评论" + i);
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		PullToRefreshListView list = circleList(main);
		BaseListAdapter<?> topics = adapter(list);
		assertTrue(waitFor(() -> topics.getCount() > 0 && ((Topic) topics.getItem(0)).topicId == topicId));
		CircleDetailsActivity details = openDetails(main, list, 0, topicId);
		assertEquals("圈子详情", text(details.getWindow().getDecorView(), R.id.tv_title));
		assertEquals("很多评论", text(details.getWindow().getDecorView(), R.id.comment));
		assertEquals("25", text(details.getWindow().getDecorView(), R.id.comment_num));
		assertEquals(2, bannerCount(details));

		// tap the banner: the full picture
		View pager = details.findViewById(R.id.banners);
		// A DOWN and an UP at the same point 50 ms apart make a tap on the pager, which opens the
		// full picture.
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
		AlertDialog picture = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(picture.isShowing());
		assertNotNull(picture.findViewById(R.id.pic));
		picture.dismiss();

		// comments: 20 a page; each pull asks once, so no row comes twice
		PullToRefreshListView comments = detailsList(details);
		BaseListAdapter<?> rows = adapter(comments);
		assertTrue(waitFor(() -> rows.getCount() == 20));
		pullUp(comments);
		// Waits for at least 25 rather than exactly 25, so a second load of the same page would
		// show up as extra rows.
		assertTrue(waitFor(() -> rows.getCount() >= 25));
		settle();
		// After settling, 25 distinct ids in 25 rows prove the second page was added once.
		assertEquals(25, distinctComments(rows));
		assertEquals(25, rows.getCount());
		pullDown(comments);
		// A pull down reloads the first page in place of the rows loaded so far.
		assertTrue(waitFor(() -> rows.getCount() >= 20));
		settle();
		assertEquals(20, rows.getCount());
		assertEquals(20, distinctComments(rows));
	}

	@Test
	public void bannerSplitsPicturesOnCommaElseSemicolon() {
		// The empty piece between the two semicolons does not count as a picture.
		assertEquals(2, bannerCount(detailsOf("http://a/1.png;;http://a/2.png")));
		// a comma anywhere makes the comma the separator
		assertEquals(2, bannerCount(detailsOf("http://a/1.png,http://a/2.png;http://a/3.png")));
		// Three URLs, with the empty piece between the two commas left out.
		assertEquals(3, bannerCount(detailsOf("http://a/1.png,http://a/2.png,,http://a/3.png")));
	}

	@Test
	public void publishNeedsTextAndPictureThenShowsInTheList() throws Exception {
		login(newUser());
		// the phone's media store, which takes the camera's output file
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		PullToRefreshListView list = circleList(main);
		main.findViewById(R.id.write_comment_btn).performClick();
		Intent start = shadowOf(main).getNextStartedActivity();
		assertStarted(PublishCircleActivity.class, start);
		// Built from the captured intent, just as the system would start it.
		PublishCircleActivity publish = Robolectric.buildActivity(PublishCircleActivity.class, start).setup().get();
		RecyclerView grid = (RecyclerView) publish.findViewById(R.id.image_layout);

		// With neither text nor picture, the text is asked for first.
		publish.findViewById(R.id.publish_btn).performClick();
		assertEquals("说点什么吧", ShadowToast.getTextOfLatestToast());
		((EditText) publish.findViewById(R.id.edittext)).setText("  我的新话题  ");
		publish.findViewById(R.id.publish_btn).performClick();
		assertEquals("请先添加图片", ShadowToast.getTextOfLatestToast());

		// a picture from the gallery, then one from the camera; each is cropped and uploaded at once
		choosePicture(publish, grid, 1, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertTrue(waitFor(() -> grid.getAdapter().getItemCount() == 2));
		// Camera (source 0): the camera's result carries no data intent.
		choosePicture(publish, grid, 0, null);
		assertTrue(waitFor(() -> grid.getAdapter().getItemCount() == 3));

		// tap a picture: the preview; its delete mark removes it
		settle();
		grid.getChildAt(0).findViewById(R.id.iv_pic).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.pic));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Deleting the first picture leaves one picture and the add tile.
		grid.getChildAt(0).findViewById(R.id.delete).performClick();
		assertEquals(2, grid.getAdapter().getItemCount());

		publish.findViewById(R.id.publish_btn).performClick();
		assertTrue(waitFor(() -> "已发布".equals(ShadowToast.getTextOfLatestToast())));
		// A successful publish closes the screen.
		assertTrue(publish.isFinishing());
		JSONObject mine = api("/group/getTopicList.json", "pageIndex", "0").getJSONObject("body")
				.getJSONArray("topicList").getJSONObject(0);
		assertEquals("我的新话题", mine.getString("content"));
		// Only the uploaded copy reaches the server: its URL lies under /files/upload/, and the
		// deleted picture is absent.
		assertTrue(mine.getString("imageUrl").startsWith(mServer.baseUrl() + "/files/upload/"));
		assertEquals(1, mine.getString("imageUrl").split(";").length);

		pullDown(list);
		BaseListAdapter<?> topics = adapter(list);
		assertTrue(waitFor(() -> topics.getCount() > 0 && "我的新话题".equals(((Topic) topics.getItem(0)).content)));
	}

	@Test
	public void atMostNinePictures() {
		PublishCircleActivity publish = Robolectric.buildActivity(PublishCircleActivity.class).setup().get();
		RecyclerView grid = (RecyclerView) publish.findViewById(R.id.image_layout);
		ImagesAdapter images = (ImagesAdapter) grid.getAdapter();
		// Eight pictures put the add tile at adapter position 8.
		for (int i = 0; i < 8; i++) {
			images.addItem(img("n" + i));
		}
		settle();
		// With eight pictures, the add tile still opens the source dialog.
		View addTile = grid.findViewHolderForAdapterPosition(8).itemView.findViewById(R.id.iv_pic);
		addTile.performClick();
		AlertDialog source = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(source.isShowing());
		source.dismiss();

		images.addItem(img("n8"));
		settle();
		// Clears earlier dialogs so the assertNull below proves that no new one was shown.
		ShadowAlertDialog.reset();
		// With nine pictures the add tile, now at position 9, shows a toast and no dialog.
		grid.findViewHolderForAdapterPosition(9).itemView.findViewById(R.id.iv_pic).performClick();
		assertEquals("最多可以发布9张图片", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	// ---- the screens ----

	private PullToRefreshListView circleList(MainActivity main) {
		// Finds the circle tab among MainActivity's fragments; its list has the id content.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof CircleTabFragment) {
				return (PullToRefreshListView) f.getView().findViewById(R.id.content);
			}
		}
		// Reached when no CircleTabFragment is attached.
		throw new AssertionError("no circle tab");
	}

	private CircleDetailsActivity openDetails(MainActivity main, PullToRefreshListView list, int position,
			int topicId) {
		// Tapping a row must start CircleDetailsActivity with that topic as a serializable extra;
		// the activity is then built from that same intent.
		row(list, position).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertStarted(CircleDetailsActivity.class, intent);
		assertEquals(topicId, ((Topic) intent.getSerializableExtra("topic")).topicId);
		return Robolectric.buildActivity(CircleDetailsActivity.class, intent).setup().get();
	}

	/** Opens the details the way MyCircleListAdapter does, with a topic in hand. */
	private CircleDetailsActivity detailsOf(String imageUrl) {
		// A topic built here and never sent to the server: only the image string and a nickname
		// are set.
		Topic topic = new Topic();
		topic.topicId = -1;
		topic.imageUrl = imageUrl;
		topic.userDetail = new UserBaseInfo();
		topic.userDetail.nickName = "某人";
		// Uses the application context, since no activity starts this screen.
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), CircleDetailsActivity.class);
		intent.putExtra("topic", topic);
		return Robolectric.buildActivity(CircleDetailsActivity.class, intent).setup().get();
	}

	private static PullToRefreshListView detailsList(CircleDetailsActivity details) {
		return (PullToRefreshListView) details.findViewById(R.id.content);
	}

	private static int bannerCount(CircleDetailsActivity details) {
		Banner banner = (Banner) details.findViewById(R.id.banner);
		// The pager's adapter counts the valid pages; the tests rely on it leaving empty pieces
		// out.
		return ((BannerAdapter) ((android.support.v4.view.ViewPager) banner.findViewById(R.id.banners))
				.getAdapter()).getValidCount();
	}

	private static BaseListAdapter<?> adapter(PullToRefreshListView list) {
		// The list wraps its adapter in a HeaderViewListAdapter because of its header views;
		// unwrapping reaches the rows' own items.
		return (BaseListAdapter<?>) ((HeaderViewListAdapter) list.getRefreshableView().getAdapter())
				.getWrappedAdapter();
	}

	/**
	 * Returns the child view actually on screen, not a newly made one. With one header, position 0
	 * is index 1, and with first visible 0 that is child 1.
	 */
	private static View row(PullToRefreshListView list, int position) {
		settle();
		ListView lv = list.getRefreshableView();
		int index = position + lv.getHeaderViewsCount();
		// A row out of view has no child, so the list is scrolled to it and laid out again first.
		if (index < lv.getFirstVisiblePosition() || index > lv.getLastVisiblePosition()) {
			lv.setSelection(index);
			settle();
		}
		return lv.getChildAt(index - lv.getFirstVisiblePosition());
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static boolean defaultAvatar(View row) {
		// Compares the resource the drawable was made from with the default avatar.
		return shadowOf(((ImageView) row.findViewById(R.id.avatar)).getDrawable())
				.getCreatedFromResId() == R.drawable.default_avatar;
	}

	private static int distinctComments(BaseListAdapter<?> rows) {
		// A comment loaded twice would keep its topicReviewId, so the set's size counts each
		// comment once.
		Set<Integer> ids = new HashSet<Integer>();
		for (int i = 0; i < rows.getCount(); i++) {
			ids.add(((com.dorrotix.mobile.circle.model.CircleCommentsListResponseModel.Comment) rows.getItem(i))
					.topicReviewId);
		}
		return ids.size();
	}

	/** Taps the add tile, picks the source, and answers the gallery/camera and the crop screen. */
	private static void choosePicture(PublishCircleActivity publish, RecyclerView grid, int source, Intent pick)
			throws Exception {
		settle();
		// The last child in the grid is the add tile.
		grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.iv_pic).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 of the source dialog is the camera and item 1 the gallery, as the action check
		// below expects.
		shadowOf(dialog).clickOnItem(source);
		Intent picker = shadowOf(publish).getNextStartedActivityForResult().intent;
		assertEquals(source == 0 ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_PICK, picker.getAction());
		shadowOf(publish).receiveResult(picker, Activity.RESULT_OK, pick);
		// After either source, the activity asks for a crop.
		Intent crop = shadowOf(publish).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes a 400 by 400 JPEG to the crop's output path, as a crop app would, before
		// reporting success.
		Bitmap cropped = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(0xFF3A8EE6);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		cropped.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		Files.write(new File(out.getPath()).toPath(), jpeg.toByteArray());
		shadowOf(publish).receiveResult(crop, Activity.RESULT_OK, new Intent());
	}

	public static class MediaProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/8"));
			return out;
		}

		@Override
		public boolean onCreate() {
			// Returning true lets Robolectric set the provider up.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String s, String[] a) {
			return 0;
		}
	}

	/**
	 * Scrolls to the top, then drags down from y 20 to y 400.
	 */
	private static void pullDown(PullToRefreshListView list) {
		settle();
		list.getRefreshableView().setSelection(0);
		settle();
		pull(list, 20, 400);
	}

	/**
	 * Scrolls to the last row, then drags up from y 400 to y 20.
	 */
	private static void pullUp(PullToRefreshListView list) {
		settle();
		ListView lv = list.getRefreshableView();
		lv.setSelection(lv.getCount() - 1);
		settle();
		pull(list, 400, 20);
	}

	private static void pull(PullToRefreshListView list, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
		// Five equal steps: from 20 to 400 that is 96, 172, 248, 324 and 400, with the UP 60 ms
		// after the DOWN.
		for (int i = 1; i <= 5; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50,
					fromY + (toY - fromY) * i / 5, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 50, toY, 0));
	}

	private static void settle() {
		// Runs the main looper's tasks that fall due within the next 100 ms of its clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static boolean waitFor(BooleanSupplier condition) {
		return AppTestSupport.waitFor(condition, 10000);
	}

	private static void assertStarted(Class<?> expected, Intent intent) {
		assertNotNull(intent);
		// Compares class names, so only the target class of the intent is checked.
		assertEquals(expected.getName(), intent.getComponent().getClassName());
	}

	// ---- the server, for what other users do meanwhile ----

	private static void login(String sessionId) {
		// Sets the session only; nothing is sent to the server.
		UserInfo.getInstance().sessionId = sessionId;
	}

	/** Registers a new user and returns a session of theirs. */
	private String newUser() throws Exception {
		// Increments, then keeps the last eight digits, zero-padded: sMobile 1234567 becomes
		// 13901234568.
		String mobile = "139" + String.format("%08d", ++sMobile % 100000000);
		api("/auth/requestVerificationCode.json", "mobile", mobile, "verificationType", "1");
		// The verification code is read from the server for the same type, 1, that was requested.
		return api("/auth/register.json", "mobile", mobile, "passwd", "secret",
				"validateCode", mServer.lastCode(mobile, 1)).getJSONObject("body").getString("sessionId");
	}

	private static int addTopic(String sessionId, String content, String imageUrl) throws Exception {
		// Returns the new topic's id from the answer's body.
		return api("/group/addTopic.json", "sessionId", sessionId, "content", content, "imageUrl", imageUrl)
				.getJSONObject("body").getInt("topicId");
	}

	private static JSONObject topicOnServer(int topicId) throws Exception {
		// One page of 1000 is taken as the whole list; an id not found fails the test.
		JSONArray all = api("/group/getTopicList.json", "pageSize", "1000").getJSONObject("body")
				.getJSONArray("topicList");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getInt("topicId") == topicId) {
				return all.getJSONObject(i);
			}
		}
		throw new AssertionError("no topic " + topicId);
	}

	private String img(String name) {
		// A URL on mServer under files/img, named after the argument.
		return mServer.baseUrl() + "/files/img/" + name + ".png";
	}

	/**
	 * Arguments come in name, value pairs; only the values are URL-encoded. An odd count fails on
	 * the missing value.
	 */
	private static JSONObject api(String path, String... kv) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		// The base address comes from the dorrotix.api system property, not from mServer.
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("dorrotix.api") + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream o = c.getOutputStream()) {
			o.write(form.toString().getBytes("UTF-8"));
		}
		JSONObject answer = new JSONObject(new String(readAll(c), "UTF-8"));
		// Any respCode other than 200 fails the test, with the full answer as the message.
		assertEquals(answer.toString(), 200, answer.getJSONObject("status").getInt("respCode"));
		return answer;
	}

	private static byte[] readAll(HttpURLConnection c) throws Exception {
		try (java.io.InputStream in = c.getInputStream()) {
			// An HTTP error status makes getInputStream throw rather than return the error body.
			return in.readAllBytes();
		}
	}
}
