/*
 * Holds the reply to an order submission: after the base model reads the JSON, a "body" string,
 * when present, is converted into Data. Its single Item carries the order number, payment-request
 * fields, signature and pay type.
 */
package com.dorrotix.mobile.cart.model;

import com.google.gson.reflect.TypeToken;
import com.dorrotix.mobile.base.BaseResponseModel;

import org.json.JSONObject;

public class SubmitOrderResponseModel extends BaseResponseModel<SubmitOrderResponseModel> {

    public Data body;

    public SubmitOrderResponseModel(JSONObject json) {
        super(json);
        if (json != null && json.has("body")) {
            body = new Data();
            // A failure while reading or converting the body is only printed; body then keeps the
            // empty Data set just before, so its item stays null.
            try {
                String data = json.getString("body");
                body = g.fromJson(data, new TypeToken<Data>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public class Data {
        public Item item;
    }

    public static class Item {
        public String orderNumber;
        public String prepayid;
        public String partnerid;
        public String noncestr;
        public String timestamp;
        public String packageValue;
        public String sign;
        public String appid;
        //支付宝字段
        public String orderInfo;
        //支付宝的公匙PublicKey
        public String aliPublicKey;

        public int payType;
    }
}
