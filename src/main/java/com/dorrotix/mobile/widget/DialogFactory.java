package com.dorrotix.mobile.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.dorrotix.mobile.R;
import com.dorrotix.mobile.material.dialog.LAlertDialog;
import com.dorrotix.mobile.settings.SettingsActivity;

public class DialogFactory {

	/**
	 * Shows a progress dialog with the message and returns it; the caller dismisses it.
	 */
	public static ProgressDialog showProgressDailog(Context context, String msg) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(msg);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		return dialog;
	}

	/**
	 * Tells the user a setting is in the way and offers to change it: the system network settings
	 * when openNetworkSettings is true, otherwise the app's own settings.
	 */
	public static void showChangeSettingDialog(final Activity activity, String msg,
			final boolean openNetworkSettings) {
		LAlertDialog.Builder builder = new LAlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.tips));
		builder.setMessage(msg);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (openNetworkSettings) {
					activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
				} else {
					SettingsActivity.startSelf(activity);
				}
			}
		});
		builder.create().show();
	}
}
