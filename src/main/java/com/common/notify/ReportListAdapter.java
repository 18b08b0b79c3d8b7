/*
 * A TwoLineAdapter subclass that supplies the two text lines per report and adds a click listener
 * in getView. The listener is set again on every call because the parent may hand back a reused
 * row.
 */
package com.common.notify;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.cyteLin.notify.TwoLineAdapter;
import com.zensalia.wespeed.model.ReportList;

import java.util.ArrayList;

/**
 * Reports near the route or the destination: street, then time and reporter. Tapping a row
 * broadcasts "PathReport" with the report's "reportlat"/"reportlng", which moves the map to it.
 */
public class ReportListAdapter extends TwoLineAdapter<ReportList> {

    public ReportListAdapter(Context context, ArrayList<ReportList> reports) {
        super(context, reports);
    }

    @Override
    public CharSequence line1(ReportList report) {
        return report.streetname;
    }

    @Override
    public CharSequence line2(ReportList report) {
        // Joins the time and the reporter with two spaces using string concatenation, so a null
        // value appears as the text "null".
        return report.reporttime + "  " + report.reportuser;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        final ReportList report = getItem(position);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent("PathReport");
                // setPackage limits the broadcast to receivers inside this app.
                intent.setPackage(context.getPackageName());
                // The coordinates are unboxed into double extras under the keys the receiver
                // reads.
                intent.putExtra("reportlat", report.reportlat.doubleValue());
                intent.putExtra("reportlng", report.reportlng.doubleValue());
                context.sendBroadcast(intent);
            }
        });
        return row;
    }
}
