/*
 * Turns a list of strings into wrapping text labels that act as single-choice buttons. initContent
 * creates the labels, and toggle moves the checked background and white text from the previously
 * chosen label to the new one, recording the choice in mChecked. The filter listener is told of
 * user clicks and setChecked calls, but not of the initial selection.
 */
package com.dorrotix.mobile.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrotix.mobile.R;
import com.dorrotix.mobile.allcourses.CourseFilters;
import com.dorrotix.mobile.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class ZXRadioGroup extends FlowLayout {
	private Context mContext;
	private TextView mChecked;
	private List<TextView> itemList;
	private CourseFilters.OnFilterChangedListener mOnFilterChangedListener;

	public ZXRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		itemList = new ArrayList<TextView>();
	}

	/**
	 * All labels share one margin object, and each label's tag holds its index for
	 * getCheckedIndex. A checkedIndex outside the list leaves nothing checked.
	 */
	public void initContent(final List<String> contentList, int checkedIndex, CourseFilters.OnFilterChangedListener l) {
		mOnFilterChangedListener = l;
		final ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(
				ViewGroup.MarginLayoutParams.WRAP_CONTENT,
				ViewGroup.MarginLayoutParams.WRAP_CONTENT);
		int basePix = ViewUtils.dipToPixel(5);
		mlp.bottomMargin = basePix;
		mlp.rightMargin = basePix;
		mlp.topMargin = basePix;
		mlp.leftMargin = basePix;

		for (int i = 0; i < contentList.size(); i++) {
			TextView textView = new TextView(mContext);
			textView.setText(contentList.get(i));
			textView.setLayoutParams(mlp);
			textView.setPadding(basePix * 2, basePix, basePix * 2, basePix);
			textView.setBackgroundResource(R.drawable.zx_radio_button_bg_normal);
			textView.setTextColor(getResources().getColor(R.color.B2));
			textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toggle((TextView) v, false);
					}
				});
			addView(textView);
			textView.setTag(i);
			if (checkedIndex == i) {
				toggle(textView, true);
			}
			itemList.add(textView);
		}
	}

	private void toggle(TextView v, boolean isInit) {
		// Choosing the label that is already checked changes nothing and does not notify the
		// listener.
		if (v == mChecked) {
			return;
		}
		v.setBackgroundResource(R.drawable.zx_radio_button_bg_checked);
		v.setTextColor(Color.WHITE);

		if (mChecked != null) {
			mChecked.setBackgroundResource(R.drawable.zx_radio_button_bg_normal);
			mChecked.setTextColor(getResources().getColor(R.color.B2));
		}
		mChecked = v;
		if (mOnFilterChangedListener != null && !isInit) {
			mOnFilterChangedListener.onFilterChanged();
		}
	}

	public String getCheckedString() {
		return (mChecked != null ? mChecked.getText().toString() : null);
	}

	public int getCheckedIndex() {
		return (Integer) mChecked.getTag();
	}

	/**
	 * Passes isInit as false, so a programmatic change notifies the listener just like a click
	 * does.
	 */
	public void setChecked(int index) {
		if ((Integer) mChecked.getTag() != index) {
			TextView textView = itemList.get(index);
			toggle(textView, false);
		}
	}
}
