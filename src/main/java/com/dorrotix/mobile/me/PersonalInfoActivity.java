/*
 * Shows the signed-in user's profile from the UserInfo singleton and lets each field be changed.
 * The name, sex, phone and area rows open EditActivity for a result under their own request code,
 * and onActivityResult writes the returned "data" extra into the matching row. An avatar change
 * starts in ChoosePicUtil's dialog and comes back through onActivityResult under the chooser's
 * codes. submitAvatar then uploads the picture, and updateAvatarUrl saves the returned URL to the
 * profile. Both requests report to uploadPicHandler, which closes the progress dialog and shows
 * the result, and tempAvatar carries the chosen bitmap across these steps.
 */
package com.dorrotix.mobile.me;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cy.volley.toolbox.ImageLoader;
import com.cy.volley.toolbox.NormalPostRequest;
import com.cy.zxing.MyQRCodeActivity;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.UserInfo;
import com.dorrotix.mobile.VolleyManager;
import com.dorrotix.mobile.base.BaseAnimationActivity;
import com.dorrotix.mobile.base.BaseHandler;
import com.dorrotix.mobile.base.BaseResponseModel;
import com.dorrotix.mobile.material.widget.LLinearLayout;
import com.dorrotix.mobile.material.widget.PreferenceCheckBox;
import com.dorrotix.mobile.material.widget.PreferenceNormal;
import com.dorrotix.mobile.me.model.UploadPicResponseModel;
import com.dorrotix.mobile.utils.ChoosePicUtil;
import com.dorrotix.mobile.utils.LogUtils;
import com.dorrotix.mobile.utils.ViewUtils;
import com.dorrotix.mobile.widget.DialogFactory;
import com.dorrotix.mobile.widget.PicDetailsDialog;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PersonalInfoActivity extends BaseAnimationActivity implements View.OnClickListener {

    private LLinearLayout mAvatar;
    private ImageView mAvatarImg;
    private PreferenceNormal mName;
    private PreferenceNormal mSex;
    private PreferenceNormal mPhone;
    private PreferenceNormal mPosition;
    private PreferenceNormal mQRCode;
    private PreferenceCheckBox mPublishInfo;
    private PreferenceNormal mRedPaer;

    /**
     * Created on the first avatar tap and kept, so onActivityResult and onDestroy reach the same
     * instance.
     */
    private ChoosePicUtil<PersonalInfoActivity> mChoosePicUtil;

    /**
     * These codes are kept apart from the chooser's codes 10, 20, 30, 40 and 50, which
     * onActivityResult checks first.
     */
    private static final int REQ_MODIFY_NAME = 101;
    private static final int REQ_MODIFY_SEX = 102;
    private static final int REQ_MODIFY_PHONE = 103;
    private static final int REQ_MODIFY_LOCATION = 104;
    /**
     * Unscaled avatar bitmap that the details dialog shows at full size; null until the download
     * or an upload succeeds.
     */
    private Bitmap mAvatarSourceImg;
    private ProgressDialog progressDialog;
    /**
     * Bitmap picked in the chooser, held from the start of the upload until uploadPicHandler
     * displays it on success.
     */
    private Bitmap tempAvatar;

    /**
     * Responses without a bitmap are skipped and errors are ignored, so the layout's image stays
     * until a real avatar arrives; a downloaded bitmap is shown as it is, not through
     * buildAvatarBitmap.
     */
    private final ImageLoader.ImageListener avatarLoadListener = new ImageLoader.ImageListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
        }

        @Override
        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
            if (response.getBitmap() != null) {
                mAvatarSourceImg = response.getBitmap();
                mAvatarImg.setImageBitmap(mAvatarSourceImg);
            }
        }
    };

    public static void startSelf(Context c) {
        Intent intent = new Intent();
        intent.setClass(c, PersonalInfoActivity.class);
        c.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setBackgroundColor(getResources().getColor(R.color.gray_background));
        setContentView(R.layout.activity_personal_info);
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void initView() {
        super.initView();
        findViewById(R.id.btn_left).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.me_personal_info);

        mAvatar = (LLinearLayout) findViewById(R.id.personal_avatar);
        mAvatar.setOnClickListener(this);
        mAvatarImg = (ImageView) findViewById(R.id.personal_avatar_img);
        mAvatarImg.setOnClickListener(this);

        mName = (PreferenceNormal) findViewById(R.id.personal_name);
        mSex = (PreferenceNormal) findViewById(R.id.personal_sex);
        mPhone = (PreferenceNormal) findViewById(R.id.personal_phone);
        mPosition = (PreferenceNormal) findViewById(R.id.personal_position);
        mQRCode = (PreferenceNormal) findViewById(R.id.personal_my_qr);
        mPublishInfo = (PreferenceCheckBox) findViewById(R.id.personal_publish_info);
        mRedPaer = (PreferenceNormal) findViewById(R.id.personal_red_paer);
        // The row is hidden but is still filled in below.
        mRedPaer.setVisibility(View.INVISIBLE);

        UserInfo user = UserInfo.getInstance();
        // No download is started when the user has no avatar URL.
        if (!TextUtils.isEmpty(user.avatar)) {
            VolleyManager.getInstance().getImageLoader().get(user.avatar, avatarLoadListener);
        }
        mName.showEnterIcon();
        mName.setOnClickListener(this);
        // Falls back to the phone number when no nickname is set.
        mName.setSummary(TextUtils.isEmpty(user.nick) ? user.phone : user.nick);
        mSex.showEnterIcon();
        mSex.setOnClickListener(this);
        setSexSummary(user.sex);
        mPhone.showEnterIcon();
        mPhone.setOnClickListener(this);
        mPhone.setSummary(TextUtils.isEmpty(user.phone) ? "未设置" : user.phone);
        mPosition.showEnterIcon();
        mPosition.setOnClickListener(this);
        mPosition.setSummary(TextUtils.isEmpty(user.location) ? "未设置" : user.location);
        mQRCode.showEnterIcon();
        mQRCode.setOnClickListener(this);
        mRedPaer.showEnterIcon();
        mRedPaer.setOnClickListener(this);
        mRedPaer.setSummary(user.redPaerAmount + "个");
        mRedPaer.setSummaryTextColor(Color.RED);

        // Always checked when the screen opens; no user field is read for it.
        mPublishInfo.setChecked(true);
    }

    /**
     * 1 and 0 map to the two sex labels, and any other value, such as -1, shows as not set.
     */
    private void setSexSummary(int sex) {
        if (sex == 1) {
            mSex.setSummary("男");
        } else if (sex == 0) {
            mSex.setSummary("女");
        } else {
            mSex.setSummary("未设置");
        }
    }

    /**
     * Used only for uploaded avatars: the shaped result of buildAvatarBitmap is displayed, while
     * the raw bitmap is kept separately.
     */
    private void updateImageView(ImageView imageView, Bitmap bitmap) {
        imageView.setImageBitmap(ViewUtils.buildAvatarBitmap(PersonalInfoActivity.this, bitmap));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.personal_avatar:
                showChoosePicDialog();
                break;
            case R.id.personal_avatar_img:
                // Prefers the unscaled bitmap; without it, the ImageView's drawable must be a
                // BitmapDrawable or the cast fails.
                new PicDetailsDialog(this, mAvatarSourceImg != null ? mAvatarSourceImg
                        : ((BitmapDrawable) mAvatarImg.getDrawable()).getBitmap());
                break;
            case R.id.personal_name:
                // The row's current summary is passed in as the starting text, so for the name it
                // may be the phone-number fallback.
                EditActivity.startSelfForResult(this, EditActivity.TYPE_NICK_NAME, "更改昵称",
                        mName.getSummary(), REQ_MODIFY_NAME);
                break;
            case R.id.personal_sex:
                // Sex is sent as its numeric string and must come back as one, because
                // onActivityResult parses it with Integer.parseInt.
                EditActivity.startSelfForResult(this, EditActivity.TYPE_SEX, "性别设置",
                        String.valueOf(UserInfo.getInstance().sex), REQ_MODIFY_SEX);
                break;
            case R.id.personal_phone:
                EditActivity.startSelfForResult(this, EditActivity.TYPE_PHONE, "更改手机号",
                        mPhone.getSummary(), REQ_MODIFY_PHONE);
                break;
            case R.id.personal_position:
                EditActivity.startSelfForResult(this, EditActivity.TYPE_LOCATION, "更改地区",
                        mPosition.getSummary(), REQ_MODIFY_LOCATION);
                break;
            case R.id.personal_my_qr:
                MyQRCodeActivity.startSelf(this, UserInfo.getInstance().id);
                break;
            case R.id.btn_left:
                // Goes through onBackPressed, so the title-bar button and the Back key close the
                // screen the same way.
                onBackPressed();
                break;
        }
    }

    private void showChoosePicDialog() {
        if (mChoosePicUtil == null) {
            // Built once and reused; if it is still null when a chooser result arrives, that
            // result is dropped.
            mChoosePicUtil = new ChoosePicUtil<>(this, this, 1, 1, 128, 128);
        }
        mChoosePicUtil.showChoosePicDialog("选择图片来源");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.Log("requestCode=" + requestCode + ", resultCode=" + resultCode);
        // request codes used by the picture chooser
        if (requestCode == 10 || requestCode == 20 || requestCode == 30
                || requestCode == 40 || requestCode == 50) {
            // tempAvatar is overwritten even with null, and a null return starts no upload.
            if (mChoosePicUtil != null) {
                tempAvatar = mChoosePicUtil.onActivityResult(requestCode, resultCode, data);
                if (tempAvatar != null) {
                    submitAvatar(tempAvatar);
                }
            }
        } else if (resultCode == RESULT_OK) {
            // Edit results carry the new value in the "data" extra; an empty value leaves the row
            // unchanged, and other result codes are ignored.
            String ret = data.getStringExtra("data");
            if (!TextUtils.isEmpty(ret)) {
                switch (requestCode) {
                    case REQ_MODIFY_NAME:
                        mName.setSummary(ret);
                        break;
                    case REQ_MODIFY_SEX:
                        setSexSummary(Integer.parseInt(ret));
                        break;
                    case REQ_MODIFY_PHONE:
                        mPhone.setSummary(ret);
                        break;
                    case REQ_MODIFY_LOCATION:
                        mPosition.setSummary(ret);
                        break;
                }
            }
        }
    }

    /**
     * Shows a progress dialog that stays up through both network calls, since only
     * uploadPicHandler dismisses it. The bitmap is converted by ViewUtils.bitmap2String and posted
     * with the session id. A successful reply hands the returned URL on to updateAvatarUrl, and
     * any failure posts an HTTP_PRECON_FAILED message.
     */
    protected void submitAvatar(Bitmap bmp) {
        progressDialog = DialogFactory.showProgressDailog(this, "正在上传头像，请稍候...");
        UserInfo user = UserInfo.getInstance();
        Map<String, String> params = new HashMap<>();
        params.put("sessionId", user.sessionId);
        params.put("pictureData", ViewUtils.bitmap2String(bmp));
        NormalPostRequest objRequest = new NormalPostRequest("https://api.store.example/sys/uploadPicture.json",
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject obj) {
                        UploadPicResponseModel model = new UploadPicResponseModel(obj);
                        if (model.isRequestSuccess()) {
                            // The chooser's result file is removed only after a successful upload,
                            // so a failed upload leaves it in place.
                            mChoosePicUtil.deleteResultImageFile();
                            updateAvatarUrl(model.data.url);
                        } else {
                            Message msg = new Message();
                            // arg1 is used as an outcome tag rather than a real HTTP status:
                            // HTTP_PRECON_FAILED marks every failure path in this class.
                            msg.arg1 = HttpURLConnection.HTTP_PRECON_FAILED;
                            msg.obj = "上传失败";
                            uploadPicHandler.sendMessage(msg);
                        }
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Message msg = new Message();
                        msg.arg1 = HttpURLConnection.HTTP_PRECON_FAILED;
                        msg.obj = "上传失败";
                        uploadPicHandler.sendMessage(msg);
                        LogUtils.Log("error=" + error.getMessage());
                    }
                }, params);

        objRequest.setForceRefresh(true);
        VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE, false);
    }

    /**
     * Saves the uploaded picture's URL in the userIcon field. The raw reply goes to the handler
     * tagged HTTP_OK, and the handler, not this listener, decides whether the save worked.
     */
    private void updateAvatarUrl(String url) {
        UserInfo user = UserInfo.getInstance();
        Map<String, String> params = new HashMap<>();
        params.put("sessionId", user.sessionId);
        params.put("userIcon", url);
        NormalPostRequest objRequest = new NormalPostRequest("https://api.store.example/user/completeInfo.json",
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject obj) {
                        Message msg = new Message();
                        msg.arg1 = HttpURLConnection.HTTP_OK;
                        msg.obj = obj;
                        uploadPicHandler.sendMessage(msg);
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Message msg = new Message();
                        msg.arg1 = HttpURLConnection.HTTP_PRECON_FAILED;
                        msg.obj = "上传失败";
                        uploadPicHandler.sendMessage(msg);
                        LogUtils.Log("error=" + error.getMessage());
                    }
                }, params);

        objRequest.setForceRefresh(true);
        VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE, false);
    }

    /**
     * Receives every outcome of the two avatar requests: HTTP_PRECON_FAILED with a text obj for
     * failures, and HTTP_OK with the reply's JSONObject otherwise.
     */
    private Handler uploadPicHandler = new BaseHandler<PersonalInfoActivity>(this) {
        @Override
        public void handleMessage(Message msg) {
            // The dialog is closed first so that it goes away on every outcome, but it is left
            // alone once the activity is finishing.
            if (progressDialog != null && !PersonalInfoActivity.this.isFinishing()) {
                progressDialog.dismiss();
            }
            if (msg.arg1 == HttpURLConnection.HTTP_PRECON_FAILED) {
                Toast.makeText(PersonalInfoActivity.this, "上传头像失败，请稍后再试", Toast.LENGTH_SHORT).show();
            } else {
                // A message tagged HTTP_OK can still report failure through the reply's status,
                // and then the same failure toast appears.
                BaseResponseModel model = new BaseResponseModel<>((JSONObject) msg.obj);
                LogUtils.Log("model-->status=" + model.status.toString());
                if (model.isRequestSuccess()) {
                    Toast.makeText(PersonalInfoActivity.this, "新头像已保存", Toast.LENGTH_SHORT).show();
                    // The shaped bitmap is displayed, and the raw one becomes the source for the
                    // details dialog.
                    updateImageView(mAvatarImg, tempAvatar);
                    mAvatarSourceImg = tempAvatar;
                } else {
                    Toast.makeText(PersonalInfoActivity.this, "上传头像失败，请稍后再试", Toast.LENGTH_SHORT).show();
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onDestroy() {
        // Lets the chooser release what it holds; nothing is done if the avatar row was never
        // tapped.
        super.onDestroy();
        if (mChoosePicUtil != null) {
            mChoosePicUtil.onDestroy();
        }
    }
}
