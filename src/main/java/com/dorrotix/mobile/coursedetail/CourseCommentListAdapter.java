/*
 * Builds the comment tab rows from mDataList. Each row view is inflated once and keeps a
 * ViewHolder in its tag, so a recycled row skips findViewById and is only refilled with the
 * comment at its position.
 */
package com.dorrotix.mobile.coursedetail;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrotix.mobile.R;
import com.dorrotix.mobile.base.BaseListAdapter;
import com.dorrotix.mobile.common.model.CourseCommentModel;
import com.dorrotix.mobile.utils.DateTimeUtils;
import com.dorrotix.mobile.widget.ScoreStar;

import java.util.List;

/**
 * Comment tab rows: name, time, stars (read-only) and text of each comment.
 */
public class CourseCommentListAdapter extends BaseListAdapter<CourseCommentModel> {

	public CourseCommentListAdapter(Context context, Activity activity, List<CourseCommentModel> list) {
		super(context, activity, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			// Inflated without a parent, so the item layout's root layout params are not applied
			// against the list.
			convertView = View.inflate(mActivity, R.layout.course_comment_list_item, null);
			holder = newViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// position comes from the list and is within mDataList.
		CourseCommentModel model = mDataList.get(position);
		holder.mName.setText(model.name);
		// commentTime is shown relative to now, as DateTimeUtils.getTime2Now formats it.
		holder.mDate.setText(DateTimeUtils.getTime2Now(model.commentTime));
		holder.mStar.setScore(model.score);
		holder.mComment.setText(model.comment);
		return convertView;
	}

	private ViewHolder newViewHolder(View convertView) {
		ViewHolder holder = new ViewHolder();
		holder.mName = (TextView) convertView.findViewById(R.id.name);
		holder.mDate = (TextView) convertView.findViewById(R.id.date);
		holder.mStar = (ScoreStar) convertView.findViewById(R.id.star);
		holder.mComment = (TextView) convertView.findViewById(R.id.comment);
		return holder;
	}

	/**
	 * Static, so it holds no reference to the adapter; its four fields are the child views looked
	 * up in newViewHolder.
	 */
	static class ViewHolder {
		public TextView mName;
		public TextView mDate;
		public ScoreStar mStar;
		public TextView mComment;
	}
}
