package com.dorrotix.mobile.utils;

import java.util.regex.Pattern;

public class RegUtils {

	/** Mainland China mobile numbers: 11 digits starting with 13-19. */
	private static final Pattern CELLPHONE = Pattern.compile("^1[3-9]\\d{9}$");

	public static boolean isCellphone(String phone) {
		return phone != null && CELLPHONE.matcher(phone).matches();
	}
}
