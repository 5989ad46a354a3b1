/*
 * Runs the brands tab, which shows either a list of brand pairs or a list of goods search results
 * in the same place. When the view is created, the brand list is refreshed once, its brands are
 * stored in BrandsManager so the DropListBar can offer their names, and then pulling on that list
 * is turned off. A filter change, a pull at the end of the results, or a call to the public
 * searchByFilter turns the bar's three texts and curBrandId into POST parameters and requests one
 * page of goods. The response handlers decide which of the brand list, the results or the tips
 * text is visible. Choosing all brands or reselecting the tab returns to the brand list.
 */
package com.dorrotix.mobile.brands;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cy.volley.toolbox.NormalPostRequest;
import com.dorrotix.mobile.CategoryManager;
import com.dorrotix.mobile.Constants;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.VolleyManager;
import com.dorrotix.mobile.base.BaseFragment;
import com.dorrotix.mobile.brands.DropListBar.OnAllBrandsChoosedListener;
import com.dorrotix.mobile.brands.DropListBar.OnFilterChangedListener;
import com.dorrotix.mobile.brands.adapter.BrandsListAdapter;
import com.dorrotix.mobile.brands.model.BrandsListResponseModel;
import com.dorrotix.mobile.pulltorefresh.PullToRefreshListView;
import com.dorrotix.mobile.pulltorefresh.library.PullToRefreshBase;
import com.dorrotix.mobile.pulltorefresh.library.PullToRefreshBase.Mode;
import com.dorrotix.mobile.pulltorefresh.library.PullToRefreshBase.OnPullEventListener;
import com.dorrotix.mobile.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.dorrotix.mobile.pulltorefresh.library.PullToRefreshBase.State;
import com.dorrotix.mobile.search.adapter.SearchResultListAdapter;
import com.dorrotix.mobile.search.model.SearchResultResponseModel;
import com.dorrotix.mobile.utils.LogUtils;
import com.dorrotix.mobile.utils.NetworkUtils;
import com.dorrotix.mobile.widget.DialogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BrandsTabFragment extends BaseFragment {

    public static BrandsTabFragment newInstance() {
        BrandsTabFragment fragment = new BrandsTabFragment();

        return fragment;
    }

    private BrandsListAdapter mBrandsListAdapter;

    private PullToRefreshListView mBrandsListView;

    private ProgressDialog progressDialog;
    
    private TextView mTips;
    
    private PullToRefreshListView searchResult;
    
    private SearchResultListAdapter searchResultAdapter;
    
    private DropListBar mDropListBar;
    
    /**
     * Holds the brand id for the current search, and -1 means no brand parameter is sent. Paging
     * through the private searchByFilter reads it, so a next-page request keeps the brand of the
     * search that started it.
     */
    private int curBrandId = -1;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_brands, null);

        initView(rootView);
        initData();

        return rootView;
    }
    
    private void initView(ViewGroup rootView) {
        initCommonHeader(getActivity(), rootView, R.string.tab_brands);
        rootView.findViewById(R.id.btn_search).setVisibility(View.VISIBLE);
        
        mTips = (TextView)rootView.findViewById(R.id.tips);

        mBrandsListView = (PullToRefreshListView) rootView.findViewById(R.id.content);
        
        //品牌列表Footer View
        View brandsFooterView = new View(getActivity());
        // Adds a blank footer row whose height is the tab_main_page_indicator_height dimension as
        // padding at the end of the list. The results list below gets an identical footer.
        brandsFooterView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)getActivity().getResources().getDimension(R.dimen.tab_main_page_indicator_height)));
        mBrandsListView.getRefreshableView().addFooterView(brandsFooterView);
        
        mBrandsListView.setShowFooter(false);
        mBrandsListView.setShowHeader(false);
        mBrandsListView.setOnPullEventListener(new OnPullEventListener<ListView>() {
            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView, State state, Mode direction) {

                LogUtils.Log("state=" + state.name() + ",direction=" + direction.name());

                if (state == State.PULL_TO_REFRESH) {
                } else if (state == State.RESET) {
                }
            }
        });
        
        searchResult = (PullToRefreshListView)rootView.findViewById(R.id.search_result);
        View searchFooterView = new View(getActivity());
        searchFooterView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)getActivity().getResources().getDimension(R.dimen.tab_main_page_indicator_height)));
        searchResult.getRefreshableView().addFooterView(searchFooterView);
        
        searchResult.setShowFooter(false);
        searchResult.setShowHeader(false);
        // A pull at the end of the results asks for the adapter's next page with the current
        // filters. It is enabled because the mode is set to PULL_FROM_END, and it is disabled once
        // every result has been loaded.
        searchResult.setOnRefreshListener(new OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(BrandsTabFragment.this.activity, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                searchByFilter();
            }
        });
        searchResultAdapter = new SearchResultListAdapter(this.activity, this.activity, null);
        searchResult.setAdapter(searchResultAdapter);
        
        mDropListBar = (DropListBar)rootView.findViewById(R.id.drop_list_bar);
        mDropListBar.setOnFilterChangedListener(new OnFilterChangedListener(){

            @Override
            public void onFilterChanged() {
                // Clearing first means the next page index and the count checked against
                // totalCount both start from an empty list.
                searchResultAdapter.cleanData();
                // A new search may page again, whatever the last one left.
                searchResult.setMode(Mode.PULL_FROM_END);
                // Reads the brand text back from the bar. "全部品牌" or a name not in BrandsManager
                // gives -1, so the request then carries no brandId.
                curBrandId = BrandsManager.getInstance().getBrandIdByName(mDropListBar.getFilters()[0]);
                searchByFilter();
            }});
        
        mDropListBar.setOnAllBrandChoosedListener(new OnAllBrandsChoosedListener() {
            
            @Override
            public void OnAllBrandsChoosed() {
                // Choosing "全部品牌" does not search. It only switches back to the brand list.
                showAllBrands();
                
            }
        });
        // Starts the bar on its three default texts. setFilters falls back to the first entry of
        // each list if a text is not offered.
        mDropListBar.setFilters("全部品牌", "全部品类", "全部价格");
    }
    
    /**
     * Only visibility and the brand id are reset here. Results already in the adapter stay until
     * the next search clears them.
     */
    private void showAllBrands() {
        curBrandId = -1;
        mBrandsListView.setVisibility(View.VISIBLE);
        searchResult.setVisibility(View.INVISIBLE);
        mTips.setVisibility(View.INVISIBLE);
    }
    
    @Override
    public void onTabReSelected() {
        super.onTabReSelected();
        //重置搜索
        showAllBrands();
        // Besides returning to the brand list, reselecting the tab resets all three filter texts,
        // so the next filter change starts from defaults.
        mDropListBar.setFilters("全部品牌", "全部品类", "全部价格");
        
    }
    
    /**
     * Public entry that starts a fresh search for one brand. It clears old results and re-enables
     * paging, and passing brandName also writes that name into the bar's brand filter while the
     * parameters are built.
     */
    public void searchByFilter(int brandId, String brandName) {
        searchResultAdapter.cleanData();
        searchResult.setMode(Mode.PULL_FROM_END);
        curBrandId = brandId;
        // useCache is true exactly when no network is connected.
        requestResultList(!NetworkUtils.isNetworkConnected(activity), initSearchFiltersParams(searchResultAdapter.getNextPageIndex(), brandId, brandName));
    }
    
    private void searchByFilter() {
        // Passes a null name so the bar's brand text is left as it is, while the brand filter
        // still comes from curBrandId.
        requestResultList(!NetworkUtils.isNetworkConnected(activity), initSearchFiltersParams(searchResultAdapter.getNextPageIndex(), curBrandId, null));
    }

    /**
     * Builds the POST parameters from brandId and the bar's texts. The filters array is indexed 0
     * for brand, 1 for category and 2 for price. The brand text itself is not sent, only brandId.
     */
    private Map<String, String> initSearchFiltersParams(int pageIndex, int brandId, String brandName) {
        
        String[] filters = mDropListBar.getFilters();
        Map<String, String> params = new HashMap<String, String>();
        
        // -1 is the all-brands id from BrandsManager, so it adds no brandId parameter.
        if (brandId != -1) {
            params.put("brandId", String.valueOf(brandId));
            if (!TextUtils.isEmpty(brandName)) {
                mDropListBar.setBrandFilter(brandName);
            }
        }
        
        if ((filters[1] != null) && !TextUtils.isEmpty(filters[1])) {
            if (!filters[1].equals("全部品类")) {
                // The category name shown in the bar is mapped to its key through CategoryManager.
                // "全部品类" adds no categoryId.
                params.put("categoryId", CategoryManager.getInstance(activity).getTypeKeyByName(filters[1]));
            }
        }
        if ((filters[2] != null) && !TextUtils.isEmpty(filters[2])) {
            if (!filters[2].equals("全部价格")) {
                // priceParts[0] is the numeric part before "元". priceParts[1] is the suffix, and "以上" marks a
                // lower bound.
                String[] priceParts = filters[2].split("元"); 
                if (!TextUtils.isEmpty(priceParts[0])) {
                    // Because split drops trailing empty strings, "100-200元" gives priceParts
                    // ["100-200"], and this split then yields bounds ["100","200"].
                    String[] bounds = priceParts[0].split("-");
                    if (!TextUtils.isEmpty(bounds[0])) {
                        // A single bound is either a floor or a ceiling. "1000元以上" gives minPrice
                        // 1000 and maxPrice 0, and "100元以下" gives maxPrice 100 and minPrice 0.
                        if (bounds.length == 1) {
                            if("以上".equals(priceParts[1])){
                                params.put("minPrice", bounds[0]);
                                params.put("maxPrice", "0");
                            } else {
                                params.put("maxPrice", bounds[0]);
                                params.put("minPrice", "0");
                            }
                        } else {
                            // For a range, only the lower end is set here, and the check below
                            // adds the upper end. "100-200元" ends with minPrice 100 and maxPrice
                            // 200.
                            params.put("minPrice", bounds[0]);
                        }
                    } else {
                        // A range with an empty lower end, such as "-200元", gets minPrice 0, with
                        // maxPrice 200 added below.
                        params.put("minPrice", "0");
                    }
                    
                    if ((bounds.length == 2) && (!TextUtils.isEmpty(bounds[1]))) {
                        params.put("maxPrice", bounds[1]);
                    }
                }
            } else {
                // "全部价格" sends the same 0 and 0 pair that open-ended ranges use for their open
                // side. If the price text is empty, no price keys are sent at all.
                params.put("minPrice", "0");
                params.put("maxPrice", "0");
            }
        }
        // The page index comes from the caller, which is the adapter's getNextPageIndex in both
        // searchByFilter overloads.
        params.put("pageIndex", String.valueOf(pageIndex));
        params.put("pageSize", String.valueOf(Constants.DEFAULT_PAGE_SIZE));
        return params;
    }
    
    /**
     * Shows a progress dialog, then posts the goods query with params. A success response appends
     * a page to the results. An error response hides both lists and shows the tips text.
     */
    private void requestResultList(boolean useCache, Map<String, String> params) {
        progressDialog = DialogFactory.showProgressDailog(getActivity(), "正在查询..");
        NormalPostRequest objRequest = new NormalPostRequest("http://api.shop.example/goods/queryGoodsDetailListByPage.json",
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject obj) {
                        // The dialog is dismissed and the pull indicator reset before the status
                        // is checked, so even an unsuccessful response ends the loading state.
                        progressDialog.dismiss();
                        searchResult.onRefreshComplete();
                        SearchResultResponseModel model = new SearchResultResponseModel(obj);
                        LogUtils.Log("model-->status=" + model.status.toString());
                        if (model.isRequestSuccess()) {
                            // The results list is made visible only when a page brings items. An
                            // empty page leaves the current visibility to the totalCount check
                            // below.
                            if ((model.body.list != null) && (model.body.list.size() > 0)) {
                                
                                searchResult.setVisibility(View.VISIBLE);
                                mTips.setVisibility(View.INVISIBLE);
                                mBrandsListView.setVisibility(View.INVISIBLE);
                                searchResultAdapter.addPageItems(model.body.list);
                            }

                            // Once the adapter holds at least totalCount items, end-pulling is
                            // disabled. With totalCount 25, paging stops when the count reaches
                            // 25. With totalCount 0 and no items, the tips text replaces both
                            // lists.
                            if (searchResultAdapter.getCount() >= model.body.totalCount) {
                                searchResult.setMode(Mode.DISABLED);
                                LogUtils.Log("count=" + searchResultAdapter.getCount());
                                if (searchResultAdapter.getCount() == 0) {
                                    mTips.setVisibility(View.VISIBLE);
                                    searchResult.setVisibility(View.INVISIBLE);
                                    mBrandsListView.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        mTips.setVisibility(View.VISIBLE);
                        searchResult.onRefreshComplete();
                        searchResult.setVisibility(View.INVISIBLE);
                        mBrandsListView.setVisibility(View.INVISIBLE);
                        LogUtils.Log("error=" + error.getMessage());
                    }

                }, params);

        // The request goes through the shared VolleyManager queue with the NO_SHOULD_CACHE flag
        // and the useCache value the caller derived from the network state.
        VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE,
                useCache);
    }    
    
    private void initData() {

        // The refresh listener and adapter are set before setRefreshing at the end of this method,
        // which starts the first brand load.
        mBrandsListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(BrandsTabFragment.this.activity, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                requestBrandsList(!NetworkUtils.isNetworkConnected(BrandsTabFragment.this.activity),
                        mBrandsListAdapter.getNextPageIndex());
            }
        });

        mBrandsListAdapter = new BrandsListAdapter(BrandsTabFragment.this, this.activity, this.activity, null);
        mBrandsListView.setAdapter(mBrandsListAdapter);

        mBrandsListView.setRefreshing();
    }

    /**
     * Posts the brand list request with empty parameters. pageIndex is used only to decide, when
     * the response arrives, whether BrandsManager is rebuilt or extended.
     */
    private void requestBrandsList(boolean useCache, final int pageIndex) {

        Map<String, String> params = new HashMap<String, String>();
        NormalPostRequest objRequest = new NormalPostRequest("http://api.shop.example/goods/getBrandList.json",
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject obj) {
                        // The pull indicator is reset first so that it also stops when the
                        // response is not successful.
                        mBrandsListView.onRefreshComplete();
                        BrandsListResponseModel model = new BrandsListResponseModel(obj);
                        LogUtils.Log("model-->status=" + model.status.toString());
                        if (model.isRequestSuccess()) {
                            if ((model.body != null) && (model.body.brandList != null)) {
                                if (model.body.brandList.size() > 0) {
                                    // Page 0 rebuilds the shared list as "全部品牌" plus these brands,
                                    // which is why the bar's brand choices follow the latest first
                                    // page.
                                    BrandsManager.getInstance().addBrands(model.body.brandList, pageIndex == 0);
                                    List<BrandsListResponseModel.Brand[]> list = new ArrayList<BrandsListResponseModel.Brand[]>();
                                    // Groups brands into rows of two for the adapter. For five
                                    // brands, i=0 gives [b0,b1], i=2 gives [b2,b3], and i=4 gives
                                    // [b4,null], because the last odd item leaves the second slot
                                    // empty.
                                    for (int i = 0; i < model.body.brandList.size(); i++) {
                                        if ((i % 2) == 0) {
                                            BrandsListResponseModel.Brand[] brands = new BrandsListResponseModel.Brand[2];
                                            brands[0] = model.body.brandList.get(i);
                                            if (i == model.body.brandList.size() - 1) {
                                                list.add(brands);
                                            } else {
                                                brands[1] = model.body.brandList.get(i + 1);
                                                list.add(brands);
                                            }
                                        }
                                    }
                                    mBrandsListAdapter.addPageItems(list);
                                }
                                // After any successful body with a brand list, even an empty one,
                                // pulling is turned off, so the brand list is loaded once per
                                // view.
                                mBrandsListView.setMode(Mode.DISABLED);
                            }
                        }
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On error only the indicator is reset. Pulling stays enabled, so the user
                        // can pull to retry.
                        mBrandsListView.onRefreshComplete();
                        LogUtils.Log("error=" + error.getMessage());
                    }

                }, params);

        VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE, useCache);
    }
}
