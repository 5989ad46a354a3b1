/*
 * A horizontal scroll view that holds the flash-sale strip on the home tab. It logs each touch,
 * intercept and scroll-change callback. Every override passes the call to HorizontalScrollView and
 * keeps its result, so scrolling works exactly as in the plain widget.
 */
package com.dorrotix.mobile.homepage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.dorrotix.mobile.utils.LogUtils;

public class FlashSaleHorizontalScrollView extends HorizontalScrollView {

    /**
     * The two-argument constructor is the one used when the view is inflated from a layout file.
     */
    public FlashSaleHorizontalScrollView(Context context, AttributeSet attris) {
        super(context, attris);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        LogUtils.Log("!!!!!!!FlashSaleHorizontalScrollView --> onTouchEvent");
        return super.onTouchEvent(ev);
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        LogUtils.Log("!!!!!!!!FlashSaleHorizontalScrollView --> onInterceptTouchEvent");
        return super.onInterceptTouchEvent(ev);
    }
    
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        LogUtils.Log("!!!!!!!!FlashSaleHorizontalScrollView --> onScrollChanged");
        super.onScrollChanged(l, t, oldl, oldt);
    }

}
