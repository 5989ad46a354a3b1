// Stand-in for the UMeng push SDK (com.umeng.message.PushAgent). No push service is contacted;
// handleMessage is the one entry by which the service hands the app a message. It goes to the
// message handler the app registered; a tap on the notification shown for it goes to the
// notification click handler, on a worker thread as in the SDK.
package com.umeng.message;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.umeng.message.entity.UMessage;

public class PushAgent {

	private static final String ACTION_CLICK = "com.umeng.message.NOTIFICATION_CLICK";

	private static PushAgent sInstance;

	private final Context mContext;
	private UmengMessageHandler mMessageHandler = new UmengMessageHandler();
	private UmengNotificationClickHandler mNotificationClickHandler = new UmengNotificationClickHandler();

	private PushAgent(Context context) {
		mContext = context.getApplicationContext();
		mContext.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, Intent intent) {
				final UMessage msg = new UMessage();
				msg.display_type = intent.getStringExtra("display_type");
				msg.builder_id = intent.getIntExtra("builder_id", 0);
				msg.title = intent.getStringExtra("title");
				msg.text = intent.getStringExtra("text");
				msg.custom = intent.getStringExtra("custom");
				// The SDK calls the click handler from an IntentService, off the main thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						mNotificationClickHandler.dealWithCustomAction(context, msg);
					}
				}).start();
			}
		}, new IntentFilter(ACTION_CLICK));
	}

	/** One per application. */
	public static synchronized PushAgent getInstance(Context context) {
		if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
			sInstance = new PushAgent(context);
		}
		return sInstance;
	}

	public void setDebugMode(boolean debug) {
	}

	public void setMessageHandler(UmengMessageHandler handler) {
		mMessageHandler = handler;
	}

	public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
		mNotificationClickHandler = handler;
	}

	public void onAppStart() {
	}

	/**
	 * A message arrives from the push service.
	 */
	public void handleMessage(UMessage msg) {
		mMessageHandler.handleMessage(mContext, msg);
	}

	/** What a tap on the notification shown for msg sends. */
	PendingIntent getClickIntent(UMessage msg) {
		Intent intent = new Intent(ACTION_CLICK).setPackage(mContext.getPackageName())
				.putExtra("display_type", msg.display_type)
				.putExtra("builder_id", msg.builder_id)
				.putExtra("title", msg.title)
				.putExtra("text", msg.text)
				.putExtra("custom", msg.custom);
		return PendingIntent.getBroadcast(mContext, (int) System.currentTimeMillis(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
