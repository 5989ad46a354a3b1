/*
 * Reads the status block of a server JSON reply with a shared Gson. A reply counts as a success
 * only when that block parsed and its respCode is 200.
 */
package com.dorrotix.mobile.base;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

public class BaseResponseModel<T> {

	public static final int REQ_SUCCESS = 200;

	public static final int REQ_FAIL = 412;

	public static Gson g = new Gson();

	/** The same instance under the name some models read. */
	public static Gson gson = g;

	public Status status;

	public class Status {
		public int respCode;

		public String respMsg;

		@Override
		public String toString() {
			return "respCode=" + respCode + "," + "respMsg=" + respMsg;
		}
	}

	public boolean isRequestSuccess() {
		return status != null && status.respCode == REQ_SUCCESS;
	}

	public BaseResponseModel(JSONObject jResult) {
		// A missing status key or a parse error leaves status null, so isRequestSuccess returns
		// false.
		if (jResult != null && jResult.has("status")) {
			try {
				String strStatus = jResult.getString("status");
				status = g.fromJson(strStatus,
						new TypeToken<BaseResponseModel<T>.Status>() {
						}.getType());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
