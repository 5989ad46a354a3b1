/*
 * Parses a recommendation reply whose "body" member gson turns into Data, a list of Banner entries
 * that each carry image, naming, activity and goods identifiers.
 */
package com.dorrotix.mobile.homepage.model;

import com.google.gson.reflect.TypeToken;
import com.dorrotix.mobile.base.BaseResponseModel;

import java.util.List;

import org.json.JSONObject;

public class TopRecommendResponseModel extends BaseResponseModel<TopRecommendResponseModel> {
    public Data body;

    public TopRecommendResponseModel(JSONObject in) {
        super(in);
        if(in != null) {
            if(in.has("body")) {
                // Pre-filling body means a failed parse leaves an empty Data with a null
                // bannerList; only a missing "body" key leaves body null.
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
        public List<Banner> bannerList;
    }

    public class Banner {
        public long updatedAt;
        public int positionType;
        public String activityName;
        public String imageUrl;
        public String bannerName;
        public long createdAt;
        public String goodsIdList;
        public long activityId;
        public int goodsId;
    }
}
