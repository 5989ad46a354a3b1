/*
 * Runs phone-and-password sign-in as two chained POST requests, and offers social login,
 * registration and password recovery from the same screen. login() checks the input and network,
 * then startLogin() sends the phone number with an MD5 of the password. The Volley callbacks post
 * Messages to loginHandler, which, on success, fills UserInfo and calls getZXUserInfo() with the
 * returned session id. userInfoHandler then completes UserInfo and calls onLogin(true), which
 * saves it and closes the screen. A failed detail request logs the user out, and progressDialog
 * stays open across both requests until one handler closes it.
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
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.dorrotix.mobile.IUserLogListener;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.UserInfo;
import com.dorrotix.mobile.VolleyManager;
import com.dorrotix.mobile.ZXApplication;
import com.dorrotix.mobile.base.BaseAnimationActivity;
import com.dorrotix.mobile.base.BaseHandler;
import com.dorrotix.mobile.material.widget.LButton;
import com.dorrotix.mobile.me.model.LoginResponseModel;
import com.dorrotix.mobile.me.model.UserInfoResponseModel;
import com.dorrotix.mobile.utils.LogUtils;
import com.dorrotix.mobile.utils.MD5;
import com.dorrotix.mobile.utils.NetworkUtils;
import com.dorrotix.mobile.utils.RegUtils;
import com.dorrotix.mobile.utils.ViewUtils;
import com.dorrotix.mobile.widget.DialogFactory;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 登录
 *
 */
public class LoginActivity extends BaseAnimationActivity implements View.OnClickListener, IUserLogListener {

    private EditText mPhoneNo;
    private EditText mPwd;
    private LButton mLoginBtn;
    /**
     * Shared by both request stages: startLogin() creates it, and whichever handler ends the chain
     * closes it; the null checks cover handler runs before any dialog was made.
     */
    private ProgressDialog progressDialog;


    /**
     * Result of the login request: arg1 equal to 412 marks a failure whose obj is a message
     * String, and any other arg1 means obj is the response JSONObject.
     */
    Handler loginHandler = new BaseHandler<LoginActivity>(this) {
        public void handleMessage(Message msg) {

            if (msg.arg1 == HttpURLConnection.HTTP_PRECON_FAILED) {
                //error
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog.dismiss();
                }
                Toast.makeText(LoginActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
            } else {
                // A well-formed reply can still report failure in its status, so
                // isRequestSuccess() decides between continuing and showing status.respMsg.
                LoginResponseModel model = new LoginResponseModel((JSONObject) msg.obj);
                LogUtils.Log("model-->status=" + model.status.toString());
                if (model.isRequestSuccess()) {
                    LogUtils.Log("login success!");
                    // UserInfo is filled from the login reply before the detail request, so
                    // userInfoHandler calls logout() on either failure path to undo this. The
                    // progress dialog is left open on purpose because the second request is still
                    // running.
                    UserInfo.getInstance().initByZxLogin(model);
                    getZXUserInfo(model.data.sessionId);
                } else {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                        progressDialog.dismiss();
                    }
                    LogUtils.Log(model.status.toString());
                    Toast.makeText(LoginActivity.this, model.status.respMsg, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Handles the user detail request sent by getZXUserInfo(), with the same arg1 convention as
     * loginHandler. It is the step that ends the login chain, so every branch closes the dialog.
     */
    Handler userInfoHandler = new BaseHandler<LoginActivity>(this) {
        public void handleMessage(Message msg) {

            if (msg.arg1 == HttpURLConnection.HTTP_PRECON_FAILED) {
                //error
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog.dismiss();
                }
                Toast.makeText(LoginActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();

                //log out on error.
                UserInfo.getInstance().logout(LoginActivity.this);
            } else {
                UserInfoResponseModel model = new UserInfoResponseModel((JSONObject) msg.obj);
                if (model.isRequestSuccess()) {
                    // onLogin(true) runs only after both replies have filled UserInfo, so the data
                    // saved there contains the login result and the detail result.
                    UserInfo.getInstance().initByZxUserInfo(model);
                    if (progressDialog != null) {
                        progressDialog.cancel();
                        progressDialog.dismiss();
                    }
                    onLogin(true);
                } else {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                        progressDialog.dismiss();
                    }
                    LogUtils.Log(model.status.toString());
                    Toast.makeText(LoginActivity.this, model.status.respMsg, Toast.LENGTH_SHORT).show();

                    //log out on error.
                    UserInfo.getInstance().logout(LoginActivity.this);
                }


            }
        }
    };

    /**
     * 判断用户是否登录，若没有登录，跳到登录页面
     *
     * @param context
     * @return true 若未登录 false 已经登录
     */
    public static boolean goToLoginIfNeeded(Context context) {
        boolean isNeedLogin = false;
        // Example: with no user logged in, this opens the login screen and returns true, so
        // callers skip the screen they were about to open.
        if (!UserInfo.getInstance().isLogin()) {
            LoginActivity.startSelf(context);
            isNeedLogin = true;
        }
        return isNeedLogin;
    }

    public static void startSelf(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, LoginActivity.class);
        // NEW_TASK allows a context that is not an Activity to start this screen; without it,
        // startActivity from such a context throws.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The background and layout are set before super.onCreate, so the views that initView()
        // looks up already exist if the base class runs it there.
        setBackgroundColor(getResources().getColor(R.color.gray_background));
        setContentView(R.layout.activity_login);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Finishes when the user is already logged in, for example after a social login, or after
        // coming back from registration with a session.
        if (UserInfo.getInstance().isLogin()) {
            finish();
        }
    }

    @Override
    protected void initView() {
        super.initView();
        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.immediately_register).setOnClickListener(this);
        findViewById(R.id.btn_weixin).setOnClickListener(this);
        findViewById(R.id.btn_qq).setOnClickListener(this);
        findViewById(R.id.btn_sina).setOnClickListener(this);
        findViewById(R.id.forget_pwd).setOnClickListener(this);
        // Tapping this view only hides the soft keyboard.
        findViewById(R.id.cn).setOnClickListener(this);
        mLoginBtn = (LButton) findViewById(R.id.login);
        mLoginBtn.setOnClickListener(this);
        mPhoneNo = (EditText) findViewById(R.id.login_id);
        mPwd = ((EditText) findViewById(R.id.login_pwd));
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.login);
        LButton rightBtn = (LButton) findViewById(R.id.btn_right);
        rightBtn.setOnClickListener(this);
        rightBtn.setText(R.string.register);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_weixin:
                socialLogin(SHARE_MEDIA.WEIXIN);
                break;
            case R.id.btn_qq:
                socialLogin(SHARE_MEDIA.QQ);
                break;
            case R.id.btn_sina:
                socialLogin(SHARE_MEDIA.SINA);
                break;
            case R.id.forget_pwd:
                // The typed phone number, which may be empty, is passed on so that the next screen
                // can prefill it; the same is done for registration below.
                FindPwdActivity.startSelfByForgotPwd(this, mPhoneNo.getText().toString());
                break;
            case R.id.btn_left:
                onBackPressed();
                break;
            case R.id.login:
                login();
                break;
            case R.id.cn:
                ViewUtils.hideInputState(this, getWindow().getDecorView().getWindowToken());
                break;
            case R.id.immediately_register:
            case R.id.btn_right:
                RegisterActivity.startSelf(this, mPhoneNo.getText().toString());
                break;
            default:
                break;
        }

    }

    private void socialLogin(SHARE_MEDIA media) {
        if (!NetworkUtils.isNetworkConnected(this)) {
            DialogFactory.showChangeSettingDialog(this, getString(R.string.network_unavailable), true);
        } else {
            // This activity is passed as the IUserLogListener, so a successful social login ends
            // in onLogin(true) as well, which saves the user and finishes.
            ZXApplication.getInstance().mSocialShareHelper.login(this, media, this);
        }
    }

    private void login() {
        // Checks run in order and stop at the first failure: phone format, then an empty password,
        // then network. Only then is a request sent.
        String phone = mPhoneNo.getText().toString().trim();
        if (!RegUtils.isCellphone(phone)) {
            Toast.makeText(this, "手机号不正确", Toast.LENGTH_SHORT).show();
            return;
        }
        // The password is trimmed before the empty check and the hash, so " abc " is sent as the
        // MD5 of "abc", and a password of only spaces counts as missing.
        String pwd = mPwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            Toast.makeText(this, "密码未填", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!NetworkUtils.isNetworkConnected(this)) {
            DialogFactory.showChangeSettingDialog(this, getString(R.string.network_unavailable), true);
        } else {
            ViewUtils.hideInputState(this, getWindow().getDecorView().getWindowToken());
            startLogin(phone, MD5.encode(pwd));
        }
    }


    private void startLogin(String userAccount, String pwd) {
        // The dialog is shown before the request is queued, so it is already on screen when any
        // callback arrives.
        progressDialog = DialogFactory.showProgressDailog(this, "正在登录..");
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", userAccount);
        params.put("isThird", "0");
        params.put("passwd", pwd);

        NormalPostRequest objRequest = new NormalPostRequest("https://api.shop.example/auth/login.json",
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject obj) {
                        // Volley callbacks are turned into Messages for loginHandler; arg1 200
                        // tags a JSON body, and the handler checks only for the 412 failure tag.
                        Message msg = new Message();
                        msg.arg1 = HttpURLConnection.HTTP_OK;
                        msg.obj = obj;
                        loginHandler.sendMessage(msg);

                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Message msg = new Message();
                // Every network error arrives as the same fixed failure text; the Volley error
                // detail goes only to the log.
                msg.arg1 = HttpURLConnection.HTTP_PRECON_FAILED;
                msg.obj = "登录失败";
                loginHandler.sendMessage(msg);
                LogUtils.Log("error=" + error.getMessage());
            }
        }, params);
        objRequest.setForceRefresh(true);
        VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE, false);
    }

    private void getZXUserInfo(String sessionId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("sessionId", sessionId);

        // Called only from loginHandler after a successful login, with the session id from that
        // reply as the single parameter.
        NormalPostRequest objRequest = new NormalPostRequest("https://api.shop.example/user/detail.json",
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject obj) {
                        Message msg = new Message();
                        msg.arg1 = HttpURLConnection.HTTP_OK;
                        msg.obj = obj;
                        userInfoHandler.sendMessage(msg);

                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Uses the same 412 failure tag as the login request, so userInfoHandler shows the
                // fixed text and then logs the user out.
                Message msg = new Message();
                msg.arg1 = HttpURLConnection.HTTP_PRECON_FAILED;
                msg.obj = "登录失败";
                userInfoHandler.sendMessage(msg);
                LogUtils.Log("error=" + error.getMessage());
            }
        }, params);
        objRequest.setForceRefresh(true);
        VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE, false);
    }

    @Override
    public void onLogin(boolean ret) {
        // Reached from userInfoHandler and from the social login helper. Only true persists
        // UserInfo and closes the screen; false leaves the user here.
        if (ret) {
            UserInfo.getInstance().save(this);
            finish();
        }
    }

    @Override
    public void onLogout(boolean ret) {
    }
}
