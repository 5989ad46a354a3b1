package com.dorrotix.mobile.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Times are epoch milliseconds.
 */
public class DateTimeUtils {

	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	public static String getDateString(long millis, String pattern) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
	}

	/**
	 * How long ago: "刚刚", "5分钟前", "3小时前", "2天前"; 30 days or more (and future times past a
	 * minute) as the date "yyyy-MM-dd".
	 */
	public static String getTime2Now(long time) {
		long diff = System.currentTimeMillis() - time;
		if (diff < MINUTE && diff > -MINUTE) {
			return "刚刚";
		} else if (diff < 0 || diff >= 30 * DAY) {
			return getDateString(time, "yyyy-MM-dd");
		} else if (diff < HOUR) {
			return diff / MINUTE + "分钟前";
		} else if (diff < DAY) {
			return diff / HOUR + "小时前";
		}
		return diff / DAY + "天前";
	}

	/**
	 * Time left until expiredAt: "剩余 HH:mm:ss", with days in front when a day or more is left
	 * ("剩余 2天 03:04:05"); "已结束" once it has passed.
	 */
	public static String getRemainTimeString(long expiredAt) {
		long remain = expiredAt - System.currentTimeMillis();
		if (remain <= 0) {
			return "已结束";
		}
		long seconds = remain / 1000;
		long days = seconds / 86400;
		String hms = String.format(Locale.US, "%02d:%02d:%02d",
				seconds % 86400 / 3600, seconds % 3600 / 60, seconds % 60);
		return "剩余 " + (days > 0 ? days + "天 " : "") + hms;
	}

	/**
	 * The current time to the millisecond, e.g. "20160102153045123", usable as a file name.
	 */
	public static String getCurTimeString() {
		return getDateString(System.currentTimeMillis(), "yyyyMMddHHmmssSSS");
	}
}
