// Stand-in for the ImageSlider library's scale types (not served), under the app's name.
package com.vendor.notify;

public enum ScaleType {
    CENTER_CROP,
    CENTER_INSIDE,
    FIT
}
