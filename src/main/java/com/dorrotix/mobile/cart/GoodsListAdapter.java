/*
 * Renders each cart goods record as a row with name, description, source, quantity, size, colour,
 * estimated price, book price and a cover image. The cover image is loaded through the shared
 * Volley image loader. Rows reuse their views through a ViewHolder stored in the view tag. A
 * normal or edit state can be switched with changToState, which redraws the list; getView draws
 * rows the same way in both states, and only isEditState reads the state.
 */
package com.dorrotix.mobile.cart;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.cy.volley.toolbox.ImageLoader;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.VolleyManager;
import com.dorrotix.mobile.base.BaseListAdapter;
import com.dorrotix.mobile.cart.model.CartListResponseModel;
import com.dorrotix.mobile.utils.StringsUtils;

import java.util.List;

public class GoodsListAdapter extends BaseListAdapter<CartListResponseModel.Goods> {

	public static int NORMAL_STATE = 0;
	public static int EDIT_STATE = 1; 
	
	/**
	 * Starts in normal state; only changToState changes it.
	 */
	private int mState = NORMAL_STATE;

	public GoodsListAdapter(Context context, Activity activity,
			List<CartListResponseModel.Goods> list) {
		super(context, activity, list);
	}

	private ViewHolder newViewHolder(View view) {
		ViewHolder holder = new ViewHolder();

		holder.mCover = (ImageView) view.findViewById(R.id.goods_img);
		holder.mTitle = (TextView) view.findViewById(R.id.goods_title);
		holder.mDesc = (TextView) view.findViewById(R.id.goods_desc);
		holder.mGoodsFrom = (TextView) view.findViewById(R.id.goods_from);
		holder.mGoodsNumTv = (TextView) view.findViewById(R.id.goods_num);
		holder.mGoodsSize = (TextView) view.findViewById(R.id.goods_size);
		holder.mGoodsColor = (TextView) view.findViewById(R.id.goods_color);
		holder.mBookPrice = (TextView) view.findViewById(R.id.book_price);
		holder.mEstPrice = (TextView) view.findViewById(R.id.est_price);

		return holder;
	}
	
	/**
	 * Accepts any int; isEditState is true only for EDIT_STATE, so any other value acts as normal.
	 */
	public void changToState(int state) {
		mState = state;
		notifyDataSetChanged();
	}
	
	public boolean isEditState() {
		return mState == EDIT_STATE;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder = null;
		if (view == null) {
			// A row is inflated only when no recycled view is offered, and its holder is kept in
			// the tag so later binds skip the findViewById lookups.
			view = View.inflate(mActivity, R.layout.order_goods_detail, null);
			holder = newViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		CartListResponseModel.Goods model = mDataList.get(position);
		holder.mTitle.setText(model.goodsName);
		holder.mDesc.setText(model.goodsDesc);
		holder.mGoodsFrom.setText(model.goodsFrom);
		holder.mGoodsNumTv.setText(String.valueOf(model.goodsNum));
		holder.mGoodsSize.setText(model.goodsSize);
		holder.mGoodsColor.setText(model.goodsColor);
		// Both prices go through the same formatter, so goodsPrice and bookPrice must hold the
		// same unit.
		holder.mEstPrice.setText(StringsUtils.get2DecimalsWithFen(model.goodsPrice));
		holder.mBookPrice.setText(StringsUtils.get2DecimalsWithFen(model.bookPrice));

		// A recycled row may still have a cover request running for its previous item; cancelling
		// it stops that image from landing on this row after rebinding.
		if (holder.mCoverRequest != null) {
			holder.mCoverRequest.cancelRequest();
		}
		// With no icon URL the placeholder is set directly, and mCoverRequest keeps the old,
		// already cancelled container.
		if (!TextUtils.isEmpty(model.goodsIcon)) {
			holder.mCoverRequest = VolleyManager
					.getInstance()
					.getImageLoader()
					.get(model.goodsIcon,
							ImageLoader.getImageListener(
								holder.mCover, R.drawable.default_load_image,
								R.drawable.default_load_err_image));
		} else {
			holder.mCover.setImageResource(R.drawable.default_load_image);
		}
		return view;
	}

	static class ViewHolder {
		public ImageView mCover;
		public TextView mTitle;
		public TextView mDesc;
		public TextView mGoodsFrom;
		public TextView mGoodsNumTv;
		public TextView mGoodsSize;
		public TextView mGoodsColor;
		public TextView mBookPrice;
		public TextView mEstPrice;
		/**
		 * Handle of this row's cover load, kept so the next bind can cancel it.
		 */
		public ImageContainer mCoverRequest;
	}
}
