/*
 * Resets a password by phone: the user requests a verification code, then submits the phone, the
 * code and the new password to the password update endpoint. The Volley callbacks do no UI work
 * themselves. They wrap the result in a Message whose arg1 is HTTP_OK with the JSON response, or
 * HTTP_PRECON_FAILED on a network error, and send it to one of two handlers. Those handlers close
 * the shared progress dialog and act on the result. A successful code request sets hasSentVerCode,
 * which register requires, and starts a 60-second countdown on the send button; its Timer is
 * cancelled in onDestroy. The plain and forgot-password entries differ only in title and button
 * text.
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
import com.dorrotix.mobile.me.model.RegisterResponseModel;
import com.dorrotix.mobile.me.model.VerificationCodeResponseModel;
import com.dorrotix.mobile.utils.LogUtils;
import com.dorrotix.mobile.utils.MD5;
import com.dorrotix.mobile.utils.RegUtils;
import com.dorrotix.mobile.widget.DialogFactory;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class FindPwdActivity extends BaseAnimationActivity implements View.OnClickListener {
    private EditText mPhoneNo;
    private EditText mPwd;
    private EditText mVerCode;

    private LButton mSendVerCodeBtn;
    private LButton mRegister;

    /**
     * Shared by both requests; each call to startRegister or sendVerificationCode replaces it, and
     * whichever handler runs next dismisses it.
     */
    private ProgressDialog progressDialog;

    /**
     * Seconds left in the resend countdown, read and decremented only inside the Runnable posted
     * to the button.
     */
    private int timeRemain;
    /**
     * The latest countdown timer, kept so onDestroy can stop it.
     */
    private Timer mTimer;

    Handler registerHandler = new BaseHandler<FindPwdActivity>(this) {
        @Override
        public void handleMessage(Message msg) {
            if (progressDialog != null) {
                progressDialog.cancel();
                progressDialog.dismiss();
            }

            // HTTP_PRECON_FAILED marks the error listener's message, whose obj is a ready-made
            // String; any other arg1 carries the JSONObject response.
            if (msg.arg1 == HttpURLConnection.HTTP_PRECON_FAILED) {
                Toast.makeText(FindPwdActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
            } else {
                RegisterResponseModel model = new RegisterResponseModel((JSONObject) msg.obj);
                LogUtils.Log("model-->statusCode=" + model.status.respCode);

                if (model.isRequestSuccess()) {
                    LogUtils.Log("model-->sessionId received");

                    // The session id returned by the update is stored in the UserInfo singleton
                    // before the screen closes.
                    UserInfo.getInstance().sessionId = model.body.sessionId;
                    Toast.makeText(FindPwdActivity.this, "密码修改成功", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    // When the server rejects the request, its status message is shown and the
                    // screen stays open for another try.
                    Toast.makeText(FindPwdActivity.this, model.status.respMsg, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        }
    };

    /**
     * Set on the first successful code request and never cleared in this class; register refuses
     * to submit until it is true.
     */
    private boolean hasSentVerCode = false;

    Handler sendVerCodeHandler = new BaseHandler<FindPwdActivity>(this) {
        @Override
        public void handleMessage(Message msg) {
            if (progressDialog != null) {
                progressDialog.cancel();
                progressDialog.dismiss();
            }

            if (msg.arg1 == HttpURLConnection.HTTP_PRECON_FAILED) {
                // Here obj holds the VolleyError, but only a fixed message is shown.
                Toast.makeText(FindPwdActivity.this, "发送验证码失败", Toast.LENGTH_SHORT).show();
            } else {
                VerificationCodeResponseModel model = new VerificationCodeResponseModel((JSONObject) msg.obj);
                LogUtils.Log("model-->status=" + model.status.toString());

                if (model.isRequestSuccess()) {
                    hasSentVerCode = true;
                    Toast.makeText(FindPwdActivity.this, "验证码已发至手机" + mPhoneNo.getText().toString(), Toast
                            .LENGTH_SHORT).show();

                    mSendVerCodeBtn.setBackgroundResource(R.drawable.material_button_bg_gray);
                    // The button stays disabled for the whole countdown, so a new code request,
                    // and a new timer in mTimer, can start only after this timer has cancelled
                    // itself.
                    mSendVerCodeBtn.setEnabled(false);

                    // 60 second countdown before the code can be resent
                    final Timer timer = new Timer();
                    // The local final timer lets the task cancel its own timer; mTimer holds the
                    // same instance for onDestroy.
                    mTimer = timer;
                    timeRemain = 60;
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            // A TimerTask runs on the Timer's own background thread, so the button
                            // changes are posted to run on the UI thread.
                            mSendVerCodeBtn.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (timeRemain > 0) {
                                        // The post-decrement shows the value before lowering it.
                                        // Ticks at 0 s through 59 s show 60 down to 1, and the
                                        // tick at 60 s finds 0 and restores the button.
                                        mSendVerCodeBtn.setText("重新发送(" + timeRemain-- + ")");
                                    } else {
                                        mSendVerCodeBtn.setText("重新发送");
                                        mSendVerCodeBtn.setBackgroundResource(R.drawable.material_button_bg);
                                        mSendVerCodeBtn.setEnabled(true);
                                        timer.cancel();
                                    }
                                }
                            });
                        }
                    };
                    // No initial delay and a 1000 ms period, so the first countdown label appears
                    // at once.
                    timer.schedule(task, 0, 1000);

                } else {
                    Toast.makeText(FindPwdActivity.this, model.status.respMsg, Toast.LENGTH_SHORT)
                            .show();
                }

            }
        }
    };

    /**
     * The phone extra is added only when it is non-empty, so initView prefills the field only
     * then.
     */
    public static void startSelf(Context context, String phone) {
        Intent intent = new Intent();
        intent.setClass(context, FindPwdActivity.class);

        if (!TextUtils.isEmpty(phone)) {
            intent.putExtra("phone", phone);
        }
        context.startActivity(intent);
    }

    /**
     * Same as startSelf plus the forgotPwd flag, which initView reads only to change the title and
     * the submit button text; the request sent is the same.
     */
    public static void startSelfByForgotPwd(Context context, String phone) {
        Intent intent = new Intent();
        intent.setClass(context, FindPwdActivity.class);

        if (!TextUtils.isEmpty(phone)) {
            intent.putExtra("phone", phone);
        }

        intent.putExtra("forgotPwd", true);

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setBackgroundColor(getResources().getColor(R.color.gray_background));
        setContentView(R.layout.activity_find_pwd);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a countdown that is still running when the screen goes away, so no more ticks are
        // posted to its button; cancelling an already cancelled Timer has no effect.
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    protected void initView() {
        super.initView();
        findViewById(R.id.btn_left).setOnClickListener(this);

        mPhoneNo = (EditText) findViewById(R.id.register_id);

        String phone = getIntent().getStringExtra("phone");
        if (!TextUtils.isEmpty(phone)) {
            mPhoneNo.setText(phone);
        }

        // Defaults to false, so startSelf opens the find-password variant.
        boolean forgotPwd = getIntent().getBooleanExtra("forgotPwd", false);

        mPwd = (EditText) findViewById(R.id.register_pwd);
        mVerCode = (EditText) findViewById(R.id.verification_code);

        mSendVerCodeBtn = (LButton) findViewById(R.id.send_verification_code);
        mSendVerCodeBtn.setOnClickListener(this);

        mRegister = (LButton) findViewById(R.id.register);
        mRegister.setOnClickListener(this);

        if (forgotPwd) {
            ((TextView) findViewById(R.id.tv_title)).setText("重置密码");
            mRegister.setText("重置密码");
        } else {
            ((TextView) findViewById(R.id.tv_title)).setText(R.string.find_pwd);
            mRegister.setText(R.string.find_pwd);
        }
        LButton rightBtn = (LButton) findViewById(R.id.btn_right);
        rightBtn.setOnClickListener(this);
        rightBtn.setText(R.string.login);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_verification_code: {
                sendVerificationCode();
                break;
            }
            case R.id.register: {
                register();
                break;
            }
            case R.id.btn_left: {
                onBackPressed();
                break;
            }
            case R.id.btn_right: {
                // Opens login on top without finishing this screen.
                LoginActivity.startSelf(this);
                break;
            }
            default:
                break;
        }
    }

    /**
     * The checks run in this order and stop at the first failure, each with its own toast: phone
     * format, password present, password length, code requested, code present.
     */
    private void register() {
        String phone = mPhoneNo.getText().toString().trim();
        if (!RegUtils.isCellphone(phone)) {
            Toast.makeText(this, "手机号不正确", Toast.LENGTH_SHORT).show();
        } else {
            String pwd = mPwd.getText().toString().trim();
            if (TextUtils.isEmpty(pwd)) {
                Toast.makeText(this, "密码未填", Toast.LENGTH_SHORT).show();
            } else if (pwd.length() < 6 || pwd.length() > 18) {
                Toast.makeText(this, "密码必须大于6位小于18位", Toast.LENGTH_SHORT).show();
            } else {
                if (!hasSentVerCode) {
                    Toast.makeText(this, "请发送验证码", Toast.LENGTH_SHORT).show();
                } else {
                    String verCode = mVerCode.getText().toString().trim();

                    if (TextUtils.isEmpty(verCode)) {
                        Toast.makeText(this, "验证码未填", Toast.LENGTH_SHORT).show();
                    } else {
                        // Only the MD5 of the trimmed password is passed on, not the plain text.
                        startRegister(phone, verCode, MD5.encode(pwd));
                    }

                }
            }

        }

    }

    /**
     * pwd arrives already hashed by register.
     */
    private void startRegister(String phone, String verCode, String pwd) {
        progressDialog = DialogFactory.showProgressDailog(this, "处理中..");

        Map<String, String> params = new HashMap<>();
        // The area code is fixed; only the local number comes from the input.
        params.put("areaCode", "+86");
        params.put("mobile", phone);
        params.put("validateCode", verCode);
        params.put("passwd", pwd);

        NormalPostRequest objRequest = new NormalPostRequest("https://api.shop.example/auth/updatePasswd.json",
                new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject obj) {
                Message msg = new Message();
                msg.arg1 = HttpURLConnection.HTTP_OK;
                msg.obj = obj;
                // Both listeners hand off to registerHandler instead of touching views, so the
                // dialog and toasts are handled in one place.
                registerHandler.sendMessage(msg);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Message msg = new Message();
                msg.arg1 = HttpURLConnection.HTTP_PRECON_FAILED;
                msg.obj = "更新密码失败";
                registerHandler.sendMessage(msg);
                LogUtils.Log("error=" + error.getMessage());
            }
        }, params);

        // Volley's cancelAll matches requests by this tag.
        objRequest.setTag("obj");
        VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE,
                false);
    }

    /**
     * Only the phone format is checked before the dialog is shown and the request posted; a bad
     * number gets the same toast as in register.
     */
    private void sendVerificationCode() {
        String phone = mPhoneNo.getText().toString().trim();
        if (!RegUtils.isCellphone(phone)) {
            Toast.makeText(this, "手机号不正确", Toast.LENGTH_SHORT).show();
        } else {
            progressDialog = DialogFactory.showProgressDailog(this, "正在发送验证码..");

            Map<String, String> params = new HashMap<>();
            params.put("areaCode", "+86");
            params.put("mobile", phone);
            params.put("verificationType", "2");

            NormalPostRequest objRequest = new NormalPostRequest(
                    "http://api.shop.example/auth/requestVerificationCode.json", new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject obj) {
                    Message msg = new Message();
                    msg.arg1 = HttpURLConnection.HTTP_OK;
                    msg.obj = obj;
                    // Success and failure both go to sendVerCodeHandler, which reads arg1 to tell
                    // them apart.
                    sendVerCodeHandler.sendMessage(msg);
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Message msg = new Message();
                    msg.arg1 = HttpURLConnection.HTTP_PRECON_FAILED;
                    msg.obj = error;
                    sendVerCodeHandler.sendMessage(msg);
                    LogUtils.Log("error=" + error.getMessage());
                }
            }, params);
            VolleyManager.getInstance().addJsonObjectRequest(objRequest,
                    VolleyManager.NO_SHOULD_CACHE, false);
        }
    }
}
