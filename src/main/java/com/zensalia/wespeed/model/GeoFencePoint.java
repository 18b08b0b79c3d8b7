/*
 * Holds one alert point as plain mutable state: where it is, which headings and distances make it
 * count, the limit, and the sound name and text used when it fires. Each field has only a direct
 * setter and getter. There is no constructor logic, check or derived value, so an unset field
 * stays 0, false or null. MediaService.playReports reads three things from the point it is handed:
 * the speed type, the alarm-audio name and the spoken text. An announcement depends on those three
 * alone.
 */
package com.zensalia.wespeed.model;

import java.util.ArrayList;

/**
 * A point FloatingButtonService checks each fix against: a speed camera (built by
 * GeoFencePoint2.tranfer2GeoFencePoint) or a user report (speed type "報告"). Compared by
 * identity, so it can serve as a map key while its fields change.
 */
public class GeoFencePoint {
    private int id;
    private int road_id;
    private String fromTo;
    private double latitude;
    private double longitude;
    /**
     * Kept by reference: setAddMark stores the caller's list and getAddMark returns that same
     * list, so an edit made through either one is seen by both; it is null until set.
     */
    private ArrayList<String> addMark;
    /**
     * Must be set before the point reaches MediaService.playReports, which calls equals on it and
     * would throw a NullPointerException on null. There it also becomes the alert-sound key,
     * unless the point is a police report.
     */
    private String speedType;
    private float userBearing;
    private float coordinateBearing;
    private int groupId;
    private String name;
    private float triggerDistance;
    private float maxTriggerDistance;
    private float bearingScope;
    private float limitSpeed;
    private boolean shouldGetRoad;
    /**
     * playReports compares it with the literal on the left, so null is allowed here and simply
     * selects the speed-type sound instead of the police one.
     */
    private String alarm_audio;
    private int confirmedPpl;
    private int limit_speedtype;
    private String address;
    /**
     * Only the voice-prompt path of playReports speaks this text; with warn_open set, the point's
     * alert sound plays and the text is not used.
     */
    private String speekText;
    private boolean hasPlaySound;
    private float currentDistance;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /** For reports: the alert radius in metres. */
    public int getRoad_id() {
        return road_id;
    }

    public void setRoad_id(int road_id) {
        this.road_id = road_id;
    }

    /** Camera: "from->to" direction; report: the reporter's name. */
    public String getFromTo() {
        return fromTo;
    }

    public void setFromTo(String fromTo) {
        this.fromTo = fromTo;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /** Road names that confirm the point after a reverse geocode. */
    public ArrayList<String> getAddMark() {
        return addMark;
    }

    public void setAddMark(ArrayList<String> addMark) {
        this.addMark = addMark;
    }

    /** "流動測速", "固定測速", "間距測速", "交通燈號測速", "可變速度測速" or "報告". */
    public String getSpeedType() {
        return speedType;
    }

    public void setSpeedType(String speedType) {
        this.speedType = speedType;
    }

    /** Heading, in degrees, a driver must have for the point to count. */
    public float getUserBearing() {
        return userBearing;
    }

    public void setUserBearing(float userBearing) {
        this.userBearing = userBearing;
    }

    /** Bearing, in degrees, from the point to a driver who is approaching it. */
    public float getCoordinateBearing() {
        return coordinateBearing;
    }

    public void setCoordinateBearing(float coordinateBearing) {
        this.coordinateBearing = coordinateBearing;
    }

    /** Countdown of checks before the point may sound again. */
    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getTriggerDistance() {
        return triggerDistance;
    }

    public void setTriggerDistance(float triggerDistance) {
        this.triggerDistance = triggerDistance;
    }

    public float getMaxTriggerDistance() {
        return maxTriggerDistance;
    }

    public void setMaxTriggerDistance(float maxTriggerDistance) {
        this.maxTriggerDistance = maxTriggerDistance;
    }

    public float getBearingScope() {
        return bearingScope;
    }

    public void setBearingScope(float bearingScope) {
        this.bearingScope = bearingScope;
    }

    public float getLimitSpeed() {
        return limitSpeed;
    }

    public void setLimitSpeed(float limitSpeed) {
        this.limitSpeed = limitSpeed;
    }

    public boolean isShouldGetRoad() {
        return shouldGetRoad;
    }

    public void setShouldGetRoad(boolean shouldGetRoad) {
        this.shouldGetRoad = shouldGetRoad;
    }

    /** For reports: the report-type drawable name, e.g. "_report_type02" for police. */
    public String getAlarm_audio() {
        return alarm_audio;
    }

    public void setAlarm_audio(String alarm_audio) {
        this.alarm_audio = alarm_audio;
    }

    public void setConfirmedPpl(int confirmedPpl) {
        this.confirmedPpl = confirmedPpl;
    }

    /** 2 = variable speed limit. */
    public int getLimit_speedtype() {
        return limit_speedtype;
    }

    public void setLimit_speedtype(int limit_speedtype) {
        this.limit_speedtype = limit_speedtype;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /** The text spoken when the point is hit. */
    public String getSpeekText() {
        return speekText;
    }

    public void setSpeekText(String speekText) {
        this.speekText = speekText;
    }

    public boolean hasPlaySound() {
        return hasPlaySound;
    }

    public void setHasPlaySound(boolean hasPlaySound) {
        this.hasPlaySound = hasPlaySound;
    }

    public void setCurrentDistance(float currentDistance) {
        this.currentDistance = currentDistance;
    }
}
