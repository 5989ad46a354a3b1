package com.cy.volley.toolbox;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Volley's JsonObjectRequest (a GET when the body is null) with the fork's cache flags, read by
 * com.cy.volley.RequestQueue.
 */
public class JsonObjectRequest extends com.android.volley.toolbox.JsonObjectRequest {

	private boolean mUseCacheData;
	private boolean mForceRefresh;

	public JsonObjectRequest(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		super(url, jsonRequest, listener, errorListener);
	}

	/** When a stored response exists it is delivered without the network. */
	public void setUseCacheData(boolean useCacheData) {
		mUseCacheData = useCacheData;
	}

	public boolean isUseCacheData() {
		return mUseCacheData;
	}

	/** The network is asked even when a stored response exists. */
	public void setForceRefresh(boolean forceRefresh) {
		mForceRefresh = forceRefresh;
	}

	public boolean isForceRefresh() {
		return mForceRefresh;
	}
}
