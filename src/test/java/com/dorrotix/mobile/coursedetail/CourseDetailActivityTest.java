/*
 * Drives the course details screen under Robolectric against the test server: cover and tabs,
 * playback with a saved position, network rules, full screen, downloads, favourites, long presses,
 * sharing and related courses. Screens are opened the way a course list row opens them, then tests
 * tap views and run the main looper by hand through idle. Every MediaPlayer the app creates is
 * recorded through a shadow listener, so lastPlayer can wait for the n-th one to play and
 * assertPlays can compare its source. The static helpers open, idle, text, fragment and list also
 * serve the comment tab tests.
 */
package com.dorrotix.mobile.coursedetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cy.downloader.providers.DownloadManager;
import com.cy.downloader.providers.downloads.DownloadService;
import com.cy.downloader.providers.downloads.ui.DownloadListActivity;
import com.dorrotix.mobile.AppTestSupport;
import com.dorrotix.mobile.Constants;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.allcourses.CoursesListAdapter;
import com.dorrotix.mobile.common.model.CourseCatalogueModel;
import com.dorrotix.mobile.common.model.CourseModel;
import com.dorrotix.mobile.coursedetail.dao.CourseDAO;
import com.dorrotix.mobile.coursedetail.dao.DBOpenHelper;
import com.dorrotix.mobile.me.FavListActivity;
import com.dorrotix.mobile.pulltorefresh.PullToRefreshListView;
import com.dorrotix.mobile.video.FullScreenVideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CourseDetailActivityTest {

	/** Every player the screens create, in order; the media framework knows any source as 60 s long. */
	private final List<MediaPlayer> mPlayers = new ArrayList<MediaPlayer>();
	/**
	 * Base URL of the test server, used to build expected video URLs such as base plus
	 * /files/video/course-2-1.mp4.
	 */
	private String mBase;

	@Before
	public void setUp() {
		mBase = AppTestSupport.server().baseUrl();
		// A 60 s duration for every source lets playback advance through the 5 s idle of the play
		// test without reaching the end.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// JUnit builds a new test instance for each test, so mPlayers starts empty each time and
		// counts only this test's players.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
	}

	/** Job 1: a course row opens the details: blurred cover, play tip, the four tabs, the intro. */
	@Test
	public void courseRowOpensDetails() {
		CourseDetailActivity a = open(1).get();
		// The play tip names the first chapter of course 1.
		assertEquals(a.getString(R.string.play_tips, "第1讲 认识数据透视表"), text(a, R.id.play_tips));
		ImageView cover = (ImageView) a.findViewById(R.id.cover_image);
		// The image loader hands its answers over after a short delay on the main looper.
		assertTrue(AppTestSupport.waitFor(() -> {
			idle(100);
			return cover.getDrawable() instanceof BitmapDrawable;
		}, 15000));
		List<String> tabs = new ArrayList<String>();
		// Tab titles are gathered in layout order, so the string comparison checks their order as
		// well as their names.
		collectTexts(a.findViewById(R.id.tab_indicator), tabs);
		assertEquals("[简介, 目录, 相关, 评论]", tabs.toString());
		View intro = fragment(a, CourseDescriptionFragment.class).getView();
		assertEquals("Excel 数据分析入门", text(intro, R.id.des_title));
		assertEquals("分类：职业技能", text(intro, R.id.des_category));
	}

	/**
	 * Job 2: a course never played plays chapter 1 from 0; pausing saves chapter and position,
	 * which the next visit resumes; another chapter from the catalogue starts at 0.
	 */
	@Test
	public void playSavesPositionAndAnotherChapterStartsAtZero() {
		ActivityController<CourseDetailActivity> first = open(2);
		tap(first.get(), R.id.btn_play);
		MediaPlayer player = lastPlayer(1);
		// The first tap makes the first player, streaming chapter 1 from the server; the player
		// view is shown and the video field hidden.
		assertPlays(mBase + "/files/video/course-2-1.mp4", player);
		assertEquals(View.VISIBLE, first.get().findViewById(R.id.video_player).getVisibility());
		assertEquals(View.INVISIBLE, first.get().findViewById(R.id.video_field).getVisibility());
		// Advancing the clock by 5 s moves the player position to at least 5000 ms before the
		// screen is torn down.
		idle(5000);
		// Taking the screen through pause to destroy is what writes the history row read next,
		// with catalogueIndex 1 for chapter 1.
		first.pause().stop().destroy();
		CourseModel history = CourseDAO.getCourse(first.get(), DBOpenHelper.TABLE_STUDY_HISTORY_COURSES, 2);
		assertEquals(1, history.catalogueIndex);
		assertTrue(history.videoPlayPosition >= 5000);

		// A second visit makes a second player, which must resume at or after the saved 5000 ms.
		CourseDetailActivity again = open(2).get();
		tap(again, R.id.btn_play);
		player = lastPlayer(2);
		idle(100);
		assertTrue(player.getCurrentPosition() >= 5000);

		ListView catalogue = list(fragment(again, CourseCatalogueFragment.class));
		// Clicking catalogue row 1, chapter 2, makes a third player whose position is still under
		// 1000 ms after a 100 ms idle, so it started from 0 and not from the saved position.
		catalogue.getAdapter().getView(1, null, catalogue).performClick();
		player = lastPlayer(3);
		idle(100);
		assertPlays(mBase + "/files/video/course-2-2.mp4", player);
		assertTrue(player.getCurrentPosition() < 1000);
	}

	/** Job 2: offline with no file, and on mobile data with the setting off, play only explains. */
	@Test
	public void playOfflineOrOnMobileDataGivesDialogs() {
		CourseDetailActivity a = open(3).get();
		AppTestSupport.offline();
		tap(a, R.id.btn_play);
		// Offline with no file, the dialog shows the network-unavailable string.
		assertEquals(a.getString(R.string.network_unavailable), dialogMessage());
		AppTestSupport.setNetwork(ConnectivityManager.TYPE_MOBILE);
		tap(a, R.id.btn_play);
		assertEquals("当前的设置不允许在2G/3G/4G下观看视频!", dialogMessage());
		// Neither refusal may create a player.
		assertTrue(mPlayers.isEmpty());

		// commit writes the preference synchronously, so the next tap already sees playing on
		// mobile data allowed.
		a.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("play_video_in_mobile_network", true)
				.commit();
		tap(a, R.id.btn_play);
		assertPlays(mBase + "/files/video/course-3-1.mp4", lastPlayer(1));
	}

	/** The player's full-screen button fills the window; back leaves full screen before the screen. */
	@Test
	public void fullScreenThenBackReturnsToTheScreen() {
		ActivityController<CourseDetailActivity> c = open(6);
		CourseDetailActivity a = c.get();
		tap(a, R.id.btn_play);
		lastPlayer(1);
		View player = a.findViewById(R.id.video_player);
		// The normal height is kept so the first back can be checked to restore it.
		int height = player.getLayoutParams().height;
		tap(a, R.id.video_full_screen);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.getLayoutParams().height);
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// The first back only leaves full screen: the height is restored and the activity keeps
		// running; only the second back finishes it.
		a.onBackPressed();
		assertEquals(height, player.getLayoutParams().height);
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	/**
	 * Job 3: the current chapter is queued once (Wi-Fi only, as the setting is off), fetched to
	 * DIR_VIDEO/<course>/<chapter>, then played from the file; the download list plays it full
	 * screen.
	 */
	@Test
	public void downloadQueuesOnceThenPlaysTheFile() {
		CourseDetailActivity a = open(4).get();
		// The first tap queues chapter 1 and the second finds it already queued, so one request
		// remains.
		tap(a, R.id.btn_download);
		assertEquals("开始下载 第1讲 自我介绍", ShadowToast.getTextOfLatestToast());
		tap(a, R.id.btn_download);
		assertEquals("该课程已在下载任务中", ShadowToast.getTextOfLatestToast());
		List<DownloadManager.Request> downloads = DownloadManager.getDownloads();
		assertEquals(1, downloads.size());
		DownloadManager.Request request = downloads.get(0);
		// The mobile-data download setting is not turned on in this test, so the request is
		// limited to Wi-Fi.
		assertEquals(DownloadManager.NETWORK_WIFI, request.getAllowedNetworkTypes());

		// The download service is created so the queued request actually runs; it is destroyed in
		// finally even when the wait times out.
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
		try {
			assertTrue(AppTestSupport.waitFor(() -> request.getStatus() == DownloadManager.STATUS_SUCCESSFUL, 15000));
		} finally {
			service.destroy();
		}
		// The file lands under DIR_VIDEO, then the course id 4, then the chapter title as its
		// name.
		File file = new File(Constants.DIR_VIDEO + "/4/第1讲 自我介绍");
		assertTrue(file.length() > 0);

		// Once the file exists, play uses the local path instead of the server URL.
		tap(a, R.id.btn_play);
		assertPlays(file.getPath(), lastPlayer(1));

		a.findViewById(R.id.btn_download).performLongClick();
		Intent list = shadowOf(a).getNextStartedActivity();
		assertEquals(DownloadListActivity.class.getName(), list.getComponent().getClassName());
		DownloadListActivity downloadList = Robolectric.buildActivity(DownloadListActivity.class, list).setup().get();
		ListView rows = (ListView) downloadList.findViewById(R.id.download_list);
		// populateItems lays out the rows so that getChildAt(0) returns the first download row to
		// click.
		shadowOf(rows).populateItems();
		rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
		Intent full = shadowOf(downloadList).getNextStartedActivity();
		assertEquals(FullScreenVideoActivity.class.getName(), full.getComponent().getClassName());
		Robolectric.buildActivity(FullScreenVideoActivity.class, full).setup();
		// The full-screen screen makes the second player, again on the local file.
		assertPlays(file.getPath(), lastPlayer(2));
	}

	/**
	 * Download rules: a chapter title reaching outside the course folder is refused; on mobile
	 * data the setting decides, and when it allows, mobile data and Wi-Fi are both allowed.
	 */
	@Test
	public void downloadRefusesTitlesOutsideTheFolderAndFollowsTheMobileSetting() {
		// A chapter title with ../ would place the file outside the course folder, so the tap ends
		// in a failure toast and nothing is queued.
		CourseDetailActivity a = openModel(new CourseCatalogueModel("../escape", mBase + "/files/video/course-5-1.mp4"));
		tap(a, R.id.btn_download);
		assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
		assertTrue(DownloadManager.getDownloads().isEmpty());

		a = openModel(new CourseCatalogueModel("第1讲", mBase + "/files/video/course-5-1.mp4"));
		AppTestSupport.setNetwork(ConnectivityManager.TYPE_MOBILE);
		tap(a, R.id.btn_download);
		assertEquals("当前的设置不允许在2G/3G/4G下下载视频!", dialogMessage());
		assertTrue(DownloadManager.getDownloads().isEmpty());
		a.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
				.putBoolean("download_video_in_mobile_network", true).commit();
		tap(a, R.id.btn_download);
		// After the setting is turned on, the request allows both networks: the bitwise OR of the
		// mobile and Wi-Fi flags.
		assertEquals(DownloadManager.NETWORK_MOBILE | DownloadManager.NETWORK_WIFI,
				DownloadManager.getDownloads().get(0).getAllowedNetworkTypes());
	}

	/** Job 4: the favourite button adds the course to the local table and removes it again. */
	@Test
	public void favouriteTogglesIconAndTable() {
		CourseDetailActivity a = open(5).get();
		ImageView fav = (ImageView) a.findViewById(R.id.btn_fav);
		// The icon is identified by the resource it was created from: off before, on after the
		// first tap, off again after the second.
		assertEquals(R.drawable.actionbar_ico_favorites_off, shadowOf(fav.getDrawable()).getCreatedFromResId());
		tap(a, R.id.btn_fav);
		assertEquals("成功添加至\"我的收藏\"", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.actionbar_ico_favorites_on, shadowOf(fav.getDrawable()).getCreatedFromResId());
		assertTrue(CourseDAO.isExist(a, DBOpenHelper.TABLE_FAVORITE_COURSES, 5));
		tap(a, R.id.btn_fav);
		assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.actionbar_ico_favorites_off, shadowOf(fav.getDrawable()).getCreatedFromResId());
		assertFalse(CourseDAO.isExist(a, DBOpenHelper.TABLE_FAVORITE_COURSES, 5));
	}

	/** A long press on the download or favourite button opens its list only: nothing is downloaded or kept. */
	@Test
	public void longPressOpensTheListOnly() {
		CourseDetailActivity a = open(5).get();
		longPress(a, R.id.btn_download);
		// Each long press must start its list screen without the click action also running, which
		// the empty queue and the missing favourite row confirm.
		assertEquals(DownloadListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		longPress(a, R.id.btn_fav);
		assertEquals(FavListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(DownloadManager.getDownloads().isEmpty());
		assertFalse(CourseDAO.isExist(a, DBOpenHelper.TABLE_FAVORITE_COURSES, 5));
	}

	/** Job 6: share hands the course to the share screen. */
	@Test
	public void shareHandsTheCourseOn() {
		CourseDetailActivity a = open(6).get();
		tap(a, R.id.btn_share);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		// The share tap starts a chooser, and the actual send intent is wrapped inside it as
		// EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("雅思写作"));
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
	}

	/** Job 7: a row of the related courses tab opens that course's details. */
	@Test
	public void relatedCourseRowOpensThatCourse() {
		CourseDetailActivity a = open(7).get();
		ListView related = list(fragment(a, CourseAboutFragment.class));
		int first = related.getHeaderViewsCount();
		View row = related.getAdapter().getView(first, null, related);
		// The first related row of course 7 is another course, checked by its title before the
		// click.
		assertEquals("读懂财务报表", text(row, R.id.title));
		row.performClick();
		// The next details screen is built from the intent that the row click started, then waited
		// on until its cn view shows.
		CourseDetailActivity next = Robolectric.buildActivity(CourseDetailActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		assertTrue(AppTestSupport.waitFor(() -> next.findViewById(R.id.cn).getVisibility() == View.VISIBLE, 10000));
		assertEquals(next.getString(R.string.play_tips, "第1讲 资产负债表"), text(next, R.id.play_tips));
	}

	// ---- the user's steps

	/** Opens the details the way a course row does. */
	static ActivityController<CourseDetailActivity> open(int courseId) {
		// A plain activity hosts the list adapter, so the row click starts the details the same
		// way the course list does.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		List<CourseModel> rows = new ArrayList<CourseModel>();
		// Only the id is filled in; the title is empty and the cover null.
		rows.add(new CourseModel(courseId, "", null));
		new CoursesListAdapter(host, host, rows).getView(0, null, new ListView(host)).performClick();
		ActivityController<CourseDetailActivity> c = Robolectric.buildActivity(CourseDetailActivity.class,
				shadowOf(host).getNextStartedActivity()).setup();
		CourseDetailActivity a = c.get();
		// The cn view turning visible is taken as the sign that the screen is filled. The
		// controller is returned so that tests can drive the lifecycle or deliver a new intent.
		assertTrue(AppTestSupport.waitFor(() -> a.findViewById(R.id.cn).getVisibility() == View.VISIBLE, 10000));
		return c;
	}

	/** Opens the details of a course handed over as a model (one chapter). */
	private static CourseDetailActivity openModel(CourseCatalogueModel chapter) {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// Course id 50 with a single given chapter, so the caller sets the chapter title and URL
		// used by the download rules.
		CourseModel course = new CourseModel(50, "本地课程", null);
		course.catalogues.add(chapter);
		CourseDetailActivity.startSelfByModel(host, course);
		CourseDetailActivity a = Robolectric.buildActivity(CourseDetailActivity.class,
				shadowOf(host).getNextStartedActivity()).setup().get();
		// Unlike open, this does not wait on cn; it only runs 100 ms of main-looper time.
		idle(100);
		return a;
	}

	static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		// The 500 ms of looper time lets dialogs, toasts and started activities be in place before
		// the next assertion.
		idle(500);
	}

	/** Holds a finger on the view past the long-press time, then lifts it. */
	private static void longPress(Activity a, int id) {
		View v = a.findViewById(id);
		long t = SystemClock.uptimeMillis();
		// The touch lands at (1,1) inside the view, and down and up share one down time, so they
		// form one gesture.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Running the looper past the long-press timeout plus 200 ms lets the posted long-press
		// check fire while the finger is still down.
		idle(ViewConfiguration.getLongPressTimeout() + 200);
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		idle(500);
	}

	static void idle(long ms) {
		// Runs the main looper's tasks that fall due within the next ms of its clock, which is how
		// playback positions and delayed posts advance in these tests.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static Fragment fragment(CourseDetailActivity a, Class<? extends Fragment> type) {
		// Returns the first match in the support fragment manager's list and fails the test if no
		// fragment of that type is attached.
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return f;
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	static ListView list(Fragment f) {
		// Each tab fragment used here holds a PullToRefreshListView with id content, and its inner
		// ListView carries the adapter, headers and footers.
		return ((PullToRefreshListView) f.getView().findViewById(R.id.content)).getRefreshableView();
	}

	private static void collectTexts(View v, List<String> out) {
		// Depth first: a TextView with text is taken as a leaf, empty ones are skipped, and groups
		// are walked child by child in order.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collectTexts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	private static String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Fails when no dialog has been shown; after the text is read, the dialog is dismissed so
		// it is closed before the next tap.
		assertNotNull(dialog);
		String message = ((TextView) dialog.findViewById(R.id.alert_message)).getText().toString();
		dialog.dismiss();
		return message;
	}

	/** The count-th player created, once it plays. */
	private MediaPlayer lastPlayer(int count) {
		// Waits up to 5 s for at least count players with the count-th one playing, then insists
		// on exactly count; lastPlayer(2) fails if a third player was also made.
		assertTrue(AppTestSupport.waitFor(() -> mPlayers.size() >= count && mPlayers.get(count - 1).isPlaying(), 5000));
		assertEquals(count, mPlayers.size());
		return mPlayers.get(count - 1);
	}

	private static void assertPlays(String urlOrPath, MediaPlayer player) {
		// Both sides go through DataSource.toDataSource, so a URL and a file path are compared in
		// the form the shadow stores.
		assertEquals(DataSource.toDataSource(urlOrPath), shadowOf(player).getDataSource());
	}
}
