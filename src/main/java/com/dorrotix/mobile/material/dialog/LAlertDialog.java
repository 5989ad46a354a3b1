/*
 * Builder gathers the title, message, and the text and listener of each button; create inflates
 * the dialog and binds them. The title is hidden when empty, and a button is hidden when it has no
 * listener. A click passes the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE to the listener; the
 * dialog does not dismiss itself.
 */
package com.dorrotix.mobile.material.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dorrotix.mobile.R;
import com.dorrotix.mobile.material.widget.LButton;

/**
 * A confirmation dialog: title, message and up to two buttons. A button is shown only when it has a
 * listener; the listener gets this dialog and dismisses it itself.
 */
public class LAlertDialog extends Dialog {

	public LAlertDialog(Context context) {
		super(context, R.style.LAlertDialog);
		setContentView(R.layout.l_alert_dialog);
	}

	/**
	 * With no listener the button is hidden before its text is set, so a text id of 0 is then
	 * harmless; with a listener, textId must be a valid string resource.
	 */
	private void setButton(int id, int textId, final DialogInterface.OnClickListener listener,
			final int which) {
		LButton button = (LButton) findViewById(id);
		if (listener == null) {
			button.setVisibility(View.GONE);
			return;
		}
		button.setText(textId);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(LAlertDialog.this, which);
			}
		});
	}

	/**
	 * Each setter returns the builder so calls can be chained.
	 */
	public static class Builder {
		private final Context mContext;
		private String mTitle;
		private String mMessage;
		/**
		 * Both stay 0 until their button is set, which only matters if a listener is given without
		 * a text.
		 */
		private int mPositiveText, mNegativeText;
		private DialogInterface.OnClickListener mPositiveListener, mNegativeListener;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setTitle(String title) {
			mTitle = title;
			return this;
		}

		public Builder setMessage(String message) {
			mMessage = message;
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			mPositiveText = textId;
			mPositiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			mNegativeText = textId;
			mNegativeListener = listener;
			return this;
		}

		/**
		 * Each call builds a new dialog from the current values, so one builder can make several
		 * dialogs.
		 */
		public LAlertDialog create() {
			LAlertDialog dialog = new LAlertDialog(mContext);
			TextView title = (TextView) dialog.findViewById(R.id.alert_title);
			title.setText(mTitle);
			// Hidden for both null and "", so an unset title takes no space.
			title.setVisibility(TextUtils.isEmpty(mTitle) ? View.GONE : View.VISIBLE);
			((TextView) dialog.findViewById(R.id.alert_message)).setText(mMessage);
			dialog.setButton(R.id.alert_positive, mPositiveText, mPositiveListener,
					DialogInterface.BUTTON_POSITIVE);
			dialog.setButton(R.id.alert_negative, mNegativeText, mNegativeListener,
					DialogInterface.BUTTON_NEGATIVE);
			return dialog;
		}
	}
}
