/*
 * Binds search-result goods records to recycled list rows for display and purchase. A row's views
 * are inflated once, cached in a ViewHolder kept as the view's tag, and then refilled on every
 * getView call with the cover, title, price and relative date. The buy button adds one unit of
 * common goods to the cart, or opens order confirmation for any other goods type. Tapping the row
 * opens the details screen for the goods id. Each holder keeps its pending cover request so that a
 * reused row can cancel a stale image load.
 */
package com.dorrotix.mobile.search.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cy.volley.toolbox.ImageLoader;
import com.dorrotix.mobile.Constants;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.VolleyManager;
import com.dorrotix.mobile.base.BaseListAdapter;
import com.dorrotix.mobile.cart.CartManager;
import com.dorrotix.mobile.cart.OrderConfirmActivity;
import com.dorrotix.mobile.goods.details.GoodsDetailsActivity;
import com.dorrotix.mobile.search.model.SearchResultResponseModel;
import com.dorrotix.mobile.utils.DateTimeUtils;
import com.dorrotix.mobile.utils.StringsUtils;

import java.util.List;

public class SearchResultListAdapter extends BaseListAdapter<SearchResultResponseModel.Goods> {

    public SearchResultListAdapter(Context context, Activity activity, List<SearchResultResponseModel.Goods> datas) {
        super(context, activity, datas);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means the list has no row to recycle, so the item layout is inflated
        // and its views are looked up once.
        if (convertView == null) {
            convertView = View.inflate(mActivity, R.layout.search_goods_result_list_item, null);
            holder = newViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            // A recycled row already carries the holder set at creation, so no findViewById
            // lookups are repeated.
            holder = (ViewHolder) convertView.getTag();

        }
        // The record is final because the click listeners below capture it, so each listener acts
        // on the goods bound in this call.
        final SearchResultResponseModel.Goods model = mDataList.get(position);

        // The default image shows while loading and the error image replaces it if the load fails.
        // A recycled row drops the cover request of the goods it showed before.
        if (holder.mCoverRequest != null) {
            holder.mCoverRequest.cancelRequest();
        }
        // The returned container is kept in the holder so that the next bind of this row can
        // cancel it first.
        holder.mCoverRequest = VolleyManager.getInstance().getImageLoader().get(model.goodsIcon,
                ImageLoader.getImageListener(holder.mCover,
                        R.drawable.default_load_image,
                        R.drawable.default_load_err_image));
        holder.mTitle.setText(model.goodsName);
        holder.mPrice.setText(StringsUtils.get2DecimalsWithFen(model.goodsPrice));
        // createdAt is a long timestamp, shown as text relative to the current time.
        holder.mDate.setText(DateTimeUtils.getTime2Now(model.createdAt));
        // Both listeners are replaced on every bind, so a recycled row never keeps the handler of
        // the goods it showed before.
        holder.mBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (model.goodsType == Constants.GOODS_TYPE_COMMON) {
                    // Common goods go straight to the cart with quantity 1, using the first parsed
                    // option of both size and colour as the default choice.
                    CartManager.getInstance(mActivity).addCart(model.goodsId, 1, StringsUtils.parseSpec(model.goodsSize)[0], StringsUtils.parseSpec(model.goodsColor)[0]);
                } else {
                    OrderConfirmActivity.startSelfByGoods(mActivity, model);
                }
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoodsDetailsActivity.startSelfById(mActivity, model.goodsId);

            }
        });
        return convertView;
    }

    /**
     * Called only for freshly inflated rows, and the holder it returns is stored as the row's tag.
     */
    private ViewHolder newViewHolder(View convertView) {
        ViewHolder holder = new ViewHolder();
        holder.mCover = (ImageView) convertView.findViewById(R.id.cover);
        holder.mTitle = (TextView) convertView.findViewById(R.id.title);
        holder.mPrice = (TextView) convertView.findViewById(R.id.price);
        holder.mDate = (TextView) convertView.findViewById(R.id.date);
        holder.mBuy = convertView.findViewById(R.id.buy);
        return holder;
    }

    static class ViewHolder {
        public ImageView mCover;
        public TextView mTitle;
        public TextView mPrice;
        public TextView mDate;
        public View mBuy;
        /**
         * Null until the row's first bind; after that it is the most recent cover load issued for
         * this row.
         */
        public ImageLoader.ImageContainer mCoverRequest;
    }
}
