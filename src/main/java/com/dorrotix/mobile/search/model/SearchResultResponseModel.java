/*
 * Parses a search response. The base model reads the common fields, then Gson maps the "body" JSON
 * into a Data object that holds a total count and a list of Goods rows for the list adapter.
 */
package com.dorrotix.mobile.search.model;

import com.google.gson.reflect.TypeToken;
import com.dorrotix.mobile.base.BaseResponseModel;

import java.util.List;

import org.json.JSONObject;

public class SearchResultResponseModel extends BaseResponseModel<SearchResultResponseModel> {


    public Data body;

    public SearchResultResponseModel(JSONObject jsonObject) {
        super(jsonObject);

        if (jsonObject != null && jsonObject.has("body")) {
            // An empty Data is assigned first, so if getString or Gson throws, body is still
            // non-null with totalCount 0 and a null list. Without a "body" key, body stays null.
            body = new Data();
            try {
                String data_str = jsonObject.getString("body");

                body = g.fromJson(data_str, new TypeToken<Data>() {
                }.getType());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public class Data {
        public int totalCount;
        public List<Goods> list;
    }

    public class Goods {
        public String goodsColor;
        public String goodsFrom;
        public int goodsType;
        public String goodsName;
        public String goodsDesc;
        public long goodsPrice;
        public int goodsId;
        public String goodsSize;
        public String goodsIcon;
        public long createdAt;
    }
}
