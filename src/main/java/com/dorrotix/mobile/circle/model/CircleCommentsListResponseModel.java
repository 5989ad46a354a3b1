/*
 * Parses a circle comment list. The base class takes the JSON object, and then its "body" string
 * is deserialized into Data: a review count plus Comment entries whose authors reuse the
 * goods-comment UserInfo type.
 */
package com.dorrotix.mobile.circle.model;

import com.google.gson.reflect.TypeToken;
import com.dorrotix.mobile.base.BaseResponseModel;
import com.dorrotix.mobile.goods.details.GoodsCommentsListResponseModel;

import java.util.List;

import org.json.JSONObject;

public class CircleCommentsListResponseModel extends
		BaseResponseModel<CircleCommentsListResponseModel> {

	public Data body;

	public CircleCommentsListResponseModel(JSONObject jsonObj) {
		super(jsonObj);
		if (jsonObj != null && jsonObj.has("body")) {
			// If the key exists but parsing fails, body remains this empty Data. Without the key,
			// body stays null.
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
		public int reviewNum;
		public List<Comment> list;
	}

	public class Comment {
		public int topicReviewId;
		public int topicId;
		public String content;
		public long createdAt;
		public GoodsCommentsListResponseModel.UserInfo userDetail;
	}
}
