/*
 * Shows one product's detail page: it fetches the goods record by id, fills a list header with
 * banner, price, description, detail picture and size/color spinners, and pages the product's
 * reviews into the list below. onCreate reads the id, builds the views in initView, then starts
 * the detail request and the pull-to-refresh that loads reviews. The detail response is posted to
 * the UI queue and handed to initData, which stores it in mGoods; favoriting, buying, review
 * posting and customer chat all read that field afterwards. startLoad, loadSuccess and loadFail
 * switch between the progress, list and error layouts, and tapping the error layout repeats the
 * detail request.
 */
package com.dorrotix.mobile.goods.details;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cy.volley.toolbox.ImageLoader;
import com.cy.volley.toolbox.NormalPostRequest;
import com.dorrotix.mobile.Constants;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.UserInfo;
import com.dorrotix.mobile.VolleyManager;
import com.dorrotix.mobile.base.BaseFragmentActivity;
import com.dorrotix.mobile.base.BaseResponseModel;
import com.dorrotix.mobile.cart.CartActivity;
import com.dorrotix.mobile.cart.CartManager;
import com.dorrotix.mobile.cart.OrderConfirmActivity;
import com.dorrotix.mobile.goods.details.model.GoodsDetailsResponseModel;
import com.dorrotix.mobile.me.LoginActivity;
import com.dorrotix.mobile.meiqia.MeiQiaManager;
import com.dorrotix.mobile.pulltorefresh.PullToRefreshListView;
import com.dorrotix.mobile.pulltorefresh.library.PullToRefreshBase;
import com.dorrotix.mobile.utils.DateTimeUtils;
import com.dorrotix.mobile.utils.LogUtils;
import com.dorrotix.mobile.utils.NetworkUtils;
import com.dorrotix.mobile.utils.StringsUtils;
import com.dorrotix.mobile.utils.ViewUtils;
import com.dorrotix.mobile.widget.Banner;
import com.dorrotix.mobile.widget.CommentDialog;
import com.dorrotix.mobile.widget.NumBubbleTextView;
import com.dorrotix.mobile.widget.PicDetailsDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Single click listener for the title bar, bottom bar, error layout and list header buttons;
 * onClick dispatches on view id.
 */
public class GoodsDetailsActivity extends BaseFragmentActivity implements View.OnClickListener {
    private PullToRefreshListView mContentListView;
    private GoodsCommentsListAdapter mContentListAdapter;
    private RelativeLayout mTopBar;
    private View mBottomBar;
    private View mCommentIcon;
    private TextView mGoodsTag;
    private TextView mGoodsDesc;
    private TextView mTitle;
    private TextView mPrice;
    private TextView mGoodsDate;
    private TextView mFavNum;
    private TextView mCommentNum;
    private TextView mChooseTitle;
    private LinearLayout mChoosePanel;
    private Banner mBanner;
    private int mGoodsId;
    /**
     * Stays null until a detail response reaches initData, which is why several click branches
     * check it before acting.
     */
    private GoodsDetailsResponseModel.Goods mGoods;
    private ImageView mPicDetails;
    private RelativeLayout mDetailLoadingProgress;
    private RelativeLayout mErrorLayout;

    /**
     * Opens this screen for one product; the id travels as the "goods_id" int extra that onCreate
     * reads back.
     */
    public static void startSelfById(Context context, int goodsId) {
        Intent startIntent = new Intent();
        startIntent.setClass(context, GoodsDetailsActivity.class);
        startIntent.putExtra("goods_id", goodsId);
        context.startActivity(startIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A missing extra yields -1, which is still sent to the server as the goodsId parameter.
        mGoodsId = getIntent().getIntExtra("goods_id", -1);
        setContentView(R.layout.activity_goods_detail);
        super.onCreate(savedInstanceState);
        initView();
        // The detail request and the review paging run independently; reviews do not wait for the
        // detail data.
        requestGoodsDetail(mGoodsId);
        // Entering the refreshing state fires the refresh listener registered in initView, which
        // requests the first review page.
        mContentListView.setRefreshing();
    }

    /** 根据传入的goodId获取商品详情*/
    public void requestGoodsDetail(int goodsId) {
    	 // Hides the list and error layout behind the progress layout before the request goes out.
    	 startLoad();
        Map<String, String> params = new HashMap<String, String>();
        params.put("goodsId", String.valueOf(goodsId));
        NormalPostRequest objRequest = new NormalPostRequest("http://api.shop.example/goods/queryGoodsDetailById.json",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject obj) {
                        final GoodsDetailsResponseModel model = new GoodsDetailsResponseModel(obj);
                        LogUtils.Log("model-->status=" + model.status.toString());
                        // All three checks must pass; a success status with an empty body still
                        // counts as a failure and shows the error layout.
                        if(model.isRequestSuccess() && model.body != null && model.body.item != null) {
                        	// Posting through a view queues initData on the main thread's message
                        	// queue instead of running it inside the callback.
                        	mDetailLoadingProgress.post(new Runnable() {
                        		public void run() {
                        			initData(model.body.item);
                        		}
                        	});
                        } else {
                        	// The server's respMsg is shown verbatim as the failure text.
                        	Toast.makeText(GoodsDetailsActivity.this, model.status.respMsg, Toast.LENGTH_SHORT).show();
                        	loadFail();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtils.Log("error=" + error.getMessage());
                        Toast.makeText(GoodsDetailsActivity.this, "网络异常，请重试",
                                Toast.LENGTH_SHORT).show();
                        loadFail();
                    }
                }, params);
        // The last flag is true only while the device reports no network connection.
        VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE, !NetworkUtils.isNetworkConnected(this));
    }

    @SuppressWarnings("deprecation")
    protected void initView() {
        mTopBar = (RelativeLayout) findViewById(R.id.title_bar);
        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.btn_shopcart).setOnClickListener(this);
        findViewById(R.id.btn_fav).setOnClickListener(this);
        findViewById(R.id.cs_button).setOnClickListener(this);
        mDetailLoadingProgress=(RelativeLayout)findViewById(R.id.detail_loading_layout);
        mErrorLayout=(RelativeLayout)findViewById(R.id.error_layout);
        mErrorLayout.setOnClickListener(this);
        
        // 初始化评论列表
        mContentListAdapter = new GoodsCommentsListAdapter(this, this, null);
        // The adapter starts with no data; review pages are appended by requestCommentsList.
        mContentListView = (PullToRefreshListView) findViewById(R.id.content);
        mContentListView.setAdapter(mContentListAdapter);
        mContentListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Each pull asks for the adapter's next page and passes true as the refresh flag
                // while offline.
                requestCommentsList(!NetworkUtils.isNetworkConnected(GoodsDetailsActivity.this),
                		mContentListAdapter.getNextPageIndex());
            }
        });
        // The header must be added before data arrives, since initData writes into the views found
        // there.
        initListHeaderView();
        // 初始化底部栏
        findViewById(R.id.bottom_comment).setClickable(false);
        mBottomBar = findViewById(R.id.bottom_bar);
        mBottomBar.setOnClickListener(this);
        // 初始化悬浮cart数量气泡
        mNumView = new NumBubbleTextView(this, null);
        mNumView.setBorderSize(1);
        mNumView.setBackgroundColor(getResources().getColor(R.color.orange));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewUtils.dipToPixel(22),
                ViewUtils.dipToPixel(22));
        mNumView.setShadowColor(getResources().getColor(R.color.transparent));
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        params.setMargins(0, ViewUtils.dipToPixel(3), ViewUtils.dipToPixel(3), 0);
        mTopBar.addView(mNumView, params);
        mNumView.setVisibility(View.INVISIBLE);

        // Comment事件
        mContentListAdapter.setDeleteCommentLisenter(new GoodsCommentsListAdapter.DeleteCommentLisenter() {

            @Override
            public void onDeleted() {
                // After a delete the shown review count is the adapter's item count, not the
                // server total.
                mCommentNum.setText(String.valueOf(mContentListAdapter.getCount()));
            }
        });
    }

    /** 初始化列表头视图*/
    private void initListHeaderView() {
        LinearLayout v = (LinearLayout) LayoutInflater.from(this).inflate(
                R.layout.goods_details_header_layout, mContentListView.getRefreshableView(), false);
        mContentListView.getRefreshableView().addHeaderView(v);
        mBanner = (Banner) v.findViewById(R.id.cover_image);
        // Banner 1:1
        int width = ViewUtils.getScreenWidth(this);
        LinearLayout.LayoutParams bannerParams = (LinearLayout.LayoutParams) mBanner.getLayoutParams();
        // Square banner with 16dp side margins: a 1080px screen at density 3 gives 1080 - 96 =
        // 984px for both width and height.
        bannerParams.width = width - ViewUtils.dipToPixel(32);
        bannerParams.height = bannerParams.width;
        mBanner.setLayoutParams(bannerParams);
        mTitle = (TextView) v.findViewById(R.id.title);
        mPrice = (TextView) v.findViewById(R.id.price);
        mGoodsTag = (TextView) v.findViewById(R.id.goods_tag);
        mGoodsDesc = (TextView) v.findViewById(R.id.goods_desc);
        mGoodsDate = (TextView) v.findViewById(R.id.date);
        mCommentNum = (TextView) v.findViewById(R.id.comment_num);
        mCommentIcon = v.findViewById(R.id.comment_icon);
        mFavNum = (TextView) v.findViewById(R.id.fav_num);
        mChooseTitle = (TextView) v.findViewById(R.id.choose_color_title);
        mChoosePanel = (LinearLayout) v.findViewById(R.id.choose_panel);
        mPicDetails = (ImageView) v.findViewById(R.id.pic_details);
        // 各种click事件
        mChooseTitle.setOnClickListener(this);
        // Both the header heart and the title bar favorite button route to the same onClick
        // branch.
        v.findViewById(R.id.fav_icon).setOnClickListener(this);
        v.findViewById(R.id.comment_icon).setOnClickListener(this);
        v.findViewById(R.id.share_btn).setOnClickListener(this);
        v.findViewById(R.id.buy).setOnClickListener(this);
    }

    /** 根据商品Id 分页获取评论列表*/
    private void requestCommentsList(boolean forceRefresh, final int pageIndex) {
        Map<String, String> params = new HashMap<String, String>();
        // The session id is sent only when the user has one, so reviews can also be read while
        // logged out.
        if (!TextUtils.isEmpty(UserInfo.getInstance().sessionId)) {
            params.put("sessionId", UserInfo.getInstance().sessionId);
        }
        params.put("goodsId", String.valueOf(mGoodsId));
        params.put("pageIndex", String.valueOf(pageIndex));
        params.put("pageSize", "50");
        NormalPostRequest objRequest = new NormalPostRequest("https://api.shop.example/goods/queryGoodsReviewListByPage.json",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject obj) {
                        // Ends the pull animation before parsing, so it stops whether or not the
                        // response is usable.
                        mContentListView.onRefreshComplete();
                        GoodsCommentsListResponseModel model = new GoodsCommentsListResponseModel(obj);
                        LogUtils.Log("model-->status=" + model.status.toString());
                        if (model.isRequestSuccess() && model.body != null && model.body.reviewList != null) {
                            // Page 0 means a fresh start (first load or after posting a review):
                            // old items are cleared and the page counter reset before appending.
                            if (pageIndex == 0) {
                                mContentListAdapter.cleanDataWithoutRefreshView();
                                mContentListAdapter.setCurPageIndex(0);
                            }
                            if (model.body.reviewList.size() > 0) {
                                mContentListAdapter.addPageItems(model.body.reviewList);
                            }
                            // With 50 per page and a totalCount of 120, pulling stays on after 50
                            // and 100 items and is disabled once 120 are held.
                            if (mContentListAdapter.getCount() >= model.body.totalCount) {
                                mContentListView.setMode(PullToRefreshBase.Mode.DISABLED);
                            }
                            // 评论总数展示
                            mCommentNum.setText(String.valueOf(mContentListAdapter.getCount()));
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mContentListView.onRefreshComplete();
                        // A failed load disables pulling only when nothing has been loaded; an
                        // existing list keeps its pull mode.
                        if (mContentListAdapter.getCount() <= 0) {
                            mContentListView.setMode(PullToRefreshBase.Mode.DISABLED);
                        }
                        LogUtils.Log("error=" + error.getMessage());
                    }
                }, params);
        VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE, forceRefresh);
    }

    /** 设置Banner*/
    private void initBanner(GoodsDetailsResponseModel.Goods goods) {
        List<String> banners = new ArrayList<String>();
        if (!TextUtils.isEmpty(goods.goodsIcon)) {
            banners.add(goods.goodsIcon);
        }
        if (!TextUtils.isEmpty(goods.goodsPicList)) {
            // Empty pieces are skipped: icon "i.jpg" with list "a.jpg;;b.jpg;" gives i.jpg, a.jpg,
            // b.jpg.
            String pics[] = goods.goodsPicList.split(";");
            for (String pic : pics) {
                if (!TextUtils.isEmpty(pic)) {
                    banners.add(pic);
                }
            }
        }
        mBanner.setData(banners);
        mBanner.setOnItemClickListener(new Banner.OnItemClickListener() {

            @Override
            public void onItemClick(int position, String url) {
                // Tapping a slide opens a dialog for that slide's URL.
                new PicDetailsDialog(GoodsDetailsActivity.this, url);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // The banner follows the activity lifecycle: paused here, resumed in onResume and released
        // in onDestroy.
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

    /** 初始化Goods数据*/
    private void initData(final GoodsDetailsResponseModel.Goods goods) {
        // Common and rush goods hide the bottom review bar, its divider and the review icon and
        // count; other types show them.
        if (goods.goodsType == Constants.GOODS_TYPE_COMMON || goods.goodsType == Constants.GOODS_TYPE_RUSH) {
            mBottomBar.setVisibility(View.GONE);
            findViewById(R.id.bottom_bar_top_line).setVisibility(View.GONE);
            mCommentIcon.setVisibility(View.INVISIBLE);
            mCommentNum.setVisibility(View.INVISIBLE);
        } else {
            mBottomBar.setVisibility(View.VISIBLE);
            findViewById(R.id.bottom_bar_top_line).setVisibility(View.VISIBLE);
            mCommentIcon.setVisibility(View.VISIBLE);
            mCommentNum.setVisibility(View.VISIBLE);
        }

        // From here on the click handlers can use mGoods.
        this.mGoods = goods;
        // banner
        initBanner(goods);
        // 标题
        mTitle.setText(goods.goodsName + "  " + goods.goodsFrom);
        // 标签
        mGoodsTag.setText(goods.goodsTags);
        // 价格
        mPrice.setText(StringsUtils.get2DecimalsWithFen(goods.goodsPrice));
        // 商品详细介绍
        if (!TextUtils.isEmpty(goods.goodsDesc)) {
            mGoodsDesc.setText("商品详情：" + goods.goodsDesc);
            mGoodsDesc.setVisibility(View.VISIBLE);
        } else {
            mGoodsDesc.setVisibility(View.GONE);
        }

        // 商品图片展示
        if (!TextUtils.isEmpty(goods.goodsDetails)) {
            ImageLoader.getImageListener(mPicDetails, -1,
                    R.drawable.default_load_err_image);
            VolleyManager.getInstance().getImageLoader().get(goods.goodsDetails, new ImageLoader.ImageListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed load shows the error image; a response with no bitmap shows the
                    // default image instead.
                    mPicDetails.setImageResource(R.drawable.default_load_err_image);
                }

                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    Bitmap bmp = response.getBitmap();
                    if (bmp != null) {
                        mPicDetails.setImageBitmap(bmp);
                        int width = ViewUtils.getScreenWidth(GoodsDetailsActivity.this);
                        LinearLayout.LayoutParams picParams = (LinearLayout.LayoutParams) mPicDetails
                                .getLayoutParams();
                        // The picture is 8dp narrower on each side and keeps the bitmap's aspect
                        // ratio: a 750x1500 bitmap on a 1080px screen at density 3 gets width 1032
                        // and height 1500 / 750 * 1032 = 2064.
                        picParams.width = width - ViewUtils.dipToPixel(16);
                        picParams.height = (int) (((float) bmp.getHeight()) / bmp.getWidth() * picParams.width);
                        mPicDetails.setLayoutParams(picParams);
                    } else {
                        mPicDetails.setImageResource(R.drawable.default_load_image);
                    }
                }
            });
            mPicDetails.setVisibility(View.VISIBLE);
            findViewById(R.id.pic_detail_topline).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.pic_detail_topline).setVisibility(View.GONE);
            mPicDetails.setVisibility(View.GONE);
        }

        // 上架时间
        mGoodsDate.setText(DateTimeUtils.getTime2Now(goods.createdAt));
        // 收藏数
        mFavNum.setText(String.valueOf(goods.storeNum));

        // Must follow the mGoods assignment, because the spinners read mGoods.goodsSize and
        // mGoods.goodsColor.
        bindChoosePanel();// 颜色，尺寸等选取

        // Flips the panel relative to its current visibility, so a panel that was hidden is opened
        // once data arrives.
        toggleChoosePanel();// 刷新ChooesePanel UI

        loadSuccess();
        // Scrolls back to the top so a retried load does not leave the header out of view.
        mContentListView.getRefreshableView().setSelection(0);
    }

    /**
     * Color and size chosen in the spinners; both are passed on when adding to cart or confirming
     * an order.
     */
    private String choosenColor;

    private String choosenSize;

    /**选择 颜色，尺寸等*/
    private void bindChoosePanel() {
        initSizeSelector();
        initColorSelector();
    }

    private void initSizeSelector() {
        // Options come from StringsUtils.parseSpec applied to the raw goodsSize string.
        Spinner spinner = (Spinner) findViewById(R.id.goods_size);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.common_spinner,
                StringsUtils.parseSpec(mGoods.goodsSize));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                choosenSize = adapter.getItem(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // 设置默认值
        choosenSize = adapter.getItem(0);
    }

    private void initColorSelector() {
        // Same scheme as the size spinner, fed from goodsColor and writing choosenColor.
        Spinner spinner = (Spinner) findViewById(R.id.goods_color);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.common_spinner,
                StringsUtils.parseSpec(mGoods.goodsColor));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                choosenColor = adapter.getItem(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // 设置默认值
        choosenColor = adapter.getItem(0);
    }

    /*
     * 加载中
     * */
    private void startLoad(){
    	mDetailLoadingProgress.setVisibility(View.VISIBLE);
    	mContentListView.setVisibility(View.GONE);
    	mErrorLayout.setVisibility(View.GONE);
    	
    }
    /*
     * 加载成功
     * */
    private void loadSuccess(){
    	// Loaded state: only the list is visible.
    	mDetailLoadingProgress.setVisibility(View.GONE);
    	mContentListView.setVisibility(View.VISIBLE);
    	mErrorLayout.setVisibility(View.GONE);
    }
    
    /*
     * 加载失败
     * */
    private void loadFail(){
    	// Failed state: only the error layout is visible, and its click handler retries the detail
    	// request.
    	mDetailLoadingProgress.setVisibility(View.GONE);
    	mContentListView.setVisibility(View.GONE);
    	mErrorLayout.setVisibility(View.VISIBLE);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
			/*
			 * 评论弹窗 start
			 * */
	        case R.id.bottom_bar:
	            // The bottom bar opens the review dialog without checking mGoods, unlike the
	            // header icon.
	            showCommenDialog();
	            break;
	        case R.id.comment_icon:
	            if (mGoods != null) {
	                showCommenDialog();
	            }
	            break;
	        /*
			 * 评论弹窗 end
			 * */
			/* 
			 * 显示颜色选择start 
			 * */
	        case R.id.choose_color_title:
	            // The title toggles the panel open or closed and swaps its arrow icon to match.
	            toggleChoosePanel();
	            break;
			/*
			* 显示颜色选择end
			* */
			
			/*
			 * 购物车start
			 * */
            case R.id.btn_shopcart:
                // goToLoginIfNeeded returning false means the user is logged in, so the cart
                // opens; otherwise the login flow takes over.
                if (!LoginActivity.goToLoginIfNeeded(this)) {
                    CartActivity.startSelf(this);
                }
                break;
			/*
			 * 购物车end
			 * */	
			/*
			 * 再次申请数据
			 * */
	        case R.id.error_layout:
	        	requestGoodsDetail(mGoodsId);
	        	break;
            /*
			 * 收藏动作start
			 * */
	        case R.id.fav_icon:
	        case R.id.btn_fav:
	        	// Favoriting waits for loaded goods, since addFav reads mGoods.goodsId and
	        	// storeNum.
	        	if (mGoods != null) {
	        		addFav();
	        	}
	        	break;
			/*
			 * 收藏动作end
			 * */
			/*
			 * 购买动作start
			 * */
            case R.id.buy:
                // Common goods are added to the cart with quantity 1 and stay on this page; every
                // other type goes straight to order confirmation.
                if (mGoods.goodsType == Constants.GOODS_TYPE_COMMON) {
                    LogUtils.Log("add cart, size=" + choosenSize + ",color=" + choosenColor);
                    CartManager.getInstance(this).addCart(mGoods.goodsId, 1, choosenSize, choosenColor);
                } else {
                    OrderConfirmActivity.startSelfByGoods(this, mGoods, choosenColor, choosenSize);
                }
                break;
			/*
			 * 购买动作end
			 * */	
			/*
			 * 美洽客服 start
			 * */
           case R.id.cs_button:
                openCS();
                break;
			/*
			 * 美洽客服 end
			 * */
			/*
			 * 返回键 start
			 * */
            case R.id.btn_left:
                finish();
                break;
			/*
			 * 返回键 end
			 * */
            default:
                break;
        }
    }

    /** 打开客服聊天*/
    private void openCS() {
        if (mGoods != null) {
            // A goodsIcon made only of digits ends the method with no chat opened.
            if (!TextUtils.isEmpty(mGoods.goodsIcon) && TextUtils.isDigitsOnly(mGoods.goodsIcon)) {
                return;
            }
            String img = mGoods.goodsIcon;
            // Without an icon, the first ';' piece of goodsPicList is used as the image.
            if (TextUtils.isEmpty(img) && !TextUtils.isEmpty(mGoods.goodsPicList)) {
                img = mGoods.goodsPicList.split(";")[0];
            }
            // No image, or no goods info needed, opens the chat at once with a null file.
            if (TextUtils.isEmpty(img) || !MeiQiaManager.getInstance().needSendGoodsInfo(mGoods)) {
                MeiQiaManager.getInstance().openGoodsChat(GoodsDetailsActivity.this, mGoods, null);
            } else {
                // A cancelable progress dialog covers the copy, which runs on a background thread.
                final ProgressDialog dialog = ProgressDialog.show(GoodsDetailsActivity.this, null, "处理中,请稍后..", true, true);
                saveImageToFile(img, new CallBack() {

                    @Override
                    public void call(File file) {
                    	// Runs on the worker thread that saveImageToFile started, after the copy
                    	// call returns.
                    	MeiQiaManager.getInstance().openGoodsChat(GoodsDetailsActivity.this, mGoods, file);
                        dialog.dismiss();
                    }
                });
            }
        }
    }

    /**
     * Copies the cached image for imgUrl into a new file under Constants.DIR_CACHE named by the
     * current time string, then passes that file to the callback off the main thread.
     */
    private void saveImageToFile(final String imgUrl, final CallBack callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The name comes from DateTimeUtils.getCurTimeString, so each call targets its own
                // file in the cache directory.
                File file = new File(Constants.DIR_CACHE, DateTimeUtils.getCurTimeString());
                VolleyManager.getInstance().copyImageFromDiskCache(imgUrl, file);
                callback.call(file);
            }
        }).start();
    }

    /**
     * Receives the file written by saveImageToFile; call runs on that method's worker thread.
     */
    interface CallBack {
        public void call(File file);
    }

    /** 展示评论*/
    private void showCommenDialog() {
        if (!LoginActivity.goToLoginIfNeeded(this)) {
            new CommentDialog(this, new CommentDialog.OnCommentListener() {

                @Override
                public void onComment(String content) {
                    if (!TextUtils.isEmpty(content)) {
                        comment(content);
                    }
                }
            });
        }
    }

    /** 切换颜色尺寸 选择按钮*/
    private void toggleChoosePanel() {
        // Visibility decides the direction: visible becomes gone with a down arrow, anything else
        // becomes visible with an up arrow.
        if (mChoosePanel.getVisibility() == View.VISIBLE) {
            mChoosePanel.setVisibility(View.GONE);
            mChooseTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down, 0);
        } else {
            mChoosePanel.setVisibility(View.VISIBLE);
            mChooseTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_up, 0);
        }
    }

    // -----评论-----
    /** 提交评论*/
    private void comment(final String content) {
        Map<String, String> params = new HashMap<String, String>();
        // The session id is sent unconditionally here, unlike in requestCommentsList.
        params.put("sessionId", UserInfo.getInstance().sessionId);
        params.put("goodsId", String.valueOf(mGoods.goodsId));
        params.put("content", content);

        NormalPostRequest objRequest = new NormalPostRequest("https://api.shop.example/goods/reviewGoods.json",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject obj) {
                        final BaseResponseModel<Object> model = new BaseResponseModel<Object>(obj);
                        LogUtils.Log("model-->status=" + model.status.toString());
                        if (model.isRequestSuccess()) {
                            Toast.makeText(GoodsDetailsActivity.this, "已评论", Toast.LENGTH_SHORT).show();
                            // Hides the soft keyboard the review dialog may have left open.
                            ViewUtils.hideInputState(GoodsDetailsActivity.this, getWindow().getDecorView()
                                    .getWindowToken());
                            // 成功以后刷新评论
                            mContentListAdapter.setCurPageIndex(-1);
                            requestCommentsList(
                                    !NetworkUtils.isNetworkConnected(GoodsDetailsActivity.this), mContentListAdapter.getNextPageIndex());
                        } else {
                            Toast.makeText(GoodsDetailsActivity.this, model.status.respMsg, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtils.Log("error=" + error.getMessage());
                        Toast.makeText(GoodsDetailsActivity.this, "网络异常，请重试", Toast.LENGTH_SHORT).show();
                    }
                }, params);
        // Marked for forced refresh and sent with a false final flag, unlike the read requests
        // that pass the offline state.
        objRequest.setForceRefresh(true);
        VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE, false);
    }

    /** 提交收藏*/
    private void addFav(){
    	if(!LoginActivity.goToLoginIfNeeded(this)) {
	    	 Map<String, String> params = new HashMap<String, String>();
	        params.put("sessionId", UserInfo.getInstance().sessionId);
	        params.put("goodsId", String.valueOf(mGoods.goodsId));
	
	        NormalPostRequest objRequest = new NormalPostRequest("https://api.shop.example/goods/store.json",
	                new Response.Listener<JSONObject>() {
	                    @Override
	                    public void onResponse(JSONObject obj) {
	                        final BaseResponseModel<Object> model = new BaseResponseModel<Object>(obj);
	                        LogUtils.Log("model-->status=" + model.status.toString());
	                        if (model.isRequestSuccess() ) {
	                            Toast.makeText(GoodsDetailsActivity.this, "收藏成功", Toast.LENGTH_SHORT).show();
	                            // The count shown is storeNum + 1 from the loaded data, so
	                            // repeated successes keep showing the same number.
	                            mFavNum.setText(String.valueOf(mGoods.storeNum+1));
	                            
	                        }else if(model.status.respCode == 500  || model.status.respCode == 1300){
	                        	Toast.makeText(GoodsDetailsActivity.this, "您已收藏该商品", Toast.LENGTH_SHORT).show();
	                        }
	                        	else {
	                            Toast.makeText(GoodsDetailsActivity.this, model.status.respMsg, Toast.LENGTH_SHORT).show();
	                        }
	                    }
	                }, new Response.ErrorListener() {
	                    @Override
	                    public void onErrorResponse(VolleyError error) {
	                        LogUtils.Log("error=" + error.getMessage());
	                        // Transport errors show a generic failure toast and leave the count
	                        // unchanged.
	                        Toast.makeText(GoodsDetailsActivity.this, "收藏失败", Toast.LENGTH_SHORT).show();
	                    }
	                }, params);
	        objRequest.setForceRefresh(true);
	        VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE, false);
    	}
    }
}
