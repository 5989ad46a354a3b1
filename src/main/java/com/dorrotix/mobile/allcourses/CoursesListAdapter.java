/*
 * Shows each course as a row with a cover image, title, teacher, type name and intro, and opens
 * the course's detail screen when a row is tapped. Rows are recycled through a ViewHolder kept in
 * the view's tag. newViewHolder runs only for a freshly inflated row and also sizes its cover
 * there. The cover is fetched through the shared image loader, and the holder keeps the pending
 * request so a recycled row can cancel it before it shows another course.
 */
package com.dorrotix.mobile.allcourses;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cy.volley.toolbox.ImageLoader;
import com.dorrotix.mobile.Constants;
import com.dorrotix.mobile.CourseTypeManager;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.VolleyManager;
import com.dorrotix.mobile.base.BaseListAdapter;
import com.dorrotix.mobile.common.model.CourseModel;
import com.dorrotix.mobile.coursedetail.CourseDetailActivity;
import com.dorrotix.mobile.utils.ViewUtils;

import java.util.List;

public class CoursesListAdapter extends BaseListAdapter<CourseModel> {

	private Resources mRes;

	public CoursesListAdapter(Context context, Activity activity,
			List<CourseModel> courses) {
		super(context, activity, courses);
		mRes = context.getResources();
	}

	/**
	 * The click listener captures position and reads mDataList again at tap time, so it opens
	 * whatever course sits at that position when the row is tapped.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(mActivity,
					R.layout.common_courses_list_item, null);
			holder = newViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		CourseModel item = mDataList.get(position);
		// A reused row drops the cover request of the course it showed before, so its late answer
		// doesn't land on this course.
		if (holder.mCoverRequest != null) {
			holder.mCoverRequest.cancelRequest();
		}
		// A cover request is made only when the course has a URL; else the placeholder shows.
		if (!TextUtils.isEmpty(item.coverUrl)) {
			ImageLoader imageLoader = VolleyManager.getInstance()
					.getImageLoader();
			// The listener shows default_load_image while loading and default_load_err_image if
			// the load fails.
			holder.mCoverRequest = imageLoader.get(item.coverUrl, ImageLoader
					.getImageListener(holder.mCover,
							R.drawable.default_load_image,
							R.drawable.default_load_err_image));
		} else {
			holder.mCover.setImageResource(R.drawable.default_load_image);
		}

		holder.mTitle.setText(item.title);
		holder.mTeacher.setText(item.teacher);
		// The model holds a type key, and the manager turns it into the display name.
		holder.mCourseType.setText(CourseTypeManager.getInstance(mContext)
				.getTypeNameByKey(item.type));
		holder.mIntro.setText(item.intro);
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CourseDetailActivity.startSelfById(mActivity,
						mDataList.get(position).id,
						mDataList.get(position).coverUrl);
			}
		});
		return convertView;
	}

	private ViewHolder newViewHolder(View convertView) {
		ViewHolder holder = new ViewHolder();
		holder.mCover = (ImageView) convertView.findViewById(R.id.cover);
		holder.mTitle = (TextView) convertView.findViewById(R.id.title);
		holder.mIntro = (TextView) convertView.findViewById(R.id.intro);
		holder.mTeacher = (TextView) convertView.findViewById(R.id.teacher);
		holder.mCourseType = (TextView) convertView.findViewById(R.id.type);
		// The cast requires the cover's parent in the row layout to be a LinearLayout.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.mCover
				.getLayoutParams();
		// The cover is 80dp tall and as wide as that height divided by COURSE_THUMBNAIL_H_W_RATIO,
		// truncated to int. For example, a ratio of 0.5 would make it 160dp wide.
		params.height = ViewUtils.dipToPixel(80);
		params.width = (int) (params.height / Constants.COURSE_THUMBNAIL_H_W_RATIO);

		holder.mCover.setLayoutParams(params);
		return holder;
	}

	static class ViewHolder {
		public ImageView mCover;
		public TextView mTitle;
		public TextView mTeacher;
		public TextView mIntro;
		public TextView mCourseType;
		/**
		 * Request for the last course with a URL that this row showed. It is set only in that
		 * case, so rows that have only shown URL-less courses keep null.
		 */
		public ImageLoader.ImageContainer mCoverRequest;
	}

}
