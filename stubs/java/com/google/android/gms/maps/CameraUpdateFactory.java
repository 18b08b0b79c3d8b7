// Stand-in for Google Maps (it draws only with the Play services app): camera updates that GoogleMap
// applies to its kept camera position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    /** Nothing is drawn, so bounds are fitted into a nominal 1080 x 1920 px map view. */
    private static final int VIEW_WIDTH_PX = 1080;
    private static final int VIEW_HEIGHT_PX = 1920;
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current) {
                return new CameraPosition(latLng, zoom, current.tilt, current.bearing);
            }
        };
    }

    /** Centres on the bounds, at the largest zoom that shows them inside the padding. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        // The SDK throws IllegalStateException if this update is applied before the map view is
        // laid out; here it always fits a fixed view.
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current) {
                return new CameraPosition(bounds.getCenter(), zoomToFit(bounds, padding), current.tilt,
                        current.bearing);
            }
        };
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current) {
                return position;
            }
        };
    }

    /** Web Mercator: at zoom z the whole world is 256 * 2^z px wide. */
    static float zoomToFit(LatLngBounds bounds, int padding) {
        double width = Math.max(1, VIEW_WIDTH_PX - 2 * padding);
        double height = Math.max(1, VIEW_HEIGHT_PX - 2 * padding);
        // For bounds that cross the antimeridian this span is negative and is skipped, whereas the
        // SDK fits such bounds.
        double lngSpan = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0;
        double ySpan = mercatorY(bounds.southwest.latitude) - mercatorY(bounds.northeast.latitude);
        double zoom = MAX_ZOOM;
        if (lngSpan > 0) {
            zoom = Math.min(zoom, log2(width / 256.0 / lngSpan));
        }
        if (ySpan > 0) {
            zoom = Math.min(zoom, log2(height / 256.0 / ySpan));
        }
        return (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /** 0 at the top of the world map, 1 at the bottom. */
    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0, Math.min(85.0, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
