// Stand-in for Google Maps (it draws only with the Play services app): a map that keeps its state in fields.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
