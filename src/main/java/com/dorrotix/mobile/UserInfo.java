/*
 * Holds the signed-in user as one process-wide instance whose public fields are filled from server
 * responses and kept in a private SharedPreferences file. initialization must run first: it stores
 * the application context and loads the saved copy into the instance. A login response sets only
 * the session id, and fetchUserInfoFromServer then fills the profile through initByZxUserInfo.
 * save and load use the same keys, and logout resets every field to the defaults that load falls
 * back to before it clears the file.
 */
package com.dorrotix.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cy.volley.toolbox.NormalPostRequest;
import com.dorrotix.mobile.event.SessionErrorEvent;
import com.dorrotix.mobile.me.FetchUserInfoListener;
import com.dorrotix.mobile.me.model.LoginResponseModel;
import com.dorrotix.mobile.me.model.UserInfoResponseModel;
import com.dorrotix.mobile.utils.LogUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The signed-in user. One instance per process, kept in SharedPreferences by save() and read back
 * by initialization() at start. Logged in means a session id is held.
 */
public class UserInfo {

	/**
	 * save, load and logout all open this file, so renaming it makes earlier saved logins
	 * unreadable.
	 */
	private static final String PREF_FILE = "user_info";
	/** The respCode with which the server turns away an unknown or expired session. */
	private static final int RESP_SESSION_INVALID = 401;

	private static UserInfo sInstance;
	/**
	 * Application context set by initialization; the profile callback passes it to logout, so
	 * before initialization a rejected session is cleared only in memory, since logout skips the
	 * file when the context is null.
	 */
	private static Context sContext;

	public String sessionId;
	public String id;
	public String avatar;
	public String nick;
	public String phone;
	/** -1 unset, 0 female, 1 male. */
	public int sex = -1;
	public String location;
	public int redPaerAmount;
	/** Order counters; never null. */
	public UserInfoResponseModel.OrderStatusNum orderNums = newOrderNums();
	/** 0 own account; 1 signed in through Sina, which ZXApplication.logout also signs out. */
	public int loginType;

	public static void initialization(Context context) {
		sContext = context.getApplicationContext();
		getInstance().load(sContext);
	}

	/**
	 * Synchronized so that two threads asking at once cannot each create an instance; the instance
	 * is made on first use, even before initialization.
	 */
	public static synchronized UserInfo getInstance() {
		if (sInstance == null) {
			sInstance = new UserInfo();
		}
		return sInstance;
	}

	/**
	 * OrderStatusNum is an inner class, so it needs an enclosing UserInfoResponseModel; one is
	 * built from null for that alone.
	 */
	private static UserInfoResponseModel.OrderStatusNum newOrderNums() {
		return new UserInfoResponseModel(null).new OrderStatusNum();
	}

	public boolean isLogin() {
		return !TextUtils.isEmpty(sessionId);
	}

	/**
	 * Only the session id and login type change; the profile fields keep their old values until
	 * initByZxUserInfo runs. model.data must not be null.
	 */
	public void initByZxLogin(LoginResponseModel model) {
		sessionId = model.data.sessionId;
		loginType = 0;
	}

	/**
	 * With no body nothing changes. A missing detail keeps the old profile and a missing order
	 * keeps the old counters, so orderNums stays non-null. redPaerAmount is overwritten whenever a
	 * body exists.
	 */
	public void initByZxUserInfo(UserInfoResponseModel model) {
		if (model.body == null) {
			return;
		}
		UserInfoResponseModel.Detail detail = model.body.detail;
		if (detail != null) {
			id = detail.userId;
			phone = detail.mobile;
			avatar = detail.userIcon;
			nick = detail.nickName;
			// "m" gives 1 and "f" gives 0; any other value, null included, gives -1 (unset).
			sex = "m".equals(detail.gender) ? 1 : "f".equals(detail.gender) ? 0 : -1;
			location = detail.area;
		}
		if (model.body.order != null) {
			orderNums = model.body.order;
		}
		redPaerAmount = model.body.redPaerAmount;
	}

	/**
	 * Asks the server for the profile of the held session. When the server turns the session away
	 * (respCode 401), the user is logged out and SessionErrorEvent is posted.
	 */
	public void fetchUserInfoFromServer(final FetchUserInfoListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		// Sent as held, even when null because no one is logged in.
		params.put("sessionId", sessionId);
		NormalPostRequest request = new NormalPostRequest("https://api.shop.example/user/detail.json",
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject obj) {
						UserInfoResponseModel model = new UserInfoResponseModel(obj);
						if (model.isRequestSuccess()) {
							initByZxUserInfo(model);
							listener.onFetchSuccess();
						} else {
							LogUtils.Log("fetch user info failed: " + model.status);
							// Only the session-rejected code logs the user out; any other failure
							// only reaches onFetchFail.
							if (model.status != null && model.status.respCode == RESP_SESSION_INVALID) {
								logout(sContext);
								EventBus.getDefault().post(new SessionErrorEvent());
							}
							listener.onFetchFail();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtils.Log("fetch user info error=" + error.getMessage());
						listener.onFetchFail();
					}
				}, params);
		request.setForceRefresh(true);
		VolleyManager.getInstance().addJsonObjectRequest(request, VolleyManager.NO_SHOULD_CACHE, false);
	}

	/**
	 * A null context saves nothing. apply writes in the background, so a read of the file right
	 * after this may still see the old values.
	 */
	public void save(Context context) {
		if (context == null) {
			return;
		}
		context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit()
				.putString("sessionId", sessionId)
				.putString("id", id)
				.putString("avatar", avatar)
				.putString("nick", nick)
				.putString("phone", phone)
				.putInt("sex", sex)
				.putString("location", location)
				.putInt("redPaerAmount", redPaerAmount)
				.putInt("loginType", loginType)
				.putInt("waitingForAccept", orderNums.waitingForAccept)
				.putInt("waitingForFinal", orderNums.waitingForFinal)
				.putInt("waitingForPayment", orderNums.waitingForPayment)
				.putInt("waitingForReceipt", orderNums.waitingForReceipt)
				.putInt("waitingForReview", orderNums.waitingForReview)
				.apply();
	}

	/**
	 * The defaults match the field initialisers and logout: sex -1, amounts and counters 0. Fresh
	 * counters are made first so that orderNums is never null.
	 */
	private void load(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		sessionId = sp.getString("sessionId", null);
		id = sp.getString("id", null);
		avatar = sp.getString("avatar", null);
		nick = sp.getString("nick", null);
		phone = sp.getString("phone", null);
		sex = sp.getInt("sex", -1);
		location = sp.getString("location", null);
		redPaerAmount = sp.getInt("redPaerAmount", 0);
		loginType = sp.getInt("loginType", 0);
		orderNums = newOrderNums();
		orderNums.waitingForAccept = sp.getInt("waitingForAccept", 0);
		orderNums.waitingForFinal = sp.getInt("waitingForFinal", 0);
		orderNums.waitingForPayment = sp.getInt("waitingForPayment", 0);
		orderNums.waitingForReceipt = sp.getInt("waitingForReceipt", 0);
		orderNums.waitingForReview = sp.getInt("waitingForReview", 0);
	}

	/**
	 * Forgets the user in memory and in the saved copy.
	 */
	public void logout(Context context) {
		sessionId = null;
		id = null;
		avatar = null;
		nick = null;
		phone = null;
		sex = -1;
		location = null;
		redPaerAmount = 0;
		loginType = 0;
		// New counters rather than null, to keep orderNums non-null.
		orderNums = newOrderNums();
		if (context != null) {
			context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit().clear().apply();
		}
	}
}
