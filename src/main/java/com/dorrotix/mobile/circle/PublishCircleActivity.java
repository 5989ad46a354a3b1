/*
 * Screen for publishing a post made of text plus up to nine pictures. Each picture chosen through
 * ChoosePicUtil comes back in onActivityResult, is uploaded right away by submitPic, and only the
 * returned URL is added to ImagesAdapter. Publishing sends the trimmed text and the adapter's
 * joined URLs in one request and closes the screen on success. Both requests share the
 * progressDialog field, which the response handlers and submitFail close.
 */
package com.dorrotix.mobile.circle;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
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
import com.dorrotix.mobile.me.model.UploadPicResponseModel;
import com.dorrotix.mobile.utils.ChoosePicUtil;
import com.dorrotix.mobile.utils.LogUtils;
import com.dorrotix.mobile.utils.ViewUtils;
import com.dorrotix.mobile.widget.DialogFactory;
import com.dorrotix.mobile.widget.MaxLengthEditText;
import com.dorrotix.mobile.widget.PicDetailsDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PublishCircleActivity extends BaseAnimationActivity implements View.OnClickListener {

    private RecyclerView imagesLayout;
    private ImagesAdapter imagesAdapter;
    private MaxLengthEditText mContent;

    private Bitmap tempPic;
    private ChoosePicUtil<PublishCircleActivity> mChoosePicUtil;

    private ProgressDialog progressDialog;

    /**
     * Starts this screen with an explicit intent and no extras.
     */
    public static void startSelf(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, PublishCircleActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so it is already in place when the base class
        // setup runs.
        setContentView(R.layout.activity_publish_circle);
        super.onCreate(savedInstanceState);
        setBackgroundColor(getResources().getColor(R.color.gray_background));
    }

    @Override
    protected void initView() {
        // Views are looked up only after the base initView has run.
        super.initView();

        findViewById(R.id.btn_left).setOnClickListener(this);

        ((TextView) findViewById(R.id.tv_title)).setText(R.string.publish_circle);

        imagesLayout = (RecyclerView) findViewById(R.id.image_layout);
        initImagesLayout();

        findViewById(R.id.publish_btn).setOnClickListener(this);
        mContent = (MaxLengthEditText) findViewById(R.id.edittext);
    }

    private void initImagesLayout() {
        imagesAdapter = new ImagesAdapter(this);
        // Four columns, so the add item wraps to a new row after every fourth entry.
        GridLayoutManager manager = new GridLayoutManager(this, 4);
        imagesLayout.setLayoutManager(manager);
        imagesLayout.setAdapter(imagesAdapter);
        imagesAdapter.setOnItemClickListener(new ImagesAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, ImagesAdapter.Model model, boolean delete) {
                // Delete taps remove the entry at the position captured when the item was bound.
                if (delete) {
                    imagesAdapter.removeItem(position);
                } else {
                    if (position == imagesAdapter.getItemCount() - 1) {    //添加按钮被点击
                        // The item count includes the add item, so a count of 9 means 8 pictures
                        // and one more may be chosen, while 10 means 9 pictures and the limit
                        // message is shown instead.
                        if (imagesAdapter.getItemCount() <= 9) {
                            showChoosePicDialog();
                        } else {
                            Toast toast = Toast.makeText(PublishCircleActivity.this, "最多可以发布9张图片",
                                    Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    } else {
                        // Any other picture tap opens a dialog showing that picture's URL.
                        new PicDetailsDialog(PublishCircleActivity.this, model.imgUrl);
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.publish_btn:      //发布
                startPublish();
                break;
            case R.id.btn_left:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    private void showChoosePicDialog() {
        // Created on first use and reused, so later results and onDestroy go to the same instance.
        if (mChoosePicUtil == null) {
            mChoosePicUtil = new ChoosePicUtil<PublishCircleActivity>(this, this, 1, 1, 400, 400);
        }

        mChoosePicUtil.showChoosePicDialog("选择图片来源");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes used by ChoosePicUtil
        if (requestCode == 10 ||
                requestCode == 20 ||
                requestCode == 30 ||
                requestCode == 40 ||
                requestCode == 50) {
            // If no picker was ever opened, these results are ignored.
            if (mChoosePicUtil != null) {
                // A null bitmap means nothing usable came back, so no upload starts.
                tempPic = mChoosePicUtil.onActivityResult(requestCode, resultCode, data);
                if (tempPic != null) {
                    submitPic(tempPic);
                }
            }

        }
    }

    private void startPublish() {
        // Text is checked before pictures, so an empty post only reports the missing text.
        if (TextUtils.isEmpty(mContent.getText().toString().trim())) {
            Toast.makeText(getApplicationContext(), "说点什么吧", Toast.LENGTH_SHORT).show();
        } else if (imagesAdapter.getItemCount() <= 1) {
            Toast.makeText(getApplicationContext(), "请先添加图片", Toast.LENGTH_SHORT).show();
        } else {
            publishCircle();
        }
    }

    private void submitPic(Bitmap bmp) {

        // The dialog is stored in the field so the response handlers and submitFail can close it.
        progressDialog = DialogFactory.showProgressDailog(this, "处理中，请稍候...");
        final UserInfo user = UserInfo.getInstance();

        Map<String, String> params = new HashMap<String, String>();
        params.put("sessionId", user.sessionId);
        // The bitmap is sent as a string form made by ViewUtils.bitmap2String rather than as a
        // file part.
        params.put("pictureData", ViewUtils.bitmap2String(bmp));

        NormalPostRequest objRequest = new NormalPostRequest("https://api.shop.example/sys/uploadPicture.json",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject obj) {

                        if (PublishCircleActivity.this.progressDialog != null) {
                            PublishCircleActivity.this.progressDialog.cancel();
                            PublishCircleActivity.this.progressDialog.dismiss();
                        }

                        UploadPicResponseModel model = new UploadPicResponseModel(obj);

                        if (model.isRequestSuccess()) {
                            // The picker's result file is deleted only after a successful upload,
                            // and the URL the server returns becomes the adapter entry.
                            mChoosePicUtil.deleteResultImageFile();

                            imagesAdapter.addItem(model.data.url);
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
        // Uploads are forced to go to the network and are not cached.
        objRequest.setForceRefresh(true);
        VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE, false);

    }

    private void publishCircle() {
        // Reuses the shared progressDialog field, replacing any earlier reference.
        progressDialog = DialogFactory.showProgressDailog(this, "正在发布，请稍候...");
        final UserInfo user = UserInfo.getInstance();

        Map<String, String> params = new HashMap<String, String>();
        params.put("sessionId", user.sessionId);
        // The images parameter is the ';'-joined URL string from the adapter, in display order
        // with the newest first.
        params.put("imageUrl", imagesAdapter.getImagesForServer());
        params.put("content", mContent.getText().toString().trim());

        NormalPostRequest objRequest = new NormalPostRequest("https://api.shop.example/group/addTopic.json",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject obj) {

                        if (PublishCircleActivity.this.progressDialog != null) {
                            PublishCircleActivity.this.progressDialog.cancel();
                            PublishCircleActivity.this.progressDialog.dismiss();
                        }

                        BaseResponseModel model = new BaseResponseModel(obj);
                        // Logs the response status before checking success.
                        LogUtils.Log("model-->status=" + model.status.toString());

                        if (model.isRequestSuccess()) {
                            Toast.makeText(PublishCircleActivity.this, "已发布", Toast.LENGTH_SHORT).show();
                            // On success the screen closes; on failure it stays open so the user
                            // can retry.
                            finish();
                        } else {
                            submitFail("发布失败，请稍后再试");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                submitFail("发布失败，请稍后再试");

                LogUtils.Log("error=" + error.getMessage());
            }
        }, params);
        objRequest.setForceRefresh(true);
        VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE, false);
    }

    /**
     * Shared failure path for both requests: closes the progress dialog if one was shown and shows
     * the given message.
     */
    private void submitFail(String reson) {
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog.dismiss();
        }
        Toast.makeText(this, reson, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mChoosePicUtil != null) {
            // Lets the picker release what it holds when this screen is destroyed.
            mChoosePicUtil.onDestroy();
        }
    }
}
