/*
 * Shows a swipeable strip of promotional banners as the header of a pull-to-refresh list and keeps
 * it turning on its own. initView must run first, because it builds the header, pager and
 * indicators that every later method uses. refreshRecommendData posts a request, and its JSON
 * travels through the handler into initData. initData fills the adapter, resets the dots and
 * title, and restarts auto-play. With more than one banner, the adapter wraps the list with a copy
 * at each end, and the page-change listener jumps silently from those copies back to the real
 * pages, so swiping and auto-play look endless.
 */
package com.dorrotix.mobile.homepage;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cy.volley.toolbox.NormalPostRequest;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.VolleyManager;
import com.dorrotix.mobile.base.BaseHandler;
import com.dorrotix.mobile.goods.details.GoodsDetailsActivity;
import com.dorrotix.mobile.homepage.adapter.PicksHeaderAdapter;
import com.dorrotix.mobile.homepage.model.TopRecommendResponseModel;
import com.dorrotix.mobile.promotion.PromotionActivity;
import com.dorrotix.mobile.pulltorefresh.PullToRefreshListView;
import com.dorrotix.mobile.utils.LogUtils;
import com.dorrotix.mobile.utils.ViewUtils;
import com.dorrotix.mobile.widget.ChildViewPager;
import com.dorrotix.mobile.widget.ImageViewPageIndicator;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TopRecommended {

    /**
     * Milliseconds between automatic page turns, and also the first wait after startAutoSwitch.
     */
    private static final int AUTO_PLAY_AD_DURATION = 5000;
    /**
     * Banner height as a share of screen width.
     */
    private static final float RECOMMEND_PIC_H_W_RATIO = 0.4f;
    private PullToRefreshListView listView;
    private ChildViewPager mViewPager;
    private ImageViewPageIndicator mDotIndicator;
    private TextView mTitleIndicator;
    private PicksHeaderAdapter mAdapter;
    private View headerView;
    private Activity mActivity;

    public static TopRecommended newInstance() {
        return new TopRecommended();
    }

    public void initView(Activity activity, PullToRefreshListView contentList) {
        mActivity = activity;
        listView = contentList;

        headerView = View.inflate(activity, R.layout.picks_courses_header, null);
        mViewPager = (ChildViewPager) headerView.findViewById(R.id.recommend);
        mViewPager.setOnSingleTouchListener(recommendsTouchListener);
        // The pager is as wide as the screen and 0.4 of that high, so a 1080-pixel-wide screen
        // gives 1080 x 432.
        int screenW = ViewUtils.getScreenWidth(activity);
        mViewPager.setLayoutParams(new RelativeLayout.LayoutParams(screenW,
                (int) (screenW * RECOMMEND_PIC_H_W_RATIO)));
        mDotIndicator = (ImageViewPageIndicator) headerView.findViewById(R.id.page_indicator);
        // The adapter starts with wrapping on, but initData sets it again from the banner count on
        // every load.
        mAdapter = new PicksHeaderAdapter(activity, true);
        listView.getRefreshableView().addHeaderView(headerView);
        mTitleIndicator = (TextView) headerView.findViewById(R.id.title);

    }

    public void refreshRecommendData(int positionType,
                                     boolean loadCache,
                                     final OnRefreshCallback callback) {

        String url = "http://api.shop.example/sys/getBannerList.json";
        Map<String, String> params = new HashMap<String, String>();
        params.put("positionType", String.valueOf(positionType));
        // The success listener only queues the JSON on the handler, so the callback reports
        // completion before the banners are drawn. On error, only the callback learns of it, and
        // the header keeps whatever it showed before.
        NormalPostRequest objRequest = new NormalPostRequest(
                url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject msgVO) {
                        Message msg = new Message();
                        msg.arg1 = HttpURLConnection.HTTP_OK;
                        msg.obj = msgVO;
                        handler.sendMessage(msg);
                        if (null != callback) {
                            callback.onRefreshCompleted(true);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtils.Log("error=" + error.getMessage());
                        if (null != callback) {
                            callback.onRefreshCompleted(false);
                        }
                    }
                },
                params);
        VolleyManager.getInstance().addJsonObjectRequest(objRequest, 1, loadCache);
    }

    /**
     * Parses the queued JSON on the handler's looper, and only a model whose isRequestSuccess is
     * true reaches initData; otherwise the status is logged and the header is left as it was. The
     * same handler also runs the self-reposting switchTask.
     */
    Handler handler = new BaseHandler<TopRecommended>(this) {

        @Override
        public void handleMessage(Message msg) {

            // 412 marks a failed request; nothing to show then
            if (msg.arg1 != HttpURLConnection.HTTP_PRECON_FAILED) {
                LogUtils.Log("recommend response-->" + msg.obj.toString());
                TopRecommendResponseModel result =
                        new TopRecommendResponseModel((JSONObject) msg.obj);
                if (result.isRequestSuccess()) {
                    LogUtils.Log("get recommend success! count=" + result.body.bannerList.size());
                    initData(result);
                } else {
                    LogUtils.Log(result.status.toString());
                }
            }
        }
    };

    /**
     * A null or empty banner list changes nothing, so the old pages stay. reset must come before
     * initData because the adapter appends. With three banners A, B, C the pages become C, A, B,
     * C, A, and the pager starts on page 1 (A) with dot 0. A single banner gives one page at 0
     * with no wrapping and no auto-play.
     */
    public void initData(TopRecommendResponseModel response) {
        if (response != null && response.body != null && response.body.bannerList != null
                && response.body.bannerList
                        .size() > 0) {
            mAdapter.reset();
            mAdapter.setInfinity(response.body.bannerList.size() > 1);
            mAdapter.initData(response.body.bannerList);
            mViewPager.setAdapter(mAdapter);
            mViewPager.setOnPageChangeListener(onPageChangeListener);

            mDotIndicator.reset();
            mDotIndicator.initialize(mAdapter.getValidCount(), 0);

            mViewPager.setCurrentItem(response.body.bannerList.size() > 1 ? 1 : 0, false);
            upateCurrentIndicator(response.body.bannerList.size() > 1 ? 1 : 0);

            // Stopping first removes any queued switchTask, so repeated refreshes never leave two
            // reposting chains running at once.
            stopAutoSwitch();
            if (response.body.bannerList.size() > 1) {
                startAutoSwitch();
            }
        }
    }

    public interface OnRefreshCallback {
        void onRefreshCompleted(boolean success);
    }

    /**
     * Taps flagged by isFastDoubleClick are ignored. A positive goodsId wins over activityId, and
     * a banner with neither does nothing.
     */
    private ChildViewPager.OnSingleTouchListener recommendsTouchListener = new ChildViewPager.OnSingleTouchListener() {

        @Override
        public void onSingleTouch() {
            if (!ViewUtils.isFastDoubleClick()) {
                TopRecommendResponseModel.Banner banner = mAdapter
                        .getBanner(mViewPager.getCurrentItem());
                if (banner.goodsId > 0) {
                    GoodsDetailsActivity.startSelfById(mActivity, banner.goodsId);
                } else if (banner.activityId > 0) {
                    PromotionActivity.startSelf(mActivity, banner.activityId, banner.activityName,
                            banner.imageUrl);
                }
            }
        }
    };

    /**
     * isAuto gates only the page turn, not the posting: while it is false the task keeps reposting
     * itself every 5000 ms but skips the turn.
     */
    private boolean isAuto = true;
    private Runnable switchTask = new Runnable() {
        @Override
        public void run() {
            // Turns only while the pager is idle, so auto-play never moves a page the user is
            // dragging or that is still settling.
            if (isAuto && scrollState == ViewPager.SCROLL_STATE_IDLE) {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                upateCurrentIndicator(mViewPager.getCurrentItem());
            }
            handler.postDelayed(this, AUTO_PLAY_AD_DURATION);
        }
    };

    private void startAutoSwitch() {
        handler.postDelayed(switchTask, AUTO_PLAY_AD_DURATION);
        isAuto = true;
    }

    private void stopAutoSwitch() {
        handler.removeCallbacks(switchTask);
        isAuto = false;
    }

    /**
     * Leaves switchTask queued and only clears the flag, so resume takes effect at the next tick
     * without posting again.
     */
    private void pauseAutoSwitch() {
        isAuto = false;
    }

    private void resumeAutoSwitch() {
        isAuto = true;
    }

    private int scrollState = ViewPager.SCROLL_STATE_IDLE;
    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        // changePosition holds the real page to jump to after landing on a wrap copy, and -1 means
        // no jump is pending. lastPosition stays -1 until the first selection, so that first
        // selection never updates the indicator.
        private int changePosition = -1;
        private int lastPosition = -1;

        @Override
        public void onPageSelected(int position) {
            // With three banners (five pages), landing on page 0, the copy of C, maps to 3, and
            // landing on page 4, the copy of A, maps to 1. The indicator is then updated with the
            // mapped page.
            if (mAdapter.getValidCount() > 1) {
                if (position == 0) {
                    changePosition = mAdapter.getValidCount();
                    position = changePosition;
                } else if (position == mAdapter.getCount() - 1) {
                    changePosition = 1;
                    position = changePosition;
                }
            }
            if (lastPosition >= 0) {
                if (lastPosition != position && position >= 0) {
                    upateCurrentIndicator(position);
                }
            }
            lastPosition = position;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
            // The silent jump waits for idle so the slide onto the copy finishes first; since the
            // copy shows the same banner, the swap cannot be seen.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                if (changePosition > 0) {
                    mViewPager.setCurrentItem(changePosition, false);
                }
            }
            // The target is cleared whenever the state becomes idle or settling, so it lives only
            // from one selection until the next of these states.
            if (state == ViewPager.SCROLL_STATE_IDLE
                    || state == ViewPager.SCROLL_STATE_SETTLING) {
                changePosition = -1;
            }
        }
    };

    public void pause() {
        pauseAutoSwitch();
    }

    public void resume() {
        resumeAutoSwitch();
    }

    public void destroy() {
        stopAutoSwitch();
    }

    /**
     * Wrapped pages count from 1, so page 1 lights dot 0. The title falls back to activityName
     * when bannerName is empty.
     */
    private void upateCurrentIndicator(int position) {
        mDotIndicator.updateState(position - 1);
        String title = mAdapter.getBanner(position).bannerName;
        if (TextUtils.isEmpty(title)) {
            title = mAdapter.getBanner(position).activityName;
        }
        mTitleIndicator.setText(title);
    }
}
