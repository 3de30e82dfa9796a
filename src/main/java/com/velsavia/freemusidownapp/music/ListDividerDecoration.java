/*
 * Draws a divider drawable under each child currently attached to a RecyclerView, painted over the
 * item content and stretched across the list's width inside its left and right padding.
 */
package com.velsavia.freemusidownapp.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velsavia.freemusidownapp.R;

public class ListDividerDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;

    public ListDividerDecoration(Context context) {
        divider = context.getResources().getDrawable(R.drawable.line_drawer_musi);
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            int top = child.getBottom();
            int bottom = top + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            // Example: a child whose bottom is at 200, with bottomMargin 8 and a 2-pixel drawable,
            // gets bounds from 208 to 210, so the line sits below the margin gap.
            divider.setBounds(left, bottom, right, bottom + divider.getIntrinsicHeight());
            divider.draw(canvas);
        }
    }
}
