/*
 * Parses two Alipay answer strings into PayResult and checks that status and result come out
 * without their braces, with an empty result for the cancelled answer.
 */
package com.dorrotix.mobile.alipay;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PayResultTest {

	@Test
	public void readsStatusAndResultOfPaidAndUnpaidAnswers() {
		PayResult paid = new PayResult("resultStatus={9000};memo={};result={out_trade_no=\"123\"&success=\"true\"}");
		assertEquals("9000", paid.getResultStatus());
		assertEquals("out_trade_no=\"123\"&success=\"true\"", paid.getResult());

		PayResult unpaid = new PayResult("resultStatus={6001};memo={用户中途取消};result={}");
		assertEquals("6001", unpaid.getResultStatus());
		assertEquals("", unpaid.getResult());
	}
}
