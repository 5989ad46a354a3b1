/*
 * Wraps a verification-code reply and reads nothing beyond what BaseResponseModel's constructor
 * takes.
 */
package com.dorrotix.mobile.me.model;

import com.dorrotix.mobile.base.BaseResponseModel;

import org.json.JSONObject;

public class VerificationCodeResponseModel extends BaseResponseModel<VerificationCodeResponseModel>{

	public VerificationCodeResponseModel(JSONObject jsonObject) {
		super(jsonObject);

	}
}
