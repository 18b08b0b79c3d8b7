package com.common.notify;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zensalia.wespeed.model.ReportList;

import java.util.ArrayList;

/**
 * Reports near the route or the destination: street, then time and reporter. Tapping a row
 * broadcasts "PathReport" with the report's "reportlat"/"reportlng", which moves the map to it.
 */
public class ReportListAdapter extends BaseAdapter {

    public final Context context;
    public final ArrayList<ReportList> reports;

    public ReportListAdapter(Context context, ArrayList<ReportList> reports) {
        this.context = context;
        this.reports = reports;
    }

    @Override
    public int getCount() {
        return reports.size();
    }

    @Override
    public ReportList getItem(int position) {
        return reports.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        final ReportList report = reports.get(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(report.streetname);
        ((TextView) row.findViewById(android.R.id.text2)).setText(report.reporttime + "  " + report.reportuser);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent("PathReport");
                intent.setPackage(context.getPackageName());
                intent.putExtra("reportlat", report.reportlat.doubleValue());
                intent.putExtra("reportlng", report.reportlng.doubleValue());
                context.sendBroadcast(intent);
            }
        });
        return row;
    }
}
