/*
 * Lists the user's saved addresses and returns the chosen one to the calling activity as the
 * "address" extra with RESULT_OK. A load clears the adapter and posts two list requests, one for
 * status "1" and one for status "0", and both append to the same adapter. Each response then
 * decides again whether the empty tip or the list is shown. Loads run on pull-to-refresh and again
 * when a child screen, such as the add-address screen opened by the create view, finishes with
 * result code 200. Edit mode is changed from the right button, row long-presses and Back, all
 * through changeToState.
 */
package com.dorrotix.mobile.me;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cy.volley.toolbox.NormalPostRequest;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.UserInfo;
import com.dorrotix.mobile.VolleyManager;
import com.dorrotix.mobile.base.BaseAnimationActivity;
import com.dorrotix.mobile.base.BaseResponseModel;
import com.dorrotix.mobile.material.widget.LButton;
import com.dorrotix.mobile.material.widget.LImageButton;
import com.dorrotix.mobile.me.adapter.MyAddrListAdapter;
import com.dorrotix.mobile.me.model.MyAddrListResponseModel;
import com.dorrotix.mobile.pulltorefresh.PullToRefreshListView;
import com.dorrotix.mobile.pulltorefresh.library.PullToRefreshBase;
import com.dorrotix.mobile.utils.LogUtils;
import com.dorrotix.mobile.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MyAddrListActivity extends BaseAnimationActivity implements
        View.OnClickListener, MyAddrListAdapter.ItemLongClickCallback {
    private LImageButton leftBtn;
    private TextView titleText;
    private LButton rightBtn;
    private PullToRefreshListView mContentListView;
    private MyAddrListAdapter mContentListAdapter;
    private TextView tips;
    private ProgressDialog progressDialog;

    /**
     * The screen is started for a result, so the caller gets the selected address back in
     * onActivityResult under requestCode.
     */
    public static void startSelfForResult(Activity context, int requestCode) {
        Intent intent = new Intent();
        intent.setClass(context, MyAddrListActivity.class);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fields are set up before super.onCreate; mContentListView comes from initView, which
        // must have run before the setRefreshing call below.
        setContentView(R.layout.activity_my_addr_list);
        init();
        super.onCreate(savedInstanceState);
        // Entering the refreshing state runs the onRefresh listener, which clears the adapter and
        // issues the first load.
        mContentListView.setRefreshing();
    }

    private void init() {
        titleText = (TextView) findViewById(R.id.tv_title);
        tips = (TextView) findViewById(R.id.tips);
        titleText.setText(R.string.my_address);
        tips.setText(R.string.no_address_records);
    }

    @Override
    protected void initView() {
        super.initView();
        leftBtn = (LImageButton) findViewById(R.id.btn_left);
        rightBtn = (LButton) findViewById(R.id.btn_right);
        rightBtn.setText(R.string.edit);
        rightBtn.setOnClickListener(this);
        // The edit button is hidden, so edit state is entered only by long-pressing a row.
        rightBtn.setVisibility(View.INVISIBLE);
        leftBtn.setOnClickListener(this);
        // The adapter starts with a null list; rows come only from addPageItems in
        // requestAddressList's handler.
        mContentListAdapter = new MyAddrListAdapter(this, this, null, this);
        mContentListView = (PullToRefreshListView) findViewById(R.id.content);
        mContentListView.setAdapter(mContentListAdapter);
        mContentListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                    @Override
                    public void onRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // The cache flag is the inverse of connectivity, so a cached response is
                        // allowed only while the device is offline. Both requests append, so the
                        // rows already shown are cleared first.
                        mContentListAdapter.cleanData();
                        requestMyAddressList(!NetworkUtils
                                .isNetworkConnected(MyAddrListActivity.this));
                    }
                });
        // The create-address view opens AddAddressActivity, and its return is handled in
        // onActivityResult.
        this.findViewById(R.id.create_address).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.create_address:
                AddAddressActivity.startSelfForResult(this);
                break;
            case R.id.btn_left:
                finish();
                break;
            case R.id.btn_right:
                toggleEdit();
                break;
            default:
                break;
        }
    }

    private void toggleEdit() {
        if (mContentListAdapter.isEditState()) {
            changeToState(MyAddrListAdapter.NORMAL_STATE);
        } else {
            changeToState(MyAddrListAdapter.EDIT_STATE);
        }
    }

    private void changeToState(int state) {
        if (state == MyAddrListAdapter.EDIT_STATE) {
            rightBtn.setText(R.string.complete);
        } else {
            rightBtn.setText(R.string.edit);
        }
        mContentListAdapter.changToState(state);
    }

    @Override
    public void onBackPressed() {
        if (mContentListAdapter.isEditState()) {
            changeToState(MyAddrListAdapter.NORMAL_STATE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Public entry for choosing an address; it returns the address at once, without the
     * default-address request.
     */
    public void selectAddr(MyAddrListResponseModel.Address addr) {
        setSelectResult(addr);
    }

    /**
     * Closes any open progress dialog, puts the address under the "address" key with RESULT_OK and
     * finishes. The caller that used startSelfForResult receives it in its onActivityResult.
     */
    private void setSelectResult(MyAddrListResponseModel.Address addr) {
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog.dismiss();
        }
        Intent intent = new Intent();
        intent.putExtra("address", addr);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Posts the address id as the user's default, then returns the address whatever the outcome.
     * Both the success handler and the error handler call setSelectResult, so a failed request
     * still closes the screen with the selection.
     */
    private void setDefaultAddr(final MyAddrListResponseModel.Address addr) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("sessionId", UserInfo.getInstance().sessionId);
        params.put("addressId", String.valueOf(addr.addressId));
        NormalPostRequest objRequest = new NormalPostRequest(
                "https://api.shop.example/user/defaultUserAddress.json", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject obj) {
                BaseResponseModel<Object> model = new BaseResponseModel<Object>(
                        obj);
                LogUtils.Log("model-->status=" + model.status.toString());
                if (model.isRequestSuccess()) {
                }
                setSelectResult(addr);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtils.Log("error=" + error.getMessage());
                setSelectResult(addr);
            }
        }, params);
        objRequest.setForceRefresh(true);
        VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This compares against AddAddressActivity's 200, not Activity.RESULT_OK, and ignores
        // requestCode. Any child result with code 200 reloads the list.
        if (resultCode == AddAddressActivity.RESULT_OK) {
            // This is the same reload as a pull: clear the adapter, then request both statuses,
            // with cached data allowed only while offline.
            mContentListAdapter.cleanData();
            requestMyAddressList(!NetworkUtils
                    .isNetworkConnected(MyAddrListActivity.this));
        }
    }

    // Loads the addresses with status "1" and "0" into the same adapter
    private void requestMyAddressList(boolean useCache) {
        // The two requests run independently and may answer in either order, so the status "1"
        // rows are not sure to come first.
        requestAddressList(useCache, "1");
        requestAddressList(useCache, "0");
    }

    private void requestAddressList(boolean useCache, String status) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("sessionId", UserInfo.getInstance().sessionId);
        params.put("status", status);
        NormalPostRequest objRequest = new NormalPostRequest(
                "https://api.shop.example/user/getUserAddressList.json", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject obj) {
                // Each of the two responses stops the refresh spinner, so it ends on whichever one
                // answers first.
                mContentListView.onRefreshComplete();
                MyAddrListResponseModel model = new MyAddrListResponseModel(
                        obj);
                LogUtils.Log("model-->status=" + model.status.toString());
                if (model.isRequestSuccess()) {
                    // A missing body returns early, leaving the tip and list visibility as the
                    // other response set them.
                    if (model.body == null || model.body.addressList == null)
                        return;
                    if (model.body.addressList.size() > 0)
                        mContentListAdapter
                                .addPageItems(model.body.addressList);
                    // Unlike the message list, this check also restores the list. For example, if
                    // status "0" answers first with no rows, the tip shows; when status "1" then
                    // adds one address, the tip is hidden and the list is shown again.
                    if (mContentListAdapter.getCount() <= 0) {
                        tips.setVisibility(View.VISIBLE);
                        mContentListView.setVisibility(View.INVISIBLE);
                    } else {
                        tips.setVisibility(View.GONE);
                        mContentListView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mContentListView.onRefreshComplete();
                LogUtils.Log("error=" + error.getMessage());
            }
        }, params);
        // useCache is the inverse of connectivity as computed by the caller, so cached data can be
        // served only while the device is offline.
        VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE, useCache);
    }

    @Override
    public void onItemLongClickCallback(View v,MyAddrListResponseModel.Address model) {
        // A long press outside edit state vibrates and enters edit state; during editing it does
        // nothing.
        if (!mContentListAdapter.isEditState()) {
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
            changeToState(MyAddrListAdapter.EDIT_STATE);
        }
    }
}
