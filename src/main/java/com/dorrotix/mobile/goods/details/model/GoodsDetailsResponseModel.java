/*
 * Turns a JSON response object into a goods-details model. The base class takes the whole object
 * first, then the constructor parses the "body" member's string into a Data that holds one Goods
 * record.
 */
package com.dorrotix.mobile.goods.details.model;

import com.google.gson.reflect.TypeToken;
import com.dorrotix.mobile.base.BaseResponseModel;

import org.json.JSONObject;

public class GoodsDetailsResponseModel extends BaseResponseModel<GoodsDetailsResponseModel> {

    public Data body;
    
    public GoodsDetailsResponseModel(JSONObject obj) {
        super(obj);
        // Without a "body" member, body stays null. If reading or parsing fails, the stack trace
        // is printed and body keeps the empty Data made just before, whose item is null.
        if (obj != null && obj.has("body")) {
            body = new Data();
            try {
                String str = obj.getString("body");
                body = g.fromJson(str,
                        new TypeToken<Data>() {}.getType());
            } catch (Exception e) {
                e.printStackTrace();
            } 
        }
    }
    
    public class Data {
        public Goods item;
    }
    
    /**
     * Flat record whose fields are filled by matching JSON names when the body string is parsed.
     */
    public class Goods {
        public String goodsColor;
        public int goodsId;
        public String goodsDetails;
        public String goodsFrom;
        public long goodsPrice;
        public String goodsSize;
        public String goodsIcon;
        public String goodsDesc;
        public String goodsPicList;
        public String goodsName;
        public int maxBuyNum;
        public int reviewNum;
        public int storeNum;
        public String goodsTags;
        public long bookPrice;
        public int categoryId;
        public long createdAt;
        public int brandId;
        public int goodsType;
        public int status;
        public long expiredAt;
        public long updatedAt;
    }
    
}
