/*
 * Turns touches on a RecyclerView's rows into item-click and long-press callbacks.
 * onInterceptTouchEvent feeds each event over a row to a GestureDetector and reports a click when
 * the detector recognises a single tap. The detector's long-press callback reports through the
 * RecyclerView remembered from the last intercepted event. Interception is never claimed, so the
 * list keeps scrolling and its children still get their touches.
 */
package com.belledor.textxposed.core.helper.recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(RecyclerView recyclerView, View view, int position);

        void onLongPress(RecyclerView recyclerView, View view, int position);
    }

    private final OnItemClickListener listener;
    private final GestureDetector gestureDetector;
    /**
     * Set on each intercepted event. The long-press callback reads it, so a long press is only
     * reported after at least one event has passed through onInterceptTouchEvent.
     */
    private RecyclerView recyclerView;

    public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector's onTouchEvent return true for the up event of
                // a tap, which is what triggers the click report.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    listener.onLongPress(recyclerView, child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        recyclerView = view;
        View child = view.findChildViewUnder(e.getX(), e.getY());
        // Events landing between rows never reach the detector, so a gesture that starts off a row
        // yields no click.
        if (child != null && gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(view, child, view.getChildAdapterPosition(child));
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
