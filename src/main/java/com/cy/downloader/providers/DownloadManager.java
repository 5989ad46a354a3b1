package com.cy.downloader.providers;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's download queue. Requests are kept in this process; DownloadService, started with the
 * application, takes them in order, fetches each URL to its destination file and marks it done.
 */
public class DownloadManager {

	public static final int NETWORK_MOBILE = 1;
	public static final int NETWORK_WIFI = 1 << 1;

	public static final int STATUS_PENDING = 1;
	public static final int STATUS_RUNNING = 2;
	public static final int STATUS_SUCCESSFUL = 8;
	public static final int STATUS_FAILED = 16;

	/** Every request of this process, oldest first; the service waits on it for new work. */
	private static final List<Request> sDownloads = new ArrayList<Request>();
	private static long sNextId = 1;

	public DownloadManager(ContentResolver resolver, String packageName) {
	}

	public static List<Request> getDownloads() {
		return sDownloads;
	}

	public long enqueue(Request request) {
		synchronized (sDownloads) {
			request.mId = sNextId++;
			request.mStatus = STATUS_PENDING;
			request.mCurrentBytes = 0;
			sDownloads.add(request);
			sDownloads.notifyAll();
		}
		return request.mId;
	}

	/** True while a request for the same destination waits or runs. */
	public boolean isAlreayInQueue(Request request) {
		synchronized (sDownloads) {
			for (Request r : sDownloads) {
				if ((r.mStatus == STATUS_PENDING || r.mStatus == STATUS_RUNNING)
						&& String.valueOf(r.mDestinationUri).equals(String.valueOf(request.mDestinationUri))) {
					return true;
				}
			}
		}
		return false;
	}

	/** The file of a finished download of url named title, or null when there is none. */
	public String getVideoLocalPath(Uri url, String title) {
		synchronized (sDownloads) {
			for (Request r : sDownloads) {
				if (r.mStatus == STATUS_SUCCESSFUL && r.mUri.equals(url) && r.getTitle().equals(title)
						&& new File(r.getDestinationPath()).isFile()) {
					return r.getDestinationPath();
				}
			}
		}
		return null;
	}

	public static class Request {
		long mId;
		final Uri mUri;
		Uri mDestinationUri;
		int mCourseId;
		boolean mShowRunningNotification = true;
		int mAllowedNetworkTypes = ~0;
		volatile int mStatus;
		volatile long mCurrentBytes;
		volatile long mTotalBytes = -1;

		public Request(Uri uri) {
			mUri = uri;
		}

		public void setCourseId(int courseId) {
			mCourseId = courseId;
		}

		public void setShowRunningNotification(boolean show) {
			mShowRunningNotification = show;
		}

		/** NETWORK_MOBILE and/or NETWORK_WIFI; the download waits for such a network. */
		public void setAllowedNetworkTypes(int flags) {
			mAllowedNetworkTypes = flags;
		}

		public void setDestinationUri(Uri uri) {
			mDestinationUri = uri;
		}

		public long getId() {
			return mId;
		}

		public Uri getUri() {
			return mUri;
		}

		public String getDestinationPath() {
			return mDestinationUri == null ? null : mDestinationUri.getPath();
		}

		/** The destination's file name. */
		public String getTitle() {
			return mDestinationUri == null ? "" : new File(mDestinationUri.getPath()).getName();
		}

		public boolean isShowRunningNotification() {
			return mShowRunningNotification;
		}

		public int getAllowedNetworkTypes() {
			return mAllowedNetworkTypes;
		}

		public int getStatus() {
			return mStatus;
		}

		/** 0 to 100; 0 while the size is unknown. */
		public int getProgress() {
			return mTotalBytes > 0 ? (int) (mCurrentBytes * 100 / mTotalBytes) : 0;
		}

		/** Set by the service as the download moves on. */
		public void setState(int status, long currentBytes, long totalBytes) {
			mStatus = status;
			mCurrentBytes = currentBytes;
			mTotalBytes = totalBytes;
		}
	}
}
