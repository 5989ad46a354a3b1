/*
 * Keeps a process-wide map of course types from key to name, backed by the "all_course_types"
 * preferences file. The constructor loads stored entries, falls back to three built-in types when
 * none are stored and, if online, requests the list from the server. The response listener
 * forwards the JSON to a Handler, whose handleMessage parses it and replaces the map. Accessors
 * are synchronized on the instance, and so is the replacement.
 */
package com.dorrotix.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cy.volley.toolbox.JsonObjectRequest;
import com.dorrotix.mobile.base.BaseHandler;
import com.dorrotix.mobile.common.model.CourseTypeResponseModel;
import com.dorrotix.mobile.utils.LogUtils;
import com.dorrotix.mobile.utils.NetworkUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CourseTypeManager {

	private static CourseTypeManager sTypeManager;

	private static final String SAVE_FILE_ALL_COURSE_TYPES = "all_course_types";

	private SharedPreferences sp;
	private LinkedHashMap<String, String> allTypeMap;
	
	public synchronized String getTypeKeyByName(String typeName) {
        for (String key : allTypeMap.keySet()) {
        	// Returns the first key whose name matches, or "" when none does.
        	if (allTypeMap.get(key).equals(typeName)) {
        		return key;
        	}
        }
        return "";
	}
	
	/**
	 * Returns the keys in map order. A count of 2 over market, language and invest gives [market,
	 * language]. A count of 0 or less returns all keys.
	 */
	public synchronized List<String> getTopTypeKeys(int count) {
		List<String> ret = new ArrayList<String>();
		for (String key : allTypeMap.keySet()) {
			ret.add(key);
			if (ret.size() == count) {
				break;
			}
		}
		return ret;
	}

	public synchronized String getTypeNameByKey(String typeKey) {
		String name = allTypeMap.get(typeKey);
		return null != name ? name : "";
	}

	public synchronized int getCourseTypeSize() {
		return allTypeMap.size();
	}

	/**
	 * This is the map's live values view, not a copy: removing through it removes entries. It also
	 * keeps pointing at the old map after a server reply swaps allTypeMap.
	 */
	public synchronized Collection<String> getAllTypeNames() {
		return allTypeMap.values();
	}

	private synchronized LinkedHashMap<String, String> getAllTypeFromSp() {
		LinkedHashMap<String, String> ret = new LinkedHashMap<String, String>();
		Map<String, ?> map = sp.getAll();
		for (String key : map.keySet()) {
			ret.put(key, (String) map.get(key));
			LogUtils.Log("sp type["+key+":"+map.get(key)+"]");
		}
		return ret;
	}

	/**
	 * Nothing is cleared first, so keys dropped by the server stay in the file and reappear on the
	 * next load.
	 */
	private synchronized void saveAllTypeToSp() {
		for (String key : allTypeMap.keySet()) {
			LogUtils.Log("server type["+key+":"+allTypeMap.get(key)+"]");
			sp.edit().putString(key, allTypeMap.get(key)).commit();
		}
	}

	public static synchronized CourseTypeManager getInstance(Context ctx) {
		if (sTypeManager == null) {
			sTypeManager = new CourseTypeManager(ctx);
		}
		return sTypeManager;
	}

	private CourseTypeManager(Context ctx) {
		this.sp = ctx.getSharedPreferences(SAVE_FILE_ALL_COURSE_TYPES, Context.MODE_PRIVATE);
		allTypeMap = getAllTypeFromSp();
		// The defaults apply only when nothing is stored, so they are never merged with stored
		// entries.
		if (allTypeMap == null || allTypeMap.size() <= 0) {
			allTypeMap = new LinkedHashMap<String, String>();
			allTypeMap.put("market", "职业技能");
			allTypeMap.put("language", "语言学习");
			allTypeMap.put("invest", "投资理财");
		}
		// The handler field is initialized before this constructor body runs, so it already exists
		// when the request's reply arrives.
		if(NetworkUtils.isNetworkConnected(ctx)){
			requestAllCourseType();
		}
	}
	
	/**
	 * The server's map is used as given, replacing all entries, including the built-in defaults.
	 */
	private synchronized void initAllCourseTypeByServer(CourseTypeResponseModel model) {
		allTypeMap = model.data.types;
		saveAllTypeToSp();
	}
	
	/**
	 * Server responses pass through this Handler, so the parsing and the map swap happen in
	 * handleMessage, not in the Volley listener.
	 */
	Handler handler = new BaseHandler<CourseTypeManager>(this) {
		@Override
		public void handleMessage(Message msg) {
			// every message except status 412 carries a server response
			if (msg.arg1 != HttpURLConnection.HTTP_PRECON_FAILED) {
				CourseTypeResponseModel model = new CourseTypeResponseModel((JSONObject) msg.obj);
				if (model.isRequestSuccess()) {
					LogUtils.Log("get course all type success!");
					initAllCourseTypeByServer(model);
				} else {
					LogUtils.Log(model.status.toString());
				}
			}
		}
	};
	
	/**
	 * This is public, so callers can refresh the types again after construction. Errors are only
	 * logged, and the current map stays as it is.
	 */
	public void requestAllCourseType() {
		String url = Urls.getSecretUrl("http://api.store.example/course/type.json", "?");
		JsonObjectRequest objRequest = new JsonObjectRequest(url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						LogUtils.Log("get all course type response=" + response.toString());
						Message msg = new Message();
						// This always sends HTTP_OK, so each response passes the 412 check in
						// handleMessage.
						msg.arg1 = HttpURLConnection.HTTP_OK;
						msg.obj = response;
						handler.sendMessage(msg);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtils.Log("error=" + error.getMessage());
					}
				});
		objRequest.setTag("obj");
		VolleyManager.getInstance().addJsonObjectRequest(objRequest, 1, false);
	}

}
