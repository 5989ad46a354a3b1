/*
 * Shows an order's id, amount and amount due, lets the user choose Alipay or WeChat Pay, and runs
 * the payment. Confirming posts the order number and the chosen payType to the server. A
 * successful reply's item goes to statPay, which either starts WeChat through WeiXinPayManager or
 * runs Alipay's PayTask on a worker thread whose result comes back through the Handler. Both
 * routes end in endPay: the Handler calls it for Alipay, and onEventMainThread calls it for a
 * PaymentEvent. endPay shows PayResultDialog, which offers to view orders, close, or pay again.
 */
package com.dorrotix.mobile.cart;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cy.volley.toolbox.NormalPostRequest;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.UserInfo;
import com.dorrotix.mobile.VolleyManager;
import com.dorrotix.mobile.alipay.PayResult;
import com.dorrotix.mobile.base.BaseFragmentActivity;
import com.dorrotix.mobile.base.BaseHandler;
import com.dorrotix.mobile.cart.model.SubmitOrderResponseModel;
import com.dorrotix.mobile.me.OrderListActivity;
import com.dorrotix.mobile.utils.LogUtils;
import com.dorrotix.mobile.widget.DialogFactory;
import com.dorrotix.mobile.wxapi.PaymentEvent;
import com.dorrotix.mobile.wxapi.WeiXinPayManager;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * 显示支付的界面
 *
 */
public class PayDepositActivity extends BaseFragmentActivity implements
		View.OnClickListener {

	/**
	 * The launch origin is kept in pay_from; only PAY_FROM_ORDER_CREATE also opens the order list
	 * when the user goes to orders.
	 */
	private static final int PAY_FROM_ORDER_CREATE = 0;
	private static final int PAY_FROM_ORDER_LIST = 1;

	private ScrollView mContentLayout;
	private View mBottomBar;

	private int mPayFrom;
	private ProgressDialog progressDialog;
	private PayResultDialog mPayResultDialog;

	//支付宝
	private static final int ALI_PAY = 1;
	/**
	 * Pay type codes sent to the server and compared with the reply's payType; ALI_PAY also serves
	 * as the Handler message code for Alipay results.
	 */
	private static final int WX_PAY = 2;

	// 1支付宝 2微信
	private int payType;
	private static final int REQ_PAY = 1;

	private String orderId;
	private String orderAmount;
	private String orderNeedPay;
	
	/**
	 * Only this launcher passes pay_type; startSelfByOrderDetail leaves it out, so initPayInfo
	 * falls back to ALI_PAY.
	 */
	public static void startSelfByOrderCreate(Context context, int payType, String orderId, String orderAmount, String orderNeedPay) {
		Intent i = new Intent();
		i.setClass(context, PayDepositActivity.class);
		i.putExtra("order_id", orderId);
		i.putExtra("order_amount", orderAmount);
		i.putExtra("order_need_pay", orderNeedPay);
		i.putExtra("pay_type", payType);
		i.putExtra("pay_from", PAY_FROM_ORDER_CREATE);
		context.startActivity(i);
	}

	public static void startSelfByOrderDetail(Context context, String orderId, String orderAmount, String orderNeedPay) {
		Intent i = new Intent();
		i.setClass(context, PayDepositActivity.class);
		i.putExtra("order_id", orderId);
		i.putExtra("order_amount", orderAmount);
		i.putExtra("order_need_pay", orderNeedPay);
		i.putExtra("pay_from", PAY_FROM_ORDER_LIST);
		context.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Extras must be read first, because initView shows orderId and the amounts and presets
		// the checkboxes from payType.
		initPayInfo();
		setContentView(R.layout.activity_order_pay_deposit);
		super.onCreate(savedInstanceState);
		initView();
	}

	private void initPayInfo() {
		mPayFrom = getIntent().getIntExtra("pay_from", PAY_FROM_ORDER_CREATE);
		payType = getIntent().getIntExtra("pay_type", ALI_PAY);
		orderId = getIntent().getStringExtra("order_id");
		orderAmount = getIntent().getStringExtra("order_amount");
		orderNeedPay = getIntent().getStringExtra("order_need_pay");
	}

	/**
	 * Dismisses a result dialog that is still showing, so it is not left attached to a destroyed
	 * window.
	 */
	@Override
	protected void onDestroy() {
		if (mPayResultDialog != null && mPayResultDialog.isShowing()) {
			mPayResultDialog.dismiss();
		}
		super.onDestroy();
	}

	protected void initView() {
		
		findViewById(R.id.btn_left).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText(R.string.pay);

		mContentLayout = (ScrollView) findViewById(R.id.content_layout);
		mBottomBar = findViewById(R.id.bottom_bar);
		findViewById(R.id.confirm_pay).setOnClickListener(this);

		TextView orderIdTv = (TextView)findViewById(R.id.order_id);
		TextView payAmountTv = (TextView)findViewById(R.id.order_amount);
		TextView needPayTv = (TextView)findViewById(R.id.order_need_pay);

		orderIdTv.setText(orderId);
		payAmountTv.setText(orderAmount);
		needPayTv.setText(orderNeedPay);

		bindThrdPayView();
	}

	/**
	 * Each row click that changes payType flips both checkboxes with it. Starting from the state
	 * set at the end of this method, exactly one box stays checked, matching payType.
	 */
	private void bindThrdPayView() {
		final CheckBox wx = (CheckBox) findViewById(R.id.check_box_use_wx_pay);
		final CheckBox ali = (CheckBox) findViewById(R.id.check_box_use_ali_pay);
		findViewById(R.id.wx_pay_layout).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Switching is refused with a toast when WeChat is missing or cannot pay,
					// leaving payType and the boxes unchanged; a click while WeChat is already
					// chosen switches back to Alipay.
					if (!WeiXinPayManager.getInstance(PayDepositActivity.this).isWXAppInstalled()) {
						Toast.makeText(PayDepositActivity.this, "您未安装微信客户端", Toast.LENGTH_SHORT).show();
					} else if (!WeiXinPayManager.getInstance(PayDepositActivity.this).isWXAppSupportAPI()) {
						Toast.makeText(PayDepositActivity.this, "您的微信版本不支持支付", Toast.LENGTH_SHORT).show();
					} else {
						if (payType == WX_PAY) {
							payType = ALI_PAY;
						} else {
							payType = WX_PAY;
						}
						wx.setChecked(!wx.isChecked());
						ali.setChecked(ali.isChecked() ? false : true);
					}
				}
			});

		findViewById(R.id.ali_pay_layout).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A click while Alipay is already chosen returns early, so the boxes are not
					// flipped out of step with payType.
					if (payType == ALI_PAY) {
						return;
					} else {
						payType = ALI_PAY;
					}
					wx.setChecked(!wx.isChecked());
					ali.setChecked(ali.isChecked() ? false : true);
				}
			});
		
		if (payType == WX_PAY) {
			wx.setChecked(true);
			ali.setChecked(false);
		} else {
			wx.setChecked(false);
			ali.setChecked(true);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirm_pay:
			requestPayInfo(orderId);
			break;
		case R.id.btn_left:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Uses the pay type from the server reply, not the local payType; any value other than WX_PAY
	 * goes to Alipay.
	 */
	private void statPay(SubmitOrderResponseModel.Item finalPayInfo) {
		if (finalPayInfo.payType == WX_PAY) {
			startWxPay(finalPayInfo);
		} else {
			startAliPay(finalPayInfo);
		}
	}

	private void startWxPay(SubmitOrderResponseModel.Item finalPayInfo) {
		WeiXinPayManager.getInstance(this).sendPayReq(finalPayInfo);
	}

	/**
	 * PayTask.pay runs on a new thread and its raw result string is posted back as an ALI_PAY
	 * message for the Handler to judge.
	 */
	private void startAliPay(final SubmitOrderResponseModel.Item finalPayInfo) {
        Runnable payRunnable = new Runnable() {  
            @Override  
            public void run() {  
                PayTask alipay = new PayTask(PayDepositActivity.this);  
                String result = alipay.pay(finalPayInfo.orderInfo);   
                Message msg = new Message();  
                msg.what = ALI_PAY;  
                msg.obj = result;  
                handler.sendMessage(msg);  
            }  
        };  
        // 必须异步调用  
        Thread payThread = new Thread(payRunnable);
        payThread.start();  
	}

    /**
     * Turns an Alipay result message into endPay; any other status, including a null one, counts
     * as a failure.
     */
    Handler handler = new BaseHandler<PayDepositActivity>(this) {  
        @Override
        public void handleMessage(Message msg) {  
            int what = msg.what;  
            switch (what) {
            case ALI_PAY:
                PayResult payResult = new PayResult((String) msg.obj);

                payResult.getResult();

                String resultStatus = payResult.getResultStatus();

                LogUtils.Log("alipay resultStatus=" + resultStatus);

                // 判断resultStatus 为9000则代表支付成功
                if (TextUtils.equals(resultStatus, "9000")) {

                    endPay(true);
                } 
                else {
                    endPay(false);
                }

                break;
            default:  
                break;  
            }  
        };  
    };

	/**
	 * Each call creates a new dialog and replaces mPayResultDialog, so onDestroy dismisses only
	 * the latest one.
	 */
	private void endPay(final boolean success) {
		final PayResultDialog dialog = new PayResultDialog(this);
		mPayResultDialog = dialog;
		dialog.show();

		dialog.setResult(success);
		dialog.setOnButtonClickedListener(new PayResultDialog.OnButtonClickedListener() {
			@Override
			public void onGotoOrdersClicked() {
				finish();
				if (mPayFrom == PAY_FROM_ORDER_CREATE) {
					OrderListActivity.startSelf(PayDepositActivity.this, -1, "全部订单");
				}
			}
			
			@Override
			public void onCloseClick() {
				// After a failed payment, closing the dialog keeps this screen open so the user
				// can retry.
				if (success) {
					finish();
				}
			}

			@Override
			public void onRepayClicked() {
				// Repaying requests fresh pay info using the currently selected payType.
				requestPayInfo(orderId);
			}
		});
	}
	
	/**
	 * Handles a result delivered as a PaymentEvent through endPay, the same way as an Alipay
	 * result.
	 */
	@Subscribe
	public void onEventMainThread(PaymentEvent event) {
		endPay(event.isSuccess());
	}
	
	/**
	 * The progress dialog cannot be cancelled, so it stays until one of the callbacks dismisses
	 * it; a reply lacking body or item gets the same busy toast as a network error.
	 */
	private void requestPayInfo(String orderId) {

		progressDialog = DialogFactory.showProgressDailog(this, "正在获取支付信息..");
		progressDialog.setCancelable(false);

		Map<String, String> params = new HashMap<String, String>();
		params.put("sessionId", UserInfo.getInstance().sessionId);
		params.put("orderNumber", orderId);
		// Sends the locally selected payType; statPay then goes by the type in the reply's item.
		params.put("payType", String.valueOf(payType));


		NormalPostRequest normalPostRequest = new NormalPostRequest(
				"https://api.shopapp.example/order/payOrder.json",
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject obj) {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						SubmitOrderResponseModel model = new SubmitOrderResponseModel(obj);
						if (model.isRequestSuccess() && model.body != null 
								&& model.body.item != null) {
							statPay(model.body.item);
						} else {
							Toast.makeText(PayDepositActivity.this, "服务器忙，请稍后再试", Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						Toast.makeText(PayDepositActivity.this, "服务器忙，请稍后再试",
								Toast.LENGTH_SHORT).show();
					}
				}, params);
		normalPostRequest.setForceRefresh(true);
		VolleyManager.getInstance().addJsonObjectRequest(normalPostRequest, VolleyManager.NO_SHOULD_CACHE,
				false);
	}
}
