/*
 * A settings row built on LLinearLayout, so pressing it shows the ripple. It inflates its own
 * layout into itself and takes the title and summary from the XML attributes; the setters change
 * the summary and the visibility of the "new" mark and the arrow later on.
 */
package com.dorrotix.mobile.material.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.dorrotix.mobile.R;

/**
 * A settings row: title (android:title), summary (android:summary) on the right, an optional "new"
 * mark and an optional enter arrow.
 */
public class PreferenceNormal extends LLinearLayout {
	private TextView mSummary;
	/**
	 * The starting visibility of the "new" mark and of the arrow comes from the inflated layout.
	 */
	private View mNew;
	private View mEnter;

	public PreferenceNormal(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflated into this view, so the layout's children become children of this row.
		inflate(context, R.layout.l_preference_normal, this);
		mSummary = (TextView) findViewById(R.id.pref_summary);
		mNew = findViewById(R.id.pref_new);
		mEnter = findViewById(R.id.pref_enter);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LPreference);
		((TextView) findViewById(R.id.pref_title)).setText(a.getText(R.styleable.LPreference_android_title));
		// With no android:summary the text is null and the summary starts empty.
		mSummary.setText(a.getText(R.styleable.LPreference_android_summary));
		a.recycle();
	}

	public void setSummary(CharSequence summary) {
		mSummary.setText(summary);
	}

	/**
	 * Gives back the text the summary currently shows, whether it came from XML or from
	 * setSummary.
	 */
	public String getSummary() {
		return mSummary.getText().toString();
	}

	public void setSummaryTextColor(int color) {
		mSummary.setTextColor(color);
	}

	public void setNewStatus(boolean isNew) {
		mNew.setVisibility(isNew ? View.VISIBLE : View.GONE);
	}

	/**
	 * Only shows the arrow; nothing here hides it again.
	 */
	public void showEnterIcon() {
		mEnter.setVisibility(View.VISIBLE);
	}
}
