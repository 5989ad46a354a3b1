/*
 * Holds a version record parsed from JSON and decides whether it is newer than the installed
 * build.
 */
package com.dorrotix.mobile.update;

import android.content.Context;
import android.text.TextUtils;

import com.dorrotix.mobile.base.BaseResponseModel;
import com.dorrotix.mobile.utils.StatisticsUtils;

import org.json.JSONObject;

public class VersionUpdate extends BaseResponseModel<VersionUpdate> {

	public int code;
	public String name;
	public String changeLog;
	public String url;   // 更新包的url
	public int isForce;  
	public String date;
	
	/**
	 * True only for a higher version code with a non-empty url, e.g. code 12 against an installed
	 * 11.
	 */
	public boolean hasNewVersion(Context context) {
		int curVersion = StatisticsUtils.getVersionCode(context);
		return  code > curVersion && !TextUtils.isEmpty(url);
	}
	
	public VersionUpdate(JSONObject obj) {
		super(null);
		if (obj != null) {
			try {	
				// code and isForce arrive as strings and are parsed to ints; a missing key or a
				// bad number stops parsing at that field, keeping values already read and leaving
				// the rest at their defaults.
				code = Integer.parseInt(obj.getString("code"));
				name = obj.getString("name");
				changeLog = obj.getString("changeLog");
				url = obj.getString("url");
				isForce = Integer.parseInt(obj.getString("isForce"));
				date = obj.getString("date");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
