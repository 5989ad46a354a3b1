/*
 * Keeps a cached count of items in the shopping cart and adds goods to the cart on the server. One
 * shared instance is built on the application context and fetches the count when it is created.
 * Both the add request and the count request read body.totalCount from a successful reply, post it
 * as a ShopCartNumChangedEvent on the default EventBus, and store it in mCartNum. getCartNum
 * returns that cached value, which is 0 until a reply arrives or setCartNum is called.
 */
package com.dorrotix.mobile.cart;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cy.volley.toolbox.NormalPostRequest;
import com.dorrotix.mobile.UserInfo;
import com.dorrotix.mobile.VolleyManager;
import com.dorrotix.mobile.base.BaseResponseModel;
import com.dorrotix.mobile.me.LoginActivity;
import com.dorrotix.mobile.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class CartManager {

	/**
	 * Shared instance; getInstance hands it the application context so the cached Context does not
	 * hold an Activity.
	 */
	private static CartManager sInstance;
	private Context ctx;
	/**
	 * Last cart total known from the server; 0 until the first successful reply, or whatever
	 * setCartNum last stored.
	 */
	private int mCartNum;

	public static CartManager getInstance(Context ctx) {
		if (sInstance == null) {
			sInstance = new CartManager(ctx.getApplicationContext());
		}
		return sInstance;
	}

	/**
	 * Constructing also sends the count request, which does nothing when no user is logged in.
	 */
	public CartManager(Context ctx) {
		this.ctx = ctx;
		reqCartNumFromServer();
	}

	/**
	 * Adds with no listener and with toasts shown; a blank size or colour is replaced by a default
	 * label in the full overload.
	 */
	public void addCart(int goodsId, int goodsNum,
			String goodsSize, String goodsColor) {
		addCart(goodsId, goodsNum, goodsSize, goodsColor, null, false);
	}
	
	public void addCart(int goodsId, int goodsNum) {
		addCart(goodsId, goodsNum, null, null, null, false);
	}

	/**
	 * silence hides every toast, on success, on server failure and on network error, while the
	 * listener callbacks still fire; listener may be null.
	 */
	public void addCart(int goodsId, int goodsNum,
			String goodsSize, String goodsColor, final CartOperateListener listener,
			final boolean silence) {

		// Returns before any request when goToLoginIfNeeded reports a logged-out user; no listener
		// callback fires in that case.
		if (LoginActivity.goToLoginIfNeeded(ctx)) {
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("sessionId", UserInfo.getInstance().sessionId);
		params.put("goodsId", String.valueOf(goodsId));
		params.put("goodsNum", String.valueOf(goodsNum));
		
		// An empty or null size or colour is sent as a fixed default label rather than left out,
		// so both keys are always in the request.
		if (!TextUtils.isEmpty(goodsSize)) {
			params.put("goodsSize", goodsSize);
		} else {
			params.put("goodsSize", "默认");
		}
		
		if (!TextUtils.isEmpty(goodsColor)) {
			params.put("goodsColor", goodsColor);
		} else {
			params.put("goodsColor", "默认");
		}

		NormalPostRequest objRequest = new NormalPostRequest(
				"https://api.shopapp.example/goods/addShoppingCart.json",
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject obj) {
						BaseResponseModel<Object> model = new BaseResponseModel<Object>(
								obj);
						LogUtils.Log("model-->status=" + model.status.toString());
						if (model.isRequestSuccess()) {
							if (!silence) {
								Toast.makeText(ctx, "已加入购物车", Toast.LENGTH_SHORT)
								.show();
							}
							// A reply flagged successful but missing body or totalCount only
							// prints the trace: no event is posted, mCartNum keeps its old value,
							// and onSuccess still runs.
							try {
								JSONObject bodyObj = obj.getJSONObject("body");
								int num = bodyObj.getInt("totalCount");
								// The event is posted before mCartNum is updated, so a subscriber
								// invoked during post() still reads the previous count from
								// getCartNum.
								EventBus.getDefault().post(new ShopCartNumChangedEvent(num));

								mCartNum = num;

							} catch (JSONException e) {
								e.printStackTrace();
							}
							if (listener != null) {
								listener.onSuccess();
							}
						} else {
							if (!silence) {
								Toast.makeText(ctx, model.status.respMsg,
										Toast.LENGTH_SHORT).show();
							}
							if (listener != null) {
								listener.onFail();
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtils.Log("error=" + error.getMessage());
						if (!silence) {
							Toast.makeText(ctx, "网络异常，请重试", Toast.LENGTH_SHORT).show();
						}
						if (listener != null) {
							listener.onFail();
						}
					}
				}, params);
		objRequest.setForceRefresh(true);
		VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE, false);
	}
	
	/**
	 * Skipped quietly when logged out, and network errors are ignored, so a failed fetch leaves
	 * mCartNum unchanged and shows no toast.
	 */
	public void reqCartNumFromServer() {
		if (!UserInfo.getInstance().isLogin()) {
			return;
		}
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("sessionId", UserInfo.getInstance().sessionId);
		NormalPostRequest objRequest = new NormalPostRequest(
				"https://api.shopapp.example/goods/getShoppingCartCount.json",
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject obj) {
						BaseResponseModel<Object> model = new BaseResponseModel<Object>(
								obj);
						if (model.isRequestSuccess()) {
							try {
								JSONObject bodyObj = obj.getJSONObject("body");
								int num = bodyObj.getInt("totalCount");
								EventBus.getDefault().post(new ShopCartNumChangedEvent(num));
								mCartNum = num;

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

					}
				}, params);
		objRequest.setForceRefresh(true);
		VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE, false);
	}
	
	/**
	 * Overwrites only the local count, with no server call and no event; the next successful reply
	 * replaces it.
	 */
	public void setCartNum(int num) {
		mCartNum = num;
	}
	
	public int getCartNum() {
		return mCartNum;
	}

	public interface CartOperateListener{
		void onSuccess();
		void onFail();
	}
}
