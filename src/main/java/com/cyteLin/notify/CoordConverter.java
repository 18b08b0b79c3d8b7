/*
 * Converts points between WGS-84 and GCJ-02. inMainland decides whether a point is shifted at all,
 * and offset computes the shift at a WGS-84 point. toAmap adds the shift directly, while toWgs
 * inverts it by iteration, because offset only works forward from a WGS-84 point.
 */
package com.cyteLin.notify;

/**
 * Converts between WGS-84 (GPS, Google Maps) and GCJ-02 (the offset datum AMap uses in mainland
 * China). Both directions return {lat, lng}. GCJ-02 applies only in mainland China: in Hong Kong,
 * Macau and Taiwan, and outside China, both directions return the coordinates unchanged.
 */
public class CoordConverter {

    /**
     * Radius and squared eccentricity of the ellipsoid that offset uses to turn its metre shifts
     * into degrees.
     */
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;

    /** Hong Kong SAR boundary, roughly, as {lat, lng} corners (land and waters). */
    private static final double[][] HONG_KONG = {
            {22.13, 113.83}, {22.13, 114.50}, {22.56, 114.50}, {22.56, 114.23}, {22.54, 114.16},
            {22.52, 114.08}, {22.51, 114.02}, {22.46, 113.93}, {22.38, 113.83}};

    /** WGS-84 → GCJ-02 (for AMap search and geocoding). */
    public static double[] toAmap(double lat, double lng) {
        if (!inMainland(lat, lng)) {
            return new double[]{lat, lng};
        }
        double[] d = offset(lat, lng);
        return new double[]{lat + d[0], lng + d[1]};
    }

    /** GCJ-02 → WGS-84 (AMap results to GPS / Google Maps coordinates). */
    public static double[] toWgs(double lat, double lng) {
        if (!inMainland(lat, lng)) {
            return new double[]{lat, lng};
        }
        // The offset varies slowly, so a few fixed-point steps invert it to well under a metre.
        double wLat = lat, wLng = lng;
        for (int i = 0; i < 5; i++) {
            // Each pass applies the fixed-point step w = g - offset(w), starting from the GCJ
            // point itself and re-evaluating the shift at the latest WGS estimate. Five passes is
            // a fixed count, not a convergence test.
            double[] d = offset(wLat, wLng);
            wLat = lat - d[0];
            wLng = lng - d[1];
        }
        return new double[]{wLat, wLng};
    }

    private static boolean inMainland(double lat, double lng) {
        // A coarse box around China comes first, so points elsewhere skip the exclusion tests.
        // Macau and Taiwan are rectangles and Hong Kong is the polygon. For example, (22.19,
        // 113.55) falls in the Macau box, so toAmap and toWgs return it unchanged.
        if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) return false;
        if (lat > 22.10 && lat < 22.22 && lng > 113.52 && lng < 113.60) return false; // Macau
        if (lat > 21.85 && lat < 25.35 && lng > 119.90 && lng < 122.10) return false; // Taiwan
        return !inPolygon(HONG_KONG, lat, lng);
    }

    /** Whether the point lies in Hong Kong (the boundary above, roughly). */
    public static boolean inHongKong(double lat, double lng) {
        return inPolygon(HONG_KONG, lat, lng);
    }

    private static boolean inPolygon(double[][] poly, double lat, double lng) {
        boolean inside = false;
        for (int i = 0, j = poly.length - 1; i < poly.length; j = i++) {
            // Even-odd ray cast eastward from the point: an edge counts when it straddles the
            // point's latitude and crosses east of it, and each crossing flips inside. The
            // straddle test also stops the division from running on a horizontal edge, whose two
            // latitudes are equal.
            if ((poly[i][0] > lat) != (poly[j][0] > lat)
                    && lng < (poly[j][1] - poly[i][1]) * (lat - poly[i][0]) / (poly[j][0] - poly[i][0]) + poly[i][1]) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** GCJ-02 minus WGS-84 at a WGS-84 point, as {dLat, dLng} in degrees. */
    private static double[] offset(double lat, double lng) {
        double x = lng - 105.0, y = lat - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        dLat += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        dLat += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        dLat += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        dLng += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        dLng += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        dLng += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        // Up to here dLat and dLng are metres. Dividing by the ellipsoid's arc length per degree
        // along the meridian and along the parallel at this latitude turns them into degrees.
        double radLat = lat / 180.0 * Math.PI;
        double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{dLat, dLng};
    }
}
