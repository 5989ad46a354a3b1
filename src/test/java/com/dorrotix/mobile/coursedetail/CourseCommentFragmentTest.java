/*
 * Exercises the course comments tab of the details screen under Robolectric against the test
 * server: loading, writing a comment after logging in, a related course swapped in place, and
 * paging past one page. It reuses the static helpers of CourseDetailActivityTest to open the
 * screen, find the tab's fragment and list, and run the main looper. It adds its own data-row
 * counter, a tap helper and a helper that seeds comments on the server. Checks poll with
 * AppTestSupport.waitFor because the lists fill from network answers.
 */
package com.dorrotix.mobile.coursedetail;

import static com.dorrotix.mobile.coursedetail.CourseDetailActivityTest.fragment;
import static com.dorrotix.mobile.coursedetail.CourseDetailActivityTest.idle;
import static com.dorrotix.mobile.coursedetail.CourseDetailActivityTest.list;
import static com.dorrotix.mobile.coursedetail.CourseDetailActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.dorrotix.mobile.AppTestSupport;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.UserInfo;
import com.dorrotix.mobile.cart.Shop;
import com.dorrotix.mobile.common.model.CourseCommentModel;
import com.dorrotix.mobile.me.LoginActivity;
import com.dorrotix.mobile.pulltorefresh.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CourseCommentFragmentTest {

	@Before
	public void setUp() {
		// Called before each test, so every screen here talks to the server that
		// AppTestSupport.server() provides.
		AppTestSupport.server();
	}

	/** Job 5: the comments load; writing one asks to log in first, then it shows after a pull. */
	@Test
	public void commentAfterLoginShowsInTheList() {
		CourseDetailActivity a = open(1).get();
		View tab = fragment(a, CourseCommentFragment.class).getView();
		ListView comments = list(fragment(a, CourseCommentFragment.class));
		// Course 1 starts with two comments on the server, and the first tap below comes while no
		// one is logged in, which is why it asks to log in.
		assertTrue(AppTestSupport.waitFor(() -> rows(comments) == 2, 10000));

		tap(a, tab, R.id.write_comment_btn);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("登录之后即可评论课程，现在就去登录？",
				((android.widget.TextView) ask.findViewById(R.id.alert_message)).getText().toString());
		// The positive button must start LoginActivity; the login screen is then built from that
		// very intent.
		ask.findViewById(R.id.alert_positive).performClick();
		Intent login = shadowOf(a).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		LoginActivity loginScreen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		((EditText) loginScreen.findViewById(R.id.login_id)).setText("13900139000");
		((EditText) loginScreen.findViewById(R.id.login_pwd)).setText("654321");
		tap(loginScreen, loginScreen.getWindow().getDecorView(), R.id.login);
		// Login finishes asynchronously, so the test goes on only once UserInfo reports a login
		// and holds an id.
		assertTrue(AppTestSupport.waitFor(() -> UserInfo.getInstance().isLogin() && UserInfo.getInstance().id != null,
				10000));

		tap(a, tab, R.id.write_comment_btn);
		AlertDialog write = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) write.findViewById(R.id.coment)).setText("讲得好 & 实用");
		((ViewGroup) write.findViewById(R.id.star)).getChildAt(3).performClick();
		write.findViewById(R.id.ok).performClick();
		// The toast confirms the server took the comment; the list is then refreshed by hand
		// before a third row is expected.
		assertTrue(AppTestSupport.waitFor(() -> "评价已提交".equals(ShadowToast.getTextOfLatestToast()), 10000));

		((PullToRefreshListView) tab.findViewById(R.id.content)).setRefreshing();
		assertTrue(AppTestSupport.waitFor(() -> rows(comments) == 3, 10000));
		// The new comment is read from the first position after the header views, so the list must
		// put the newest comment first.
		CourseCommentModel mine = (CourseCommentModel) comments.getAdapter().getItem(comments.getHeaderViewsCount());
		assertEquals("讲得好 & 实用", mine.comment);
		assertEquals(4, mine.score);
		assertEquals("小美", mine.name);
	}

	/** A related course opened in place (the screen is singleTop) lists its own comments only. */
	@Test
	public void aRelatedCourseOpenedInPlaceListsOnlyItsOwnComments() throws Exception {
		// Course 6 gets one seeded comment, while course 4 is expected to show exactly one of its
		// own.
		comment(6, 1);
		ActivityController<CourseDetailActivity> screen = open(4);
		CourseDetailActivity a = screen.get();
		ListView comments = list(fragment(a, CourseCommentFragment.class));
		assertTrue(AppTestSupport.waitFor(() -> rows(comments) == 1, 10000));

		ListView related = list(fragment(a, CourseAboutFragment.class));
		// Position header+1 is the second related row, which the title check shows is course 6,
		// the course the share test opens under the same title.
		View row = related.getAdapter().getView(related.getHeaderViewsCount() + 1, null, related);
		assertEquals("雅思写作", CourseDetailActivityTest.text(row, R.id.title));
		row.performClick();
		// The started intent goes back to the same controller as a new intent, so the same
		// activity and the same comments ListView must switch to course 6. A single row holding
		// course 6's first comment shows the old row was replaced rather than kept.
		screen.newIntent(shadowOf(a).getNextStartedActivity());
		assertTrue(AppTestSupport.waitFor(() -> rows(comments) == 1 && "课程6的评论1".equals(
				((CourseCommentModel) comments.getAdapter().getItem(comments.getHeaderViewsCount())).comment), 10000));
	}

	/** 22 comments: a pull down after the last page starts over, and a pull up reaches the last two again. */
	@Test
	public void aRefreshAfterTheLastPageLetsTheListPageOnAgain() throws Exception {
		// 22 comments give one full page of 20 plus a last page of 2, as the counts below show.
		comment(5, 22);
		CourseDetailActivity a = open(5).get();
		PullToRefreshListView ptr = (PullToRefreshListView) fragment(a, CourseCommentFragment.class).getView()
				.findViewById(R.id.content);
		ListView comments = ptr.getRefreshableView();
		assertTrue(AppTestSupport.waitFor(() -> rows(comments) == 20, 10000));
		// Going by the counts, true loads the next page (20 to 22) and false refreshes from the
		// start (back to 20). Each wait also needs the refresh indicator off, so the next pull
		// starts from a settled list.
		Shop.pull(ptr, true);
		assertTrue(AppTestSupport.waitFor(() -> rows(comments) == 22 && !ptr.isRefreshing(), 10000));
		Shop.pull(ptr, false);
		assertTrue(AppTestSupport.waitFor(() -> rows(comments) == 20 && !ptr.isRefreshing(), 10000));
		Shop.pull(ptr, true);
		assertTrue(AppTestSupport.waitFor(() -> rows(comments) == 22 && !ptr.isRefreshing(), 10000));
	}

	/** Adds n comments to the course on the server, as a new user. */
	private static void comment(int courseId, int n) throws Exception {
		// Signs in first so that UserInfo holds the id the add call posts as the author.
		Shop.signIn();
		for (int i = 1; i <= n; i++) {
			// The text joins the course id and the index: course 6 with i = 1 gives exactly the
			// text the related-course test looks for.
			Shop.call("course/ask/add.json", "goods_id", String.valueOf(courseId), "user_id",
					UserInfo.getInstance().id, "c_content", "课程" + courseId + "的评论" + i, "star", "5");
		}
	}

	private static int rows(ListView list) {
		// Counts data rows only; for example, 25 adapter items with 1 header and 2 footers give
		// 22.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static void tap(android.app.Activity a, View root, int id) {
		root.findViewById(id).performClick();
		// The 500 ms of main-looper time lets posted work, such as dialogs and started activities,
		// be ready for the next line.
		idle(500);
	}
}
