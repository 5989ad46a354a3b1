// Stand-in for the UMeng social SDK (com.umeng.socialize.controller.listener.SocializeListeners):
// the callbacks of sign-in, sign-out and share.
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class SocializeListeners {

	public interface UMAuthListener {
		void onCancel(SHARE_MEDIA platform);
	}

	public interface SocializeClientListener {
		void onComplete(int status);
	}

	public interface SnsPostListener {
		void onComplete(SHARE_MEDIA platform, int eCode);
	}
}
