/*
 * Plain mutable holder of layout and scroll values: every field is public and written directly by
 * callers, and the four getters only read fields back.
 */
package com.cyteLin.notify;

import java.util.ArrayList;
import java.util.List;

public class LayoutState {
    public int bottomOffset;
    public LayoutItem currentItem;
    public boolean isFlagged;
    public int itemCount;
    /**
     * Stays null until some caller assigns an array.
     */
    public int[] offsets = null;
    public int leftOffset;
    public int scrollX = 0;
    public int scrollY = 0;
    public final List<LayoutItem> items = new ArrayList<>();
    /**
     * -1 means no index has been recorded yet.
     */
    public int lastIndex = -1;
    public int pageWidth;
    public int rightOffset;
    public int topOffset;

    public int getPageWidth() {
        return pageWidth;
    }

    public int getScrollY() {
        return scrollY;
    }

    public int getScrollX() {
        return scrollX;
    }

    public int getItemCount() {
        return itemCount;
    }
}
