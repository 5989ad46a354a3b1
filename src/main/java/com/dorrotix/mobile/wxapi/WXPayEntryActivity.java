/*
 * Passes each WeChat intent, from onCreate or from onNewIntent, to the application's shared
 * IWXAPI, which calls onReq or onResp on this activity. The screen closes at once when the API
 * does not handle the intent. Otherwise it closes in onResp after any pay result is posted.
 */
package com.dorrotix.mobile.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorrotix.mobile.ZXApplication;
import com.dorrotix.mobile.utils.LogUtils;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import org.greenrobot.eventbus.EventBus;

/**
 * WeChat starts this screen with its answer to a pay request. The result is posted as a
 * PaymentEvent on the main thread and the screen closes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = ZXApplication.getInstance().getIwxapi(getApplicationContext());
		if (!api.handleIntent(getIntent(), this)) {
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the latest intent from WeChat.
		setIntent(intent);
		if (!api.handleIntent(intent, this)) {
			finish();
		}
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		LogUtils.Log("WXPay onResp, errCode=" + resp.errCode);
		// Only pay responses become events. Success means errCode ERR_OK; any other code, such as
		// a cancel, is posted as false.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			EventBus.getDefault().post(new PaymentEvent(resp.errCode == BaseResp.ErrCode.ERR_OK));
		}
		finish();
	}
}
