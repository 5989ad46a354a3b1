/*
 * Parses a flash-sale reply. The base class reads the common status, then the "body" member is
 * read as a string and converted by gson into Data: a total count plus a list of Goods records
 * with prices, timestamps, counters and stock details.
 */
package com.dorrotix.mobile.homepage.model;

import com.google.gson.reflect.TypeToken;
import com.dorrotix.mobile.base.BaseResponseModel;

import java.util.List;

import org.json.JSONObject;

public class FlashSaleListResponseModel extends BaseResponseModel<FlashSaleListResponseModel> {
    public Data body;

    public FlashSaleListResponseModel(JSONObject in) {
        super(in);
        if(in != null) {
            if(in.has("body")) {
                // body is set to an empty Data before parsing, so when reading or converting
                // "body" throws, callers get a Data with zero totalCount and null hotList instead
                // of null; body is still null when the key is absent.
                body = new Data();
                try {
                    String dataStr = in.getString("body");
                    body = gson.fromJson(dataStr, new TypeToken<Data>() {}.getType());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    public class Data {
        public int totalCount;
        public List<Goods> hotList;
    }

    public class Goods {
        public long bookPrice;
        public int status;
        public long updatedAt;
        public int maxBuyNum;
        public long goodsPrice;
        public String goodsDesc;
        public String goodsIcon;
        public long createdAt;
        public int goodsType;
        public String goodsColor;
        public int reviewNum;
        public int brandId;
        public int storeNum;
        public String goodsName;
        public int categoryId;
        public int goodsId;
        public long expiredAt;
        public String goodsSize;
        public String goodsFrom;
    }
}
