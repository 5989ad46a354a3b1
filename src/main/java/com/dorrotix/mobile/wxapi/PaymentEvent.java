package com.dorrotix.mobile.wxapi;

/**
 * Posted on EventBus when WeChat answers a pay request.
 */
public class PaymentEvent {
	private final boolean success;

	public PaymentEvent(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}
}
