/*
 * Fills a course's title, category, teacher and introduction text views from a CourseModel. It
 * uses the same deferred pattern as the comment tab: tryLoadCourseData stores the model and either
 * fills the views at once or, before the view exists, flags the load, which loadDataDelay later
 * runs from the stored model.
 */
package com.dorrotix.mobile.coursedetail;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrotix.mobile.CourseTypeManager;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.base.BaseFragment;
import com.dorrotix.mobile.base.ILoadCourseData;
import com.dorrotix.mobile.common.model.CourseModel;

public class CourseDescriptionFragment extends BaseFragment implements ILoadCourseData {

	private TextView mTitle;
	private TextView mType;
	private TextView mTeacher;
	private TextView mDescription;
	private CourseModel mCourseModel;

	public CourseDescriptionFragment() {
	}

	public static CourseDescriptionFragment newInstance() {
		CourseDescriptionFragment fragment = new CourseDescriptionFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_course_description, null);
		initView(rootView);
		return rootView;
	}

	private void initView(ViewGroup rootView) {
		mTitle = (TextView) rootView.findViewById(R.id.des_title);
		mType = (TextView) rootView.findViewById(R.id.des_category);
		mTeacher = (TextView) rootView.findViewById(R.id.des_teacher);
		mDescription = (TextView) rootView.findViewById(R.id.des_intro);
	}

	@Override
	protected void loadDataDelay() {
		super.loadDataDelay();
		loadCourseData(mCourseModel);
	}

	@Override
	public void tryLoadCourseData(CourseModel courseModel) {
		mCourseModel = courseModel;
		if (!isViewInitialized) {
			loadedDataBeforeViewInitialized = true;
		} else {
			loadCourseData(mCourseModel);
		}
	}

	private void loadCourseData(CourseModel courseModel) {
		// getResources needs the fragment to be attached, so a detached fragment skips filling.
		if (!isAdded())
			return;
		Resources res = getResources();
		// A null or empty field becomes an empty string, so the text never shows "null".
		mTitle.setText(TextUtils.isEmpty(courseModel.title) ? "" : courseModel.title);
		// The category shown is the display name looked up from the course's type key, inserted
		// into a format string.
		mType.setText(res.getString(R.string.course_des_category, CourseTypeManager.getInstance(activity).getTypeNameByKey(courseModel.type)));
		mTeacher.setText(res.getString(R.string.course_des_teacher, TextUtils.isEmpty(courseModel.teacher) ? "" : courseModel.teacher));
		mDescription.setText(res.getString(R.string.course_des_intro, TextUtils.isEmpty(courseModel.intro) ? "" : courseModel.intro));
	}
}
