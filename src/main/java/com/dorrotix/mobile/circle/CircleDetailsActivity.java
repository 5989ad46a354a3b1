/*
 * Shows one circle topic, passed as a Serializable "topic" Intent extra, as a header (image
 * banner, author, avatar, age, comment and like counts) above a paged pull-to-refresh list of its
 * comments. requestCommentsList fetches pages using the adapter's next page index, and the list
 * mode records whether more remain: BOTH while they do, PULL_FROM_START once the adapter holds
 * every comment. Liking and commenting post to the server after a login check and, on success,
 * bump the counts kept in mTopic and its header views; a successful comment also empties the list
 * and refreshes it.
 */
package com.dorrotix.mobile.circle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.cy.volley.toolbox.NormalPostRequest;
import com.dorrotix.mobile.Constants;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.UserInfo;
import com.dorrotix.mobile.VolleyManager;
import com.dorrotix.mobile.base.BaseFragmentActivity;
import com.dorrotix.mobile.base.BaseResponseModel;
import com.dorrotix.mobile.circle.adapter.CircleCommentsListAdapter;
import com.dorrotix.mobile.circle.adapter.CircleListAdapter;
import com.dorrotix.mobile.circle.model.CircleCommentsListResponseModel;
import com.dorrotix.mobile.circle.model.Topic;
import com.dorrotix.mobile.me.LoginActivity;
import com.dorrotix.mobile.pulltorefresh.PullToRefreshListView;
import com.dorrotix.mobile.pulltorefresh.library.PullToRefreshBase;
import com.dorrotix.mobile.utils.DateTimeUtils;
import com.dorrotix.mobile.utils.LogUtils;
import com.dorrotix.mobile.utils.NetworkUtils;
import com.dorrotix.mobile.utils.ViewUtils;
import com.dorrotix.mobile.widget.Banner;
import com.dorrotix.mobile.widget.CommentDialog;
import com.dorrotix.mobile.widget.PicDetailsDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CircleDetailsActivity extends BaseFragmentActivity implements
        View.OnClickListener {
    private Topic mTopic;
    private TextView mName;
    private TextView mDate;
    private TextView mContent;
    private TextView mCommentNum;
    private TextView mLikeNum;
    private View mCommentIcon;
    private View mLikeIcon;
    private View mShareIcon;
    private ImageView mAvatar;
    private Banner mBanner;
    private RelativeLayout mTopBar;
    private PullToRefreshListView mContentListView;
    private CircleCommentsListAdapter mContentListAdapter;
    private View mBottomBar;

    /**
     * The topic goes in under the "topic" key, which onCreate reads back with
     * getSerializableExtra.
     */
    public static void startSelf(Context ctx, Topic topic) {
        Intent i = new Intent();
        i.setClass(ctx, CircleDetailsActivity.class);
        i.putExtra("topic", topic);
        ctx.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mTopic = (Topic) getIntent().getSerializableExtra("topic");
        setContentView(R.layout.activity_circle_detail);
        super.onCreate(savedInstanceState);
        // initView builds the adapter that the request below asks for its page index, so it must
        // run first; useCache is true only when no network is connected.
        initView();
        requestCommentsList(!NetworkUtils.isNetworkConnected(this),
                mContentListAdapter.getNextPageIndex(), false);
    }


    @Override
    public void onPause() {
        super.onPause();
        // mBanner is created during initView, so these lifecycle calls depend on onCreate having
        // completed.
        mBanner.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mBanner.resume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mBanner.destroy();
    }

    protected void initView() {
        mTopBar = (RelativeLayout) findViewById(R.id.title_bar);
        findViewById(R.id.btn_left).setOnClickListener(this);
        // Cart and favourite buttons of the title bar are hidden with INVISIBLE, so they still
        // keep their space in the layout.
        findViewById(R.id.btn_shopcart).setVisibility(View.INVISIBLE);
        findViewById(R.id.btn_fav).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.tv_title)).setText("圈子详情");
        mContentListAdapter = new CircleCommentsListAdapter(this, this, null);
        mContentListView = (PullToRefreshListView) findViewById(R.id.content);
        mContentListView.setAdapter(mContentListAdapter);
        mContentListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                    @Override
                    public void onRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // Serves both pull directions; which page it asks for depends on whether
                        // the pull-event listener below has just emptied the adapter. useCache is
                        // true only when offline.
                        requestCommentsList(!NetworkUtils.isNetworkConnected(CircleDetailsActivity.this),
                                mContentListAdapter.getNextPageIndex(), false);
                    }
                });
        // Pulling from the top re-enables both directions and empties the adapter, so the next
        // page index the refresh listener above asks for is taken from an empty list. Pulling from
        // the bottom keeps the items and the listener asks for the following page.
        mContentListView
                .setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
                    @Override
                    public void onPullEvent(
                            PullToRefreshBase<ListView> refreshView,
                            PullToRefreshBase.State state,
                            PullToRefreshBase.Mode direction) {
                        LogUtils.Log("state=" + state.name() + ",direction="
                                + direction.name());
                        if (state == PullToRefreshBase.State.REFRESHING) {
                            if (direction == PullToRefreshBase.Mode.PULL_FROM_START) {
                                mContentListView.setMode(PullToRefreshBase.Mode.BOTH);
                                mContentListAdapter.cleanData();
                            }
                        }
                    }
                });
        // The header needs both mTopic and mContentListView already set, since it is inflated
        // against the list and added as its header view.
        initListHeaderView(mTopic);
        // bottom_comment does not take taps itself; the comment dialog is reached through the
        // bottom_bar click listener set next.
        findViewById(R.id.bottom_comment).setClickable(false);
        mBottomBar = findViewById(R.id.bottom_bar);
        mBottomBar.setOnClickListener(this);
    }

    private void initListHeaderView(final Topic model) {
        // Inflated with the list as parent but not attached, so the list supplies the layout
        // params; addHeaderView attaches it further down.
        LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(
                R.layout.common_circles_banner,
                mContentListView.getRefreshableView(), false);
        mBanner = (Banner) view.findViewById(R.id.banner);
        // Banner width is the screen width less 40 dp, and its height follows PIC_H_W_RATIO. For
        // example, a 1080 px screen where 40 dp is 120 px gives a 960 px wide banner, which a
        // ratio of 0.5 would make 480 px tall.
        int bannerWidth = ViewUtils.getScreenWidth(this) - ViewUtils.dipToPixel(40);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                bannerWidth, (int) (bannerWidth * CircleListAdapter.PIC_H_W_RATIO));
        // Left, right and top margins of 10 dp; the left and right ones account for 20 dp of the
        // 40 dp taken off the width.
        int margin = ViewUtils.dipToPixel(10);
        params.rightMargin = margin;
        params.leftMargin = margin;
        params.topMargin = margin;
        mBanner.setLayoutParams(params);

        mName = (TextView) view.findViewById(R.id.name);
        mDate = (TextView) view.findViewById(R.id.date);
        mContent = (TextView) view.findViewById(R.id.comment);
        mCommentNum = (TextView) view.findViewById(R.id.comment_num);
        mLikeNum = (TextView) view.findViewById(R.id.like_num);
        mCommentIcon = view.findViewById(R.id.comment_icon);
        mLikeIcon = view.findViewById(R.id.like_icon);
        mShareIcon = view.findViewById(R.id.share_icon);
        mAvatar = (ImageView) view.findViewById(R.id.avatar);
        mContentListView.getRefreshableView().addHeaderView(view);
        initBanner(model);
        // These counts come from the topic fields that like and comment increment before
        // refreshing these same views.
        mName.setText(model.userDetail.nickName);
        mContent.setText(model.content);
        mCommentNum.setText(String.valueOf(model.reviewNum));
        mLikeNum.setText(String.valueOf(model.loveNum));
        mLikeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                like(model);
            }
        });
        mCommentIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCommentDialog(model);
            }
        });
        mDate.setText(DateTimeUtils.getTime2Now(model.createdAt));
        if (!TextUtils.isEmpty(model.userDetail.userIcon)) {
            ImageLoader loader = VolleyManager.getInstance().getImageLoader();
            // Volley's ImageLoader may call onResponse immediately with no bitmap and again when
            // the image arrives, so only a non-null bitmap is set. On error the avatar keeps
            // whatever the layout gives it.
            loader.get(model.userDetail.userIcon, new ImageLoader.ImageListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }

                @Override
                public void onResponse(ImageLoader.ImageContainer container,
                                       boolean isImmediate) {
                    if (container.getBitmap() != null) {
                        mAvatar.setImageBitmap(container.getBitmap());
                    }
                }
            });
        } else {
            // With no icon URL, the default avatar drawable is used and no request is made.
            mAvatar.setImageResource(R.drawable.default_avatar);
        }
    }

    private void showCommentDialog(final Topic topic) {
        // The dialog opens only when goToLoginIfNeeded returns false, and an empty submission is
        // dropped before any request is sent.
        if (!LoginActivity.goToLoginIfNeeded(CircleDetailsActivity.this)) {
            new CommentDialog(this, new CommentDialog.OnCommentListener() {
                @Override
                public void onComment(String text) {
                    if (!TextUtils.isEmpty(text)) {
                        comment(topic, text);
                    }
                }
            });
        }
    }

    private void initBanner(final Topic model) {
        List<String> banners = new ArrayList<String>();
        // imageUrl is split on commas if it holds any, otherwise on semicolons, and empty pieces
        // are skipped. So "a.jpg;;b.jpg" gives a.jpg and b.jpg, while "a;b,c" splits only at the
        // comma into "a;b" and "c". An empty imageUrl gives the banner an empty list.
        if (!TextUtils.isEmpty(model.imageUrl)) {
            String spliter = ";";
            if (model.imageUrl.contains(",")) {
                spliter = ",";
            }
            String[] pics = model.imageUrl.split(spliter);
            for (String pic : pics) {
                if (!TextUtils.isEmpty(pic)) {
                    banners.add(pic);
                }
            }
        }
        mBanner.setData(banners);
        mBanner.setOnItemClickListener(new Banner.OnItemClickListener() {
            @Override
            public void onItemClick(int position, String bannerUrl) {
                // Tapping an image opens PicDetailsDialog with that image's URL; the position is
                // not used.
                new PicDetailsDialog(CircleDetailsActivity.this,bannerUrl);
            }
        });
    }

    /**
     * 评论
     */
    private void comment(final Topic topic, String text) {
        // Login is checked again here as well as in showCommentDialog; sessionId, topicId and the
        // comment text form the POST parameters.
        if (!LoginActivity.goToLoginIfNeeded(CircleDetailsActivity.this)) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("sessionId",
                    UserInfo.getInstance().sessionId);
            params.put("topicId", String.valueOf(topic.topicId));
            params.put("content", text);

            NormalPostRequest objRequest = new NormalPostRequest(
                    "https://api.shop.example/group/reviewTopic.json", new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject obj) {
                    BaseResponseModel<Object> model = new BaseResponseModel<Object>(
                            obj);
                    LogUtils.Log("model-->status="
                            + model.status.toString());
                    if (model.isRequestSuccess()) {
                        Toast.makeText(CircleDetailsActivity.this, "已评论",
                                Toast.LENGTH_SHORT).show();
                        // Every caller passes mTopic, so bumping topic keeps mTopic and the header
                        // count in step without re-reading the topic.
                        topic.reviewNum++;
                        mCommentNum.setText(String.valueOf(topic.reviewNum));
                        // Mode BOTH re-enables loading more, and the adapter is emptied without
                        // redrawing. setRefreshing then starts a refresh, and the refresh listener
                        // takes its next page index from the emptied adapter, so the list reloads
                        // from its start.
                        mContentListView.setMode(PullToRefreshBase.Mode.BOTH);
                        mContentListAdapter.cleanDataWithoutRefreshView();
                        mContentListView.setRefreshing();
                    } else {
                        // For a failure status the server's respMsg is shown unchanged.
                        Toast.makeText(CircleDetailsActivity.this, model.status.respMsg,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LogUtils.Log("error=" + error.getMessage());
                    Toast.makeText(CircleDetailsActivity.this, "网络异常，请重试",
                            Toast.LENGTH_SHORT).show();
                }
            }, params);

            objRequest.setForceRefresh(true);
            // The third argument is false here; requestCommentsList passes its useCache flag in
            // this place, and both comment and like always send false.
            VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE,
                    false);
        }
    }

    /*
     * 点赞
	 */
    private void like(final Topic topic) {
        // Same login gate and request shape as comment, without the content parameter.
        if (!LoginActivity.goToLoginIfNeeded(CircleDetailsActivity.this)) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("sessionId",
                    UserInfo.getInstance().sessionId);
            params.put("topicId", String.valueOf(topic.topicId));

            NormalPostRequest objRequest = new NormalPostRequest(
                    "https://api.shop.example/group/loveTopic.json", new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject obj) {
                    BaseResponseModel<Object> model = new BaseResponseModel<Object>(
                            obj);
                    LogUtils.Log("model-->status="
                            + model.status.toString());
                    if (model.isRequestSuccess()) {
                        Toast.makeText(CircleDetailsActivity.this, "点赞成功",
                                Toast.LENGTH_SHORT).show();
                        // loveNum changes only on a success status, so a failed status or a
                        // network error leaves the shown count as it was.
                        topic.loveNum++;
                        mLikeNum.setText(String.valueOf(topic.loveNum));
                    } else {
                        Toast.makeText(CircleDetailsActivity.this, model.status.respMsg,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LogUtils.Log("error=" + error.getMessage());
                    Toast.makeText(CircleDetailsActivity.this, "网络异常，稍后再试",
                            Toast.LENGTH_SHORT).show();
                }
            }, params);

            objRequest.setForceRefresh(true);
            VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE,
                    false);
        }
    }

    /**
     * 请求评论列表
     */
    private void requestCommentsList(boolean useCache, final int pageIndex,
                                     final boolean scorllBottom) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("sessionId",
                UserInfo.getInstance().sessionId);
        // Page 0 is the first page, as the scroll-to-top check below treats it; pageSize is the
        // shared default page size.
        params.put("topicId", String.valueOf(mTopic.topicId));
        params.put("pageIndex", String.valueOf(pageIndex));
        params.put("pageSize", String.valueOf(Constants.DEFAULT_PAGE_SIZE));

        NormalPostRequest objRequest = new NormalPostRequest(
                "https://api.shop.example/group/getTopicReviewList.json",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject obj) {
                        // onRefreshComplete runs first in both the success and error paths, so the
                        // pull indicator stops even for a failure status or a missing body.
                        mContentListView.onRefreshComplete();
                        CircleCommentsListResponseModel model = new CircleCommentsListResponseModel(
                                obj);
                        LogUtils.Log("model-->status="
                                + model.status.toString());
                        if (model.isRequestSuccess()) {
                            if (model.body != null && model.body.list != null) {
                                // Rows are only appended here. Clearing happens in the pull-event
                                // listener or after a comment, before the request is sent.
                                if (model.body.list.size() > 0) {
                                    mContentListAdapter.addPageItems(model.body.list);
                                }
                                // reviewNum is the total comment count; once the adapter holds
                                // that many, pulling from the end is turned off. With 23 comments
                                // and 10 per page, pages 0 and 1 leave 20 rows and mode BOTH, and
                                // page 2 brings the total to 23 and sets PULL_FROM_START.
                                if (mContentListAdapter.getCount() >= model.body.reviewNum) {
                                    mContentListView
                                            .setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                }
                                // For the first page the list jumps to its top. The jump is posted
                                // with a 10 ms delay, so it runs after the list has taken in the
                                // new rows.
                                if (pageIndex == 0) {
                                    mContentListView.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            mContentListView.getRefreshableView()
                                                    .setSelection(0);
                                        }
                                    }, 10);
                                }
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors only stop the indicator and log. The adapter and mode are left untouched,
                // so the next pull asks for the same page again.
                mContentListView.onRefreshComplete();
                LogUtils.Log("error=" + error.getMessage());
            }
        }, params);

        VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE,
                useCache);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bottom_bar:
                showCommentDialog(mTopic);
                break;
            case R.id.btn_left:
                finish();
                break;
            default:
                break;
        }
    }
}
