/*
 * Wraps an AlertDialog whose window shows a custom layout sized to a fraction of the screen width,
 * with setters for its title, message and two buttons. The dialog is shown as soon as it is
 * constructed, and the setters then change the views already on screen.
 */
package com.dorrotix.mobile.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dorrotix.mobile.R;
import com.dorrotix.mobile.material.widget.LButton;
import com.dorrotix.mobile.utils.ViewUtils;

public class UpdateDialog {
	private AlertDialog ad;
	private LButton okButton;
	private LButton cancelButton;
	private TextView titleView;
	private TextView messageView;
	/**
	 * Fraction of the screen width given to the dialog; both constructors overwrite it before init
	 * reads it.
	 */
	private float widthRate = 0.7f;

	/**
	 * Climbs to the topmost parent activity, so the dialog is built on the root activity's context
	 * rather than on an embedded child.
	 */
	public UpdateDialog(Activity activity, int layoutId, float rate) {
		Activity parentActivity = activity;
		while (parentActivity.getParent() != null) {
			parentActivity = parentActivity.getParent();
		}
		widthRate = rate;
		init(parentActivity, layoutId);

	}

	public UpdateDialog(Context context, int layoutId, float rate) {
		widthRate = rate;
		init(context, layoutId);

	}

	private void init(Context context, int layoutId) {
		ad = new AlertDialog.Builder(context).create();
		// show() comes before setContentView because AlertDialog installs its own layout when
		// first shown, and that would replace a view set earlier.
		ad.show();
		Window window = ad.getWindow();
		window.setContentView(layoutId);
		// The layout must provide the title, message, ok and cancel ids, with ok and cancel being
		// LButton views, or the later setters fail.
		titleView = (TextView) window.findViewById(R.id.title);
		messageView = (TextView) window.findViewById(R.id.message);
		okButton = (LButton) window.findViewById(R.id.ok);
		cancelButton = (LButton) window.findViewById(R.id.cancel);
		WindowManager.LayoutParams lp = window.getAttributes();
		// E.g. a 1080-pixel screen at rate 0.7 gives a window 756 pixels wide.
		lp.width = (int) (ViewUtils.getScreenWidth(context) * widthRate);
		window.setAttributes(lp);
	}

	public void setTitle(int resId) {
		titleView.setText(resId);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}
	
	public void setMessageTextSize(int sp) {
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
	}

	public void setMessage(int resId) {
		messageView.setText(resId);
	}

	public void setMessage(String message) {
		messageView.setText(message);
	}
	
	public void setHtmlMessage(Spanned message) {
		messageView.setText(message);
	}

	/**
	 * Null text keeps the current label, and a button is only made visible when a listener is
	 * given; the negative setters follow the same rules.
	 */
	public void setPositiveButton(String text, View.OnClickListener listener) {
		if (text != null) {
			okButton.setText(text);
		}
		if (listener != null) {
			okButton.setOnClickListener(listener);
			okButton.setVisibility(View.VISIBLE);

		}
	}

	public void setPositiveButton(int resId, View.OnClickListener listener) {
		// -1 means keep the label the layout already has.
		if (resId != -1) {
			okButton.setText(resId);
		}
		if (listener != null) {
			okButton.setOnClickListener(listener);
			okButton.setVisibility(View.VISIBLE);

		}
	}

	public void setPositiveButtonBackground(int resId) {
		if (resId != -1) {
			okButton.setBackgroundResource(resId);
		}
	}

	public void setNegativeButton(String text, View.OnClickListener listener) {
		if (text != null) {
			cancelButton.setText(text);
		}
		if (listener != null) {
			cancelButton.setOnClickListener(listener);
			cancelButton.setVisibility(View.VISIBLE);

		}
	}

	public void setNegativeButton(int resId, View.OnClickListener listener) {
		if (resId != -1) {
			cancelButton.setText(resId);
		}
		if (listener != null) {
			cancelButton.setOnClickListener(listener);
			cancelButton.setVisibility(View.VISIBLE);

		}
	}

	public void setNegativeButtonBackground(int resId) {
		if (resId != -1) {
			cancelButton.setBackgroundResource(resId);
		}
	}

	public void dismiss() {
		ad.dismiss();
	}

	public void cancel() {
		ad.cancel();
	}

	public void setCancelable(boolean flag) {
		ad.setCancelable(flag);
	}
}
