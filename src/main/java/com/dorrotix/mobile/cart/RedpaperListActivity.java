/*
 * Lists the user's redpapers page by page and returns the tapped one to the caller as an activity
 * result. Callers start it with startSelfForResult and pass an optional status filter. Each pull
 * on the list calls requestRedpaperList, which posts the session, filter and next page index, then
 * appends the returned page to RedpaperListAdapter. A long-press on a row comes back through
 * ItemLongClickCallback and switches the adapter into edit state. The right button and the back
 * key switch it back out.
 */
package com.dorrotix.mobile.cart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.cy.volley.toolbox.NormalPostRequest;
import com.dorrotix.mobile.Constants;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.UserInfo;
import com.dorrotix.mobile.VolleyManager;
import com.dorrotix.mobile.base.BaseAnimationActivity;
import com.dorrotix.mobile.cart.RedpaperListAdapter.ItemLongClickCallback;
import com.dorrotix.mobile.cart.RedpaperListResponseModel.Redpaper;
import com.dorrotix.mobile.material.widget.LButton;
import com.dorrotix.mobile.material.widget.LImageButton;
import com.dorrotix.mobile.pulltorefresh.PullToRefreshListView;
import com.dorrotix.mobile.pulltorefresh.library.PullToRefreshBase;
import com.dorrotix.mobile.pulltorefresh.library.PullToRefreshBase.Mode;
import com.dorrotix.mobile.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.dorrotix.mobile.utils.LogUtils;
import com.dorrotix.mobile.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RedpaperListActivity extends BaseAnimationActivity implements OnClickListener, ItemLongClickCallback {

	private TextView titleText;

	private LImageButton leftBtn;

	private LButton rightBtn;

	private PullToRefreshListView mContentListView;

	private RedpaperListAdapter mContentListAdapter;

	private TextView tips;

	/**
	 * -1 means no filter; requestRedpaperList then sends an empty status.
	 */
	private int mStatus = -1;

	public static void startSelfForResult(Activity act, int status, int requestCode) {
		Intent intent = new Intent();
		intent.setClass(act, RedpaperListActivity.class);
		intent.putExtra("status", status);
		act.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_redpaper_list);
		// A missing extra yields -1, the same unfiltered case.
		mStatus = getIntent().getIntExtra("status", -1);
		init();
		// mContentListView is assigned only in initView, so the setRefreshing call below relies on
		// super.onCreate having run initView; the content view and init must come before it.
		super.onCreate(savedInstanceState);
		mContentListView.setRefreshing();
	}

	private void init() {
		titleText = (TextView) findViewById(R.id.tv_title);
		tips = (TextView) findViewById(R.id.tips);

		titleText.setText("红包");

		tips.setText("您还没有红包");
	}

	@Override
	protected void initView() {
		super.initView();
		leftBtn = (LImageButton) findViewById(R.id.btn_left);
		rightBtn = (LButton) findViewById(R.id.btn_right);
		rightBtn.setText(R.string.edit);
		rightBtn.setOnClickListener(this);
		// Hidden, so edit state is entered by long-pressing a row rather than through this button.
		rightBtn.setVisibility(View.INVISIBLE);
		leftBtn.setOnClickListener(this);

		// Starts with no data; rows arrive page by page through addPageItems. The activity serves
		// as context, activity and long-click callback, and the adapter casts its activity
		// argument to this class.
		mContentListAdapter = new RedpaperListAdapter(this, this, null, this);

		mContentListView = (PullToRefreshListView) findViewById(R.id.content);
		mContentListView.setAdapter(mContentListAdapter);
		mContentListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Falls back to cached data when offline
				requestRedpaperList(!NetworkUtils.isNetworkConnected(RedpaperListActivity.this),
						mContentListAdapter.getNextPageIndex());
			}
		});
	}

	/**
	 * Sends the chosen Redpaper back as a Serializable extra under "redpaper" with RESULT_OK, then
	 * closes the screen.
	 */
	public void setSelectResult(Redpaper redpaper) {
		Intent intent = new Intent();
		intent.putExtra("redpaper", redpaper);
		setResult(Activity.RESULT_OK, intent);
		finish();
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
			changeToState(RedpaperListAdapter.NORMAL_STATE);
		} else {
			changeToState(RedpaperListAdapter.EDIT_STATE);
		}
	}

	private void changeToState(int stateEdit) {
		if (stateEdit == RedpaperListAdapter.EDIT_STATE) {
			rightBtn.setText(R.string.complete);
		} else {
			rightBtn.setText(R.string.edit);
		}
		mContentListAdapter.changToState(stateEdit);
	}

	@Override
	public void onBackPressed() {
		// Back first leaves edit state; only a back press in normal state closes the screen.
		if (mContentListAdapter.isEditState()) {
			changeToState(RedpaperListAdapter.NORMAL_STATE);
		} else {
			super.onBackPressed();
		}
	}

	private void requestRedpaperList(boolean isFromCache, final int nextPageIndex) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("sessionId", UserInfo.getInstance().sessionId);
		// For example, mStatus 2 sends "2", while -1 sends "".
		params.put("status", mStatus >= 0 ? String.valueOf(mStatus) : "");
		params.put("pageIndex", String.valueOf(nextPageIndex));
		params.put("pageSize", String.valueOf(Constants.DEFAULT_PAGE_SIZE));

		NormalPostRequest objRequest = new NormalPostRequest("https://api.shop.example/user/userRedpaperList.json",
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject obj) {
						// The refresh indicator is ended before parsing, so it stops even when the
						// response is unusable.
						mContentListView.onRefreshComplete();
						RedpaperListResponseModel responseModel = new RedpaperListResponseModel(obj);
						LogUtils.Log("model-->status=" + responseModel.status.toString());
						if (responseModel.isRequestSuccess() && responseModel.body != null
								&& responseModel.body.userRedpaperList != null) {
							// An empty page adds nothing but still reaches the completion check
							// below.
							if (responseModel.body.userRedpaperList.size() > 0) {
								mContentListAdapter.addPageItems(responseModel.body.userRedpaperList);
							}
							// Once the adapter holds totalCount rows or more, pulling is disabled
							// so no further pages are requested; for example, 20 rows against a
							// totalCount of 20 stops paging.
							if (mContentListAdapter.getCount() >= responseModel.body.totalCount) {
								mContentListView.setMode(Mode.DISABLED);
							}
							// If nothing is loaded after a good response, the list is swapped for
							// the empty-state tip.
							if (mContentListAdapter.getCount() <= 0) {
								tips.setVisibility(View.VISIBLE);
								mContentListView.setVisibility(View.INVISIBLE);
							}
						}
					}

				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// On failure only the refresh indicator is stopped; rows already shown
						// stay as they are.
						mContentListView.onRefreshComplete();
						LogUtils.Log("error=" + error.getMessage());
					}
				}, params);
		// isFromCache is true when the refresh listener found no network connection.
		VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE, isFromCache);
	}

	@Override
	public void onItemLongClickCallback(View view, Redpaper model) {
		// A long-press only enters edit state, with haptic feedback; in edit state it does
		// nothing.
		if (!mContentListAdapter.isEditState()) {
			view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
					HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
			changeToState(RedpaperListAdapter.EDIT_STATE);
		}
	}

}
