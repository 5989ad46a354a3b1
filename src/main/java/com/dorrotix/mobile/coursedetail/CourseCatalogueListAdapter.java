/*
 * Adapter for catalogue rows. It highlights the current entry with a visible play button and the
 * theme colour, while other rows get a plain colour and a hidden button. A click stores the new
 * current entry, reports the zero-based position to the callback and redraws the list so the
 * highlight moves.
 */
package com.dorrotix.mobile.coursedetail;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrotix.mobile.R;
import com.dorrotix.mobile.base.BaseListAdapter;
import com.dorrotix.mobile.common.model.CourseCatalogueModel;

import java.util.List;

public class CourseCatalogueListAdapter extends
        BaseListAdapter<CourseCatalogueModel> {

	private CourseCatalogueFragment.OnItemClickCallback mOnItemClickCallback;
	/**
	 * One-based: row position p is current when p equals this value minus one. So 3 highlights the
	 * third row, and 0 highlights none.
	 */
	private int mCurCatalogueIndex;
	
	public CourseCatalogueListAdapter(Context context, Activity activity,
	        List<CourseCatalogueModel> list, int curIndex, CourseCatalogueFragment.OnItemClickCallback onItemClickCallback) {
	    super(context, activity, list);
	    mOnItemClickCallback = onItemClickCallback;
	    mCurCatalogueIndex = curIndex;
    }

	@Override
    public View getView(final int position, View convertView,
            ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(mActivity, R.layout.course_catalogue_list_item, null);
			holder = newViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Both branches set visibility and colour because recycled views keep the state of the row
		// they showed before.
		if(position == mCurCatalogueIndex -1){
			holder.playBtn.setVisibility(View.VISIBLE);
			holder.title.setTextColor(mActivity.getResources().getColor(R.color.theme_color));
		}else{
			holder.playBtn.setVisibility(View.INVISIBLE);
			holder.title.setTextColor(mActivity.getResources().getColor(R.color.g1));
		}

		final CourseCatalogueModel model = mDataList.get(position);
		holder.title.setText(model.title);

		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stored one-based to match the comparison in getView; clicking position 4 stores
				// 5.
				mCurCatalogueIndex = position+1;
				
				if (mOnItemClickCallback != null) {
					mOnItemClickCallback.callback(position);
				}
				// Needed so that the old highlighted row is redrawn plain and the clicked one is
				// highlighted.
				notifyDataSetChanged();
			}
		});

		return convertView;
    }

	private ViewHolder newViewHolder(View convertView) {
	    ViewHolder holder = new ViewHolder();
	    holder.title = (TextView) convertView.findViewById(R.id.cat_title);
	    holder.playBtn = (ImageView) convertView.findViewById(R.id.play_btn);
        return holder;
    }

	static class ViewHolder {
		public TextView title;
		public ImageView playBtn;
	}
}
