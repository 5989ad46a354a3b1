/*
 * Opens the customer-service chat through the SDK's MQIntentBuilder. Client info comes from
 * UserInfo, and for product chats a pre-sent text and an optional image describe the goods. A
 * single instance, created lazily by getInstance, remembers the last goods id it queued, so
 * reopening the chat for the same goods does not resend that information. openCommonChat resets
 * this memory to -1.
 */
package com.dorrotix.mobile.meiqia;

import android.content.Context;
import android.text.TextUtils;

import com.meiqia.meiqiasdk.util.MQIntentBuilder;
import com.dorrotix.mobile.UserInfo;
import com.dorrotix.mobile.goods.details.model.GoodsDetailsResponseModel;
import com.dorrotix.mobile.utils.StringsUtils;

import java.io.File;
import java.util.HashMap;

public class MeiQiaManager {
	private static MeiQiaManager sMeiQiaManager;
	/**
	 * Id of the goods whose details were last queued for sending. It starts at 0, openGoodsChat
	 * updates it, and openCommonChat sets it to -1.
	 */
	private int lastGoodsId;

	public static MeiQiaManager getInstance() {
		if (sMeiQiaManager == null) {
			sMeiQiaManager = new MeiQiaManager();
		}

		return sMeiQiaManager;
	}

	private MeiQiaManager() {
		
	}

	/**
	 * Returns a new map with the same four keys each time. Logged-in users get their real values,
	 * while guests get "游客" as the name and empty strings for the other three keys.
	 */
	private HashMap<String, String> getClientInfo() {
		UserInfo user = UserInfo.getInstance();
		
		if (user.isLogin()) {
			HashMap<String, String> clientInfo = new HashMap<String, String>();
			// Nickname falls back to the phone number when empty
			clientInfo.put("name", TextUtils.isEmpty(user.nick) ? user.phone : user.nick);
			clientInfo.put("avatar", user.avatar);
			// Only sex == 1 maps to "男"; 0, 2 or any other value becomes "女".
			clientInfo.put("gender", user.sex == 1 ? "男" : "女");
			clientInfo.put("tel", user.phone);
			return clientInfo;
		} else {
			HashMap<String, String> clientInfo = new HashMap<String, String>();
			clientInfo.put("name", "游客");
			clientInfo.put("avatar", "");
			clientInfo.put("gender", "");
			clientInfo.put("tel", "");
			return clientInfo;
		}
	}

	/**
	 * Uses the same test as openGoodsChat. After a chat for goods 42, a check for 42 is false
	 * until openCommonChat sets -1, while goods 43 gives true.
	 */
	public boolean needSendGoodsInfo(GoodsDetailsResponseModel.Goods goods) {
		if (goods == null || lastGoodsId == goods.goodsId) {
			return false;
		}
		
		return true;
	}
	
	public void openGoodsChat(Context context, GoodsDetailsResponseModel.Goods goods, File imgFile) {
		MQIntentBuilder builder = new MQIntentBuilder(context);

		HashMap<String, String> clientInfo = getClientInfo();

		if (clientInfo != null) {
			builder.setClientInfo(clientInfo);
		}

		// The goods id is recorded before the messages are queued. Reopening for goods 42 right
		// after a chat for 42 queues nothing new, while goods 43 replaces the pre-sent messages.
		if (goods != null && lastGoodsId != goods.goodsId) {
			/**如果不指定id可能会出现第一次进入咨询页面之后发送了产品链接等预设信息
			 * 然后用户再从另一个产品进入咨询页面，预设信息仍旧是上个产品的
			 * 编写该字段后能够使得在咨询页面停留的过程中更换产品资料
			 * 并且不影响之前客服与客户的会话信息*/
			lastGoodsId = goods.goodsId;
			
			// The image is attached only if the path exists and is a regular file; a missing file
			// or a directory is skipped silently, and the text is still queued.
			if (imgFile != null && imgFile.exists() && imgFile.isFile()) {
				builder.setPreSendImageMessage(imgFile);
			}
			
			builder.setPreSendTextMessage(genGoodsString(goods));
		}
		
		context.startActivity(builder.build());
	}
	
	/**
	 * Builds the pre-sent text line by line. The id and price always appear, the name and
	 * description only when non-empty, and the deposit only when bookPrice > 0. For goodsId 7,
	 * name "A", an empty description and bookPrice 0, the text is "商品ID：7\n商品名：A\n价格：" followed by
	 * goodsPrice as formatted by StringsUtils.get2DecimalsWithFen.
	 */
	private String genGoodsString(GoodsDetailsResponseModel.Goods goods) {
		String ret = "商品ID：" + goods.goodsId;
		if (!TextUtils.isEmpty(goods.goodsName)) {
			ret += "\n商品名：" + goods.goodsName;
		}
		if (!TextUtils.isEmpty(goods.goodsDesc)) {
			ret += "\n描述：" + goods.goodsDesc;
		}
		if (goods.bookPrice > 0L) {
			ret += "\n预付订金：" + StringsUtils.get2DecimalsWithFen(goods.bookPrice);
		}
		ret += "\n价格：" + StringsUtils.get2DecimalsWithFen(goods.goodsPrice);
		return ret;
	}
	
	public void openCommonChat(Context context) {
		MQIntentBuilder builder = new MQIntentBuilder(context);

		HashMap<String, String> clientInfo = getClientInfo();

		if (clientInfo != null) {
			builder.setClientInfo(clientInfo);
		}

		// Resetting to -1 makes the next openGoodsChat queue goods info again, even for the goods
		// chatted about before.
		lastGoodsId = -1;

		context.startActivity(builder.build());

	}
}
