/*
 * Parses a favourites-list reply. After BaseResponseModel's constructor handles the JSON object,
 * the "body" string is read into a Data, which holds a list of Goods and a total count. When
 * jsonObject is null or has no "body" key, body stays null. When reading throws, the exception is
 * printed and body keeps the empty Data that was set just before the parse.
 */
package com.dorrotix.mobile.me.model;

import com.google.gson.reflect.TypeToken;
import com.dorrotix.mobile.base.BaseResponseModel;

import java.util.List;

import org.json.JSONObject;

public class FavListResponseModel extends BaseResponseModel<FavListResponseModel> {

	public Data body;

	public FavListResponseModel(JSONObject jsonObject) {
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
		public List<Goods> storeList;
		public int totalCount;
	}
	
	public class Goods {
		public int storeId;
		//用户id
		public int userId;
		//商品id
		public int goodsId;
		//商品类型：1-单品 2-流派 3-套装（选择后，对应数量已添加）
		public int goodsType;
		//收藏时间
		public long createdAt;
		//商品名称
		public String goodsName;
		//商品描述
		public String goodsDesc;
		//商品售价,单位分
		public long goodsPrice;
		//商品产地
		public String goodsFrom;
		//商品封面图url
		public String goodsIcon;
	}
}
