/*
 * Fragment for a course's related content: a pull-to-refresh list with a circle header and a
 * subtitle header above a course list. When a CourseModel arrives through tryLoadCourseData, or
 * later through loadDataDelay, the list is reset to the course's bound courses and the header gets
 * two fixed circles. A refresh requests one page of courses of the same type through Volley. The
 * JSON reply is posted to the handler, parsed into CoursesListResponseModel and appended, and
 * pulling stops after the last page.
 */
package com.dorrotix.mobile.coursedetail;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cy.volley.toolbox.JsonObjectRequest;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.Urls;
import com.dorrotix.mobile.VolleyManager;
import com.dorrotix.mobile.allcourses.CoursesListAdapter;
import com.dorrotix.mobile.base.BaseFragment;
import com.dorrotix.mobile.base.BaseHandler;
import com.dorrotix.mobile.base.ILoadCourseData;
import com.dorrotix.mobile.common.model.CircleModel;
import com.dorrotix.mobile.common.model.CourseModel;
import com.dorrotix.mobile.homepage.model.CoursesListResponseModel;
import com.dorrotix.mobile.pulltorefresh.PullToRefreshListView;
import com.dorrotix.mobile.pulltorefresh.library.PullToRefreshBase;
import com.dorrotix.mobile.utils.LogUtils;
import com.dorrotix.mobile.utils.NetworkUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CourseAboutFragment extends BaseFragment implements
		ILoadCourseData {

	private PullToRefreshListView 	mContentListView;
	private CoursesListAdapter 		mContentListAdapter;
	private CourseAboutCircle		mAboutCircles;

	/**
	 * Must be set by tryLoadCourseData before any refresh, since onRefresh reads its type.
	 */
	private CourseModel mCourseModel;

	public static CourseAboutFragment newInstance() {
        CourseAboutFragment f = new CourseAboutFragment();
        return f;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_course_about, null);

		initView(rootView);

		return rootView;
	}

	private void initView(ViewGroup rootView) {
		mContentListView 		= (PullToRefreshListView)rootView.findViewById(R.id.content);
		// add extra views
		mAboutCircles = new CourseAboutCircle(activity);
		// Both headers are added in order before setAdapter at the end of this method, so the
		// circles sit above the subtitle.
		mContentListView.getRefreshableView().addHeaderView(mAboutCircles);

		mContentListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {

			@Override
			public void onPullEvent(PullToRefreshBase<ListView> refreshView,
					PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
				if (state == PullToRefreshBase.State.PULL_TO_REFRESH || state != PullToRefreshBase.State.RESET) {
				}
			}
		});

		mContentListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// The last-updated label shows the current date and time in abbreviated form.
				String label = DateUtils.formatDateTime(activity,
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);

				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// Do work to refresh the list here.
				requestData(mCourseModel.type);
			}
		});

		View v = View.inflate(activity, R.layout.course_about_circle_subtitle, null);
		((TextView)v.findViewById(R.id.subtitle)).setText(R.string.about_course);
		mContentListView.getRefreshableView().addHeaderView(v);

		mContentListAdapter = new CoursesListAdapter(activity, activity, null);
		mContentListView.setAdapter(mContentListAdapter);
		// Pulling starts disabled; the handler below also sets DISABLED once the last page has
		// arrived.
		mContentListView.setMode(PullToRefreshBase.Mode.DISABLED);
	}
	
	private void requestData(String courseType) {
		// With no network, cachePrior is passed to VolleyManager as the loadCache flag; the
		// adapter supplies the page number to fetch next.
		boolean cachePrior = !NetworkUtils.isNetworkConnected(activity);
		getCoursesByType(cachePrior, courseType, mContentListAdapter.getNextPageIndex());
	}

	private void getCoursesByType(boolean loadCache, String type, int pageIndex) {
		// Pages hold 20 courses. For page 2 and type "x" the url ends "pg.curPage=2&c_type=x"
		// before it is passed through Urls.getSecretUrl; with a null type the c_type part is left
		// out.
		String url = "http://api.shop.example/course/list.json?pg.size=20&pg.curPage=" + pageIndex;
		if (type != null) {
			url = url + "&c_type=" + type;
		}
		url = Urls.getSecretUrl(url, "&");
		JsonObjectRequest objRequest = new JsonObjectRequest(
				url, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// Success is tagged HTTP_OK in arg1 so that handleMessage parses it. The
						// refresh indicator is stopped on both success and error.
						Message msg = new Message();
						msg.arg1 = HttpURLConnection.HTTP_OK;
						msg.obj = response;
						handler.sendMessage(msg);
						checkRefreshCompleted();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtils.Log("error=" + error.getMessage());
						checkRefreshCompleted();
					}
				});
		
		objRequest.setTag("obj");
		VolleyManager.getInstance().addJsonObjectRequest(objRequest, pageIndex, loadCache);
	}

	private void checkRefreshCompleted() {
		// Call onRefreshComplete when the list has been refreshed.
		mContentListView.onRefreshComplete();
	}

	Handler handler = new BaseHandler<CourseAboutFragment>(this) {
		@Override
		public void handleMessage(Message msg) {
			// Messages tagged HTTP_PRECON_FAILED are ignored; any other message is taken to carry
			// a JSONObject reply.
			if (msg.arg1 == HttpURLConnection.HTTP_PRECON_FAILED) {
				;
			} else {
				JSONObject obj = (JSONObject) msg.obj;
				CoursesListResponseModel model = new CoursesListResponseModel(
						obj);
				LogUtils.Log("get course response-->" + msg.obj.toString());

				if (model.isRequestSuccess()) {
					loadCourses(model);
					// For example, curPage 3 with totalPage 3 disables pulling, so no page 4 is
					// requested.
					if (model.data.curPage >= model.data.totalPage)
						mContentListView.setMode(PullToRefreshBase.Mode.DISABLED);
				} else
					LogUtils.Log(model.status.toString());
			}
		};
	};

	private void loadCourses(CoursesListResponseModel model) {
		// avoid activity lost issue
		if (!isAdded()) {
			return;
		}

		List<CourseModel> courses = new ArrayList<CourseModel>();

		for (CoursesListResponseModel.Course course : model.data.list) {
			CourseModel courseModel = new CourseModel(course.info_id, course.c_name, course.img_path);
			courseModel.type = course.c_type;
			courseModel.intro = course.c_desc;
			courseModel.teacher = course.teacher;

			courses.add(courseModel);
		}

		// Adds after the existing items rather than replacing them, so successive pages
		// accumulate.
		mContentListAdapter.addPageItems(courses);
	}

	@Override
	protected void loadDataDelay() {
		super.loadDataDelay();

		// Runs the load that tryLoadCourseData postponed, using the stored mCourseModel.
		loadCourseData(mCourseModel);
	}

	@Override
	public void tryLoadCourseData(CourseModel courseModel) {
		mCourseModel = courseModel;

		// Before the view exists, the adapter and header are still null. The model is only kept
		// and the flag set, so that loadDataDelay can pick it up.
		if (!isViewInitialized) {
			loadedDataBeforeViewInitialized = true;
			return;
		}

		loadCourseData(mCourseModel);
	}

	private void loadCourseData(CourseModel courseModel) {
		// Clearing first means each new course replaces the previous list instead of adding to it.
		mContentListAdapter.cleanData();
		mContentListAdapter.addPageItems(courseModel.boundCourses);
		
		//circles
		mAboutCircles.cleanData();
		
		
		// The header, emptied above, is rebuilt from two fixed entries whose ids are drawable
		// resources used as their covers.
		List<CircleModel> recommend = new ArrayList<CircleModel>();
    	recommend.add(new CircleModel(R.drawable.course1, "相关圈子1"));
    	recommend.add(new CircleModel(R.drawable.course2, "相关圈子2"));
    	mAboutCircles.initData(recommend);	
	}
}
