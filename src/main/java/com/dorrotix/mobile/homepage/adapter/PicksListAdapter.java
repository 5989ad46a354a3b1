/*
 * Binds goods to list rows, each showing a square cover, name and price. Tapping a row opens the
 * goods details, and each row also has a buy button. Rows are recycled through a ViewHolder kept
 * in the view's tag, and the holder also keeps the row's pending cover request so it can be
 * cancelled when the row is bound again. The buy button either adds one unit to the cart or goes
 * straight to order confirmation, depending on the goods type.
 */
package com.dorrotix.mobile.homepage.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cy.volley.toolbox.ImageLoader;
import com.dorrotix.mobile.Constants;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.VolleyManager;
import com.dorrotix.mobile.base.BaseListAdapter;
import com.dorrotix.mobile.cart.CartManager;
import com.dorrotix.mobile.cart.OrderConfirmActivity;
import com.dorrotix.mobile.goods.details.GoodsDetailsActivity;
import com.dorrotix.mobile.live.model.LiveListResponseModel;
import com.dorrotix.mobile.utils.StringsUtils;
import com.dorrotix.mobile.utils.ViewUtils;

import java.util.List;

public class PicksListAdapter extends BaseListAdapter<LiveListResponseModel.Goods> {

    public static final float PIC_H_W_RATIO = 1.0f;
    /**
     * Shared by every row's cover: the width is the screen minus 20dp and the height is that width
     * times PIC_H_W_RATIO. On a 1080-pixel screen where 20dp is 60 pixels, covers are 1020 x 1020.
     */
    private final LinearLayout.LayoutParams mPicParams;

    public PicksListAdapter(Context context, Activity activity,
                            List<LiveListResponseModel.Goods> dataList) {
        super(context, activity, dataList);
        int screenW = ViewUtils.getScreenWidth(context);
        screenW -= ViewUtils.dipToPixel(20);
        mPicParams = new LinearLayout.LayoutParams(
                screenW, (int) (screenW * PIC_H_W_RATIO));
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        ViewHolder holder = null;
        // New rows look up their views once. Recycled rows reuse the holder from the tag, so every
        // field below must be set again for the new position.
        if (contentView == null) {
            contentView = View.inflate(mActivity, R.layout.picks_list_item, null);

            holder = newViewHolder(contentView);

            contentView.setTag(holder);

        } else {
            holder = (ViewHolder) contentView.getTag();
        }

        final LiveListResponseModel.Goods model = mDataList.get(position);
        holder.mTitle.setText(model.goodsName);
        holder.mPrice.setText(StringsUtils.get2DecimalsWithFen(model.goodsPrice));

        // A recycled row drops the cover request of the goods it showed before, so that cover
        // can't arrive late on this row.
        if (holder.mCoverRequest != null) {
            holder.mCoverRequest.cancelRequest();
        }
        holder.mCoverRequest = VolleyManager.getInstance().getImageLoader().get(model.goodsIcon, ImageLoader
                .getImageListener(holder.mCover,
                        R.drawable.default_load_image,
                        R.drawable.default_load_err_image));
        // Listeners are bound again on each call because they capture this position's model.
        // Without that, a recycled row would act on the goods it showed before.
        contentView
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GoodsDetailsActivity.startSelfById(mActivity, model.goodsId);
                    }
                });
        holder.mBuy
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only GOODS_TYPE_COMMON goods go into the cart, one unit per tap. Any
                        // other type skips the cart and opens order confirmation with the model.
                        if (model.goodsType
                                == Constants.GOODS_TYPE_COMMON) {
                            CartManager.getInstance(mContext).addCart(model.goodsId, 1);
                        } else {
                            OrderConfirmActivity.startSelfByGoods(mContext, model);
                        }

                    }
                });
        return contentView;
    }

    /**
     * Cover layout params are applied here, once per inflated row, since recycled rows already
     * carry them.
     */
    private ViewHolder newViewHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.mCover = (ImageView) view.findViewById(R.id.cover);
        holder.mCover.setLayoutParams(mPicParams);
        holder.mTitle = (TextView) view.findViewById(R.id.title);
        holder.mPrice = (TextView) view.findViewById(R.id.price);
        holder.mBuy = view.findViewById(R.id.buy);
        return holder;
    }

    static class ViewHolder {
        public ImageView mCover;
        public TextView mTitle;
        public TextView mPrice;
        public View mBuy;
        /**
         * Kept so the next bind of this row can cancel it; it stays null until the row's first
         * bind.
         */
        public ImageLoader.ImageContainer mCoverRequest;
    }
}
