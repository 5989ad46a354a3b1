/*
 * A guide page view that inflates an image and a button into itself and sizes the image to the
 * screen from the drawable's own dimensions. setContent sets the image and then resizes it, and
 * setEnterButton shows the button only when given a listener.
 */
package com.dorrotix.mobile.welcome;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dorrotix.mobile.R;
import com.dorrotix.mobile.utils.ViewUtils;

public class WhatsnewsItem extends LinearLayout {

	private ImageView mContent;
	private LayoutInflater mInflater;
	private Context mContext;
	// view container
	private View mRootContainer;
	// button
    private Button mButton;		
	public WhatsnewsItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);	
	}

	public WhatsnewsItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public WhatsnewsItem(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		// With this as root, the layout is attached and this view is returned, so mRootContainer
		// and this find the same children.
		mRootContainer = mInflater.inflate(R.layout.whats_news_item, this);

		mContent = (ImageView) mRootContainer
				.findViewById(R.id.content);
		mButton = (Button) findViewById(R.id.button);									
		
	}

	public void setContent(int resId) {
			
		mContent.setImageResource(resId);	
		resizeImageView(mContent, resId);
	}
	
	/**
	 * resize the imageView when its bigger than the screen
	 * @param imageView
	 * @param resId
	 */
	public void resizeImageView(ImageView imageView,int resId){
		// inJustDecodeBounds fills only the width and height into options, without loading the
		// pixels.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(mContext.getResources(),resId,options);
		RelativeLayout.LayoutParams para;
		// The cast needs the image's parent in the layout to be a RelativeLayout.
		para = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
		final int specWidth = ViewUtils.getScreenWidth(mContext);
		final int specHeight = ViewUtils.getScreenHeight(mContext);
		// Height first takes the screen height, and width follows the aspect ratio; if that is
		// wider than the screen, width takes the screen width and height follows instead. Example:
		// a 1000x1000 image on a 1080x1920 screen gives width 1920, which is too wide, so the
		// result is 1080x1080.
		para.height = specHeight;
		para.width = (int)((float)options.outWidth/options.outHeight*specHeight);
		if(para.width > specWidth){
			para.width = specWidth;
			para.height = (int)((float)options.outHeight/options.outWidth*specWidth);
		}
		imageView.setLayoutParams(para);
		
		
	}

	/**
	 * set button onclick listenner
	 * 
	 * @param listener
	 */
	public void setEnterButton(OnClickListener listener) {
		// A null listener changes nothing.
		if (null != listener) {
			mButton.setVisibility(View.VISIBLE);
			mButton.setOnClickListener(listener);
		}
	}

}
