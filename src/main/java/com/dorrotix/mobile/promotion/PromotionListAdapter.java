/*
 * Binds each Goods item to a recycled row and handles the row's four actions: favourite, comment,
 * buy and open details. Rows are reused through a ViewHolder kept in the view's tag, and a
 * recycled row's pending cover load is cancelled before a new one starts. comment and addFav first
 * return early when goToLoginIfNeeded returns true. Otherwise they post the session id and goods
 * id and, on success, increment the count on the same Goods object the row shows, then call
 * notifyDataSetChanged so the row redraws. Both requests are flagged force-refresh and queued with
 * useCache false.
 */
package com.dorrotix.mobile.promotion;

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
import com.android.volley.toolbox.ImageLoader.ImageContainer;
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
import com.dorrotix.mobile.me.LoginActivity;
import com.dorrotix.mobile.promotion.PromotionListResponseModel.Goods;
import com.dorrotix.mobile.utils.DateTimeUtils;
import com.dorrotix.mobile.utils.LogUtils;
import com.dorrotix.mobile.utils.StringsUtils;
import com.dorrotix.mobile.widget.CommentDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PromotionListAdapter extends BaseListAdapter<Goods> {
	
	public PromotionListAdapter(Context context, Activity activity,
			List<Goods> dataList) {
		super(context, activity, dataList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Inflation and view lookups happen only for a new row; recycled rows reuse the holder
		// stored in their tag.
		if (convertView == null) {
			convertView = View.inflate(mActivity, R.layout.common_live_list_item, null);
			holder = newViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = ((ViewHolder) convertView.getTag());
		}
		final Goods model=mDataList.get(position);
		// Cancelling stops a slow cover image for the row's previous item from landing on the item
		// now bound to it.
		if (holder.mCoverRequest!=null) {
			holder.mCoverRequest.cancelRequest();
		}
		holder.mCoverRequest=VolleyManager.getInstance().getImageLoader().get(model.goodsIcon, ImageLoader.getImageListener(holder.mCover, R.drawable.default_load_image, R.drawable.default_load_err_image));
		holder.mTitle.setText(model.goodsName);
		holder.mCommentNum.setText(String.valueOf(model.reviewNum));
		holder.mFavNum.setText(String.valueOf(model.storeNum));
		holder.mPrice.setText(StringsUtils.get2DecimalsWithFen(model.goodsPrice));
		holder.mDate.setText(DateTimeUtils.getTime2Now(model.updatedAt));
		// The listeners are replaced on every bind, so each click acts on the model captured for
		// this position, not on whatever the row showed earlier.
		holder.mFavIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addFav(model);
				
			}
		});
		holder.mCommentIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new CommentDialog(mContext, new CommentDialog.OnCommentListener() {
                    
                    @Override
                    public void onComment(String text) {
                        // Empty comment text is dropped without a request.
                        if (!TextUtils.isEmpty(text)) {
                            comment(model,text);
                        }
                    }
                });
			}
		});
		holder.mBuy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Common goods go into the cart with quantity 1, and any other type goes straight
				// to order confirmation.
				if (model.goodsType==Constants.GOODS_TYPE_COMMON) {
					CartManager.getInstance(mActivity).addCart(model.goodsId, 1);
				}else {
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
	 * The findViewById lookups run once per inflated row, and their results are cached in the
	 * holder.
	 */
	private ViewHolder newViewHolder(View convertView){
		ViewHolder holder=new ViewHolder();
		holder.mCover=(ImageView)convertView.findViewById(R.id.cover);
		holder.mTitle=(TextView)convertView.findViewById(R.id.title);
		holder.mPrice=(TextView)convertView.findViewById(R.id.price);
		holder.mCommentNum=(TextView)convertView.findViewById(R.id.comment_num);
		holder.mDate=(TextView)convertView.findViewById(R.id.date);
		holder.mFavNum=(TextView)convertView.findViewById(R.id.fav_num);
		holder.mCommentIcon=convertView.findViewById(R.id.comment_icon);
		holder.mFavIcon=convertView.findViewById(R.id.fav_icon);
		holder.mBuy=convertView.findViewById(R.id.buy);
		return holder;
	}
	
	private void comment(final Goods goods,String content){
		
		// When goToLoginIfNeeded returns true, no request is sent and the comment text is
		// discarded.
		if (LoginActivity.goToLoginIfNeeded(mContext)) {
            return;
        }
		Map<String, String> params = new HashMap<String, String>();
		params.put("sessionId", UserInfo.getInstance().sessionId);
		params.put("goodsId", String.valueOf(goods.goodsId));
		params.put("content",content);
		final NormalPostRequest objRequest = new NormalPostRequest("https://api.shop.example/goods/reviewGoods.json",new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject obj) {
				BaseResponseModel<Object> model = new BaseResponseModel<Object>(obj);
				LogUtils.Log("model-->status="+model.status.toString());
                if (model.isRequestSuccess()) {
                    Toast.makeText(mContext, "已评论", Toast.LENGTH_SHORT).show();
                    // The count changes only locally; notifyDataSetChanged rebinds the visible
                    // rows so the new number is shown without reloading.
                    goods.reviewNum++;
                    notifyDataSetChanged();
                }else {
                	// On failure the server's respMsg is shown as is, and the local count stays
                	// unchanged.
                	Toast.makeText(mContext, model.status.respMsg, Toast.LENGTH_SHORT).show();
                }
			}
			
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				LogUtils.Log("error="+error.getMessage());
				Toast.makeText(mContext, "网络异常，请重试", Toast.LENGTH_SHORT).show();
			}
		}, params);
		// The request is flagged force-refresh and queued with useCache false, so the result of
		// this write comes from the server.
		objRequest.setForceRefresh(true);
		VolleyManager.getInstance()
				.addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE,
						false);
	}
	
	
	private void addFav(final Goods goods){
		if (LoginActivity.goToLoginIfNeeded(mContext)) {
	        return;
	    }
	    
	    Map<String, String> params = new HashMap<String, String>();
		params.put("sessionId", UserInfo.getInstance().sessionId);
		params.put("goodsId", String.valueOf(goods.goodsId));
		final NormalPostRequest objRequest = new NormalPostRequest("https://api.shop.example/goods/store.json",new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject obj) {
				BaseResponseModel<Object> model = new BaseResponseModel<Object>(obj);
				LogUtils.Log("model-->status="+model.status.toString());
	            if (model.isRequestSuccess()) {
	                Toast.makeText(mContext, "收藏成功", Toast.LENGTH_SHORT).show();
	                // As with comments, only the local storeNum is incremented, and the list is
	                // redrawn to show it.
	                goods.storeNum++;
	                notifyDataSetChanged();
	            }else {                    	
	            	// 500 and 1300 mean the goods is already in the favourites
	            	if (model.status.respCode == 500
						|| model.status.respCode == 1300) {
						Toast.makeText(mContext, "您已收藏该商品",
								Toast.LENGTH_SHORT).show();
					} else {
						// Any other failure code shows the server's own message.
						Toast.makeText(mContext, model.status.respMsg,
								Toast.LENGTH_SHORT).show();
					}
	            }
			}
			
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				LogUtils.Log("error="+error.getMessage());
				// A transport error only logs and toasts, and the count is left unchanged.
				Toast.makeText(mContext, "收藏失败", Toast.LENGTH_SHORT).show();
			}
		}, params);
		objRequest.setForceRefresh(true);
		VolleyManager.getInstance()
				.addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE,
						false);
	    
	}

	 /**
	  * mCoverRequest holds the row's pending cover load so the next bind can cancel it; the other
	  * fields cache the row's views.
	  */
	 static class ViewHolder {
	   public ImageView mCover;
	   public TextView mTitle;
	   public TextView mPrice;
	   public TextView mDate;
	   public View mFavIcon;
	   public TextView mFavNum;
	   public View mCommentIcon;
	   public TextView mCommentNum;
	   public View mBuy;
	   public ImageContainer mCoverRequest;
	 }
}
