/*
 * Shows the text decoded from a QR code and lets the user open it in a browser.
 * startScanQRResultActivity passes the text as the "qr_content" extra, and onCreate reads it back
 * into mQRContent. initView then wires the back button and the browser button to onClick, hides
 * the right title-bar button and fills the content view.
 */
package com.cy.zxing.camera;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dorrotix.mobile.R;
import com.dorrotix.mobile.base.BaseAnimationActivity;
import com.dorrotix.mobile.utils.BrowserUtils;

public class ScanQRResultActivity extends BaseAnimationActivity implements View.OnClickListener {

	private String mQRContent;

	public static void startScanQRResultActivity(Context context, String qrContent) {
		Intent intent = new Intent();
		intent.setClass(context, ScanQRResultActivity.class);
		intent.putExtra("qr_content", qrContent);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extra and the layout are set before super.onCreate runs, because initView reads both
		// mQRContent and views of this layout.
		mQRContent = getIntent().getStringExtra("qr_content");
		setContentView(R.layout.activity_scan_qr_result);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initView() {
		super.initView();
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setVisibility(View.GONE);
		((TextView)findViewById(R.id.tv_title)).setText(getResources().getString(R.string.qr_content));
		findViewById(R.id.open_in_browser_btn).setOnClickListener(this);
		// With a null or empty extra, the content view keeps whatever text the layout gives it.
		if (!TextUtils.isEmpty(mQRContent)) {
			((TextView)findViewById(R.id.qr_content)).setText(mQRContent);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.open_in_browser_btn:
			openContentInBrowser();
			break;
		case R.id.btn_left:
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Any exception from starting the browser intent, such as having no app to handle it, is only
	 * printed, and the screen stays open.
	 */
	private void openContentInBrowser() {
		try {
			startActivity(BrowserUtils.getPreferredBrowserIntent(this, mQRContent));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
