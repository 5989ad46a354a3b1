/*
 * Binds CourseModel items to grid cells inflated from picks_courses_grid_item, reusing recycled
 * cells through a ViewHolder kept in the view tag. Each bind sets the click listener, swaps the
 * cover image request and sets the title. The cell size is set only once, when a holder is first
 * made.
 */
package com.dorrotix.mobile.homepage;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cy.volley.toolbox.ImageLoader;
import com.dorrotix.mobile.Constants;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.VolleyManager;
import com.dorrotix.mobile.base.BaseListAdapter;
import com.dorrotix.mobile.common.model.CourseModel;
import com.dorrotix.mobile.coursedetail.CourseDetailActivity;
import com.dorrotix.mobile.utils.ViewUtils;

import java.util.List;

public class PicksGridAdapter extends BaseListAdapter<CourseModel> {

    public PicksGridAdapter(Context context, Activity activity,
            List<CourseModel> list) {
        super(context, activity, list);
    }

    /**
     * mDataList is read at position both when binding and again when the cell is clicked. A click
     * does nothing while ViewUtils.isFastDoubleClick() returns true.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(mActivity, R.layout.picks_courses_grid_item, null);
            holder = newViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The listener is set on every bind, so a recycled view opens the course it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    if (!ViewUtils.isFastDoubleClick()) { 
                        CourseModel course = mDataList.get(position);
                        CourseDetailActivity.startSelfById(mActivity, course.id, course.coverUrl);
                    }
                }
            });

        CourseModel course = mDataList.get(position);
        // A recycled cell drops the cover request of the course it showed before.
        if (holder.mCoverRequest != null) {
            holder.mCoverRequest.cancelRequest();
        }
        // With an empty or null coverUrl, no new request is made for this cell.
        if (!TextUtils.isEmpty(course.coverUrl)) {
            holder.mCoverRequest = VolleyManager.getInstance().getImageLoader()
                .get(course.coverUrl, ImageLoader.getImageListener(holder.mCover,
                        R.drawable.default_load_image, R.drawable.default_load_err_image));
        }
        holder.mTitle.setText(course.title);
        return convertView;
    }

    private ViewHolder newViewHolder(View rootView) {
        ViewHolder holder = new ViewHolder();
        holder.mCover = (ImageView) rootView.findViewById(R.id.course_cover);
        holder.mTitle = (TextView) rootView.findViewById(R.id.course_title);
        RelativeLayout layout = (RelativeLayout) rootView.findViewById(R.id.container);
        // The cast requires the container's parent in the item layout to be a LinearLayout.
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) layout.getLayoutParams();
        // Width is half the screen less three times the root's left padding. For example, a 1080
        // px screen with 15 px padding gives 540 - 45 = 495 px; the height is that width times
        // COURSE_THUMBNAIL_H_W_RATIO.
        param.width = ViewUtils.getScreenWidth(mContext)/2 - rootView.getPaddingLeft() * 3;
        param.height = (int) (param.width * Constants.COURSE_THUMBNAIL_H_W_RATIO);
        layout.setLayoutParams(param);
        return holder;
    }

    /**
     * Holds the cell's views and the image request last started for it, so the next bind can
     * cancel that request.
     */
    static class ViewHolder {
        public ImageView mCover;
        public TextView mTitle;
        public ImageLoader.ImageContainer mCoverRequest;
    }
}
