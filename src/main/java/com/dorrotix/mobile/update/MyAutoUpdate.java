/*
 * Posts a version request and builds a VersionUpdate from the response's "body" object. When it
 * reports a newer version, the "update_new" preference is set and the update dialog is built on
 * the handler's thread. The check listener gets one result on every path: whether a newer version
 * exists, or false on a network error.
 */
package com.dorrotix.mobile.update;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cy.volley.toolbox.NormalPostRequest;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.VolleyManager;
import com.dorrotix.mobile.utils.SharedPreferenceUtils;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Asks the server for the newest version. A newer one sets the "update_new" mark that the settings
 * show and offers UpdateDialog with its change log; accepting downloads it with ApkDownloadService.
 */
public class MyAutoUpdate {

	public interface CheckCompletedListener {
		void onCheckCompleted(boolean hasNewVersion);
	}

	private static final String URL_VERSION = "https://api.shop.example/sys/getVersion.json";

	private Activity mActivity;
	private Handler mHandler;

	public MyAutoUpdate(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public void check(final CheckCompletedListener listener) {
		NormalPostRequest request = new NormalPostRequest(URL_VERSION, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// optJSONObject gives null when "body" is missing or not an object, and that null
				// is passed on to VersionUpdate.
				final VersionUpdate version = new VersionUpdate(response.optJSONObject("body"));
				boolean hasNew = version.hasNewVersion(mActivity);
				if (hasNew) {
					// The mark is only set here, never cleared.
					SharedPreferenceUtils.putPreferenceBoolean(mActivity, "update_new", true);
					// Goes through the handler so the dialog is built on the handler's thread.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							showUpdateDialog(version);
						}
					});
				}
				// Reported whether or not a dialog is built.
				listener.onCheckCompleted(hasNew);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A failed request reads as no new version.
				listener.onCheckCompleted(false);
			}
		}, new HashMap<String, String>());
		request.setForceRefresh(true);
		VolleyManager.getInstance().addJsonObjectRequest(request, VolleyManager.NO_SHOULD_CACHE, false);
	}

	private void showUpdateDialog(final VersionUpdate version) {
		// A finishing activity can no longer host a dialog.
		if (mActivity.isFinishing()) {
			return;
		}
		final UpdateDialog dialog = new UpdateDialog(mActivity, R.layout.update_dialog, 0.85f);
		dialog.setTitle(mActivity.getString(R.string.update_title, version.name));
		dialog.setMessage(version.changeLog);
		dialog.setPositiveButton(R.string.update_now, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(mActivity, ApkDownloadService.class);
				// The service gets the download address under the "down_url" extra.
				intent.putExtra("down_url", version.url);
				mActivity.startService(intent);
			}
		});
		// A forced update can't be put off.
		if (version.isForce == 1) {
			// Without a cancel option or a later button, the only way out of the dialog is
			// updating.
			dialog.setCancelable(false);
		} else {
			dialog.setNegativeButton(R.string.update_later, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
	}
}
