/*
 * Downloads an APK from the URL in the start intent, writes it to a folder on external storage,
 * then opens the system package installer. onStart checks storage, network and the static
 * downloading flag before it starts a DownLoadThread. That thread streams the file and posts
 * start, progress, failure and success messages to a DownloadHandler on the main looper. The
 * handler turns each message into a notification under one shared id; on success or failure it
 * stops the service, whose onDestroy interrupts any live thread. The download thread and the main
 * thread share mNotifyHandler and mCurrentDownload.
 */
package com.dorrotix.mobile.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.cy.volley.toolbox.Volley;
import com.dorrotix.mobile.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ApkDownloadService extends Service {
	/**
	 * Static and volatile so the busy check in onStart sees it from every service instance and
	 * from the download thread; it is cleared on failure, in success handling and in onDestroy.
	 */
	private static volatile boolean downloading = false;

	/**
	 * Only MEDIA_MOUNTED counts as usable, so storage mounted read-only reports false.
	 */
	public static boolean hasSdcard() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * Any exception from the lookup is printed and reported as no network.
	 */
	public static boolean isNetworkAvailable(Context context) {
		boolean isNetAvailable = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null && ni.isConnected()) {
				isNetAvailable = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isNetAvailable;
	}

	/**
	 * Private and never assigned in this class, so it stays 0 and every start, progress, failure
	 * and success notification replaces the same one.
	 */
	private static int NOTIFY_ID;

	private DownLoadThread mCurrentDownload;
	static String CRAZYAD = ".dorrotix";
	private DownloadHandler mNotifyHandler;

	/**
	 * Returning null means the service can only be started, not bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (intent != null) {
			if (!hasSdcard()) {
				Toast.makeText(getApplicationContext(),
						"没有SDCard", Toast.LENGTH_SHORT).show();
			} else if (!isNetworkAvailable(getApplicationContext())) {
				Toast.makeText(getApplicationContext(),
						"网络失败", Toast.LENGTH_SHORT).show();
			} else if (downloading) {
				// A download is already running: only this start request is stopped, and the
				// running thread and its handler carry on.
				Toast.makeText(getApplicationContext(),
						R.string.error_downloading, Toast.LENGTH_SHORT).show();
				stopSelf(startId);
			} else {
				String fileFolder = Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ File.separator
						+ CRAZYAD;
				checkDownloadFolder(fileFolder);
				String filePath = fileFolder + File.separator + "意品奢.apk";
				File targetFile = new File(filePath);
				// A file left from an earlier run is removed before the new download writes to the
				// same path.
				if (targetFile.exists()) {
					targetFile.delete();
				}
				checkAndStartDownload(intent.getStringExtra("down_url"),
						filePath);
			}
		} else {
			// A null intent just stops this start request.
			stopSelf(startId);
		}

	}

	private void checkDownloadFolder(String fileDir) {
		File folder = new File(fileDir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
	}

	private void checkAndStartDownload(String url, String filePath) {
		// Drops queued success, failure and progress messages of an earlier handler so they are
		// not shown for the new download; the new thread creates its own handler in run().
		if (mNotifyHandler != null) {
			mNotifyHandler.removeAllMessages();
			mNotifyHandler = null;
		}
		if (mCurrentDownload != null) {
			finishCurrentThread();
		}
		mCurrentDownload = new DownLoadThread(url, filePath);
		// Set before start() so a second onStart that arrives before run() begins is already
		// rejected.
		downloading = true;
		mCurrentDownload.start();
	}

	@Override
	public void onDestroy() {
		finishCurrentThread();
		// the interrupted download stops, so a later start may download again
		downloading = false;
		super.onDestroy();
	}

	/**
	 * Interrupts the thread only while it is alive, and clears the reference only in that case;
	 * run() also clears it when it ends. The read loop in downApk checks the interrupt.
	 */
	private void finishCurrentThread() {
		if (mCurrentDownload != null) {
			if (mCurrentDownload.isAlive()) {
				try {
					mCurrentDownload.interrupt();
				} catch (Exception e) {
					e.printStackTrace();
				} catch (Error e) {
					e.printStackTrace();
				}
				mCurrentDownload = null;
			}
		}
	}

	/**
	 * Performs one download on its own thread; it keeps the URL, the target path and the display
	 * name taken from that path.
	 */
	class DownLoadThread extends Thread {
		private String sourceUrl;
		private String filePath;
		private String fileName;

		/**
		 * Two threads are equal when their URLs match ignoring case; a thread with a null URL
		 * equals nothing.
		 */
		@Override
		public boolean equals(Object o) {
			return (o != null) && (o instanceof DownLoadThread) && (this.sourceUrl != null)
					&& (sourceUrl.equalsIgnoreCase(((DownLoadThread) o).sourceUrl));
		}

		public DownLoadThread(String url, String filePath) {
			sourceUrl = url;
			this.filePath = filePath;
		}

		@Override
		public void run() {
			downloading = true;
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			// The handler runs on the main looper, so toasts and notifications are built on the UI
			// thread while this thread only posts messages; it replaces the service-wide
			// mNotifyHandler.
			mNotifyHandler = new DownloadHandler(Looper.getMainLooper());
			fileName = getFileName(filePath);
			notifyStart();
			try {
				Thread.sleep(300);
			} catch (Exception e) {
				e.printStackTrace();
				// a cancel during the wait still stops the download
				interrupt();
			}
			downApk();
			// Clears the shared reference only if no newer thread has replaced it.
			if (mCurrentDownload == this) {
				mCurrentDownload = null;
			}
		}

		private void notifyStart() {
			Message msg = mNotifyHandler
					.obtainMessage(DownloadHandler.TYPE_NOTIFY_START);
			msg.obj = fileName;
			mNotifyHandler.sendMessage(msg);
		}

		/**
		 * Streams the response to filePath and reports by message: FAIL_NET for a non-200 status,
		 * FAIL for a bad URL, an I/O error or a short read, PROGRESS while reading and at the end,
		 * and SUCCESS with the absolute path once the streams are closed.
		 */
		private void downApk() {
			InputStream inStream = null;
			FileOutputStream fileOut = null;
			int rate = 0;
			boolean success = false;
			try {
				// The source URL passes through Volley.rewriteUrl before the connection opens.
				URL url = new URL(Volley.rewriteUrl(sourceUrl));
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();

				conn.connect();
				// Any status other than 200 ends here with rate 0 in the message; the finally
				// block still runs with both streams null.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					downloading = false;
					Message msg = mNotifyHandler
							.obtainMessage(DownloadHandler.TYPE_NOTIFY_FAIL_NET);
					msg.arg1 = rate;
					msg.obj = fileName;
					mNotifyHandler.sendMessage(msg);
					return;
				}
				int totalSize = conn.getContentLength();
				int currentSize = 0;
				inStream = conn.getInputStream();
				fileOut = new FileOutputStream(filePath);
				byte[] buf = new byte[128];
				int numread;
				long currentTime = System.currentTimeMillis();
				// a cancelled (interrupted) download stops reading and posts nothing more
				while (!isInterrupted() && (numread = inStream.read(buf)) >= 0) {
					fileOut.write(buf, 0, numread);
					currentSize += numread;
					// Progress is posted at most once per second; e.g. 512000 of 2048000 bytes
					// gives 512000*100/2048000 = 25. The long multiplication keeps currentSize*100
					// from overflowing int once more than about 21 MB are read.
					if (System.currentTimeMillis() - currentTime > 1000) {
						currentTime = System.currentTimeMillis();
						rate = (int) (currentSize * 100L / totalSize);
						Message msg = mNotifyHandler
								.obtainMessage(DownloadHandler.TYPE_PROGRESS);
						msg.arg1 = rate;
						msg.obj = fileName;
						mNotifyHandler.sendMessage(msg);
					}
				}
				// The finally block still closes both streams, and the partial file stays on disk.
				if (isInterrupted()) {
					return;
				}
				
				// -1: the server gave no length, so the end of the stream is the end of the file
				if(currentSize == totalSize || totalSize < 0) {
					success = true;
					rate = 100;
					Message msg = mNotifyHandler
							.obtainMessage(DownloadHandler.TYPE_PROGRESS);
					msg.arg1 = rate;
					msg.obj = fileName;
					mNotifyHandler.sendMessage(msg);
				} else {
					// A stream that ends early, e.g. at 1500000 of 2048000 bytes, goes to the
					// IOException handler below and is reported as a failure.
					throw new IOException("download ended at " + currentSize + " of " + totalSize + " bytes");
				}
			} catch (MalformedURLException e) {
				downloading = false;
				e.printStackTrace();
				Message msg = mNotifyHandler
						.obtainMessage(DownloadHandler.TYPE_NOTIFY_FAIL);
				msg.arg1 = rate;
				msg.obj = fileName;
				mNotifyHandler.sendMessage(msg);
			} catch (IOException e) {
				downloading = false;
				e.printStackTrace();
				Message msg = mNotifyHandler
						.obtainMessage(DownloadHandler.TYPE_NOTIFY_FAIL);
				msg.arg1 = rate;
				msg.obj = fileName;
				mNotifyHandler.sendMessage(msg);
			} finally {
				closeStream(fileOut);
				closeStream(inStream);
			}
			try {
				Thread.sleep(200);
			} catch (Exception e) {
			}
			// Success needs both the flag and the file on disk; the message carries the absolute
			// path the handler installs from.
			File apkFile = new File(filePath);
			if (success && apkFile.exists()) {
				Message msg = mNotifyHandler
						.obtainMessage(DownloadHandler.TYPE_NOTIFY_SUCCESS);
				msg.obj = apkFile.getAbsolutePath();
				mNotifyHandler.sendMessageDelayed(msg, 10);
			}
		}

		/**
		 * The close helpers print and swallow close errors so the caller goes on.
		 */
		private void closeStream(InputStream inStream) {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		private void closeStream(OutputStream o) {
			if (o != null) {
				try {
					o.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Runs on the main looper and maps each message type to a notification; the failure and
	 * success types also stop the service.
	 */
	class DownloadHandler extends Handler {
		static final int TYPE_NOTIFY_SUCCESS = 0x00;
		static final int TYPE_NOTIFY_FAIL = 0x01;
		static final int TYPE_PROGRESS = 0x02;
		static final int TYPE_NOTIFY_START = 0x03;
		static final int TYPE_NOTIFY_FAIL_NET = 0x04;

		public DownloadHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TYPE_NOTIFY_SUCCESS:
				notifyAndInstall(msg);
				break;
			// A failure stops the service and drops the handler reference; the network-failure
			// case below stops the service but keeps the reference.
			case TYPE_NOTIFY_FAIL: {
				notifyFail(msg);
				stopSelf();
				mNotifyHandler = null;
				break;
			}
			case TYPE_PROGRESS:
				notifyProgress(msg);
				break;
			case TYPE_NOTIFY_START:
				notifyStartDownload(msg);
				break;
			case TYPE_NOTIFY_FAIL_NET:
				notifyFailCausedByNetError(msg);
				stopSelf();
				break;
			}
		}

		/**
		 * Starts the package installer for the downloaded APK at once, then replaces the progress
		 * notification with a success one that opens the installer again when tapped, and stops
		 * the service.
		 */
		private void notifyAndInstall(Message msg) {
			downloading = false;
			String filePath = (String) msg.obj;
			Intent intent = new Intent();
			// NEW_TASK is needed because the activity is started from the Application context, not
			// from an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(filePath)),
					"application/vnd.android.package-archive");
			getApplication().startActivity(intent);
			notifySuccess(filePath);
			mNotifyHandler = null;
			stopSelf();
		}

		public void removeAllMessages() {
			removeMessages(TYPE_NOTIFY_SUCCESS);
			removeMessages(TYPE_NOTIFY_FAIL);
			removeMessages(TYPE_PROGRESS);
		}
	}

	/**
	 * The tap intent views the APK with the package-archive MIME type, the content info shows the
	 * rate string at 100, and the large icon is the APK's own icon when it can be read.
	 */
	private void notifySuccess(String filePath) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(filePath)),
				"application/vnd.android.package-archive");
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification;
		String fileName = getFileName(filePath);
		Bitmap largeIcon = getLargeIcon(filePath);
		// Honeycomb and later use the platform builder, older versions the support-library
		// builder; both get the same fields.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Notification.Builder builder = new Notification.Builder(this)
					.setContentInfo(
							getString(R.string.hint_rate, 100))
					.setContentTitle(fileName)
					.setContentText(
							getText(R.string.text_download_apk_success))
					.setContentIntent(contentIntent).setSmallIcon(
							R.drawable.file_download);
			if (largeIcon != null) {
				builder.setLargeIcon(largeIcon);
			}
			notification = builder.getNotification();
		} else {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
					.setContentInfo(
							getString(R.string.hint_rate, 100))
					.setContentTitle(fileName)
					.setContentText(
							getText(R.string.text_download_apk_success))
					.setContentIntent(contentIntent).setSmallIcon(
							R.drawable.file_download);
			if (largeIcon != null) {
				builder.setLargeIcon(largeIcon);
			}
			notification = builder.build();
		}
		// Assigning the flags replaces any the builder set; auto-cancel removes the notification
		// when it is tapped.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFY_ID, notification);
	}

	/**
	 * Cancels the notification posted under the shared id without needing a service instance.
	 */
	public static void removeNotification(Context context) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFY_ID);
	}

	/**
	 * Shows a long toast and a progress notification at 0 titled with the file name.
	 */
	private void notifyStartDownload(Message msg) {
		Toast.makeText(getApplicationContext(),
				R.string.title_download_apk_start, Toast.LENGTH_LONG).show();
		notifyProgress(0, (String) msg.obj);
	}

	private void notifyProgress(Message msg) {
		notifyProgress(msg.arg1, (String) msg.obj);
	}

	private void notifyProgress(int rate, String fileName) {

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification noti;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			noti = new Notification.Builder(this)
					.setContentTitle(fileName)
					.setSmallIcon(R.drawable.file_download)
					.setProgress(100, rate, false)
					.setContentIntent(contentIntent)
					.setContentInfo(getString(R.string.hint_rate, rate))
					.getNotification();
		} else {
			noti = new NotificationCompat.Builder(this)
					.setContentTitle(fileName)
					.setSmallIcon(R.drawable.file_download)
					.setProgress(100, rate, false)
					.setContentIntent(contentIntent)
					.setContentInfo(getString(R.string.hint_rate, rate))
					.build();
		}
		// Ongoing replaces the builder's flags and keeps the progress notification from being
		// swiped away until a failure or success notification replaces it.
		noti.flags = Notification.FLAG_ONGOING_EVENT;
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFY_ID, noti);
	}

	/**
	 * Shows the bar frozen at msg.arg1 with the file name as title; it auto-cancels when tapped.
	 */
	private void notifyFail(Message msg) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pintent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			notification = new Notification.Builder(this).setProgress(100, msg.arg1, false)
					.setSmallIcon(R.drawable.file_download)
					.setContentIntent(pintent)
					.setContentTitle((String) msg.obj)
					.setContentText(getText(R.string.title_download_apk_fail))
					.getNotification();
		} else {
			notification = new NotificationCompat.Builder(this)
					.setProgress(100, msg.arg1, false)
					.setSmallIcon(R.drawable.file_download)
					.setContentIntent(pintent)
					.setContentTitle((String) msg.obj)
					.setContentText(getText(R.string.title_download_apk_fail))
					.build();
		}
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFY_ID, notification);
	}

	/**
	 * Builds the same notification as notifyFail; it is reached from a non-200 response, where the
	 * rate is always 0.
	 */
	private void notifyFailCausedByNetError(Message msg) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pintent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			notification = new Notification.Builder(this).setProgress(100, msg.arg1, false)
					.setSmallIcon(R.drawable.file_download)
					.setContentIntent(pintent)
					.setContentTitle((String) msg.obj)
					.setContentText(getText(R.string.title_download_apk_fail))
					.getNotification();
		} else {
			notification = new NotificationCompat.Builder(this)
					.setProgress(100, msg.arg1, false)
					.setSmallIcon(R.drawable.file_download)
					.setContentIntent(pintent)
					.setContentTitle((String) msg.obj)
					.setContentText(getText(R.string.title_download_apk_fail))
					.build();
		}
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFY_ID, notification);
	}

	/**
	 * Returns null when the file is missing or has no readable icon, otherwise a 50 by 50 pixel
	 * bitmap of that icon.
	 */
	private Bitmap getLargeIcon(String filePath) {
		File apk = new File(filePath);
		Drawable icon = null;
		Bitmap resultBitmap = null;
		if (!apk.exists()) {
			resultBitmap = null;
		} else {
			if (apk.exists()) {
				icon = getIconFromAPKFile(apk);
			}
			if (icon != null) {
				resultBitmap = drawableToBitmap(icon, 50, 50);
			}
		}
		return resultBitmap;
	}

	private Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
		Bitmap.Config config = Bitmap.Config.ARGB_8888;
		// 建立对应bitmap
		Bitmap bitmap = Bitmap.createBitmap(width, height, config);
		// 建立对应bitmap的画布
		Canvas canvas = new Canvas(bitmap);
		// Bounds equal the canvas size, so the drawable is scaled to fill all 50x50 pixels.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		// 把drawable内容画到画布中
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Parses the uninstalled archive; pointing sourceDir and publicSourceDir at the file lets the
	 * PackageManager load the icon from the APK's own resources. Returns null when the archive
	 * cannot be parsed.
	 */
	private Drawable getIconFromAPKFile(File apkFile) {
		PackageManager pm = getApplicationContext().getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(),
				PackageManager.GET_ACTIVITIES);
		Drawable apkIcon = null;
		if (info != null) {
			ApplicationInfo appInfo = info.applicationInfo;
			appInfo.sourceDir = apkFile.getAbsolutePath();
			appInfo.publicSourceDir = apkFile.getAbsolutePath();
			try {
				appInfo.loadIcon(pm);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			apkIcon = pm.getApplicationIcon(info.applicationInfo);
		}
		return apkIcon;
	}

	/**
	 * Takes the text between the last separator and the last dot, e.g.
	 * /storage/.dorrotix/update.apk gives update; the dot in the folder name does not matter
	 * because only the last dot is used.
	 */
	private String getFileName(String filePath) {
		return filePath.substring(filePath.lastIndexOf(File.separator) + 1,
				filePath.lastIndexOf("."));
	}
}
