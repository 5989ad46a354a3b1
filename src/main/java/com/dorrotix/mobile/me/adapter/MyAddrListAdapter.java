/*
 * Shows the user's saved addresses with name, phone, address and a marker on the default one, and
 * hands a tapped address to the hosting MyAddrListActivity through selectAddr. The adapter must be
 * built with a MyAddrListActivity, since the constructor casts the activity to that type and keeps
 * it for click handling.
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
import com.dorrotix.mobile.me.MyAddrListActivity;
import com.dorrotix.mobile.me.model.MyAddrListResponseModel;
import com.dorrotix.mobile.me.model.MyAddrListResponseModel.Address;

import java.util.List;

public class MyAddrListAdapter extends
		BaseListAdapter<MyAddrListResponseModel.Address> {
	public static int NORMAL_STATE = 0;
	public static int EDIT_STATE = 1;

	private int mState = NORMAL_STATE;
	private ItemLongClickCallback mItemLongClickCallback;
	private MyAddrListActivity mMyAddrListActivity;

	public interface ItemLongClickCallback {
		public void onItemLongClickCallback(View view, Address address);
	}

	public MyAddrListAdapter(Context context, Activity activity,
			List<Address> list, ItemLongClickCallback callback) {
		super(context, activity, list);
		mItemLongClickCallback = callback;
		// Casting here means a wrong host fails when the adapter is built, not on the first tap.
		mMyAddrListActivity = (MyAddrListActivity) activity;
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
			convertView = View.inflate(mActivity, R.layout.my_address_list_item,
					null);
			ViewHolder holder = newViewHolder(convertView);
			convertView.setTag(holder);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		final Address model = mDataList.get(position);
		holder.mName.setText(model.realName);
		holder.mPhone.setText(model.userMobile);
		holder.mAddress.setText(model.address);
		if (model.status == 1) {// 当前是默认地址
			holder.mDefaultTag.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the tag's space, so rows with and without the
			// marker keep the same layout; every status other than 1 hides it.
			holder.mDefaultTag.setVisibility(View.INVISIBLE);
		}
		// The listener goes on the inner address_item_bg view, not the whole row, and is reset on
		// each bind so it always refers to the address the row now shows.
		holder.mItem.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mMyAddrListActivity.selectAddr(model);
			}
		});
		return convertView;
	}

	private ViewHolder newViewHolder(View convertView) {
		ViewHolder holder = new ViewHolder();
		holder.mDefaultTag = (TextView) convertView
				.findViewById(R.id.default_tag);
		holder.mName = (TextView) convertView.findViewById(R.id.name);
		holder.mPhone = (TextView) convertView.findViewById(R.id.phone);
		holder.mAddress = (TextView) convertView.findViewById(R.id.address);
		holder.mItem = convertView.findViewById(R.id.address_item_bg);
		return holder;
	}

	/**
	 * Filled once per inflated row by newViewHolder; mItem is the tappable background view.
	 */
	static class ViewHolder {
		public TextView mDefaultTag;
		public TextView mName;
		public TextView mPhone;
		public TextView mAddress;
		public View mItem;
	}
}
