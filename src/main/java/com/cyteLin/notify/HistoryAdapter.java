/*
 * Shows MapHistory rows through TwoLineAdapter's row rendering, and holds the distance formatting
 * that LocationResultAdapter reuses.
 */
package com.cyteLin.notify;

import android.content.Context;

import com.zensalia.wespeed.model.MapHistory;

import java.util.List;

/**
 * Rows of the place search history: name, then the distance from the current position (0 when
 * unknown, then left blank). getItem gives the MapHistory.
 */
public class HistoryAdapter extends TwoLineAdapter<MapHistory> {

    public HistoryAdapter(Context context, List<MapHistory> items) {
        super(context, items);
    }

    @Override
    public CharSequence line1(MapHistory item) {
        return item.name;
    }

    @Override
    public CharSequence line2(MapHistory item) {
        return distanceText(item.distance);
    }

    /** "1.2 km", or "" for a missing or zero distance. */
    public static String distanceText(Double km) {
        // null is checked first, so the unboxing in km == 0 never meets null. Other values print
        // as Double.toString does, so 1.25 shows as "1.25 km" with no rounding.
        return km == null || km == 0 ? "" : km + " km";
    }
}
