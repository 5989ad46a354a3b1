/*
 * Callbacks for one load: it started, it failed with a tip string, or it succeeded.
 */
package com.dorrotix.mobile.pulltorefresh;

public interface LoadDataListener {
	public abstract void onLoading();

	public abstract void onLoadFail(String tips);

	public abstract void onLoadSuccess();
}
