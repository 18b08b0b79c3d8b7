/*
 * Holds one named location result in public fields: boxed coordinates and distance that may each
 * be null.
 */
package com.zensalia.wespeed.model;

public class LocationResult {
    public String name;
    public Double latitude;
    public Double longitude;
    public Double distance;
}
