/*
 * Lists function entries, each an icon and a name given as resource ids, and reports taps to an
 * optional ItemClickCallback. removeFunction and addFunction change the shared mDataList and
 * redraw at once.
 */
package com.dorrotix.mobile.me.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrotix.mobile.R;
import com.dorrotix.mobile.base.BaseListAdapter;
import com.dorrotix.mobile.me.model.FunctionModel;

import java.util.ArrayList;
import java.util.List;

public class FunctionsListAdapter extends BaseListAdapter<FunctionModel> {
	private ItemClickCallback mOnClickListener;

	public interface ItemClickCallback {
		public void onItemClick(int iconId);
	}

	public FunctionsListAdapter(Context context, Activity activity,
			List<FunctionModel> list, ItemClickCallback l) {
		super(context, activity, list);
		mOnClickListener = l;
	}

	/**
	 * Matches are gathered into a separate list first because removing from mDataList inside the
	 * for-each would break its iterator. Every entry with the given nameId is removed, and if
	 * nothing matches the list still redraws.
	 */
	public void removeFunction(int nameId) {
		List<FunctionModel> removeList = new ArrayList<FunctionModel>();
		for (FunctionModel function : mDataList) {
			if (nameId == function.nameId) {
				removeList.add(function);
			}
		}
		mDataList.removeAll(removeList);
		notifyDataSetChanged();
	}

	/**
	 * index must lie between 0 and the current size inclusive; List.add throws
	 * IndexOutOfBoundsException otherwise.
	 */
	public void addFunction(FunctionModel function, int index) {
		mDataList.add(index, function);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mActivity, R.layout.function_list_item,
					null);
			ViewHolder holder = newViewHolder(convertView);
			convertView.setTag(holder);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		final FunctionModel model = mDataList.get(position);
		holder.icon.setImageResource(model.iconId);
		// nameId goes to the int overload of setText, so it must be a string resource id.
		holder.name.setText(model.nameId);
		convertView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mOnClickListener != null) {
					// The callback receives the icon resource id rather than the position, so
					// callers tell entries apart by icon.
					mOnClickListener.onItemClick(model.iconId);
				}
			}
		});
		return convertView;
	}

	private ViewHolder newViewHolder(View convertView) {
		ViewHolder holder = new ViewHolder();
		holder.icon = (ImageView) convertView.findViewById(R.id.function_icon);
		holder.name = (TextView) convertView.findViewById(R.id.function_name);
		return holder;
	}

	static class ViewHolder {
		public ImageView icon;
		public TextView name;
	}

}
