/*
 * Lazily created singleton that fetches the application's shared IWXAPI on each call. It can check
 * that WeChat is installed and supports the API, and it copies one submit-order response item into
 * a PayReq to send.
 */
package com.dorrotix.mobile.wxapi;

import android.content.Context;

import com.dorrotix.mobile.ZXApplication;
import com.dorrotix.mobile.cart.model.SubmitOrderResponseModel;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;

/**
 * WeChat pay: hands the server's signed pay parameters to WeChat. The answer comes back to
 * WXPayEntryActivity.
 */
public class WeiXinPayManager {
	private static WeiXinPayManager sInstance;

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized WeiXinPayManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new WeiXinPayManager();
		}
		return sInstance;
	}

	/** The application's WeChat API, registered with WXConstants.APP_ID. */
	private IWXAPI getApi() {
		ZXApplication app = ZXApplication.getInstance();
		return app.getIwxapi(app);
	}

	public boolean isWXAppInstalled() {
		return getApi().isWXAppInstalled();
	}

	public boolean isWXAppSupportAPI() {
		return getApi().isWXAppSupportAPI();
	}

	public boolean sendPayReq(SubmitOrderResponseModel.Item item) {
		PayReq req = new PayReq();
		req.appId = item.appid;
		req.partnerId = item.partnerid;
		req.prepayId = item.prepayid;
		req.nonceStr = item.noncestr;
		req.timeStamp = item.timestamp;
		req.packageValue = item.packageValue;
		req.sign = item.sign;
		// Field values pass through unchanged. The result says whether the request was handed to
		// WeChat, not whether payment succeeded.
		return getApi().sendReq(req);
	}
}
