// Stand-in for the UMeng push SDK (com.umeng.message.UmengNotificationClickHandler): the app
// overrides dealWithCustomAction.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler {

	public void dealWithCustomAction(Context context, UMessage msg) {
	}
}
