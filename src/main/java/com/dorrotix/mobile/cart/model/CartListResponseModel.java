/*
 * Holds the reply to a shopping-cart list request: the base model reads the JSON, then a "body"
 * string, when present, is converted into Data, which has a total count and a list of Goods rows.
 */
package com.dorrotix.mobile.cart.model;

import com.google.gson.reflect.TypeToken;
import com.dorrotix.mobile.base.BaseResponseModel;

import java.util.List;

import org.json.JSONObject;

public class CartListResponseModel extends BaseResponseModel<CartListResponseModel> {

    public Data body;

    public CartListResponseModel(JSONObject json) {
        super(json);
        if (json != null && json.has("body")) {
            body = new Data();
            // If reading or converting the body throws, the stack trace is printed and body keeps
            // the empty Data assigned just above. So body is null only when the JSON has no "body"
            // key.
            try {
                String data = json.getString("body");
                body = g.fromJson(data, new TypeToken<Data>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public class Data {
        public int totalCount;
        public List<Goods> shoppingCartList;
    }

    public static class Goods {
        public int shoppingCartId;
        public int goodsId;
        public String goodsIcon;
        public String goodsName;
        public String goodsDesc;
        public String goodsTags;
        public String goodsFrom;
        public String goodsColor;
        public String goodsSize;
        public long bookPrice;
        public String goodsDetails;
        public long goodsPrice;
        public int goodsNum;
        public int amount;
        public boolean checked = true;
    }
}
