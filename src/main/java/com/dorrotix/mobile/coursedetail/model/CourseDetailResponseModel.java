/*
 * Wraps a course detail response: the "data" field is parsed into Data, holding the course's
 * catalogue entries in vlist and related courses in boundList. A missing field or a parse error
 * only prints the trace and leaves data null.
 */
package com.dorrotix.mobile.coursedetail.model;

import com.google.gson.reflect.TypeToken;
import com.dorrotix.mobile.base.BaseResponseModel;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONObject;

public class CourseDetailResponseModel extends BaseResponseModel<CourseDetailResponseModel>
{
    public Data data;

    public CourseDetailResponseModel(JSONObject json)
    {
        super(json);
        if (json != null) {
            try {
                if (json.has("data")) {
                    String data = json.getString("data");
                    // The anonymous TypeToken subclass captures Data as a Type that Gson can use.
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
        public int info_id;
        public String c_name;
        public String c_desc;
        public String in_date;
        public String img_path;
        public String c_type;
        public int cust_id;
        public int user_id;
        public String teacher;
        public List<Catalogue> vlist;
        /**
         * Recursive: each entry is itself a Data and may carry its own vlist and boundList.
         */
        public List<Data> boundList;
    }

    public class Catalogue
    {
        public int c_id;
        public int info_id;
        public long in_date;
        public String video_name;
        public String video_path;

    }
}
