package com.dorrotix.mobile.pulltorefresh.library;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Setters for the labels of each pull state, plus drawable and typeface, of a loading layout.
 */
public interface ILoadingLayout {

	/**
	 * 设置提示文字为“下拉刷新”状态
	 * 
	 * @param pullLabel
	 */
	public void setPullLabel(CharSequence pullLabel);

	/**
	 * 设置提示文字为“加载中”状态
	 * 
	 * @param refreshingLabel
	 */
	public void setRefreshingLabel(CharSequence refreshingLabel);

	/**
	 * 设置提示文字为“释放刷新”状态
	 * 
	 * @param releaseLabel
	 */
	public void setReleaseLabel(CharSequence releaseLabel);

	/**
	 * 设置刷新时的提示文本
	 * 
	 * @param time
	 */
	public void setLastUpdatedLabel(CharSequence time);

	/**
	 * 设置刷新时的背景
	 * 
	 * @param loadingDrawable
	 */
	public void setLoadingDrawable(Drawable loadingDrawable);

	/**
	 * Sets the Typeface for the Text's in this Layout.
	 * 
	 * @param tf
	 *            - Typeface to set
	 */
	public void setTextTypeface(Typeface tf);

}
