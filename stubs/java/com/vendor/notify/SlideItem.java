// Stand-in for the ImageSlider library's slide model (not served), under the app's name: one slide.
package com.vendor.notify;

public final class SlideItem {

    private final String imageUrl;
    private final String title;

    /** {@code title} may be null. */
    public SlideItem(String imageUrl, String title) {
        this.imageUrl = imageUrl;
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTitle() {
        return title;
    }
}
