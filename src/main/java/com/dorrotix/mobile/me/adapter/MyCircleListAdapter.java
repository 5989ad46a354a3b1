/*
 * Lists the user's own circle posts, each with a cover image, text, date, and comment and like
 * counts. Tapping a row opens the post's details, while a long press asks for confirmation and
 * then deletes the post through the server. Only after a successful reply is the post removed from
 * the shared mDataList and the list redrawn, and an empty list makes the hosting
 * MyCircleListActivity show its empty state. The cover comes from the first non-empty entry in the
 * post's image URL string.
 */
package com.dorrotix.mobile.me.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.dorrotix.mobile.circle.CircleDetailsActivity;
import com.dorrotix.mobile.circle.model.Topic;
import com.dorrotix.mobile.material.dialog.LAlertDialog;
import com.dorrotix.mobile.me.MyCircleListActivity;
import com.dorrotix.mobile.me.model.FavListResponseModel;
import com.dorrotix.mobile.utils.DateTimeUtils;
import com.dorrotix.mobile.utils.LogUtils;
import com.dorrotix.mobile.widget.DialogFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyCircleListAdapter extends BaseListAdapter<Topic> {
	public static int NORMAL_STATE = 0;
	public static int EDIT_STATE = 1;

	private int mState = NORMAL_STATE;
	private ItemLongClickCallback mItemLongClickCallback;

	public interface ItemLongClickCallback {
		public void onItemLongClickCallback(View view, FavListResponseModel.Goods topic);
	}

	public MyCircleListAdapter(Context context, Activity activity,
			List<Topic> list, ItemLongClickCallback callback) {
		super(context, activity, list);
		mItemLongClickCallback = callback;
	}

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
			convertView = View.inflate(mActivity, R.layout.my_circle_list_item,
					null);
			ViewHolder holder = newViewHolder(convertView);
			convertView.setTag(holder);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		final Topic model = mDataList.get(position);
		convertView.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// The delete confirmation opens on long press. Returning true consumes the press,
				// so the tap handler does not fire on release.
				showDelDialog(model);
				return true;
			}
		});
		// Replaced on every bind so the captured model matches the post now shown in this recycled
		// row.
		convertView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				CircleDetailsActivity.startSelf(mContext, model);
			}
		});
		// A post with no usable URL gets the default image, which also clears any picture left by
		// the row's previous post.
		String url = getFirstValidImageUrl(model.imageUrl);
		if (!TextUtils.isEmpty(url)) {
			VolleyManager
					.getInstance()
					.getImageLoader()
					.get(url,
							ImageLoader.getImageListener(holder.mCover,
									R.drawable.default_load_image,
									R.drawable.default_load_err_image));
		} else {
			holder.mCover.setImageResource(R.drawable.default_load_image);
		}
		holder.mTitle.setText(model.content);
		holder.mDate.setText(DateTimeUtils.getDateString(model.createdAt,
				"yyyy年M月d日 HH:mm"));
		holder.mCommentNum.setText(String.valueOf(model.reviewNum));
		holder.mLikeNum.setText(String.valueOf(model.loveNum));
		return convertView;
	}

	/**
	 * Splits on commas when the string has any, otherwise on semicolons, and returns the first
	 * non-empty piece. Null or empty input, or input made only of separators, gives null. For
	 * example "a.jpg;b.jpg" gives "a.jpg", and ",,b.jpg" splits into two empty pieces and "b.jpg",
	 * so "b.jpg" is returned. A mixed string like "a;b,c" is split only on commas and returns
	 * "a;b".
	 */
	private String getFirstValidImageUrl(String urls) {
		String url = null;
		if (!TextUtils.isEmpty(urls)) {
			String spliter = ";";
			if (urls.contains(",")) {
				spliter = ",";
			}
			String[] urlList = urls.split(spliter);
			for (String s : urlList) {
				if (!TextUtils.isEmpty(s)) {
					url = s;
					break;
				}
			}
		}
		return url;
	}

	/**
	 * Both buttons dismiss the dialog, and only the positive one goes on to delTopic, so
	 * cancelling leaves the post untouched.
	 */
	private void showDelDialog(final Topic model) {
		LAlertDialog.Builder builder = new LAlertDialog.Builder(mActivity);
		builder.setTitle("删除");
		builder.setMessage("确定要删除当前帖子吗？");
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
				delTopic(model);
			}
		});
		LAlertDialog dg = builder.create();
		dg.show();
	}

	/**
	 * Shows a progress dialog and posts the session id and topicId; both listeners dismiss the
	 * dialog. A failed status shows the server's respMsg and keeps the post in the list.
	 */
	private void delTopic(final Topic topic) {
		final ProgressDialog progressDailog = DialogFactory
				.showProgressDailog(mContext, "正在删除..");
		Map<String, String> params = new HashMap<String, String>();
		params.put("sessionId", UserInfo.getInstance().sessionId);
		params.put("topicId", String.valueOf(topic.topicId));
		NormalPostRequest objRequest = new NormalPostRequest(
				"https://api.shop.example/group/deleteTopic.json",
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						progressDailog.dismiss();
						BaseResponseModel model = new BaseResponseModel(
								response);
						LogUtils.Log("model-->status="
								+ model.status.toString());
						if (model.isRequestSuccess()) {
							Toast.makeText(mContext, "已删除", Toast.LENGTH_SHORT)
									.show();
							// Removal is by equality with the captured topic, so the right post
							// goes even if the list shifted during the request. mActivity must be
							// a MyCircleListActivity for the empty-state cast below.
							mDataList.remove(topic);
							MyCircleListAdapter.this.notifyDataSetChanged();
							if (mDataList.size() <= 0) {
								((MyCircleListActivity) mActivity)
										.setEmptyState();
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

	private ViewHolder newViewHolder(View convertView) {
		ViewHolder holder = new ViewHolder();
		holder.mCover = (ImageView) convertView.findViewById(R.id.cover);
		holder.mTitle = (TextView) convertView.findViewById(R.id.title);
		holder.mLikeNum = (TextView) convertView.findViewById(R.id.like_num);
		holder.mDate = (TextView) convertView.findViewById(R.id.date);
		holder.mCommentNum = (TextView) convertView
				.findViewById(R.id.comment_num);
		return holder;
	}

	/**
	 * Holds the five views of one row, found once per inflated view in newViewHolder and kept as
	 * the row's tag.
	 */
	static class ViewHolder {
		public ImageView mCover;
		public TextView mTitle;
		public TextView mLikeNum;
		public TextView mDate;
		public TextView mCommentNum;
	}
}
