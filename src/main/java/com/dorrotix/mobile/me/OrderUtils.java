/*
 * Defines the integer order status codes and turns a code into the Chinese label shown to users.
 */
package com.dorrotix.mobile.me;

public class OrderUtils {

    public static final int ORDER_STATUS_WAIT_PAY = 0; 
    public static final int ORDER_STATUS_WAIT_APPLY = 1; 
    public static final int ORDER_STATUS_APPLY = 2; 
    public static final int ORDER_STATUS_WAIT_PAY_NORMAL = 3; 
    public static final int ORDER_STATUS_WAIT_DELIVERY = 4;
    public static final int ORDER_STATUS_SENT = 5;
    public static final int ORDER_STATUS_SURE_RECEIVED = 6;
    public static final int ORDER_STATUS_COMMENT = 7;
    public static final int ORDER_STATUS_CANCELED = 8;
    public static final int ORDER_STATUS_DELETE = 9;
    public static final int ORDER_STATUS_REFUND = 10;
    /**
     * There is no constant for 11 or 12, so parseStatus gives those values the default label.
     */
    public static final int ORDER_STATUS_CLOSED = 13;
    
    
    public static String parseStatus(int status) {
        // This default is returned for any code without its own case, for example 11, 12 or -1.
        String str = "已完成";
        switch(status) {
            case ORDER_STATUS_WAIT_PAY:
                str = "待付订金";
                break;
            case ORDER_STATUS_WAIT_APPLY:
                str = "待接单";
                break;
            case ORDER_STATUS_APPLY:
                str = "待付尾款";
                break;
            case ORDER_STATUS_WAIT_PAY_NORMAL:
                str = "待付全款";
                break;
            case ORDER_STATUS_WAIT_DELIVERY:
                str = "待发货";
                break;
            case ORDER_STATUS_SENT:
                str = "待收货";
                break;
            case ORDER_STATUS_SURE_RECEIVED:
                str = "已收货";
                break;
            case ORDER_STATUS_COMMENT:
                str = "已完成";
                break;
            case ORDER_STATUS_CANCELED:
                str = "订单已取消";
                break;
            // This case sets nothing, so a deleted order gets the same default label as a
            // completed one.
            case ORDER_STATUS_DELETE:
                break;
            case ORDER_STATUS_REFUND:
                str = "已退款";
                break;
            case ORDER_STATUS_CLOSED:
                str = "订单已关闭";
                break;
        }
        
        return str;
    }
}
