/*
 * Binds messages to rows that show a title, a formatted creation date and the content, and turns a
 * tap into navigation chosen by the message's type. changToState and isEditState keep a mode flag
 * for callers, and each mode change redraws the list.
 */
package com.dorrotix.mobile.me.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrotix.mobile.R;
import com.dorrotix.mobile.base.BaseListAdapter;
import com.dorrotix.mobile.me.MyCircleListActivity;
import com.dorrotix.mobile.me.OrderListActivity;
import com.dorrotix.mobile.me.model.MessagesListResponseModel;
import com.dorrotix.mobile.me.model.MessagesListResponseModel.Message;
import com.dorrotix.mobile.utils.DateTimeUtils;

import java.util.List;

public class MessagesListAdapter extends
		BaseListAdapter<MessagesListResponseModel.Message> {
	public static int NORMAL_STATE = 0;
	public static int EDIT_STATE = 1;

	private int mState = NORMAL_STATE;
	private ItemLongClickCallback mItemLongClickCallback;

	public interface ItemLongClickCallback {
		public void onItemLongClickCallback(View view, Message msg);
	}

	public MessagesListAdapter(Context context, Activity activity,
			List<Message> list, ItemLongClickCallback callback) {
		super(context, activity, list);
		mItemLongClickCallback = callback;
	}

	public void changToState(int state) {
		mState = state;
		notifyDataSetChanged();
	}

	public boolean isEditState() {
		return mState == EDIT_STATE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mActivity, R.layout.messages_list_item,
					null);
			ViewHolder holder = newViewHolder(convertView);
			convertView.setTag(holder);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		final Message model = mDataList.get(position);
		// The handler captures this row's message, so it is replaced on every bind. Message types
		// other than 1 and 3 make the tap do nothing.
		convertView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (model.messageType == 1) {// 跳转到订单
					// Opens the order list with -1 and the all-orders title (全部订单) exactly as
					// given.
					OrderListActivity.startSelf(mActivity, -1,
							"全部订单");
				} else if (model.messageType == 3) {// 我的圈子
					MyCircleListActivity.startSelf(mActivity);
				}
			}
		});
		holder.mTitle.setText(model.messageTitle);
		// The date pattern is passed to DateTimeUtils.getDateString together with the message's
		// createdAt value.
		holder.mDate.setText(DateTimeUtils.getDateString(model.createdAt,
				"yyyy年M月d日 HH:mm"));
		holder.mMessage.setText(model.messageContent);
		return convertView;
	}

	private ViewHolder newViewHolder(View convertView) {
		ViewHolder holder = new ViewHolder();
		holder.mTitle = (TextView) convertView.findViewById(R.id.title);
		holder.mMessage = (TextView) convertView.findViewById(R.id.message);
		holder.mDate = (TextView) convertView.findViewById(R.id.date);
		return holder;
	}

	/**
	 * Caches the three text views of one row, so rebinding a recycled row skips findViewById.
	 */
	static class ViewHolder {
		public TextView mTitle;
		public TextView mMessage;
		public TextView mDate;
	}

}
