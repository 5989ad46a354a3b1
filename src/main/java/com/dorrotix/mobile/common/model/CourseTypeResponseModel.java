/*
 * Turns the "data" object of a response into an ordered map of string keys to string values, kept
 * in Data.types.
 */
package com.dorrotix.mobile.common.model;

import com.dorrotix.mobile.base.BaseResponseModel;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseTypeResponseModel extends BaseResponseModel<CourseTypeResponseModel> {
	
	/**
	 * Created up front so data and data.types are never null, even when the response has no "data"
	 * key. If parsing fails partway, the entries already put stay in the map.
	 */
	public Data data = new Data();
	
	public CourseTypeResponseModel(JSONObject jsonObj) {
		super(jsonObj);
		if (jsonObj == null || !jsonObj.has("data")) {
			return;
		}
		
		try {
			String json = jsonObj.getString("data");
			JSONObject dataObj = new JSONObject(json);
			for (Iterator iter = dataObj.keys(); iter.hasNext();) {
			    String key = iter.next().toString();
			    data.types.put(key, dataObj.getString(key));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	class MyJSONObject extends JSONObject {
	}
	
	public class Data {
		public LinkedHashMap<String, String> types = new LinkedHashMap<String, String>();
	}
}
