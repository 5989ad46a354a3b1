/*
 * Wraps an AlertDialog whose window content is replaced by a layout the caller supplies, then sets
 * its title, message and two buttons through views looked up by id. The layout needs views with
 * the ids title, message, ok and cancel for the setters that use them. The dialog is shown inside
 * the constructor, and the content is set only after show, because AlertDialog installs its own
 * content while it is first shown and would replace a layout set earlier.
 */
package com.dorrotix.mobile.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dorrotix.mobile.R;

public class MyAlertDialog {
	private AlertDialog ad;
	private TextView titleView, messageView;
	private Button okButton, cancelButton;
	
	public MyAlertDialog(Context context, int layout) {
		ad = new AlertDialog.Builder(context).create();
		ad.show();
		Window window = ad.getWindow();
		window.setContentView(layout);
		titleView = (TextView) window.findViewById(R.id.title);
		messageView = (TextView) window.findViewById(R.id.message);
		okButton = (Button) window.findViewById(R.id.ok);
		cancelButton = (Button) window.findViewById(R.id.cancel);
	}
	
	/**
	 * Climbs getParent to the top-level activity and builds the dialog on it, not on the embedded
	 * activity that was passed in.
	 */
	public MyAlertDialog(Activity context, int layout) {
	    // Build the dialog on the top-level parent activity.
	    Activity activity = context;
	    while (activity.getParent() != null) {
	        activity = activity.getParent();
	    }
		ad = new AlertDialog.Builder(activity).create();
		ad.show();
		Window window = ad.getWindow();
		window.setContentView(layout);
		titleView = (TextView) window.findViewById(R.id.title);
		messageView = (TextView) window.findViewById(R.id.message);
		okButton = (Button) window.findViewById(R.id.ok);
		cancelButton = (Button) window.findViewById(R.id.cancel);
	}
	
	public void setTitle(int title_string_res) {
		titleView.setText(title_string_res);
	}
	
	public void setTitle(String title) {
		titleView.setText(title);
	}
	
	/**
	 * The value is applied in sp units, so 14 gives 14sp text.
	 */
	public void setMessageTextSize(int pixel) {
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP,pixel);
	}
	
	public void setMessage(int message_string_res) {
		messageView.setText(message_string_res);
	}
	
	public void setMessage(String message) {
		messageView.setText(message);
	}
	
	public void setHtmlMessage(Spanned message) {
        messageView.setText(message);
    }
	
	/**
	 * A null text keeps the label from the layout. Only a non-null listener attaches a click
	 * handler and makes the button visible, so a call with text alone leaves the button's
	 * visibility as the layout set it.
	 */
	public void setPositiveButton(String text, final View.OnClickListener l) {
		if (text != null) {
			okButton.setText(text);
		}
		if (l != null) {
			okButton.setOnClickListener(l);
			okButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * -1 means keep the layout's label. A resource id with a null listener changes only the text.
	 */
	public void setPositiveButton(int text, final View.OnClickListener l) {
		if (text != -1) {
			okButton.setText(text);
		}
		if (l != null) {
			okButton.setOnClickListener(l);
			okButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * -1 leaves the background from the layout in place.
	 */
	public void setPositiveButtonBackground(int resid) {
		if (resid != -1) {
			okButton.setBackgroundResource(resid);
		}
	}
	
	public void setNegativeButton(String text, final View.OnClickListener l) {
		if (text != null) {
			cancelButton.setText(text);
		}
		if (l != null) {
			cancelButton.setOnClickListener(l);
			cancelButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * -1 keeps the layout label; the button is shown only when a listener is given.
	 */
	public void setNegativeButton(int text, final View.OnClickListener l) {
		if (text != -1) {
			cancelButton.setText(text);
		}
		if (l != null) {
			cancelButton.setOnClickListener(l);
			cancelButton.setVisibility(View.VISIBLE);
		}
	}
	
	public void setNegativeButtonBackground(int resid) {
		if (resid != -1) {
			cancelButton.setBackgroundResource(resid);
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
