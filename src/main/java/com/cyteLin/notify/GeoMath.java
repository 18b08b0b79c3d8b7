/*
 * Supplies the angle and distance checks for a speed point. bearingTo gives where the driver
 * stands as seen from the point, isWithinBearing compares that with the point's bearing across the
 * 0/360 wrap, and remainingDistance clamps the distance still to go.
 */
package com.cyteLin.notify;

import com.google.android.gms.maps.model.LatLng;
import com.zensalia.wespeed.model.GeoFencePoint;

/**
 * Bearing and distance helpers for the speed-point check in FloatingButtonService.
 */
public class GeoMath {

    /**
     * Initial great-circle bearing, in degrees 0..360 clockwise from north, from the point to the
     * given position: where the driver is as seen from the point. A driver approaching the point
     * on heading h is at bearing h + 180 from it, which is the point's coordinate bearing.
     */
    public static float bearingTo(LatLng position, GeoFencePoint point) {
        double lat1 = Math.toRadians(point.getLatitude());
        double lat2 = Math.toRadians(position.latitude);
        double dLng = Math.toRadians(position.longitude - point.getLongitude());
        double y = Math.sin(dLng) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
        double bearing = Math.toDegrees(Math.atan2(y, x));
        // atan2 yields -180..180, and adding 360 then taking the remainder maps that to 0..360.
        // For point (0,0) and position (0,-1), y is negative and x is 0, so atan2 gives -90 and
        // the result is 270, due west.
        return (float) ((bearing + 360.0) % 360.0);
    }

    /**
     * True when the two bearings, in degrees, differ by at most scope, going round the circle
     * (350 and 10 differ by 20).
     */
    public static boolean isWithinBearing(float a, float b, float scope) {
        // Taking abs before the remainder also handles negative inputs: -10 and 10 differ by 20.
        float diff = Math.abs(a - b) % 360f;
        if (diff > 180f) {
            diff = 360f - diff;
        }
        return diff <= scope;
    }

    /**
     * Metres left before the trigger distance is reached, never below 0.
     */
    public static float remainingDistance(float dist, float trigger) {
        // A dist of 150 with trigger 100 gives 50; a dist of 80 gives 0 rather than -20.
        return Math.max(0f, dist - trigger);
    }
}
