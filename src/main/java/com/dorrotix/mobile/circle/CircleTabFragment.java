/*
 * Shows the paged list of circle topics in a tab, with pull-to-refresh from the top, load-more
 * from the bottom, and a button that opens the publish screen after a login check. Loading is
 * driven by the pull-event listener when the list enters REFRESHING: a top pull resets the mode to
 * BOTH and asks for page 0, and a bottom pull asks for the adapter's next page. A page-0 reply
 * empties the adapter before adding rows, and once the adapter holds totalCount topics the mode
 * drops to PULL_FROM_START, so no more pages are requested.
 */
package com.dorrotix.mobile.circle;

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
import com.dorrotix.mobile.circle.adapter.CircleListAdapter;
import com.dorrotix.mobile.circle.model.CircleListResponseModel;
import com.dorrotix.mobile.me.LoginActivity;
import com.dorrotix.mobile.pulltorefresh.PullToRefreshListView;
import com.dorrotix.mobile.pulltorefresh.library.PullToRefreshBase;
import com.dorrotix.mobile.utils.DateTimeUtils;
import com.dorrotix.mobile.utils.LogUtils;
import com.dorrotix.mobile.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CircleTabFragment extends BaseFragment {
    private PullToRefreshListView mContentListView;
    private CircleListAdapter mContentListAdapter;

    public static CircleTabFragment newInstance() {
        CircleTabFragment fragment = new CircleTabFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so the root element's own layout_ attributes are not applied.
        // initView must run before initData, which sets the adapter on the list found there and
        // starts the first request.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_circle, null);
        initView(rootView);
        initData();
        return rootView;
    }

    @SuppressWarnings("deprecation")
    private void initView(ViewGroup root) {
        initCommonHeader(getActivity(), root, R.string.tab_friends);
        mContentListView = (PullToRefreshListView) root.findViewById(R.id.content);
        // A blank footer as tall as tab_main_page_indicator_height leaves that much empty space
        // after the last topic.
        View fakeView = new View(getActivity());
        fakeView.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) getActivity().getResources()
                .getDimension(R.dimen.tab_main_page_indicator_height)));
        mContentListView.getRefreshableView().addFooterView(
                fakeView);
        mContentListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                    @Override
                    public void onRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // This listener only stamps the last-updated label with the current time
                        // as yyyy-MM-dd HH:mm; the request itself is sent from the pull-event
                        // listener below.
                        String label = "上次刷新："
                                + DateTimeUtils.getDateString(
                                System.currentTimeMillis(),
                                "yyyy-MM-dd HH:mm");
                        refreshView.getLoadingLayoutProxy()
                                .setLastUpdatedLabel(label);
                    }
                });
        mContentListView
                .setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
                    @Override
                    public void onPullEvent(
                            PullToRefreshBase<ListView> refreshView,
                            PullToRefreshBase.State state,
                            PullToRefreshBase.Mode direction) {
                        LogUtils.Log("state=" + state.name() + ",direction="
                                + direction.name());
                        // While REFRESHING, any direction other than PULL_FROM_START counts as a
                        // bottom pull and loads the next page.
                        if (state == PullToRefreshBase.State.REFRESHING) {
                            if (direction == PullToRefreshBase.Mode.PULL_FROM_START) {
                                refreshDataIfNeeded();
                            } else {
                                loadMore();
                            }
                        }
                    }
                });
        root.findViewById(R.id.write_comment_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The publish screen opens only when goToLoginIfNeeded returns false.
                if (!LoginActivity.goToLoginIfNeeded(activity)) {
                    PublishCircleActivity.startSelf(activity);
                }
            }
        });

    }

    private void initData() {
        mContentListAdapter = new CircleListAdapter(activity, activity, null);
        mContentListView.setAdapter(mContentListAdapter);
        // The first load goes through refreshDataIfNeeded, so it also sets mode BOTH before asking
        // for page 0.
        refreshDataIfNeeded();
    }

    private void refreshDataIfNeeded() {
        // Mode BOTH re-enables pulling from the end, which an earlier complete load may have
        // turned off. The request always asks for page 0 and uses the cache only when offline.
        mContentListView.setMode(PullToRefreshBase.Mode.BOTH);
        requestCircleList(!NetworkUtils.isNetworkConnected(activity), 0);
    }

    private void loadMore() {
        // The page index comes from the adapter, which holds the rows added by earlier replies;
        // useCache is true only with no network.
        requestCircleList(!NetworkUtils.isNetworkConnected(activity),
                mContentListAdapter.getNextPageIndex());
    }

    /**
     * 请求圈子列表数据
     */
    private void requestCircleList(boolean useCache, final int pageIndex) {
        // Unlike the comments request, no sessionId is sent, only the page index and the page
        // size.
        Map<String, String> params = new HashMap<String, String>();
        params.put("pageIndex", String.valueOf(pageIndex));
        params.put("pageSize", String.valueOf(Constants.DEFAULT_PAGE_SIZE));

        NormalPostRequest objRequest = new NormalPostRequest(
                "https://api.shop.example/group/getTopicList.json", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject obj) {
                // The indicator is stopped first on every reply, whether or not it succeeds.
                mContentListView.onRefreshComplete();
                CircleListResponseModel model = new CircleListResponseModel(
                        obj);
                LogUtils.Log("model-->status="
                        + model.status.toString());
                if (model.isRequestSuccess()) {

                    // The adapter is cleared only when a page-0 reply succeeds, so a failed
                    // refresh keeps the rows already shown.
                    if (pageIndex == 0) {
                        mContentListAdapter.cleanDataWithoutRefreshView();
                    }
                    if (model.body != null && model.body.topicList != null) {
                        if (model.body.topicList.size() > 0) {
                            mContentListAdapter.addPageItems(model.body.topicList);
                        }
                        // totalCount is the number of topics reported by the server. With 25
                        // topics and 10 per page, after page 2 the adapter holds 25, so bottom
                        // pulls stop until a top pull sets BOTH again.
                        if (mContentListAdapter.getCount() >= model.body.totalCount) {
                            mContentListView
                                    .setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request only stops the indicator and logs; the adapter and mode stay as
                // they were.
                mContentListView.onRefreshComplete();
                LogUtils.Log("error=" + error.getMessage());
            }
        }, params);

        VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE,
                useCache);
    }
}
