/*
 * Wraps a UMeng social service for sign-in, sign-out and sharing a course. Sign-in results come
 * back through the host's onActivityResult, which looks up the waiting handler with getSsoHandler.
 * Sign-in and sign-out outcomes are reported to an IUserLogListener, and share results are shown
 * as a toast.
 */
package com.dorrotix.mobile.social;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.dorrotix.mobile.IUserLogListener;
import com.dorrotix.mobile.common.model.CourseModel;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.UMSsoHandler;

/**
 * Sign-in with and sharing to WeChat, QQ and Sina through the UMeng social service.
 */
public class SocialShareHelper {

	private final Context mContext;
	private final UMSocialService mController;

	public SocialShareHelper(Context context) {
		mContext = context;
		// All calls in this class go through this one service obtained under the "com.umeng.login"
		// descriptor.
		mController = UMServiceFactory.getUMSocialService("com.umeng.login");
	}

	/**
	 * The handler that waits for this request code's sign-in result, null when it is not one of
	 * ours.
	 */
	public UMSsoHandler getSsoHandler(int requestCode) {
		// The host passes its request code here from onActivityResult.
		return mController.getConfig().getSsoHandler(requestCode);
	}

	public void login(final Activity activity, SHARE_MEDIA media, final IUserLogListener listener) {
		mController.doOauthVerify(activity, media, new SocializeListeners.UMAuthListener() {
			@Override
			public void onCancel(SHARE_MEDIA platform) {
				Toast.makeText(activity, "授权取消", Toast.LENGTH_SHORT).show();
				// A cancelled authorization shows a short toast and reports a failed login.
				listener.onLogin(false);
			}
		});
	}

	public void logout(SHARE_MEDIA media, final IUserLogListener listener) {
		mController.deleteOauth(mContext, media, new SocializeListeners.SocializeClientListener() {
			@Override
			public void onComplete(int status) {
				// The logout counts as successful only when the status equals STATUS_OK.
				listener.onLogout(status == UMSocialService.STATUS_OK);
			}
		});
	}

	public void share(final Activity activity, CourseModel course) {
		// An empty or null intro leaves the title alone; otherwise, for example, title "A" and
		// intro "B" give "A\nB".
		mController.setShareContent(TextUtils.isEmpty(course.intro) ? course.title
				: course.title + "\n" + course.intro);
		mController.setShareMedia(new UMImage(activity, course.coverUrl));
		mController.openShare(activity, new SocializeListeners.SnsPostListener() {
			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode) {
				// The toast text depends only on whether eCode is STATUS_OK.
				Toast.makeText(activity, eCode == UMSocialService.STATUS_OK ? "分享成功" : "分享失败",
						Toast.LENGTH_SHORT).show();
			}
		});
	}
}
