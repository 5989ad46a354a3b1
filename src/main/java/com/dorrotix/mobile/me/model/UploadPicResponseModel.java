/*
 * Reads an image-upload reply: the "body" string is parsed into data, which holds the returned
 * url. data stays null when jsonObject is null, the key is missing or parsing fails, so it must be
 * checked before url is read.
 */
package com.dorrotix.mobile.me.model;

import com.google.gson.reflect.TypeToken;
import com.dorrotix.mobile.base.BaseResponseModel;

import org.json.JSONObject;

public class UploadPicResponseModel extends BaseResponseModel<UploadPicResponseModel>{

	public Data data;
	
	public UploadPicResponseModel(JSONObject jsonObject) {
		super(jsonObject);
		if (jsonObject != null) {
			if (jsonObject.has("body")) {
				try {
					String body = jsonObject.getString("body");
					this.data = g.fromJson(body, new TypeToken<Data>(){}.getType());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public class Data {
		public String url;
	}
}
