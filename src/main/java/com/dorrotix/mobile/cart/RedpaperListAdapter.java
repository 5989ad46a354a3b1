/*
 * Binds Redpaper rows from BaseListAdapter's list into recycled item views and keeps a normal or
 * edit state flag. Tapping a row hands its model to RedpaperListActivity.setSelectResult.
 * Long-pressing passes the row view and model to ItemLongClickCallback.
 */
package com.dorrotix.mobile.cart;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrotix.mobile.R;
import com.dorrotix.mobile.base.BaseListAdapter;
import com.dorrotix.mobile.cart.RedpaperListResponseModel.Redpaper;
import com.dorrotix.mobile.utils.DateTimeUtils;
import com.dorrotix.mobile.utils.StringsUtils;

import java.util.List;

public class RedpaperListAdapter extends BaseListAdapter<Redpaper> {

	static class ViewHolder {
		public TextView mAmount;
		public TextView mDate;
		public TextView mDesc;
		private View mItem;
	}

	public static int NORMAL_STATE = 0;
	public static int EDIT_STATE = 1;
	/**
	 * Changed only through changToState, whose notifyDataSetChanged makes the list rebind its
	 * rows.
	 */
	private int mState = NORMAL_STATE;

	private ItemLongClickCallback mItemLongClickCallback;
	private RedpaperListActivity mRedpaperListActivity;

	public RedpaperListAdapter(Context context, Activity activity, List<Redpaper> dataList,
			ItemLongClickCallback longClickCallback) {
		super(context, activity, dataList);
		mItemLongClickCallback = longClickCallback;
		// The activity argument must be a RedpaperListActivity, or this cast throws
		// ClassCastException.
		mRedpaperListActivity = (RedpaperListActivity) activity;
	}

	private ViewHolder newViewHolder(View convertView) {
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.mAmount = (TextView) convertView.findViewById(R.id.redpaper_amount);
		viewHolder.mDesc = (TextView) convertView.findViewById(R.id.redpaper_desc);
		viewHolder.mDate = (TextView) convertView.findViewById(R.id.date);
		viewHolder.mItem = convertView.findViewById(R.id.item_panel);
		return viewHolder;
	}

	public void changToState(int state) {
		mState = state;
		notifyDataSetChanged();
	}

	public boolean isEditState() {
		return mState == EDIT_STATE;
	}

	@Override
	public View getView(int position, final View convertView, ViewGroup parent) {
		View view = null;
		ViewHolder holder = null;
		// A new row is inflated and its holder stored as the tag; a recycled row reuses that tag
		// instead of repeating findViewById.
		if (convertView == null) {
			view = View.inflate(mActivity, R.layout.redpaper_list_item, null);
			holder = newViewHolder(view);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		final Redpaper model = mDataList.get(position);
		holder.mDesc.setText(model.redpaperDesc);
		holder.mAmount.setText(StringsUtils.get2DecimalsWithFen(model.redpaperAmount));
		holder.mDate.setText(DateTimeUtils.getDateString(model.createdAt, "yyyy/MM/dd HH:mm"));

		// Listeners are set again on every bind, so a recycled row refers to its current model
		// rather than the one it showed before.
		holder.mItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mRedpaperListActivity.setSelectResult(model);
			}
		});
		holder.mItem.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				mItemLongClickCallback.onItemLongClickCallback(v, model);
				// Returning true consumes the long press, so the row's click listener does not
				// also fire.
				return true;
			}
		});
		return view;
	}

	public static interface ItemLongClickCallback {
		public void onItemLongClickCallback(View view, Redpaper model);
	}
}
