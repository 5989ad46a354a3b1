package com.cy.volley.toolbox;

import android.widget.ImageView.ScaleType;

import com.android.volley.RequestQueue;

/**
 * Volley's ImageLoader with its memory cache key made public.
 */
public class ImageLoader extends com.android.volley.toolbox.ImageLoader {

	public ImageLoader(RequestQueue queue, ImageCache imageCache) {
		super(queue, imageCache);
	}

	/** The key Volley's ImageLoader stores a bitmap under for get(url, listener, maxWidth, maxHeight). */
	public static String getCacheKey(String url, int maxWidth, int maxHeight) {
		return "#W" + maxWidth + "#H" + maxHeight + "#S" + ScaleType.CENTER_INSIDE.ordinal() + url;
	}
}
