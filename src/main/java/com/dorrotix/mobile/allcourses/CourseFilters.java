/*
 * Builds a two-row filter panel for a course list: one radio group of course types, led by a "全部"
 * entry, and one of sort orders. The caller constructs it with a listener, then calls initData
 * with the type the list was opened from. initData fills both groups, gives each the same
 * listener, and fires the listener once so the list loads with the starting choice. Other code
 * reads the current choice through the index and string getters, and setAsFilter copies one
 * panel's choices onto another.
 */
package com.dorrotix.mobile.allcourses;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.dorrotix.mobile.CourseTypeManager;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.widget.ZXRadioGroup;

import java.util.ArrayList;

/**
 * 课程筛选、排序面板
 */
public class CourseFilters extends LinearLayout {

	private Context mContext;
	private OnFilterChangedListener mOnFilterChangedListener;

	private ZXRadioGroup mTypeRadioGroup;
	private ZXRadioGroup mSortRadioGroup;

	private ArrayList<String> mTypeList;
	private ArrayList<String> mSortList;

	public CourseFilters(Context context, OnFilterChangedListener listener) {
		super(context);
		mContext = context;
		mOnFilterChangedListener = listener;
		View v = LayoutInflater.from(context).inflate(R.layout.course_filters,
				this);
		mTypeRadioGroup = (ZXRadioGroup) v.findViewById(R.id.type_radio_group);
		mSortRadioGroup = (ZXRadioGroup) v.findViewById(R.id.sort_radio_group);
	}

	/**
	 * The listener fires only after both groups are filled, so any getter it calls sees the new
	 * contents.
	 */
	public void initData(String sourceCourseType) {
		initTypeList(sourceCourseType);
		initSortList();
		if (mOnFilterChangedListener != null) {
			mOnFilterChangedListener.onFilterChanged();
		}
	}

	/**
	 * Copies by index, so both panels must have been filled with the same lists in the same order.
	 */
	public void setAsFilter(CourseFilters filters) {
		mTypeRadioGroup.setChecked(filters.getCheckedTypeIndex());
		mSortRadioGroup.setChecked(filters.getCheckedSortIndex());
	}

	private void initTypeList(String sourceCourseType) {
		mTypeList = new ArrayList<String>();
		mTypeList.add("全部");
		String checkedString = null;
		for (String typeName : CourseTypeManager.getInstance(mContext)
				.getAllTypeNames()) {
			mTypeList.add(typeName);
			if (typeName.equals(sourceCourseType)) {
				checkedString = typeName;
			}
		}
		// If no type name equals sourceCourseType, including when it is null, index 0 ("全部") is
		// checked. Otherwise the first matching name's position is used, which is one more than
		// its position in the manager's list.
		mTypeRadioGroup.initContent(mTypeList, checkedString == null ? 0
				: mTypeList.indexOf(checkedString), mOnFilterChangedListener);
	}

	private void initSortList() {
		mSortList = new ArrayList<String>();
		mSortList.add("按最新");
		mSortList.add("按最热");
		mSortRadioGroup
				.initContent(mSortList, 0, mOnFilterChangedListener);
	}

	public String getSelectedFiltersString() {
		String filter = mTypeRadioGroup.getCheckedString();
		// Example: with "全部" and "按最热" checked the result is "全部类型·按最热". A named type is joined to
		// the sort as it stands.
		if("全部".equals(filter)){
			filter = filter + "类型";
		}
		filter = filter + "·"
				+ mSortRadioGroup.getCheckedString();
		return filter;
	}

	public int getCheckedTypeIndex() {
		return mTypeRadioGroup.getCheckedIndex();
	}

	public int getCheckedSortIndex() {
		return mSortRadioGroup.getCheckedIndex();
	}

	public String getCheckedTypeString() {
		return mTypeRadioGroup.getCheckedString();
	}

	public String getCheckedSortString() {
		return mSortRadioGroup.getCheckedString();
	}

	public interface OnFilterChangedListener {
		public void onFilterChanged();
	}

}
