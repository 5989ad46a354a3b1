/*
 * Base for the app's fragment activities, combining lifecycle bookkeeping with shared input
 * handling. On create it registers with the application and the default EventBus and tells the
 * push agent the app started; on destroy it undoes both registrations. A subclass that sets
 * mNumView gets a cart-count bubble kept current by events and by onResume. A down press hides the
 * soft keyboard when ViewUtils judges it should close. Activity results go to the social-share SSO
 * handler for that request code.
 */
package com.dorrotix.mobile.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.socialize.sso.UMSsoHandler;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.ZXApplication;
import com.dorrotix.mobile.cart.CartManager;
import com.dorrotix.mobile.cart.ShopCartNumChangedEvent;
import com.dorrotix.mobile.utils.ViewUtils;
import com.dorrotix.mobile.widget.NumBubbleTextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BaseFragmentActivity extends FragmentActivity {
	protected ZXApplication mApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (ZXApplication) getApplication();
		mApp.pushActivity(this);
		PushAgent.getInstance(this).onAppStart();
		EventBus.getDefault().register(this);
		getWindow().setBackgroundDrawableResource(R.color.gray_background);
	}

	protected NumBubbleTextView mNumView;

	@Subscribe
	public void onEventMainThread(final ShopCartNumChangedEvent event) {
		if (mNumView != null) {
			mNumView.post(new Runnable() {

				@Override
				public void run() {
					mNumView.setNum(event.getNum());
				}
			});
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			// ViewUtils decides from the focused view and the touch point whether the keyboard
			// should close.
			if (ViewUtils.isShouldHideInput(v, ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		}
		// 必不可少，否则所有的组件都不会有TouchEvent了
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		ViewUtils.hideInputState(this, getWindow().getDecorView()
				.getWindowToken());
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if (mNumView != null) {
			mNumView.setNum(CartManager.getInstance(this)
					.getCartNum());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mApp.popActivity(this);
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		UMSsoHandler ssoHandler = ZXApplication.getInstance().mSocialShareHelper
				.getSsoHandler(requestCode);
		// When no SSO handler matches the request code, the result is left to the base class
		// alone.
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
}
