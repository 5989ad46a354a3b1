/*
 * Shows one course's comments as a paged pull-to-refresh list and lets a logged-in user post a
 * rated comment. A course model arrives through tryLoadCourseData and is kept in mCourseModel;
 * each load clears the adapter and asks for the page index the adapter reports. Volley responses
 * are passed as a Message to the handler, which parses them, appends the page, stops paging after
 * the last page and toggles the empty-list tip. Posting builds an encoded query URL and reports
 * success with a toast, without reloading the list.
 */
package com.dorrotix.mobile.coursedetail;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cy.volley.toolbox.JsonObjectRequest;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.Urls;
import com.dorrotix.mobile.UserInfo;
import com.dorrotix.mobile.VolleyManager;
import com.dorrotix.mobile.base.BaseFragment;
import com.dorrotix.mobile.base.BaseHandler;
import com.dorrotix.mobile.base.BaseResponseModel;
import com.dorrotix.mobile.base.ILoadCourseData;
import com.dorrotix.mobile.common.model.CourseCommentModel;
import com.dorrotix.mobile.common.model.CourseModel;
import com.dorrotix.mobile.coursedetail.model.CommentListResponseModel;
import com.dorrotix.mobile.material.dialog.LAlertDialog;
import com.dorrotix.mobile.me.LoginActivity;
import com.dorrotix.mobile.pulltorefresh.PullToRefreshListView;
import com.dorrotix.mobile.pulltorefresh.library.PullToRefreshBase;
import com.dorrotix.mobile.utils.DateTimeUtils;
import com.dorrotix.mobile.utils.LogUtils;
import com.dorrotix.mobile.utils.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CourseCommentFragment extends BaseFragment implements ILoadCourseData {

	private PullToRefreshListView mContentListView;
	/**
	 * Set by tryLoadCourseData; refresh, paging and posting all read its id, so it must be set
	 * before any of them run.
	 */
	private CourseModel mCourseModel;
	/**
	 * Holds every loaded page and supplies the next page index, so clearing it restarts paging.
	 */
	private CourseCommentListAdapter mContentListAdapter;
	private TextView mNoCommentsTips;

	public CourseCommentFragment() {
	}

	public static CourseCommentFragment newInstance() {
		CourseCommentFragment fragment = new CourseCommentFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_course_comment, null);
		initView(rootView);
		return rootView;
	}

	private void initView(ViewGroup rootView) {
		mNoCommentsTips = (TextView) rootView.findViewById(R.id.no_comments_tips);

		mContentListView = (PullToRefreshListView) rootView.findViewById(R.id.content);
		mContentListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
		mContentListAdapter = new CourseCommentListAdapter(activity, activity, null);
		mContentListView.setAdapter(mContentListAdapter);
		mContentListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The label shows today's date in yyyy-MM-dd form only, so several refreshes on
				// one day show the same text.
				String label = "上次刷新：" + DateTimeUtils.getDateString(System.currentTimeMillis(), "yyyy-MM-dd");
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// A pull-down reloads from the first page rather than appending.
				loadCourseData(mCourseModel);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull-up appends the next page without clearing what is shown.
				requestData(mCourseModel.id);
			}
		});

		rootView.findViewById(R.id.write_comment_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logged-out users get the login prompt instead of the comment dialog.
				if (!UserInfo.getInstance().isLogin()) {
					showLoginDialog();
				} else {
					new CourseCommentDialog(activity, 5, new CourseCommentDialog.OnCommentListener() {
						@Override
						public void onComment(int score, String comment) {
							String encodedComment;
							try {
								// The comment is trimmed and URL-encoded because commentRequest
								// pastes it straight into the query string; if encoding fails,
								// nothing is sent.
								encodedComment = URLEncoder.encode(comment.trim(), "UTF-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								return;
							}
							commentRequest(score, encodedComment);
						}
					});
				}
			}
		});
	}

	private void showLoginDialog() {
		LAlertDialog.Builder builder = new LAlertDialog.Builder(activity);
		builder.setTitle("提示");
		builder.setMessage("登录之后即可评论课程，现在就去登录？");
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Only the positive button leaves this screen for login; the negative one just
				// closes the prompt.
				LoginActivity.startSelf(activity);
			}
		});
		LAlertDialog dg = builder.create();
		dg.show();
	}

	@Override
	protected void loadDataDelay() {
		super.loadDataDelay();
		// Loads from the stored model, so this path depends on tryLoadCourseData having set
		// mCourseModel first.
		loadCourseData(mCourseModel);
	}

	@Override
	public void tryLoadCourseData(CourseModel courseModel) {
		mCourseModel = courseModel;
		if (!isViewInitialized) {
			// Before the view exists the list and tip views are null, so the load is only flagged
			// and done later by loadDataDelay.
			loadedDataBeforeViewInitialized = true;
		} else {
			loadCourseData(mCourseModel);
		}
	}

	private void loadCourseData(CourseModel courseModel) {
		mNoCommentsTips.setVisibility(View.GONE);
		// From the first page again: a refresh or another course replaces the list, and may page on.
		mContentListAdapter.cleanData();
		// Re-enables pull-up paging, which the handler turns off once the last page has arrived.
		mContentListView.setMode(PullToRefreshBase.Mode.BOTH);
		requestData(courseModel.id);
	}

	private void requestData(int courseId) {
		// With no network connection the request is flagged to load from cache instead.
		getCoursesComments(!NetworkUtils.isNetworkConnected(activity), courseId, mContentListAdapter.getNextPageIndex());
	}

	private void getCoursesComments(boolean loadCache, int courseId, int pageIndex) {
		// Pages hold 20 comments; for example course 7, page 2 asks for curPage=2 with goods_id=7.
		String path = "http://api.lessons.example/course/ask/list.json?pg.size=20&pg.curPage=" + pageIndex + "&goods_id=" + courseId;
		String url = Urls.getSecretUrl(path, "&");
		JsonObjectRequest objRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(final JSONObject obj) {
				Message msg = new Message();
				msg.arg1 = HttpURLConnection.HTTP_OK;
				msg.obj = obj;
				handler.sendMessage(msg);
				// Both the success and the error callbacks end the refresh, so the pull indicator
				// stops either way.
				checkRefreshCompleted();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(final VolleyError error) {
				LogUtils.Log("error=" + error.getMessage());
				checkRefreshCompleted();
			}
		});
		objRequest.setTag("obj");
		objRequest.setForceRefresh(true);
		VolleyManager.getInstance().addJsonObjectRequest(objRequest, pageIndex, loadCache);
	}

	private void checkRefreshCompleted() {
		mContentListView.onRefreshComplete();
	}

	Handler handler = new BaseHandler<CourseCommentFragment>(this) {
		@Override
		public void handleMessage(Message msg) {
			// 412 (precondition failed) carries no comment list
			if (msg.arg1 != HttpURLConnection.HTTP_PRECON_FAILED) {
				CommentListResponseModel model = new CommentListResponseModel((JSONObject) msg.obj);
				LogUtils.Log("get comment response-->" + msg.obj.toString());
				if (model.isRequestSuccess()) {
					loadComment(model);
					// Once the current page reaches the total (say page 3 of 3), only pull-down
					// remains, so no further page is requested.
					if (model.data.curPage >= model.data.totalPage) {
						mContentListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
				} else {
					LogUtils.Log(model.status.toString());
				}
			}
			// Runs even when the response was skipped or failed, so the tip reflects whatever the
			// adapter already holds.
			if (mContentListAdapter.getCount() <= 0) {
				mNoCommentsTips.setVisibility(View.VISIBLE);
			} else {
				mNoCommentsTips.setVisibility(View.GONE);
			}
		}
	};

	private void loadComment(CommentListResponseModel model) {
		// A response can arrive after the fragment is detached; in that case nothing is added.
		if (!isAdded())
			return;
		List<CourseCommentModel> comments = new ArrayList<>();
		for (CommentListResponseModel.Comment comment : model.data.list) {
			// Each server comment is mapped field by field into the adapter's model.
			comments.add(new CourseCommentModel(comment.user_name, comment.c_content, comment.c_date, comment.star));
		}
		mContentListAdapter.addPageItems(comments);
	}

	private void commentRequest(int score, String comment) {
		String path = "http://api.lessons.example/course/ask/add.json?goods_id=" + mCourseModel.id + "&user_id=" + UserInfo.getInstance().id + "&c_content=" + comment + "&star="
				+ score;
		String url = Urls.getSecretUrl(path, "&");

		JsonObjectRequest objRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(final JSONObject obj) {
				LogUtils.Log("response=" + obj.toString());
				BaseResponseModel<Object> model = new BaseResponseModel<Object>(obj);
				if (model.isRequestSuccess()) {
					Toast.makeText(activity, "评价已提交", Toast.LENGTH_SHORT).show();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(final VolleyError error) {
				// A failed post is only logged; the user sees no message.
				LogUtils.Log("error=" + error.getMessage());
			}
		});

		objRequest.setTag("obj");
		// The page argument is fixed at 1 and cache use is off, because a post has no paging and
		// must reach the server.
		VolleyManager.getInstance().addJsonObjectRequest(objRequest, 1, false);
	}
}
