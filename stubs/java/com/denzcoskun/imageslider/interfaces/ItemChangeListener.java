// Stand-in for the ImageSlider library's item-change listener (not served).
package com.denzcoskun.imageslider.interfaces;

public interface ItemChangeListener {
    void onItemChanged(int position);
}
