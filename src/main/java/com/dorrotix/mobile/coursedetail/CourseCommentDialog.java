/*
 * Builds and shows a comment dialog from the constructor, using a custom layout with a score star
 * set to defaultScore and a text box. OK hides the keyboard, reports the score and text to the
 * listener, and dismisses the dialog. Cancel, a tap outside or back dismisses it without a report.
 */
package com.dorrotix.mobile.coursedetail;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.dorrotix.mobile.R;
import com.dorrotix.mobile.utils.ViewUtils;
import com.dorrotix.mobile.widget.ScoreStar;

public class CourseCommentDialog {

	public interface OnCommentListener {
		public void onComment(int score, String comment);
	}

	public AlertDialog ad;
	private EditText mComment;
	private ScoreStar mStar;
	private OnCommentListener mOnCommentListener;

	public CourseCommentDialog(Context context, int defaultScore, OnCommentListener onCommentListener) {
    	mOnCommentListener = onCommentListener;
    	
		ad = new AlertDialog.Builder(context).create();
		// The dialog is shown before its window content is replaced, so the custom layout is what
		// the window displays.
		ad.show();// 显示对话框
		
		Window window = ad.getWindow();
		//set dialog content view
		window.setContentView(R.layout.course_comment_dialog);
		//set dialog size
		
		WindowManager.LayoutParams lp = window.getAttributes();
		// On a screen 1080 pixels wide, the dialog is 864 pixels wide.
		lp.width = (int) (0.8 * ViewUtils.getScreenWidth(context));
		window.setAttributes(lp);
		// Without clearing this flag, the EditText in an AlertDialog could not bring up the soft
		// keyboard.
		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		mComment = (EditText) window.findViewById(R.id.coment);
		mStar = (ScoreStar) window.findViewById(R.id.star);
		mStar.setScore(defaultScore);
		
		ad.setCancelable(true);
		ad.setCanceledOnTouchOutside(true);
		
		//for positive button
		window.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ViewUtils.hideInputState(context, ad.getWindow().getDecorView().getWindowToken());
				// The listener is called without a null check, so one must be passed to the
				// constructor.
				mOnCommentListener.onComment(mStar.getScore(), mComment.getText().toString());
				ad.dismiss();
			}
		});
		
		//for negative button
		window.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ViewUtils.hideInputState(context, ad.getWindow().getDecorView().getWindowToken());
				ad.dismiss();
			}
		});
	}

}
