/*
 * A single-line text that scrolls right to left forever, using a Scroller with a linear
 * interpolator. startScroll must run after layout, because the distance depends on the view's
 * width. computeScroll, which the view calls while it draws, restarts the scroll each time it
 * ends.
 */
package com.selnevo.solappen.activities.classes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

/** The banner: a one-line text that scrolls across the view from right to left, over and over. */
public class ScrollTextView extends TextView {
    private static final int MILLIS_PER_PIXEL = 10;
    private Scroller scroller;

    public ScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine();
        setEllipsize(null);
    }

    public void startScroll() {
        // The text enters at the right edge and leaves past the left edge. With a view 300 px wide
        // and text 500 px wide, it travels 800 px.
        int distance = getWidth() + (int) getPaint().measureText(getText().toString());
        // Both widths are 0, so there is nothing to scroll and no restart loop is started.
        if (distance <= 0) {
            return;
        }
        scroller = new Scroller(getContext(), new LinearInterpolator());
        setScroller(scroller);
        // Runs from scrollX -300 to 500 in the example: 800 px at 10 ms each takes 8000 ms at
        // constant speed.
        scroller.startScroll(-getWidth(), 0, distance, 0, distance * MILLIS_PER_PIXEL);
        invalidate();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // A null scroller means startScroll has never run, so nothing restarts until it is called
        // once.
        if (scroller != null && scroller.isFinished()) {
            startScroll();
        }
    }
}
