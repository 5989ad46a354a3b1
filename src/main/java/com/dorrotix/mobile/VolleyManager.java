/*
 * Keeps one process-wide holder of two request queues. One queue serves JSON with a 2 MB disk
 * cache. The other serves images with a 32 MB disk cache, plus an in-memory bitmap cache behind an
 * ImageLoader. Both queues are built lazily and only once setContext has supplied a context;
 * before that, the add methods do nothing and the getters return null. Cached images can be copied
 * to a file, with a direct HTTP download as the fallback. setIsStarted counts start and stop
 * calls; once the count stays at zero for 2.5 seconds, it stops both queues and clears the
 * context.
 */
package com.dorrotix.mobile;

import android.content.Context;

import com.android.volley.Cache;
import com.cy.volley.LruBitmapCache;
import com.cy.volley.RequestQueue;
import com.cy.volley.toolbox.ImageLoader;
import com.cy.volley.toolbox.JsonObjectRequest;
import com.cy.volley.toolbox.NormalPostRequest;
import com.cy.volley.toolbox.Volley;
import com.evdalio.tinyjson.core.JsonFacade;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class VolleyManager {

	private static final String DIR_JSON = "json";
	private static final String DIR_IMAGE = "image";

	/** 磁盘缓存大小 */
	private static final int MAX_DISK_CACHE_JSON = 1024 * 1024 * 2;
	private static final int MAX_DISK_CACHE_IMAGE = 1024 * 1024 * 32;
	/** 所需要缓存Json的页数 */
	private static final int MAX_PAGE_NUM = 5;
	/** Json 是否需要缓存 */
	public static final int NO_SHOULD_CACHE = -1;
	public static final int SHOULD_CACHE = 0;

	private RequestQueue mJsonRequestQueue;
	private RequestQueue mImageRequestQueue;
	private ImageLoader mImageLoader;
	private LruBitmapCache mLruBitmapCache;
	private Context mContext;

	private JsonFacade mJsonFacade;

	/** 程序正常退出的延时 */
	private static final int EXIT_ELEGANT_DELAY_TIME = 2500;
	/**
	 * Number of setIsStarted(true) calls not yet matched by setIsStarted(false); it changes only
	 * under mExitLock, and exit is called only when the recheck reads zero.
	 */
	private int mCountNum;
	private Object mExitLock;

	// ============== Singleton ===============
	private static VolleyManager sInstance = null;

	private VolleyManager() {
		mJsonFacade = new JsonFacade();
		mCountNum = 0;
		mExitLock = new Object();
	}

	/**
	 * Synchronized so that concurrent first calls create a single instance.
	 */
	public static synchronized VolleyManager getInstance() {
		if (sInstance == null) {
			sInstance = new VolleyManager();
		}

		return sInstance;
	}

	/**
	 * Only the first non-null context is kept; later calls are ignored until exit clears the
	 * field.
	 */
	public void setContext(Context context) {
		if (mContext == null) {
			mContext = context;
		}
	}

	public JsonFacade getJsonFacade() {
		return mJsonFacade;
	}

	public void addJsonObjectRequest(JsonObjectRequest request, int currPageNum, boolean isUseCacheData) {
		if (mContext == null || request == null) {
			return;
		}
		// Caching is on only for page numbers 0 through 4 (MAX_PAGE_NUM is 5): page 3 is cached,
		// while page 5 or -1 is not.
		request.setShouldCache(currPageNum >= 0 && currPageNum < MAX_PAGE_NUM);
		request.setUseCacheData(isUseCacheData);
		if (getJsonRequestQueue() != null) {
			getJsonRequestQueue().add(request);
		}
	}

	/**
	 * Same page-based caching rule as the JsonObjectRequest overload, applied to POST requests.
	 */
	public void addJsonObjectRequest(NormalPostRequest request, int currPageNum, boolean isUseCacheData) {
		if (mContext == null || request == null) {
			return;
		}
		request.setShouldCache(currPageNum >= 0 && currPageNum < MAX_PAGE_NUM);
		request.setUseCacheData(isUseCacheData);
		if (getJsonRequestQueue() != null) {
			getJsonRequestQueue().add(request);
		}
	}

	/**
	 * Builds the queue on first call in the DIR_JSON folder under Constants.DIR_CACHE, and returns
	 * null while no context is set.
	 */
	public RequestQueue getJsonRequestQueue() {
		if (mJsonRequestQueue == null && mContext != null) {
			File jsonCacheDir = new File(Constants.DIR_CACHE, DIR_JSON);
			mJsonRequestQueue = Volley.newRequestQueue(mContext, jsonCacheDir, MAX_DISK_CACHE_JSON);
		}

		return mJsonRequestQueue;
	}

	/**
	 * Removes one entry from the JSON disk cache by its key, and never creates the queue, so
	 * nothing happens before the first JSON request.
	 */
	public void removeInvalideJsonFile(String cacheKey) {
		if (cacheKey == null || mJsonRequestQueue == null) {
			return;
		}

		@SuppressWarnings("deprecation")
		Cache cache = mJsonRequestQueue.getCache();
		if (cache != null) {
			cache.remove(cacheKey);
		}
	}

	/**
	 * The first call creates the image queue and then the loader, with one LruBitmapCache as its
	 * memory tier; it returns null without a context.
	 */
	public ImageLoader getImageLoader() {
		if (mContext == null) {
			return null;
		}

		if (mImageRequestQueue == null) {
			File imageCacheDir = new File(Constants.DIR_CACHE, DIR_IMAGE);
			mImageRequestQueue = Volley.newRequestQueue(mContext, imageCacheDir, MAX_DISK_CACHE_IMAGE);
		}

		if (mImageLoader == null) {
			mLruBitmapCache = new LruBitmapCache();
			mImageLoader = new ImageLoader(mImageRequestQueue, mLruBitmapCache);
		}
		return mImageLoader;
	}

	/**
	 * Checks only the memory cache through the loader, and returns false before getImageLoader has
	 * run.
	 */
	public boolean isImageCache(String url, int maxWidth, int maxHeight) {
		boolean isCache = false;
		if (mImageLoader != null) {
			isCache = mImageLoader.isCached(url, maxWidth, maxHeight);
		}

		return isCache;
	}

	/**
	 * The key is built from url, maxWidth and maxHeight, so the same size used when loading must
	 * be passed to hit the entry; only the memory copy is removed, and the disk copy stays.
	 */
	public void removeImageCache(String url, int maxWidth, int maxHeight) {
		String cacheKey = null;
		if (mImageLoader != null) {
			cacheKey = ImageLoader.getCacheKey(url, maxWidth, maxHeight);
		}
		if (cacheKey != null && mLruBitmapCache != null) {
			mLruBitmapCache.remove(cacheKey);
		}
	}

	/**
	 * Looks the key up in the image queue's disk cache, and returns null when that queue has not
	 * been created.
	 */
	public Cache.Entry getImageFromDisk(String key) {
		if (null != mImageRequestQueue && null != mImageRequestQueue.getCache()) {
			return mImageRequestQueue.getCache().get(key);
		}
		return null;
	}

	/**
	 * Writes the cached bytes to disPath and returns true right after the write, while the finally
	 * block flushes and closes the stream. With no entry or no data, it downloads instead. It
	 * returns false for a null path, a missing queue or an IO error.
	 */
	public boolean copyImageFromDiskCache(String imageUrl, File disPath) {
		if (null == disPath || null == mImageRequestQueue) {
			return false;
		}
		Cache.Entry entry = getImageFromDisk(imageUrl);
		if (entry != null && entry.data != null) {
			FileOutputStream out = null;
			try {
				// A regular file sitting at the parent path would make mkdirs fail, so it is
				// deleted first.
				if (disPath.getParentFile().isFile()) {
					disPath.getParentFile().delete();
				}

				if (!disPath.getParentFile().exists()) {
					disPath.getParentFile().mkdirs();
				}

				out = new FileOutputStream(disPath);
				out.write(entry.data);

				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (out != null) {
					try {
						out.flush();
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			// not in the disk cache, fetch it from the network instead
			return downloadFile(imageUrl, disPath);
		}
		return false;
	}

	/**
	 * Streams the response into targetFile in 4 KB chunks with 6-second connect and read timeouts,
	 * after deleting any old file. An IOException or a NullPointerException, such as from a file
	 * with no parent, gives false. The finally block syncs the descriptor before closing.
	 */
	private boolean downloadFile(String url, File targetFile) {
		HttpURLConnection connection = null;
		InputStream inStream = null;
		FileOutputStream fileOutputStream = null;
		boolean isSuccess = true;
		try {
			if (targetFile.exists()) {
				targetFile.delete();
			}
			targetFile.getParentFile().mkdirs();

			// through the same rewrite as the queues' requests (dorrotix.api)
			URL urlObject = new URL(Volley.rewriteUrl(url));
			connection = (HttpURLConnection) urlObject.openConnection();
			connection.setConnectTimeout(6000);
			connection.setReadTimeout(6000);
			connection.connect();

			inStream = connection.getInputStream();
			fileOutputStream = new FileOutputStream(targetFile);

			byte[] buffer = new byte[4096];
			int length = -1;
			// read returns -1 at end of stream, and a zero-length read writes nothing and loops
			// again.
			while ((length = inStream.read(buffer)) >= 0) {
				fileOutputStream.write(buffer, 0, length);
			}
		} catch (IOException e) {
			isSuccess = false;
		} catch (NullPointerException e) {
			isSuccess = false;
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.flush();
					fileOutputStream.getFD().sync();
					fileOutputStream.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}

		return isSuccess;
	}

	/**
	 * Cancels requests tagged with this string; it does nothing if the queue has not been created.
	 */
	public void cancelJsonRequest(final String className) {
		if (mJsonRequestQueue != null) {
			mJsonRequestQueue.cancelAll(className);
		}
	}

	public void cancelImageRequest(final String className) {
		if (mImageRequestQueue != null) {
			mImageRequestQueue.cancelAll(className);
		}
	}

	/**
	 * Only the image queue is paused, so JSON requests keep running.
	 */
	public void setPauseWork(boolean isPause) {
		if (mImageRequestQueue != null) {
			mImageRequestQueue.setPauseWork(isPause);
		}
	}

	/**
	 * Each call moves the count by one under the lock. When the count reaches zero, a one-shot
	 * Timer rechecks it after 2500 ms and exits only if it is still zero. Example: the count goes
	 * 1 to 0 and schedules the check, then a start brings it back to 1 before the timer fires, so
	 * exit is skipped.
	 */
	public void setIsStarted(boolean started) {

		synchronized (mExitLock) {
			if (started) {
				mCountNum++;
			} else {
				mCountNum--;
			}
		}

		if (mCountNum == 0) {
			Timer exitTimer = new Timer();
			exitTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					synchronized (mExitLock) {
						if (mCountNum == 0) {
							exit();
						}
					}
				}
			}, EXIT_ELEGANT_DELAY_TIME);
		}
	}

	/**
	 * Stops and drops both queues, the loader and the context. Every creator checks mContext, so
	 * setContext must run again before the queues are rebuilt.
	 */
	private void exit() {
		synchronized (mExitLock) {
			if (mImageRequestQueue != null) {
				mImageRequestQueue.stop();
				mImageRequestQueue = null;
			}

			if (mJsonRequestQueue != null) {
				mJsonRequestQueue.stop();
				mJsonRequestQueue = null;
			}

			if (mImageLoader != null) {
				mImageLoader = null;
			}
			mContext = null;
		}
	}
}
