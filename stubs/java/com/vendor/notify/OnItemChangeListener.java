// Stand-in for the ImageSlider library's item-change listener (not served), under the app's name.
package com.vendor.notify;

public interface OnItemChangeListener {
    void onItemChanged(int position);
}
