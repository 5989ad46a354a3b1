/*
 * Shows the user's orders for one status in a pull-to-refresh list, loaded one page at a time, and
 * lets the list switch into an edit mode. The status and title arrive as intent extras set by
 * startSelf. The status is handed to the adapter and sent with every page request. Each pull or
 * reloadData call posts the session id, status, page index and page size. The response handler
 * appends the page, turns pulling off once the adapter holds totalCount orders, and shows the
 * empty tip when nothing is loaded. A long press enters edit mode; the right button or Back leaves
 * it.
 */
package com.dorrotix.mobile.me;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cy.volley.toolbox.NormalPostRequest;
import com.dorrotix.mobile.Constants;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.UserInfo;
import com.dorrotix.mobile.VolleyManager;
import com.dorrotix.mobile.base.BaseAnimationActivity;
import com.dorrotix.mobile.cart.PayDepositActivity;
import com.dorrotix.mobile.material.widget.LButton;
import com.dorrotix.mobile.material.widget.LImageButton;
import com.dorrotix.mobile.me.adapter.OrderListAdapter;
import com.dorrotix.mobile.me.model.OrderListResponseModel;
import com.dorrotix.mobile.pulltorefresh.PullToRefreshListView;
import com.dorrotix.mobile.pulltorefresh.library.PullToRefreshBase;
import com.dorrotix.mobile.utils.LogUtils;
import com.dorrotix.mobile.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OrderListActivity extends BaseAnimationActivity implements View.OnClickListener,
        OrderListAdapter.ItemLongClickCallback {

    /**
     * -1 when the intent carries no status extra; the value is sent to the server as it is.
     */
    private int mOrderStatus = -1;

    private LImageButton leftBtn;
    private PullToRefreshListView mContentListView;
    private OrderListAdapter mContentListAdapter;
    private TextView tips;
    private TextView titleText;
    private LButton rightBtn;
    private ProgressDialog progressDialog;

    /**
     * Starts the screen only when goToLoginIfNeeded returns false; the "status" and "title" extras
     * set here are read back in onCreate and init.
     */
    public static void startSelf(Context c, int status, String title) {
        if (!LoginActivity.goToLoginIfNeeded(c)) {
            Intent intent = new Intent();
            intent.setClass(c, OrderListActivity.class);
            intent.putExtra("status", status);
            intent.putExtra("title", title);
            c.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_order_list);

        Intent intent = getIntent();
        // initView passes this value to the adapter and requestOrderList sends it, so it has to be
        // read before either of them runs.
        mOrderStatus = intent.getIntExtra("status", -1);

        init();
        super.onCreate(savedInstanceState);

        // Puts the list into the refreshing state for the first load; mContentListView is assigned
        // only in initView, so that must have run by this point.
        mContentListView.setRefreshing();
    }

    private void init() {
        titleText = (TextView) findViewById(R.id.tv_title);
        tips = (TextView) findViewById(R.id.tips);
        titleText.setText(getIntent().getStringExtra("title"));
        tips.setText(R.string.no_orders_records);
    }

    @Override
    protected void initView() {
        super.initView();

        leftBtn = (LImageButton) findViewById(R.id.btn_left);
        rightBtn = (LButton) findViewById(R.id.btn_right);
        rightBtn.setText(R.string.edit);
        rightBtn.setOnClickListener(this);
        rightBtn.setVisibility(View.INVISIBLE);
        leftBtn.setOnClickListener(this);

        mContentListAdapter = new OrderListAdapter(this, this, null, this);
        mContentListAdapter.setReqOrderStatus(mOrderStatus);
        mContentListView = (PullToRefreshListView) findViewById(R.id.content);
        mContentListView.setAdapter(mContentListAdapter);
        mContentListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The cache is used only when there is no network connection, and the adapter
                // supplies the page index.
                requestOrderList(!NetworkUtils.isNetworkConnected(OrderListActivity.this),
                        mContentListAdapter.getNextPageIndex());
            }
        });
    }

    /**
     * Pull-from-start is switched back on because an earlier response may have set the mode to
     * DISABLED once every order was loaded.
     */
    public void reloadData() {
        mContentListAdapter.cleanData();
        mContentListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        requestOrderList(!NetworkUtils.isNetworkConnected(this),
                mContentListAdapter.getNextPageIndex());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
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
            changeToState(OrderListAdapter.NORMAL_STATE);
        } else {
            changeToState(OrderListAdapter.EDIT_STATE);
        }
    }

    /**
     * Keeps the button text and the adapter's state in step, so the button shows the complete
     * label while editing and the edit label otherwise.
     */
    private void changeToState(int state) {
        // change view state
        if (state == OrderListAdapter.EDIT_STATE) {
            rightBtn.setText(R.string.complete);
        } else {
            rightBtn.setText(R.string.edit);
        }

        // change adapter state
        mContentListAdapter.changToState(state);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves edit mode, and only a second press closes the screen.
        if (mContentListAdapter.isEditState()) {
            changeToState(OrderListAdapter.NORMAL_STATE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * useCache goes straight to VolleyManager as its last argument, and the page size is the
     * app-wide default.
     */
    private void requestOrderList(boolean useCache, int pageIndex) {
        Map<String, String> params = new HashMap<>();
        params.put("sessionId", UserInfo.getInstance().sessionId);
        params.put("status", String.valueOf(mOrderStatus));
        params.put("pageIndex", String.valueOf(pageIndex));
        params.put("pageSize", String.valueOf(Constants.DEFAULT_PAGE_SIZE));
        NormalPostRequest objRequest = new NormalPostRequest("https://api.store.example/user/orderList.json",
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject obj) {
                        // The spinner is stopped before parsing, so it ends even when the body
                        // turns out to be missing.
                        mContentListView.onRefreshComplete();
                        OrderListResponseModel model = new OrderListResponseModel(obj);
                        LogUtils.Log("model-->status=" + model.status.toString());
                        if (model.isRequestSuccess() && model.body != null
                                && model.body.orderList != null) {
                            if (model.body.orderList.size() > 0) {
                                mContentListAdapter.addPageItems(model.body.orderList);
                            }
                            // Example: with totalCount 25 and 25 orders now in the adapter,
                            // pulling is disabled, so no request for a page past the end is made.
                            if (mContentListAdapter.getCount() >= model.body.totalCount) {
                                mContentListView.setMode(PullToRefreshBase.Mode.DISABLED);
                            }
                            // Only a successful response that leaves the adapter empty shows the
                            // tip; failed or malformed responses leave the list as it was.
                            if (mContentListAdapter.getCount() <= 0) {
                                tips.setVisibility(View.VISIBLE);
                                mContentListView.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors only end the refresh and are logged; orders already loaded stay
                        // in place.
                        mContentListView.onRefreshComplete();
                        LogUtils.Log("error=" + error.getMessage());
                    }
                }, params);
        VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE, useCache);
    }

    @Override
    public void onItemLongClickCallback(View v, OrderListResponseModel.Order model) {
        if (!mContentListAdapter.isEditState()) {
            // FLAG_IGNORE_VIEW_SETTING makes the vibration happen even if the view has haptic
            // feedback turned off; a long press while already editing does nothing.
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
            changeToState(OrderListAdapter.EDIT_STATE);
        }
    }

    /**
     * Forwards the order's id and prices unchanged to the deposit payment screen.
     */
    public void payOrder(String orderId, String totalPrice, String currentPrice) {
        PayDepositActivity.startSelfByOrderDetail(this, orderId, totalPrice, currentPrice);
    }
}
