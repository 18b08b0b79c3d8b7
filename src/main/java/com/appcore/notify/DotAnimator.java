/*
 * Fades the view's alpha from 1 to 0.2 and back, splitting duration into count equal legs. For
 * example, duration 1000 and count 4 give four 250 ms legs (three repeats) that end at full alpha;
 * an odd count ends faded.
 */
package com.appcore.notify;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.widget.ImageView;

/**
 * Blinks an image a number of times over a duration.
 */
public class DotAnimator {

    public final ImageView view;
    public int count = 1;
    public int duration;

    public DotAnimator(ImageView view) {
        this.view = view;
    }

    public void setCount(int count) {
        this.count = Math.max(1, count);
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void start() {
        ObjectAnimator blink = ObjectAnimator.ofFloat(view, "alpha", 1f, 0.2f);
        blink.setDuration(Math.max(1, duration / count));
        blink.setRepeatCount(count - 1);
        blink.setRepeatMode(ValueAnimator.REVERSE);
        blink.start();
    }
}
