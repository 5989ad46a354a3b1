// Stand-in for the MeiQia chat SDK (com.meiqia.meiqiasdk.util.MQIntentBuilder): builds the Intent
// that opens the chat screen with the client's details and the messages to send first.
package com.meiqia.meiqiasdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.meiqia.meiqiasdk.activity.MQConversationActivity;

import java.io.File;
import java.util.HashMap;

public class MQIntentBuilder {

	private final Context mContext;
	private final Intent mIntent;

	public MQIntentBuilder(Context context) {
		mContext = context;
		mIntent = new Intent(context, MQConversationActivity.class);
	}

	public MQIntentBuilder setClientInfo(HashMap<String, String> clientInfo) {
		mIntent.putExtra(MQConversationActivity.EXTRA_CLIENT_INFO, clientInfo);
		return this;
	}

	public MQIntentBuilder setPreSendTextMessage(String text) {
		mIntent.putExtra(MQConversationActivity.EXTRA_PRE_SEND_TEXT, text);
		return this;
	}

	public MQIntentBuilder setPreSendImageMessage(File imageFile) {
		mIntent.putExtra(MQConversationActivity.EXTRA_PRE_SEND_IMAGE_PATH, imageFile.getAbsolutePath());
		return this;
	}

	public Intent build() {
		if (!(mContext instanceof Activity)) {
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return mIntent;
	}
}
