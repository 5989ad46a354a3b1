/*
 * Inflates the order_status_icon layout into itself and drives two of its views: a title text view
 * that carries an icon above it, and a NumBubbleTextView badge showing an unread count.
 */
package com.dorrotix.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrotix.mobile.R;

public class OrderStatusIcon extends LinearLayout {
	private LayoutInflater mInflater;
	private final Context mContext;
	private TextView mTitle;
	private NumBubbleTextView mNumView;
	
	public OrderStatusIcon(Context context) {
		this(context, null);
	}
	
	public OrderStatusIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initView();
	}
	
	private void initView() {
		mInflater = LayoutInflater.from(mContext);
		View v = mInflater.inflate(R.layout.order_status_icon, this);
		mTitle = (TextView) v.findViewById(R.id.title);
		mNumView = (NumBubbleTextView) v.findViewById(R.id.unread_msg_number);
	}
	
	public void setTitle(int titleId) {
		mTitle.setText(titleId);
	}
	
	public void setIcon(int iconId) {
		// The icon goes in the top compound-drawable slot; 0 leaves the other sides empty.
		mTitle.setCompoundDrawablesWithIntrinsicBounds(0, iconId, 0, 0);
	}
	
	/**
	 * A count of zero or less hides the badge but keeps its space; above 99 the badge shows "99+".
	 */
	public void setUnreadNum(int count) {
		mNumView.setNum(count);
		if (count > 0) {
			mNumView.setVisibility(View.VISIBLE);
		} else {
			mNumView.setVisibility(View.INVISIBLE);
		}
	}
}
