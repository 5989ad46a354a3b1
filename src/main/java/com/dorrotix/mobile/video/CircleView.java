/*
 * Draws a round progress indicator: a translucent outer ring, a progress track, a filled inner
 * disc with a centered icon, an optional percentage label, and a clockwise arc from the top for
 * the progress. setProgress clamps the value and schedules a redraw. On each pass, onDraw
 * recomputes every radius from the measured width and uses one shared Paint for all steps.
 */
package com.dorrotix.mobile.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dorrotix.mobile.R;
import com.dorrotix.mobile.utils.ViewUtils;

public class CircleView extends View{
	/** 
	 * Radius of the outer ring
	 */
	float r1 = 0;
	/** 
	 * Radius of the progress ring
	 */
	float r2 = 0;
	/** 
	 * Radius of the inner filled circle
	 */
	float r3 = 0;
	/** 
	 * Stroke width of the outer ring
	 */
	float w1 = ViewUtils.dipToPixel(5);
	/** 
	 * Stroke width of the progress ring
	 */
	float w2 = ViewUtils.dipToPixel(5);
	/** 
	 * Color of the inner circle
	 */
	int inCircleColor = 0xee454547;
	/** 
	 * Color of the outer ring
	 */
	int outCircleColor = 0x44464648;
	/**
	 * Shared by every step of onDraw, which leaves it in STROKE style at the end because the first
	 * rings of the next pass rely on that.
	 */
	Paint paint;
	/**
	 * Built on the first draw from that pass's center and r2, then reused on later passes.
	 */
	RectF oval;
	float  progress = 0;
	Bitmap bitmapOn;
	Bitmap bitmapOff;
	boolean showTextProgress = false;
	int textSize = ViewUtils.dipToPixel(13);
	int padding = ViewUtils.dipToPixel(2);
	int progressBackgroundColor;
	int progressColor;
	public CircleView(Context context) {
		super(context);
		init(context);
	}
	
	public CircleView(Context context,AttributeSet attrs) {
		super(context,attrs);
		init(context);
	}
	
	public CircleView(Context context,AttributeSet attrs,int defStyle) {
		super(context,attrs,defStyle);
		init(context);
	}
	
	void init(Context context){
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Style.STROKE);
		progressBackgroundColor = context.getResources().getColor(R.color.progress_bar_background);
		progressColor = context.getResources().getColor(R.color.progress_bar_progress);
	}
	
	public void setIconOn(int resId){
		bitmapOn = BitmapFactory.decodeResource(getResources(), resId);
	}
	
	public void setIconOff(int resId){
		bitmapOff = BitmapFactory.decodeResource(getResources(), resId);
	}
	
	public void setShowTextProgress(boolean isShow){
		showTextProgress = isShow;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float xCenter = getMeasuredWidth()/2;
		float yCenter = getMeasuredHeight()/2;
		// With a width of 100 px and both strokes 5 px, r1 = 47.5, r2 = 45 and r3 = 42.5, so the
		// outer stroke ends at the view's edge.
		r1 = xCenter-w1/2;
		r2 = xCenter-w1/2-w2/2;
		r3 = xCenter-w1/2-w2;
		
		//outer ring
		paint.setStrokeWidth(w1);
		paint.setColor(outCircleColor);
		canvas.drawCircle(xCenter, yCenter, r1, paint);
		
		//progress background
		paint.setColor(progressBackgroundColor);
		paint.setStrokeWidth(w2);
		canvas.drawCircle(xCenter, yCenter, r2, paint);
		
		//innermost filled circle
		paint.setColor(inCircleColor);
		paint.setStyle(Style.FILL);
		paint.setAntiAlias(true);
		canvas.drawCircle(xCenter, yCenter, r3, paint);
		
		Bitmap bitmap = null;
		// The off icon is drawn only at zero progress and only if one was set; otherwise the on
		// icon is drawn.
		if (progress <= 0 && bitmapOff != null) {
			bitmap = bitmapOff;
		}else {
			bitmap = bitmapOn;
		}
		// With the label shown, the icon moves up by half the text size plus padding so the icon
		// and text stay centered together.
		if (showTextProgress) {
			canvas.drawBitmap(bitmap, xCenter-bitmap.getWidth()/2 ,
					yCenter - bitmap.getHeight()/2 - textSize/2 - padding,
					paint);
		}else {
			canvas.drawBitmap(bitmap, xCenter-bitmap.getWidth()/2 ,
					yCenter - bitmap.getHeight()/2 ,
					paint);
		}
		
		if (showTextProgress) {
			// The value is truncated, so 37.8 shows as 37%.
			String text = String.valueOf((int)progress) + "%";
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(0);
			paint.setTextSize(textSize);
			float textWidth = paint.measureText(text);
			canvas.drawText(text, xCenter - textWidth/2, 
					yCenter + textSize/2 + padding + bitmap.getHeight()/2, paint);
		}
		
		// Restoring STROKE here matters because the next pass draws its rings without setting the
		// style.
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(w2);
		paint.setColor(progressColor);
		if (oval == null) {
			oval = new RectF(xCenter-r2,yCenter-r2,xCenter+r2,yCenter+r2);
		}
		// Angle 270 is the top and the sweep runs clockwise, so progress 25 draws a quarter arc
		// ending at three o'clock.
		canvas.drawArc(oval, 270, 360 * progress/100, false, paint);
		super.onDraw(canvas);
	}
	
	/**
	 * Clamps to 0..100, and postInvalidate allows calls from threads other than the UI thread.
	 */
	public void setProgress(float p){
		progress = p;
		if(progress >= 100){
			progress = 100;
		}
		
		if (progress <= 0) {
			progress = 0;
		}
		postInvalidate();
	}
	
}
