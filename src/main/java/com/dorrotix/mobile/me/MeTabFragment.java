/*
 * Builds the account tab. It holds a header that switches between a login button and the account
 * details, five order counters, a function list and a support chat button. hasLogin keeps the
 * login state last drawn. Each resume or tab reselect compares it with UserInfo and redraws only
 * when the state has changed. It then asks the server for fresh user data when logged in and
 * online, and redraws and saves on success. A SessionErrorEvent resets the views to logged out.
 * The views must be created in onCreateView before any of these refreshes, since every redraw
 * writes to them without null checks.
 */
package com.dorrotix.mobile.me;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.cy.volley.toolbox.ImageLoader;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.UserInfo;
import com.dorrotix.mobile.VolleyManager;
import com.dorrotix.mobile.ZXApplication;
import com.dorrotix.mobile.base.BaseFragment;
import com.dorrotix.mobile.event.SessionErrorEvent;
import com.dorrotix.mobile.material.widget.LButton;
import com.dorrotix.mobile.me.adapter.FunctionsListAdapter;
import com.dorrotix.mobile.me.model.FunctionModel;
import com.dorrotix.mobile.meiqia.MeiQiaManager;
import com.dorrotix.mobile.pulltorefresh.PullToRefreshListView;
import com.dorrotix.mobile.settings.ContactUSActivity;
import com.dorrotix.mobile.settings.SettingsActivity;
import com.dorrotix.mobile.utils.NetworkUtils;
import com.dorrotix.mobile.utils.ViewUtils;
import com.dorrotix.mobile.widget.OrderStatusIcon;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class MeTabFragment extends BaseFragment implements View.OnClickListener {

	public static MeTabFragment newInstance(){
		MeTabFragment fragment = new MeTabFragment();
        return fragment;
	}
	
	private PullToRefreshListView mFunctionList;
	private FunctionsListAdapter mFunctionListAdapter;
	private LButton mLoginBtn;
    private LinearLayout mAccountInfoLayout;
    private ImageView mAvatar;
    private TextView mName;
    /**
     * Shows the user's redPaerAmount followed by a count suffix.
     */
    private TextView mRedPaerAmount;

    /**
     * These two heights are what switch the layout: when logged out the white background is 0 and
     * the header is 122dp, and when logged in they are 43dp and 170dp.
     */
    private View mAccountInfoBg;
    private View mHeaderLayout;
    private ImageView mSex;
    /**
     * The five order counters; both redraw paths set all of them, and clearLoginState sets each to
     * 0.
     */
    private OrderStatusIcon mWaitPay;
    private OrderStatusIcon mWaitApply;
    private OrderStatusIcon mPayOther;
    private OrderStatusIcon mWaitDelivery;
    private OrderStatusIcon mCustomerService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_me, null);
		// initView and initOrderView fill every field that clearLoginState and refreshUserData
		// touch, so they must run here, before onResume.
		initHeaderBar(view);
		initView(view);
        initOrderView(view);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void initHeaderBar(View view) {
		((TextView)view.findViewById(R.id.tv_titlebar)).setText(R.string.tab_me);
		view.findViewById(R.id.btn_messages).setOnClickListener(this);

	}

    private void initOrderView(View view) {
        view.findViewById(R.id.all_orders).setOnClickListener(this);

        mWaitPay = (OrderStatusIcon) view.findViewById(R.id.wait_pay);
        mWaitPay.setIcon(R.drawable.ic_wait_pay);
        mWaitPay.setTitle(R.string.order_wait_pay);
        mWaitPay.setOnClickListener(this);

        mWaitApply = (OrderStatusIcon) view.findViewById(R.id.wait_apply);
        mWaitApply.setIcon(R.drawable.ic_wait_apply);
        mWaitApply.setTitle(R.string.order_wait_apply);
        mWaitApply.setOnClickListener(this);

        mPayOther = (OrderStatusIcon) view.findViewById(R.id.pay_other);
        mPayOther.setIcon(R.drawable.ic_pay_other);
        mPayOther.setTitle(R.string.order_pay_other);
        mPayOther.setOnClickListener(this);

        mWaitDelivery = (OrderStatusIcon) view.findViewById(R.id.wait_delivery);
        mWaitDelivery.setIcon(R.drawable.ic_wait_delivery);
        mWaitDelivery.setTitle(R.string.order_wait_delivery);
        mWaitDelivery.setOnClickListener(this);

        mCustomerService = (OrderStatusIcon) view.findViewById(R.id.customer_service);
        mCustomerService.setIcon(R.drawable.ic_customer_service);
        mCustomerService.setTitle(R.string.order_customer_service);
        mCustomerService.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume after onCreateView draws the layout that matches the current login
        // state.
        refreshUserDataIfNeeded();
    }

    @Override
    public void onTabReSelected() {
        super.onTabReSelected();

        refreshUserDataIfNeeded();
    }

    /**
     * Session errors log the user out, so the views are reset and hasLogin follows them; the next
     * login then redraws the logged-in layout.
     */
    @Subscribe
    public void onEventMainThread(SessionErrorEvent event) {
        clearLoginState();
        hasLogin = false;
    }

    /**
     * Starts false, so a logged-in user gets the logged-in layout on the first refresh. A
     * logged-out user keeps the layout as inflated, because nothing differs to redraw.
     */
    private boolean hasLogin = false;

    private void refreshUserDataIfNeeded() {
        UserInfo user = UserInfo.getInstance();

        boolean isLogin = user.isLogin();

        // Example: hasLogin false and isLogin true means refreshUserData(); the reverse means
        // clearLoginState(); equal states skip the redraw, but the server fetch below still runs.
        if (isLogin != hasLogin) {
            if (isLogin) {
                refreshUserData();
            } else {
                clearLoginState();
            }
        }

        // Recorded before the fetch, and the fetch runs on every call, even when nothing was
        // redrawn.
        hasLogin = isLogin;

        // 请求用户信息
        requestUserInfo();
    }
    
    /**
     * Restores the logged-out look: login button shown, details hidden, default avatar, sex icon
     * hidden, all counters at 0.
     */
    private void clearLoginState() {
        mLoginBtn.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams params = mAccountInfoBg.getLayoutParams();
        params.height = 0;
        mAccountInfoBg.setLayoutParams(params);
        params = mHeaderLayout.getLayoutParams();
        params.height = ViewUtils.dipToPixel(122);
        mHeaderLayout.setLayoutParams(params);

        mAccountInfoLayout.setVisibility(View.INVISIBLE);
        mAvatar.setImageResource(R.drawable.default_avatar);
        mSex.setVisibility(View.INVISIBLE);
        mWaitPay.setUnreadNum(0);
        mWaitApply.setUnreadNum(0);
        mPayOther.setUnreadNum(0);
        mWaitDelivery.setUnreadNum(0);
        mCustomerService.setUnreadNum(0);
    }

    // 请求最新的用户信息
    private void requestUserInfo() {
        UserInfo user = UserInfo.getInstance();
        // 如果有网络请求用户信息
        if (user.isLogin() && NetworkUtils.isNetworkConnected(activity)) {
            UserInfo.getInstance().fetchUserInfoFromServer(new FetchUserInfoListener() {
                @Override
                public void onFetchSuccess() {
                    // The fresh server data is drawn first and then saved, so the stored copy
                    // matches what is on screen.
                    refreshUserData();
                    UserInfo.getInstance().save(getContext());
                }

                @Override
                public void onFetchFail() {
                    // do nothing
                }
            });
        }
    }

	/**
	 * Reads every value from UserInfo, so it has to be called after UserInfo is filled: from a
	 * state change on refresh, or after a fetch succeeds.
	 */
	private void refreshUserData() {
        UserInfo user = UserInfo.getInstance();
        mLoginBtn.setVisibility(View.INVISIBLE);
        mAccountInfoLayout.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams params = mAccountInfoBg.getLayoutParams();
        params.height = ViewUtils.dipToPixel(43);
        mAccountInfoBg.setLayoutParams(params);
        params = mHeaderLayout.getLayoutParams();
        params.height = ViewUtils.dipToPixel(170);
        mHeaderLayout.setLayoutParams(params);

        // sex -1 hides the icon, 0 shows the female icon, and any other value shows the male icon.
        if (user.sex == -1) {
            mSex.setVisibility(View.INVISIBLE);
        } else {
            if (user.sex == 0) {
                mSex.setImageResource(R.drawable.sex_female);
            } else {
                mSex.setImageResource(R.drawable.sex_male);
            }
            mSex.setVisibility(View.VISIBLE);
        }

        // An empty avatar URL sends no request, so the image already shown stays in place.
        if (!TextUtils.isEmpty(user.avatar)) {
            VolleyManager.getInstance().getImageLoader().get(user.avatar, avatarLoadListener);
        }

        // Shows the nickname, or the phone number when the nickname is empty.
        mName.setText(TextUtils.isEmpty(user.nick) ? user.phone : user.nick);
        // Four counters come from user.orderNums; the customer service counter is always set to 0.
        mWaitPay.setUnreadNum(user.orderNums.waitingForPayment);
        mWaitApply.setUnreadNum(user.orderNums.waitingForAccept);
        mPayOther.setUnreadNum(user.orderNums.waitingForFinal);
        mWaitDelivery.setUnreadNum(user.orderNums.waitingForReceipt);
        mCustomerService.setUnreadNum(0);

        mRedPaerAmount.setText(user.redPaerAmount + "个");
	}

	private void initView(View v) {

		mLoginBtn = (LButton) v.findViewById(R.id.login);
		mLoginBtn.setOnClickListener(this);

        mAccountInfoLayout = (LinearLayout) v.findViewById(R.id.account_layout);
        mAccountInfoBg  = v.findViewById(R.id.white_bg);
        mHeaderLayout = v.findViewById(R.id.header);
        mRedPaerAmount = (TextView) v.findViewById(R.id.red_paer_amount);

		mAvatar = (ImageView)v.findViewById(R.id.avatar);
		mAvatar.setOnClickListener(this);
        mSex = (ImageView) v.findViewById(R.id.sex);
		mName = (TextView) v.findViewById(R.id.accout_name);
		mName.setOnClickListener(this);
		mFunctionList = (PullToRefreshListView) v.findViewById(R.id.content_list);
		List<FunctionModel> funcs = new ArrayList<FunctionModel>();
		funcs.add(new FunctionModel(R.drawable.ic_func_my_circles, R.string.me_func_my_circles));
		funcs.add(new FunctionModel(R.drawable.ic_func_favorite, R.string.me_func_favorite));
		funcs.add(new FunctionModel(R.drawable.ic_func_contact_us, R.string.me_func_contact_us));
		funcs.add(new FunctionModel(R.drawable.ic_func_settings, R.string.me_func_settings));
		
		// The callback receives a drawable resource id, not a position, so each entry's icon id
		// also serves as its action key in mFunctionClickListener.
		mFunctionListAdapter = new FunctionsListAdapter(activity, activity, funcs, mFunctionClickListener);
		mFunctionList.setAdapter(mFunctionListAdapter);
        v.findViewById(R.id.cs_button).setOnClickListener(this);

        // add a fake view as list footer, as high as the tab indicator
        View fakeView = new View(getActivity());
        fakeView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                (int) getActivity().getResources().getDimension(R.dimen.tab_main_page_indicator_height)));
        mFunctionList.getRefreshableView().addFooterView(fakeView);
	}
	
	
	/**
	 * Switches on the icon drawable id passed in by the adapter. Favorites and circles first send
	 * a logged-out user to the login screen and open only when already logged in.
	 */
	FunctionsListAdapter.ItemClickCallback mFunctionClickListener = new FunctionsListAdapter.ItemClickCallback() {
		
		@Override
		public void onItemClick(int id) {
			switch (id) {
			case  R.drawable.ic_func_contact_us :
				ContactUSActivity.startSelf(activity);
				break;

			case  R.drawable.ic_func_favorite :
                // goToLoginIfNeeded returns false only when logged in, so the list opens only
                // then; otherwise the login screen opens in its place.
                if(!LoginActivity.goToLoginIfNeeded(activity)) {
                    FavListActivity.startSelf(activity);
                }
				break;

			case  R.drawable.ic_func_my_circles :
                if(!LoginActivity.goToLoginIfNeeded(activity)) {
                    MyCircleListActivity.startSelf(activity);
                }
				break;

			case  R.drawable.ic_func_settings :
                SettingsActivity.startSelf(activity);
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		// Avatar and name open personal info when logged in and the login screen otherwise. Each
		// order icon opens the order list with its own status code and title, and all orders
		// passes -1.
		int id = v.getId();
		switch (id) {
			case R.id.cs_button:
				MeiQiaManager.getInstance().openCommonChat(getContext());
				break;
			case R.id.login:
				LoginActivity.startSelf(activity);
				break;
            case R.id.avatar:
            case R.id.accout_name:
                if (UserInfo.getInstance().isLogin()) {
                    PersonalInfoActivity.startSelf(activity);
                } else {
                    LoginActivity.startSelf(activity);
                }
				break;

            case R.id.wait_pay: {
                OrderListActivity.startSelf(activity, 0, "待付款");
                break;
            }

            case R.id.wait_apply: {
                OrderListActivity.startSelf(activity, 1, "待接单");
                break;
            }

            case R.id.pay_other: {
                OrderListActivity.startSelf(activity, 2, "待支付尾款");
                break;
            }

            case R.id.wait_delivery: {
                OrderListActivity.startSelf(activity, 4, "待收货");
                break;
            }

            case R.id.customer_service: {
                OrderListActivity.startSelf(activity, 8, "退款售后");
                break;
            }

            case R.id.all_orders: {
                OrderListActivity.startSelf(activity, -1, "全部订单");
                break;
            }

            case R.id.btn_messages:
                // Messages need a session: a logged-out tap opens the login screen instead.
                if(!LoginActivity.goToLoginIfNeeded(activity)) {
                    MessagesListActivity.startSelf(activity);
                }
                break;

			default:
				break;
		}
	}

    /**
     * 头像加载回调：成功时缓存并显示头像
     */
    private final ImageLoader.ImageListener avatarLoadListener = new ImageLoader.ImageListener() {
        // A failed load leaves the current avatar as it is.
        @Override
        public void onErrorResponse(VolleyError error) {
        }

        @Override
        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
            Bitmap avatar = response.getBitmap();

            // A null bitmap is skipped, so the current image stays. A real bitmap is stored on the
            // application object and shown in the header.
            if(avatar != null) {
                ZXApplication.getInstance().setMyAvatar(avatar);
                mAvatar.setImageBitmap(avatar);
            }
        }
    };

}
