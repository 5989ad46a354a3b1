/*
 * Shows the signed-in user's shopping cart as a paged pull-to-refresh list and sends the checked
 * goods to order confirmation. Each refresh posts the session id and a page index taken from
 * CartAdapter, then appends the returned goods to the adapter. Once the loaded count reaches the
 * server total, further pulls are turned off. CartAdapter holds the goods and their checked flags,
 * and calls back into updatePriceAmount, updateGoodsAmount, setCheckAllBtn and showEmptyView to
 * keep the bottom bar and empty tip in step. Edit state lives in the adapter; this activity only
 * switches it and relabels the right button.
 */
package com.dorrotix.mobile.cart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView.LayoutParams;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.cy.volley.toolbox.NormalPostRequest;
import com.dorrotix.mobile.Constants;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.UserInfo;
import com.dorrotix.mobile.VolleyManager;
import com.dorrotix.mobile.base.BaseAnimationActivity;
import com.dorrotix.mobile.cart.CartAdapter.ItemLongClickCallback;
import com.dorrotix.mobile.cart.model.CartListResponseModel;
import com.dorrotix.mobile.cart.model.CartListResponseModel.Goods;
import com.dorrotix.mobile.material.widget.LButton;
import com.dorrotix.mobile.material.widget.LImageButton;
import com.dorrotix.mobile.me.LoginActivity;
import com.dorrotix.mobile.pulltorefresh.PullToRefreshListView;
import com.dorrotix.mobile.pulltorefresh.library.PullToRefreshBase;
import com.dorrotix.mobile.pulltorefresh.library.PullToRefreshBase.Mode;
import com.dorrotix.mobile.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.dorrotix.mobile.utils.LogUtils;
import com.dorrotix.mobile.utils.NetworkUtils;
import com.dorrotix.mobile.utils.StringsUtils;
import com.dorrotix.mobile.utils.ViewUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * @ClassName: CartActivity
 * @Description: 购物车
 */
public class CartActivity extends BaseAnimationActivity implements OnClickListener,
        ItemLongClickCallback {
    private LButton rightBtn;
    private LImageButton leftBtn;
    private TextView titleText;
    private LButton mBuyBtn;
    private TextView mPriceAmount;
    private PullToRefreshListView mContentListView;
    private CartAdapter mContentListAdapter;
    private TextView tips;
    private CheckBox mCheckedAll;

    /**
     * Opens the cart only for a logged-in user; when goToLoginIfNeeded returns true, no cart
     * screen is started.
     */
    public static void startSelf(Context context) {
        if (LoginActivity.goToLoginIfNeeded(context)) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(context, CartActivity.class);
        context.startActivity(intent);
    }

    /**
     * init runs right after setContentView because its findViewById calls need the inflated
     * layout. mContentListView is only assigned in initView, so the setRefreshing call after
     * super.onCreate depends on initView having run by then; the refresh listener set there
     * requests the cart page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_cart);
        init();
        super.onCreate(savedInstanceState);
        mContentListView.setRefreshing();
    }

    private void init() {
        titleText = (TextView) findViewById(R.id.tv_title);
        tips = (TextView) findViewById(R.id.tips);
        titleText.setText(R.string.shopping_cart);
        tips.setText(R.string.cart_is_empty);
    }

    /**
     * Called by the adapter after the last row is deleted; it shows the tip but leaves the list
     * view as it is.
     */
    public void showEmptyView() {
        tips.setVisibility(View.VISIBLE);
    }

    /**
     * Wires the title bar, buy button, list and select-all box. The right button starts invisible,
     * so edit state is normally entered through a long press on a row (onItemLongClickCallback).
     */
    @Override
    protected void initView() {
        super.initView();
        leftBtn = (LImageButton) findViewById(R.id.btn_left);
        rightBtn = (LButton) findViewById(R.id.btn_right);
        rightBtn.setText(R.string.edit);
        rightBtn.setOnClickListener(this);
        rightBtn.setVisibility(View.INVISIBLE);
        leftBtn.setOnClickListener(this);

        mBuyBtn = (LButton) findViewById(R.id.buy);
        mBuyBtn.setOnClickListener(this);

        // The adapter starts with no list and casts its second argument to CartActivity, so it
        // must be this activity.
        mContentListAdapter = new CartAdapter(this, this, null, this);
        mContentListView = (PullToRefreshListView) findViewById(R.id.content);
        mContentListView.setAdapter(mContentListAdapter);
        // Every refresh asks for the adapter's next page; with no network connection the request
        // is told to use the cache.
        mContentListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                requestCartList(!NetworkUtils.isNetworkConnected(CartActivity.this),
                        mContentListAdapter.getNextPageIndex());
            }
        });
        // An empty 8dp footer adds spacing below the last row.
        View fakeView = new View(this);
        fakeView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils
                .dipToPixel(8)));
        mContentListView.getRefreshableView().addFooterView(fakeView);

        mCheckedAll = (CheckBox) findViewById(R.id.check_box);
        // setAllItemChecked does not touch the totals, so updatePriceAmount follows to refresh the
        // price and the buy-button count.
        mCheckedAll.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mContentListAdapter.setAllItemChecked(mCheckedAll.isChecked());
                mContentListAdapter.updatePriceAmount();
            }
        });
        mPriceAmount = (TextView) findViewById(R.id.price);
    }

    /**
     * priceAmount is the sum computed by CartAdapter.updatePriceAmount, formatted here by
     * get2DecimalsWithFen.
     */
    public void updatePriceAmount(long priceAmount) {
        mPriceAmount.setText(StringsUtils.get2DecimalsWithFen(priceAmount));
    }

    /**
     * Appends the count to the label, so 3 goods gives the go_to_check text followed by (3); zero
     * or less shows the bare label.
     */
    public void updateGoodsAmount(int goodsAmount) {
        if (goodsAmount > 0) {
            mBuyBtn.setText(getString(R.string.go_to_check) + "(" + goodsAmount + ")");
        } else {
            mBuyBtn.setText(getString(R.string.go_to_check));
        }
    }

    public void setCheckAllBtn(boolean checkedAll) {
        mCheckedAll.setChecked(checkedAll);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buy:
                goCheck();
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

    /**
     * getCheckedItems returns null for an empty cart and an empty list when nothing is checked;
     * both cases end in the toast.
     */
    private void goCheck() {
        List<Goods> goods = mContentListAdapter.getCheckedItems();
        if (goods != null && goods.size() > 0) {
            OrderConfirmActivity.startSelfByGoodsList(this, goods);
        } else {
            Toast.makeText(this, "请选择要结算的商品", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Any RESULT_OK result from a started activity clears the loaded goods and reloads. The page
     * index is read after cleanData, so it comes from the emptied adapter.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.Log("onActivityResult, resultCode=" + resultCode);
        if (resultCode == Activity.RESULT_OK) {
            mContentListAdapter.cleanData();
            requestCartList(!NetworkUtils.isNetworkConnected(this),
                    mContentListAdapter.getNextPageIndex());
        }
    }

    private void toggleEdit() {
        if (mContentListAdapter.isEditState()) {
            changeToState(CartAdapter.NORMAL_STATE);
        } else {
            changeToState(CartAdapter.EDIT_STATE);
        }
    }

    /**
     * The button label names the action that leaves the new state: complete while editing, edit
     * otherwise.
     */
    private void changeToState(int state) {
        if (state == CartAdapter.EDIT_STATE) {
            rightBtn.setText(R.string.complete);
        } else {
            rightBtn.setText(R.string.edit);
        }
        mContentListAdapter.changToState(state);
    }

    /**
     * Back first leaves edit state, and only closes the screen when already in normal state.
     */
    @Override
    public void onBackPressed() {
        if (mContentListAdapter.isEditState()) {
            changeToState(CartAdapter.NORMAL_STATE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * useCache is passed to VolleyManager as its last argument; both callers set it exactly when
     * there is no network.
     */
    private void requestCartList(boolean useCache, int pageIndex) {
        Map<String, String> params;
        params = new HashMap<String, String>();
        params.put("sessionId", UserInfo.getInstance().sessionId);
        params.put("pageIndex", String.valueOf(pageIndex));
        params.put("pageSize", String.valueOf(Constants.DEFAULT_PAGE_SIZE));

        NormalPostRequest objRequest = new NormalPostRequest(
                "https://api.shop.example/user/shoppingCartList.json",
                new Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject obj) {
                        // The refresh indicator is stopped first, so it ends on success, on a
                        // failed status and on an unusable body alike.
                        mContentListView.onRefreshComplete();
                        CartListResponseModel model = new CartListResponseModel(obj);
                        LogUtils.Log("model-->status=" + model.status.toString());
                        if (model.isRequestSuccess() && model.body != null
                                && model.body.shoppingCartList != null) {
                            // An empty page adds nothing, but the count and empty checks below
                            // still run.
                            if (model.body.shoppingCartList.size() > 0) {
                                mContentListAdapter.addPageItems(model.body.shoppingCartList);
                                setCheckAllBtn(mContentListAdapter.isCheckedAll());
                            }
                            // Once the adapter holds at least totalCount rows, further pulls are
                            // turned off. For example, 20 rows loaded against a total of 20
                            // disables the list, while 10 of 25 keeps it.
                            if (mContentListAdapter.getCount() >= model.body.totalCount) {
                                mContentListView.setMode(Mode.DISABLED);
                            }
                            // With no rows at all, the tip replaces the list, and
                            // updatePriceAmount resets the price to 0 and the buy label to its
                            // bare text.
                            if (mContentListAdapter.getCount() <= 0) {
                                tips.setVisibility(View.VISIBLE);
                                mContentListView.setVisibility(View.INVISIBLE);
                                mContentListAdapter.updatePriceAmount();
                            }
                        }
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors only stop the indicator and log; the list keeps whatever was
                        // loaded.
                        mContentListView.onRefreshComplete();
                        LogUtils.Log("error=" + error.getMessage());
                    }

                }, params);
        VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE, useCache);

    }

    @Override
    public void onItemLongClickCallback(View v, Goods model) {
        if (!mContentListAdapter.isEditState()) {
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
            changeToState(CartAdapter.EDIT_STATE);
        }
    }
}
