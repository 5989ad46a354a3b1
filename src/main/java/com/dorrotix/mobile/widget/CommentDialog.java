/*
 * Shows a dialog 80% of the screen wide, with a length-limited text field and OK and cancel
 * buttons; OK passes the trimmed text to the listener and closes the dialog, unless the text is
 * blank.
 */
package com.dorrotix.mobile.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.dorrotix.mobile.R;
import com.dorrotix.mobile.utils.ViewUtils;

public class CommentDialog {
	public AlertDialog ad;

	public CommentDialog(final Context context,
			OnCommentListener onCommentListener) {
		mOnCommentListener = onCommentListener;
		ad = new AlertDialog.Builder(context).create();
		// The content is set after show(), once the dialog has installed its own layout; if it
		// were set earlier, AlertDialog would replace it.
		ad.show();
		Window window = ad.getWindow();
		window.setContentView(R.layout.comment_dialog);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = (int) (ViewUtils.getScreenWidth(context) * 0.8);
		window.setAttributes(lp);
		// Clearing this flag lets the soft keyboard appear for the comment field in the custom
		// layout.
		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		mComment = (MaxLengthEditText) window
				.findViewById(R.id.coment);
		ad.setCancelable(true);
		ad.setCanceledOnTouchOutside(true);
		window.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Blank or whitespace-only text shows a hint toast and leaves the dialog open.
				if (TextUtils.isEmpty(mComment.getText().toString().trim())) {
					Toast.makeText(context, "说点什么吧", Toast.LENGTH_SHORT).show();
				} else {
					ViewUtils.hideInputState(context, ad.getWindow().getDecorView()
							.getWindowToken());
					// The listener is called without a null check, so the constructor must be
					// given one.
					mOnCommentListener.onComment(mComment.getText().toString()
							.trim());
					ad.dismiss();
				}

			}
		});

		window.findViewById(R.id.cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ViewUtils.hideInputState(context, ad.getWindow().getDecorView()
								.getWindowToken());
						ad.dismiss();
					}
				});
	}

	private OnCommentListener mOnCommentListener;
	private MaxLengthEditText mComment;

	public interface OnCommentListener {
		public void onComment(String comment);
	}
}
