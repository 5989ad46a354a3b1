// Stand-in for the UMeng social SDK (com.umeng.socialize.bean.SocializeConfig). No platform
// client is installed here, so no single-sign-on handler waits for a result.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {

	public UMSsoHandler getSsoHandler(int requestCode) {
		return null;
	}
}
