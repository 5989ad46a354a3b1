/*
 * Wraps a response whose "data" field holds a paged comment list: BaseResponseModel handles the
 * common part, and the constructor parses "data" into Data with the inherited Gson instance g. A
 * missing field or a parse error leaves data null, so callers must check it.
 */
package com.dorrotix.mobile.coursedetail.model;

import com.google.gson.reflect.TypeToken;
import com.dorrotix.mobile.base.BaseResponseModel;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONObject;

public class CommentListResponseModel extends BaseResponseModel<CommentListResponseModel>
{
    public Data data;

    public CommentListResponseModel(JSONObject json)
    {
        super(json);
        if (json != null) {
            try {
                if (json.has("data")) {
                    // getString gives the nested object back as JSON text, which Gson then maps
                    // onto Data and the Comment items of list by field name.
                    String data = json.getString("data");
                    Type dataType = new TypeToken<Data>()
                    {
                    }.getType();
                    this.data = g.fromJson(data, dataType);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public class Data
    {
        public int total;
        public int size;
        public int totalPage;
        public int curPage;
        public int curTotal;
        public List<Comment> list;
    }

    public class Comment
    {
        
        public int trade_id;
        public int cust_id;
        public int user_id;
        public int goods_id;
        public String goods_name; 
        public String c_type;
        public long c_date;
        public String c_content;
        public String re_man;
        public String re_content;
        public int re_cust_id;
        public long re_date;
        public int star;
        public String cust_name;
        public String user_name;
        public String is_enable; 
    }
}
