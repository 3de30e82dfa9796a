/*
 * A drag starts in onInterceptTouchEvent on an ACTION_DOWN inside the grab area. That step records
 * the row's position and view and takes the gesture. onTouchEvent then consumes every event until
 * ACTION_UP or ACTION_CANCEL, restores the row, clears the drag state and reports a real drop.
 * With no drop listener set, no drag ever starts and the list acts as a plain ListView.
 */
package com.velsavia.freemusidownapp.TinyMusic.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to a new place by their left edge, the grab area of one
 * row height in width. While a row is dragged it is dimmed; dropping it on another row calls the
 * drop listener with the two adapter positions.
 */
public class DDListViewMusic extends ListView {

    public interface DropListener {
        void onDrop(int from, int to);
    }

    /**
     * Adds nothing to DropListener; an instance goes wherever a DropListener is expected.
     */
    public interface DragSortListener extends DropListener {
    }

    private DropListener dropListener;
    private int dragFrom = INVALID_POSITION;
    private View draggedRow;

    public DDListViewMusic(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && dropListener != null) {
            int position = pointToPosition((int) event.getX(), (int) event.getY());
            if (position != INVALID_POSITION) {
                // pointToPosition returns an adapter position but getChildAt takes an index among
                // visible children, so the first visible position is subtracted; position 12 with
                // first visible 10 is child 2.
                View row = getChildAt(position - getFirstVisiblePosition());
                // The touch x is compared with the row's height, so a 60 px tall row starts a drag
                // for touches with x under 60.
                if (event.getX() < row.getHeight()) {
                    dragFrom = position;
                    draggedRow = row;
                    draggedRow.setAlpha(0.5f);
                    // Returning true steals the gesture, so the rest of it comes to this list's
                    // onTouchEvent and the row's children never see it.
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragFrom == INVALID_POSITION) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            int to = pointToPosition((int) event.getX(), (int) event.getY());
            int from = dragFrom;
            // The row is restored and the drag state cleared on both up and cancel, before the
            // listener is called.
            draggedRow.setAlpha(1f);
            dragFrom = INVALID_POSITION;
            draggedRow = null;
            // A cancel, a drop outside any row or a drop back on the starting row ends the drag
            // without a callback.
            if (event.getAction() == MotionEvent.ACTION_UP && to != INVALID_POSITION && to != from) {
                dropListener.onDrop(from, to);
            }
        }
        // Every event of a drag is consumed, so the list neither scrolls nor clicks while a row is
        // held.
        return true;
    }
}
