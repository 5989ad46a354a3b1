/*
 * Parses the goods-list response: the base constructor handles the shared part, and this one
 * decodes the "body" field through g into Data. If json is null or has no body, body stays null.
 * If decoding throws, body stays an empty Data whose list is null, and the activity checks both
 * cases.
 */
package com.dorrotix.mobile.promotion;

import com.google.gson.reflect.TypeToken;
import com.dorrotix.mobile.base.BaseResponseModel;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONObject;

public class PromotionListResponseModel extends BaseResponseModel<PromotionListResponseModel> {
	public Data body;
	
	public class Data{
		public List<Goods> bannerGoodsList;
	}
	
	public class Goods{
		public String goodsSize;
		public String goodsColor;
		public int reviewNum;
		public int storeNum;
		public String goodsFrom;
		public long updatedAt;
		public long bookPrice;
		public long createdAt;
		public String goodsName;
		public int maxBuyNum;
		public int status;
		public int goodsId;
		public String goodsDesc;
		public long goodsPrice;
		public int categoryId;
		public long expiredAt;
		public String goodsIcon;
		public int brandId;
		public int goodsType;
	}
	
	public PromotionListResponseModel(JSONObject json){
		super(json);
		if (json!=null) {
			if (json.has("body")) {
				body=new Data();
				try {
					String bodyStr=json.getString("body");
					Type type = new TypeToken<Data>() {}.getType();
					body = g.fromJson(bodyStr, type);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

}
