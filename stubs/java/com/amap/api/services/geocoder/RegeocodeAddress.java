// Stand-in for AMap search (its jar only talks to AMap's own servers): the address at a point. Strings
// are empty, never null, when unknown; lists are empty when nothing is near.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.PoiItem;

import java.util.List;

public final class RegeocodeAddress {

    private final String formatAddress;
    private final String city;
    private final String cityCode;
    private final String adCode;
    private final String township;
    private final String building;
    private final List<RegeocodeRoad> roads;
    private final List<PoiItem> pois;
    private final List<String> aois;

    RegeocodeAddress(String formatAddress, String city, String cityCode, String adCode, String township,
                     String building, List<RegeocodeRoad> roads, List<PoiItem> pois, List<String> aois) {
        this.formatAddress = formatAddress;
        this.city = city;
        this.cityCode = cityCode;
        this.adCode = adCode;
        this.township = township;
        this.building = building;
        this.roads = roads;
        this.pois = pois;
        this.aois = aois;
    }

    /** Region, district, street address and place name run together. */
    public String getFormatAddress() {
        return formatAddress;
    }

    /** Roads within the query radius, nearest first. */
    public List<RegeocodeRoad> getRoads() {
        return roads;
    }

    /** Places within the query radius, nearest first, with their distances. */
    public List<PoiItem> getPois() {
        return pois;
    }

    /** Names of the areas and buildings within the query radius, nearest first. */
    public List<String> getAois() {
        // This returns names only, whereas AMap's getAois gives AoiItem objects.
        return aois;
    }

    public String getCity() {
        return city;
    }

    public String getCityCode() {
        return cityCode;
    }

    /** The district's code (810001 to 810018). */
    public String getAdCode() {
        return adCode;
    }

    public String getTownship() {
        return township;
    }

    /** Not kept in the place table. */
    public String getNeighborhood() {
        return "";
    }

    public String getBuilding() {
        return building;
    }

    /** Not kept in the place table. */
    public String getStreetNumber() {
        // This returns a string, whereas AMap's getStreetNumber gives a StreetNumber object.
        return "";
    }

    @Override
    public String toString() {
        return formatAddress;
    }
}
