/*
 * Fills a list of topics, each row showing a cover image, the author's nickname and avatar, the
 * text, comment and like counts, and time relative to now. Tapping a row opens the topic's
 * details, while the like and comment icons post to the server after a login check. On a success
 * reply the matching counter on the same Topic object in mDataList is raised by one and the list
 * redrawn, so counts are kept locally rather than reloaded. Every cover shares a single size
 * computed once in the constructor.
 */
package com.dorrotix.mobile.circle.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.dorrotix.mobile.circle.CircleDetailsActivity;
import com.dorrotix.mobile.circle.model.Topic;
import com.dorrotix.mobile.me.LoginActivity;
import com.dorrotix.mobile.utils.DateTimeUtils;
import com.dorrotix.mobile.utils.LogUtils;
import com.dorrotix.mobile.utils.ViewUtils;
import com.dorrotix.mobile.widget.CommentDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Circles list adapter.
 */
public class CircleListAdapter extends BaseListAdapter<Topic> {

	/**
	 * Shared by every cover ImageView: width is the screen width minus 40dp, height is width times
	 * PIC_H_W_RATIO, with 10dp margins left, right and top. For example, if 40dp is 120px on a
	 * 1080px screen, each cover is 960×960.
	 */
	private final RelativeLayout.LayoutParams mPicParams;

	/** default aspect ratio between height and width of pictures */
	public static final float PIC_H_W_RATIO = 1.0f;

	public CircleListAdapter(Context context, Activity activity,
			List<Topic> list) {
		super(context, activity, list);
		int picWidth = ViewUtils.getScreenWidth(context)
				- ViewUtils.dipToPixel(40);
		mPicParams = new RelativeLayout.LayoutParams(picWidth, (int) (picWidth * PIC_H_W_RATIO));
		int margin = ViewUtils.dipToPixel(10);
		mPicParams.rightMargin = margin;
		mPicParams.leftMargin = margin;
		mPicParams.topMargin = margin;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(mActivity,
					R.layout.common_circles_list_item, null);
			holder = newViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Topic model = mDataList.get(position);
		// Only the first non-empty entry of the topic's image list is shown as the cover.
		String url = getFirstValidImageUrl(model.imageUrl);
		// A reused row drops the requests of the topic it showed before, so their late answers
		// don't land on this topic.
		if (holder.mCoverRequest != null) {
			holder.mCoverRequest.cancelRequest();
		}
		if (holder.mAvatarRequest != null) {
			holder.mAvatarRequest.cancelRequest();
		}
		if(!TextUtils.isEmpty(url)) {
			// The stock listener shows the loading placeholder until the image arrives and the
			// error placeholder if it fails.
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(holder.mCover,
					R.drawable.default_load_image, R.drawable.default_load_err_image);
			holder.mCoverRequest = VolleyManager.getInstance().getImageLoader().get(url, listener);
		} else { // no image, show the placeholder
			holder.mCover.setImageResource(R.drawable.default_load_image);
		}
		// Listeners are set again on every bind so that they capture this position's topic, not
		// the one the recycled row showed before.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CircleDetailsActivity.startSelf(mActivity, model);
			}
		});
		holder.mName.setText(model.userDetail.nickName);
		holder.mContent.setText(model.content);
		holder.mCommentNum.setText(String.valueOf(model.reviewNum));
		holder.mLikeNum.setText(String.valueOf(model.loveNum));

		holder.mLikeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				like(model);
			}
		});

		holder.mCommentIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Login first, as in the details, so a logged-out user's text is not lost.
				if (!LoginActivity.goToLoginIfNeeded(mContext)) {
				new CommentDialog(mContext, new CommentDialog.OnCommentListener() {
					@Override
					public void onComment(String comment) {
						// An empty text sends nothing.
						if(!TextUtils.isEmpty(comment)) {
							comment(model, comment);
						}
					}
				});
				}
			}
		});
		holder.mDate.setText(DateTimeUtils.getTime2Now(model.createdAt));

		// The final copy lets the anonymous listener reach this holder.
		if (!TextUtils.isEmpty(model.userDetail.userIcon)) {
			final ViewHolder avatarHolder = holder;
			// The default shows until this user's icon arrives, and stays if it fails.
			holder.mAvatar.setImageResource(R.drawable.default_avatar);
			holder.mAvatarRequest = VolleyManager.getInstance().getImageLoader()
					.get(model.userDetail.userIcon, new ImageLoader.ImageListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
						}

						@Override
						public void onResponse(ImageLoader.ImageContainer response,
								boolean isImmediate) {
							// The loader can call back before the image is loaded with no bitmap;
							// the default avatar then stays.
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
	 * Returns the input as is when it is null or empty. If the string contains a comma anywhere it
	 * is split on commas, otherwise on semicolons, and the first non-empty piece wins:
	 * "a.jpg;b.jpg" gives "a.jpg", ",b.jpg" gives "b.jpg", and "a;b,c" gives "a;b". A string of
	 * separators only, such as ";;", splits into no pieces and gives null.
	 */
	private String getFirstValidImageUrl(String urls) {
		if (!TextUtils.isEmpty(urls)) {
			String separator = ";";
			if (urls.contains(",")) {
				separator = ",";
			}
			String[] splitStrings = urls.split(separator);
			for (String s : splitStrings) {
				if (!TextUtils.isEmpty(s)) {
					return s;
				}
			}
			return null;
		}
		return urls;
	}

	/**
	 * Besides the views, the two ImageContainer fields hold this row's pending cover and avatar
	 * requests so getView can cancel them on reuse.
	 */
	static class ViewHolder {
		public TextView mName;
		public TextView mDate;
		public TextView mContent;
		public ImageView mAvatar;
		public ImageView mCover;
		public TextView mCommentNum;
		public TextView mLikeNum;
		public View mCommentIcon;
		public View mLikeIcon;
		public View mShareIcon;
		public ImageLoader.ImageContainer mCoverRequest;
		public ImageLoader.ImageContainer mAvatarRequest;

	}

	private ViewHolder newViewHolder(View convertView) {
		ViewHolder holder = new ViewHolder();
		holder.mCover = (ImageView) convertView.findViewById(R.id.cover);
		// Applied once per inflated row; all rows use the same params object, so changing it
		// affects every cover.
		holder.mCover.setLayoutParams(mPicParams);
		holder.mName = (TextView) convertView.findViewById(R.id.name);
		holder.mDate = (TextView) convertView.findViewById(R.id.date);
		holder.mContent = (TextView) convertView.findViewById(R.id.comment);
		holder.mCommentNum = (TextView) convertView
				.findViewById(R.id.comment_num);
		holder.mLikeNum = (TextView) convertView.findViewById(R.id.like_num);
		holder.mCommentIcon = convertView.findViewById(R.id.comment_icon);
		holder.mLikeIcon = convertView.findViewById(R.id.like_icon);
		holder.mShareIcon = convertView.findViewById(R.id.share_icon);
		holder.mAvatar = (ImageView) convertView.findViewById(R.id.avatar);
		return holder;
	}

	/**
	 * Runs only when goToLoginIfNeeded returns false, even though the comment icon has already
	 * checked this before opening the dialog. It posts the session id, topic id and text.
	 */
	private void comment(final Topic topic, String comment) {
		if (!LoginActivity.goToLoginIfNeeded(mContext)) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("sessionId", UserInfo.getInstance().sessionId);
			params.put("topicId", String.valueOf(topic.topicId));
			params.put("content", comment);

			NormalPostRequest objRequest = new NormalPostRequest(
					"https://api.mall.example/group/reviewTopic.json",
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject obj) {
							BaseResponseModel<Object> model = new BaseResponseModel<Object>(
									obj);
							LogUtils.Log("model-->status=" + model.status.toString());
							if (model.isRequestSuccess()) {
								Toast.makeText(mContext, "已评论", Toast.LENGTH_SHORT).show();
								// The topic is the object held in mDataList, so raising reviewNum
								// and redrawing shows the new count without reloading; the count
								// is not taken from the reply.
								topic.reviewNum++;
								notifyDataSetChanged();
							} else {
								Toast.makeText(mContext, model.status.respMsg,
										Toast.LENGTH_SHORT).show();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							LogUtils.Log("error=" + error.getMessage());
							Toast.makeText(mContext, "网络异常，请重试",
									Toast.LENGTH_SHORT).show();
						}
					}, params);
			objRequest.setForceRefresh(true);
			VolleyManager.getInstance().addJsonObjectRequest(objRequest,
					VolleyManager.NO_SHOULD_CACHE, false);
		}
	}

	/**
	 * Same pattern as comment: each successful reply adds one to loveNum, so repeated taps send
	 * repeated requests and each success counts again.
	 */
	private void like(final Topic topic) {
		if (!LoginActivity.goToLoginIfNeeded(mContext)) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("sessionId", UserInfo.getInstance().sessionId);
			params.put("topicId", String.valueOf(topic.topicId));

			NormalPostRequest objRequest = new NormalPostRequest(
					"https://api.mall.example/group/loveTopic.json", new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject obj) {
							BaseResponseModel<Object> model = new BaseResponseModel<Object>(
									obj);
							LogUtils.Log("model-->status=" + model.status.toString());
							if (model.isRequestSuccess()) {
								Toast.makeText(mContext, "点赞成功", Toast.LENGTH_SHORT).show();
								topic.loveNum++;
								notifyDataSetChanged();
							} else {
								Toast.makeText(mContext, model.status.respMsg,
										Toast.LENGTH_SHORT).show();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							LogUtils.Log("error=" + error.getMessage());
							// Network errors only show a message; loveNum is left as it was.
							Toast.makeText(mContext, "网络异常，稍后再试",
									Toast.LENGTH_SHORT).show();
						}
					}, params);
			objRequest.setForceRefresh(true);
			VolleyManager.getInstance().addJsonObjectRequest(objRequest,
					VolleyManager.NO_SHOULD_CACHE, false);
		}
	}
}
