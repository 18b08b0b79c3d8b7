/*
 * Tracks the nested-scroll axes accepted for touch and non-touch scrolls in two public fields,
 * which acceptNestedScroll sets and stopNestedScroll clears per type. getNestedScrollAxes reports
 * their union.
 */
package com.cyteLin.notify;

import android.view.View;
import android.view.ViewGroup;

public class NestedScrollHelper {
    // Scroll type 0 is touch, type 1 is non-touch
    public int touchAxes, nonTouchAxes;

    /**
     * @noinspection unused
     */
    public NestedScrollHelper(ViewGroup vg) {
    }

    /**
     * @noinspection unused
     */
    public int getNestedScrollAxes() {
        // Bitwise OR of both fields, so axes 2 and 1 give 3.
        return touchAxes | nonTouchAxes;
    }

    /**
     * @noinspection unused
     */
    public void onNestedScrollAccepted (View child, View target, int axes) {
        // Always recorded as a touch scroll (type 0).
        acceptNestedScroll(child, target, axes, 0);
    }

    /**
     * @noinspection unused
     */
    public void acceptNestedScroll(View child, View target, int axes, int type) {
        // Any type other than 1, not only 0, updates the touch axes.
        if (type == 1)
            nonTouchAxes = axes;
        else
            touchAxes = axes;
    }

    /**
     * @noinspection unused
     */
    public void stopNestedScroll(View target, int type) {
        if (type == 1)
            nonTouchAxes = 0;
        else
            touchAxes = 0;
    }
}
