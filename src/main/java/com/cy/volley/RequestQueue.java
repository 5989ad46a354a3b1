package com.cy.volley;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.cy.volley.toolbox.JsonObjectRequest;
import com.cy.volley.toolbox.NormalPostRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Volley's queue with the fork's extras: setPauseWork holds new requests back until work is
 * resumed, and the cache flags of the fork's requests are honoured. A request that uses cache
 * data is answered from its stored response, however old, without the network; a forced refresh
 * goes to the network although a stored response exists.
 */
public class RequestQueue extends com.android.volley.RequestQueue {

	private final FlagCache mFlagCache;
	private final List<Request<?>> mPausedRequests = new ArrayList<Request<?>>();
	private boolean mPauseWork;

	public RequestQueue(Cache cache, Network network) {
		this(new FlagCache(cache), network);
	}

	private RequestQueue(FlagCache cache, Network network) {
		super(cache, network);
		mFlagCache = cache;
	}

	public void setPauseWork(boolean isPause) {
		List<Request<?>> resumed = new ArrayList<Request<?>>();
		synchronized (mPausedRequests) {
			mPauseWork = isPause;
			if (!isPause) {
				resumed.addAll(mPausedRequests);
				mPausedRequests.clear();
			}
		}
		for (Request<?> request : resumed) {
			add(request);
		}
	}

	@Override
	public <T> Request<T> add(Request<T> request) {
		synchronized (mPausedRequests) {
			if (mPauseWork) {
				mPausedRequests.add(request);
				return request;
			}
		}
		boolean useCacheData = false;
		boolean forceRefresh = false;
		if (request instanceof JsonObjectRequest) {
			useCacheData = ((JsonObjectRequest) request).isUseCacheData();
			forceRefresh = ((JsonObjectRequest) request).isForceRefresh();
		} else if (request instanceof NormalPostRequest) {
			useCacheData = ((NormalPostRequest) request).isUseCacheData();
			forceRefresh = ((NormalPostRequest) request).isForceRefresh();
		}
		// only requests that may be cached pass the cache, where the flag is read
		if (request.shouldCache() && (forceRefresh || useCacheData)) {
			mFlagCache.mFlags.put(request.getCacheKey(), forceRefresh ? FlagCache.NETWORK : FlagCache.STORED);
		}
		return super.add(request);
	}

	/** The disk cache, answering a flagged key the way its request asks for. */
	private static class FlagCache implements Cache {
		static final Integer STORED = 1;
		static final Integer NETWORK = 2;

		final Map<String, Integer> mFlags = new ConcurrentHashMap<String, Integer>();
		private final Cache mCache;

		FlagCache(Cache cache) {
			mCache = cache;
		}

		@Override
		public Entry get(String key) {
			Integer flag = mFlags.remove(key);
			Entry entry = mCache.get(key);
			if (entry == null || flag == null) {
				return entry;
			}
			if (NETWORK.equals(flag)) {
				return null;
			}
			// a stored answer counts as fresh for this request
			entry.ttl = Long.MAX_VALUE;
			entry.softTtl = Long.MAX_VALUE;
			return entry;
		}

		@Override
		public void put(String key, Entry entry) {
			mCache.put(key, entry);
		}

		@Override
		public void initialize() {
			mCache.initialize();
		}

		@Override
		public void invalidate(String key, boolean fullExpire) {
			mCache.invalidate(key, fullExpire);
		}

		@Override
		public void remove(String key) {
			mCache.remove(key);
		}

		@Override
		public void clear() {
			mCache.clear();
		}
	}
}
