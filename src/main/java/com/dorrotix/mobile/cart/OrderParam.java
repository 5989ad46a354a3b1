/*
 * Holds an order submission: goods lines, delivery address, order type, pay type and red paper id,
 * written as one JSON object by toJsonString. Gson reads fields directly, so the package-private
 * Goods fields are serialised even without accessors.
 */
package com.dorrotix.mobile.cart;

import com.google.gson.Gson;

import java.util.List;

/**
 * 提交订单的参数，通过 Gson 序列化为 JSON
 *
 */
public class OrderParam {
	
	public List<Goods> goodsList;
	public Address address;
	public int orderType;
	public int payType;
	public int redPaperId;
	
	public String toJsonString() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
	
	public static class Goods {
		int goodsId;
		String goodsSize;
		String goodsColor;
		int goodsNum;
	}
	
	public static class Address {
		public int provinceId;
		public int cityId;
		public int districtId;
		public int regionId;
		public String postCode;
		public String address;
		public String latitude;
		public String longitude;
		public String consigneeName;
		public String consigneeMobile;
		public String consigneeEmail;
	}
}
