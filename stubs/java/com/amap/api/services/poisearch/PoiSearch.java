// Stand-in for AMap search (its jar only talks to AMap's own servers): keyword search over the small
// Hong Kong place table in HkPlaceTable, results on the main looper; a test's failNextForTest()
// makes the next search fail as without a network.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.HkPlaceTable;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public final class PoiSearch {

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int resultCode);

        /**
         * Nothing here calls onPoiItemSearched, because this stub lacks searchPOIIdAsyn, the AMap
         * method that answers through it.
         */
        void onPoiItemSearched(PoiItem item, int resultCode);
    }

    public static final class Query {
        private final String keyword;
        private final String type;
        private final String city;
        private int pageSize = 20;
        private int pageNum;

        public Query(String keyword, String type, String city) {
            this.keyword = keyword;
            this.type = type;
            this.city = city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        /** Pages are counted from 0. */
        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    private static boolean failNext;

    private final Query query;
    private OnPoiSearchListener listener;

    /** Called only by tests: the next search answers no result and 1802, AMap's connection failure. */
    public static void failNextForTest() {
        failNext = true;
    }

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    /** Searches now and reports the asked-for page on the main looper, never inside this call. */
    public void searchPOIAsyn() {
        List<HkPlaceTable.Place> found = HkPlaceTable.search(query.keyword, query.type, query.city);
        int size = Math.max(1, query.pageSize);
        int from = Math.max(0, query.pageNum) * size;
        final ArrayList<PoiItem> page = new ArrayList<>();
        for (int i = from; i < found.size() && i < from + size; i++) {
            HkPlaceTable.Place place = found.get(i);
            page.add(new PoiItem(place.name, place.address, new LatLonPoint(place.latitude, place.longitude), -1));
        }
        final OnPoiSearchListener target = listener;
        // The flag is static and is cleared before the post even when no listener is set, so one
        // test failure is used up by the next search of any instance.
        final boolean failed = failNext;
        failNext = false;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(() -> target.onPoiSearched(failed ? null : new PoiResult(page),
                    failed ? 1802 : AMapException.CODE_AMAP_SUCCESS));
        }
    }
}
