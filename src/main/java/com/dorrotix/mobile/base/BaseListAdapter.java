/*
 * Generic list adapter over a mutable list that also tracks how many pages have been appended.
 * curPageIndex starts at -1, meaning no page is loaded, so getNextPageIndex first returns 0. Each
 * addPageItems call raises it by one, and both clean methods reset it. Subclasses supply getView.
 */
package com.dorrotix.mobile.base;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class BaseListAdapter<T> extends BaseAdapter {

	protected LayoutInflater mInflater;

	protected Context mContext;

	protected Activity mActivity;

	protected List<T> mDataList;

	protected int curPageIndex = -1;

	public BaseListAdapter(Context context, Activity activity, List<T> data) {
		this.mActivity = activity;
		init(context, data);
	}

	/**
	 * This constructor leaves mActivity null.
	 */
	public BaseListAdapter(Context context, List<T> data) {
		init(context, data);
	}

	public void cleanData() {
		mDataList.clear();
		curPageIndex = -1;
		notifyDataSetChanged();
	}

	public void cleanDataWithoutRefreshView() {
		mDataList.clear();
		curPageIndex = -1;
	}

	public void setCurPageIndex(int index) {
		this.curPageIndex = index;
	}

	/**
	 * Replaces the list but leaves curPageIndex unchanged.
	 */
	public void updateList(List<T> list) {
		mDataList = list;
		notifyDataSetChanged();
	}

	protected void init(Context context, List<T> data) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
		// A null list becomes an empty ArrayList so that counting and addAll work. A given list is
		// kept by reference, so the caller's later changes show here.
		if (data == null) {
			this.mDataList = new ArrayList<T>();
		} else {
			this.mDataList = data;
		}
	}

	/**
	 * Example: after two pages curPageIndex is 1 and getNextPageIndex returns 2.
	 */
	public void addPageItems(List<T> items) {
		curPageIndex += 1;
		mDataList.addAll(items);
		notifyDataSetChanged();
	}

	public int getNextPageIndex() {
		return curPageIndex + 1;
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return convertView;
	}

	protected boolean isLastItem(int position) {
		return position == mDataList.size() - 1;
	}

}
