/*
 * Drives phone-number registration: the user requests an SMS code, then submits phone, password
 * and code, and on success the screen tries to log in automatically and load the user's profile
 * before closing. Each Volley callback for the code and register requests is wrapped in a Message
 * whose arg1 is HTTP_OK for a delivered response or HTTP_PRECON_FAILED for an error, and sent to a
 * matching handler. A successful register starts a chain: register, then login, then user detail.
 * Every end of that chain, whether it succeeds or fails, calls registerSuccess. progressDialog is
 * shared by the code and register flows, and hasSentVerCode gates registration until a code send
 * has succeeded.
 */
package com.dorrotix.mobile.me;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.dorrotix.mobile.base.BaseHandler;
import com.dorrotix.mobile.material.widget.LButton;
import com.dorrotix.mobile.me.model.LoginResponseModel;
import com.dorrotix.mobile.me.model.RegisterResponseModel;
import com.dorrotix.mobile.me.model.UserInfoResponseModel;
import com.dorrotix.mobile.me.model.VerificationCodeResponseModel;
import com.dorrotix.mobile.utils.FileUtil;
import com.dorrotix.mobile.utils.LogUtils;
import com.dorrotix.mobile.utils.MD5;
import com.dorrotix.mobile.utils.RegUtils;
import com.dorrotix.mobile.widget.DialogFactory;
import com.dorrotix.mobile.widget.MyAlertDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class RegisterActivity extends BaseAnimationActivity implements
		View.OnClickListener {

	private EditText mPhoneNo;
	private EditText mPwd;
	private EditText mVerCode;
	private CheckBox mAgree;
	private LButton mSendVerCodeBtn;
	private LButton mRegister;
	/**
	 * Shared by both flows; each request overwrites it, and it is dismissed either by a failure
	 * branch or by registerSuccess.
	 */
	private ProgressDialog progressDialog;

	/**
	 * The phone extra is only added when non-empty, and initView reads it back to prefill the
	 * phone field.
	 */
	public static void startSelf(Context context, final String phone) {
		final Intent intent = new Intent();
		intent.setClass(context, RegisterActivity.class);

		if (!TextUtils.isEmpty(phone)) {
			intent.putExtra("phone", phone);
		}

		context.startActivity(intent);
	}

	/**
	 * The layout is set before the base onCreate runs, so the views already exist if the base
	 * class looks them up during its own setup, such as through initView.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setBackgroundColor(getResources().getColor(R.color.gray_background));
		setContentView(R.layout.activity_register);

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Stops a countdown that is still running so its task no longer posts to the button after
		// the screen is gone.
		super.onDestroy();
		if (mTimer != null) {
			mTimer.cancel();
		}
	}

	@Override
	protected void initView() {
		super.initView();

		findViewById(R.id.btn_left).setOnClickListener(this);

		mPhoneNo = (EditText) findViewById(R.id.register_id);

		// An absent or empty extra leaves the field as the layout defines it.
		final String phone = getIntent().getStringExtra("phone");
		if (!TextUtils.isEmpty(phone)) {
			mPhoneNo.setText(phone);
		}

		mPwd = (EditText) findViewById(R.id.register_pwd);
		mVerCode = (EditText) findViewById(R.id.verification_code);
		mAgree = (CheckBox) findViewById(R.id.agree_btn);

		mSendVerCodeBtn = (LButton) findViewById(R.id.send_verification_code);
		mSendVerCodeBtn.setOnClickListener(this);
		mRegister = (LButton) findViewById(R.id.register);
		mRegister.setOnClickListener(this);

		((TextView) findViewById(R.id.tv_title)).setText(R.string.register);
		final LButton rightBtn = (LButton) findViewById(R.id.btn_right);
		rightBtn.setOnClickListener(this);
		rightBtn.setText(R.string.login);

		findViewById(R.id.register_protocol).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// btn_left goes back and btn_right opens the login screen without finishing this one.
		switch (v.getId()) {
		case R.id.send_verification_code:
			sendVerificationCode();
			break;
		case R.id.register:
			register();
			break;
		case R.id.register_protocol:
			showRegProtocol();
			break;
		case R.id.btn_left:
			onBackPressed();
			break;
		case R.id.btn_right:
			LoginActivity.startSelf(this);
			return;
		default:
			break;
		}
	}

	/**
	 * The checks run in a fixed order and the first failure shows a toast and returns, so only one
	 * problem is reported per tap. The phone is checked, then the password, then that a code was
	 * sent, then the code text, then the agreement box.
	 */
	private void register() {

		// check phone no.
		final String phone = mPhoneNo.getText().toString().trim();
		if (!RegUtils.isCellphone(phone)) {
			Toast.makeText(RegisterActivity.this, "手机号不正确", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		// check pwd
		final String pwd = mPwd.getText().toString().trim();
		if (TextUtils.isEmpty(pwd)) {
			Toast.makeText(RegisterActivity.this, "密码未填", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		// Length is read from the trimmed value; 6 and 18 characters are both accepted.
		if (pwd.length() < 6 || pwd.length() > 18) {
			Toast.makeText(RegisterActivity.this, "密码必须大于6位小于18位",
					Toast.LENGTH_SHORT).show();
			return;
		}

		// check verification code
		if (!hasSentVerCode) {
			Toast.makeText(RegisterActivity.this, "请发送验证码", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		// The code is only checked for being non-empty here; its correctness is left to the
		// server, which receives it as validateCode.
		final String verCode = mVerCode.getText().toString().trim();
		if (TextUtils.isEmpty(verCode)) {
			Toast.makeText(RegisterActivity.this, "验证码未填", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		if (!mAgree.isChecked()) {
			Toast.makeText(RegisterActivity.this, "您必须同意注册协议",
					Toast.LENGTH_SHORT).show();
			return;
		}

		// Only the MD5 of the trimmed password leaves the device, and that same hash is later
		// reused as the login password.
		startRegister(phone, verCode, MD5.encode(pwd));
	}

	/**
	 * Handles the register result: an error marker or an unsuccessful or absent model closes the
	 * dialog and shows a toast, falling back to "注册失败" when there is no model.
	 */
	Handler registerHandler = new BaseHandler<RegisterActivity>(this) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == HttpURLConnection.HTTP_PRECON_FAILED) {
				if (progressDialog != null) {
					progressDialog.cancel();
					progressDialog.dismiss();
				}
				Toast.makeText(RegisterActivity.this, (String) msg.obj,
						Toast.LENGTH_SHORT).show();
			} else {
				RegisterResponseModel model = null;
				if (msg.obj != null) {
					model = (RegisterResponseModel) msg.obj;
				}
				if (model != null && model.isRequestSuccess()) {
					LogUtils.Log("model-->statusCode=" + model.status.respCode);
					LogUtils.Log("model-->sessionId received");

					// The progress dialog is deliberately left open here; it stays up through the
					// login and user-info requests until registerSuccess closes it.
					UserInfo.getInstance().sessionId = model.body.sessionId;
					// login
					startLogin(model.phone, model.pwd);
				} else {
					if (progressDialog != null) {
						progressDialog.cancel();
						progressDialog.dismiss();
					}
					Toast.makeText(RegisterActivity.this,
							model != null ? model.status.respMsg : "注册失败",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	/**
	 * The single exit for the post-register chain: whether auto-login and profile loading worked
	 * or not, the account was created, so the dialog closes and the screen finishes.
	 */
	private void registerSuccess() {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog.dismiss();
		}
		Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_SHORT)
				.show();
		finish();
	}

	/**
	 * phone and pwd come from the register model, so pwd is already the MD5 hash; isThird is sent
	 * as "0".
	 */
	private void startLogin(final String phone, final String pwd) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("mobile", phone);
		params.put("isThird", "0");
		params.put("passwd", pwd);
		final NormalPostRequest objRequest = new NormalPostRequest(
				"https://api.shop.example/auth/login.json",
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject obj) {
						if (obj != null) {
							final LoginResponseModel model = new LoginResponseModel(
									obj);
							LogUtils.Log("model-->status=" + model.status.toString());
							if (model.isRequestSuccess()) {
								LogUtils.Log("login yps success!");
								UserInfo.getInstance().initByZxLogin(model);
								getZXUserInfo(model.data.sessionId);
								return;
							}
						}
						
						// Reached when the body is null or login is unsuccessful; the user still
						// leaves as registered, just not logged in.
						registerSuccess();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						registerSuccess();
						LogUtils.Log("auto login error=" + error.getMessage());
					}
				}, params);
		objRequest.setForceRefresh(true);
		VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE, false);
	}

	/**
	 * Takes the session id from the login response, not the one stored from registration.
	 */
	private void getZXUserInfo(final String sessionId) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("sessionId", sessionId);
		final NormalPostRequest objRequest = new NormalPostRequest(
				"https://api.shop.example/user/detail.json",
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject obj) {
						if (obj != null) {
							final UserInfoResponseModel model = new UserInfoResponseModel(
									obj);
							if (model.isRequestSuccess()) {
								// The user info is saved only when this request succeeds; after a
								// successful login the login data is still held in UserInfo, but
								// this screen does not save it.
								UserInfo.getInstance().initByZxUserInfo(model);
								UserInfo.getInstance().save(RegisterActivity.this);
							}
						}
						
						// Runs whether or not the profile was stored, so a failed detail request
						// never blocks finishing.
						registerSuccess();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						registerSuccess();
						LogUtils.Log("get user info error=" + error.getMessage());
					}
				}, params);
		objRequest.setForceRefresh(true);
		VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE, false);
	}

	/**
	 * Shows the progress dialog before sending, and uses a fixed area code of +86.
	 */
	private void startRegister(final String phone, final String verCode,
			final String pwd) {
		progressDialog = DialogFactory.showProgressDailog(this, "正在注册..");
		final Map<String, String> params = new HashMap<String, String>();
		params.put("areaCode", "+86");
		params.put("mobile", phone);
		params.put("validateCode", verCode);
		params.put("passwd", pwd);
		final NormalPostRequest objRequest = new NormalPostRequest(
				"https://api.shop.example/auth/register.json",
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject obj) {
						// A new Message is used instead of Message.obtain; arg1 tells
						// registerHandler that a response arrived, even if obj is null.
						final Message msg = new Message();
						msg.arg1 = HttpURLConnection.HTTP_OK;
						if (obj != null) {
							final RegisterResponseModel model = new RegisterResponseModel(
									obj);
							// phone and the hashed pwd ride along on the model so the handler can
							// start the login without reading the fields again.
							model.phone = phone;
							model.pwd = pwd;
							msg.obj = model;
						}
						registerHandler.sendMessage(msg);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						final Message msg = new Message();
						msg.arg1 = HttpURLConnection.HTTP_PRECON_FAILED;
						msg.obj = "注册失败";
						registerHandler.sendMessage(msg);
						LogUtils.Log("error=" + error.getMessage());
					}
				}, params);
		objRequest.setTag("obj");
		VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE, false);
	}

	@SuppressWarnings("deprecation")
	private void showRegProtocol() {
		InputStream instream = null;

		try {
			// If opening the asset fails, the stack trace is printed and instream stays null when
			// it is handed to readTextFile.
			instream = this.getAssets().open("reg_protocol.txt");
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		final MyAlertDialog ad = new MyAlertDialog(this,
				R.layout.reg_protocol_dialog);
		ad.setTitle("注册协议");
		ad.setMessageTextSize(12);
		ad.setMessage(FileUtil.readTextFile(instream));
		ad.setCancelable(true);
		ad.setPositiveButton("知道了", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The only button just closes the dialog; because setCancelable(true) is set, back
				// can close it too.
				ad.dismiss();
			}
		});
	}
	
	/**
	 * Only the phone format is validated before the request; verificationType is sent as "1".
	 */
	private void sendVerificationCode() {
		final String phone = mPhoneNo.getText().toString().trim();
		if (!RegUtils.isCellphone(phone)) {
			Toast.makeText(RegisterActivity.this, "手机号不正确", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		progressDialog = DialogFactory.showProgressDailog(this, "正在发送验证码..");

		// send http request
		final Map<String, String> params = new HashMap<String, String>();
		params.put("areaCode", "+86");
		params.put("mobile", phone);
		params.put("verificationType", "1");

		final NormalPostRequest objRequest = new NormalPostRequest(
				"https://api.shop.example/auth/requestVerificationCode.json",
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject obj) {
						final Message msg = new Message();
						msg.arg1 = HttpURLConnection.HTTP_OK;
						msg.obj = obj;
						sendVerCodeHandler.sendMessage(msg);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						final Message msg = new Message();
						msg.arg1 = HttpURLConnection.HTTP_PRECON_FAILED;
						msg.obj = error;
						sendVerCodeHandler.sendMessage(msg);
						LogUtils.Log("error=" + error.getMessage());
					}
				}, params);
		VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE, false);
	}

	/**
	 * Set only by a successful code send and never cleared here, so once true it stays true for
	 * the life of the screen.
	 */
	private boolean hasSentVerCode = false;
	/**
	 * The dialog is closed first on every path. On success the button is disabled and greyed out
	 * and a countdown starts; an unsuccessful model shows the server's respMsg instead.
	 */
	Handler sendVerCodeHandler = new BaseHandler<RegisterActivity>(this) {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null) {
				progressDialog.cancel();
				progressDialog.dismiss();
			}
			if (msg.arg1 == HttpURLConnection.HTTP_PRECON_FAILED) {
				Toast.makeText(RegisterActivity.this,
						"发送验证码失败", Toast.LENGTH_SHORT).show();
			} else {
				final VerificationCodeResponseModel model = new VerificationCodeResponseModel(
						(JSONObject) msg.obj);
				LogUtils.Log("model-->status=" + model.status.toString());
				if (model.isRequestSuccess()) {
					hasSentVerCode = true;
					Toast.makeText(RegisterActivity.this,
							"验证码已发至手机" + mPhoneNo.getText().toString(),
							Toast.LENGTH_SHORT).show();
					mSendVerCodeBtn
							.setBackgroundResource(R.drawable.material_button_bg_gray);
					mSendVerCodeBtn.setEnabled(false);
					// Kept in mTimer so onDestroy can cancel it; the task itself cancels the local
					// reference when the count ends.
					final Timer timer = new Timer();
					mTimer = timer;
					timeRemain = 60;
					// counts down once per second until the button can be used again
					final TimerTask task = new TimerTask() {
						@SuppressWarnings("deprecation")
						@Override
						public void run() {

							// TimerTask runs on the timer's own thread, so every view change and
							// the count are posted to the UI thread; the timer is cancelled from
							// there once the count is used up.
							mSendVerCodeBtn.post(new Runnable() {
								@Override
								public void run() {
									// Starting from 60, the first tick shows "重新发送(60)" and leaves
									// 59. After "(1)" the value is 0, so the 61st tick, about 60
									// seconds after the first, restores the label and background
									// and re-enables the button.
									if (timeRemain > 0) {
										mSendVerCodeBtn.setText("重新发送("
												+ timeRemain-- + ")");
									} else {
										mSendVerCodeBtn.setText("重新发送");
										mSendVerCodeBtn
												.setBackgroundResource(R.drawable.material_button_bg);
										mSendVerCodeBtn.setEnabled(true);
										timer.cancel();
									}
								}
							});
						}
					};
					// A zero delay shows "(60)" at once; after that the task runs every 1000 ms
					// until the timer is cancelled.
					timer.schedule(task, 0, 1000);
				} else {
					Toast.makeText(RegisterActivity.this, model.status.respMsg,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	/**
	 * Read and counted down by the posted runnables on the UI thread; reset to 60 on each
	 * successful send.
	 */
	private int timeRemain;
	/** The running countdown, cancelled when the screen is destroyed. */
	private Timer mTimer;
}
