/*
 * Shows the signed-in user's favorites as a paged pull-to-refresh list and lets the user switch
 * the list between a normal state and an edit state. Each refresh, including the first one started
 * in onCreate, asks the adapter for the next page index and appends the stores that come back.
 * Once the adapter holds at least the server's totalCount items, pulling is turned off. An empty
 * result shows the tips text in place of the list. The adapter owns the edit state; the edit
 * button, the back key and item long-press all go through changeToState, which keeps the right
 * button's label in step with it.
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
import com.dorrotix.mobile.me.adapter.FavListAdapter;
import com.dorrotix.mobile.me.model.FavListResponseModel;
import com.dorrotix.mobile.pulltorefresh.PullToRefreshListView;
import com.dorrotix.mobile.pulltorefresh.library.PullToRefreshBase;
import com.dorrotix.mobile.utils.LogUtils;
import com.dorrotix.mobile.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FavListActivity extends BaseAnimationActivity implements View.OnClickListener,
        FavListAdapter.ItemLongClickCallback {
    private TextView titleText;

    private LImageButton leftBtn;
    private LButton rightBtn;

    private FavListAdapter mContentListAdapter;
    private PullToRefreshListView mContentListView;

    private TextView tips;

    /**
     * Launches this screen with no extras; the request needs only the session id held by UserInfo.
     */
    public static void startSelf(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, FavListActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // init looks up tv_title and tips, so this layout must be set before it runs.
        setContentView(R.layout.activity_fav_list);

        init();
        super.onCreate(savedInstanceState);

        // mContentListView is assigned in initView, so initView must have run by this line. The
        // refresh listener set there is the only caller of requestFavList.
        mContentListView.setRefreshing();
    }

    private void init() {
        titleText = (TextView) findViewById(R.id.tv_title);
        tips = (TextView) findViewById(R.id.tips);

        titleText.setText(R.string.me_func_favorite);
        tips.setText(R.string.no_favorite_records);
    }

    /**
     * Only reveals the tips text; unlike the empty branch in requestFavList, it leaves the list
     * visible.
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
        // The edit button starts hidden; the edit state can still be entered by long-pressing an
        // item, see onItemLongClickCallback.
        rightBtn.setVisibility(View.INVISIBLE);

        rightBtn.setOnClickListener(this);
        leftBtn.setOnClickListener(this);

        mContentListAdapter = new FavListAdapter(this, this, null, this);
        mContentListView = (PullToRefreshListView) findViewById(R.id.content);
        mContentListView.setAdapter(mContentListAdapter);

        mContentListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // fall back to cached data when offline
                boolean useCache = true;
                if (NetworkUtils.isNetworkConnected(FavListActivity.this)) {
                    useCache = false;
                }

                // The page index comes from the adapter, and the response appends with
                // addPageItems, so each pull loads the next page rather than reloading from the
                // start.
                requestFavList(useCache, mContentListAdapter.getNextPageIndex());
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left: {
                finish();
                break;
            }
            case R.id.btn_right: {
                toggleEdit();

                break;
            }
            default:
                break;
        }
    }

    /**
     * Chooses the opposite of the adapter's current state; this is what the edit button triggers.
     */
    private void toggleEdit() {
        if (mContentListAdapter.isEditState()) {
            changeToState(FavListAdapter.NORMAL_STATE);
        } else {
            changeToState(FavListAdapter.EDIT_STATE);
        }
    }

    /**
     * Every state change passes through here, so the button reads complete in edit state and edit
     * otherwise, matching what the adapter is told.
     */
    private void changeToState(int state) {
        if (state == FavListAdapter.EDIT_STATE) {
            rightBtn.setText(R.string.complete);
        } else {
            rightBtn.setText(R.string.edit);
        }

        mContentListAdapter.changToState(state);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves the edit state; only a back press in the normal state closes the
        // screen.
        if (mContentListAdapter.isEditState()) {
            changeToState(FavListAdapter.NORMAL_STATE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Posts sessionId, pageIndex and pageSize to the store list endpoint; useCache is handed on to
     * VolleyManager together with NO_SHOULD_CACHE.
     */
    private void requestFavList(boolean useCache, int pageIndex) {
        Map<String, String> params = new HashMap<>();
        params.put("sessionId", UserInfo.getInstance().sessionId);
        params.put("pageIndex", String.valueOf(pageIndex));
        params.put("pageSize", String.valueOf(Constants.DEFAULT_PAGE_SIZE));

        NormalPostRequest objRequest = new NormalPostRequest(
                "https://api.shop.example/user/storeList.json", new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject obj) {
                // Stops the refresh indicator before any parsing, so it stops whatever the
                // response holds.
                mContentListView.onRefreshComplete();
                FavListResponseModel model = new FavListResponseModel(obj);
                LogUtils.Log("model-->status=" + model.status.toString());

                // A failed status, or a missing body or store list, leaves the list and the pull
                // mode unchanged.
                if (model.isRequestSuccess()) {
                    if (model.body != null && model.body.storeList != null) {
                        if (model.body.storeList.size() > 0) {
                            mContentListAdapter.addPageItems(model.body.storeList);
                        }

                        // Example: with totalCount 25, once the adapter reaches 25 items the check
                        // 25 >= 25 holds, so pulling is disabled and no more pages are requested.
                        // A totalCount of 0 with nothing loaded also disables it.
                        if (mContentListAdapter.getCount() >= model.body.totalCount) {
                            mContentListView.setMode(PullToRefreshBase.Mode.DISABLED);
                        }

                        // With no items at all, the tips text replaces the list. This runs after
                        // the totalCount check, so both can happen on the same response.
                        if (mContentListAdapter.getCount() <= 0) {
                            tips.setVisibility(View.VISIBLE);
                            mContentListView.setVisibility(View.INVISIBLE);
                        }
                    }
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the indicator stops and the error is only logged; the list and pull
                // mode stay as they were, so the user can pull again.
                mContentListView.onRefreshComplete();
                LogUtils.Log("error=" + error.getMessage());
            }
        }, params);
        VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE,
                useCache);
    }

    /**
     * view item long click callback
     */
    @Override
    public void onItemLongClickCallback(View v, FavListResponseModel.Goods model) {
        // A long-press only enters the edit state; while already editing, further long-presses do
        // nothing.
        if (!mContentListAdapter.isEditState()) {
            // FLAG_IGNORE_VIEW_SETTING makes the vibration happen even if the item view has haptic
            // feedback turned off.
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);

            changeToState(FavListAdapter.EDIT_STATE);
        }
    }
}
