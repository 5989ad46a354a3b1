/*
 * Keeps a process-wide map of goods categories from id to name, backed by the "goods_category"
 * preferences file. The constructor loads the stored entries and falls back to a lone "0" entry.
 * If the device is online, it then posts a request whose successful, non-empty reply rebuilds the
 * map and rewrites the file. Each instance method is synchronized, so the reply thread and readers
 * never see a half-built map.
 */
package com.dorrotix.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cy.volley.toolbox.NormalPostRequest;
import com.dorrotix.mobile.utils.LogUtils;
import com.dorrotix.mobile.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CategoryManager {

	private static CategoryManager sTypeManager;

	private static final String GOODS_CATEGORY = "goods_category";

	private SharedPreferences sp;
	private LinkedHashMap<String, String> allTypeMap;
	
	/**
	 * Linear scan that returns the first key whose name matches, or "" when none does.
	 */
	public synchronized String getTypeKeyByName(String typeName) {
        for (String key : allTypeMap.keySet()) {
        	if (allTypeMap.get(key).equals(typeName)) {
        		return key;
        	}
        }
        return "";
	}
	
	/**
	 * Keys come back in map order. For example, with keys 0, 12, 15 and 20, a count of 3 returns
	 * [0, 12, 15]. A count of 0 or less never matches the size check and so returns every key.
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

	public synchronized int getGoodsTypeSize() {
		return allTypeMap.size();
	}

	public synchronized List<String> getAllTypeNames() {
		List<String> names = new ArrayList<String>();
		for (String name : allTypeMap.values()) {
			names.add(name);
		}
		return names;
	}

	/**
	 * Each stored value is cast to String, which holds because saveAllTypeToSp writes only
	 * strings.
	 */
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
	 * Replaces the stored entries, so keys missing from a newer server list don't return on the
	 * next load.
	 */
	private synchronized void saveAllTypeToSp() {
		sp.edit().clear().commit();
		for (String key : allTypeMap.keySet()) {
			LogUtils.Log("server type["+key+":"+allTypeMap.get(key)+"]");
			// Every put is committed on its own, so a failure partway leaves only the entries
			// written so far.
			sp.edit().putString(key, allTypeMap.get(key)).commit();
		}
	}

	/**
	 * Lazily creates the single instance under the class lock, so concurrent first calls build
	 * only one.
	 */
	public static synchronized CategoryManager getInstance(Context ctx) {
		if (sTypeManager == null) {
			sTypeManager = new CategoryManager(ctx);
		}
		return sTypeManager;
	}

	private CategoryManager(Context ctx) {
		this.sp = ctx.getSharedPreferences(GOODS_CATEGORY, Context.MODE_PRIVATE);
		allTypeMap = getAllTypeFromSp();
		// An empty preferences file yields an empty map, so first use offers only the "0" entry.
		if (allTypeMap == null || allTypeMap.size() <= 0) {
			allTypeMap = new LinkedHashMap<String, String>();
			allTypeMap.put("0", "全部品类");
		}
		// The request is asynchronous: callers see the cached or default map until the reply
		// replaces it.
		if(NetworkUtils.isNetworkConnected(ctx)){
			requestCategoryList();
		}
	}
	
	/**
	 * "0" is always put first. A server category with id 0 would overwrite its name but keep it
	 * first, since re-putting a LinkedHashMap key keeps its position. An id of 12 becomes key
	 * "12".
	 */
	private synchronized void initAllCategoriesByServer(List<CategoryListResponseModel.Category> list) {
		allTypeMap = new LinkedHashMap<String, String>();
		allTypeMap.put("0", "全部品类");
		for (CategoryListResponseModel.Category c : list) {
			allTypeMap.put(String.valueOf(c.categoryId), c.categoryName);
		}
		saveAllTypeToSp();
	}
	
	private void requestCategoryList(){
		Map<String, String> params = new HashMap<String, String>();
		String url = "http://api.store.example/goods/getCategoryList.json";
		NormalPostRequest objRequest = new NormalPostRequest(url, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						CategoryListResponseModel model = new CategoryListResponseModel(response);
						LogUtils.Log("model-->status="+model.status.toString());
						if (model.isRequestSuccess()) {
							// A failed status, a missing body or an empty list leaves the current
							// map and the stored file unchanged.
							if(model.body!=null&&model.body.categoryList!=null&&model.body.categoryList.size()>0){
								initAllCategoriesByServer(model.body.categoryList);
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtils.Log("error=" + error.getMessage());
					}
				}, params);
		// The request is sent with an empty parameter map and forced to refresh, so each
		// construction asks the server again.
		objRequest.setForceRefresh(true);
		VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE, false);
	}

}
