// Stand-in for AMap search (its jar only talks to AMap's own servers): forward geocoding is never
// asked for, so no result of this type is ever made.
package com.amap.api.services.geocoder;

public final class GeocodeResult {

    /**
     * This stub has no members, whereas AMap's GeocodeResult has getGeocodeAddressList.
     */
    private GeocodeResult() {
    }
}
