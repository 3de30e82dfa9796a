/*
 * Slides a FloatingActionButton off the bottom while a nested vertical scroll moves content down,
 * and slides it back while the scroll reverses. CoordinatorLayout first asks onStartNestedScroll
 * whether to follow a scroll, then passes each scroll step to onNestedScroll, which starts a
 * linear translation animation.
 */
package com.velsavia.freemusidownapp.MusiAppPlayer.custom_view;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

// CoordinatorLayout behavior for FloatingActionButton:
// hides the button while scrolling down and shows it again while scrolling up

public class ScrollAwareMusiFABBehavior extends FloatingActionButton.Behavior {

    // Required constructor
    public ScrollAwareMusiFABBehavior(Context context, AttributeSet attrs){
    }

    /**
     * Only a scroll whose axes value equals exactly the vertical flag is followed; any other
     * scroll never reaches onNestedScroll for this button.
     */
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

        // Scroll down => FloatingActionButton is fully hidden
        // Scroll up => FloatingActionButton is visible
        if (dyConsumed > 0) {
            // Height plus bottom margin moves the button past its whole footprint, e.g. 56px tall
            // with a 16px margin gives a 72px shift.
            int translationY = child.getHeight() + ((CoordinatorLayout.LayoutParams)child.getLayoutParams()).bottomMargin;
            child.animate().translationY(translationY).setInterpolator(new LinearInterpolator()).start();
        } else if (dyConsumed < 0) {
            // A dyConsumed of zero matches neither branch and leaves the button where it is.
            child.animate().translationY(0).setInterpolator(new LinearInterpolator()).start();
        }
    }
}
