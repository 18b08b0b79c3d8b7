/*
 * Holds one traffic report as public fields, together with the map marker options prepared for it.
 * The constructor copies its thirteen arguments unchanged.
 */
package com.zensalia.wespeed.model;

import com.google.android.gms.maps.model.MarkerOptions;

public class ReportList {
    public String reporttype;
    public String streetname;
    public String reportlocation;
    public String reporttime;
    public Double reportlat;
    public Double reportlng;
    public String reportmp3url;
    public String reportuser;
    public String reportlike;
    public String reportdis;
    public String reportid;
    public String reporttype_text;
    public MarkerOptions reportmarkero;
    
    /**
     * The argument order differs from the field order: streetname and reporttype_text come last,
     * after the marker, so positional calls must follow this signature.
     */
    public ReportList(String reporttype, String reportlocation, String reporttime, Double reportlat, Double reportlng, String reportmp3url, String reportuser, String reportlike, String reportdis, String reportid, MarkerOptions reportmarkero, String streetname, String reporttype_text) {
        this.reporttype = reporttype;
        this.reportlocation = reportlocation;
        this.reporttime = reporttime;
        this.reportlat = reportlat;
        this.reportlng = reportlng;
        this.reportmp3url = reportmp3url;
        this.reportuser = reportuser;
        this.reportlike = reportlike;
        this.reportdis = reportdis;
        this.reportid = reportid;
        this.reportmarkero = reportmarkero;
        this.streetname = streetname;
        this.reporttype_text = reporttype_text;
    }



    
}
