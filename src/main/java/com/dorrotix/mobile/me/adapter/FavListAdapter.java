/*
 * Shows a user's favourited goods as list rows and lets the user open, buy or remove each one. The
 * adapter has two modes held in mState: changToState switches between them and redraws, and
 * getView reads the mode to decide whether a row shows a delete button and whether its main button
 * buys or deletes. Removal goes through deleteFav, which posts to the server and, only after a
 * successful reply, drops the goods from the shared mDataList and redraws. Emptying the list tells
 * the hosting FavListActivity to show its empty state.
 */
package com.dorrotix.mobile.me.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cy.volley.toolbox.ImageLoader;
import com.cy.volley.toolbox.NormalPostRequest;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.UserInfo;
import com.dorrotix.mobile.VolleyManager;
import com.dorrotix.mobile.base.BaseListAdapter;
import com.dorrotix.mobile.base.BaseResponseModel;
import com.dorrotix.mobile.cart.CartManager;
import com.dorrotix.mobile.cart.OrderConfirmActivity;
import com.dorrotix.mobile.goods.details.GoodsDetailsActivity;
import com.dorrotix.mobile.material.widget.LButton;
import com.dorrotix.mobile.material.widget.LImageButton;
import com.dorrotix.mobile.me.FavListActivity;
import com.dorrotix.mobile.me.model.FavListResponseModel.Goods;
import com.dorrotix.mobile.utils.DateTimeUtils;
import com.dorrotix.mobile.utils.LogUtils;
import com.dorrotix.mobile.utils.StringsUtils;
import com.dorrotix.mobile.widget.DialogFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FavListAdapter extends BaseListAdapter<Goods> {
	public static int NORMAL_STATE = 0;
	public static int EDIT_STATE = 1;

	/**
	 * Read by getView when binding a row and by the buy button's handler when it is tapped;
	 * deleteFav sets it back to NORMAL_STATE once the last item is gone.
	 */
	private int mState = NORMAL_STATE;
	private ItemLongClickCallback mItemLongClickCallback;

	public interface ItemLongClickCallback {
		public void onItemLongClickCallback(View view, Goods goods);
	}

	public FavListAdapter(Context context, Activity activity,
			List<Goods> list, ItemLongClickCallback callback) {
		super(context, activity, list);
		mItemLongClickCallback = callback;
	}

	/**
	 * Any int is stored as given, but getView treats only EDIT_STATE as edit mode and every other
	 * value as normal mode; the redraw rebinds the visible rows so their buttons change at once.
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
		if (convertView == null) {
			convertView = View.inflate(mActivity, R.layout.fav_list_item, null);
			// The holder is built once per inflated row and kept as its tag, so a recycled row
			// reads it back instead of repeating the findViewById lookups.
			ViewHolder holder = newViewHolder(convertView);
			convertView.setTag(holder);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		final Goods model = mDataList.get(position);
		if (!TextUtils.isEmpty(model.goodsIcon)) {
			VolleyManager
					.getInstance()
					.getImageLoader()
					.get(model.goodsIcon,
							ImageLoader.getImageListener(holder.mCover,
									R.drawable.default_load_image,
									R.drawable.default_load_err_image));
		} else {
			// A recycled row may still hold another goods' image.
			holder.mCover.setImageResource(R.drawable.default_load_image);
		}
		holder.mTitle.setText(model.goodsName);
		holder.mPrice.setText(StringsUtils
				.get2DecimalsWithFen(model.goodsPrice));
		holder.mDate.setText(DateTimeUtils.getTime2Now(model.createdAt));
		holder.mFrom.setText(model.goodsFrom);
		holder.mDesc.setText(model.goodsDesc);
		// In edit mode the row shows its delete button and the main button reads delete (删除);
		// otherwise the delete button is hidden and the label is buy (购买).
		if (mState == EDIT_STATE) {
			holder.mDeleteBtn.setVisibility(View.VISIBLE);
			holder.mBuy.setText("删除");
		} else {
			holder.mDeleteBtn.setVisibility(View.GONE);
			holder.mBuy.setText("购买");
		}
		// Listeners are set again on every bind because a recycled row would otherwise keep
		// handlers that capture the goods it showed before.
		holder.mDeleteBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteFav(model);
			}
		});
		convertView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				GoodsDetailsActivity.startSelfById(mActivity, model.goodsId);
			}
		});
		holder.mBuy.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The mode is checked at tap time, not bind time. In edit mode this deletes just
				// like the delete button; otherwise goodsType 1 goes to CartManager.addCart with 1
				// as its second argument, and any other type opens order confirmation for this
				// goods.
				if (mState == EDIT_STATE) {
					deleteFav(model);
				} else if (model.goodsType == 1) {
					CartManager.getInstance(mActivity)
							.addCart(model.goodsId, 1);
				} else {
					OrderConfirmActivity.startSelfByGoods(mActivity, model);
				}
			}
		});
		convertView.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (mItemLongClickCallback != null) {
					mItemLongClickCallback.onItemLongClickCallback(v, model);
				}
				// Returning true consumes the long press, so the row's click does not fire too.
				return true;
			}
		});
		return convertView;
	}

	private ViewHolder newViewHolder(View convertView) {
		ViewHolder holder = new ViewHolder();
		holder.mCover = (ImageView) convertView.findViewById(R.id.cover);
		holder.mTitle = (TextView) convertView.findViewById(R.id.title);
		holder.mDeleteBtn = (LImageButton) convertView
				.findViewById(R.id.btn_delete);
		holder.mPrice = (TextView) convertView.findViewById(R.id.price);
		holder.mDate = (TextView) convertView.findViewById(R.id.date);
		holder.mShowDetail = (TextView) convertView
				.findViewById(R.id.show_details);
		holder.mFrom = (TextView) convertView.findViewById(R.id.goods_from);
		holder.mDesc = (TextView) convertView.findViewById(R.id.goods_desc);
		holder.mBuy = (LButton) convertView.findViewById(R.id.buy);
		return holder;
	}

	/**
	 * Filled once per inflated row by newViewHolder and stored as that row's tag.
	 */
	static class ViewHolder {
		public ImageView mCover;
		public TextView mTitle;
		public LImageButton mDeleteBtn;
		public TextView mPrice;
		public TextView mDate;
		public TextView mShowDetail;
		public TextView mFrom;
		public TextView mDesc;
		public LButton mBuy;
	}

	/**
	 * Shows a progress dialog, then posts the session id from UserInfo and this goods' storeId.
	 * Both the success and the error listener dismiss the dialog, so it stays up until the request
	 * ends either way. A reply that the server marks as failed shows its respMsg and leaves the
	 * list unchanged.
	 */
	private void deleteFav(final Goods goods) {
		final ProgressDialog progressDailog = DialogFactory
				.showProgressDailog(mContext, "正在处理..");
		Map<String, String> params = new HashMap<String, String>();
		params.put("sessionId", UserInfo.getInstance().sessionId);
		params.put("storeId", String.valueOf(goods.storeId));
		NormalPostRequest objRequest = new NormalPostRequest(
				"https://api.shop.example/goods/deleteStore.json",
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						progressDailog.dismiss();
						BaseResponseModel model = new BaseResponseModel(
								response);
						LogUtils.Log("model-->status="
								+ model.status.toString());
						if (model.isRequestSuccess()) {
							Toast.makeText(mContext, "已取消收藏",
									Toast.LENGTH_SHORT).show();
							// Removal is by equality with the captured goods, so the right item
							// goes even if positions shifted while the request was running.
							mDataList.remove(goods);
							FavListAdapter.this.notifyDataSetChanged();
							// mActivity must be a FavListActivity or this cast throws. Once
							// nothing is left, the adapter also leaves edit mode, and no further
							// redraw is needed because the list is already empty.
							if (mDataList.size() <= 0) {
								((FavListActivity) mActivity).setEmptyState();
								mState = NORMAL_STATE;
							}
						} else {
							Toast.makeText(mContext, model.status.respMsg,
									Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtils.Log("error=" + error.getMessage());
						Toast.makeText(mContext, "网络出错啦，稍后再试吧",
								Toast.LENGTH_SHORT).show();
						progressDailog.dismiss();
					}
				}, params);
		objRequest.setForceRefresh(true);
		VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE, false);
	}

}
