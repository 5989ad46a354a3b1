/*
 * Fragment that lists a course's catalogue. The owner passes an OnItemClickCallback to newInstance
 * and later a CourseModel to tryLoadCourseData. Once the view exists, loadCourseData builds a
 * CourseCatalogueListAdapter from the model's catalogues and catalogueIndex, and that adapter
 * forwards row clicks to the callback.
 */
package com.dorrotix.mobile.coursedetail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorrotix.mobile.R;
import com.dorrotix.mobile.base.BaseFragment;
import com.dorrotix.mobile.base.ILoadCourseData;
import com.dorrotix.mobile.common.model.CourseModel;
import com.dorrotix.mobile.pulltorefresh.PullToRefreshListView;

public class CourseCatalogueFragment extends BaseFragment implements
		ILoadCourseData {

	/**
	 * Receives the zero-based row position of the clicked catalogue entry.
	 */
	public interface OnItemClickCallback {
		public void callback(int position);
	}
	
	private PullToRefreshListView mContentListView;
	private CourseCatalogueListAdapter mContentListAdapter;
	private OnItemClickCallback mOnItemClickCallback;

	private CourseModel mCourseModel;

	public static CourseCatalogueFragment newInstance(OnItemClickCallback onItemClickCallback) {
        CourseCatalogueFragment f = new CourseCatalogueFragment();
        f.setOnItemClickCallback(onItemClickCallback);
        return f;
    }
	
	public void setOnItemClickCallback(OnItemClickCallback onItemClickCallback) {
		mOnItemClickCallback = onItemClickCallback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_course_catalogue, null);

		initView(rootView);

		return rootView;
	}

	private void initView(ViewGroup rootView) {
		mContentListView = (PullToRefreshListView) rootView.findViewById(R.id.content);
	}

	@Override
	protected void loadDataDelay() {
		super.loadDataDelay();

		loadCourseData(mCourseModel);
	}

	@Override
	public void tryLoadCourseData(CourseModel courseModel) {
		mCourseModel = courseModel;

		// Before onCreateView has found the list, the model is only stored and the flag set;
		// loadDataDelay then loads it.
		if (!isViewInitialized) {
			loadedDataBeforeViewInitialized = true;
			return;
		}

		loadCourseData(mCourseModel);
	}

	private void loadCourseData(CourseModel courseModel) {
		// avoid activity lost issue
		if (!isAdded()) {
			return;
		}
		
		// A fresh adapter is built on every load, so the highlighted entry starts from
		// catalogueIndex rather than from any earlier click.
		mContentListAdapter = new CourseCatalogueListAdapter(activity, activity, courseModel.catalogues, courseModel.catalogueIndex, mOnItemClickCallback);
		mContentListView.setAdapter(mContentListAdapter);
	}
}
