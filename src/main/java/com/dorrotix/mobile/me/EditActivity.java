/*
 * Single-field profile editor opened for a result. The launcher passes a type, a title and the
 * current value. The type selects a text box (nickname, phone with a phone keyboard, or location)
 * or a two-option sex picker. Saving posts only a non-empty value that differs from the current
 * one, under a parameter name chosen by type. On success it returns the new value in the "data"
 * extra with RESULT_OK. An empty or unchanged value just goes back without a request.
 */
package com.dorrotix.mobile.me;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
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
import com.dorrotix.mobile.material.widget.LButton;
import com.dorrotix.mobile.utils.LogUtils;
import com.dorrotix.mobile.widget.DialogFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EditActivity extends BaseAnimationActivity implements View.OnClickListener {

	/**
	 * The type picks both the editor shown and the parameter sent: 0 nickName, 1 mobile, 2 area, 3
	 * gender.
	 */
	public final static int TYPE_NICK_NAME = 0;
	public final static int TYPE_PHONE = 1;
	public final static int TYPE_LOCATION = 2;
	public final static int TYPE_SEX = 3;
	
	/**
	 * The content becomes oldData. For TYPE_SEX it must be a numeric string, because initSex
	 * parses it with Integer.parseInt, which throws on null or non-numeric text.
	 */
	public static void startSelfForResult(Activity act, int type, String title, String content, int reqCode) {
		Intent intent = new Intent();
		intent.setClass(act, EditActivity.class);
		intent.putExtra("data", content);
		intent.putExtra("title", title);
		intent.putExtra("type", type);
		act.startActivityForResult(intent, reqCode);
	}

	private String oldData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_edit);
		super.onCreate(savedInstanceState);
		
		oldData = getIntent().getStringExtra("data");
		findViewById(R.id.btn_left).setOnClickListener(this);
		LButton btnRight = (LButton) findViewById(R.id.btn_right);
		btnRight.setOnClickListener(this);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setText(R.string.save);
		mTitle = (TextView) findViewById(R.id.tv_title);
		// A missing "type" extra falls back to the nickname editor.
		mType = getIntent().getIntExtra("type", TYPE_NICK_NAME);
		String title = getIntent().getStringExtra("title");
		if (title != null) {
			mTitle.setText(title);
		}
		initViewByType(mType);
	}
	
	private void initViewByType(int type) {
		// The phone input type is applied after initEditText, because editText is only assigned
		// there.
		if (type == TYPE_PHONE) {
			initEditText();
			editText.setInputType(InputType.TYPE_CLASS_PHONE);
		} else if (type == TYPE_SEX) {
			initSex();
		} else {
			initEditText();
		}
	}
	
	/**
	 * Stays -1 until initSex reads the current value; it is the value sent when saving a sex
	 * choice.
	 */
	private int selectedSex = -1;
	private void initSex() {
		selectedSex = Integer.parseInt(getIntent().getStringExtra("data"));
		findViewById(R.id.sex_group).setVisibility(View.VISIBLE);
		final TextView female = (TextView) findViewById(R.id.sex_female);
		final TextView male = (TextView) findViewById(R.id.sex_male);
		View.OnClickListener l = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.sex_female:
				case R.id.female_layout:
					// Drawables change only when the tapped option differs from the current one,
					// so tapping the selected option again does nothing.
					if (selectedSex != 0) {
						female.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_circle_checkbox_checked, 0, 0, 0);
						male.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_circle_checkbox_normal, 0, 0, 0);
						selectedSex = 0;
					}
					break;
				case R.id.sex_male:
				case R.id.male_layout:
					if (selectedSex != 1) {
						female.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_circle_checkbox_normal, 0, 0, 0);
						male.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_circle_checkbox_checked, 0, 0, 0);
						selectedSex = 1;
					}
					break;
				default:
					break;
				}
			}
		};
		findViewById(R.id.female_layout).setOnClickListener(l);
		findViewById(R.id.male_layout).setOnClickListener(l);
		female.setOnClickListener(l);
		male.setOnClickListener(l);
		// 1是男, 0是女
		if (selectedSex == 0) {
			female.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_circle_checkbox_checked, 0, 0, 0);
		} else if (selectedSex == 1) {
			male.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_circle_checkbox_checked, 0, 0, 0);
		}
	}
	
	private void initEditText() {
		editText = (EditText) findViewById(R.id.edittext);
		editText.setVisibility(View.VISIBLE);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's Done action saves like the save button. Returning false lets the
				// editor's default handling continue.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					save(v);
				}
				return false;
			}
		});

		if (oldData != null) {
			// The "未设置" placeholder becomes a hint rather than text, so the box starts empty.
			// Saving without typing then hits the empty check and just goes back.
			if ("未设置".equals(oldData)) {
				editText.setHint(oldData);
			} else {
				editText.setText(oldData);
			}
		}
		// Places the cursor after any prefilled text.
		editText.setSelection(editText.length());
	}

	private void save(View view) {
		String newData = null;
		// For sex the new value is the index as a string. For example, old "0" and a tap on male
		// gives "1", which differs, so a request is sent with gender "m".
		if (mType == TYPE_SEX) {
			newData = String.valueOf(selectedSex);
		} else {
			newData = editText.getText().toString();
		}
		LogUtils.Log("oldData=" + oldData + ", newData=" + newData);
		// No result is set on the empty or unchanged path, so the caller receives the default
		// RESULT_CANCELED.
		if (!TextUtils.isEmpty(newData) && !newData.equals(oldData)) {
			progressDialog = DialogFactory.showProgressDailog(this, "正在保存..");
	        UserInfo user = UserInfo.getInstance();
			Map<String, String> params = new HashMap<String, String>();
			params.put("sessionId", user.sessionId);
			if (mType == TYPE_NICK_NAME) {
				params.put("nickName", newData);
			} else if (mType == TYPE_SEX) {
				// Sends "m" for 1 and "f" for any other selection.
				params.put("gender", selectedSex == 1 ? "m" : "f");
			} else if (mType == TYPE_PHONE) {
				params.put("mobile", newData);
			} else if (mType == TYPE_LOCATION) {
				params.put("area", newData);
			}

			NormalPostRequest objRequest = new NormalPostRequest(
					"https://api.shop.example/user/completeInfo.json",
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject obj) {
							BaseResponseModel model = new BaseResponseModel<>(obj);
							LogUtils.Log("model-->status=" + model.status.toString());
							if (model.isRequestSuccess()) {
								// The returned text is read from the field when the response
								// arrives, not taken from newData.
								if (mType == TYPE_SEX) {
									setResult(RESULT_OK, new Intent().putExtra("data", String.valueOf(selectedSex)));
								} else {
									setResult(RESULT_OK, new Intent().putExtra("data", editText.getText().toString()));
								}
								Toast.makeText(EditActivity.this, "已保存", Toast.LENGTH_SHORT).show();
								onBackPressed();
							} else {
								// On a rejected save, the server's respMsg is shown and the screen
								// stays open for another try.
								Toast.makeText(EditActivity.this, model.status.respMsg, Toast.LENGTH_SHORT).show();
							}
							// The dialog is closed after either outcome has been handled.
							if (progressDialog != null) {
								progressDialog.cancel();
								progressDialog.dismiss();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							LogUtils.Log("error=" + error.getMessage());
							Toast.makeText(EditActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
							if (progressDialog != null) {
								progressDialog.cancel();
								progressDialog.dismiss();
							}
						}
					}, params);
			objRequest.setForceRefresh(true);
			VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE, false);
		} else {
			onBackPressed();
		}
	}
	
	private ProgressDialog progressDialog;
	private TextView mTitle;
	/**
	 * Defaults to nickname until onCreate reads the "type" extra.
	 */
	private int mType = TYPE_NICK_NAME;
	private EditText editText;
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			onBackPressed();
			break;
		case R.id.btn_right:
			save(v);
			break;
		default:
			break;
		}
	}
}
