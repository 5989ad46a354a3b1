package com.cy.volley.toolbox;

import android.content.Context;

import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.cy.volley.RequestQueue;

import java.io.File;

/**
 * Builds the fork's request queues. When the system property "dorrotix.api" holds a base URL
 * (e.g. http://127.0.0.1:8090), every request goes to its scheme, host and port, keeping path
 * and query.
 */
public class Volley {

	/** A queue with its own disk cache of maxDiskCacheBytes in cacheDir, already started. */
	public static RequestQueue newRequestQueue(Context context, File cacheDir, int maxDiskCacheBytes) {
		HurlStack stack = new HurlStack(new HurlStack.UrlRewriter() {
			@Override
			public String rewriteUrl(String originalUrl) {
				return Volley.rewriteUrl(originalUrl);
			}
		});
		RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir, maxDiskCacheBytes), new BasicNetwork(stack));
		queue.start();
		return queue;
	}

	/** The URL as sent: unchanged unless "dorrotix.api" is set. */
	public static String rewriteUrl(String url) {
		String api = System.getProperty("dorrotix.api");
		int host = url == null ? -1 : url.indexOf("://");
		if (api == null || api.length() == 0 || host < 0) {
			return url;
		}
		int path = url.indexOf('/', host + 3);
		return (api.endsWith("/") ? api.substring(0, api.length() - 1) : api) + (path < 0 ? "" : url.substring(path));
	}
}
