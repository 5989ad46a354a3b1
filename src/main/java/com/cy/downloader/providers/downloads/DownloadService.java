/*
 * Runs the queued downloads one at a time on a single worker thread that takes pending requests
 * from DownloadManager's shared list. That list is the state shared with DownloadManager and the
 * list screen: its membership is read and changed only under its own lock, and the worker waits on
 * that lock. As a result, enqueue's notifyAll wakes the worker at once, while a three-second
 * timeout lets it notice network changes. Each request moves from pending to running to successful
 * or failed, with its byte counts and a progress notification updated along the way. Successes are
 * saved to preferences, and onCreate reloads them.
 */
package com.cy.downloader.providers.downloads;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.cy.downloader.providers.DownloadManager;
import com.cy.volley.toolbox.Volley;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Runs the queued downloads one after another on its own thread. A finished download is kept in
 * the preferences "downloads" (URL to file), so it is known again after a restart.
 */
public class DownloadService extends Service {

	private static final String PREFS = "downloads";

	/**
	 * Set by onDestroy and read by the worker between wait turns and between buffer reads, hence
	 * volatile.
	 */
	private volatile boolean mQuit;
	private Thread mWorker;

	@Override
	public void onCreate() {
		super.onCreate();
		List<DownloadManager.Request> downloads = DownloadManager.getDownloads();
		synchronized (downloads) {
			// Saved downloads are restored only into an empty list, so a service recreated within
			// the same process does not add copies of requests the list already holds.
			if (downloads.isEmpty()) {
				for (Map.Entry<String, ?> e : getSharedPreferences(PREFS, MODE_PRIVATE).getAll().entrySet()) {
					DownloadManager.Request done = new DownloadManager.Request(Uri.parse(e.getKey()));
					done.setDestinationUri(Uri.fromFile(new File((String) e.getValue())));
					// Bytes 1 of 1 make getProgress report 1 * 100 / 1 = 100 for a restored entry.
					done.setState(DownloadManager.STATUS_SUCCESSFUL, 1, 1);
					downloads.add(done);
				}
			}
		}
		// The loop ends only when nextRequest returns null, that is, after onDestroy sets mQuit or
		// interrupts the thread.
		mWorker = new Thread("DownloadService") {
			@Override
			public void run() {
				DownloadManager.Request request;
				while ((request = nextRequest()) != null) {
					download(request);
				}
			}
		};
		mWorker.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed, and recreating
		// it starts a new worker.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		mQuit = true;
		// The interrupt breaks a wait in nextRequest; a download in progress stops at its next
		// read through the mQuit check.
		mWorker.interrupt();
		super.onDestroy();
	}

	/** Waits for a pending request that the current network allows; null when the service ends. */
	private DownloadManager.Request nextRequest() {
		List<DownloadManager.Request> downloads = DownloadManager.getDownloads();
		synchronized (downloads) {
			while (!mQuit) {
				int network = currentNetwork();
				for (DownloadManager.Request r : downloads) {
					// A disconnected device gives network 0, so no request matches; the default
					// allowed types of ~0 match either network.
					if (r.getStatus() == DownloadManager.STATUS_PENDING && (r.getAllowedNetworkTypes() & network) != 0) {
						// Marked running while the lock is still held, so isAlreayInQueue counts
						// it as busy; the total of -1 resets its progress to 0.
						r.setState(DownloadManager.STATUS_RUNNING, 0, -1);
						return r;
					}
				}
				try {
					// The worker wakes on enqueue's notifyAll or after three seconds, then checks
					// the network again.
					downloads.wait(3000);
				} catch (InterruptedException e) {
					return null;
				}
			}
		}
		return null;
	}

	private int currentNetwork() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		// Any connected type other than mobile counts as NETWORK_WIFI.
		return info.getType() == ConnectivityManager.TYPE_MOBILE ? DownloadManager.NETWORK_MOBILE : DownloadManager.NETWORK_WIFI;
	}

	private void download(DownloadManager.Request request) {
		File file = request.getDestinationPath() == null ? null : new File(request.getDestinationPath());
		HttpURLConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		long current = 0;
		long total = -1;
		try {
			if (file == null) {
				throw new IOException("no destination");
			}
			connection = (HttpURLConnection) new URL(Volley.rewriteUrl(request.getUri().toString())).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			// This is -1 when the server sends no length, and getProgress then stays at 0 until
			// the end.
			total = connection.getContentLength();
			file.getParentFile().mkdirs();
			in = connection.getInputStream();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int length;
			while ((length = in.read(buffer)) != -1) {
				if (mQuit) {
					throw new IOException("service stopped");
				}
				out.write(buffer, 0, length);
				current += length;
				// Progress is read before and after the update, so the notification is rebuilt
				// only when the whole percent changes: with a total of 1000, bytes 1 to 9 stay at
				// 0%, and the read that reaches 10 moves it to 1%.
				int progress = request.getProgress();
				request.setState(DownloadManager.STATUS_RUNNING, current, total);
				if (request.getProgress() != progress) {
					showProgress(request);
				}
			}
			out.close();
			out = null;
			// The total is set to the bytes read, so a non-empty download ends at 100 even when
			// its length was unknown.
			request.setState(DownloadManager.STATUS_SUCCESSFUL, current, current);
			getSharedPreferences(PREFS, MODE_PRIVATE).edit()
					.putString(request.getUri().toString(), file.getAbsolutePath()).commit();
		} catch (IOException e) {
			// The partial file is deleted; the request stays in the list as failed, and the worker
			// does not pick it up again because it takes only pending requests.
			request.setState(DownloadManager.STATUS_FAILED, current, total);
			if (file != null) {
				file.delete();
			}
		} finally {
			close(in);
			close(out);
			if (connection != null) {
				connection.disconnect();
			}
			// The status is no longer running at this point, so this call removes the
			// notification.
			showProgress(request);
		}
	}

	/** The running notification, for requests that ask for one; removed when the download ends. */
	private void showProgress(DownloadManager.Request request) {
		if (!request.isShowRunningNotification()) {
			return;
		}
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (request.getStatus() != DownloadManager.STATUS_RUNNING) {
			// The request id, cast to int, serves as the notification id.
			nm.cancel((int) request.getId());
			return;
		}
		nm.notify((int) request.getId(), new NotificationCompat.Builder(this)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(request.getTitle())
				.setProgress(100, request.getProgress(), false)
				.setOngoing(true)
				.build());
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}
}
