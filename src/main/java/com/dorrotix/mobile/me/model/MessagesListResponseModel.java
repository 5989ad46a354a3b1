/*
 * Parses a message-list reply. The "body" string becomes a Data with a list of Message entries
 * under orderList and a total count. Before parsing, body is set to an empty Data. A thrown
 * exception is printed and leaves that empty holder in place. A null jsonObject or a missing
 * "body" key leaves body null. Each Message carries its coded status and type plus two long
 * timestamps.
 */
package com.dorrotix.mobile.me.model;

import com.google.gson.reflect.TypeToken;
import com.dorrotix.mobile.base.BaseResponseModel;

import java.util.List;

import org.json.JSONObject;

public class MessagesListResponseModel extends BaseResponseModel<MessagesListResponseModel> {

	public Data body;

	public MessagesListResponseModel(JSONObject jsonObject) {
		super(jsonObject);
		if (jsonObject != null) {
			if (jsonObject.has("body")) {
				this.body = new Data();
				try {
					String body = jsonObject.getString("body");
					this.body = g.fromJson(body, new TypeToken<Data>(){}.getType());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public class Data {
		public List<Message> orderList;
		public int totalCount;
	}
	
	public class Message {
        //消息ID
        public int messageId;
        //用户ID
        public int userId;
        //消息状态：0-未读 1-已读
        public int messageStatus;
        //消息类型：1-系统信息 2-订单信息 3-充值成功
        public int messageType;
        //消息标题
        public String messageTitle;
        //消息内容
        public String messageContent;
        //消息值
        public String messageValue;
        
        public long createdAt;
        
        public long updatedAt;
        
	}
}
