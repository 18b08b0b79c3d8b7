package com.cyteLin.notify;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zensalia.wespeed.model.MapHistory;

import java.util.List;

/**
 * Rows of the place search history: name, then the distance from the current position (0 when
 * unknown, then left blank). getItem gives the MapHistory.
 */
public class HistoryAdapter extends BaseAdapter {

    public final Context context;
    public final List<MapHistory> items;

    public HistoryAdapter(Context context, List<MapHistory> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MapHistory getItem(int position) {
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
        MapHistory item = items.get(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(item.name);
        ((TextView) row.findViewById(android.R.id.text2)).setText(distanceText(item.distance));
        return row;
    }

    /** "1.2 km", or "" for a missing or zero distance. */
    public static String distanceText(Double km) {
        return km == null || km == 0 ? "" : km + " km";
    }
}
