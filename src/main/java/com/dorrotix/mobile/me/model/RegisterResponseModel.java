/*
 * Reads a registration reply and puts a sessionId from the "body" string into body. body stays
 * null if jsonObject is null, the key is missing or parsing throws. The phone and pwd fields are
 * never set by this constructor.
 */
package com.dorrotix.mobile.me.model;

import com.google.gson.reflect.TypeToken;
import com.dorrotix.mobile.base.BaseResponseModel;

import org.json.JSONObject;

public class RegisterResponseModel extends BaseResponseModel<RegisterResponseModel>{
	public Body body;
	public String phone;
	public String pwd;

	public RegisterResponseModel(JSONObject jsonObject) {
		super(jsonObject);

		if (jsonObject != null) {
			if (jsonObject.has("body")) {
				try {
					String body = jsonObject.getString("body");
					this.body = g.fromJson(body, new TypeToken<Body>(){}.getType());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public class Body{
		public  String sessionId;
	}
}
