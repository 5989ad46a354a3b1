package com.dorrotix.mobile.wxapi;

public class WXConstants {
	/** The app's id at WeChat. */
	public static final String APP_ID = "wx0123456789abcdef";
}
