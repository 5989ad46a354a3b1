/*
 * Binds cart goods to list rows and keeps the selection, quantities and totals in step with
 * CartActivity. Every change to a checked flag or a quantity is followed by updatePriceAmount,
 * which sums the checked rows and pushes price and item count back to the activity; toggleChecked
 * also refreshes the select-all box. Quantity buttons go through CartManager and change the local
 * count only after the operation succeeds. Deletion asks for confirmation and posts a delete
 * request. On success, it publishes the new cart count through EventBus and CartManager. The goods
 * in mDataList are changed in place.
 */
package com.dorrotix.mobile.cart;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.cy.volley.toolbox.ImageLoader;
import com.cy.volley.toolbox.NormalPostRequest;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.UserInfo;
import com.dorrotix.mobile.VolleyManager;
import com.dorrotix.mobile.base.BaseListAdapter;
import com.dorrotix.mobile.base.BaseResponseModel;
import com.dorrotix.mobile.cart.CartManager.CartOperateListener;
import com.dorrotix.mobile.cart.model.CartListResponseModel.Goods;
import com.dorrotix.mobile.goods.details.GoodsDetailsActivity;
import com.dorrotix.mobile.material.dialog.LAlertDialog;
import com.dorrotix.mobile.utils.LogUtils;
import com.dorrotix.mobile.utils.StringsUtils;
import com.dorrotix.mobile.widget.DialogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class CartAdapter extends BaseListAdapter<Goods> {
    /**
     * Values passed to changToState; mState starts in normal state.
     */
    public static int NORMAL_STATE = 0;
    public static int EDIT_STATE = 1;
    private int mState = NORMAL_STATE;
    private ItemLongClickCallback mItemLongClickCallback;
    /**
     * The activity passed to the constructor, cast once so total and checkbox updates can call
     * back into it.
     */
    private CartActivity mCartActivity;

    public interface ItemLongClickCallback {
        public void onItemLongClickCallback(View v, Goods model);
    }

    /**
     * activity must be a CartActivity, since the cast throws ClassCastException otherwise.
     */
    public CartAdapter(Context c, Activity activity, List<Goods> list,
                       ItemLongClickCallback itemLongClickCallback) {
        super(c, activity, list);
        mCartActivity = (CartActivity) activity;
        mItemLongClickCallback = itemLongClickCallback;
    }

    /**
     * Stores the new state and redraws every row.
     */
    public void changToState(int state) {
        mState = state;
        notifyDataSetChanged();
    }

    public boolean isEditState() {
        return mState == EDIT_STATE;
    }

    /**
     * Totals are recomputed after each appended page, so newly loaded checked goods count at once.
     */
    @Override
    public void addPageItems(List<Goods> items) {
        super.addPageItems(items);
        updatePriceAmount();
    }

    /**
     * True only when there is at least one row and every row is checked. An empty cart gives
     * false, which leaves the select-all box unticked.
     */
    public boolean isCheckedAll() {
        if (mDataList != null && getCount() > 0) {
            for (Goods data : mDataList) {
                if (!data.checked) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sums goodsNum times goodsPrice, and goodsNum alone, over the checked rows only. For example,
     * checked rows of 2 at 1999 and 1 at 500 give a price of 4498 and an amount of 3, while
     * unchecked rows add nothing. A null or empty list reports 0 and 0.
     */
    public void updatePriceAmount() {
        if (mDataList != null && getCount() > 0) {
            long priceAmount = 0;
            int goodsAmount = 0;
            for (Goods data : mDataList) {
                if (data.checked) {
                    priceAmount += data.goodsNum * data.goodsPrice;
                    goodsAmount += data.goodsNum;
                }
            }
            mCartActivity.updatePriceAmount(priceAmount);
            mCartActivity.updateGoodsAmount(goodsAmount);
        } else {
            mCartActivity.updatePriceAmount(0);
            mCartActivity.updateGoodsAmount(0);
        }
    }

    /**
     * Flips one row's flag and resyncs the select-all box. It does not recompute totals, so
     * callers follow it with updatePriceAmount; curIndex must be a valid position.
     */
    public void toggleChecked(int curIndex) {
        if (mDataList != null && getCount() > 0) {
            mDataList.get(curIndex).checked = !mDataList.get(curIndex).checked;
            notifyDataSetChanged();
            mCartActivity.setCheckAllBtn(isCheckedAll());
        }
    }

    /**
     * Returns null for an empty cart, but an empty list when rows exist and none is checked. The
     * returned entries are the adapter's own Goods objects.
     */
    public List<Goods> getCheckedItems() {
        if (mDataList != null && getCount() > 0) {
            List<Goods> ret = new ArrayList<Goods>();
            for (Goods data : mDataList) {
                if (data.checked) {
                    ret.add(data);
                }
            }
            return ret;
        } else {
            return null;
        }
    }

    /**
     * Only sets the flags and redraws; totals are left to the caller.
     */
    public void setAllItemChecked(boolean checkedALl) {
        if (mDataList != null && getCount() > 0) {
            for (Goods data : mDataList) {
                data.checked = checkedALl;
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Rows are recycled through a ViewHolder kept in the view tag. All listeners are set again on
     * each bind so they capture this row's position and Goods.
     */
    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = View.inflate(mActivity, R.layout.cart_list_item, null);
            holder = newViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final Goods model = mDataList.get(position);
        // A recycled row may still be loading the previous item's image; cancelling it keeps that
        // image from landing on this row.
        if (holder.mCoverRequest != null) {
            holder.mCoverRequest.cancelRequest();
        }
        // Without an icon URL, the placeholder is set directly instead of starting a load.
        if (!TextUtils.isEmpty(model.goodsIcon)) {
            holder.mCoverRequest = VolleyManager
                    .getInstance()
                    .getImageLoader()
                    .get(model.goodsIcon,
                            ImageLoader.getImageListener(holder.mCover,
                                    R.drawable.default_load_image,
                                    R.drawable.default_load_err_image));
        } else {
            holder.mCover.setImageResource(R.drawable.default_load_image);
        }
        holder.mTitle.setText(model.goodsName);
        holder.mPrice.setText(StringsUtils.get2DecimalsWithFen(model.goodsPrice));
        holder.mNum.setText(String.valueOf(model.goodsNum));
        holder.mSizeColor.setText("颜色:" + model.goodsColor + "  尺寸:" + model.goodsSize);
        if (!TextUtils.isEmpty(model.goodsTags)) {
            holder.mDesc.setText(model.goodsTags);
            holder.mDesc.setVisibility(View.VISIBLE);
        } else {
            holder.mDesc.setVisibility(View.GONE);
        }
        holder.mCheck.setChecked(model.checked);

        holder.mCheck.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleChecked(position);
                updatePriceAmount();
            }
        });
        // The minus button does nothing at 1, so quantity is never lowered below 1 from here.
        holder.mReduce.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (model.goodsNum > 1) {
                    cartOperate(model, -1);
                }
            }
        });
        // The plus button does nothing at 99 or more, capping quantity at 99 from here.
        holder.mPlus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (model.goodsNum < 99) {
                    cartOperate(model, 1);
                }
            }
        });

        holder.mItemPanel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                GoodsDetailsActivity.startSelfById(mActivity, model.goodsId);
            }
        });
        holder.mDelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDelDialog(model);
            }
        });
        return view;
    }

    /**
     * num is the change in quantity, -1 or +1, sent to CartManager.addCart. The local goodsNum is
     * changed by num only in onSuccess, which then recomputes totals and redraws. On failure the
     * count stays and a toast is shown; the progress dialog is dismissed on both paths.
     */
    private void cartOperate(final Goods goods, final int num) {
        final ProgressDialog progressDailog = DialogFactory.showProgressDailog(mContext,
                "正在处理..");
        CartManager.getInstance(mContext).addCart(goods.goodsId, num, goods.goodsSize,
                goods.goodsColor, new CartOperateListener() {

                    @Override
                    public void onSuccess() {
                        progressDailog.dismiss();
                        goods.goodsNum += num;
                        updatePriceAmount();
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onFail() {
                        progressDailog.dismiss();
                        Toast.makeText(mContext, "操作失败，请重试", Toast.LENGTH_SHORT).show();
                    }
                }, true);

    }

    /**
     * Deletes only after the positive button; the negative button just closes the dialog.
     */
    private void showDelDialog(final Goods goods) {
        LAlertDialog.Builder builder = new LAlertDialog.Builder(mActivity);
        builder.setTitle("删除");
        builder.setMessage("确定要删除当前商品？");
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                delCart(goods);
            }
        });
        LAlertDialog dg = builder.create();
        dg.show();
    }

    private ViewHolder newViewHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.mCover = (ImageView) view.findViewById(R.id.cover);
        holder.mTitle = (TextView) view.findViewById(R.id.title);
        holder.mNum = (TextView) view.findViewById(R.id.num);
        holder.mPrice = (TextView) view.findViewById(R.id.price);
        holder.mDesc = (TextView) view.findViewById(R.id.goods_desc);
        holder.mReduce = view.findViewById(R.id.reduce_icon);
        holder.mPlus = view.findViewById(R.id.plus_icon);
        holder.mItemPanel = view.findViewById(R.id.item_panel);
        holder.mCheck = (CheckBox) view.findViewById(R.id.check_box);
        holder.mDelBtn = view.findViewById(R.id.del_icon);
        holder.mSizeColor = (TextView) view.findViewById(R.id.sizeColor);
        return holder;
    }

    /**
     * Posts the row's shoppingCartId with the session id. The request is forced to refresh and is
     * neither cached nor read from cache.
     */
    private void delCart(final Goods goods) {
        final ProgressDialog progressDailog = DialogFactory.showProgressDailog(mContext,
                "正在删除..");
        Map<String, String> params = new HashMap<String, String>();
        params.put("sessionId", UserInfo.getInstance().sessionId);
        params.put("shoppingCartId", String.valueOf(goods.shoppingCartId));

        NormalPostRequest objRequest = new NormalPostRequest(
                "https://api.shop.example/goods/deleteShoppingCart.json",
                new Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject obj) {
                        progressDailog.dismiss();
                        BaseResponseModel model = new BaseResponseModel(obj);
                        LogUtils.Log("model-->status=" + model.status.toString());
                        if (model.isRequestSuccess()) {
                            try {
                                // The cart total from the response body is broadcast as
                                // ShopCartNumChangedEvent and stored in CartManager. If the field
                                // is missing, the JSONException is printed and the row is still
                                // removed below.
                                int num = obj.getJSONObject("body").getInt("totalCount");
                                EventBus.getDefault().post(new ShopCartNumChangedEvent(num));
                                CartManager.getInstance(mContext).setCartNum(num);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Toast.makeText(mContext, "已删除", Toast.LENGTH_SHORT).show();
                            // Removed by object rather than by position, so the captured Goods is
                            // removed even if rows moved while the request ran.
                            mDataList.remove(goods);
                            updatePriceAmount();
                            notifyDataSetChanged();
                            // After the last row goes, the activity shows its empty tip.
                            if (mDataList.size() <= 0) {
                                ((CartActivity) mActivity).showEmptyView();

                            }
                        } else {
                            // A non-success status shows the server's respMsg and keeps the row.
                            Toast.makeText(mContext, model.status.respMsg, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                }, new ErrorListener() {
            // Network errors keep the row, show a toast and close the progress dialog.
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
     * Views of one row, looked up once in newViewHolder and reused while the row view is recycled.
     */
    static class ViewHolder {
        public ImageView mCover;
        public TextView mTitle;
        public TextView mNum;
        public TextView mDesc;
        public TextView mPrice;
        public View mReduce;
        public View mPlus;
        public View mItemPanel;
        public CheckBox mCheck;
        public View mDelBtn;
        public TextView mSizeColor;
        /**
         * Pending cover-image request for the row, cancelled when the row is bound to another
         * item.
         */
        public ImageContainer mCoverRequest;
    }
}
