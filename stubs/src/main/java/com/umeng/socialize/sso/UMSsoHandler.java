// Stand-in for the UMeng social SDK (com.umeng.socialize.sso.UMSsoHandler): receives the result
// of a platform client's single-sign-on screen.
package com.umeng.socialize.sso;

import android.content.Intent;

public class UMSsoHandler {

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
