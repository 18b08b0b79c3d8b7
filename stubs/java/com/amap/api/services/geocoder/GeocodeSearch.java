// Stand-in for AMap search (its jar only talks to AMap's own servers): reverse geocoding by the nearest
// places (haversine) in the small Hong Kong place table in HkPlaceTable, answers on the main looper;
// a test's failNextForTest() makes the next lookup fail as without a network.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.HkPlaceTable;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.github.houbb.opencc4j.util.ZhConverterUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GeocodeSearch {

    /** Coordinates in the search service's own frame (the app also passes the literal "autonavi"). */
    public static final String AMAP = "autonavi";

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int resultCode);

        void onGeocodeSearched(GeocodeResult result, int resultCode);
    }

    private static boolean failNext;

    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    /** Called only by tests: the next lookup answers no result and 1802, AMap's connection failure. */
    public static void failNextForTest() {
        failNext = true;
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    /**
     * Looks the point up now and answers on the main looper, never inside this call. Roads, places
     * and areas come from table places within the query radius; the district from the nearest place
     * in Hong Kong. Outside Hong Kong everything is empty.
     */
    public void getFromLocationAsyn(RegeocodeQuery query) {
        final RegeocodeResult result = failNext ? null : new RegeocodeResult(query, lookUp(query));
        final OnGeocodeSearchListener target = listener;
        // The flag is static and is cleared even when no listener is set, so one test failure is
        // used up by the next lookup of any instance.
        failNext = false;
        if (target != null) {
            // Only onRegeocodeSearched is ever called, because this stub lacks
            // getFromLocationNameAsyn, the method AMap uses for forward geocoding.
            new Handler(Looper.getMainLooper()).post(() -> target.onRegeocodeSearched(result,
                    result == null ? 1802 : AMapException.CODE_AMAP_SUCCESS));
        }
    }

    private static RegeocodeAddress lookUp(RegeocodeQuery query) {
        double lat = query.getPoint().getLatitude();
        double lng = query.getPoint().getLongitude();
        List<HkPlaceTable.Place> near = HkPlaceTable.within(lat, lng, query.getRadius());
        List<RegeocodeRoad> roads = new ArrayList<>();
        List<String> roadNames = new ArrayList<>();
        List<PoiItem> pois = new ArrayList<>();
        List<String> aois = new ArrayList<>();
        for (HkPlaceTable.Place place : near) {
            if (!roadNames.contains(place.road)) {
                roadNames.add(place.road);
                roads.add(new RegeocodeRoad(place.road));
            }
            int distance = (int) Math.round(HkPlaceTable.distanceMetres(lat, lng, place.latitude, place.longitude));
            pois.add(new PoiItem(place.name, place.address, new LatLonPoint(place.latitude, place.longitude), distance));
            if (place.isArea()) {
                aois.add(place.name);
            }
        }
        HkPlaceTable.Place districtPlace = HkPlaceTable.nearestInHongKong(lat, lng);
        if (districtPlace == null) {
            // Outside Hong Kong every field and list is empty, even when table places lie within
            // the radius.
            return new RegeocodeAddress("", "", "", "", "", "", Collections.<RegeocodeRoad>emptyList(),
                    Collections.<PoiItem>emptyList(), Collections.<String>emptyList());
        }
        String formatAddress = HkPlaceTable.CITY + districtPlace.district;
        String township = "";
        String building = "";
        if (!near.isEmpty()) {
            HkPlaceTable.Place first = near.get(0);
            formatAddress += first.address.endsWith(first.name) ? first.address : first.address + first.name;
            township = first.area;
            building = first.isArea() ? first.name : "";
        }
        // AMap writes the formatted address in simplified characters ("香港特别行政区…"); the app
        // converts it to traditional itself.
        return new RegeocodeAddress(ZhConverterUtil.toSimple(formatAddress), HkPlaceTable.CITY, HkPlaceTable.CITY_CODE,
                districtPlace.adCode(), township, building, Collections.unmodifiableList(roads),
                Collections.unmodifiableList(pois), Collections.unmodifiableList(aois));
    }
}
