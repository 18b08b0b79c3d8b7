/*
 * Holds one traffic snapshot entry as public fields, which the constructor sets unchanged: its
 * key, description, image URL, coordinates and distance.
 */
package com.zensalia.wespeed.model;

public class TraffSnapShotList {
    public String key;
    public String des;
    public String imgurl;
    public Double lat;
    public Double lng;
    /**
     * Distance is a primitive float and so is never null, unlike the boxed Double coordinates.
     */
    public float distance;

    public TraffSnapShotList(String key, String des, String imgurl, Double lat, Double lng,float distance) {
        this.key = key;
        this.des = des;
        this.imgurl = imgurl;
        this.lat = lat;
        this.lng = lng;
        this.distance = distance;
    }
}
