/*
 * Builds the home tab as a pull-to-refresh list. A top-recommended area is set up on the list,
 * followed by header views for a flash-sale strip, a separator and a "picks" title, with paged
 * picks items as the rows. A full refresh sends three requests and counts their completions in
 * refreshCount; at zero the list stops refreshing and either the list or the error layout is
 * shown. Pulling up loads one more picks page. A background thread rewrites the flash-sale
 * countdown labels once a second, doing work only while the fragment is resumed.
 */
package com.dorrotix.mobile.homepage;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cy.volley.toolbox.ImageLoader;
import com.cy.volley.toolbox.NormalPostRequest;
import com.dorrotix.mobile.Constants;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.VolleyManager;
import com.dorrotix.mobile.base.BaseFragment;
import com.dorrotix.mobile.cart.CartManager;
import com.dorrotix.mobile.cart.OrderConfirmActivity;
import com.dorrotix.mobile.goods.details.GoodsDetailsActivity;
import com.dorrotix.mobile.homepage.adapter.PicksListAdapter;
import com.dorrotix.mobile.homepage.model.FlashSaleListResponseModel;
import com.dorrotix.mobile.live.model.LiveListResponseModel;
import com.dorrotix.mobile.pulltorefresh.PullToRefreshListView;
import com.dorrotix.mobile.pulltorefresh.library.PullToRefreshBase;
import com.dorrotix.mobile.utils.DateTimeUtils;
import com.dorrotix.mobile.utils.LogUtils;
import com.dorrotix.mobile.utils.NetworkUtils;
import com.dorrotix.mobile.utils.StringsUtils;
import com.dorrotix.mobile.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HomePageTabFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Completions a full refresh waits for: top recommended, flash sale and picks page.
     */
    private static final int REFRESH_COUNT = 3;

    private PullToRefreshListView mContentList;
    private TextView footView;
    private PicksListAdapter mPicksListAdapter;
    private TopRecommended mTopRecommended;
    private RelativeLayout mDetailLoadingProgress;
    private RelativeLayout mErrorLayout;
    /**
     * 10 dp in pixels, used as header text padding and as the separator's height.
     */
    private int padding = ViewUtils.dipToPixel(10);
    private View picksHeader;
    private View flashSaleHeader;
    private LinearLayout mFlashSaleLayout;
    private LinearLayout.LayoutParams mFlashSalePicParams;
    /**
     * Countdown labels of the current flash-sale cells, each tagged with its expiry. Rebuilt with
     * the strip and read once a second by the heartbeat.
     */
    private List<TextView> timeRemainViews = new ArrayList<TextView>();
    /**
     * Answers still awaited in the current round: 3 for a full refresh, 1 for load-more,
     * decremented by checkRefreshCompleted.
     */
    private int refreshCount;
    /**
     * Reset only at the start of a full refresh, so load-more rounds leave it as the last full
     * refresh set it.
     */
    private boolean hasError;
    private Thread mHeartbeatThread;
    /**
     * Gates the heartbeat's work. It is true between onResume and onPause, while the thread itself
     * keeps looping until interrupted.
     */
    private boolean mHeartbeatRunning = false;

    public static HomePageTabFragment newInstance() {
        HomePageTabFragment f = new HomePageTabFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_picks_courses, null);
        initCommonHeader(getActivity(), view, R.string.home_title);
        initListView(view);
        mTopRecommended = new TopRecommended();
        mTopRecommended.initView(getActivity(), mContentList);
        
        // List headers appear in the order addHeaderView is called, so this sequence fixes the
        // layout: flash-sale title, strip, separator, picks title.
        flashSaleHeader = addListHeader("抢购区");
        initFlashSaleView(view);
        addSplitHeader();
        picksHeader = addListHeader("大家都在看");
        
        // isInit true shows the loading overlay and allows a failed round to end on the error
        // layout.
        refreshDataIfNeeded(true);
        return view;
    }

    private void startLoad() {
        // Each of the three load states shows exactly one of: progress overlay, list, error
        // layout.
        mDetailLoadingProgress.setVisibility(View.VISIBLE);
        mContentList.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.GONE);
    }

    private void loadSuccess() {
        mDetailLoadingProgress.setVisibility(View.GONE);
        mContentList.setVisibility(View.VISIBLE);
        mErrorLayout.setVisibility(View.GONE);
    }

    private void loadFail() {
        mDetailLoadingProgress.setVisibility(View.GONE);
        mContentList.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.VISIBLE);
    }
    
    /**
     * Returns the title view so its visibility can be switched when its section comes back empty
     * or fails on an initial load.
     */
    private View addListHeader(String header) {
        TextView tv = new TextView(activity);
        tv.setText(header);
        tv.setTextColor(activity.getResources().getColor(R.color.B1));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tv.setPadding(padding, padding, padding, padding);
        mContentList.getRefreshableView().addHeaderView(tv);
        return tv;
    }
    
    private void addSplitHeader() {
        View v = new View(activity);
        v.setBackgroundColor(activity.getResources().getColor(R.color.gray_background));
        v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, padding));
        mContentList.getRefreshableView().addHeaderView(v);
    }
    
    private void initFlashSaleView(View view) {
        // Square cells sized so two and a half fit across after 30 dp of margins. For example, if
        // 30 dp is 90 px on a 1080 px screen, (1080 - 90) / 2.5 = 396 px.
        int cellWidth = (int) ((ViewUtils.getScreenWidth(activity) - ViewUtils.dipToPixel(30))/2.5f);
        mFlashSalePicParams = new LinearLayout.LayoutParams(cellWidth, cellWidth);
        // The whole scroll view becomes one list header; cells go into its inner flash_sale_list
        // layout.
        FlashSaleHorizontalScrollView flashSaleScrollView = (FlashSaleHorizontalScrollView) LayoutInflater.from(activity).inflate(R.layout.flash_sale_list_container, null);
        mFlashSaleLayout = (LinearLayout) flashSaleScrollView.findViewById(R.id.flash_sale_list);
        mContentList.getRefreshableView().addHeaderView(flashSaleScrollView);
    }

    /**
     * Rebuilds the strip from scratch for each non-empty answer, dropping old cells and their
     * labels. Each label's tag holds expiredAt, which updateFlashSaleTimeRemain casts back to
     * Long.
     */
    private void initFlashSaleData(List<FlashSaleListResponseModel.Goods> list) {
        mFlashSaleLayout.removeAllViews();
        timeRemainViews.clear();
        for (final FlashSaleListResponseModel.Goods goods : list) {
            View v = LayoutInflater.from(activity).inflate(R.layout.flash_sale_child_list_item, null);
            ImageView imagePic = (ImageView) v.findViewById(R.id.cover);
            imagePic.setLayoutParams(mFlashSalePicParams);
            if (!TextUtils.isEmpty(goods.goodsIcon)) {
                VolleyManager.getInstance().getImageLoader()
                    .get(goods.goodsIcon, ImageLoader.getImageListener(imagePic,
                            R.drawable.default_load_image, R.drawable.default_load_err_image));
            }
            ((TextView) v.findViewById(R.id.price)).setText(StringsUtils.get2DecimalsWithFen(goods.goodsPrice));
            ((TextView) v.findViewById(R.id.desc)).setText(goods.goodsName);
            TextView remainView = (TextView) v.findViewById(R.id.time);
            remainView.setText(DateTimeUtils.getRemainTimeString(goods.expiredAt));
            remainView.setTag(goods.expiredAt);
            timeRemainViews.add(remainView);
            v.setOnClickListener(new View.OnClickListener() {               
                @Override
                public void onClick(View v) {
                    GoodsDetailsActivity.startSelfById(activity, goods.goodsId);
                }
            });
            v.findViewById(R.id.buy).setOnClickListener(new View.OnClickListener() {               
                @Override
                public void onClick(View v) {
                    // Common goods go straight into the cart with quantity 1. Any other type opens
                    // order confirmation with this goods object.
                    if (goods.goodsType == Constants.GOODS_TYPE_COMMON) {
                        CartManager.getInstance(activity).addCart(goods.goodsId, 1);
                    } else {
                        OrderConfirmActivity.startSelfByGoods(activity, goods);
                    }
                }
            });
            mFlashSaleLayout.addView(v);
        }
    }
    
    /**
     * Runs on the heartbeat thread, so label changes are posted to the strip's view to run on the
     * UI thread, where Android requires view changes.
     */
    private void updateFlashSaleTimeRemain() {
        if (timeRemainViews != null && mFlashSaleLayout != null) {
            mFlashSaleLayout.post(new Runnable() {
                @Override
                public void run() {
                    for (TextView v : timeRemainViews) {
                        v.setText(DateTimeUtils.getRemainTimeString((Long)v.getTag()));
                    }
                }
            });
        }
    }
    
    private void initListView(View view) {
        mDetailLoadingProgress = (RelativeLayout) view.findViewById(R.id.detail_loading_layout);
        mErrorLayout = (RelativeLayout) view.findViewById(R.id.error_layout);
        // Tapping the error layout retries a full initial load through onClick.
        mErrorLayout.setOnClickListener(this);

        mContentList = (PullToRefreshListView) view.findViewById(R.id.content);
        footView = new TextView(getActivity());
        footView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, (int) getActivity()
                .getResources().getDimension(R.dimen.tab_main_page_indicator_height)));
        footView.setGravity(Gravity.CENTER);
        footView.setText("没有更多了");
        footView.setTextColor(getResources().getColor(R.color.list_divider_color));
        mPicksListAdapter = new PicksListAdapter(getActivity(), getActivity(),
                null);
        mContentList.setAdapter(mPicksListAdapter);
        // This listener only stamps the last-refresh label; loading itself starts from the
        // pull-event listener below.
        mContentList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = "上次刷新：" + DateTimeUtils.getDateString(
                        System.currentTimeMillis(), "yyyy-MM-dd HH:mm");
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
            }
        });
        mContentList.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {

            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView,
                    PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
                LogUtils.Log("state=" + state.name() + ",direction=" + direction.name());
                // Loading starts when the view enters REFRESHING. A pull from the top reruns the
                // whole refresh without the overlay; a pull from the bottom fetches the next picks
                // page.
                if (state == PullToRefreshBase.State.REFRESHING) {
                    if (direction == PullToRefreshBase.Mode.PULL_FROM_START) {
                        refreshDataIfNeeded(false);
                    } else {
                        loadMore();
                    }
                }
            }
        });
    }
    
    private void loadMore() {
        // Only the picks request is sent, so the round ends after one answer. Since isInit is
        // false, a failure here never shows the error layout.
        refreshCount = 1;
        refreshPicksList(!NetworkUtils.isNetworkConnected(activity), mPicksListAdapter.getNextPageIndex(), false);
    }

    private void refreshDataIfNeeded(final boolean isInit) {
        if (isInit) {
            startLoad();
        }
        hasError = false;
        refreshCount = REFRESH_COUNT;
        // Re-enables pulling from the end, which refreshPicksList turns off once every item is
        // loaded.
        mContentList.setMode(PullToRefreshBase.Mode.BOTH);
        // Cleared before getNextPageIndex is read below, so the page index is taken from an
        // emptied adapter.
        mPicksListAdapter.cleanData();
        // Without a network connection, each request of the round is asked to use a cached answer.
        boolean useCache = !NetworkUtils.isNetworkConnected(activity);
        
        mTopRecommended.refreshRecommendData(1, useCache, new TopRecommended.OnRefreshCallback() {
            
            @Override
            public void onRefreshCompleted(boolean isSuccess) {
                checkRefreshCompleted(isInit, isSuccess);
            }
        });
        refreshFlashSale(useCache, isInit);
        refreshPicksList(useCache, mPicksListAdapter.getNextPageIndex(), isInit);
    }
    
    public void refreshFlashSale(boolean loadCache, final boolean isInit) {
        Map<String, String> map = new HashMap<String, String>();
        // Always the first page of up to 20 hot goods; the strip has no paging.
        map.put("pageIndex", "0");
        map.put("pageSize", "20");
        NormalPostRequest objRequest = new NormalPostRequest("http://api.shop.example/goods/queryGoodsHotListByPage.json",
                new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject object) {
                                FlashSaleListResponseModel model = new FlashSaleListResponseModel(object);
                                LogUtils.Log("model-->status=" + model.status.toString());
                                if (model.isRequestSuccess() && model.body != null
                                        && model.body.hotList != null) {
                                    // An empty list keeps the current strip, and only an initial
                                    // load hides its title. Either way the answer counts as a
                                    // success for the round.
                                    if (model.body.hotList.size() > 0) {
                                        initFlashSaleData(model.body.hotList);
                                        flashSaleHeader.setVisibility(View.VISIBLE);
                                    } else if (isInit) {
                                        // just do init, not load more
                                        flashSaleHeader.setVisibility(View.GONE);
                                    }
                                    checkRefreshCompleted(isInit, true);
                                } else {
                                    checkRefreshCompleted(isInit, false);
                                }
                            }

                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                LogUtils.Log("error=" + error.getMessage());
                                // The count is decremented on failure too, so a failed request
                                // still lets the round finish.
                                checkRefreshCompleted(isInit, false);
                                if (isInit) {
                                    // just do init, not load more
                                    flashSaleHeader.setVisibility(View.GONE);
                                }
                            }
                        }, map);
        VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE, loadCache);
    }
    
    /**
     * Counting down to zero lets the answers arrive in any order. Example: a full refresh where
     * the flash sale fails and the other two succeed goes 3, 2, 1, 0 with hasError true.
     */
    private void checkRefreshCompleted(boolean isInit, boolean isSuccess) {
        refreshCount--;
        // Any failed answer of the round counts, not only the last one to arrive.
        hasError |= !isSuccess;
        if (refreshCount <= 0) {
            mContentList.onRefreshComplete();
            // Only an initial load can end on the error layout. A failed pull-to-refresh still
            // shows the list with whatever it holds.
            if (hasError && isInit) {
                // just do init, not load more
                loadFail();
            } else {
                loadSuccess();
            }
        }
    }
    
    private void refreshPicksList(boolean loadCache, int pageIndex, final boolean isInit) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("pageIndex", String.valueOf(pageIndex));
        map.put("pageSize", String.valueOf(Constants.DEFAULT_PAGE_SIZE));
        NormalPostRequest objRequest = new NormalPostRequest("http://api.shop.example/goods/getGoodsLiveList.json",
                new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject object) {
                                LiveListResponseModel model = new LiveListResponseModel(object);
                                LogUtils.Log("model-->status=" + model.status.toString());
                                if (model.isRequestSuccess() && model.body != null
                                        && model.body.list != null) {
                                    // An empty page adds nothing; on a later page the picks title
                                    // keeps its current visibility.
                                    if (model.body.list.size() > 0) {
                                        mPicksListAdapter.addPageItems(model.body.list);
                                        picksHeader.setVisibility(View.VISIBLE);
                                    } else if (isInit) {
                                        picksHeader.setVisibility(View.GONE);
                                    }
                                    // Once the adapter holds totalCount items or more, pulling up
                                    // is switched off, so loadMore is no longer reachable. For
                                    // example, 20 loaded items with totalCount 20.
                                    if (mPicksListAdapter.getCount() >= model.body.totalCount) {
                                        mContentList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                    }
                                    checkRefreshCompleted(isInit, true);
                                } else {
                                    checkRefreshCompleted(isInit, false);
                                }
                            }

                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                checkRefreshCompleted(isInit, false);
                                LogUtils.Log("error=" + error.getMessage());
                                if (isInit) {
                                    picksHeader.setVisibility(View.GONE);
                                }
                            }
                        }, map);
        VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE, loadCache);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Pauses the top-recommended area and lets the heartbeat idle while the tab is not
        // resumed.
        mTopRecommended.pause();
        stopHeartbeat();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        mTopRecommended.resume();
        startHeartbeat();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        mTopRecommended.destroy();
        // Wakes the heartbeat thread's sleep, which then ends the thread.
        if (mHeartbeatThread != null) {
            mHeartbeatThread.interrupt();
        }
    }
    
    /**
     * The thread is created once per fragment. Later calls only set the flag, so onPause and
     * onResume switch its work on and off without starting new threads.
     */
    private void startHeartbeat() {
        if (mHeartbeatThread == null) {
            mHeartbeatThread = new Thread(new Runnable() {
                public void run() {
                    // Ticks every 1000 ms whether or not the flag is set. The loop returns only
                    // when interrupted, which onDestroy does.
                    while (true) {
                        if (mHeartbeatRunning) {
                            updateFlashSaleTimeRemain();
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                            return;
                        }
                    }
                }
            });
            mHeartbeatThread.start();
        }
        mHeartbeatRunning = true;
    }
    
    private void stopHeartbeat() {
        mHeartbeatRunning = false;
    }
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // mTopRecommended is null until onCreateView runs, and this hint can arrive before that,
        // hence the null checks.
        if (isVisibleToUser) {
            if (mTopRecommended != null) {
                mTopRecommended.resume();
            }
        } else {
            if (mTopRecommended != null) {
                mTopRecommended.pause();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The error layout is the only view registered with this listener.
            case R.id.error_layout:
                refreshDataIfNeeded(true);
                break;
        }
    }
}
