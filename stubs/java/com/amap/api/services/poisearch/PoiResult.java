// Stand-in for AMap search (its jar only talks to AMap's own servers): one page of keyword-search results.
package com.amap.api.services.poisearch;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;

public final class PoiResult {

    /**
     * Only the page's items are kept, whereas AMap's PoiResult also gives the page count and
     * query.
     */
    private final ArrayList<PoiItem> pois;

    PoiResult(ArrayList<PoiItem> pois) {
        this.pois = pois;
    }

    public ArrayList<PoiItem> getPois() {
        return pois;
    }
}
