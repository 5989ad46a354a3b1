/*
 * Parses a goods comment list response whose payload sits under "body", giving the total count and
 * the reviews, each carrying its author's profile in this class's nested UserInfo.
 */
package com.dorrotix.mobile.goods.details;

import com.google.gson.reflect.TypeToken;
import com.dorrotix.mobile.base.BaseResponseModel;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONObject;

public class GoodsCommentsListResponseModel extends BaseResponseModel<GoodsCommentsListResponseModel> {
    public Data body;

    public GoodsCommentsListResponseModel(JSONObject json) {
        super(json);
        if (json != null) {
            if (json.has("body")) {
                // body starts as an empty Data so it is non-null if parsing then fails; Gson's
                // result replaces it on success, while a response without "body" leaves it null.
                body = new Data();
                try {
                    String data = json.getString("body");
                    Type listType = new TypeToken<Data>() {
                    }.getType();
                    body = g.fromJson(data, listType);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public class Data {
        public int totalCount;
        public List<Comment> reviewList;
    }

    public class Comment {
        public int goodsReviewId; // 商品评论ID
        public int goodsId; // 商品id
        public long createdAt;
        public String content;
        public UserInfo userDetail;
    }

    /**
     * Nested profile type, distinct from the app-level UserInfo the adapter uses for the logged-in
     * user.
     */
    public class UserInfo {
        public int userId;
        public String mobile;
        public String nickName;
        public long createdAt;
        public String userIcon; // 用户头像地址
        public String gender; // f: female m: male 性别
        public String area;
        public long updatedAt;
    }
}
