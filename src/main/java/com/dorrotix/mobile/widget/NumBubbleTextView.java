/*
 * Draws a round badge holding a number, such as an unread count. setNum formats the text, showing
 * "99+" for values above 99, and shows or hides the view. onDraw calls preparePainter on every
 * frame to recompute the circle geometry, colors and text size from the current size and fields.
 * So the color, size and shadow setters, which do not call invalidate, only show at the next
 * redraw. A software layer is used because shadow layers on circle drawing are not rendered by
 * hardware acceleration on many Android versions.
 */
package com.dorrotix.mobile.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.dorrotix.mobile.utils.ViewUtils;

public class NumBubbleTextView extends View {

    private Paint backgroundPaint;
    private Paint borderPaint;
    private Paint fontPaint;
    private String text = "";
    private int borderSize;
    private final int borderColor = Color.WHITE;
    /**
     * A translucent reddish fill given as ARGB, with the alpha in the first byte.
     */
    private int backgroundColor = Color.parseColor("#eeee5f5f");
    private final int fontColor = Color.WHITE;
    private int fontSize;
    private float radius;
    private float cx;
    private float cy;
    private final Context context;
    private int shadowRadius;
    private final int maxNum = 99;
    private boolean isMaxNumState = false;

    public NumBubbleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initPainter(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void initPainter(Context context) {
		setLayerType(View.LAYER_TYPE_SOFTWARE, null); // Disable hardware accelerator
        backgroundPaint = new Paint();
        borderPaint = new Paint();
        fontPaint = new Paint();
        fontPaint.setTextAlign(Paint.Align.CENTER);
    	fontSize = ViewUtils.dipToPixel(11);
        // With the border and shadow at 0 px, the fill circle has the same radius as the border
        // circle and is drawn over it, so no border shows until setBorderSize is called.
        borderSize = ViewUtils.dipToPixel(0);
        shadowRadius = ViewUtils.dipToPixel(0);
    }

    private void preparePainter() {
        int h = getHeight();
        int w = getWidth();
        // Integer division happens before the result is stored as a float, so a width of 41 gives
        // a center of 20.
        cx = w / 2;
        cy = h / 2;
        // The circle uses the smaller half-dimension so it fits, then is moved up and left by half
        // the shadow radius. This leaves room for a shadow offset down and right by shadowRadius,
        // blurred by half that.
        radius = cx > cy ? cy : cx;
        radius = radius - shadowRadius / 2;
        cx = cx - shadowRadius / 2;
        cy = cy - shadowRadius / 2;
        borderPaint.setShadowLayer(shadowRadius / 2, shadowRadius, shadowRadius, shadowColor);
        backgroundPaint.setColor(backgroundColor);
        borderPaint.setColor(borderColor);
        fontPaint.setColor(fontColor);
        // The text size comes from the radius and is capped by fontSize. For example, a radius of
        // 20 and a border of 0 give 24, which an 11 dp fontSize then caps. In the "99+" state the
        // size drops by a quarter using integer math, so 20 becomes 15.
        int textSize = (int) (radius * 1.2f - borderSize);
        textSize = fontSize > textSize ? textSize : fontSize;
        if (fontSize < textSize) {
        	textSize = fontSize;
        } else if (isMaxNumState) {
        	textSize = textSize - textSize / 4;
        }
        fontPaint.setTextSize(textSize);
    }

    /**
     * The color is kept for the circle fill and not applied to the view background. It is not
     * redrawn until the next invalidate.
     */
    @Override
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Values above 99 show "99+". The view is visible only for a positive number; INVISIBLE keeps
     * its layout space, so 0 is stored as "0" but not seen.
     */
    public void setNum(int num) {
    	if (num > maxNum) {
    		text =  String.valueOf(maxNum) + "+";
    		isMaxNumState = true;
    	} else {
    		text = String.valueOf(num);
    		isMaxNumState = false;
    	}
        invalidate();
        if (num > 0) {
        	setVisibility(View.VISIBLE);
        } else {
        	setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The value is in dp and converted to pixels; it acts as the upper bound for the text size in
     * preparePainter.
     */
    public void setTextSize(int fontSize) {
        this.fontSize = ViewUtils.dipToPixel(fontSize);
    }

    public void setBorderSize(int borderSize) {
        this.borderSize = ViewUtils.dipToPixel(borderSize);
    }
    
    private int shadowColor = Color.LTGRAY;
    
    public void setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
    }

    /**
     * Adds the anti-alias and bitmap-filter flags to every paint drawn on the canvas.
     */
    private final PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
	
    private final Rect targetRect = new Rect();
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        preparePainter();
        canvas.setDrawFilter(pfd);
        canvas.drawCircle(cx, cy, radius, borderPaint);
        canvas.drawCircle(cx, cy, radius - borderSize, backgroundPaint);

        //draw the text
		targetRect.set(borderSize - shadowRadius / 2, borderSize - shadowRadius / 2, 
        		getWidth() - borderSize - shadowRadius / 2, getHeight() - borderSize - shadowRadius / 2);
        Paint.FontMetricsInt fontMetrics = fontPaint.getFontMetricsInt();
        // Centers the text vertically: fontMetrics.top is negative. For example, with a box from 0
        // to 40, top -12 and bottom 3, the baseline is (40-3-12)/2+12 = 24, so the glyphs span 12
        // to 27.
        int baseline = targetRect.top + (targetRect.bottom - targetRect.top - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;
        canvas.drawText(text, targetRect.centerX(), baseline, fontPaint);
    }
}
