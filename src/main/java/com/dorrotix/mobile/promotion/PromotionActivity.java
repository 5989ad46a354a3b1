/*
 * Shows one promotion's goods as a paged list under a banner image, with pull-down to reload and
 * pull-up to fetch the next page. startSelf packs the id, name and banner URL into the intent, and
 * initView reads them back, builds the two list headers, wires the pull listeners and starts the
 * first load. A reload empties the adapter before asking for its next page index, while load-more
 * asks for the adapter's current next index. Each response appends its page and may turn pull-up
 * off. startLoad, loadSuccess and loadFail each leave exactly one of the spinner, list and error
 * view visible; the spinner and error view are used only for the initial load or a retry from the
 * error view.
 */
package com.dorrotix.mobile.promotion;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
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
import com.dorrotix.mobile.base.BaseFragmentActivity;
import com.dorrotix.mobile.pulltorefresh.PullToRefreshListView;
import com.dorrotix.mobile.pulltorefresh.library.PullToRefreshBase;
import com.dorrotix.mobile.utils.DateTimeUtils;
import com.dorrotix.mobile.utils.LogUtils;
import com.dorrotix.mobile.utils.NetworkUtils;
import com.dorrotix.mobile.utils.ViewUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PromotionActivity extends BaseFragmentActivity implements View.OnClickListener{
	private PullToRefreshListView mContentListView;
	private RelativeLayout mDetailLoadingProgress;
	private RelativeLayout mErrorLayout;
	private PromotionListAdapter mContentListAdapter;
	private String mActivityId;
	
	/**
	 * The id is stored as a string because initView reads it back with getStringExtra and sends it
	 * as the activityId request parameter unchanged.
	 */
	public static void startSelf(Context context,long activityId,String activityName,String bannerUrl){
		Intent intent=new Intent();
		intent.setClass(context, PromotionActivity.class);
		intent.putExtra("activityId", String.valueOf(activityId));
		intent.putExtra("activityName", activityName);
		intent.putExtra("bannerUrl", bannerUrl);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before initView, or its findViewById calls return null; initView,
		// and with it the first request, runs before the base class's onCreate.
		setContentView(R.layout.activity_promotion);
		initView();
		super.onCreate(savedInstanceState);
	}
	
	protected void initView() {
		mActivityId=getIntent().getStringExtra("activityId");
		findViewById(R.id.btn_left).setOnClickListener(this);
		TextView nameTextView=(TextView)findViewById(R.id.tv_title);
		nameTextView.setText(getIntent().getStringExtra("activityName"));
        mContentListView=(PullToRefreshListView)findViewById(R.id.content);
        int picWidth=ViewUtils.getScreenWidth(this);
        mDetailLoadingProgress=(RelativeLayout)findViewById(R.id.detail_loading_layout);
        mErrorLayout=(RelativeLayout)findViewById(R.id.error_layout);
        mErrorLayout.setOnClickListener(this);
        
        // The banner spans the screen width, and its height is width times TOP_PIC_H_W_RATIO,
        // truncated by the int cast; a 1080 px width with a ratio of 0.5 gives 540 px.
        ImageView banner=new ImageView(this);
        banner.setScaleType(ImageView.ScaleType.CENTER_CROP);
		banner.setLayoutParams(new AbsListView.LayoutParams(picWidth,(int)(picWidth*Constants.TOP_PIC_H_W_RATIO)));
		String imageUrl=getIntent().getStringExtra("bannerUrl");
		// With no URL the header is still added, keeping its size but showing no image.
		if (!TextUtils.isEmpty(imageUrl)) {
			VolleyManager.getInstance().getImageLoader().get(imageUrl, ImageLoader.getImageListener(banner, R.drawable.default_load_image, R.drawable.default_load_err_image));
		}
		mContentListView.getRefreshableView().addHeaderView(banner);
		
		// A 10 dp gray spacer header separates the banner from the goods rows.
		View fillView=new View(this);
		fillView.setLayoutParams(new AbsListView.LayoutParams(picWidth,ViewUtils.dipToPixel(10)));
		fillView.setBackgroundResource(R.color.gray_background);
		mContentListView.getRefreshableView().addHeaderView(fillView);
		
        // Paging is driven from this listener once the state reaches REFRESHING, not from
        // onRefresh. Pulling from the start reloads from scratch, and any other direction loads
        // the next page.
        mContentListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {

			@Override
			public void onPullEvent(PullToRefreshBase<ListView> refreshView,
					PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
				LogUtils.Log("state="+state.name()+",direction="+direction.name());
				if (state==PullToRefreshBase.State.REFRESHING) {
					if (direction==PullToRefreshBase.Mode.PULL_FROM_START) {
						refreshDataIfNeeded(false);
					}else {
						loadMore();
					}
				}
			}
		});
        // onRefresh only stamps the "last refreshed" label with the current time, formatted
        // yyyy-MM-dd HH:mm.
        mContentListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = "上次刷新："+DateTimeUtils.getDateString(System.currentTimeMillis(),"yyyy-MM-dd HH:mm");
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			}
        	
        });
        // The adapter starts with no data. Pages reach it through addPageItems, and its
        // getNextPageIndex decides which page is requested.
        mContentListAdapter = new PromotionListAdapter(this, this, null);
        mContentListView.setAdapter(mContentListAdapter);
        // The first load passes isInit true, so the spinner shows and a failure shows the error
        // view.
        refreshDataIfNeeded(true);
	}
	
	private void startLoad(){
		mDetailLoadingProgress.setVisibility(View.VISIBLE);
		mContentListView.setVisibility(View.GONE);
		mErrorLayout.setVisibility(View.GONE);
	}
	
	private void loadSuccess(){
		mDetailLoadingProgress.setVisibility(View.GONE);
		mContentListView.setVisibility(View.VISIBLE);
		mErrorLayout.setVisibility(View.GONE);
	}
	
	private void loadFail(){
		mDetailLoadingProgress.setVisibility(View.GONE);
		mContentListView.setVisibility(View.GONE);
		mErrorLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.error_layout:
			// Tapping the error view repeats the initial load, spinner included.
			refreshDataIfNeeded(true);
			break;
		case R.id.btn_left:
			onBackPressed();
			break;

		default:
			break;
		}
		
	}

	private void loadMore(){
		// The cache is used only when there is no network. isInit is false, so a failed page
		// leaves the list and views as they are.
		requestGoodsList(!NetworkUtils.isNetworkConnected(this), mContentListAdapter.getNextPageIndex(),false);
	}
	
	private void refreshDataIfNeeded(boolean isInit){
		if (isInit) {
			startLoad();
		}
		// Mode goes back to BOTH because an earlier short page may have limited it to
		// pull-from-start. cleanData runs before getNextPageIndex, so the request uses the index
		// the emptied adapter reports.
		mContentListView.setMode(PullToRefreshBase.Mode.BOTH);
		mContentListAdapter.cleanData();
		requestGoodsList(!NetworkUtils.isNetworkConnected(this), mContentListAdapter.getNextPageIndex(),isInit);
	}
	
	/**
	 * useCache is passed through to addJsonObjectRequest; each request asks for DEFAULT_PAGE_SIZE
	 * items of the given page for this activity id.
	 */
	private void requestGoodsList(boolean useCache,int pageIndex,final boolean isInit){
		Map<String, String> params = new HashMap<String, String>();
		params.put("pageIndex", String.valueOf(pageIndex));
		params.put("pageSize", String.valueOf(Constants.DEFAULT_PAGE_SIZE));
		params.put("activityId",mActivityId );

		final NormalPostRequest objRequest = new NormalPostRequest("http://api.shop.example/sys/getBannerGoodsList.json",new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject obj) {
				// onRefreshComplete comes first in both listeners, so the pull indicator stops
				// whatever the outcome.
				mContentListView.onRefreshComplete();
				PromotionListResponseModel model = new PromotionListResponseModel(obj);
				LogUtils.Log("model-->status="+model.status.toString());
	            if (model.isRequestSuccess()) {
	            	if (model.body!=null
							&&model.body.bannerGoodsList!=null) {
						if (model.body.bannerGoodsList.size()>0) {
							mContentListAdapter.addPageItems(model.body.bannerGoodsList);
						}
						
						// a page shorter than the page size is the last one
						if (model.body.bannerGoodsList.size()<Constants.DEFAULT_PAGE_SIZE) {
							mContentListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						}
						loadSuccess();
	                } else if (isInit) {
	                	loadFail();
	                }
	            } else if (isInit) {
	            	loadFail();
	            }
			}
			
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mContentListView.onRefreshComplete();
				LogUtils.Log("error="+error.getMessage());
				// Network errors on later pages are logged only, and the pull indicator has
				// already been stopped above.
				if (isInit) {
					loadFail();
				}
			}
		}, params);

		VolleyManager.getInstance()
				.addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE,
						useCache);

	}
	
}
