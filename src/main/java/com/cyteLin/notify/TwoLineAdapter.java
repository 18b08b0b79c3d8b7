/*
 * Base list adapter: subclasses supply line1 and line2 for an item, and getView puts them into the
 * platform's two-line row layout, reusing a recycled row when the list offers one.
 */
package com.cyteLin.notify;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * A list shown as two text lines a row; it shows the list it is given as that list changes.
 */
public abstract class TwoLineAdapter<T> extends BaseAdapter {

    public final Context context;
    public final List<T> items;

    public TwoLineAdapter(Context context, List<T> items) {
        this.context = context;
        // The list is kept, not copied, so its owner changes it in place and then calls
        // notifyDataSetChanged for the view to refresh.
        this.items = items;
    }

    public abstract CharSequence line1(T item);

    public abstract CharSequence line2(T item);

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        T item = items.get(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(line1(item));
        ((TextView) row.findViewById(android.R.id.text2)).setText(line2(item));
        return row;
    }
}
