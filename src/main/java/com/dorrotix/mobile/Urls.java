package com.dorrotix.mobile;

/**
 * Query parameters that every course and catalogue GET carries.
 */
public class Urls {

	/** Names the calling client to the server. */
	private static final String CLIENT_PARAMS = "client=android&clientVersion=1.0";

	/**
	 * Appends the client parameters after sep: "?" for a URL without a query, "&" for one that
	 * has one.
	 */
	public static String getSecretUrl(String url, String sep) {
		return url + sep + CLIENT_PARAMS;
	}
}
