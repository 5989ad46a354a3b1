/*
 * Shows the live tab: a pull-to-refresh list topped by the recommendation banner and a spacer,
 * backed by a LiveListAdapter that grows one page at a time. Opening the tab or pulling down
 * requests the banner and page 0, and pulling up requests the adapter's next page. Every network
 * reply ends the refresh animation, and once the adapter holds at least the server's total count
 * the list stops offering pull-up. Requests read from the cache instead when the device has no
 * network connection.
 */
package com.dorrotix.mobile.live;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cy.volley.toolbox.NormalPostRequest;
import com.dorrotix.mobile.Constants;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.VolleyManager;
import com.dorrotix.mobile.base.BaseFragment;
import com.dorrotix.mobile.homepage.TopRecommended;
import com.dorrotix.mobile.live.adapter.LiveListAdapter;
import com.dorrotix.mobile.live.model.LiveListResponseModel;
import com.dorrotix.mobile.pulltorefresh.PullToRefreshListView;
import com.dorrotix.mobile.pulltorefresh.library.PullToRefreshBase;
import com.dorrotix.mobile.utils.DateTimeUtils;
import com.dorrotix.mobile.utils.LogUtils;
import com.dorrotix.mobile.utils.NetworkUtils;
import com.dorrotix.mobile.utils.ViewUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LiveTabFragment extends BaseFragment {
    /*******************************************************************************
 * VARIABLE
 *******************************************************************************/
    private PullToRefreshListView mContentListView;
    /**
     * Created in initView, so the onResume, onPause and onDestroy calls on it assume onCreateView
     * has already run.
     */
    private TopRecommended mTopRecommended;
    private LiveListAdapter mContentListAdapter;

 /*******************************************************************************
 * METHODS
 *******************************************************************************/

  /*******************************************************************************
 * life circle
 *******************************************************************************/

    /**
     * create fragment
     * @return return
     */
    public static LiveTabFragment newInstance() {
        LiveTabFragment f = new LiveTabFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_live, null);

        initView(root);

        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        mTopRecommended.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mTopRecommended.resume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mTopRecommended.destroy();
    }

  /*******************************************************************************
 * init views
 *******************************************************************************/

    private void initView(ViewGroup root) {
        // init header
        initCommonHeader(getActivity(), root, R.string.tab_live);

        mContentListView = (PullToRefreshListView) root.findViewById(R.id.content);
        {
            mTopRecommended = new TopRecommended();
            mTopRecommended.initView(getActivity(), mContentListView);

            int screenWidth = ViewUtils.getScreenWidth(activity);

            // A blank strip 10dp high and as wide as the screen is added as a list header,
            // separating the banner area from the live items.
            View view = new View(activity);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(screenWidth, ViewUtils.dipToPixel(10));
            view.setLayoutParams(params);
            view.setBackgroundResource(R.color.gray_background);

            mContentListView.getRefreshableView().addHeaderView(view);

            // fake footer view
            view = new View(getActivity());
            // The footer height comes from the tab page indicator dimension, leaving that much
            // empty space after the last item.
            params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) getActivity().getResources()
                    .getDimension(R.dimen.tab_main_page_indicator_height));
            view.setLayoutParams(params);

            mContentListView.getRefreshableView().addFooterView(view);
            // Loading starts only when the state reaches REFRESHING: a pull from the start reloads
            // from page 0, and any other direction fetches the next page.
            mContentListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
                @Override
                public void onPullEvent(PullToRefreshBase<ListView> view,
                        PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
                    LogUtils.Log("state=" + state.name() + "," + "direction=" + direction.name());
                    if (state == PullToRefreshBase.State.REFRESHING) {
                        if (direction == PullToRefreshBase.Mode.PULL_FROM_START) {
                            refreshDataIfNeeded();
                        } else {
                            loadMore();
                        }
                    }
                }
            });
            // Only stamps the last-updated label with the current time; the loading itself is
            // driven by the pull event listener above.
            mContentListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    String label = "上次刷新：" + DateTimeUtils.getDateString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm");
                    refreshView.getLoadingLayoutProxy()
                            .setLastUpdatedLabel(label);
                }
            });
            // Starts with no data; items arrive through addPageItems once requestLiveList gets a
            // reply.
            mContentListAdapter = new LiveListAdapter(activity, activity, null);
            mContentListView.setAdapter(mContentListAdapter);
        }

        // Initial load on view creation, the same as a pull-down refresh.
        refreshDataIfNeeded();
    }

  /*******************************************************************************
 * private methods
 *******************************************************************************/
    private void loadMore() {
        // When offline, the request is told to use the cache so the list can still show earlier
        // results.
        boolean useCache = !NetworkUtils.isNetworkConnected(activity);

        requestLiveList(useCache, mContentListAdapter.getNextPageIndex());
    }

    private void refreshDataIfNeeded() {
        // Resets to BOTH because requestLiveList switches to PULL_FROM_START after the last page,
        // and a refresh must re-enable pull-up.
        mContentListView.setMode(PullToRefreshBase.Mode.BOTH);

        boolean useCache = !NetworkUtils.isNetworkConnected(activity);

        requestBanner(useCache);
        requestLiveList(useCache, 0);
    }

    /**
     * Posts pageIndex and the default page size; pageIndex is final so the reply handler can tell
     * a first page from a later one.
     */
    private void requestLiveList(boolean useCache, final int pageIndex) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("pageIndex", String.valueOf(pageIndex));
        params.put("pageSize", String.valueOf(Constants.DEFAULT_PAGE_SIZE));
        NormalPostRequest objRequest = new NormalPostRequest("https://api.shop.example/goods/getGoodsLiveList.json", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // Called before any parsing so the refresh spinner stops whether or not the reply
                // succeeds.
                mContentListView.onRefreshComplete();
                LiveListResponseModel model = new LiveListResponseModel(jsonObject);
                LogUtils.Log("model-->status=" + model.status.toString());
                if (model.isRequestSuccess()) {
                    // Old items are dropped only when page 0 succeeds, so a failed refresh keeps
                    // the current list on screen.
                    if (pageIndex == 0) {
                        mContentListAdapter.cleanDataWithoutRefreshView();
                    }

                    if (model.body != null && model.body.list != null) {
                        if (model.body.list.size() > 0) {
                            mContentListAdapter.addPageItems(model.body.list);
                        }

                        // Example: with totalCount 25 and 25 items now in the adapter, the mode
                        // drops to PULL_FROM_START and no further pages are requested; with 20 of
                        // 25, pull-up stays on. A totalCount of zero or less disables pull-up at
                        // once.
                        if (mContentListAdapter.getCount() >= model.body.totalCount) {
                            mContentListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                    }
                }
            }
        } ,new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                mContentListView.onRefreshComplete();

                LogUtils.Log("error=" + volleyError.getMessage());
            }
        }, params);
        VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE, useCache);
    }

    private void requestBanner(boolean useCache) {
        // Delegates the banner load to TopRecommended with a fixed argument of 2 and no callback.
        mTopRecommended.refreshRecommendData(2, useCache, null);
    }
}
