/*
 * Holds one geofence point in flat, record-shaped fields and turns it into a GeoFencePoint through
 * tranfer2GeoFencePoint, which is the only method here with logic. The getters and setters just
 * fill and read the fields, and the conversion reads them all at once, so every field it uses
 * should be set before it is called. Along the way it derives a joined direction label, a list of
 * address parts, a reversed bearing and a road-lookup flag.
 */
package com.zensalia.wespeed.model;

import java.util.ArrayList;

public class GeoFencePoint2 {
    private String alarm_audio;
    private float degrees;
    private float degrees_fix;
    private String direction_from;
    private String direction_to;
    private int group_number;
    private int id;
    private int is_360;
    private double lat;
    private double lng;
    private float max_trigger_meter;
    private float min_trigger_meter;
    private int road_id;
    private String road_location;
    private String road_name;
    private int speed_limit;
    private int speed_type;
    private int status;
    private String type;

    /**
     * Has no getter or setter, unlike the other fields; the conversion copies whatever value it
     * holds, which is 0 unless it is set outside these methods.
     */
    private int confirmed_ppl;

    public String getAlarm_audio() {
        return this.alarm_audio;
    }

    public float getDegrees() {
        return this.degrees;
    }

    public float getDegrees_fix() {
        return this.degrees_fix;
    }

    public String getDirection_from() {
        return this.direction_from;
    }

    public String getDirection_to() {
        return this.direction_to;
    }

    public int getGroup_number() {
        return this.group_number;
    }

    public int getId() {
        return this.id;
    }

    public int getIs_360() {
        return this.is_360;
    }

    public double getLat() {
        return this.lat;
    }

    public double getLng() {
        return this.lng;
    }

    public float getMax_trigger_meter() {
        return this.max_trigger_meter;
    }

    public float getMin_trigger_meter() {
        return this.min_trigger_meter;
    }

    public int getRoad_id() {
        return this.road_id;
    }

    public String getRoad_location() {
        return this.road_location;
    }

    public String getRoad_name() {
        return this.road_name;
    }

    public int getSpeed_limit() {
        return this.speed_limit;
    }

    public int getSpeed_type() {
        return this.speed_type;
    }

    public int getStatus() {
        return this.status;
    }

    public String getType() {
        return this.type;
    }

    public void setAlarm_audio(String alarm_audio) {
        this.alarm_audio = alarm_audio;
    }

    public void setDegrees(float degrees) {
        this.degrees = degrees;
    }

    public void setDegrees_fix(float degrees_fix) {
        this.degrees_fix = degrees_fix;
    }

    public void setDirection_from(String direction_from) {
        this.direction_from = direction_from;
    }

    public void setDirection_to(String direction_to) {
        this.direction_to = direction_to;
    }

    public void setGroup_number(int group_number) {
        this.group_number = group_number;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIs_360(int is_360) {
        this.is_360 = is_360;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setMax_trigger_meter(float max_trigger_meter) {
        this.max_trigger_meter = max_trigger_meter;
    }

    public void setMin_trigger_meter(float min_trigger_meter) {
        this.min_trigger_meter = min_trigger_meter;
    }

    public void setRoad_id(int road_id) {
        this.road_id = road_id;
    }

    public void setRoad_location(String road_location) {
        this.road_location = road_location;
    }

    public void setRoad_name(String road_name) {
        this.road_name = road_name;
    }

    public void setSpeed_limit(int speed_limit) {
        this.speed_limit = speed_limit;
    }

    public void setSpeed_type(int speed_type) {
        this.speed_type = speed_type;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Builds a new GeoFencePoint on every call and copies the fields across, so later changes to
     * this object do not reach points already returned.
     */
    public GeoFencePoint tranfer2GeoFencePoint()
    {
        GeoFencePoint mGeoFencePoint = new GeoFencePoint();
        mGeoFencePoint.setId(this.id);
        mGeoFencePoint.setRoad_id(this.road_id);
        // The two directions are joined with an arrow, so "N" and "S" give "N->S"; a null
        // direction turns into the text "null" through string concatenation.
        mGeoFencePoint.setFromTo(this.direction_from + "->" +this.direction_to);
        mGeoFencePoint.setLatitude(this.lat);
        mGeoFencePoint.setLongitude(this.lng);
        String[] mAddress;
        ArrayList<String> mlist = new ArrayList<>();
        // road_location must not be null here, since indexOf is called on it directly.
        if(road_location.indexOf(",")==-1)
            mlist.add(road_location);
        else {
            // Splitting "A,B" gives ["A","B"]; split drops trailing empty strings, so "A,B," also
            // gives two parts, while ",A" keeps a leading "" entry.
            mAddress = road_location.split(",");
            for (int i = 0; i < mAddress.length; ++i)
                mlist.add(mAddress[i]);
        }
        mGeoFencePoint.setAddMark(mlist);
        // The String type becomes the speed type, while the int speed_type is passed separately to
        // setLimit_speedtype further down.
        mGeoFencePoint.setSpeedType(type);
        mGeoFencePoint.setUserBearing(degrees);
        // The coordinate bearing points the opposite way to the user bearing: 30 gives 210, and
        // 270 gives 450 % 360 = 90. Java's % keeps the sign of its left side, so -90 gives 90 but
        // -200 gives -20.
        mGeoFencePoint.setCoordinateBearing((degrees+180.f)%(360.f));
        mGeoFencePoint.setGroupId(group_number);
        mGeoFencePoint.setName(road_name);
        // The minimum and maximum trigger meters are copied as a pair into the trigger distance
        // and the max trigger distance.
        mGeoFencePoint.setTriggerDistance(min_trigger_meter);
        mGeoFencePoint.setMaxTriggerDistance(max_trigger_meter);
        mGeoFencePoint.setBearingScope(degrees_fix);
        mGeoFencePoint.setLimitSpeed(speed_limit);
        // Only is_360 equal to 0 asks for a road lookup; 1 or any other value sets the flag to
        // false.
        mGeoFencePoint.setShouldGetRoad(is_360==0?true:false);
        mGeoFencePoint.setAlarm_audio(alarm_audio);
        mGeoFencePoint.setConfirmedPpl(confirmed_ppl);
        mGeoFencePoint.setLimit_speedtype(speed_type);
        return mGeoFencePoint;
    }

}
