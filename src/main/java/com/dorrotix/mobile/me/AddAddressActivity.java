/*
 * Form screen for adding a delivery address. It requires a name, a phone number and an address,
 * leaving the post code optional. It then posts these with the session id and a default-address
 * flag. On success it sets a result code and closes. A rejected request or a transport error both
 * end in the same failure toast, and the screen stays open.
 */
package com.dorrotix.mobile.me;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cy.volley.toolbox.NormalPostRequest;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.UserInfo;
import com.dorrotix.mobile.VolleyManager;
import com.dorrotix.mobile.base.BaseAnimationActivity;
import com.dorrotix.mobile.base.BaseResponseModel;
import com.dorrotix.mobile.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AddAddressActivity extends BaseAnimationActivity implements View.OnClickListener {

    /**
     * This value is 200, which shadows Activity.RESULT_OK (-1), so a caller must compare the
     * result code against this class's constant.
     */
    public static final int RESULT_OK = 200;
	
	/**
	 * Launches with request code 1; after a successful save the caller's onActivityResult receives
	 * RESULT_OK of 200.
	 */
	public static void startSelfForResult(Activity context) {
		Intent intent = new Intent();
		intent.setClass(context, AddAddressActivity.class);
		context.startActivityForResult(intent, 1);
	}
	
    private EditText mName;
    private EditText mPhone;
    private EditText mAddress;
    private CheckBox mDefaultAddr;
    private EditText mPostCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setBackgroundColor(getResources().getColor(R.color.gray_background));
		setContentView(R.layout.activity_add_address);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void initView() {
		super.initView();
		findViewById(R.id.btn_left).setOnClickListener(this);
        ((TextView)findViewById(R.id.tv_title)).setText(R.string.add_new_address_title);
        mName = (EditText)findViewById(R.id.name);
        mPhone = (EditText)findViewById(R.id.phone);
		findViewById(R.id.submit_btn).setOnClickListener(this);
		mAddress = (EditText)findViewById(R.id.address);
		mDefaultAddr = (CheckBox) findViewById(R.id.check_box_default_addr);
		mPostCode = (EditText)findViewById(R.id.post_code);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit_btn:
			startSubmit();
			break;
		case R.id.btn_left:
			onBackPressed();
			break;
		default:
			break;
		}
	}
	
	private void startSubmit() {
		// Fields are checked in order name, phone, address, each trimmed so whitespace-only input
		// counts as empty. The first empty one shows its toast and stops; the post code is never
		// checked and may be sent empty.
		if (TextUtils.isEmpty(mName.getText().toString().trim())) {
			Toast.makeText(getApplicationContext(), "名字不能为空", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(mPhone.getText().toString().trim())) {
			Toast.makeText(getApplicationContext(), "手机号不能为空", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(mAddress.getText().toString().trim())) {
			Toast.makeText(getApplicationContext(), "地址不能为空", Toast.LENGTH_SHORT).show();
		} else {
			submitAddr();
		}
	}
	
    private void submitAddr() {
        UserInfo user = UserInfo.getInstance();
		Map<String, String> params = new HashMap<String, String>();
		params.put("sessionId", user.sessionId);
		// The checkbox maps to "1" when the address should become the default and "0" otherwise.
		params.put("status", mDefaultAddr.isChecked() ? "1" : "0");
		params.put("realName", mName.getText().toString().trim());
		params.put("userMobile", mPhone.getText().toString().trim());
		params.put("address", mAddress.getText().toString().trim());
		params.put("postCode", mPostCode.getText().toString().trim());

		NormalPostRequest objRequest = new NormalPostRequest(
				"https://api.shop.example/user/addUserAddress.json",
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject obj) {
						if (progressDialog != null) {
							progressDialog.cancel();
							progressDialog.dismiss();
						}
						BaseResponseModel model = new BaseResponseModel<>(obj);
						LogUtils.Log("model-->status=" + model.status.toString());
						// Only a successful status sets the result and finishes. Any other status
						// reuses the same message as a network error.
						if (model.isRequestSuccess()) {
							Toast.makeText(AddAddressActivity.this, "已添加", Toast.LENGTH_SHORT).show();
							setResult(RESULT_OK);
							finish();
						} else {
							submitFail("添加新地址失败，请稍后再试");
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						submitFail("添加新地址失败，请稍后再试");
						LogUtils.Log("error=" + error.getMessage());
					}
				}, params);
		// Force refresh and NO_SHOULD_CACHE are passed together, the same way the profile edit
		// screen submits its save.
		objRequest.setForceRefresh(true);
		VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE, false);
    }
    
    /**
     * Closes any progress dialog, then shows the reason. It is shared by the server-rejected path
     * and the transport-error path, so both leave the form open for another attempt.
     */
    private void submitFail(String reason) {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog.dismiss();
		}
		Toast.makeText(AddAddressActivity.this, reason, Toast.LENGTH_SHORT).show();
    }
    
	private ProgressDialog progressDialog;
}
