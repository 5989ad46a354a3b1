/*
 * Builds a live-list response from a JSON object. The base class receives the whole object, then
 * the string under "body" is deserialized through the inherited g into a Data, which holds a total
 * count and a list of Goods records.
 */
package com.dorrotix.mobile.live.model;

import com.google.gson.reflect.TypeToken;
import com.dorrotix.mobile.base.BaseResponseModel;

import java.util.List;

import org.json.JSONObject;

public class LiveListResponseModel extends BaseResponseModel<LiveListResponseModel> {
	public Data body;
	public LiveListResponseModel(JSONObject jsonObj) {
		super(jsonObj);
		// With a null object or no "body" key, body stays null; callers must check it before
		// reading totalCount or list.
		if (jsonObj != null && jsonObj.has("body")) {
			// An empty Data is assigned first, so if getString or the deserialization throws, body
			// is left as this empty instance rather than null.
			body = new Data();
        	try {
				String json = jsonObj.getString("body");
				body = g.fromJson(json, (new TypeToken<Data>() {}).getType());
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
	}
	public class Goods {
		/**
	     * 	商品ID
	     */
		public int goodsId;
		
		/**
	     * 	商品的分类ID
	     */
		public int categoryId;
		
		/**
	     * 	商品样式的分类
	     */
		public int goodsType;
		
		/**
	     * 	库存
	     */
		public int storeNum;
		
		/**
	     * 	预约或砍价的价格
	     */
		public long bookPrice;
		
		/**
	     * 	商品的中文名称
	     */
		public String goodsName;
		
		/**
	     * 	商品的描述
	     */
		public String goodsDesc;
		
		/**
	     * 	商品的品牌ID
	     */
		public int brandId;
		
		/**
	     * 	商品的规格
	     */
		public String goodsSize;
		
		/**
	     * 	商品的颜色
	     */
		public String goodsColor;
		
		/**
	     * 	商品的产地
	     */
		public String goodsFrom;
		
		/**
	     * 	商品的封面图
	     */
		public String goodsIcon;
		
		/**
	     * 	商品的价格
	     */
		public long goodsPrice;
		
		/**
	     * 	商品的购买数量上限
	     */
		public int maxBuyNum;
		
		/**
	     * 	商品的点评数量
	     */
		public int reviewNum;
		
		/**
	     * 	商品的状态
	     */
		public int status;
		
		/**
	     * 	创建时间
	     */
		public long createdAt;
		
		/**
	     * 	最后更新时间
	     */
		public long updatedAt;
		
		/**
	     * 	到期时间
	     */
		public long expiredAt;
		
	}
	/**
	 * Target type for the "body" string; totalCount arrives as its own field and is not computed
	 * from list.
	 */
	public class Data {
		public int totalCount;
		public List<Goods> list;
	}
}
