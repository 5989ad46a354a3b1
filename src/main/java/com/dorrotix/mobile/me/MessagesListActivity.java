/*
 * Shows the signed-in user's messages in a paged pull-to-refresh list. Each pull posts the session
 * id, the adapter's next page index and the page size. Each successful response appends its rows
 * to the adapter, turns pulling off once the adapter holds the server's total, and switches to the
 * empty tip when the adapter holds nothing. The right button, long-presses on rows and Back all go
 * through changeToState, which keeps the button label in step with the adapter's edit or normal
 * state.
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
import com.dorrotix.mobile.me.adapter.MessagesListAdapter;
import com.dorrotix.mobile.me.model.MessagesListResponseModel;
import com.dorrotix.mobile.pulltorefresh.PullToRefreshListView;
import com.dorrotix.mobile.pulltorefresh.library.PullToRefreshBase;
import com.dorrotix.mobile.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MessagesListActivity extends BaseAnimationActivity implements
        View.OnClickListener, MessagesListAdapter.ItemLongClickCallback {
    private LImageButton leftBtn;
    private TextView titleText;
    private LButton rightBtn;
    private PullToRefreshListView mContentListView;
    private MessagesListAdapter mContentListAdapter;
    private TextView tips;

    /**
     * Plain launch with no extras, so the screen loads its data itself into an empty adapter.
     */
    public static void startSelf(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, MessagesListActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set and the title and tip are filled before super.onCreate.
        // mContentListView is assigned only in initView, so the setRefreshing call after
        // super.onCreate relies on initView having run by then.
        setContentView(R.layout.activity_message_list);
        init();
        super.onCreate(savedInstanceState);
        // The first load goes through the onRefresh listener set in initView, which runs when the
        // list enters its refreshing state, rather than through a direct request here.
        mContentListView.setRefreshing();
    }

    private void init() {
        titleText = (TextView) findViewById(R.id.tv_title);
        tips = (TextView) findViewById(R.id.tips);
        // The title reads "My messages" and the empty tip reads "No messages yet".
        titleText.setText("我的消息");
        tips.setText("暂无消息");
    }

    @Override
    protected void initView() {
        super.initView();
        leftBtn = (LImageButton) findViewById(R.id.btn_left);
        rightBtn = (LButton) findViewById(R.id.btn_right);
        rightBtn.setText(R.string.edit);
        rightBtn.setOnClickListener(this);
        // The edit button starts hidden and nothing here shows it, so edit state is reached by
        // long-pressing a row through onItemLongClickCallback.
        rightBtn.setVisibility(View.INVISIBLE);
        leftBtn.setOnClickListener(this);
        // The adapter starts with a null list, and rows arrive only through addPageItems in the
        // response handler.
        mContentListAdapter = new MessagesListAdapter(this, this, null, this);
        mContentListView = (PullToRefreshListView) findViewById(R.id.content);
        mContentListView.setAdapter(mContentListAdapter);
        mContentListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                    @Override
                    public void onRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // Every pull asks for the next page rather than reloading, so rows
                        // accumulate across pulls until pulling is disabled.
                        requestMessageList(mContentListAdapter
                                .getNextPageIndex());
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
            changeToState(MessagesListAdapter.NORMAL_STATE);
        } else {
            changeToState(MessagesListAdapter.EDIT_STATE);
        }
    }

    /**
     * The button reads "complete" while editing and "edit" otherwise. The state is then handed to
     * the adapter, which holds the mode that isEditState reads.
     */
    private void changeToState(int state) {
        if (state == MessagesListAdapter.EDIT_STATE) {
            rightBtn.setText(R.string.complete);
        } else {
            rightBtn.setText(R.string.edit);
        }
        mContentListAdapter.changToState(state);
    }

    @Override
    public void onBackPressed() {
        // Back first drops edit state and closes the screen only when the list is already in
        // normal state.
        if (mContentListAdapter.isEditState()) {
            changeToState(MessagesListAdapter.NORMAL_STATE);
        } else {
            super.onBackPressed();
        }
    }

    private void requestMessageList(int pageIndex) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("sessionId", UserInfo.getInstance().sessionId);
        params.put("pageIndex", String.valueOf(pageIndex));
        params.put("pageSize", String.valueOf(Constants.DEFAULT_PAGE_SIZE));
        NormalPostRequest objRequest = new NormalPostRequest(
                "https://api.shop.example/user/messageList.json", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject obj) {
                // The spinner is stopped before parsing, so it ends even on a failed status or a
                // missing body.
                mContentListView.onRefreshComplete();
                MessagesListResponseModel model = new MessagesListResponseModel(
                        obj);
                LogUtils.Log("model-->status=" + model.status.toString());
                if (model.isRequestSuccess()) {
                    // A missing body or list returns before the count checks, leaving pulling
                    // enabled and the empty tip unchanged.
                    if (model.body == null || model.body.orderList == null)
                        return;
                    if (model.body.orderList.size() > 0)
                        mContentListAdapter
                                .addPageItems(model.body.orderList);
                    // For example, with totalCount 25 and pages adding 20 then 5 rows, the count
                    // reaches 25 on the second response and pull-to-refresh is switched off for
                    // this screen.
                    if (mContentListAdapter.getCount() >= model.body.totalCount) {
                        mContentListView.setMode(PullToRefreshBase.Mode.DISABLED);
                    }
                    // This only switches to the empty tip; nothing in this class hides the tip or
                    // shows the list again.
                    if (mContentListAdapter.getCount() <= 0) {
                        tips.setVisibility(View.VISIBLE);
                        mContentListView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures only stop the spinner and log, so the rows already shown stay and the
                // user can pull again.
                mContentListView.onRefreshComplete();
                LogUtils.Log("error=" + error.getMessage());
            }
        }, params);
        // The last argument is false here, where the other list screens pass their offline cache
        // flag.
        VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE, false);
    }

    @Override
    public void onItemLongClickCallback(View v, MessagesListResponseModel.Message model) {
        // A long press while already editing does nothing; otherwise it vibrates and enters edit
        // state.
        if (!mContentListAdapter.isEditState()) {
            // LONG_PRESS feedback with FLAG_IGNORE_VIEW_SETTING, so the vibration plays even if
            // the view has haptics turned off.
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
            changeToState(MessagesListAdapter.EDIT_STATE);
        }
    }
}
