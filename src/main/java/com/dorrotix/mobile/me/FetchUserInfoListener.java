/*
 * Callback pair reporting whether fetching user info succeeded or failed.
 */
package com.dorrotix.mobile.me;

public interface FetchUserInfoListener {
    public void onFetchSuccess();

    public void onFetchFail();
}
