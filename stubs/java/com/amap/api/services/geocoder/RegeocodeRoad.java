// Stand-in for AMap search (its jar only talks to AMap's own servers): a road near the asked-for point.
package com.amap.api.services.geocoder;

public final class RegeocodeRoad {

    /**
     * Only the name is kept, whereas AMap's road also reports its distance and direction.
     */
    private final String name;

    RegeocodeRoad(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
