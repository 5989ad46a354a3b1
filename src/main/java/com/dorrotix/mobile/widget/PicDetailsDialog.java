/*
 * Shows a full-screen dialog with a picture stretched to the screen width at its own aspect ratio.
 * The picture is either a Bitmap given directly or a URL loaded through the app's Volley image
 * loader. A tap on the content view dismisses the dialog, and the back key or a touch outside
 * cancels it. As with other AlertDialogs here, show runs before setContentView so the custom
 * layout is not replaced. The pic view's params are cast to LinearLayout params, so its parent in
 * the layout must be a LinearLayout.
 */
package com.dorrotix.mobile.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.cy.volley.toolbox.ImageLoader;
import com.dorrotix.mobile.R;
import com.dorrotix.mobile.VolleyManager;
import com.dorrotix.mobile.utils.ViewUtils;

public class PicDetailsDialog {
	public AlertDialog ad;

	public PicDetailsDialog(Context context, Bitmap pic) {
		 ad = new AlertDialog.Builder(context, R.style.Dialog_Fullscreen).create();
		 ad.show();
		 Window window = ad.getWindow();
		 window.setContentView(R.layout.pic_details_dialog);
		 window.setWindowAnimations(R.style.dialogWindowAnim); // 设置窗口弹出动画
		 ad.setCancelable(true);
		 ad.setCanceledOnTouchOutside(true);
		 ImageView picImg = (ImageView) window.findViewById(R.id.pic);
		 picImg.setImageBitmap(pic);
		 LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) picImg.getLayoutParams();
		 lp.width = ViewUtils.getScreenWidth(context);
		 // Float division keeps the ratio from truncating to 0. An 800x600 bitmap on a 1080-wide
		 // screen gets a height of 600/800*1080 = 810.
		 lp.height = (int) (((float)pic.getHeight()) / pic.getWidth() * lp.width);
		 picImg.setLayoutParams(lp);
		 Animation anim = AnimationUtils.loadAnimation(context, R.anim.dialog_pic_enter_anim);
		 picImg.setAnimation(anim);
		 View contentView = window.findViewById(R.id.content);
		 contentView.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View arg0) {
				 ad.dismiss();
			 }
		  });
	}
	
	public PicDetailsDialog(final Context context, String pic) {
		 ad = new AlertDialog.Builder(context, R.style.Dialog_Fullscreen).create();
		 ad.show();
		 Window window = ad.getWindow();
		 window.setContentView(R.layout.pic_details_dialog);
		 window.setWindowAnimations(R.style.dialogWindowAnim); // 设置窗口弹出动画
		 ad.setCancelable(true);
		 ad.setCanceledOnTouchOutside(true);
		 final ImageView picImg = (ImageView) window.findViewById(R.id.pic);
		 Animation anim = AnimationUtils.loadAnimation(context, R.anim.dialog_pic_enter_anim);
		 picImg.setAnimation(anim);
		 View contentView = window.findViewById(R.id.content);
		 contentView.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View arg0) {
				 ad.dismiss();
			 }
		  });
		 // A response without a bitmap is skipped, so the image view stays empty until a callback
		 // arrives with one. A failed load leaves it empty as well.
		 ImageLoader.ImageListener imageListener = new ImageLoader.ImageListener() {
				@Override
				public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
					if (response.getBitmap() != null) {
						Bitmap bmp = response.getBitmap();
						//compute bmp size
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) picImg.getLayoutParams();
						lp.width = ViewUtils.getScreenWidth(context);
						lp.height = (int) (((float)bmp.getHeight()) / bmp.getWidth() * lp.width);
						picImg.setLayoutParams(lp);
						picImg.setImageBitmap(bmp);
					}
				}
				@Override
				public void onErrorResponse(VolleyError error) {
				}
			};
			VolleyManager.getInstance().getImageLoader().get(pic, imageListener);
	}
}
