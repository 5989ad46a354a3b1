package com.cy.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A POST of form params (UTF-8, a null value is left out) whose answer is a JSON object. Its
 * cache key holds the params, so each set of params is stored apart.
 */
public class NormalPostRequest extends Request<JSONObject> {

	private final Response.Listener<JSONObject> mListener;
	private final Map<String, String> mParams = new HashMap<String, String>();
	private boolean mUseCacheData;
	private boolean mForceRefresh;

	public NormalPostRequest(String url, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener, Map<String, String> params) {
		super(Method.POST, url, errorListener);
		mListener = listener;
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (e.getKey() != null && e.getValue() != null) {
					mParams.put(e.getKey(), e.getValue());
				}
			}
		}
	}

	@Override
	protected Map<String, String> getParams() {
		return mParams;
	}

	@Override
	public String getCacheKey() {
		return super.getCacheKey() + "#" + new TreeMap<String, String>(mParams);
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
			return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		if (mListener != null) {
			mListener.onResponse(response);
		}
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
