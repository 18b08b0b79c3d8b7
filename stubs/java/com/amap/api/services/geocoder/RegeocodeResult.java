// Stand-in for AMap search (its jar only talks to AMap's own servers): a reverse-geocoding answer.
package com.amap.api.services.geocoder;

public final class RegeocodeResult {

    private final RegeocodeQuery query;
    private final RegeocodeAddress address;

    RegeocodeResult(RegeocodeQuery query, RegeocodeAddress address) {
        this.query = query;
        this.address = address;
    }

    /** The query this answers; its point is the very object the caller put in. */
    public RegeocodeQuery getRegeocodeQuery() {
        return query;
    }

    public RegeocodeAddress getRegeocodeAddress() {
        return address;
    }
}
