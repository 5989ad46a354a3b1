/*
 * Pins down, with JUnit assertions, what the app expects from its utility classes: passwords are
 * hashed to lowercase MD5 hex, mobile numbers are checked for the mainland eleven-digit form, fen
 * amounts are shown as yuan with two decimals, and times are shown either relative to now or as a
 * countdown. Each test calls the static helpers directly and compares their exact strings or
 * booleans, so any change to wording or format shows up here.
 */
package com.dorrotix.mobile.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilsRulesTest {

	/**
	 * The 1000L makes every unit a long, so DAY (86,400,000 ms) and products such as 40 * DAY
	 * (3,456,000,000 ms) cannot overflow int.
	 */
	private static final long MIN = 60 * 1000L;
	private static final long HOUR = 60 * MIN;
	private static final long DAY = 24 * HOUR;

	@Test
	public void passwordIsSentAsLowerCaseMd5Hex() {
		// Both expected values are 32 lowercase hex characters, so an uppercase or unpadded hex
		// encoding fails the test.
		assertEquals("e10adc3949ba59abbe56e057f20f883e", MD5.encode("123456"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.encode("abc"));
	}

	@Test
	public void onlyElevenDigitMainlandMobilesPass() {
		// Valid numbers have 11 digits, start with 1 and have a second digit such as 3 or 9; the
		// checks reject a second digit of 2, 10 or 12 digits, and a leading space, so no trimming
		// is allowed; a null number must give false rather than throw.
		assertTrue(RegUtils.isCellphone("13800138000"));
		assertTrue(RegUtils.isCellphone("19912345678"));
		assertFalse(RegUtils.isCellphone("12800138000"));
		assertFalse(RegUtils.isCellphone("1380013800"));
		assertFalse(RegUtils.isCellphone("138001380001"));
		assertFalse(RegUtils.isCellphone(" 13800138000"));
		assertFalse(RegUtils.isCellphone(null));
	}

	@Test
	public void fenIsShownAsYuanWithTwoDecimals() {
		// Worked examples: 5000 fen is 50.00 yuan and 123456 fen is 1234.56; 5 fen keeps its
		// leading zero as 0.05, and 0 still shows two decimals.
		assertEquals("50.00", StringsUtils.get2DecimalsWithFen(5000));
		assertEquals("1234.56", StringsUtils.get2DecimalsWithFen(123456));
		assertEquals("0.05", StringsUtils.get2DecimalsWithFen(5));
		assertEquals("0.00", StringsUtils.get2DecimalsWithFen(0));
	}

	@Test
	public void timeTexts() {
		long now = System.currentTimeMillis();
		assertEquals("刚刚", DateTimeUtils.getTime2Now(now - 30 * 1000));
		// Each offset is one second past a whole unit, so the text must count whole units elapsed:
		// 5 min 1 s gives 5 minutes ago, not 6.
		assertEquals("5分钟前", DateTimeUtils.getTime2Now(now - 5 * MIN - 1000));
		assertEquals("3小时前", DateTimeUtils.getTime2Now(now - 3 * HOUR - 1000));
		assertEquals("2天前", DateTimeUtils.getTime2Now(now - 2 * DAY - 1000));
		// At 40 days the expected text is the plain date, built with the same class's formatter,
		// so the assertion does not depend on today's date.
		long old = now - 40 * DAY;
		assertEquals(DateTimeUtils.getDateString(old, "yyyy-MM-dd"), DateTimeUtils.getTime2Now(old));

		// half a second of slack for the time the call itself takes
		assertEquals("剩余 01:02:03", DateTimeUtils.getRemainTimeString(now + 3723 * 1000 + 500));
		// 3723 s is 1 h 2 min 3 s, giving 01:02:03; 11045 s is 3 h 4 min 5 s, so adding 2 days
		// puts the day count before the clock.
		assertEquals("剩余 2天 03:04:05",
				DateTimeUtils.getRemainTimeString(now + 2 * DAY + 11045 * 1000 + 500));
		assertEquals("已结束", DateTimeUtils.getRemainTimeString(now - 1000));
	}
}
