/*
 * Holds a state pushed in through setAppUnitState, apart from the adapter's own, and lets touches
 * reach ViewPager's handling only in Apps. In Loading and Error it neither intercepts nor handles
 * touches, so the single card can't be swiped.
 */
package com.velsavia.freemusidownapp.facebookads;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/** Pager of the home screen's ad cards; it can be swiped only while it shows cards. */
public class AppCardPager extends ViewPager {
    private AppUnitState appUnitState = AppUnitState.Loading;

    public AppCardPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAppUnitState(AppUnitState appUnitState) {
        this.appUnitState = appUnitState;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The && short-circuits, so outside Apps the superclass never sees the event at all.
        return appUnitState == AppUnitState.Apps && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return appUnitState == AppUnitState.Apps && super.onTouchEvent(event);
    }
}
