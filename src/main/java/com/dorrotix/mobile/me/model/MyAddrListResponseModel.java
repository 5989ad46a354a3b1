/*
 * Parses the address-list reply into body, a Data that wraps a list of Address entries. The steps
 * match the other list models here: body stays null without a "body" key, is set to an empty Data
 * first, and is then replaced by the parsed result. Any exception is printed and swallowed.
 */
package com.dorrotix.mobile.me.model;

import com.google.gson.reflect.TypeToken;
import com.dorrotix.mobile.base.BaseResponseModel;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

public class MyAddrListResponseModel extends BaseResponseModel<MyAddrListResponseModel> {

	public Data body;

	public MyAddrListResponseModel(JSONObject jsonObject) {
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
		public List<Address> addressList;
	}
	
	/**
	 * Address itself implements Serializable, while Data and the outer model do not.
	 */
	public class Address implements Serializable{
        //地址ID
        public int addressId;
        //用户ID
        public int userId;
        //地址
        public String address;
        //邮编
        public String postCode;
        //收件人
        public String realName;
        //收件人手机号
        public String userMobile;
        //状态:1-正常 2-删除
        public int status;
    }
}
