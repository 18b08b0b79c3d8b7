/*
 * Shows LocationResult search rows through TwoLineAdapter, keeping the caller's list rather than a
 * copy.
 */
package com.cyteLin.notify;

import android.content.Context;

import com.zensalia.wespeed.model.LocationResult;

import java.util.List;

/**
 * Rows of a place search: name, then the distance from the current position. Shows the list it
 * is given as that list changes. getItem gives the LocationResult.
 */
public class LocationResultAdapter extends TwoLineAdapter<LocationResult> {

    public LocationResultAdapter(Context context, List<LocationResult> items) {
        super(context, items);
    }

    @Override
    public CharSequence line1(LocationResult item) {
        return item.name;
    }

    @Override
    public CharSequence line2(LocationResult item) {
        // Shares HistoryAdapter's formatting so that search results and history show distances the
        // same way, blank for null or zero.
        return HistoryAdapter.distanceText(item.distance);
    }
}
