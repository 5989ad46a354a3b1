// Stand-in for the WeChat SDK (com.tencent.mm.sdk.constants.ConstantsAPI): the command type of a
// pay response.
package com.tencent.mm.sdk.constants;

public class ConstantsAPI {
	public static final int COMMAND_PAY_BY_WX = 5;
}
