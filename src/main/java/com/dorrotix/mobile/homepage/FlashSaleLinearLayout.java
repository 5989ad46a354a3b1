/*
 * A LinearLayout that logs each touch and intercept-touch callback, then returns the superclass
 * result. Event dispatch stays as in a plain LinearLayout, and the log shows the order in which
 * events reach it.
 */
package com.dorrotix.mobile.homepage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.dorrotix.mobile.utils.LogUtils;

public class FlashSaleLinearLayout extends LinearLayout {

    public FlashSaleLinearLayout(Context context, AttributeSet attris) {
        super(context, attris);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        LogUtils.Log("!!!!!!FlashSaleLinearLayout --> onTouchEvent");
        return super.onTouchEvent(ev);
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        LogUtils.Log("!!!!!!!FlashSaleLinearLayout --> onInterceptTouchEvent");
        return super.onInterceptTouchEvent(ev);
    }

}
