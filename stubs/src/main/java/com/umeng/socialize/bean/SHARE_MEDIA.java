// Stand-in for the UMeng social SDK (com.umeng.socialize.bean.SHARE_MEDIA): the platforms the
// app names.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	WEIXIN, QQ, SINA
}
