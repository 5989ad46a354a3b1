/*
 * Shows the user's circles in a paged pull-to-refresh list that reuses the favourites layout. Each
 * pull posts the session id, the next page index and the page size, and a cached response is
 * allowed only while the device is offline. Each successful response appends the group list,
 * disables pulling once the adapter holds the server's total, and switches to the empty tip when
 * the adapter is empty. The right button, row long-presses and Back all change edit mode through
 * changeToState, which keeps the button label and the adapter's state together.
 */
package com.dorrotix.mobile.me;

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
import com.dorrotix.mobile.material.widget.LButton;
import com.dorrotix.mobile.material.widget.LImageButton;
import com.dorrotix.mobile.me.adapter.MyCircleListAdapter;
import com.dorrotix.mobile.me.model.FavListResponseModel;
import com.dorrotix.mobile.me.model.MyCircleListResponseModel;
import com.dorrotix.mobile.pulltorefresh.PullToRefreshListView;
import com.dorrotix.mobile.pulltorefresh.library.PullToRefreshBase;
import com.dorrotix.mobile.utils.LogUtils;
import com.dorrotix.mobile.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MyCircleListActivity extends BaseAnimationActivity implements
        View.OnClickListener, MyCircleListAdapter.ItemLongClickCallback {
    private LImageButton leftBtn;
    private TextView titleText;
    private LButton rightBtn;
    private PullToRefreshListView mContentListView;
    private MyCircleListAdapter mContentListAdapter;
    private TextView tips;

    /**
     * Plain launch with no extras; the screen loads its own pages.
     */
    public static void startSelf(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, MyCircleListActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The favourites layout must provide the ids that init and initView look up: tv_title,
        // tips, content, btn_left and btn_right.
        setContentView(R.layout.activity_fav_list);
        init();
        super.onCreate(savedInstanceState);
        // Entering the refreshing state runs the onRefresh listener from initView, which requests
        // the first page.
        mContentListView.setRefreshing();
    }

    private void init() {
        titleText = (TextView) findViewById(R.id.tv_title);
        tips = (TextView) findViewById(R.id.tips);
        titleText.setText(R.string.me_func_my_circles);
        // The empty tip reads "No records yet".
        tips.setText("暂无记录");
    }

    /**
     * Public hook that only shows the tip and leaves the list visible, unlike the empty branch of
     * the response handler, which also hides the list.
     */
    public void setEmptyState() {
        tips.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initView() {
        super.initView();
        leftBtn = (LImageButton) findViewById(R.id.btn_left);
        rightBtn = (LButton) findViewById(R.id.btn_right);
        rightBtn.setText(R.string.edit);
        rightBtn.setOnClickListener(this);
        // The edit button starts hidden, so edit state is reached by long-pressing a row.
        rightBtn.setVisibility(View.INVISIBLE);
        leftBtn.setOnClickListener(this);
        // The adapter starts with a null list and is filled only by addPageItems.
        mContentListAdapter = new MyCircleListAdapter(this, this, null, this);
        mContentListView = (PullToRefreshListView) findViewById(R.id.content);
        mContentListView.setAdapter(mContentListAdapter);
        mContentListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                    @Override
                    public void onRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // The first argument is the inverse of connectivity, so cached data may be
                        // used only while offline. The second argument makes each pull fetch the
                        // page after those already held.
                        requestMyCircleList(
                                !NetworkUtils.isNetworkConnected(MyCircleListActivity.this),
                                mContentListAdapter.getNextPageIndex());
                    }
                });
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
            changeToState(MyCircleListAdapter.NORMAL_STATE);
        } else {
            changeToState(MyCircleListAdapter.EDIT_STATE);
        }
    }

    /**
     * The button reads "complete" in edit state and "edit" otherwise; the adapter holds the mode
     * that isEditState reads.
     */
    private void changeToState(int state) {
        if (state == MyCircleListAdapter.EDIT_STATE) {
            rightBtn.setText(R.string.complete);
        } else {
            rightBtn.setText(R.string.edit);
        }
        mContentListAdapter.changToState(state);
    }

    @Override
    public void onBackPressed() {
        // Back leaves edit state first and closes the screen only from normal state.
        if (mContentListAdapter.isEditState()) {
            changeToState(MyCircleListAdapter.NORMAL_STATE);
        } else {
            super.onBackPressed();
        }
    }

    private void requestMyCircleList(boolean useCache,final int pageIndex) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("sessionId", UserInfo.getInstance().sessionId);
        params.put("pageIndex", String.valueOf(pageIndex));
        params.put("pageSize", String.valueOf(Constants.DEFAULT_PAGE_SIZE));
        NormalPostRequest objRequest = new NormalPostRequest(
                "https://api.shop.example/user/groupList.json", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject obj) {
                // The spinner is stopped before parsing, so it ends even on a failed status.
                mContentListView.onRefreshComplete();
                MyCircleListResponseModel model = new MyCircleListResponseModel(
                        obj);
                LogUtils.Log("model-->status=" + model.status.toString());
                if (model.isRequestSuccess()) {
                    // A missing body or group list returns before the count checks, leaving
                    // pulling enabled.
                    if (model.body == null || model.body.groupList == null)
                        return;
                    if (model.body.groupList.size() > 0)
                        mContentListAdapter
                                .addPageItems(model.body.groupList);
                    // For example, with totalCount 12, a response adding 12 rows brings the count
                    // to 12 and disables pulling. A totalCount of 0 disables pulling even on an
                    // empty first response.
                    if (mContentListAdapter.getCount() >= model.body.totalCount) {
                        mContentListView.setMode(PullToRefreshBase.Mode.DISABLED);
                    }
                    // This only switches to the empty view; nothing in this class switches back.
                    if (mContentListAdapter.getCount() <= 0) {
                        tips.setVisibility(View.VISIBLE);
                        mContentListView.setVisibility(View.INVISIBLE);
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
        // useCache comes from the refresh listener and is true only when no network is connected.
        VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE, useCache);
    }

    /**
     * The item parameter is typed as FavListResponseModel.Goods to match
     * MyCircleListAdapter.ItemLongClickCallback. Only the view is used here, for haptic feedback.
     */
    @Override
    public void onItemLongClickCallback(View v, FavListResponseModel.Goods model) {
        // A long press outside edit state vibrates and enters edit state; during editing it is
        // ignored.
        if (!mContentListAdapter.isEditState()) {
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
            changeToState(MyCircleListAdapter.EDIT_STATE);
        }
    }
}
