/*
 * Parses a circle topic list: when the JSON object has "body", that string is deserialized into
 * Data, which holds a total count and a Topic list.
 */
package com.dorrotix.mobile.circle.model;

import com.google.gson.reflect.TypeToken;
import com.dorrotix.mobile.base.BaseResponseModel;

import java.util.List;

import org.json.JSONObject;

public class CircleListResponseModel extends
		BaseResponseModel<CircleListResponseModel> {

	public Data body;

	public CircleListResponseModel(JSONObject jsonObj) {
		super(jsonObj);
		if (jsonObj != null && jsonObj.has("body")) {
			// On a parse failure body keeps this empty Data, whose topicList is null.
			body = new Data();
			try {
				String json = jsonObj.getString("body");

				body = g.fromJson(json, new TypeToken<Data>() {
				}.getType());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public class Data {
		public int totalCount;
		public List<Topic> topicList;
	}
}
