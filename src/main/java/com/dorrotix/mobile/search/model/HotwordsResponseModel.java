/*
 * Parses a response whose "data" field holds a JSON string array into a list, using the Gson
 * instance g inherited from the base response model.
 */
package com.dorrotix.mobile.search.model;

import com.google.gson.reflect.TypeToken;
import com.dorrotix.mobile.base.BaseResponseModel;

import java.util.List;

import org.json.JSONObject;

public class HotwordsResponseModel extends BaseResponseModel<HotwordsResponseModel> {

    public List<String> data;
    public String word;


    public HotwordsResponseModel(JSONObject jsonObject) {
        super(jsonObject);
        // When the key is missing, data stays null. A parse error is printed and swallowed, which
        // also leaves data null.
        if (jsonObject != null && jsonObject.has("data")) {
            try {
                String data_str = jsonObject.getString("data");

                data = g.fromJson(data_str, new TypeToken<List<String>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
