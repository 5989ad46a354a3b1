/*
 * Shows a list of comments, each row with the author's nickname, gender icon, time relative to
 * now, text and an avatar fetched through the shared Volley image loader. Row views are recycled,
 * and each keeps its ViewHolder in the view tag. Deletion is a chain: showDelConfirmDialog asks
 * for confirmation, delComment posts the comment id with the session id, and only a success reply
 * makes deleteCommentData drop the entry from mDataList and redraw the list.
 */
package com.dorrotix.mobile.circle.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.cy.volley.toolbox.NormalPostRequest;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.UserInfo;
import com.dorrotix.mobile.VolleyManager;
import com.dorrotix.mobile.base.BaseListAdapter;
import com.dorrotix.mobile.base.BaseResponseModel;
import com.dorrotix.mobile.circle.model.CircleCommentsListResponseModel.Comment;
import com.dorrotix.mobile.material.dialog.LAlertDialog;
import com.dorrotix.mobile.utils.DateTimeUtils;
import com.dorrotix.mobile.utils.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CircleCommentsListAdapter extends BaseListAdapter<Comment> {

	public CircleCommentsListAdapter(Context context, Activity activity,
			List<Comment> list) {
		super(context, activity, list);
	}

	/**
	 * Scans every entry without breaking, so if several share commentId the last one is removed,
	 * and only that one. Removing after the loop, not inside it, avoids modifying mDataList while
	 * the for-each iterates it. With no match, neither the list nor the view changes.
	 */
	private void deleteCommentData(int commentId) {
		Comment delModel = null;
		for (Comment model : mDataList) {
			if (model.topicReviewId == commentId) {
				delModel = model;
			}
		}
		if (delModel != null) {
			mDataList.remove(delModel);
			notifyDataSetChanged();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LogUtils.Log("getView,position=" + position);

		ViewHolder holder;
		// Inflation and findViewById run only for a new row view; a recycled view gives back its
		// holder from the tag.
		if (convertView == null) {
			convertView = View.inflate(mActivity,
					R.layout.goods_comments_list_item, null);
			holder = newViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Comment model = mDataList.get(position);
		holder.mName.setText(model.userDetail.nickName);
		holder.mContent.setText(String.valueOf(model.content));
		holder.mDate.setText(DateTimeUtils.getTime2Now(model.createdAt));
		final UserInfo userInfo = UserInfo.getInstance();
		// The logged-in user's id string is compared case-insensitively with the author's userId
		// turned into a string, so for example "42" matches userId 42. The null check keeps
		// equalsIgnoreCase from being called on a null id.
		if (userInfo.isLogin() && userInfo.id != null
				&& userInfo.id.equalsIgnoreCase(String.valueOf(model.userDetail.userId))) {
			holder.mDel.setVisibility(View.VISIBLE);
			holder.mDel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDelConfirmDialog(model.topicReviewId);
				}
			});
		} else {
			holder.mDel.setVisibility(View.INVISIBLE);
		}
		holder.mDel.setVisibility(View.INVISIBLE);
		// Writing the literal first means a null gender does not throw; any value other than "m",
		// null included, shows the female icon.
		if ("m".equals(model.userDetail.gender)) {
			holder.mGender.setImageResource(R.drawable.sex_male);
		} else {
			holder.mGender.setImageResource(R.drawable.sex_female);
		}
		// A reused row drops the icon request of the comment it showed before.
		if (holder.mAvatarRequest != null) {
			holder.mAvatarRequest.cancelRequest();
		}
		if (!TextUtils.isEmpty(model.userDetail.userIcon)) {
			final ViewHolder avatarHolder = holder;
			// The default is set before the request starts, so a recycled row never keeps the
			// previous author's picture while this one loads.
			holder.mAvatar.setImageResource(R.drawable.default_avatar);
			holder.mAvatarRequest = VolleyManager.getInstance().getImageLoader()
					.get(model.userDetail.userIcon, new ImageLoader.ImageListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
						}

						@Override
						public void onResponse(ImageLoader.ImageContainer response,
								boolean isImmediate) {
							// The loader can call back with no bitmap yet (for example an
							// immediate call before the image is loaded), in which case the
							// default stays; errors are ignored, so the default also stays on
							// failure.
							if (response.getBitmap() != null) {
								avatarHolder.mAvatar.setImageBitmap(response
										.getBitmap());
							}
						}
					});
		} else {
			holder.mAvatar.setImageResource(R.drawable.default_avatar);
		}
		return convertView;
	}

	/**
	 * The comment is only deleted after the positive button is pressed; both buttons dismiss the
	 * dialog first.
	 */
	private void showDelConfirmDialog(final int id) {
		LAlertDialog.Builder builder = new LAlertDialog.Builder(mActivity);
		builder.setTitle("删除评论");
		builder.setMessage("确定要删除该评论？");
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
						delComment(id);
					}
				});
		final LAlertDialog dg = builder.create();
		dg.show();
	}

	static class ViewHolder {
		public TextView mName;
		public TextView mDate;
		public TextView mContent;
		public ImageView mAvatar;
		public ImageView mGender;
		public View mDel;
		/**
		 * The pending avatar request of this row, kept so getView can cancel it when the row is
		 * reused.
		 */
		public ImageLoader.ImageContainer mAvatarRequest;
	}

	private ViewHolder newViewHolder(View convertView) {
		ViewHolder holder = new ViewHolder();
		holder.mAvatar = (ImageView) convertView.findViewById(R.id.avatar);
		holder.mName = (TextView) convertView.findViewById(R.id.name);
		holder.mContent = (TextView) convertView.findViewById(R.id.content);
		holder.mDate = (TextView) convertView.findViewById(R.id.date);
		holder.mGender = (ImageView) convertView.findViewById(R.id.gender);
		holder.mDel = convertView.findViewById(R.id.delete);
		return holder;
	}

	/**
	 * Sends the session id and the comment id, the latter under the key goodsReviewId. The request
	 * is sent with force refresh set and the NO_SHOULD_CACHE flag.
	 */
	private void delComment(final int commentId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("sessionId", UserInfo.getInstance().sessionId);
		params.put("goodsReviewId", String.valueOf(commentId));

		NormalPostRequest objRequest = new NormalPostRequest(
				"https://api.mall.example/goods/deleteGoodsReview.json",
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject obj) {
						BaseResponseModel<Object> model = new BaseResponseModel<Object>(
								obj);
						LogUtils.Log("model-->status=" + model.status.toString());
						// The local list changes only on a success status; otherwise the server's
						// respMsg is shown, and a network error shows a generic retry message.
						if (model.isRequestSuccess()) {
							deleteCommentData(commentId);
							Toast.makeText(mActivity, "删除成功", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(mActivity, model.status.respMsg,
									Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtils.Log("error=" + error.getMessage());
						Toast.makeText(mActivity, "网络异常，请重试",
								Toast.LENGTH_SHORT).show();
					}
				}, params);
		objRequest.setForceRefresh(true);
		VolleyManager.getInstance().addJsonObjectRequest(objRequest,
				VolleyManager.NO_SHOULD_CACHE, false);
	}
}
