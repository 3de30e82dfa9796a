/*
 * Draws a divider drawable under each child the RecyclerView currently has laid out, across the
 * list's width inside its left and right padding. The drawable is loaded once in the constructor,
 * then given new bounds for every child on each draw pass.
 */
package com.velsavia.freemusidownapp.MusiAppPlayer.custom_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velsavia.freemusidownapp.R;

/**
 * ItemDecorator which draws a horizontal line under recyclerview items
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {

    /**
     * One shared drawable instance; setBounds moves it before each draw.
     */
    private Drawable divider;

    public DividerDecoration(Context context) {
        divider = ContextCompat.getDrawable(context, R.drawable.line_divider_musi);
    }

    /**
     * Runs after the items are drawn, so lines are painted over them; only attached children are
     * visited, not every adapter item.
     */
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Adding bottomMargin places the line below the child's margin, e.g. a child ending at
            // 200px with a 4px margin and a 2px-high drawable gets a line from 204 to 206.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

}
