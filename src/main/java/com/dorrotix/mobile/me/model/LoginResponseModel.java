/*
 * Reads a login reply and puts the sessionId from the "body" string into data. Unlike the list
 * models, no empty Data is set first, so data stays null whenever the body is missing or
 * unreadable, or jsonObject is null.
 */
package com.dorrotix.mobile.me.model;

import com.google.gson.reflect.TypeToken;
import com.dorrotix.mobile.base.BaseResponseModel;

import org.json.JSONObject;

public class LoginResponseModel extends BaseResponseModel<LoginResponseModel> {

	public Data data;

	public LoginResponseModel(JSONObject jsonObject) {
		super(jsonObject);
		if (jsonObject != null) {
			if (jsonObject.has("body")) {
				try {
					String sessionInfo = jsonObject.getString("body");
					this.data = g.fromJson(sessionInfo, new TypeToken<Data>(){}.getType());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public class Data {
		public String sessionId;
	}
}
