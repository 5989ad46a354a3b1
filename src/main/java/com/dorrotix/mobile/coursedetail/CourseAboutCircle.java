/*
 * Header view that inflates a container layout and adds one row per CircleModel, each showing a
 * cover image and a title. cleanData empties the container so that initData can be called again
 * without stacking rows.
 */
package com.dorrotix.mobile.coursedetail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrotix.mobile.R;
import com.dorrotix.mobile.common.model.CircleModel;

import java.util.List;

public class CourseAboutCircle extends LinearLayout {
	private LinearLayout mRecommendContainer;
	private Context mContext;

	public CourseAboutCircle(Context context) {
		super(context);
		mContext = context;

		// Inflating into this view must happen before initView, because the container it looks up
		// lives in that layout.
		LayoutInflater.from(context).inflate(
				R.layout.course_about_circle_recommends, this);
		initView();
	}

	/**
	 * 加载推荐圈子数据
	 * 
	 * @param list
	 */
	public void initData(List<CircleModel> list) {
		// An empty list adds no rows.
		for (CircleModel circle : list) {
			initCircleData(circle);
		}
	}

	// 初始化每条圈子
	private void initCircleData(CircleModel data) {
		View v = View.inflate(mContext, R.layout.recommend_circles_list_item,
				null);

		ImageView cover = (ImageView) v.findViewById(R.id.cover);
		// The model's id is used directly as a drawable resource id.
		cover.setImageResource(data.id);

		TextView title = (TextView) v.findViewById(R.id.title);
		title.setText(data.name);

		mRecommendContainer.addView(v);

		// 点击推荐圈子
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

	}

	public void cleanData() {
		mRecommendContainer.removeAllViews();
	}

	private void initView() {
		mRecommendContainer = (LinearLayout) findViewById(R.id.recommend_container);
	}
}
