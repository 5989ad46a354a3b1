/*
 * Lays out brands two to a row: each data entry is an array whose first brand fills the left half
 * and whose optional second brand fills the right. getView reuses a row's holder and cancels the
 * logo loads it started for earlier brands. It then starts new loads through the shared image
 * loader and binds the names and click handlers. Tapping a cover hands that brand's id and name to
 * the fragment's searchByFilter.
 */
package com.dorrotix.mobile.brands.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cy.volley.toolbox.ImageLoader;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.VolleyManager;
import com.dorrotix.mobile.base.BaseListAdapter;
import com.dorrotix.mobile.brands.BrandsTabFragment;
import com.dorrotix.mobile.brands.model.BrandsListResponseModel;
import com.dorrotix.mobile.utils.ViewUtils;

import java.util.List;

/**
 * brands list adapter
 */
public class BrandsListAdapter extends BaseListAdapter<BrandsListResponseModel.Brand[]> {
    /**
     * Height of a cover as a fraction of its width; 1 makes the covers square.
     */
    public final static float PIC_H_W_RATIO = 1f;
    private final AbsListView.LayoutParams mLayoutParams;
    private final LinearLayout.LayoutParams mPicLayoutParams;
    /**
     * Receives the brand id and name when a cover is tapped.
     */
    private BrandsTabFragment mBrandsTabFragment;

    static class ViewHolder{
        public View mLeft;
        public View mRight;
        public ImageView mLeftCover;
        public ImageView mRightCover;
        public TextView mLeftName;
        public TextView mRightName;
        /**
         * Handles of the image loads this row started, kept so that a later bind of the same row
         * can cancel them.
         */
        public ImageLoader.ImageContainer mLeftRequest;
        public ImageLoader.ImageContainer mRightRequest;
    }

    public BrandsListAdapter (BrandsTabFragment f,  Context context, Activity activity,  List<BrandsListResponseModel.Brand[]> data) {
        super(context, activity, data);
        mBrandsTabFragment = f;
        // Each half gets half the screen width, and a row is as tall as a half is wide. On a
        // 1080-pixel-wide screen, width is 540 and height is 540 * 1 = 540, so each row is 1080 by
        // 540.
        int width = ViewUtils.getScreenWidth(context) / 2;
        int height = (int)(width * PIC_H_W_RATIO);
        mLayoutParams = new  AbsListView.LayoutParams(ViewUtils.getScreenWidth(context), height);
        mPicLayoutParams = new LinearLayout.LayoutParams(width, (int)(width * PIC_H_W_RATIO));
    }

    @Override
    public View getView(int position,  View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(mActivity, R.layout.common_brands_list_item, null);
            holder = newViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        // Each entry needs at least one element, since models[0] is read directly; the right half
        // is filled only when the array has exactly two.
        final BrandsListResponseModel.Brand[] models = mDataList.get(position);
        // A recycled row drops the logo requests of the brands it showed before.
        if (holder.mLeftRequest != null) {
            holder.mLeftRequest.cancelRequest();
        }
        if (holder.mRightRequest != null) {
            holder.mRightRequest.cancelRequest();
        }
        // The left half shows the first brand when it exists and has a logo, else stays empty.
        if(models[0] != null && !TextUtils.isEmpty(models[0].brandLogo)){
            holder.mLeftRequest = VolleyManager.getInstance().getImageLoader().get(models[0].brandLogo,
                    ImageLoader.getImageListener(holder.mLeftCover, R.drawable.default_load_image,R.drawable.default_load_err_image));
            holder.mLeftName.setText(models[0].brandName);
        }else{
            // Clearing both views keeps a recycled row from still showing the previous brand's
            // logo and name.
            holder.mLeftCover.setImageDrawable(null);
            holder.mLeftName.setText(null);
        }
        // The right half needs a second brand with a logo. Otherwise its cover empties and its name
        // goes INVISIBLE, so it still takes up space and the left half keeps its width.
        if(models.length == 2 && models[1] != null && !TextUtils.isEmpty(models[1].brandLogo)){
            holder.mRightRequest = VolleyManager.getInstance().getImageLoader().get(models[1].brandLogo,
                    ImageLoader.getImageListener(holder.mRightCover, R.drawable.default_load_image,R.drawable.default_load_err_image));
            holder.mRightName.setText(models[1].brandName);
            holder.mRightName.setVisibility(View.VISIBLE);
        }else{
            holder.mRightName.setVisibility(View.INVISIBLE);
            holder.mRightCover.setImageDrawable(null);
        }

        // Listeners are replaced on every bind so they capture this position's array. A brand with
        // an empty name does nothing when tapped, even if its logo shows.
        holder.mLeftCover.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(models[0] != null && !TextUtils.isEmpty(models[0].brandName)) {
                    mBrandsTabFragment.searchByFilter(models[0].brandId, models[0].brandName);
                }
            }
        });

        holder.mRightCover.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(models.length == 2 && models[1] != null && !TextUtils.isEmpty(models[1].brandName)) {
                    mBrandsTabFragment.searchByFilter(models[1].brandId, models[1].brandName);
                }
            }
        });
        return convertView;
    }

    private ViewHolder newViewHolder(View view){
        ViewHolder holder = new ViewHolder();
        // Every new row gets the shared row size computed in the constructor.
        view.setLayoutParams(mLayoutParams);
        holder.mLeftCover = (ImageView)view.findViewById(R.id.left_cover);
        holder.mRightCover = (ImageView)view.findViewById(R.id.right_cover);
        holder.mLeft = view.findViewById(R.id.left);
        holder.mRight = view.findViewById(R.id.right);
        holder.mLeftName = (TextView)view.findViewById(R.id.left_name);
        holder.mRightName = (TextView)view.findViewById(R.id.right_name);
        return holder;
    }
}
