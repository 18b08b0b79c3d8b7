/*
 * Holds one map history entry in public fields: coordinates, a date, a distance and a name.
 */
package com.zensalia.wespeed.model;

import java.util.Date;

public class MapHistory {
    public Double latitude;
    public Double longitude;
    public Date date;
    public Double distance;
    public String name;
}
