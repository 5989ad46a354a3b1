/*
 * Cuts text that passes a character limit back to the limit and shows a centered toast; the limit
 * is 500 unless setMaxLength adds another.
 */
package com.dorrotix.mobile.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.Toast;

public class MaxLengthEditText extends EditText {
	private static final int MAX_DEFAULT_LENGHT = 500;
	public MaxLengthEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMaxLength(MAX_DEFAULT_LENGHT);
	}
	
	/**
	 * Each call adds a new watcher and none is removed, so every limit set so far stays active and
	 * the smallest one decides. A value of zero or less adds nothing.
	 */
	public void setMaxLength(final int maxLength) {
		if (maxLength <= 0) return;
		this.addTextChangedListener(
            new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					 
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					 
				}
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					if (s.length() > maxLength) {
						// The setText here calls onTextChanged again with the shorter text, which
						// is within the limit, so no further cut happens. For example, with a
						// limit of 5, pasting "abcdefg" leaves "abcde" with the cursor at the end.
						setText(s.toString().substring(0, maxLength));
						setSelection(maxLength);
						 Toast toast = Toast.makeText(getContext(), "输入字数不能超过" + maxLength + "个", Toast.LENGTH_SHORT);
						 toast.show();
						 toast.setGravity(Gravity.CENTER, 0, 0);
					}
				}
            }
        );
    }

}
