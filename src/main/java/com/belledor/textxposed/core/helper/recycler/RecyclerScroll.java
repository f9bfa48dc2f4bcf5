/*
 * Calls hide() once downward scrolling accumulates past 25 pixels while shown, and calls show()
 * once upward scrolling passes 25 while hidden.
 */
package com.belledor.textxposed.core.helper.recycler;

import android.support.v7.widget.RecyclerView;

public abstract class RecyclerScroll extends RecyclerView.OnScrollListener {
    private static final float HIDE_THRESHOLD = 25;
    private static final float SHOW_THRESHOLD = 25;
    private int distance = 0;
    private boolean isVisible = true;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (isVisible && distance > HIDE_THRESHOLD) {
            hide();
            distance = 0;
            isVisible = false;
        } else if (!isVisible && distance < -SHOW_THRESHOLD) {
            show();
            distance = 0;
            isVisible = true;
        }

        // Only movement that would change the state is counted. For example, while shown, dy
        // values of 10, 10 and 10 reach 30, and the next callback hides.
        if ((isVisible && dy > 0) || (!isVisible && dy < 0)) {
            distance += dy;
        }
    }


    public abstract void hide();

    public abstract void show();
}
