/*
 * Contact screen with four contact rows and a feedback form that takes an optional picture. Every
 * row button shares the id btn, so onClick tells the buttons apart by their label: copy puts the
 * row's content text on the clipboard, call opens the dialer and send opens a mail chooser.
 * Submitting needs a login and non-empty text. If a picture was picked, it is uploaded first and
 * its returned URL is attached to the question request; otherwise the question is posted directly.
 * One progress dialog covers the whole chain and is closed on success or by submitFail.
 */
package com.dorrotix.mobile.settings;

import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.dorrotix.mobile.me.LoginActivity;
import com.dorrotix.mobile.me.model.UploadPicResponseModel;
import com.dorrotix.mobile.utils.ChoosePicUtil;
import com.dorrotix.mobile.utils.LogUtils;
import com.dorrotix.mobile.utils.ViewUtils;
import com.dorrotix.mobile.widget.DialogFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ContactUSActivity extends BaseAnimationActivity implements View.OnClickListener {
    private ImageView mImg;
    private EditText mContent;
    private ProgressDialog progressDialog;
    /**
     * Created on the first tap on the picture and reused afterwards. It also handles the picture
     * activity results and is released in onDestroy.
     */
    private ChoosePicUtil<ContactUSActivity> mChoosePicUtil;
    /**
     * The last bitmap returned by the picker, or null until one is chosen. startSubmit uses it to
     * decide whether to upload a picture first.
     */
    private Bitmap tempPic;

    public static void startSelf(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, ContactUSActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The background and content view are set before super.onCreate, so the
        // activity_contact_us views are in place before the base class runs.
        setBackgroundColor(getResources().getColor(R.color.gray_background));
        setContentView(R.layout.activity_contact_us);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initView() {
        super.initView();
        findViewById(R.id.btn_left).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.contact_us);
        // All four rows use the same child ids inside different containers, so lookups go through
        // the row view passed in.
        initContactItems(findViewById(R.id.wx),
                R.drawable.contact_us_wx,
                R.string.contact_us_wx_title,
                R.string.contact_us_wx_content,
                R.string.contact_us_copy);
        initContactItems(findViewById(R.id.qq),
                R.drawable.contact_us_qq,
                R.string.contact_us_qq_title,
                R.string.contact_us_qq_content,
                R.string.contact_us_copy);
        initContactItems(findViewById(R.id.email),
                R.drawable.contact_us_email,
                R.string.contact_us_email_title,
                R.string.contact_us_email_content,
                R.string.contact_us_send);
        initContactItems(findViewById(R.id.tel),
                R.drawable.contact_us_tel,
                R.string.contact_us_tel_title,
                R.string.contact_us_tel_content,
                R.string.contact_us_call);
        mImg = (ImageView) findViewById(R.id.pic);
        mImg.setOnClickListener(this);
        findViewById(R.id.submit_btn).setOnClickListener(this);
        mContent = (EditText) findViewById(R.id.edittext);

    }

    private void initContactItems(View v, int iconResId, int titleResId, int contentResId, int btnResId) {
        ((ImageView) v.findViewById(R.id.icon)).setImageResource(iconResId);
        ((TextView) v.findViewById(R.id.title)).setText(titleResId);
        ((TextView) v.findViewById(R.id.content)).setText(contentResId);
        LButton btn = (LButton) v.findViewById(R.id.btn);
        btn.setText(btnResId);
        // The resolved content string is stored on the button, so copy can read it from whichever
        // button was clicked without knowing its row.
        btn.setTag(getString(contentResId));
        btn.setOnClickListener(this);
    }

    public void sendMail() {
        // The receiver is the same string shown in the email row. The subject is fixed, and the CC
        // and body are empty.
        String[] receivers = new String[]{getString(R.string.contact_us_email_content)};
        String mySubject = "意见反馈";
        String myCc = "";
        String mybody = "";
        Intent myIntent = new Intent(android.content.Intent.ACTION_SEND);
        myIntent.setType("text/plain");
        myIntent.putExtra(android.content.Intent.EXTRA_EMAIL, receivers);
        myIntent.putExtra(android.content.Intent.EXTRA_CC, myCc);
        myIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mySubject);
        myIntent.putExtra(android.content.Intent.EXTRA_TEXT, mybody);
        startActivity(Intent.createChooser(myIntent, "发送邮件给我们"));
    }

    private void copy(String text) {
        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard's current content is replaced by this plain text.
        cmb.setText(text);
        Toast.makeText(this, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
    }

    private void call() {
        // ACTION_DIAL only opens the dialer with the number filled in. The user still places the
        // call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getString(R.string.contact_us_tel_content)));
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit_btn:
                startSubmit();
                break;
            case R.id.pic:
                showChoosePicDialog();
                break;
            case R.id.btn:
                // The label decides the action. For example, the email row was labelled with
                // contact_us_send, so its button reaches sendMail. A label that matches none of
                // the three strings does nothing.
                String label = ((LButton) v).getText().toString();
                if (getString(R.string.contact_us_copy).equals(label)) {
                    copy((String) v.getTag());
                } else if (getString(R.string.contact_us_call).equals(label)) {
                    call();
                } else if (getString(R.string.contact_us_send).equals(label)) {
                    sendMail();
                }
                break;
            case R.id.btn_left:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    private void showChoosePicDialog() {
        if (mChoosePicUtil == null)
            mChoosePicUtil = new ChoosePicUtil<ContactUSActivity>(ContactUSActivity.this,
                    this, 1, 1, 200, 200);

        mChoosePicUtil.showChoosePicDialog("选择图片来源");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // request codes used by ChoosePicUtil
        if ((requestCode == 10
                || requestCode == 20
                || requestCode == 30
                || requestCode == 40
                || requestCode == 50)
                && mChoosePicUtil != null) {
            tempPic = mChoosePicUtil.onActivityResult(requestCode, resultCode, data);
            if (tempPic != null) {
                mImg.setImageBitmap(tempPic);
            }
        }
    }

    private void startSubmit() {
        // The form is checked and sent only when this returns false.
        if (!LoginActivity.goToLoginIfNeeded(this)) {
            // The text is trimmed, so input made only of spaces counts as empty and nothing is
            // sent.
            if (TextUtils.isEmpty(mContent.getText().toString().trim())) {
                Toast.makeText(getApplicationContext(), "说点什么吧", Toast.LENGTH_SHORT).show();
            } else {
                // The dialog stays open until the final request finishes or submitFail closes it,
                // including across the picture upload.
                progressDialog = DialogFactory.showProgressDailog(this, "处理中，请稍候...");

                // A recycled bitmap cannot be encoded, so in that case the question is sent
                // without a picture.
                if (tempPic != null && !tempPic.isRecycled()) {
                    submitPic(tempPic);
                } else {
                    submitQuestion(null);
                }
            }
        }
    }

    private void submitPic(Bitmap bmp) {
        UserInfo user = UserInfo.getInstance();
        Map<String, String> params = new HashMap<String, String>();
        params.put("sessionId", user.sessionId);
        // The bitmap is encoded to a string by ViewUtils and sent as a form field along with the
        // session id.
        params.put("pictureData", ViewUtils.bitmap2String(bmp));
        NormalPostRequest objRequest = new NormalPostRequest(
                "https://api.shop.example/sys/uploadPicture.json",
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject obj) {
                        UploadPicResponseModel model = new UploadPicResponseModel(obj);
                        if (model.isRequestSuccess()) {
                            // After a successful upload the helper's result image file is deleted,
                            // and the returned URL is passed on to the question request.
                            mChoosePicUtil.deleteResultImageFile();
                            submitQuestion(model.data.url);
                        } else {
                            submitFail("上传图片失败，请稍后再试");
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                submitFail("上传图片失败，请稍后再试");
                LogUtils.Log("error=" + error.getMessage());
            }
        }, params);
        objRequest.setForceRefresh(true);
        VolleyManager.getInstance().addJsonObjectRequest(
                objRequest, -1, false);
    }

    private void submitQuestion(String url) {
        UserInfo user = UserInfo.getInstance();
        Map<String, String> params = new HashMap<String, String>();
        params.put("sessionId", user.sessionId);
        params.put("questionType", "1");
        // With a null or empty URL the imageUrl field is left out, so a text-only submission sends
        // three fields.
        if (!TextUtils.isEmpty(url)) {
            params.put("imageUrl", url);
        }
        // The content is read again when the request is built, trimmed in the same way as the
        // check in startSubmit.
        params.put("questionContent", mContent.getText().toString().trim());
        NormalPostRequest objRequest = new NormalPostRequest(
                "https://api.shop.example/sys/createCustomerQuestion.json",
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject obj) {
                        // The dialog is closed before the status is checked. On failure,
                        // submitFail then finds it null and only shows the toast.
                        if (progressDialog != null) {
                            progressDialog.cancel();
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        BaseResponseModel model = new BaseResponseModel(obj);
                        LogUtils.Log("model-->status=" + model.status.toString());
                        if (model.isRequestSuccess()) {
                            Toast.makeText(ContactUSActivity.this, "已提交", Toast.LENGTH_SHORT).show();
                            // On success the screen closes, so the form is not submitted twice
                            // from the same screen.
                            finish();
                        } else {
                            submitFail("提交失败，请稍后再试");
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                submitFail("提交失败，请稍后再试");
                LogUtils.Log("error=" + error.getMessage());
            }
        }, params);
        objRequest.setForceRefresh(true);
        VolleyManager.getInstance().addJsonObjectRequest(
                objRequest, -1, false);
    }

    /**
     * The null check lets this run whether or not a success handler has already closed the dialog.
     */
    private void submitFail(String reason) {
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog.dismiss();
            progressDialog = null;
        }
        Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The picture helper exists only if the user opened the chooser, so it is released only in
        // that case.
        if (mChoosePicUtil != null) {
            mChoosePicUtil.onDestroy();
        }
    }

}
