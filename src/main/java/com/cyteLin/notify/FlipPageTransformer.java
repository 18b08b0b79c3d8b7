/*
 * Rotates each ViewPager page about its vertical center axis in proportion to its offset, and
 * hides it once it has turned past edge-on.
 */
package com.cyteLin.notify;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public final class FlipPageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View view, float position) {
        float rotation = position * 180;
        // Past ±90° the back of the page would face the viewer, so for example position 0.6 gives
        // 108° and alpha 0.
        view.setAlpha(!(rotation > 90.0f) && !(rotation < -90.0f) ? 1F: 0F);
        view.setPivotX(view.getWidth() * 0.5f);
        view.setPivotY(view.getHeight() * 0.5f);
        view.setRotationY(rotation);
    }
}
