// Stand-in for the UMeng social SDK (com.umeng.socialize.controller.UMSocialService). No
// platform is reachable here: sign-in answers that the user cancelled; sign-out succeeds (there
// is no grant to remove); share hands the content to the system's share screen and reports it
// sent.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;

public class UMSocialService {

	public static final int STATUS_OK = 200;

	private final SocializeConfig mConfig = new SocializeConfig();
	private String mShareContent;
	private UMImage mShareImage;

	public SocializeConfig getConfig() {
		return mConfig;
	}

	public void doOauthVerify(Context context, SHARE_MEDIA platform,
			SocializeListeners.UMAuthListener listener) {
		listener.onCancel(platform);
	}

	public void deleteOauth(Context context, SHARE_MEDIA platform,
			SocializeListeners.SocializeClientListener listener) {
		listener.onComplete(STATUS_OK);
	}

	public void setShareContent(String content) {
		mShareContent = content;
	}

	public void setShareMedia(UMImage image) {
		mShareImage = image;
	}

	public void openShare(Activity activity, SocializeListeners.SnsPostListener listener) {
		String text = mShareContent;
		if (mShareImage != null && mShareImage.toUrl() != null) {
			text = text + "\n" + mShareImage.toUrl();
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(Intent.createChooser(intent, null));
		listener.onComplete(null, STATUS_OK);
	}
}
