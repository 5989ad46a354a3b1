/*
 * Parses a server reply into a paged course list. The base class reads the common status from the
 * JSON object, then the "data" member is read as a string and converted by the inherited gson into
 * Data, which holds paging counters and a list of Course entries.
 */
package com.dorrotix.mobile.homepage.model;

import com.google.gson.reflect.TypeToken;
import com.dorrotix.mobile.base.BaseResponseModel;

import java.util.List;

import org.json.JSONObject;

public class CoursesListResponseModel extends BaseResponseModel<CoursesListResponseModel> {
    public Data data;

    public CoursesListResponseModel(JSONObject in) {
        super(in);
        if(in != null) {
            if(in.has("data")) {
                try {
                    String dataStr = in.getString("data");
                    // If "data" is absent, or reading or converting it throws, data stays null, so
                    // callers must null-check it.
                    data = gson.fromJson(dataStr, new TypeToken<Data>() {}.getType());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public class Data {
        public int curPage;
        public int curTotal;
        public int size;
        public int total;
        public int totalPage;
        public List<Course> list;
    }

    public class Course {
        public int user_id;
        public int cust_id;
        public int info_id;
        public String img_path;
        public String c_desc;
        public String c_name;
        public String teacher;
        public long in_date;
        public String c_type;
    }
}
