// Stand-in for the UMeng social SDK (com.umeng.socialize.media.UMImage): a picture to share, by
// URL.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

	private final String mUrl;

	public UMImage(Context context, String url) {
		mUrl = url;
	}

	public String toUrl() {
		return mUrl;
	}
}
