/*
 * Reads the user-info reply. The "body" string becomes a Body that combines the Detail profile,
 * the OrderStatusNum counters and redPaerAmount. The field names match the keys in the sample
 * reply at the end of the class, and that is the shape passed to g through the TypeToken. No empty
 * Body is set first, so body stays null when jsonObject is null, the key is missing or parsing
 * throws.
 */
package com.dorrotix.mobile.me.model;

import com.google.gson.reflect.TypeToken;
import com.dorrotix.mobile.base.BaseResponseModel;

import java.io.Serializable;

import org.json.JSONObject;

public class UserInfoResponseModel extends BaseResponseModel<UserInfoResponseModel>{
	public Body body;

	public UserInfoResponseModel(JSONObject jsonObject) {
		super(jsonObject);
		if (jsonObject != null) {
			if (jsonObject.has("body")) {
				try {
					String body = jsonObject.getString("body");
					this.body = g.fromJson(body, new TypeToken<Body>(){}.getType());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public class Body{
		public Detail detail;
		/**
		 * Named order to match the "order" object in the sample reply.
		 */
		public OrderStatusNum order;
		/**
		 * Spelled exactly like the reply key; the sample value is 100.
		 */
		public int redPaerAmount;
	}

	/**
	 * userId is a String here, while Goods, Message and Address elsewhere in this package use int
	 * user ids.
	 */
	public class Detail{
		//用户编码
		public String userId;
		//用户手机
		public String mobile;
		//用户头像
		public String userIcon;
		//用户名
		public String nickName;
		//用户性别
		public String gender;
		//用户地区
		public String area;
		//用户创建时间
		public long createdAt;
		//修改时间
		public long updatedAt;

	}

	/**
	 * Holds order counts per status. In the sample they are 4, 2, 3, 1 and 0 for the five fields
	 * in declaration order.
	 */
	public class OrderStatusNum implements Serializable{
        /**
         * A fixed serialVersionUID keeps serialized counts readable across builds that leave the
         * fields unchanged.
         */
        private static final long serialVersionUID = -351418443109163368L;
        //待接单
        public int waitingForAccept;
        //待付尾款
        public int waitingForFinal;
        //待付款
        public int waitingForPayment;
        //待收货
        public int waitingForReceipt;
        //待评价
        public int waitingForReview;
    }

	/**{
                "body":{
                    "detail":{
                        "mobile":"",
                        "userIcon":"",
                        "nickName":"",
                        "gender":"",
                        "area":"",
                        "createdAt":1448678339001,
                        "updatedAt":1448678339001,
                        "userId":""
                    },
                    "order":{
                        "waitingForReceipt":1,
                        "waitingForFinal":2,
                        "waitingForPayment":3,
                        "waitingForAccept":4,
                        "waitingForReview":0
                    },
                    "redPaerAmount":100
                },
                "rescode":"200","resmsg":"SUC"
        }*/
}
