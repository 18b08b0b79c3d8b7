// Stand-in for the ImageSlider library's slide model (not served): one slide.
package com.denzcoskun.imageslider.models;

public final class SlideModel {

    /**
     * The model holds only a URL and a title, whereas the library's model also takes a drawable id
     * and a scale type.
     */
    private final String imageUrl;
    private final String title;

    /** {@code title} may be null. */
    public SlideModel(String imageUrl, String title) {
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
