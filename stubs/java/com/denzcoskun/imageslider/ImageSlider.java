// Stand-in for ImageSlider (not served): a plain view with one ImageView per slide, showing the current
// one; setCurrentItem/next move between slides and report the change.
package com.denzcoskun.imageslider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.denzcoskun.imageslider.constants.ScaleTypes;
import com.denzcoskun.imageslider.interfaces.ItemChangeListener;
import com.denzcoskun.imageslider.models.SlideModel;

import java.util.ArrayList;
import java.util.List;

public class ImageSlider extends FrameLayout {

    /**
     * The slides are stacked ImageViews, and only the current one is visible. Nothing swipes or
     * cycles here, unlike the library's ViewPager slider.
     */
    private final List<ImageView> slideViews = new ArrayList<>();
    private ItemChangeListener itemChangeListener;
    private int currentItem = -1;

    public ImageSlider(Context context) {
        super(context);
    }

    public ImageSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItemChangeListener(ItemChangeListener listener) {
        itemChangeListener = listener;
    }

    /**
     * Replaces the slides and shows the first one (no change is reported). Each picture is loaded
     * with Universal Image Loader when it has been initialised; otherwise the slide stays blank.
     */
    public void setImageList(List<SlideModel> slides, ScaleTypes scaleType) {
        removeAllViews();
        slideViews.clear();
        // Pictures load here through Universal Image Loader and stay blank when it is not
        // initialised, whereas the library itself loads them with Picasso.
        boolean canLoad = ImageLoader.getInstance().isInited();
        for (SlideModel slide : slides) {
            ImageView view = new ImageView(getContext());
            view.setScaleType(toImageViewScaleType(scaleType));
            view.setContentDescription(slide.getTitle());
            view.setVisibility(View.GONE);
            if (canLoad && slide.getImageUrl() != null) {
                ImageLoader.getInstance().displayImage(slide.getImageUrl(), view);
            }
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            slideViews.add(view);
        }
        currentItem = slideViews.isEmpty() ? -1 : 0;
        if (currentItem == 0) {
            slideViews.get(0).setVisibility(View.VISIBLE);
        }
    }

    /** Shows slide {@code position} and reports it when it differs from the current one. */
    public void setCurrentItem(int position) {
        if (position < 0 || position >= slideViews.size()) {
            throw new IndexOutOfBoundsException("slide " + position + " of " + slideViews.size());
        }
        if (position == currentItem) {
            return;
        }
        slideViews.get(currentItem).setVisibility(View.GONE);
        slideViews.get(position).setVisibility(View.VISIBLE);
        currentItem = position;
        if (itemChangeListener != null) {
            itemChangeListener.onItemChanged(position);
        }
    }

    /** Moves to the next slide, from the last back to the first; does nothing with fewer than two. */
    public void next() {
        if (slideViews.size() > 1) {
            setCurrentItem((currentItem + 1) % slideViews.size());
        }
    }

    /** The slide shown, or -1 when there are none. */
    public int getCurrentItem() {
        return currentItem;
    }

    public int getItemCount() {
        return slideViews.size();
    }

    private static ImageView.ScaleType toImageViewScaleType(ScaleTypes scaleType) {
        if (scaleType == ScaleTypes.CENTER_CROP) {
            return ImageView.ScaleType.CENTER_CROP;
        }
        if (scaleType == ScaleTypes.FIT) {
            return ImageView.ScaleType.FIT_XY;
        }
        return ImageView.ScaleType.CENTER_INSIDE;
    }
}
