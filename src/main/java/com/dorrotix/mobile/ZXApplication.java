/*
 * Sets up the process on start. It stores itself as a static instance, loads user info and hands
 * its context to VolleyManager. It then schedules an avatar load, installs crash handling, starts
 * the download service and configures Umeng push with custom message, notification and click
 * handlers. It keeps a list of activities that callers push and pop, used to finish them all or
 * finish the launcher one, and lazily creates and registers the IWXAPI object. The avatar bitmap
 * comes from VolleyManager's image loader and is reloaded whenever getInstance finds it missing or
 * recycled.
 */
package com.dorrotix.mobile;

import android.app.Activity;
import android.app.Application;
import android.app.LauncherActivity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.cy.downloader.providers.downloads.DownloadService;
import com.android.volley.VolleyError;
import com.cy.volley.toolbox.ImageLoader;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.dorrotix.mobile.bugreport.CrashHandler;
import com.dorrotix.mobile.social.SocialShareHelper;
import com.dorrotix.mobile.utils.LogUtils;
import com.dorrotix.mobile.utils.SDCardUtils;
import com.dorrotix.mobile.utils.ViewUtils;
import com.dorrotix.mobile.wxapi.WXConstants;

import java.util.ArrayList;
import java.util.List;

public class ZXApplication extends Application {

	private static ZXApplication sInstance;
	private Bitmap avatar;
	private PushAgent mPushAgent;

	public SocialShareHelper mSocialShareHelper;

	private final List<Activity> activities = new ArrayList<Activity>();

	private IWXAPI mIwxapi; // 微信

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first so that getInstance works for code run during the rest of onCreate.
		sInstance = this;

		UserInfo.initialization(this);
		
		//初始化SocialShare的配置工作
		mSocialShareHelper = new SocialShareHelper(this);
		// Set before initAvatar, so the posted avatar load finds an image loader.
		VolleyManager.getInstance().setContext(this);

		initAvatar();

		init();

		startDownloadService();

		/* 友盟推送 start */
		mPushAgent = PushAgent.getInstance(this);

		// 打开pushlog
		mPushAgent.setDebugMode(true);

		/**
		 * 该Handler是在BroadcastReceiver中被调用，故 如果需启动Activity， 需添加Intent.FLAG_ACTIVITY_NEW_TASK
		 * */
		UmengMessageHandler messageHandler = new UmengMessageHandler() {

			@Override
			public void dealWithCustomMessage(final Context context, final UMessage msg) {
				// Tracking and the Toast are posted to the main looper, so they run on the UI
				// thread whatever thread delivers the message.
				new Handler(getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						// 自定义消息的点击统计
						UTrack.getInstance(getApplicationContext()).trackMsgClick(msg);
						Toast.makeText(context, msg.custom, Toast.LENGTH_LONG).show();
					}
				});
			}

			/**
			 * 该Handler是在BroadcastReceiver中被调用，故 如果需启动Activity， 需添加Intent.FLAG_ACTIVITY_NEW_TASK
			 * */
			@Override
			public Notification getNotification(Context context, UMessage msg) {
				Notification notification = null;
				// builder_id 1 selects the custom RemoteViews layout filled with the title, the
				// text and both icons; any other id falls back to the SDK's default notification.
				switch (msg.builder_id) {
				case 1:
					NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
					RemoteViews notificationView = new RemoteViews(context.getPackageName(),
							R.layout.notification_view);
					notificationView.setTextViewText(R.id.notification_title, msg.title);
					notificationView.setTextViewText(R.id.notification_text, msg.text);
					notificationView.setImageViewBitmap(R.id.notification_large_icon, getLargeIcon(context, msg));
					notificationView.setImageViewResource(R.id.notification_small_icon, getSmallIconId(context, msg));
					builder.setContent(notificationView);
					// A notification without a small icon is refused when posted.
					builder.setSmallIcon(getSmallIconId(context, msg));
					builder.setAutoCancel(true);

					notification = builder.build();
					notification.contentView = notificationView;
					break;
				default:
					// 默认为0，若填写的builder_id并不存在，也使用默认。
					notification = super.getNotification(context, msg);
					break;
				}
				return notification;
			}
		};
		mPushAgent.setMessageHandler(messageHandler);

		/**
		 * 该Handler是在IntentService中被调用，故 1.
		 * 如果需启动Activity，需添加Intent.FLAG_ACTIVITY_NEW_TASK 2.
		 * IntentService里的onHandleIntent方法是并不处于主线程中
		 * */
		UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler() {
			@Override
			public void dealWithCustomAction(final Context context, final UMessage msg) {
				// Not on the main thread (see above): the Toast is posted to the main looper.
				new Handler(getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(context, msg.custom, Toast.LENGTH_LONG).show();
					}
				});
			}
		};
		mPushAgent.setNotificationClickHandler(notificationClickHandler);

		/* 友盟推送 end */

	}

	/**
	 * Each call made while the avatar is null or recycled posts another load. It needs onCreate to
	 * have set sInstance.
	 */
	public static ZXApplication getInstance() {
		if (sInstance.avatar == null || sInstance.avatar.isRecycled()) {
			sInstance.initAvatar();
		}
		return sInstance;
	}

	/*
	 * Start download service
	 */
	private void startDownloadService() {
		Intent intent = new Intent();
		intent.setClass(this, DownloadService.class);
		startService(intent);
	}

	@Override
	public void onTerminate() {
		// User info is saved before the superclass call.
		UserInfo.getInstance().save(this);
		super.onTerminate();
	}

	/*
	 * Initialize crash handler
	 */
	private void init() {
		// The crash handler gets the application context, and then the video directory is created
		// on the SD card.
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());

		// create sdcard cache directory
		SDCardUtils.createDirectoryIfNeeded(Constants.DIR_VIDEO);
	}

	public void pushActivity(Activity activity) {
		activities.add(activity);
	}

	public void popActivity(Activity activity) {
		activities.remove(activity);
	}

	public int getPushedActivityCount() {
		return activities.size();
	}

	public List<Activity> getPushedActivity() {
		return this.activities;
	}

	public Bitmap getMyAvatar() {
		return avatar;
	}

	public void setMyAvatar(Bitmap avatar) {
		this.avatar = avatar;
	}

	private final Handler avatarHandler = new Handler();

	/**
	 * Posts to avatarHandler, which runs on the thread that constructed the application, so the
	 * load is issued after onCreate returns. Nothing is loaded when the user has no avatar URL.
	 */
	private synchronized void initAvatar() {
		avatarHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!TextUtils.isEmpty(UserInfo.getInstance().avatar)) {
					VolleyManager.getInstance().getImageLoader()
							.get(UserInfo.getInstance().avatar, avatarLoadListener);
				}
			}
		});
	}

	private final ImageLoader.ImageListener avatarLoadListener = new ImageLoader.ImageListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
		}

		@Override
		public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
			// An immediate cache-miss call carries a null bitmap and is ignored, so the later
			// network response sets the avatar. After an error the avatar stays null, and the next
			// getInstance retries.
			if (response.getBitmap() != null) {
				avatar = ViewUtils
						.buildAvatarBitmap(ZXApplication.this, response.getBitmap());
			}
		}
	};

	/**
	 * 根据重新注册的通用接口来生成的退出方法
	 */
	public void logout(IUserLogListener userLogListener) {

		// Only loginType 1 logs out through SocialShareHelper for SINA; for any other type nothing
		// is done and the listener is not called.
		if (UserInfo.getInstance().loginType == 1) {
			ZXApplication.getInstance().mSocialShareHelper
					.logout(SHARE_MEDIA.SINA, userLogListener);
		}
	}

	public void exitAllActivity() {
		if (activities != null) {
			// Iterates over a copy, so the list can change while activities finish.
			List<Activity> tmp = new ArrayList<Activity>();
			tmp.addAll(activities);
			for (Activity activity : tmp) {
				activity.finish();
			}
			tmp.clear();
		}
	}

	/**
	 * Finds the last LauncherActivity in the list, then finishes and removes it unless it is
	 * already finishing.
	 */
	public void finishLaunchActivity() {
		if (activities != null) {
			Activity activity = null;
			for (Activity act : activities) {
				if (act instanceof LauncherActivity) {
					activity = act;
				}
			}
			if (activity != null && !activity.isFinishing()) {
				activity.finish();
				activities.remove(activity);
			}
		}
	}

	/**
	 * Created and registered with WXConstants.APP_ID only once, from the first context passed;
	 * later contexts are ignored, and every call logs.
	 */
	public IWXAPI getIwxapi(Context context) {

		if (mIwxapi == null) {

			mIwxapi = WXAPIFactory.createWXAPI(context, null);
			// 将该app注册到微信
			mIwxapi.registerApp(WXConstants.APP_ID);
		}
		if (mIwxapi != null) {
			LogUtils.Log("!!!!!", "初始化微信接口成功");

		}
		return mIwxapi;

	}

}
