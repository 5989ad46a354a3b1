/*
 * Parses a redpaper list response: the base model takes the whole JSON, and the "body" field
 * becomes Data holding totalCount and the page's Redpaper items.
 */
package com.dorrotix.mobile.cart;

import com.google.gson.reflect.TypeToken;
import com.dorrotix.mobile.base.BaseResponseModel;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

public class RedpaperListResponseModel extends BaseResponseModel<RedpaperListResponseModel> {
	public Data body;

	public RedpaperListResponseModel(JSONObject json) {
		super(json);
		// Without a "body" key, body stays null. An empty Data is set before parsing, so if
		// parsing throws, body remains that empty Data with totalCount 0 and a null list.
		if (json != null && json.has("body")) {
			body = new Data();
			try {
				String bodyBody = json.getString("body");
				body = g.fromJson(bodyBody, new TypeToken<Data>() {}.getType());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public class Data {
		public int totalCount;
		public List<Redpaper> userRedpaperList;
	}

	/**
	 * Serializable so it can be put into an Intent as the selection result.
	 */
	public static class Redpaper implements Serializable {
		public int redpaperId;
		public int redpaperType;
		public String redpaperDesc;
		/**
		 * 红包金额
		 */
		public long redpaperAmount;
		/**
		 * 创建时间
		 */
		public long createdAt;

		public int status;
	}
}
