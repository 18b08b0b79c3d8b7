/*
 * Shared, app-wide store of traffic reports in parallel collections, reached through getReport.
 * Each report attribute lives in its own map keyed by the caller's index n, while report ids are
 * appended to a list by setRid, and getSize counts only that list. Ids stay aligned with the maps
 * only when callers add reports in index order 0, 1, 2 and so on. clearReport empties every
 * collection before a new set is loaded. CheckReportText turns a type code into its display label.
 */
package com.zensalia.wespeed.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

//Singleton Pattern
public class ReportPoint {
    //reportlocation
    private double rlat;
    private double rlong;
    private String rtime;
    private String rtype;
    private String rusername;
    private String raddress;
    private String rhashit;
    private String rlike;
    private String rdislike;
    private int rid;
    private String rstreetname;
    private String rlogo;
    private String rtype_text;

    /**
     * Setting a map value for an index that is already used replaces the old value, whereas setRid
     * always appends, even when the id is a repeat.
     */
    public ArrayList<Integer> reportapi_id = new ArrayList<Integer>();
    public HashMap<Integer,Double> reportlong = new HashMap();
    public HashMap<Integer,Double> reportlat = new HashMap();
    public HashMap<Integer,String> reporthashit = new HashMap();
    public HashMap<Integer,String> reporttype = new HashMap();
    public HashMap<Integer,String> reportaddress = new HashMap();
    public HashMap<Integer,String> reporttime = new HashMap();
    public HashMap<Integer,String> reportusername = new HashMap();
    public HashMap<Integer,String> reportlike = new HashMap();
    public HashMap<Integer,String> reportdis = new HashMap();
    public HashMap<Integer,String> reportlogo = new HashMap();
    public HashMap<Integer,String> reporttype_text = new HashMap();
    public HashMap<Integer,String> reportstreetname = new HashMap();

    //singleton
    private static final ReportPoint reportpoint = new ReportPoint();

    public static ReportPoint getReport(){
        return reportpoint;
    }

    /**
     * The codes come in six families (accident, police, danger, roadblock, speedTrap, congestion),
     * each with suffixes 01 to 03. Any other code returns an empty string, and a null code throws
     * a NullPointerException, since a switch on a null String does.
     */
    public String CheckReportText(String ty) {
        String type_text = "";
        switch (ty) {
            case "accident_01":
                type_text ="交通意外(普通)";
                break;
            case "accident_02":
                type_text ="交通意外(嚴重)";
                break;
            case "accident_03":
                type_text ="交通意外(多車意外)";
                break;
            case "police_01":
                type_text ="違例泊車(攝錄執法)";
                break;
            case "police_02":
                type_text ="違例泊車(抄牌)";
                break;
            case "police_03":
                type_text ="違例泊車";
                break;
            case "danger_01":
                type_text ="危險  (壞車)";
                break;
            case "danger_02":
                type_text ="危險  (障礙物)";
                break;
            case "danger_03":
                type_text ="危險  (動物)";
                break;
            case "roadblock_01":
                type_text ="道路封閉(臨時)";
                break;
            case "roadblock_02":
                type_text ="道路封閉(交通改道)";
                break;
            case "roadblock_03":
                type_text ="道路封閉(堵路封閉)";
                break;
            case "speedTrap_01":
                type_text ="雷達測速(地炮)";
                break;
            case "speedTrap_02":
                type_text ="雷達測速(雷射炮)";
                break;
            case "speedTrap_03":
                type_text ="雷達測速(隱形戰車)";
                break;
            case "congestion_01":
                type_text ="交通擠塞(普通)";
                break;
            case "congestion_02":
                type_text ="交通擠塞(嚴重)";
                break;
            case "congestion_03":
                type_text ="交通擠塞(交通癱瘓)";
                break;
        }
        return type_text;
    }

    /**
     * Empties all thirteen collections together, so the parallel maps and the id list start again
     * from index 0.
     */
    public void clearReport(){
        reportlat.clear();
        reportlong.clear();
        reporttime.clear();
        reporttype.clear();
        reportusername.clear();
        reporttype_text.clear();

        reportaddress.clear();
        reportlike.clear();
        reportdis.clear();
        reportlogo.clear();
        reporthashit.clear();
        reportapi_id.clear();
        reportstreetname.clear();
    }


    //reportlocation getter method
    public String getRHasHit(int n) {
        return reporthashit.get(n);
    }
    public String getRaddress(int n) {
        return reportaddress.get(n);
    }
    public String getRdislike(int n) {
        return reportdis.get(n);
    }
    /**
     * n is a list position, not a map key, so after setRid(17) and setRid(42), getRid(1) returns
     * 42. An index out of range throws, while the map getters just return null.
     */
    public Integer getRid(int n) {
        Log.i("reportPointClass"," getrid = "+n);
        return reportapi_id.get(n);
    }
    public Double getRlat(int n) {
        return reportlat.get(n);
    }
    public String getRlike(int n) {
        return reportlike.get(n);
    }
    public String getRlogo(int n) {
        return reportlogo.get(n);
    }
    public Double getRlong(int n) {
        return reportlong.get(n);
    }
    public String getRtime(int n) {
        return reporttime.get(n);
    }
    public String getRtype(int n) {
        return reporttype.get(n);
    }
    public String getRtype_text(int n) {
        return reporttype_text.get(n);
    }
    public String getRusername(int n) {
        return reportusername.get(n);
    }
    /**
     * Counts ids only, so a report whose map values were set without a matching setRid is not
     * counted.
     */
    public int getSize(){
        return reportapi_id.size();
    }

    //reportlocation setter method
    public void setRHasHit(int n,String rHasHit) {
        reporthashit.put(n, rHasHit);
    }
    public void setRaddress(int n,String raddress) {
        reportaddress.put(n, raddress);
    }
    public void setRdislike(int n,String rdislike) {
        reportdis.put(n, rdislike);
    }
    /**
     * Appends to the end of the list, so the position of this id is the current size, whatever
     * index the caller uses for the maps.
     */
    public void setRid(int rapi_id) {
        Log.i("reportPointClass"," setrid = "+rapi_id);
        reportapi_id.add(rapi_id);
    }
    public void setRlat(int n,Double rlat) {
        reportlat.put(n, rlat);
    }
    public void setRlike(int n,String rlike) {
        reportlike.put(n, rlike);
    }
    public void setRlogo(int n,String rlogo) {
        reportlogo.put(n, rlogo);
    }
    public void setRlong(int n,Double rlong) {
        reportlong.put(n, rlong);
    }
    public void setRstreetname(int n,String streetname) {
        reportstreetname.put(n, streetname);
    }
    public void setRtime(int n,String rtime) {
        reporttime.put(n, rtime);
    }
    public void setRtype(int n,String rtype) {
        reporttype.put(n, rtype);
    }
    public void setRtype_text(int n,String rtype_text) {
        reporttype_text.put(n, rtype_text);
    }
    public void setRusername(int n,String rusername) {
        reportusername.put(n, rusername);
    }
}
