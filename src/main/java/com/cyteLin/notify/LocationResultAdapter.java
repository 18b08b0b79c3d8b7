package com.cyteLin.notify;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zensalia.wespeed.model.LocationResult;

import java.util.List;

/**
 * Rows of a place search: name, then the distance from the current position. Shows the list it
 * is given as that list changes. getItem gives the LocationResult.
 */
public class LocationResultAdapter extends BaseAdapter {

    public final Context context;
    public final List<LocationResult> items;

    public LocationResultAdapter(Context context, List<LocationResult> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public LocationResult getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        LocationResult item = items.get(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(item.name);
        ((TextView) row.findViewById(android.R.id.text2)).setText(HistoryAdapter.distanceText(item.distance));
        return row;
    }
}
