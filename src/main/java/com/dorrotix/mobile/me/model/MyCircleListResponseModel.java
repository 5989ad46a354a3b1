/*
 * Parses the user's circle list. The "body" string becomes a Data holding Topic items from the
 * circle package under groupList, plus a total count. A null jsonObject or a missing key leaves
 * body null, and a failed parse leaves the empty Data set before it. UserBaseInfo groups an icon,
 * a nickname and a gender as strings.
 */
package com.dorrotix.mobile.me.model;

import com.google.gson.reflect.TypeToken;
import com.dorrotix.mobile.base.BaseResponseModel;
import com.dorrotix.mobile.circle.model.Topic;

import java.util.List;

import org.json.JSONObject;

public class MyCircleListResponseModel extends BaseResponseModel<MyCircleListResponseModel> {

	public Data body;

	public MyCircleListResponseModel(JSONObject jsonObject) {
		super(jsonObject);
		if (jsonObject != null) {
			if (jsonObject.has("body")) {
				this.body = new Data();
				try {
					String body = jsonObject.getString("body");
					this.body = g.fromJson(body, new TypeToken<Data>(){}.getType());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public class Data {
		public List<Topic> groupList;
		public int totalCount;
	}

	public class UserBaseInfo{
        public String userIcon;
        public String nickName;
        public String gender;
    }
	
}
