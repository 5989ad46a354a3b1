/*
 * Turns a JSON response into a brand list. The base class gets the whole response, and a body key,
 * when present, is parsed into Data, whose brandList holds one Brand per entry.
 */
package com.dorrotix.mobile.brands.model;

import com.google.gson.reflect.TypeToken;
import com.dorrotix.mobile.base.BaseResponseModel;

import java.util.List;

import org.json.JSONObject;

/**
 * brands list response model
 */
public class BrandsListResponseModel extends BaseResponseModel<BrandsListResponseModel> {
    public Data body;

    public BrandsListResponseModel(JSONObject response){
        super(response);
        if(response != null && response.has("body")){
            // If parsing throws, body stays this empty Data with a null brandList; without a body
            // key, body stays null.
            body = new Data();
            try{
                String data = response.getString("body");
                body = g.fromJson(data, new TypeToken<Data>(){}.getType());
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     *  each brand model
     */
    public static class Brand{
        public int brandId;
        public String brandName;
        public String brandLogo;
        public long createdAt;
        public long updatedAt;
    }

    /**
     * response brands list data model
     */
    public class Data {
        /**
         * brands list
         */
        public List<Brand> brandList;
    }
}
