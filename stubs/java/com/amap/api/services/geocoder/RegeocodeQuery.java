// Stand-in for AMap search (its jar only talks to AMap's own servers): a reverse-geocoding request.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public final class RegeocodeQuery {

    private final LatLonPoint point;
    private final float radius;

    /** {@code radius} is in metres around the point; {@code latLonType} is kept by nothing (Hong Kong
     *  positions are the same in every frame the app passes). */
    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        this.point = point;
        this.radius = radius;
    }

    public LatLonPoint getPoint() {
        return point;
    }

    /**
     * This is package-private here, whereas AMap's getRadius is public.
     */
    float getRadius() {
        return radius;
    }
}
