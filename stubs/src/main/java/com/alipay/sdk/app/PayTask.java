// Stand-in for the Alipay SDK (com.alipay.sdk.app.PayTask). No money is taken: pay answers at once
// with the result of an unfinished payment (resultStatus 4000, not the 9000 of a paid order).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	public PayTask(Activity activity) {
	}

	/** Blocks like the real call; run it off the main thread. */
	public String pay(String orderInfo) {
		return "resultStatus={4000};memo={订单支付失败};result={}";
	}
}
