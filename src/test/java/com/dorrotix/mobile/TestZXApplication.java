package com.dorrotix.mobile;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Bundle;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.volley.RequestQueue;
import com.cy.downloader.providers.DownloadManager;
import com.dorrotix.mobile.brands.BrandsManager;
import com.dorrotix.mobile.cart.CartManager;
import com.dorrotix.mobile.cart.GoodsListActivity;
import com.dorrotix.mobile.cart.OrderConfirmActivity;
import com.dorrotix.mobile.cart.PayResultDialog;
import com.dorrotix.mobile.coursedetail.dao.BaseDAO;
import com.dorrotix.mobile.meiqia.MeiQiaManager;
import com.dorrotix.mobile.utils.ViewUtils;
import com.dorrotix.mobile.wxapi.WeiXinPayManager;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app as the tests run it (robolectric.properties): ZXApplication, and after each test the
 * screens it left open are closed as Android would close them (so they leave EventBus), and the
 * app's singletons are dropped, so that the next test, in the same JVM, starts as a new app.
 */
public class TestZXApplication extends ZXApplication implements TestLifecycleApplication {

	/** Screens created and not yet destroyed: 1 created, 2 started, 3 resumed. */
	private final Map<Activity, Integer> screens = new LinkedHashMap<>();

	@Override
	public void onCreate() {
		super.onCreate();
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle state) {
				screens.put(a, 1);
			}

			public void onActivityStarted(Activity a) {
				screens.put(a, 2);
			}

			public void onActivityResumed(Activity a) {
				screens.put(a, 3);
			}

			public void onActivityPaused(Activity a) {
				screens.put(a, 2);
			}

			public void onActivityStopped(Activity a) {
				screens.put(a, 1);
			}

			public void onActivitySaveInstanceState(Activity a, Bundle state) {
			}

			public void onActivityDestroyed(Activity a) {
				screens.remove(a);
			}
		});
	}

	@Override
	public void beforeTest(Method method) {
	}

	@Override
	public void prepareTest(Object test) {
	}

	@Override
	public void afterTest(Method method) {
		Instrumentation android = InstrumentationRegistry.getInstrumentation();
		for (Activity a : new ArrayList<>(screens.keySet())) {
			if (screens.get(a) == 3) {
				android.callActivityOnPause(a);
			}
			if (screens.get(a) == 2) { // a paused one too
				android.callActivityOnStop(a);
			}
			android.callActivityOnDestroy(a);
		}
		// requests still on their way are answered to nobody; exit() stops the queues
		VolleyManager volley = VolleyManager.getInstance();
		for (String queue : new String[] { "mJsonRequestQueue", "mImageRequestQueue" }) {
			RequestQueue q = ReflectionHelpers.getField(volley, queue);
			if (q != null) {
				q.cancelAll(request -> true);
			}
		}
		ReflectionHelpers.callInstanceMethod(volley, "exit");
		BaseDAO.closeDB();
		DownloadManager.getDownloads().clear();
		ReflectionHelpers.setStaticField(OrderConfirmActivity.class, "sGoodsList", null);
		ReflectionHelpers.setStaticField(GoodsListActivity.class, "sGoodsList", null);
		ReflectionHelpers.setStaticField(CartManager.class, "sInstance", null);
		ReflectionHelpers.setStaticField(WeiXinPayManager.class, "sInstance", null);
		ReflectionHelpers.setStaticField(MeiQiaManager.class, "sMeiQiaManager", null);
		ReflectionHelpers.setStaticField(BrandsManager.class, "sBrandsManager", null);
		ReflectionHelpers.setStaticField(CourseTypeManager.class, "sTypeManager", null);
		ReflectionHelpers.setStaticField(CategoryManager.class, "sTypeManager", null);
		ReflectionHelpers.setStaticField(PayResultDialog.class, "isShown", false);
		ReflectionHelpers.setStaticField(ViewUtils.class, "sLastClickTime", 0L);
	}
}
