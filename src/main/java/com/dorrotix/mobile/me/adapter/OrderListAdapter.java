/*
 * Renders each order in a list as a row and runs the actions a row offers: paying, cancelling,
 * confirming receipt and asking for a return. getView reuses row views through a ViewHolder kept
 * in the view tag. It fills goods icons and counts through bindGoodsView, builds the recipient and
 * shipment text, and picks labels, prices and button visibility from the order's status. Button
 * clicks re-read the status, then either hand payment to the hosting OrderListActivity or open a
 * yes/no dialog whose yes sends a POST with the session id and order number. Each response
 * callback edits the shared mDataList and calls notifyDataSetChanged so the list redraws.
 */
package com.dorrotix.mobile.me.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.cy.volley.toolbox.ImageLoader;
import com.cy.volley.toolbox.NormalPostRequest;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.UserInfo;
import com.dorrotix.mobile.VolleyManager;
import com.dorrotix.mobile.base.BaseListAdapter;
import com.dorrotix.mobile.base.BaseResponseModel;
import com.dorrotix.mobile.cart.GoodsListActivity;
import com.dorrotix.mobile.material.dialog.LAlertDialog;
import com.dorrotix.mobile.material.widget.LButton;
import com.dorrotix.mobile.me.OrderListActivity;
import com.dorrotix.mobile.me.OrderUtils;
import com.dorrotix.mobile.me.model.OrderListResponseModel.ExpressInfo;
import com.dorrotix.mobile.me.model.OrderListResponseModel.Order;
import com.dorrotix.mobile.me.model.OrderListResponseModel.OrderGoods;
import com.dorrotix.mobile.utils.DateTimeUtils;
import com.dorrotix.mobile.utils.LogUtils;
import com.dorrotix.mobile.utils.StringsUtils;
import com.dorrotix.mobile.widget.DialogFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * List adapter over Order items; mDataList, mActivity and mContext come from BaseListAdapter. The
 * payment and cancel code casts mActivity to OrderListActivity, so the adapter must be hosted by
 * that activity for those paths to work.
 */
public class OrderListAdapter extends BaseListAdapter<Order> {

    /**
     * Holds the row's child views so a recycled row is rebound without repeated findViewById
     * lookups; it is stored as the row view's tag.
     */
    static class ViewHolder {
        public ImageView goodsImg1;
        public ImageView goodsImg2;
        public ImageView goodsImg3;
        public TextView mOrderId;
        public LButton mPayBtn;
        public LButton mCancelBtn;
        public TextView mStatus;
        public TextView mPriceInfo;
        public TextView mDate;
        public TextView mAddrInfo;
        public View mMutilGoodsLayout;
        public View mPayInfoLayout;
        public TextView goodsNumTips;
    }

    /**
     * Values for mState; changToState stores one and isEditState compares it against EDIT_STATE.
     */
    public static int NORMAL_STATE = 0;
    public static int EDIT_STATE = 1;

    private int mState = NORMAL_STATE;

    private ItemLongClickCallback mItemLongClickCallback;

    /**
     * Status filter of the list being shown, set through setReqOrderStatus. cancelOrder reads it:
     * -1 keeps a cancelled order in the list with its status changed, and any other value removes
     * the order. It is 0 until set.
     */
    int reqOrderStatus;

    /**
     * Passes the context, activity and data list to BaseListAdapter and keeps the long-click
     * callback.
     */
    public OrderListAdapter(Context context, Activity activity, List<Order> objs,
            ItemLongClickCallback onItemLongClickListener) {
        super(context, activity, objs);
        mItemLongClickCallback = onItemLongClickListener;
    }

    /**
     * cancelOrder reads this value when its response arrives, not when the request is sent, so a
     * change in between takes effect for that response.
     */
    public void setReqOrderStatus(int reqOrderStatus) {
        this.reqOrderStatus = reqOrderStatus;
    }

    /**
     * Looks up each child view once for a newly inflated order_list_item row. The ids must exist
     * in that layout, because getView and bindGoodsView use the holder fields without null checks.
     */
    private ViewHolder newViewHolder(View convertView) {
        ViewHolder holder = new ViewHolder();
        holder.goodsImg1 = (ImageView) convertView.findViewById(R.id.goods_img1);
        holder.goodsImg2 = (ImageView) convertView.findViewById(R.id.goods_img2);
        holder.goodsImg3 = (ImageView) convertView.findViewById(R.id.goods_img3);
        holder.mOrderId = (TextView) convertView.findViewById(R.id.order_id);
        holder.mStatus = (TextView) convertView.findViewById(R.id.status);
        holder.mPriceInfo = (TextView) convertView.findViewById(R.id.price_info);
        holder.mPayBtn = (LButton) convertView.findViewById(R.id.pay_btn);
        holder.mCancelBtn = (LButton) convertView.findViewById(R.id.cancel_btn);
        holder.mDate = (TextView) convertView.findViewById(R.id.date);
        holder.mMutilGoodsLayout = convertView.findViewById(R.id.multi_goods_layout);
        holder.mPayInfoLayout = convertView.findViewById(R.id.pay_info_layout);
        holder.goodsNumTips = (TextView) convertView.findViewById(R.id.goods_num_tips);
        holder.mAddrInfo = (TextView) convertView.findViewById(R.id.address_info);
        return holder;
    }

    /**
     * Stores the mode and calls notifyDataSetChanged so the visible rows are bound again.
     */
    public void changToState(int state) {
        mState = state;
        notifyDataSetChanged();
    }

    public boolean isEditState() {
        return mState == EDIT_STATE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(mActivity, R.layout.order_list_item, null);
            holder = newViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Declared final so the click listeners below can capture it; they read its status at
        // click time, not at bind time.
        final Order model = mDataList.get(position);
        bindGoodsView(holder, model.orderCore.type, model.orderGoodsList);

        holder.mOrderId.setText(model.orderCore.no);

        // Joins name, address and mobile with spaces and skips empty parts, then adds the
        // recipient heading only if something was added. For name A, an empty address and mobile
        // 123, the text is the heading, a line break, then "A 123".
        String addrInfo = "";

        if (!TextUtils.isEmpty(model.orderAddress.consigneeName)) {
            addrInfo = addrInfo + model.orderAddress.consigneeName + " ";
        }

        if (!TextUtils.isEmpty(model.orderAddress.address)) {
            addrInfo = addrInfo + model.orderAddress.address + " ";
        }

        if (!TextUtils.isEmpty(model.orderAddress.consigneeMobile)) {
            addrInfo = addrInfo + model.orderAddress.consigneeMobile;
        }

        if (!TextUtils.isEmpty(addrInfo)) {
            addrInfo = "收件人：\n" + addrInfo;
        }

        // Appends one block per non-null shipment. Each block starts with a blank line if text
        // already exists. Its label is the outgoing one for type 0 and the return one for any
        // other type, and its tag means sent for status 0 and delivered otherwise. A new line with
        // the express name and number follows. Null entries are skipped with no separator.
        if (model.orderExpressList != null && model.orderExpressList.size() > 0) {
            for (ExpressInfo expr : model.orderExpressList) {
                if (expr == null) {
                    continue;
                }
                if (!TextUtils.isEmpty(addrInfo)) {
                    addrInfo = addrInfo + "\n\n";
                }
                if (expr.type == 0) {
                    addrInfo = addrInfo + "发货物流";
                } else {
                    addrInfo = addrInfo + "退货物流";
                }

                if (expr.status == 0) {
                    addrInfo = addrInfo + "【已发出】:";
                } else {
                    addrInfo = addrInfo + "【已送达】:";
                }

                addrInfo = addrInfo + "\n" + expr.expressName + " - " + expr.expressNum;
            }
        }

        holder.mAddrInfo.setText(addrInfo);

        // Uses the update time when it is positive and otherwise falls back to the creation time,
        // formatted with the label held in the pattern.
        holder.mDate.setText(DateTimeUtils.getDateString(
                (model.orderCore.updateTime > 0) ? model.orderCore.updateTime : model.orderCore.createTime,
                "更新：yyyy/MM/dd HH:mm"));

        // Stays empty unless the status needs a payment; it is shown in the status text and later
        // passed to payOrder as the amount due.
        String needPay = "";
        // Reset to visible on every bind because two branches below hide it, and a recycled row
        // would otherwise stay hidden.
        holder.mPayInfoLayout.setVisibility(View.VISIBLE);
        // Deposit stage: the pay button asks for the deposit, the amount due is bookNeedPrice, and
        // the price line shows the deposit, the final payment and a paid amount of zero.
        if (model.orderCore.status == OrderUtils.ORDER_STATUS_WAIT_PAY) {
            holder.mPayBtn.setText("付订金");
            holder.mPayBtn.setVisibility(View.VISIBLE);
            needPay = StringsUtils.get2DecimalsWithFen(model.orderCore.bookNeedPrice);
            holder.mStatus.setText(OrderUtils.parseStatus(model.orderCore.status) + "(" + needPay + ")");
            holder.mPriceInfo.setText("订金:" + StringsUtils.get2DecimalsWithFen(model.orderCore.bookNeedPrice)
                    + "   尾款:" + StringsUtils.get2DecimalsWithFen(model.orderCore.finalNeedPrice)
                    + "   已支付:" + StringsUtils.get2DecimalsWithFen(0));
        } else if (model.orderCore.status == OrderUtils.ORDER_STATUS_WAIT_APPLY) {
            // Waiting stage after the deposit: nothing is due, so the pay area is hidden and the
            // line shows the total and the deposit actually paid.
            holder.mStatus.setText(OrderUtils.parseStatus(model.orderCore.status));
            holder.mPayInfoLayout.setVisibility(View.GONE);
            holder.mPriceInfo.setText("总价:" + StringsUtils.get2DecimalsWithFen(model.orderCore.totalNeedPrice)
                    + "   已付订金:" + StringsUtils.get2DecimalsWithFen(model.orderCore.bookRealPayPrice));
        } else if (model.orderCore.status == OrderUtils.ORDER_STATUS_APPLY) {
            // Final-payment stage: the amount due is finalNeedPrice, and the paid figure is the
            // deposit actually paid, bookRealPayPrice.
            holder.mPayBtn.setText("付尾款");
            holder.mPayBtn.setVisibility(View.VISIBLE);
            needPay = StringsUtils.get2DecimalsWithFen(model.orderCore.finalNeedPrice);
            holder.mStatus.setText(OrderUtils.parseStatus(model.orderCore.status) + "(" + needPay + ")");
            holder.mPriceInfo.setText("订金:" + StringsUtils.get2DecimalsWithFen(model.orderCore.bookRealPayPrice)
                    + "   尾款:" + StringsUtils.get2DecimalsWithFen(model.orderCore.finalNeedPrice)
                    + "   已支付:" + StringsUtils.get2DecimalsWithFen(model.orderCore.bookRealPayPrice));
        } else if (model.orderCore.status == OrderUtils.ORDER_STATUS_WAIT_PAY_NORMAL) {
            // Plain order awaiting full payment: the amount due is the whole totalNeedPrice.
            holder.mPayBtn.setText("付全款");
            holder.mPayBtn.setVisibility(View.VISIBLE);
            needPay = StringsUtils.get2DecimalsWithFen(model.orderCore.totalNeedPrice);
            holder.mStatus.setText(OrderUtils.parseStatus(model.orderCore.status) + "(" + needPay + ")");
            holder.mPriceInfo.setText("总价:" + StringsUtils.get2DecimalsWithFen(model.orderCore.totalNeedPrice)
                    + "   已支付:" + StringsUtils.get2DecimalsWithFen(0));
        } else if (model.orderCore.status == OrderUtils.ORDER_STATUS_WAIT_DELIVERY ||
                model.orderCore.status == OrderUtils.ORDER_STATUS_SENT) {
            // Both statuses show the total as paid. Only the sent status shows the button,
            // relabelled to confirm receipt; the pay click handler routes that click to
            // showReceiveConfirmDialog.
            holder.mStatus.setText(OrderUtils.parseStatus(model.orderCore.status));
            holder.mPriceInfo.setText("总价:" + StringsUtils.get2DecimalsWithFen(model.orderCore.totalNeedPrice)
                    + "   已支付:" + StringsUtils.get2DecimalsWithFen(model.orderCore.totalNeedPrice));
            if (model.orderCore.status == OrderUtils.ORDER_STATUS_WAIT_DELIVERY) {
                holder.mPayBtn.setVisibility(View.GONE);
            } else {
                holder.mPayBtn.setText("确认收货");
                holder.mPayBtn.setVisibility(View.VISIBLE);
            }
        } else if (model.orderCore.status == OrderUtils.ORDER_STATUS_CLOSED ||
                model.orderCore.status == OrderUtils.ORDER_STATUS_CANCELED) {
            // Closed or cancelled orders show only the total and no pay button.
            holder.mStatus.setText(OrderUtils.parseStatus(model.orderCore.status));
            holder.mPayBtn.setVisibility(View.GONE);
            holder.mPriceInfo.setText("总价:" + StringsUtils.get2DecimalsWithFen(model.orderCore.totalNeedPrice));
        } else {
            // Any other status hides the pay area and shows the total as paid.
            holder.mStatus.setText(OrderUtils.parseStatus(model.orderCore.status));
            holder.mPayInfoLayout.setVisibility(View.GONE);
            holder.mPriceInfo.setText("总价:" + StringsUtils.get2DecimalsWithFen(model.orderCore.totalNeedPrice)
                    + "   已支付:" + StringsUtils.get2DecimalsWithFen(model.orderCore.totalNeedPrice));
        }

        // Received or commented orders offer a return request. In other cases the cancel button is
        // hidden for the final-payment stage and for any status numerically at or above
        // ORDER_STATUS_CANCELED, so this test depends on the numeric order of the OrderUtils
        // constants. INVISIBLE keeps the button's space in the row, unlike GONE.
        if (model.orderCore.status == OrderUtils.ORDER_STATUS_SURE_RECEIVED ||
                model.orderCore.status == OrderUtils.ORDER_STATUS_COMMENT) {
            holder.mCancelBtn.setText("申请退货");
            holder.mCancelBtn.setVisibility(View.VISIBLE);
        } else {
            if (model.orderCore.status >= OrderUtils.ORDER_STATUS_CANCELED ||
                    model.orderCore.status == OrderUtils.ORDER_STATUS_APPLY) {
                holder.mCancelBtn.setVisibility(View.INVISIBLE);
            } else {
                holder.mCancelBtn.setText("取消");
                holder.mCancelBtn.setVisibility(View.VISIBLE);
            }
        }

        // The listener is replaced on each bind and decides again at click time which dialog to
        // open. It tests the same two statuses as the label logic above, so the label and the
        // action match.
        holder.mCancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (model.orderCore.status == OrderUtils.ORDER_STATUS_SURE_RECEIVED ||
                        model.orderCore.status == OrderUtils.ORDER_STATUS_COMMENT) {
                    showApplyForReturnConfirmDialog(model);
                } else {
                    showCancelConfirmDialog(model);
                }
            }
        });

        // Copied into a final local so the anonymous listener can read the amount chosen for this
        // row.
        final String needPayPrice = needPay;
        holder.mPayBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three payment statuses pass the order number, the formatted total and the
                // amount due to the activity. The two delivery statuses open the receipt dialog,
                // and a click under any other status does nothing.
                if (model.orderCore.status == OrderUtils.ORDER_STATUS_WAIT_PAY ||
                        model.orderCore.status == OrderUtils.ORDER_STATUS_APPLY ||
                        model.orderCore.status == OrderUtils.ORDER_STATUS_WAIT_PAY_NORMAL) {
                    ((OrderListActivity) mActivity).payOrder(model.orderCore.no,
                            StringsUtils.get2DecimalsWithFen(model.orderCore.totalNeedPrice),
                            needPayPrice);
                } else if (model.orderCore.status == OrderUtils.ORDER_STATUS_WAIT_DELIVERY ||
                        model.orderCore.status == OrderUtils.ORDER_STATUS_SENT) {
                    showReceiveConfirmDialog(model);
                }
            }
        });

        return convertView;
    }

    /**
     * Asks before requesting a return: no just closes the dialog, and yes closes it and then calls
     * applyForReturn.
     */
    private void showApplyForReturnConfirmDialog(final Order order) {
        LAlertDialog.Builder builder = new LAlertDialog.Builder(mActivity);
        builder.setTitle("退货申请");
        builder.setMessage("确定要申请退货吗？");
        builder.setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        applyForReturn(order);
                    }
                });
        LAlertDialog dg = builder.create();
        dg.show();
    }

    /**
     * Same pattern for receipt: yes closes the dialog and calls confirmDelivery, and no only
     * dismisses.
     */
    private void showReceiveConfirmDialog(final Order order) {
        LAlertDialog.Builder builder = new LAlertDialog.Builder(mActivity);
        builder.setTitle("确定收货");
        builder.setMessage("确定已经收货了吗？");
        builder.setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        confirmDelivery(order);
                    }
                });
        LAlertDialog dg = builder.create();
        dg.show();
    }

    /**
     * Same pattern for cancellation: yes closes the dialog and calls cancelOrder, and no only
     * dismisses.
     */
    private void showCancelConfirmDialog(final Order order) {
        LAlertDialog.Builder builder = new LAlertDialog.Builder(mActivity);
        builder.setTitle("取消订单");
        builder.setMessage("确定要取消该订单？");
        builder.setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        cancelOrder(order);
                    }
                });
        LAlertDialog dg = builder.create();
        dg.show();
    }

    /**
     * Sends the cancel request for one order with the current session id and the order number. The
     * progress dialog is shown before sending and dismissed in both callbacks, so it closes on
     * success, on a server refusal and on a network error.
     */
    private void cancelOrder(final Order order) {
        final ProgressDialog progressDailog = DialogFactory.showProgressDailog(mContext, "正在处理..");

        Map<String, String> params = new HashMap<String, String>();
        params.put("sessionId", UserInfo.getInstance().sessionId);
        params.put("orderNumber", order.orderCore.no);
        
        NormalPostRequest objRequest = new NormalPostRequest("https://api.shop.example/order/cancelOrder.json",
                new Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject obj) {
                        progressDailog.dismiss();
                        BaseResponseModel model = new BaseResponseModel<>(obj);
                        LogUtils.Log("model-->status=" + model.status.toString());
                        // On success the row changes according to reqOrderStatus. For any filter
                        // other than -1 the order is removed, and an emptied list makes the
                        // activity reload. For -1 the order stays and its status becomes
                        // cancelled, which on rebind hides both buttons. On refusal the server's
                        // respMsg is shown and the list is left unchanged.
                        if (model.isRequestSuccess()) {
                            Toast.makeText(mContext, "已取消", Toast.LENGTH_SHORT).show();
                            if (reqOrderStatus != -1) {
                                mDataList.remove(order);
                                if (mDataList.size() <= 0) {
                                    ((OrderListActivity) mActivity).reloadData();
                                }
                            } else {
                                order.orderCore.status = OrderUtils.ORDER_STATUS_CANCELED;
                            }
                            notifyDataSetChanged();
                        } else {
                            Toast.makeText(mContext, model.status.respMsg, Toast.LENGTH_SHORT).show();
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtils.Log("error=" + error.getMessage());
                        Toast.makeText(mContext, "网络出错啦，稍后再试吧", Toast.LENGTH_SHORT).show();
                        progressDailog.dismiss();
                    }
                }, params);
        // All three order requests in this class use the same forced-refresh flag and the same
        // queue options.
        objRequest.setForceRefresh(true);
        VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE, false);
    }

    /**
     * Requests a return for a received order with the same parameters and progress handling as
     * cancelOrder. On success the order is removed whatever reqOrderStatus holds, and the activity
     * is not asked to reload when the list becomes empty.
     */
    private void applyForReturn(final Order order) {
        final ProgressDialog progressDailog = DialogFactory.showProgressDailog(mContext, "正在处理..");

        Map<String, String> params = new HashMap<String, String>();
        params.put("sessionId", UserInfo.getInstance().sessionId);
        params.put("orderNumber", order.orderCore.no);

        NormalPostRequest objRequest = new NormalPostRequest("https://api.shop.example/order/applyOrderCancel.json",
                new Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject obj) {
                        progressDailog.dismiss();
                        BaseResponseModel model = new BaseResponseModel<>(obj);
                        LogUtils.Log("model-->status=" + model.status.toString());
                        if (model.isRequestSuccess()) {
                            Toast.makeText(mContext, "申请成功，等待处理", Toast.LENGTH_SHORT).show();
                            mDataList.remove(order);
                            notifyDataSetChanged();
                        } else {
                            Toast.makeText(mContext, model.status.respMsg, Toast.LENGTH_SHORT).show();
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtils.Log("error=" + error.getMessage());
                        Toast.makeText(mContext, "网络出错啦，稍后再试吧", Toast.LENGTH_SHORT).show();
                        progressDailog.dismiss();
                    }
                }, params);
        objRequest.setForceRefresh(true);
        VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE, false);
    }

    /**
     * orderGoodsList must be non-null because its size is read at once; the click listener below
     * also captures it.
     */
    private void bindGoodsView(ViewHolder holder, final int orderType,
            final List<OrderGoods> orderGoodsList) {
        // Up to three goods icons are loaded, one per slot, and only when the list is long enough
        // and the icon URL is non-empty. Each load uses a placeholder while loading and an error
        // image if it fails. The slots are emptied first, so a recycled row keeps no image of the
        // order it showed before.
        holder.goodsImg1.setImageDrawable(null);
        holder.goodsImg2.setImageDrawable(null);
        holder.goodsImg3.setImageDrawable(null);
        if (orderGoodsList.size() > 0) {
            if (!TextUtils.isEmpty(orderGoodsList.get(0).goodsIcon)) {
                VolleyManager.getInstance()
                        .getImageLoader()
                        .get(orderGoodsList.get(0).goodsIcon,
                                ImageLoader.getImageListener(holder.goodsImg1, R.drawable.default_load_image,
                                        R.drawable.default_load_err_image));
            }
        }

        if (orderGoodsList.size() > 1) {
            if (!TextUtils.isEmpty(orderGoodsList.get(1).goodsIcon)) {
                VolleyManager.getInstance()
                        .getImageLoader()
                        .get(orderGoodsList.get(1).goodsIcon,
                                ImageLoader.getImageListener(holder.goodsImg2, R.drawable.default_load_image,
                                        R.drawable.default_load_err_image));
            }
        }

        if (orderGoodsList.size() > 2) {
            if (!TextUtils.isEmpty(orderGoodsList.get(2).goodsIcon)) {
                VolleyManager.getInstance()
                        .getImageLoader()
                        .get(orderGoodsList.get(2).goodsIcon,
                                ImageLoader.getImageListener(holder.goodsImg3, R.drawable.default_load_image,
                                        R.drawable.default_load_err_image));
            }
        }

        // The tip counts kinds by list size and pieces by summing goodsNum. Two goods with
        // quantities 2 and 3 give 2 kinds and 5 pieces, and an empty list gives 0 and 0.
        int goodsNum = 0;
        for (OrderGoods g : orderGoodsList) {
            goodsNum += g.goodsNum;
        }
        holder.goodsNumTips.setText("共" + orderGoodsList.size() + "品 " + goodsNum + "件");
        // Tapping the goods area opens GoodsListActivity with the order type and the whole goods
        // list, including goods beyond the three icon slots.
        holder.mMutilGoodsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                GoodsListActivity.startSelfByOrder(mActivity, orderType, orderGoodsList);
            }
        });
    }

    /**
     * Confirms receipt of one order on the server with the same parameters and progress handling
     * as cancelOrder. Success removes the order from the list and redraws. A refusal shows the
     * server message and a network error shows a generic message; both leave the list as it was.
     */
    private void confirmDelivery(final Order order) {
        final ProgressDialog progressDailog = DialogFactory.showProgressDailog(mContext, "正在处理..");

        Map<String, String> params = new HashMap<String, String>();
        params.put("sessionId", UserInfo.getInstance().sessionId);
        params.put("orderNumber", order.orderCore.no);

        NormalPostRequest objRequest = new NormalPostRequest("https://api.shop.example/order/confirmDelivery.json",
                new Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject obj) {
                        progressDailog.dismiss();
                        BaseResponseModel model = new BaseResponseModel<>(obj);
                        LogUtils.Log("model-->status=" + model.status.toString());
                        if (model.isRequestSuccess()) {
                            Toast.makeText(mContext, "已确认收货", Toast.LENGTH_SHORT).show();
                            mDataList.remove(order);
                            notifyDataSetChanged();
                        } else {
                            Toast.makeText(mContext, model.status.respMsg, Toast.LENGTH_SHORT).show();
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtils.Log("error=" + error.getMessage());
                        Toast.makeText(mContext, "网络出错啦，稍后再试吧", Toast.LENGTH_SHORT).show();
                        progressDailog.dismiss();
                    }
                }, params);

        objRequest.setForceRefresh(true);
        VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE, false);
    }

    /**
     * Sets the status of the matching list entry. indexOf relies on Order.equals, and the order
     * must be in the list, because an index of -1 would make get throw.
     */
    private void updateStatus(Order order, int newStatus) {
        mDataList.get(mDataList.indexOf(order)).orderCore.status = newStatus;
    }

    /**
     * Callback for long clicks on a row; it receives the clicked view and its order, and the
     * constructor stores one in mItemLongClickCallback.
     */
    public interface ItemLongClickCallback {
        public void onItemLongClickCallback(View v, Order order);
    }
}
