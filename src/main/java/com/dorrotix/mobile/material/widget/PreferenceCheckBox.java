package com.dorrotix.mobile.material.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dorrotix.mobile.R;

/**
 * A settings row with a title (android:title) and a switch; tapping the row toggles the switch and
 * tells the listener, with this row as the view.
 */
public class PreferenceCheckBox extends LLinearLayout {
	public interface OnLPreferenceSwitchListener {
		void onLCheckedChanged(View v, boolean isChecked);
	}

	private CheckBox mSwitch;
	private OnLPreferenceSwitchListener mListener;

	public PreferenceCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.l_preference_checkbox, this);
		mSwitch = (CheckBox) findViewById(R.id.pref_switch);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LPreference);
		((TextView) findViewById(R.id.pref_title)).setText(a.getText(R.styleable.LPreference_android_title));
		a.recycle();
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setChecked(!isChecked());
			}
		});
	}

	public boolean isChecked() {
		return mSwitch.isChecked();
	}

	/** Tells the listener only when the state changes. */
	public void setChecked(boolean checked) {
		if (checked == mSwitch.isChecked()) {
			return;
		}
		mSwitch.setChecked(checked);
		if (mListener != null) {
			mListener.onLCheckedChanged(this, checked);
		}
	}

	public void setOnCheckedChangeListener(OnLPreferenceSwitchListener listener) {
		mListener = listener;
	}
}
