// Stand-in for AMap search (its jar only talks to AMap's own servers): one place found.
package com.amap.api.services.core;

public final class PoiItem {

    private final String title;
    private final String snippet;
    private final LatLonPoint latLonPoint;
    private final int distance;

    /** {@code distance} is in metres from the search centre, or -1 when the search had none. */
    public PoiItem(String title, String snippet, LatLonPoint latLonPoint, int distance) {
        // AMap's constructor takes an id, point, title and snippet and has no distance argument,
        // unlike this one.
        this.title = title;
        this.snippet = snippet;
        this.latLonPoint = latLonPoint;
        this.distance = distance;
    }

    public String getTitle() {
        return title;
    }

    /** The address. */
    public String getSnippet() {
        return snippet;
    }

    public LatLonPoint getLatLonPoint() {
        return latLonPoint;
    }

    public int getDistance() {
        return distance;
    }

    @Override
    public String toString() {
        return title;
    }
}
