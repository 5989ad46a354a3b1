/*
 * Shows an order confirmation screen for one or more goods, collects address, red paper, pay
 * method, quantities and specs, then submits the order. A static start method fills the shared
 * static goods list and launches the activity with an order type. onCreate shows a loading state
 * and fetches the default address, and only after that request finishes (success or error) binds
 * every view from the goods list. Quantity, spec and pay choices are written back into the Goods
 * objects and fields that getOrderJsonParam serializes. On a successful create, control moves to
 * PayDepositActivity and this screen finishes with RESULT_OK.
 */
package com.dorrotix.mobile.cart;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import com.dorrotix.mobile.cart.model.CartListResponseModel;
import com.dorrotix.mobile.cart.model.SubmitOrderResponseModel;
import com.dorrotix.mobile.goods.details.model.GoodsDetailsResponseModel;
import com.dorrotix.mobile.homepage.model.FlashSaleListResponseModel;
import com.dorrotix.mobile.live.model.LiveListResponseModel;
import com.dorrotix.mobile.me.LoginActivity;
import com.dorrotix.mobile.me.MyAddrListActivity;
import com.dorrotix.mobile.me.model.FavListResponseModel;
import com.dorrotix.mobile.me.model.MyAddrListResponseModel;
import com.dorrotix.mobile.promotion.PromotionListResponseModel;
import com.dorrotix.mobile.search.model.SearchResultResponseModel;
import com.dorrotix.mobile.utils.LogUtils;
import com.dorrotix.mobile.utils.NetworkUtils;
import com.dorrotix.mobile.utils.StringsUtils;
import com.dorrotix.mobile.utils.ViewUtils;
import com.dorrotix.mobile.widget.DialogFactory;
import com.dorrotix.mobile.wxapi.WeiXinPayManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for a fixed set of view ids in onClick; the pay rows, quantity buttons and
 * spinners get their own anonymous listeners instead.
 */
public class OrderConfirmActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Request code for the address picker. startSelfByGoodsList also launches this screen with it,
     * so that caller receives RESULT_OK under this code after an order is created.
     */
    public static final int REQ_CHOOSE_ADDRESS = 1000;
    /**
     * Request code for the red paper picker; onActivityResult reads the "redpaper" extra for it.
     */
    public static final int REQ_CHOOSE_REDPAPER = 1001;
    
    /**
     * Number of requests that must finish before the screen is bound; only the default-address
     * request is counted.
     */
    private static final int REQUEST_COUNT = 1;
    /**
     * Incremented by both the success and the error listener of the address request, so a failed
     * lookup still lets the screen show.
     */
    private int mRequestCount = 0;

    /**
     * Static so the start methods can hand goods to the new activity without putting them in the
     * Intent. Every start method replaces it, and this screen edits the Goods inside it in place.
     */
    private static List<CartListResponseModel.Goods> sGoodsList;
    /**
     * Delivery address sent with the order; null blocks createOrder and shows the no-address
     * layout.
     */
    private MyAddrListResponseModel.Address mAddress;
    private RedpaperListResponseModel.Redpaper mRedpaper;
    private int mRedPaperPrice = 0;
    public static final int ALI_PAY = 1;
    public static final int WX_PAY = 2;
    /**
     * Sent as payType in the order; starts as ALI_PAY to match the box bindThrdPayView checks
     * first.
     */
    private int payType = ALI_PAY;

    /**
     * Read from the order_type extra; ORDER_TYPE_COMMON hides the procedure image.
     */
    private int mOrderType = Constants.ORDER_TYPE_BOOK;
    private TextView mBookGoodsAmount;
    private TextView mEstimatePrice;
    private TextView mBookPrice;
    private TextView mFinalPay;

    private ScrollView mContentLayout;
    private RelativeLayout mDetailLoadingProgress;
    private RelativeLayout mErrorLayout;
    private View mBottomBar;
    /**
     * Spec values to preselect in the spinners; only the goods-details start method supplies them.
     */
    private String choosenColor;
    private String choosenSize;

    public static List<CartListResponseModel.Goods> getGoodsList() {
        return sGoodsList;
    }

    /**
     * Stores the caller's list itself rather than a copy, so quantity and spec changes made here
     * land on those same Goods objects. Unlike the other start methods it starts the screen for a
     * result.
     */
    public static void startSelfByGoodsList(Activity act, List<CartListResponseModel.Goods> goodsList) {
        if (!LoginActivity.goToLoginIfNeeded(act)) {
            sGoodsList = goodsList;
            Intent intent = new Intent();
            intent.setClass(act, OrderConfirmActivity.class);
            intent.putExtra("order_type", Constants.ORDER_TYPE_COMMON);
            act.startActivityForResult(intent, REQ_CHOOSE_ADDRESS);
        }
    }

    /**
     * Each startSelfByGoods overload does nothing when goToLoginIfNeeded returns true; otherwise
     * it wraps the one item as a cart Goods with quantity 1 and maps its goods type to an order
     * type. This overload copies no book price, color or size, so those are left unset on the new
     * Goods.
     */
    public static void startSelfByGoods(Context context, SearchResultResponseModel.Goods goods) {
        if (!LoginActivity.goToLoginIfNeeded(context)) {
            sGoodsList = new ArrayList<CartListResponseModel.Goods>();
            CartListResponseModel.Goods g = new CartListResponseModel.Goods();
            g.goodsId = goods.goodsId;
            g.goodsIcon = goods.goodsIcon;
            g.goodsName = goods.goodsName;
            g.goodsPrice = goods.goodsPrice;
            g.goodsFrom = goods.goodsFrom;
            g.goodsNum = 1;
            g.goodsDesc = goods.goodsDesc;
            sGoodsList.add(g);
            Intent intent = new Intent();
            intent.putExtra("order_type", Constants.GoodsType2OrderType(goods.goodsType));
            intent.setClass(context, OrderConfirmActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * Same copy as the search overload, taken from a favourites item.
     */
    public static void startSelfByGoods(Context context, FavListResponseModel.Goods goods) {
        if (!LoginActivity.goToLoginIfNeeded(context)) {
            sGoodsList = new ArrayList<CartListResponseModel.Goods>();
            CartListResponseModel.Goods g = new CartListResponseModel.Goods();
            g.goodsId = goods.goodsId;
            g.goodsIcon = goods.goodsIcon;
            g.goodsName = goods.goodsName;
            g.goodsPrice = goods.goodsPrice;
            g.goodsFrom = goods.goodsFrom;
            g.goodsNum = 1;
            g.goodsDesc = goods.goodsDesc;
            sGoodsList.add(g);
            Intent intent = new Intent();
            intent.putExtra("order_type", Constants.GoodsType2OrderType(goods.goodsType));
            intent.setClass(context, OrderConfirmActivity.class);
            context.startActivity(intent);
        }
    }
    
    /**
     * Also copies the book price and the raw color and size spec strings, which the spinners later
     * split on '|'.
     */
    public static void startSelfByGoods(Context context, PromotionListResponseModel.Goods goods) {
        if (!LoginActivity.goToLoginIfNeeded(context)) {
            sGoodsList = new ArrayList<CartListResponseModel.Goods>();
            CartListResponseModel.Goods g = new CartListResponseModel.Goods();
            g.goodsId = goods.goodsId;
            g.goodsIcon = goods.goodsIcon;
            g.goodsName = goods.goodsName;
            g.goodsPrice = goods.goodsPrice;
            g.goodsFrom = goods.goodsFrom;
            g.goodsNum = 1;
            g.goodsDesc = goods.goodsDesc;
            g.bookPrice = goods.bookPrice;
            g.goodsColor = goods.goodsColor;
            g.goodsSize = goods.goodsSize;
            sGoodsList.add(g);
            Intent intent = new Intent();
            intent.setClass(context, OrderConfirmActivity.class);
            intent.putExtra("is_from_live", true);
            intent.putExtra("order_type", Constants.GoodsType2OrderType(goods.goodsType));
            context.startActivity(intent);
        }
    }

    /**
     * Copies the same fields as the promotion overload and also puts the is_from_live extra.
     */
    public static void startSelfByGoods(Context context, LiveListResponseModel.Goods goods) {
        if (!LoginActivity.goToLoginIfNeeded(context)) {
            sGoodsList = new ArrayList<CartListResponseModel.Goods>();
            CartListResponseModel.Goods g = new CartListResponseModel.Goods();
            g.goodsId = goods.goodsId;
            g.goodsIcon = goods.goodsIcon;
            g.goodsName = goods.goodsName;
            g.goodsPrice = goods.goodsPrice;
            g.goodsFrom = goods.goodsFrom;
            g.goodsNum = 1;
            g.goodsDesc = goods.goodsDesc;
            g.bookPrice = goods.bookPrice;
            g.goodsColor = goods.goodsColor;
            g.goodsSize = goods.goodsSize;
            sGoodsList.add(g);
            Intent intent = new Intent();
            intent.setClass(context, OrderConfirmActivity.class);
            intent.putExtra("is_from_live", true);
            intent.putExtra("order_type", Constants.GoodsType2OrderType(goods.goodsType));
            context.startActivity(intent);
        }
    }

    /**
     * Copies the same fields as the promotion overload, without the is_from_live extra.
     */
    public static void startSelfByGoods(Context context, FlashSaleListResponseModel.Goods goods) {
        if (!LoginActivity.goToLoginIfNeeded(context)) {
            sGoodsList = new ArrayList<CartListResponseModel.Goods>();
            CartListResponseModel.Goods g = new CartListResponseModel.Goods();
            g.goodsId = goods.goodsId;
            g.goodsIcon = goods.goodsIcon;
            g.goodsName = goods.goodsName;
            g.goodsPrice = goods.goodsPrice;
            g.goodsFrom = goods.goodsFrom;
            g.goodsNum = 1;
            g.goodsDesc = goods.goodsDesc;
            g.bookPrice = goods.bookPrice;
            g.goodsColor = goods.goodsColor;
            g.goodsSize = goods.goodsSize;
            sGoodsList.add(g);
            Intent intent = new Intent();
            intent.putExtra("order_type", Constants.GoodsType2OrderType(goods.goodsType));
            intent.setClass(context, OrderConfirmActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * Also copies details and tags, and passes the color and size chosen on the details page so
     * the spinners open on them.
     */
    public static void startSelfByGoods(Context context, GoodsDetailsResponseModel.Goods goods, String choosenColor, String chooseSize) {
        if (!LoginActivity.goToLoginIfNeeded(context)) {
            sGoodsList = new ArrayList<CartListResponseModel.Goods>();
            CartListResponseModel.Goods g = new CartListResponseModel.Goods();
            g.goodsId = goods.goodsId;
            g.goodsIcon = goods.goodsIcon;
            g.goodsName = goods.goodsName;
            g.goodsPrice = goods.goodsPrice;
            g.goodsFrom = goods.goodsFrom;
            g.goodsNum = 1;
            g.goodsDesc = goods.goodsDesc;
            g.bookPrice = goods.bookPrice;
            g.goodsColor = goods.goodsColor;
            g.goodsSize = goods.goodsSize;
            g.goodsDetails = goods.goodsDetails;
            g.goodsTags = goods.goodsTags;
            sGoodsList.add(g);
            Intent intent = new Intent();
            intent.putExtra("order_type", Constants.GoodsType2OrderType(goods.goodsType));
            intent.putExtra("choosen_color", choosenColor);
            intent.putExtra("choosen_size", chooseSize);
            intent.setClass(context, OrderConfirmActivity.class);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Falls back to ORDER_TYPE_BOOK when the extra is absent.
        mOrderType = getIntent().getIntExtra("order_type" , Constants.ORDER_TYPE_BOOK);
        choosenColor = getIntent().getStringExtra("choosen_color");
        choosenSize = getIntent().getStringExtra("choosen_size");
        setContentView(R.layout.activity_order_confirm);
        super.onCreate(savedInstanceState);
        initView();
        // Only the loading layout is visible until checkRequestCompleted chooses between content
        // and error.
        startLoad();
        // Passes true when offline so the request may be answered from cache.
        requestDefaultAddressList(!NetworkUtils.isNetworkConnected(this));
    }

    /**
     * Runs after each address response. Once REQUEST_COUNT is reached it binds the content if any
     * goods exist, otherwise shows the error layout and a toast. The address result does not
     * decide this: a missing address still binds and shows the no-address layout.
     */
    private void checkRequestCompleted() {
        if (mRequestCount >= REQUEST_COUNT) {
            if (sGoodsList != null && sGoodsList.size() > 0) {
                loadSuccess();
                bindViews();
            } else {
                loadFail();
                Toast.makeText(OrderConfirmActivity.this, "网络异常，请重试", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts the session id with status 1 and forwards useCache to VolleyManager.
     */
    private void requestDefaultAddressList(boolean useCache) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("sessionId", UserInfo.getInstance().sessionId);
        params.put("status", "1");
        NormalPostRequest objRequest = new NormalPostRequest("https://api.shop.example/user/getUserAddressList.json",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject obj) {
                        MyAddrListResponseModel model = new MyAddrListResponseModel(obj);
                        LogUtils.Log("model-->status=" + model.status.toString());
                        mRequestCount++;
                        if(model.isRequestSuccess() && model.body != null && model.body.addressList != null && model.body.addressList.size() > 0) {
                            // Only the first entry is kept; a failed or empty answer leaves
                            // mAddress as it was.
                            mAddress = model.body.addressList.get(0);
                        }
                        checkRequestCompleted();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mRequestCount++;
                        checkRequestCompleted();
                        LogUtils.Log("error=" + error.getMessage());
                    }

                }, params);
        VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE, useCache);
    }

    protected void initView() {
        findViewById(R.id.btn_left).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.order_book_confirm);

        if (mOrderType == Constants.ORDER_TYPE_COMMON) {
            findViewById(R.id.order_procedure).setVisibility(View.GONE);
        }
        mContentLayout = (ScrollView) findViewById(R.id.content_layout);
        mDetailLoadingProgress = (RelativeLayout) findViewById(R.id.detail_loading_layout);
        mErrorLayout = (RelativeLayout) findViewById(R.id.error_layout);
        mErrorLayout.setOnClickListener(this);
        mBottomBar = findViewById(R.id.bottom_bar);
        findViewById(R.id.confirm_pay).setOnClickListener(this);
    }

    /**
     * Must run after initView. bindPriceView has to come before bindRedPaperView and
     * updateGoodsAmount, because both write to the price TextViews it looks up.
     */
    private void bindViews() {
        ImageView procedureImg = (ImageView)findViewById(R.id.order_procedure);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)procedureImg.getLayoutParams();
        params.width = ViewUtils.getScreenWidth(this);
        // Height is 18% of screen width, e.g. a 1080 px wide screen gives (int) 194.4 = 194 px.
        params.height = (int)(params.width * 0.18f);
        procedureImg.setLayoutParams(params);
        bindGoodsView();
        bindMyAddressView();
        bindPriceView();
        bindRedPaperView();
        bindThrdPayView();
        updateGoodsAmount();
        loadSuccess();
    }

    /**
     * Shows the red paper amount only when one is chosen with a positive amount, then recomputes
     * totals so the final pay reflects the choice.
     */
    private void bindRedPaperView() {
        findViewById(R.id.use_red_paper_layout).setOnClickListener(this);
        if(mRedpaper != null && mRedpaper.redpaperAmount > 0) {
            ((TextView)findViewById(R.id.redpaper_amount)).setText(StringsUtils.get2DecimalsWithFen(mRedpaper.redpaperAmount));
        } else {
            ((TextView)findViewById(R.id.redpaper_amount)).setText("未使用");
        }
        updateGoodsAmount();
    }

    private void bindMyAddressView() {
        findViewById(R.id.address_item).setOnClickListener(this);
        // Without an address the filled layout is hidden and the prompt shown; the row stays
        // clickable to open the picker.
        if(mAddress == null) {
            findViewById(R.id.default_addr_layout).setVisibility(View.GONE);
            findViewById(R.id.no_address_layout).setVisibility(View.VISIBLE);
        } else {
            ((TextView)findViewById(R.id.default_addr_name)).setText(mAddress.realName);
            ((TextView)findViewById(R.id.default_addr_phone)).setText(mAddress.userMobile);
            ((TextView)findViewById(R.id.default_addr_address)).setText(mAddress.address);
            findViewById(R.id.no_address_layout).setVisibility(View.GONE);
            findViewById(R.id.default_addr_layout).setVisibility(View.VISIBLE);
            // status 1 marks the default address
            if(mAddress.status == 1) {
                findViewById(R.id.default_tag).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.default_tag).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Treats the two checkboxes as a pair with exactly one checked: every switch flips both,
     * starting from WX unchecked and ALI checked.
     */
    private void bindThrdPayView() {
    	final CheckBox wx = (CheckBox)findViewById(R.id.check_box_use_wx_pay);
    	final CheckBox ali = (CheckBox)findViewById(R.id.check_box_use_ali_pay);
    	findViewById(R.id.wx_pay_layout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Before switching to WX the installed app and its pay API support are checked;
				// failing either shows a toast and leaves payType and the boxes unchanged.
				if (!WeiXinPayManager.getInstance(OrderConfirmActivity.this).isWXAppInstalled()) {
					Toast.makeText(OrderConfirmActivity.this, "您未安装微信客户端", Toast.LENGTH_SHORT).show();
				} else if (!WeiXinPayManager.getInstance(OrderConfirmActivity.this).isWXAppSupportAPI()) {
					Toast.makeText(OrderConfirmActivity.this, "您的微信版本不支持支付", Toast.LENGTH_SHORT).show();
				} else {
                    // A tap on this row toggles between the two methods, so tapping it while
                    // WeChat is selected switches back to Alipay.
                    if (payType == WX_PAY) {
                        payType = ALI_PAY;
                    } else {
                        payType = WX_PAY;
                    }
					// Flipping both boxes keeps them opposite, e.g. ALI checked becomes WX checked
					// and ALI unchecked.
					wx.setChecked(!wx.isChecked());
					ali.setChecked(ali.isChecked() ? false : true);
				}
			}
		});
    	findViewById(R.id.ali_pay_layout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // A tap while ALI is already chosen returns early, so the boxes are never flipped
                // out of step with payType.
                if (payType == ALI_PAY) {
                    return;
                } else {
                    payType = ALI_PAY;
                }
				wx.setChecked(!wx.isChecked());
				ali.setChecked(ali.isChecked() ? false : true);
			}
		});
    	wx.setChecked(false);
    	ali.setChecked(true);
        
	}

    /**
     * Inflates one row per goods entry. Each row's listeners capture that Goods and edit it
     * directly, so totals and the submitted order follow the row's controls.
     */
    private void bindGoodsView() {
        LinearLayout goodsList = (LinearLayout) findViewById(R.id.goods_list);
        for (final CartListResponseModel.Goods goods : sGoodsList) {
            View v = View.inflate(this, R.layout.order_confirm_goods_detail, null);
            if (!TextUtils.isEmpty(goods.goodsIcon)) {
                // The loader shows a placeholder while loading and an error drawable on failure.
                VolleyManager.getInstance().getImageLoader().get(goods.goodsIcon,
                        ImageLoader.getImageListener((ImageView) v.findViewById(R.id.goods_img),
                                R.drawable.default_load_image, R.drawable.default_load_err_image));
            }
            ((TextView) v.findViewById(R.id.goods_title)).setText(goods.goodsName);
            initSizeSelector(v, goods);
            initColorSelector(v, goods);
            final TextView goodsNum = ((TextView) v.findViewById(R.id.goods_num));
            goodsNum.setText(String.valueOf(goods.goodsNum));
            ((TextView) v.findViewById(R.id.est_price)).setText(StringsUtils.get2DecimalsWithFen(goods.goodsPrice));
            ((TextView) v.findViewById(R.id.goods_book_price)).setText(StringsUtils.get2DecimalsWithFen(goods.bookPrice));
            goodsList.addView(v);
            v.findViewById(R.id.reduce_icon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Quantity is kept between 1 and 99: minus stops at 1, plus stops at 99.
                    if (goods.goodsNum > 1) {
                        goods.goodsNum--;
                        // Totals are recomputed along with the row's count so both show the new
                        // quantity.
                        updateGoodsAmount();
                        goodsNum.setText(String.valueOf(goods.goodsNum));
                    }
                }
            });
            v.findViewById(R.id.plus_icon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (goods.goodsNum < 99) {
                        goods.goodsNum++;
                        updateGoodsAmount();
                        goodsNum.setText(String.valueOf(goods.goodsNum));
                    }
                }
            });
        }
    }

    /**
     * Offers the options from parseSpec. A Spinner reports a selection once laid out, so
     * goods.goodsSize is overwritten with one option instead of the '|'-joined list, and that
     * single value is what getOrderJsonParam sends.
     */
    private void initSizeSelector(View v, final CartListResponseModel.Goods goods) {
        Spinner spinner = (Spinner) v.findViewById(R.id.goods_size);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.common_spinner , parseSpec(goods.goodsSize));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        if (!TextUtils.isEmpty(choosenSize)) {
            // getPosition returns -1 when the chosen size is not among the options.
            spinner.setSelection(adapter.getPosition(choosenSize));
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                goods.goodsSize = adapter.getItem(position);        
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                
            }

        });
    }

    /**
     * Same flow as initSizeSelector, writing the selected option into goods.goodsColor.
     */
    private void initColorSelector(View v, final CartListResponseModel.Goods goods) {
        Spinner spinner = (Spinner) v.findViewById(R.id.goods_color);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.common_spinner, parseSpec(goods.goodsColor));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        if (!TextUtils.isEmpty(choosenColor)) {
            int position = adapter.getPosition(choosenColor);
            spinner.setSelection(position);
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                    long id) {
                goods.goodsColor = adapter.getItem(position);        
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
    }

    /**
     * Splits on a literal '|', escaped because split takes a regex: "S|M|L" gives [S, M, L]. Null
     * or empty input gives a single default label so the spinner always has one item.
     */
    private String[] parseSpec(String specs) {
        if (TextUtils.isEmpty(specs)) {
            return new String[]{"默认"};
        } else {
            return specs.split("\\|");
        }
    }

    /**
     * Sums count, estimate and book price over all goods into longs. Final pay is the book total,
     * or the estimate total when it is 0, minus mRedPaperPrice and the red paper amount. E.g. 2
     * items at price 1000, book 200 plus 1 at 500, book 0: count 3, estimate 2500, book 400, final
     * 400 minus discounts.
     */
    private void updateGoodsAmount() {
        long goodsNum = 0, estimatePrice = 0, bookPrice = 0;
        for (CartListResponseModel.Goods goods : sGoodsList) {
            goodsNum += goods.goodsNum;
            estimatePrice += goods.goodsNum * goods.goodsPrice;
            bookPrice += goods.goodsNum * goods.bookPrice;
            LogUtils.Log("bookPrice=" + bookPrice + ",goods.bookPrice=" + goods.bookPrice);
        }
        mBookGoodsAmount.setText("订金付款（" + goodsNum + "件）");
        mEstimatePrice.setText(StringsUtils.get2DecimalsWithFen(estimatePrice));
        mBookPrice.setText(StringsUtils.get2DecimalsWithFen(bookPrice));
        long redpaper = mRedpaper == null ? 0 : mRedpaper.redpaperAmount;
        mFinalPay.setText(StringsUtils.get2DecimalsWithFen((bookPrice > 0 ? bookPrice : estimatePrice) - mRedPaperPrice - redpaper));
    }

    /**
     * Looks up the TextViews updateGoodsAmount writes to; those fields are null until this runs.
     */
    private void bindPriceView() {
        mEstimatePrice = (TextView)findViewById(R.id.estimate_price);
        mBookPrice = (TextView) findViewById(R.id.book_price);
        mFinalPay = (TextView) findViewById(R.id.pay_price);
        mBookGoodsAmount = (TextView) findViewById(R.id.book_price_amount);
    }

    /**
     * Loading state: the bottom bar is INVISIBLE rather than GONE, so it keeps its space.
     */
    private void startLoad() {
        mDetailLoadingProgress.setVisibility(View.VISIBLE);
        mContentLayout.setVisibility(View.GONE);
        mBottomBar.setVisibility(View.INVISIBLE);
        mErrorLayout.setVisibility(View.GONE);
    }

    /**
     * Content state; also called again at the end of bindViews.
     */
    private void loadSuccess() {
        mDetailLoadingProgress.setVisibility(View.GONE);
        mContentLayout.setVisibility(View.VISIBLE);
        mBottomBar.setVisibility(View.VISIBLE);
        mErrorLayout.setVisibility(View.GONE);
    }

    /**
     * Error state; the error layout is clickable and retries the address request.
     */
    private void loadFail() {
        mDetailLoadingProgress.setVisibility(View.GONE);
        mContentLayout.setVisibility(View.GONE);
        mBottomBar.setVisibility(View.INVISIBLE);
        mErrorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * btn_left closes, the address and red paper rows open pickers answered in onActivityResult,
     * confirm_pay submits, and the error layout retries loading.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_left:
            finish();
            break;
        case R.id.address_item:
            MyAddrListActivity.startSelfForResult(this, REQ_CHOOSE_ADDRESS);
            break;
        case R.id.use_red_paper_layout:
            RedpaperListActivity.startSelfForResult(this, 0, REQ_CHOOSE_REDPAPER);
            break;
        case R.id.confirm_pay:
            createOrder();
            break;
        case R.id.error_layout:
            // The retry repeats the offline-cache choice made in onCreate.
            requestDefaultAddressList(!NetworkUtils.isNetworkConnected(OrderConfirmActivity.this));
            break;
        default:
            break;
        }
    }

    /**
     * Kept in a field so both listeners of the create request can dismiss it.
     */
    private ProgressDialog progressDialog;
    /**
     * Refuses to submit without an address. Otherwise posts the session id and the order JSON;
     * success opens the deposit payment screen with the server's pay type and the estimate and
     * final texts as displayed, refreshes the cart count, and finishes with RESULT_OK.
     */
    private void createOrder() {
        if(mAddress == null) {
            Toast.makeText(OrderConfirmActivity.this, "请填写收货地址", Toast.LENGTH_SHORT).show();
            return;
        }        
        progressDialog = DialogFactory.showProgressDailog(this, "正在提交订单..");
        Map<String, String> params = new HashMap<String, String>();
        params.put("sessionId", UserInfo.getInstance().sessionId);
        params.put("order", getOrderJsonParam());
        NormalPostRequest normalPostRequest = new NormalPostRequest("https://api.shop.example/order/createOrder.json", 
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject obj) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        SubmitOrderResponseModel model = new SubmitOrderResponseModel(obj);
                        // Success needs both the success status and a non-null item; anything else
                        // falls through to a toast.
                        if(model.isRequestSuccess() && (model.body != null) && (model.body.item != null)) {
                            // the order number is passed on without its last character
                            PayDepositActivity.startSelfByOrderCreate(OrderConfirmActivity.this, model.body.item.payType, 
                            		model.body.item.orderNumber.substring(0, model.body.item.orderNumber.length() - 1), mEstimatePrice.getText().toString().trim(), mFinalPay.getText().toString().trim());
                            CartManager.getInstance(OrderConfirmActivity.this).reqCartNumFromServer();
                            setResult(Activity.RESULT_OK);
                            finish();
                        }else if(model != null && model.status != null && !TextUtils.isEmpty(model.status.respMsg)) {
                            Toast.makeText(OrderConfirmActivity.this, model.status.respMsg, Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(OrderConfirmActivity.this, "服务器忙，请稍后再试", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        Toast.makeText(OrderConfirmActivity.this, "服务器忙，请稍后再试", Toast.LENGTH_SHORT).show();

                    }
                }, params);
        // Forced refresh and useCache false keep a submission from being answered from cache.
        normalPostRequest.setForceRefresh(true);
        VolleyManager.getInstance().addJsonObjectRequest(normalPostRequest, VolleyManager.NO_SHOULD_CACHE, false);
    }

    /**
     * Builds the order from current screen state and needs mAddress non-null, which createOrder
     * checks first. redPaperId is 0 when no red paper is chosen, and each goods entry carries its
     * current quantity and selected size and color.
     */
    private String getOrderJsonParam() {
        OrderParam param = new OrderParam();
        OrderParam.Address addr = new OrderParam.Address();
        List<OrderParam.Goods> goodsList = new ArrayList<OrderParam.Goods>();
        param.orderType = mOrderType;
        param.payType = payType;
        param.redPaperId = mRedpaper == null ? 0 : mRedpaper.redpaperId;
        addr.consigneeMobile = mAddress.userMobile;
        addr.consigneeName = mAddress.realName;
        addr.address = mAddress.address;
        addr.postCode = mAddress.postCode;
        param.address = addr;
        for (CartListResponseModel.Goods goods : sGoodsList) {
            OrderParam.Goods g = new OrderParam.Goods();
            g.goodsId = goods.goodsId;
            g.goodsNum = goods.goodsNum;
            g.goodsSize = goods.goodsSize;
            g.goodsColor = goods.goodsColor;
            goodsList.add(g);
        }
        param.goodsList = goodsList;
        return param.toJsonString();
    }

    /**
     * Serializes the address fields into a JSON string; on a JSONException the trace is printed
     * and whatever fields were put so far are returned.
     */
    private String getAddressInfo() {
        JSONObject s = new JSONObject();
        try {
            s.put("realName", mAddress.realName);
            s.put("userMobile", mAddress.userMobile);
            s.put("address", mAddress.address);
            s.put("postCode", mAddress.postCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return s.toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored, keeping the current address and red paper.
        if (resultCode == Activity.RESULT_OK) {
            if(requestCode == OrderConfirmActivity.REQ_CHOOSE_ADDRESS) {
                MyAddrListResponseModel.Address addr = (MyAddrListResponseModel.Address)data.getSerializableExtra("address");
                // A null address extra keeps the previous address.
                if(addr != null) {
                    mAddress = addr;
                    bindMyAddressView();
                }
            }else if(requestCode == OrderConfirmActivity.REQ_CHOOSE_REDPAPER){
                RedpaperListResponseModel.Redpaper redpaper = (RedpaperListResponseModel.Redpaper)data.getSerializableExtra("redpaper");
                // Assigned even when null, which clears the red paper so the label and totals
                // return to the no-red-paper state.
                mRedpaper = redpaper;
                bindRedPaperView();
            }
        }
    }
}
