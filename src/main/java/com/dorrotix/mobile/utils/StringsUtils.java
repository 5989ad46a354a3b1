package com.dorrotix.mobile.utils;

import android.text.TextUtils;

import java.math.BigDecimal;

public class StringsUtils {

	/**
	 * Fen as yuan with two decimals: 5000 gives "50.00", -5 gives "-0.05".
	 */
	public static String get2DecimalsWithFen(long fen) {
		return BigDecimal.valueOf(fen, 2).toPlainString();
	}

	/**
	 * Spec values are stored as "A|B|C". Empty gives {"默认"}, so [0] always exists.
	 */
	public static String[] parseSpec(String spec) {
		if (TextUtils.isEmpty(spec)) {
			return new String[]{"默认"};
		}
		return spec.split("\\|");
	}
}
