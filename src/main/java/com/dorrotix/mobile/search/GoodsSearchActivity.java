/*
 * Runs a goods search screen. A keyword from the edit text (IME search or Enter, the search
 * button, a history row or a hot-word button) goes through onProcessSearch, which trims it,
 * records it, swaps the home layout for the result layout, empties the adapter and posts a paged
 * query. Each response appends its page, turns paging off once the adapter holds totalCount items,
 * and for page 0 only picks between the list and the no-result tip. History is kept in mHistoryMap
 * as keyword to last-search time, loaded from preferences at creation, drawn newest first and
 * written back on every pause. Hot words are fetched once at creation, passed through a handler
 * and shown as a random subset of coloured buttons.
 */
package com.dorrotix.mobile.search;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cy.volley.toolbox.JsonObjectRequest;
import com.cy.volley.toolbox.NormalPostRequest;
import com.dorrotix.mobile.Constants;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.Urls;
import com.dorrotix.mobile.VolleyManager;
import com.dorrotix.mobile.base.BaseAnimationActivity;
import com.dorrotix.mobile.base.BaseHandler;
import com.dorrotix.mobile.material.dialog.LAlertDialog;
import com.dorrotix.mobile.material.widget.LButton;
import com.dorrotix.mobile.material.widget.LImageButton;
import com.dorrotix.mobile.pulltorefresh.PullToRefreshListView;
import com.dorrotix.mobile.pulltorefresh.library.PullToRefreshBase;
import com.dorrotix.mobile.search.adapter.SearchResultListAdapter;
import com.dorrotix.mobile.search.model.HotwordsResponseModel;
import com.dorrotix.mobile.search.model.SearchResultResponseModel;
import com.dorrotix.mobile.utils.LogUtils;
import com.dorrotix.mobile.utils.NetworkUtils;
import com.dorrotix.mobile.utils.ViewUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.json.JSONObject;

public class GoodsSearchActivity extends BaseAnimationActivity implements
		View.OnClickListener {

	private LayoutInflater mInflater;
	private InputMethodManager mInputMethodManager;

	private ViewGroup mContentLayout;
	private ViewGroup mOriginLayout;
	private ViewGroup mHomeLayout;

	private ProgressBar mSeachProgress;

	private LImageButton mSearchBtn;
	private LImageButton deleteBtn;
	private EditText mSearchText;
	private TextView mNoResultTips;
	private ViewGroup mFlowLayout;
	private ViewGroup mScrollHistoryLayout;
	private SearchResultListAdapter mContentListAdapter;

	/**
	 * Keyword to the time in milliseconds it was last searched; the same shape is read from and
	 * written to the SEARCH_HISTORY preferences.
	 */
	private HashMap<String, Long> mHistoryMap;

	/**
	 * Full hot-word list from the last successful response; only a random subset of it is drawn.
	 */
	private ArrayList<String> mHotWordList;

	private PullToRefreshListView searchResult;

	/**
	 * Button backgrounds for hot words, picked at random so that two buttons added one after
	 * another never share the same one.
	 */
	private final int[] HOT_WORD_BACKGROUND = { R.drawable.hot_word_bg_1,
			R.drawable.hot_word_bg_2, R.drawable.hot_word_bg_3,
			R.drawable.hot_word_bg_4, R.drawable.hot_word_bg_5 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setBackgroundColor(getResources().getColor(R.color.gray_background));
		setContentView(R.layout.activity_course_search);
		super.onCreate(savedInstanceState);

		mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		// Draws the stored history into mScrollHistoryLayout and starts the hot-word request, so
		// the layouts it fills must already be looked up.
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The keyboard is offered only if the edit text actually took focus.
		if (mSearchText.requestFocus()) {
			mInputMethodManager.showSoftInput(mSearchText,
					InputMethodManager.SHOW_IMPLICIT);
		}
	}

	@Override
	protected void onPause() {
		// Saving on every pause, with a cleared file each time, is also what makes a cleared
		// history stick.
		FileUtil.recordSearchHistory(this, mHistoryMap);
		super.onPause();
	}

	@Override
	protected void initView() {
		super.initView();

		mHomeLayout = (ViewGroup) findViewById(R.id.search_home_layout);
		mOriginLayout = (ViewGroup) findViewById(R.id.cn);
		mContentLayout = (ViewGroup) findViewById(R.id.search_content_layout);
		mFlowLayout = (ViewGroup) findViewById(R.id.search_flow_layout);
		mScrollHistoryLayout = (ViewGroup) findViewById(R.id.search_history_lv);

		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.search_history_delete_btn).setOnClickListener(this);
		// 初始化搜索栏
		initTopBar();

		mNoResultTips = (TextView) findViewById(R.id.seach_no_result_tips);
		// 初始化数据展示ListView
		searchResult = (PullToRefreshListView) findViewById(R.id.search_result_list);
		mContentListAdapter = new SearchResultListAdapter(this, this, null);
		searchResult.setAdapter(mContentListAdapter);
		searchResult
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// A pull from the end loads the adapter's next page for the current
						// trimmed text, and reads from cache when there is no network.
						requestResultList(!NetworkUtils
								.isNetworkConnected(GoodsSearchActivity.this),
								mSearchText.getText().toString().trim(),
								mContentListAdapter.getNextPageIndex());
					}
				});
	}

	private void initData() {
		// 初始化关键词数据
		initHistoryWord();
		getHotWords();
	}

	public void initTopBar() {
		mSeachProgress = (ProgressBar) findViewById(R.id.search_progress);
		mSearchText = (EditText) findViewById(R.id.search_edit_text);
		mSearchText.setVisibility(View.VISIBLE);
		mSearchText.requestFocus();
		mSearchText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;
						// Covers both the IME search action and a hardware Enter key; for IME
						// actions the event can be null, hence the check.
						if (actionId == EditorInfo.IME_ACTION_SEARCH
								|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
							onProcessSearch(mSearchText.getText().toString());
							handled = true;
						}
						return handled;
					}
				});

		mSearchText.addTextChangedListener(searchTextWatcher);
		mSearchText.setOnClickListener(this);
		// 初始化搜索处理按钮
		mSearchBtn = (LImageButton) findViewById(R.id.search_launch_btn);
		mSearchBtn.setOnClickListener(this);

		deleteBtn = (LImageButton) findViewById(R.id.search_content_delete_btn);
		deleteBtn.setOnClickListener(this);

	}

	private final TextWatcher searchTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Any change to the text, including the setText inside onProcessSearch, sends the
			// screen back to the home layout.
			mHomeLayout.setVisibility(View.VISIBLE);
			mContentLayout.setVisibility(View.GONE);
			// Empty text brings back the origin layout and hides the clear button; otherwise the
			// clear button shows.
			if (TextUtils.isEmpty(s)) {
				mOriginLayout.setVisibility(View.VISIBLE);
				deleteBtn.setVisibility(View.GONE);
				mSearchText.requestFocus();
			} else {
				mOriginLayout.setVisibility(View.GONE);
				deleteBtn.setVisibility(View.VISIBLE);
			}
		}
	};

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_left) {
			finish();
		} else if (id == R.id.search_content_delete_btn) {
			mSearchText.setText("");
			mSearchText.setCursorVisible(true);
			mInputMethodManager.showSoftInput(mSearchText,
					InputMethodManager.SHOW_IMPLICIT);
		} else if (id == R.id.search_launch_btn) {
			onProcessSearch(mSearchText.getText().toString());
		} else if (id == R.id.search_history_delete_btn) {
			// The confirm dialog is offered only when there is history to clear.
			if (mHistoryMap != null && !mHistoryMap.isEmpty()) {
				onProcessDelete();
			}
		} else if (id == R.id.search_edit_text) {
			mSearchText.setCursorVisible(true);
		}
	}

	private void onProcessDelete() {
		LAlertDialog.Builder builder = new LAlertDialog.Builder(this);
		builder.setTitle("清除历史记录");
		builder.setMessage("确定要清除所有历史记录？");
		builder.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Clears the map and its rows at once; the preferences file follows at the
						// next onPause.
						mHistoryMap.clear();
						mScrollHistoryLayout.removeAllViews();
						mScrollHistoryLayout.invalidate();
						dialog.dismiss();
					}
				});
		LAlertDialog dg = builder.create();
		dg.show();
	}

	private void onProcessSearch(String content) {
		String s = content.trim();
		// Blank or whitespace-only input only shows a toast and sends no request.
		if (TextUtils.isEmpty(s)) {
			Toast.makeText(this, "请输入关键词", Toast.LENGTH_SHORT).show();
		} else {
			showSearchProgress();

			// Writing back the trimmed text fires the watcher, which shows the home layout again.
			mSearchText.setText(s);
			// 光标移到末尾，隐藏光标并清除焦点
			mSearchText.setSelection(s.length());
			mSearchText.setCursorVisible(false);
			mSearchText.clearFocus();
			// Record
			updateSearchHistory(s);
			// Hide the soft input.
			if (mInputMethodManager.isAcceptingText()) {
				mInputMethodManager.hideSoftInputFromWindow(
						mSearchText.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
			// This switch must follow the setText above, or the watcher would undo it and hide the
			// results.
			mHomeLayout.setVisibility(View.GONE);
			mContentLayout.setVisibility(View.VISIBLE);
			// The page index is read after cleanData, so the first request reflects the emptied
			// adapter.
			mContentListAdapter.cleanData();
			// a finished earlier search left paging off
			searchResult.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
			requestResultList(!NetworkUtils
					.isNetworkConnected(GoodsSearchActivity.this), mSearchText
					.getText().toString().trim(),
					mContentListAdapter.getNextPageIndex());
		}
	}

	private void requestResultList(boolean readFromCache, String keyWords,
			final int pageIndex) {
		// Price bounds are sent as "0" and the page size comes from DEFAULT_PAGE_SIZE.
		Map<String, String> params = new HashMap<String, String>();
		params.put("keyWord", keyWords);
		params.put("minPrice", "0");
		params.put("maxPrice", "0");
		params.put("pageIndex", String.valueOf(pageIndex));
		params.put("pageSize", String.valueOf(Constants.DEFAULT_PAGE_SIZE));

		String url = "http://api.store.example/goods/queryGoodsDetailListByPage.json";
		NormalPostRequest objRequest = new NormalPostRequest(url,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject obj) {
						// Called on success and on error alike, so the pull indicator always
						// stops.
						searchResult.onRefreshComplete();
						SearchResultResponseModel model = new SearchResultResponseModel(
								obj);
						LogUtils.Log("model-->status=" + model.status.toString());
						// searchOk stays false for a failed status, a missing body or list, or an
						// empty page.
						boolean searchOk = false;
						if (model.isRequestSuccess()) {
							if (model.body != null && model.body.list != null) {
								if (model.body.list.size() > 0) {
									searchOk = true;
									mContentListAdapter
											.addPageItems(model.body.list);
								}
								// Runs even for an empty page, so totalCount 0 turns paging off at
								// once; e.g. totalCount 25 and an adapter holding 25 items
								// disables further pulls.
								if (mContentListAdapter.getCount() >= model.body.totalCount) {
									searchResult
											.setMode(PullToRefreshBase.Mode.DISABLED);
								}
							}
						}
						// Only the first page toggles list against tip and hides the progress bar;
						// later pages just append.
						if (pageIndex == 0) {
							showSearchEnd(searchOk);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						searchResult.onRefreshComplete();
						if (pageIndex == 0) {
							showSearchEnd(false);
						}
						LogUtils.Log("error=" + error.getMessage());
					}
				}, params);

		VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE,
				readFromCache);
	}

	private void showSearchProgress() {
		mSeachProgress.setVisibility(View.VISIBLE);
		mSearchBtn.setVisibility(View.GONE);
	}

	private void showSearchEnd(boolean hasResult) {
		if (hasResult) {
			searchResult.setVisibility(View.VISIBLE);
			mNoResultTips.setVisibility(View.GONE);
		} else {
			searchResult.setVisibility(View.GONE);
			mNoResultTips.setVisibility(View.VISIBLE);
		}
		mSearchBtn.setVisibility(View.VISIBLE);
		mSeachProgress.setVisibility(View.GONE);
	}

	private void updateSearchHistory(String word) {
		// When full, the entry with the smallest timestamp, the oldest search, is evicted before
		// the new word goes in.
		if (mHistoryMap.size() == Constants.SEARCH_HISTORY_RECORD_NUM) {
			String minElem = "";
			for (String elem : mHistoryMap.keySet()) {
				if (TextUtils.isEmpty(minElem)
						|| (mHistoryMap.get(elem) < mHistoryMap.get(minElem))) {
					minElem = elem;
				}
			}
			mHistoryMap.remove(minElem);
		}
		// A word already present just gets a newer time, which moves it to the top when redrawn.
		mHistoryMap.put(word,
				System.currentTimeMillis());
		selectHistoryWordToView();
	}

	private void getHotWords() {
		String url = Urls.getSecretUrl("http://api.store.example/hotword.json", "?");
		JsonObjectRequest objRequest = new JsonObjectRequest(url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject obj) {
						// Sends the response to the UI thread through hotwordHandler with arg1 set
						// to HTTP_OK.
						Message msg = new Message();
						msg.arg1 = HttpURLConnection.HTTP_OK;
						msg.obj = obj;
						hotwordHandler.sendMessage(msg);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtils.Log("error=" + error.getMessage());
					}
				});
		objRequest.setTag("obj");
		VolleyManager.getInstance().addJsonObjectRequest(objRequest, 1,
				!NetworkUtils.isNetworkConnected(GoodsSearchActivity.this));
	}

	Handler hotwordHandler = new BaseHandler<GoodsSearchActivity>(this) {
		@Override
		public void handleMessage(Message msg) {
			// Only HTTP_PRECON_FAILED is skipped, and the listener above always sends HTTP_OK, so
			// each response it sends is parsed.
			if (msg.arg1 != HttpURLConnection.HTTP_PRECON_FAILED) {
				HotwordsResponseModel model = new HotwordsResponseModel(
						(JSONObject) msg.obj);
				LogUtils.Log("model-->statusCode=" + model.status.respCode);
				if (model.isRequestSuccess()) {
					LogUtils.Log("get recommend success! count="
							+ model.data.size());
					initHotwords(model);
				} else {
					LogUtils.Log(model.status.toString());
				}
			}
		}
	};

	private void initHotwords(HotwordsResponseModel model) {
		// The cast needs model.data to be an ArrayList.
		mHotWordList = (ArrayList<String>) model.data;
		selectHotWordToView();
	}

	@SuppressWarnings("unchecked")
	private void initHistoryWord() {
		SharedPreferences schPrf = getSharedPreferences(
				Constants.SEARCH_HISTORY, MODE_PRIVATE);
		// The cast relies on every value in that file being a Long, as recordSearchHistory writes
		// them.
		mHistoryMap = (HashMap<String, Long>) schPrf.getAll();
		selectHistoryWordToView();
	}

	private void selectHistoryWordToView() {
		// Keys by time so the descending walk lists newest first; e.g. {a:100, b:300} shows b then
		// a, and two words with the same time keep only the later one put.
		TreeMap<Long, String> treeMap = new TreeMap<Long, String>();
		for (Map.Entry<String, Long> entry : mHistoryMap.entrySet()) {
			treeMap.put(entry.getValue(), entry.getKey());
		}
		// Rebuilds the rows from scratch on each call, so the view always matches the map.
		mScrollHistoryLayout.removeAllViews();
		for (Long key : treeMap.descendingKeySet()) {
			final String content = treeMap.get(key);
			View historyWordItem = mInflater.inflate(
					R.layout.item_search_history_word, null);
			historyWordItem.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tapping a history row runs the same search path as typing the word.
					onProcessSearch(content);
				}

			});
			TextView historyWordTv = (TextView) historyWordItem
					.findViewById(R.id.word_item_text);
			historyWordTv.setText(treeMap.get(key));
			mScrollHistoryLayout.addView(historyWordItem);
		}
	}

	private void selectHotWordToView() {
		if (mHotWordList != null && !mHotWordList.isEmpty()) {
			int totalNum = mHotWordList.size();
			// Picks up to HOT_WORD_SHOW_COUNT distinct words; fetchList returns them in list
			// order, not draw order.
			ArrayList<Integer> indexList = FileUtil.randomFetch(Constants.HOT_WORD_SHOW_COUNT,
					totalNum);
			final ArrayList<String> contentList = FileUtil.fetchList(
					mHotWordList, indexList);
			Random random = new Random();
			// Starts at the array length, an index no draw can return, so the first button may
			// take any colour.
			int lastColorIndex = HOT_WORD_BACKGROUND.length;
			// One params object is shared by every button, so all get height 30dp and 5dp margins.
			ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewUtils.dipToPixel(30));
			int basePix = ViewUtils.dipToPixel(5);
			int roundRadius = ViewUtils.dipToPixel(20);
			mlp.bottomMargin = basePix;
			mlp.rightMargin = basePix;
			mlp.topMargin = basePix;
			mlp.leftMargin = basePix;
			for (final String content : contentList) {
				LButton textView = new LButton(this);
				textView.setRoundRadius(roundRadius);
				textView.setText(content);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				textView.setLayoutParams(mlp);
				textView.setPadding(basePix * 2, basePix, basePix * 2, basePix);
				int colorIndex = lastColorIndex;
				// Redraws until the colour differs from the previous button's; e.g. after index 2
				// a draw of 2 is rejected.
				do {
					colorIndex = random
							.nextInt(HOT_WORD_BACKGROUND.length);
				} while (colorIndex == lastColorIndex);
				lastColorIndex = colorIndex;
				textView.setBackgroundResource(HOT_WORD_BACKGROUND[colorIndex]);
				textView.setTextColor(getResources()
						.getColor(android.R.color.white));
				textView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onProcessSearch(content);
					}
				});
				// Buttons are appended to mFlowLayout without removing earlier ones.
				mFlowLayout.addView(textView);
			}
		}
	}
}
