/*
 * Shows goods comments as rows over mDataList from BaseListAdapter, with author name, content,
 * relative time, gender icon and an avatar loaded through Volley's ImageLoader. The logged-in user
 * gets a delete button on their own comments; tapping it opens a confirm dialog, then delComment
 * posts the review id with the session id. On success the item is removed locally, a toast is
 * shown and the DeleteCommentLisenter is told; failures only show a toast and leave the list as it
 * was.
 */
package com.dorrotix.mobile.goods.details;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.cy.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.cy.volley.toolbox.NormalPostRequest;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.UserInfo;
import com.dorrotix.mobile.VolleyManager;
import com.dorrotix.mobile.base.BaseListAdapter;
import com.dorrotix.mobile.base.BaseResponseModel;
import com.dorrotix.mobile.goods.details.GoodsCommentsListResponseModel.Comment;
import com.dorrotix.mobile.material.dialog.LAlertDialog;
import com.dorrotix.mobile.material.dialog.LAlertDialog.Builder;
import com.dorrotix.mobile.utils.DateTimeUtils;
import com.dorrotix.mobile.utils.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GoodsCommentsListAdapter extends BaseListAdapter<GoodsCommentsListResponseModel.Comment> {
    /**
     * Optional callback run after a successful server delete; when null nobody is told.
     */
    private DeleteCommentLisenter mDeleteCommentLisenter;

    public GoodsCommentsListAdapter(Context context, Activity activity, List<Comment> list) {
        super(context, activity, list);
    }

    /**
     * Finds the comment by goodsReviewId; the loop does not break, so with duplicate ids the last
     * match is removed. Nothing changes when no item matches, and notifyDataSetChanged runs only
     * after a removal.
     */
    private void deleteCommentData(int commentId) {
        Comment delModel = null;
        for (Comment model : mDataList) {
            if (model.goodsReviewId == commentId) {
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
        ViewHolder holder = null;
        // Rows are recycled: a row is inflated and its views cached in a ViewHolder tag only when
        // there is no convertView to reuse.
        if (convertView == null) {
            convertView = View.inflate(mActivity, R.layout.goods_comments_list_item, null);
            holder = newViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Comment model = mDataList.get(position);
        holder.mName.setText(model.userDetail.nickName);
        holder.mContent.setText(String.valueOf(model.content));
        holder.mDate.setText(DateTimeUtils.getTime2Now(model.createdAt));

        UserInfo ui = UserInfo.getInstance();
        // The button shows only when a user is logged in and their id equals the author's userId
        // as text ignoring case, e.g. ui.id "42" matches userId 42.
        if (ui.isLogin() && ui.id != null && ui.id.equalsIgnoreCase(String.valueOf(model.userDetail.userId))) {
            holder.mDel.setVisibility(View.VISIBLE);
            holder.mDel.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDelConfirmDialog(model.goodsReviewId);
                }
            });
        } else {
            // INVISIBLE keeps the space the button takes, so rows with and without it line up
            // alike.
            holder.mDel.setVisibility(View.INVISIBLE);
        }

        // Any gender other than "m", null included, shows the female icon.
        if ("m".equals(model.userDetail.gender)) {
            holder.mGender.setImageResource(R.drawable.sex_male);
        } else {
            holder.mGender.setImageResource(R.drawable.sex_female);
        }

        // a reused row drops the request of the comment it showed before
        if (holder.mAvatarRequest != null) {
            holder.mAvatarRequest.cancelRequest();
        }
        if (!TextUtils.isEmpty(model.userDetail.userIcon)) {
            final ViewHolder viewHolder = holder;
            // The default avatar stays until the bitmap arrives, so a recycled row does not keep
            // the previous user's picture.
            holder.mAvatar.setImageResource(R.drawable.default_avatar);
            holder.mAvatarRequest = VolleyManager.getInstance()
                    .getImageLoader()
                    .get(model.userDetail.userIcon, new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageContainer response, boolean isImmediate) {
                            // ImageLoader can call back at once with a null bitmap while the
                            // download is pending; only a real bitmap replaces the placeholder.
                            if (response.getBitmap() != null) {
                                viewHolder.mAvatar.setImageBitmap(response.getBitmap());
                            }
                        }

                        // On error the default avatar set above stays.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });
        } else {
            holder.mAvatar.setImageResource(R.drawable.default_avatar);
        }
        return convertView;
    }

    /**
     * Only the positive button goes on to delComment; the negative one just closes the dialog.
     */
    private void showDelConfirmDialog(final int id) {
        Builder builder = new LAlertDialog.Builder(mActivity);
        builder.setTitle("删除评论");
        builder.setMessage("确定要删除该评论？");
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
                delComment(id);
            }
        });

        LAlertDialog dg = builder.create();
        dg.show();
    }

    /**
     * Looks up the row's views once so getView can reuse them through the tag.
     */
    private ViewHolder newViewHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.mAvatar = (ImageView) view.findViewById(R.id.avatar);
        holder.mName = (TextView) view.findViewById(R.id.name);
        holder.mContent = (TextView) view.findViewById(R.id.content);
        holder.mDate = (TextView) view.findViewById(R.id.date);
        holder.mGender = (ImageView) view.findViewById(R.id.gender);
        holder.mDel = view.findViewById(R.id.delete);
        return holder;
    }

    static class ViewHolder {
        public ImageView mAvatar;
        public TextView mName;
        public TextView mContent;
        public TextView mDate;
        public ImageView mGender;
        public View mDel;
        /**
         * Pending avatar load for this row, kept so the next bind can cancel it.
         */
        public ImageContainer mAvatarRequest;
    }

    /**
     * Sends sessionId and goodsReviewId as form fields; the row is removed only after the server
     * reports success, so a failed delete leaves the list unchanged.
     */
    private void delComment(final int commentId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("sessionId", UserInfo.getInstance().sessionId);
        params.put("goodsReviewId", String.valueOf(commentId));

        NormalPostRequest objRequest = new NormalPostRequest("https://api.shop.example/goods/deleteGoodsReview.json",
                new Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        BaseResponseModel<Object> model = new BaseResponseModel<Object>(response);
                        LogUtils.Log("model-->status=" + model.status.toString());
                        if (model.isRequestSuccess()) {
                            deleteCommentData(commentId);
                            Toast.makeText(mActivity, "删除成功", Toast.LENGTH_SHORT).show();
                            if (mDeleteCommentLisenter != null) {
                                mDeleteCommentLisenter.onDeleted();
                            }
                        } else {
                            // The server's respMsg is shown as the failure text.
                            Toast.makeText(mActivity, model.status.respMsg, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtils.Log("error=" + error.getMessage());
                        Toast.makeText(mActivity, "网络异常，请重试", Toast.LENGTH_SHORT).show();
                    }
                }, params);
        objRequest.setForceRefresh(true);
        VolleyManager.getInstance().addJsonObjectRequest(objRequest, VolleyManager.NO_SHOULD_CACHE, false);
    }

    /**
     * Replaces any earlier listener; passing null stops the notifications.
     */
    public void setDeleteCommentLisenter(DeleteCommentLisenter l) {
        mDeleteCommentLisenter = l;
    }

    public interface DeleteCommentLisenter {
        public void onDeleted();
    }
}
