/*
 * Parses a category-list response: the base class handles the common fields, and the "body" member
 * is turned into a Data holding Category entries with an int id and a name.
 */
package com.dorrotix.mobile;

import com.google.gson.reflect.TypeToken;
import com.dorrotix.mobile.base.BaseResponseModel;

import java.util.List;

import org.json.JSONObject;

public class CategoryListResponseModel extends BaseResponseModel<CategoryListResponseModel> {
	
	public Data body;

	public CategoryListResponseModel(JSONObject jsonObject) {
		super(jsonObject);
		if (jsonObject != null && jsonObject.has("body")) {
			// With no "body" key, body stays null. If parsing throws, body keeps this empty Data,
			// whose categoryList is null, so callers must check both.
			body = new Data();
			try {
				String jsonString = jsonObject.getString("body");
				body = g.fromJson(jsonString, new TypeToken<Data>(){}.getType());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public class Data {
		public List<Category> categoryList;
	}
	
	public class Category {
		public int categoryId;
		public String categoryName;
	}

}
