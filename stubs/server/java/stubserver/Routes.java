// Stand-in for the app's backend server, used by tests and the start command: the Directions
// reply (/maps/api/directions/json), routes built from straight and bent lines between the two
// points, with Google-encoded polylines and distance/duration from the geometry.
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.obj;

final class Routes {
    static final double EARTH_M = 6_371_000;

    private Routes() { }

    static double haversine(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_M * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** Google's encoded polyline algorithm (1e5 precision, zig-zag deltas, 5-bit chunks + 63). */
    static String encode(List<double[]> pts) {
        StringBuilder sb = new StringBuilder();
        long pLat = 0, pLng = 0;
        for (double[] p : pts) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            put(sb, lat - pLat);
            put(sb, lng - pLng);
            pLat = lat;
            pLng = lng;
        }
        return sb.toString();
    }

    private static void put(StringBuilder sb, long v) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    private static double[] latLng(String s) {
        String[] p = s.split(",");
        if (p.length != 2) return null;
        try {
            double lat = Double.parseDouble(p[0].trim()), lng = Double.parseDouble(p[1].trim());
            return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[]{lat, lng} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Object directions(StubServer.Req r) {
        if (r.s("origin").isEmpty() || r.s("destination").isEmpty())
            return obj("error_message", "Invalid request. Missing the '" + (r.s("origin").isEmpty() ? "origin" : "destination") + "' parameter.",
                    "routes", List.of(), "status", "INVALID_REQUEST");
        double[] a = latLng(r.s("origin")), b = latLng(r.s("destination"));
        if (a == null || b == null) return obj("geocoded_waypoints", List.of(), "routes", List.of(), "status", "NOT_FOUND");
        String mode = r.s("mode").isEmpty() ? "driving" : r.s("mode");
        double kmh = mode.equals("walking") ? 5 : mode.equals("bicycling") ? 15 : mode.equals("transit") ? 25 : 40;
        boolean en = r.s("language").startsWith("en");
        double direct = haversine(a[0], a[1], b[0], b[1]);
        List<Object> routes = new ArrayList<>();
        routes.add(route(List.of(a, b), en ? "Direct route" : "直線路線", kmh, mode, en));
        if (r.s("alternatives").equals("true") && direct > 200) {
            routes.add(route(List.of(a, bend(a, b, 0.25), b), en ? "Via the left" : "經左側道路", kmh, mode, en));
            routes.add(route(List.of(a, bend(a, b, -0.25), b), en ? "Via the right" : "經右側道路", kmh, mode, en));
        }
        return obj("geocoded_waypoints", List.of(obj("geocoder_status", "OK", "types", List.of("street_address")),
                obj("geocoder_status", "OK", "types", List.of("street_address"))), "routes", routes, "status", "OK");
    }

    /** The midpoint of a-b moved sideways by share × |ab| (positive: to the left of a→b). */
    private static double[] bend(double[] a, double[] b, double share) {
        double k = Math.cos(Math.toRadians((a[0] + b[0]) / 2));
        double dx = (b[1] - a[1]) * k, dy = b[0] - a[0];
        return new double[]{(a[0] + b[0]) / 2 + dx * share, (a[1] + b[1]) / 2 - dy * share / k};
    }

    private static Map<String, Object> route(List<double[]> corners, String summary, double kmh, String mode, boolean en) {
        List<Object> steps = new ArrayList<>();
        List<double[]> all = new ArrayList<>();
        double total = 0;
        for (int i = 0; i + 1 < corners.size(); i++) {
            double[] p = corners.get(i), q = corners.get(i + 1);
            double d = haversine(p[0], p[1], q[0], q[1]);
            int n = Math.max(1, (int) Math.ceil(d / 250));
            List<double[]> pts = new ArrayList<>();
            for (int j = 0; j <= n; j++) pts.add(new double[]{p[0] + (q[0] - p[0]) * j / n, p[1] + (q[1] - p[1]) * j / n});
            if (i > 0) all.addAll(pts.subList(1, pts.size()));
            else all.addAll(pts);
            total += d;
            steps.add(obj("distance", distance(d, en), "duration", duration(d, kmh, en), "start_location", loc(p), "end_location", loc(q),
                    "html_instructions", i == 0 ? (en ? "Head towards the destination" : "向目的地方向行駛") : (en ? "Continue to the destination" : "繼續前往目的地"),
                    "polyline", obj("points", encode(pts)), "travel_mode", mode.toUpperCase()));
        }
        double[] s = corners.get(0), e = corners.get(corners.size() - 1);
        double n = -90, so = 90, ea = -180, w = 180;
        for (double[] p : all) {
            n = Math.max(n, p[0]);
            so = Math.min(so, p[0]);
            ea = Math.max(ea, p[1]);
            w = Math.min(w, p[1]);
        }
        Map<String, Object> leg = obj("distance", distance(total, en), "duration", duration(total, kmh, en),
                "start_address", String.format("%.6f,%.6f", s[0], s[1]), "end_address", String.format("%.6f,%.6f", e[0], e[1]),
                "start_location", loc(s), "end_location", loc(e), "steps", steps);
        return obj("bounds", obj("northeast", obj("lat", n, "lng", ea), "southwest", obj("lat", so, "lng", w)),
                "copyrights", "Map data ©", "legs", List.of(leg), "overview_polyline", obj("points", encode(all)),
                "summary", summary, "warnings", List.of(), "waypoint_order", List.of());
    }

    private static Map<String, Object> loc(double[] p) { return obj("lat", p[0], "lng", p[1]); }

    private static Map<String, Object> distance(double m, boolean en) {
        long v = Math.round(m);
        String text = v < 1000 ? v + (en ? " m" : " 米") : String.format("%.1f", v / 1000.0) + (en ? " km" : " 公里");
        return obj("text", text, "value", v);
    }

    private static Map<String, Object> duration(double m, double kmh, boolean en) {
        long sec = Math.round(m / (kmh / 3.6));
        long min = Math.max(1, Math.round(sec / 60.0)), h = min / 60;
        String mins = en ? (min % 60 == 1 ? " min" : " mins") : " 分";
        String text = h > 0 ? h + (en ? (h == 1 ? " hour " : " hours ") : " 小時 ") + (min % 60) + mins : min + mins;
        return obj("text", text, "value", sec);
    }
}
