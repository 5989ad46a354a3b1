/*
 * Keeps the list behind a grid of chosen pictures, where the last entry is always a fixed "add"
 * item drawn from a drawable and each earlier entry holds an uploaded image URL. New URLs are
 * inserted at the front, so the add item stays last, and binding relies on that last position to
 * style it and hide its delete badge. Taps on a picture or on its delete badge go to one listener,
 * with a flag telling them apart. getImagesForServer joins the URL entries into one string, and
 * pictures load through the shared Volley ImageLoader, with each holder keeping its pending
 * request.
 */
package com.dorrotix.mobile.circle;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.VolleyManager;
import com.dorrotix.mobile.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class ImagesAdapter extends RecyclerView.Adapter<ImagesAdapter.ImageViewHolder> {
    private Context mContext;
    /**
     * Every entry has either imgUrl or imgResId set; only the constructor's trailing entry uses
     * imgResId.
     */
    private List<Model> mData;
    private OnItemClickListener mOnItemClickListener;

    public ImagesAdapter(Context context) {
        mContext = context;
        mData = new ArrayList<>();

        // The last item is always the "add picture" button
        Model model = new Model();
        model.imgResId = R.drawable.add_circle_pic;
        mData.add(model);
    }

    public void addItem(String imageUrl) {
        LogUtils.Log("add image=" + imageUrl);
        Model model = new Model();
        model.imgUrl = imageUrl;
        // Inserting at index 0 keeps the add item at the end and shows the newest picture first.
        mData.add(0, model);

        notifyDataSetChanged();
    }

    /**
     * Callers pass the tapped position; the add item cannot be removed this way because its delete
     * badge is hidden.
     */
    public void removeItem(int position) {
        mData.remove(position);
        notifyDataSetChanged();
    }

    // Joins the uploaded image urls with ';', skipping the trailing "add" item
    public String getImagesForServer() {
        // Example with [A, B, add] (size 3): i=0 appends "A;", i=1 appends "B" with no separator
        // because 1 == size-2, and i=2 is the add item and is skipped, giving "A;B". With only the
        // add item the result is "".
        String ret = "";
        for (int i = 0; i < mData.size(); i++) {
            if (i != (mData.size() - 1)) {
                LogUtils.Log("image=" + mData.get(i).imgUrl);
                ret += mData.get(i).imgUrl;
                if (i != (mData.size() - 2)) {
                    ret += ";";
                }
            }
        }
        LogUtils.Log("images=" + ret);
        return ret;
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ImageViewHolder(
                LayoutInflater.from(mContext).inflate(R.layout.circle_horizontallistview_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(final ImageViewHolder holder, final int position) {
        final Model model = mData.get(position);
        // A rebound holder drops the request of the picture it showed before.
        if (holder.request != null) {
            holder.request.cancelRequest();
        }
        if (!TextUtils.isEmpty(model.imgUrl)) {
            holder.request = VolleyManager.getInstance().getImageLoader().get(model.imgUrl, ImageLoader.getImageListener(holder.image,
                    R.drawable.default_load_image, R.drawable.default_load_err_image));
        } else {
            // Only the add item reaches this branch with a resource id.
            if (model.imgResId > 0) {
                holder.image.setImageResource(model.imgResId);
            }
        }
        // The listener captures this bind's position and model, so every bind replaces it.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(holder.itemView, position, model, false);
                }
            }
        });
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(holder.itemView, position, model, true);
                }
            }
        });
        // Both branches set scale type and visibility because recycled holders keep whatever the
        // last bind left.
        if (position == mData.size() - 1) {
            holder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.delete.setVisibility(View.INVISIBLE);
        } else {
            holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.delete.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    public static class ImageViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private ImageView delete;
        /**
         * Pending image load for this holder, or null before the first URL bind.
         */
        private ImageLoader.ImageContainer request;

        public ImageViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.iv_pic);
            delete = (ImageView) itemView.findViewById(R.id.delete);
        }

    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int position, Model model, boolean delete);
    }

    class Model {
        public String imgUrl;
        public int imgResId;
    }
}
