/*
 * Handler that holds its UI object only weakly, so a queued message does not keep it alive.
 * getUiObject returns null once that object has been collected.
 */
package com.dorrotix.mobile.base;

import android.os.Handler;

import java.lang.ref.WeakReference;

public class BaseHandler<T> extends Handler {
	WeakReference<T> mUiObject;

	public BaseHandler(T uiObject) {
		super();
		mUiObject = new WeakReference<T>(uiObject);
	}

	public T getUiObject() {
		return mUiObject.get();
	}
}
