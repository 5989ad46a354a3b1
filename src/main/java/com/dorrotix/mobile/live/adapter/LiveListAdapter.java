/*
 * Renders each live goods item as a list row and handles the row's actions. getView recycles rows
 * through ViewHolder tags, loads the icon through the shared image loader and rebinds the click
 * listeners to the current item on every call. The comment and favourite actions first check
 * login, then post to the server; on success they bump the item's local counter and redraw the
 * list, and otherwise they show a toast. Buying adds common goods to the cart and sends every
 * other type straight to order confirmation.
 */
package com.dorrotix.mobile.live.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cy.volley.toolbox.ImageLoader;
import com.cy.volley.toolbox.NormalPostRequest;
import com.dorrotix.mobile.Constants;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.UserInfo;
import com.dorrotix.mobile.VolleyManager;
import com.dorrotix.mobile.base.BaseListAdapter;
import com.dorrotix.mobile.base.BaseResponseModel;
import com.dorrotix.mobile.cart.CartManager;
import com.dorrotix.mobile.cart.OrderConfirmActivity;
import com.dorrotix.mobile.goods.details.GoodsDetailsActivity;
import com.dorrotix.mobile.live.model.LiveListResponseModel;
import com.dorrotix.mobile.me.LoginActivity;
import com.dorrotix.mobile.utils.DateTimeUtils;
import com.dorrotix.mobile.utils.LogUtils;
import com.dorrotix.mobile.utils.StringsUtils;
import com.dorrotix.mobile.widget.CommentDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LiveListAdapter extends BaseListAdapter<LiveListResponseModel.Goods> {
    /*******************************************************************************
     * METHODS
     *******************************************************************************/

    /*******************************************************************************
     * life circle
     *******************************************************************************/
    public LiveListAdapter(Context context, Activity activity, List<LiveListResponseModel.Goods> dataList) {
        super(context, activity, dataList);
    }

    /*******************************************************************************
     * override methods
     *******************************************************************************/
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A new row is inflated and its child views are looked up once; recycled rows reuse the
        // holder stored in their tag, which avoids repeated findViewById calls.
        if (convertView == null) {
            convertView = View.inflate(mActivity, R.layout.common_live_list_item, null);

            holder = newViewHolder(convertView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Captured as final by the listeners below; because every listener is set again on each
        // call, a recycled row always acts on the item at its current position.
        final LiveListResponseModel.Goods model = mDataList.get(position);
        // The image loader shows the default image while loading and the error image if loading
        // fails.
        VolleyManager.getInstance()
                .getImageLoader()
                .get(model.goodsIcon,
                        ImageLoader.getImageListener(holder.mCover, R.drawable.default_load_image, R.drawable.default_load_err_image));
        holder.mTitle.setText(model.goodsName);
        holder.mCommentNum.setText(String.valueOf(model.reviewNum));
        holder.mFavNum.setText(String.valueOf(model.storeNum));
        // goodsPrice is a long passed to get2DecimalsWithFen for display, and updatedAt likewise
        // goes through getTime2Now to show a time relative to now.
        holder.mPrice.setText(StringsUtils.get2DecimalsWithFen(model.goodsPrice));
        holder.mDate.setText(DateTimeUtils.getTime2Now(model.updatedAt));
        holder.mFavIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFav(model);
            }
        });
        holder.mCommentIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog only reports text back; empty or null text is ignored, so comment
                // never posts blank content.
                new CommentDialog(mContext, new CommentDialog.OnCommentListener() {
                    @Override
                    public void onComment(String content) {
                        if (!TextUtils.isEmpty(content)) {
                            comment(model, content);
                        }
                    }
                });
            }
        });
        holder.mBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Common goods go to the cart with quantity 1; any other type skips the cart and
                // opens order confirmation for this item.
                if (model.goodsType == Constants.GOODS_TYPE_COMMON) {
                    CartManager.getInstance(mActivity).addCart(model.goodsId, 1);
                } else {
                    OrderConfirmActivity.startSelfByGoods(mActivity, model);
                }
            }
        });
        // Tapping anywhere else on the row opens the details page by goodsId.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoodsDetailsActivity.startSelfById(mActivity, model.goodsId);
            }
        });

        return convertView;
    }

    /*******************************************************************************
     * inner class
     *******************************************************************************/
    static class ViewHolder {
        public ImageView mCover;
        public TextView mTitle;
        public TextView mPrice;
        public TextView mCommentNum;
        public TextView mDate;
        public TextView mFavNum;
        public View mCommentIcon;
        public View mFavIcon;
        public View mBuy;
    }
    /*******************************************************************************
     * private methods
     *******************************************************************************/

    private ViewHolder newViewHolder(View view) {
        ViewHolder holder = new ViewHolder();

        holder.mCover = (ImageView) view.findViewById(R.id.cover);
        holder.mTitle = (TextView) view.findViewById(R.id.title);
        holder.mPrice = (TextView) view.findViewById(R.id.price);
        holder.mCommentNum = (TextView) view.findViewById(R.id.comment_num);
        holder.mDate = (TextView) view.findViewById(R.id.date);
        holder.mFavNum = (TextView) view.findViewById(R.id.fav_num);
        holder.mCommentIcon = view.findViewById(R.id.comment_icon);
        holder.mFavIcon = view.findViewById(R.id.fav_icon);
        holder.mBuy = view.findViewById(R.id.buy);

        return holder;
    }

    /**
     * Sends the review only when goToLoginIfNeeded returns false; sessionId identifies the user
     * and goodsId the item.
     */
    private void comment(final LiveListResponseModel.Goods goods, String content) {
        if (!LoginActivity.goToLoginIfNeeded(mContext)) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("sessionId", UserInfo.getInstance().sessionId);
            params.put("goodsId", String.valueOf(goods.goodsId));
            params.put("content", content);
            NormalPostRequest objRequest = new NormalPostRequest("https://api.shop.example/goods/reviewGoods.json", new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    // The reply is read only for its status; any body is ignored.
                    BaseResponseModel<Object> model = new BaseResponseModel<Object>(jsonObject);
                    LogUtils.Log("model-->status=" + model.status.toString());
                    if (model.isRequestSuccess()) {
                        Toast.makeText(mContext, "已评论", Toast.LENGTH_SHORT).show();

                        // The counter is raised locally and the list redrawn, so the new count
                        // shows without reloading the page; it is not re-read from the server.
                        goods.reviewNum++;
                        notifyDataSetChanged();
                    } else {
                        Toast.makeText(mContext, model.status.respMsg, Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // On a network error nothing is retried and reviewNum is unchanged; the user
                    // only sees the toast.
                    LogUtils.Log("error=" + volleyError.getMessage());
                    Toast.makeText(mContext, "网络异常，请重试", Toast.LENGTH_SHORT).show();
                }
            }, params);
            // Marked force-refresh and sent with the cache flag off, unlike list loads, which read
            // the cache when offline.
            objRequest.setForceRefresh(true);
            VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE, false);
        }
    }

    /**
     * Same login check and request shape as comment, without content; the reply handler also tells
     * an already-favourited item apart from other failures.
     */
    private void addFav(final LiveListResponseModel.Goods goods) {
        if (!LoginActivity.goToLoginIfNeeded(mContext)) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("sessionId", UserInfo.getInstance().sessionId);
            params.put("goodsId", String.valueOf(goods.goodsId));
            NormalPostRequest objRequest = new NormalPostRequest("https://api.shop.example/goods/store.json", new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    BaseResponseModel<Object> model = new BaseResponseModel<Object>(jsonObject);
                    LogUtils.Log("model-->status=" + model.status.toString());
                    if (model.isRequestSuccess()) {
                        Toast.makeText(mContext, "收藏成功", Toast.LENGTH_SHORT).show();

                        // Same local update as for comments: storeNum grows by one and the visible
                        // favourite count refreshes.
                        goods.storeNum++;
                        notifyDataSetChanged();
                    } else {
                        // these codes mean the goods is already in the favourites
                        if (model.status.respCode == 500 || model.status.respCode == 1300) {
                            Toast.makeText(mContext, "您已收藏该商品", Toast.LENGTH_SHORT).show();
                        } else {
                            // Other failures show the server's respMsg as given.
                            Toast.makeText(mContext, model.status.respMsg, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    LogUtils.Log("error=" + volleyError.getMessage());
                    // Network or transport errors show a generic failure toast and leave the local
                    // counter unchanged.
                    Toast.makeText(mContext, "收藏失败", Toast.LENGTH_SHORT).show();
                }
            }, params);
            objRequest.setForceRefresh(true);
            VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE, false);
        }
    }
}
