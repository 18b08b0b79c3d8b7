/*
 * Lets a tap on a Google map pick a point, then copies that point's converted coordinates and a
 * nearby road name to the clipboard. onMapReady hands the map to setupMap, which, only when a
 * location permission is held, enables the location layer, registers the tap listener and centres
 * the camera. Each tap converts the coordinates with CoordConverter.toAmap, replaces the pin
 * marker and starts an AMap reverse-geocode. Its callback converts the road name to Hong Kong
 * traditional Chinese, puts the coordinates and address on the clipboard, and shows them in a
 * toast. Every branch of that callback dismisses the loading dialog shown before the query.
 */
package com.zensalia.wespeed.control;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.geocoder.RegeocodeRoad;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.zensalia.wespeed.R;
import com.zqc.opencc.android.lib.ConversionType;
import com.cyteLin.notify.CoordConverter;
import com.cyteLin.notify.DebugLog;
import androidx.core.content.ContextCompat;
import com.cyteLin.notify.ToastHelper;
import com.zqc.opencc.android.lib.ChineseConverter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class _AdminActivity extends AppCompatActivity implements OnMapReadyCallback , GoogleMap.OnMapClickListener, View.OnClickListener{
    public Location currentLocation;
    public GoogleMap map;
    public SupportMapFragment mapFragment;
    public View mapView;

    /**
     * Holds the markers this activity has added, so pins can be found by title and removed.
     */
    public ArrayList<Marker> markers = new ArrayList<>();
    // Query time per reverse-geocoded point
    public HashMap<LatLonPoint, Long> lastQueryTimes = new HashMap<>();
    public Button backButton;
    /**
     * The callback writes the resolved road text here, and the clipboard line reads it.
     */
    public String address = "";
    public ClipboardManager clipboardManager;
    public ClipData clipData;

    public ProgressDialog loadingDialog;

    /**
     * Set on each tap and read when the geocode reply arrives, so a second tap before the reply
     * changes the coordinates that are copied.
     */
    public double selectedLat;
    public double selectedLng;
    public GeocodeSearch geocodeSearch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout._activity_admin);

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.activity_admin_map);

        // The map arrives later through onMapReady. Until setupMap registers the tap listener,
        // taps do not reach onMapClick.
        mapFragment.getMapAsync(this);
        mapView = mapFragment.getView();
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        backButton = findViewById(R.id.activity_adminactivity_backbtn);
        backButton.setOnClickListener(this);

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("請稍候. . .");
    }


    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        if (viewId ==R.id.activity_adminactivity_backbtn){
            this.finish();
        };
    }

    @Override
    public void onMapClick(LatLng latLng) {

        double lat = latLng.latitude;
        double lng =latLng.longitude;
        double[] newLatLon = CoordConverter.toAmap(lat, lng);
        Log.e("admin", "Lat : " + lat + " Lng : " + lng);
        Log.e("admin", "newlatlon lat : " + newLatLon[0] + " lng : " + newLatLon[1]);

        selectedLat = newLatLon[0];
        selectedLng = newLatLon[1];

        addPinMarker(latLng);
        try {
            reverseGeocode(newLatLon);
        } catch (AMapException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        setupMap(googleMap);
    }

    /**
     * Removes any earlier pin-titled marker first, so the new pin replaces the previous one.
     */
    public final void addPinMarker(LatLng place) {
        removePinMarkers("pin");
        Marker marker = map.addMarker(new MarkerOptions()
                .position(place)
                .zIndex(1)
                .title("pin")
        );
        markers.add(marker);
    }

    /**
     * Drops tracked markers whose title matches, from both the list and the map.
     */
    public final void removePinMarkers(String title) {
        if (markers != null) {
            for (int i = 0; i < markers.size(); i++) {
                Marker selectedMarker = markers.get(i);
                if (selectedMarker.getTitle().equals(title)) {
                    Log.e("admin" ,"Remove pin");
                    markers.remove(selectedMarker);
                    selectedMarker.remove();
                }
            }
        }
    }

    /**
     * Shows the loading dialog, builds a fresh GeocodeSearch and listener for this call, and sends
     * an asynchronous query with radius 200 in AMap coordinates. The reply comes back in
     * onRegeocodeSearched.
     */
    public void reverseGeocode(double[] latLng) throws AMapException {
        loadingDialog.show();
        geocodeSearch = new GeocodeSearch(getApplicationContext());
        geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
                String rstAddr = "";
                // The callback branches on 1000 as the success code. Code 27 gets the
                // network-error toast and any other code a generic error toast.
                if (rCode == 1000) {
                    if (result != null && result.getRegeocodeAddress() != null && result.getRegeocodeAddress().getRoads() != null) {
                        // This local shadows the field only inside this block. The converted name
                        // and its fallback go to the field, which the clipboard text below reads.
                        String address = "";
                        LatLonPoint latLonPoint = result.getRegeocodeQuery().getPoint();
                        rstAddr = extractRoadName(result);
                        address = ChineseConverter.convert(rstAddr, ConversionType.S2HK, getApplicationContext());

                        _AdminActivity.this.address = address;

                        // Both an empty result and the literal string "null" become the no-result
                        // text.
                        if(_AdminActivity.this.address.equals("null") || _AdminActivity.this.address == null || _AdminActivity.this.address.equals("")){
                            _AdminActivity.this.address = "無搜尋結果";
                        }
                        Log.e("amapplaceapi" ,"lat : "+ latLonPoint.getLatitude() + ", lng : " + latLonPoint.getLongitude());
                        Log.e("amapplaceapi" ,"location : "+ _AdminActivity.this.address);


                    }else{
                        address = "無搜尋結果";

                    }
                    if(loadingDialog != null){
                        if(loadingDialog.isShowing()){
                            loadingDialog.dismiss();
                        }
                    }
                    // Built from the tap's converted coordinates, so for example 1.5, 2.5 and a
                    // road "X" give "1.5, 2.5, X".
                    String geoLoc = selectedLat + ", " + selectedLng + ", " + address;
                    clipData = ClipData.newPlainText("location", geoLoc);
                    clipboardManager.setPrimaryClip(clipData);
                    ToastHelper.show(getApplicationContext(), "已複製座標\nLat : " + selectedLat + "\nLng : " + selectedLng + "\nAddress: " + address);
                } else if (rCode == 27) {
                    loadingDialog.dismiss();
                    ToastHelper.show(getApplicationContext(), "網絡異常");
                } else {
                    loadingDialog.dismiss();
                    ToastHelper.show(getApplicationContext(), "發生未知錯誤：");
                }
            }

            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

            }
        });
        LatLonPoint latLonPoint = new LatLonPoint(latLng[0], latLng[1]);
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200f, GeocodeSearch.AMAP);
        geocodeSearch.getFromLocationAsyn(query);
        lastQueryTimes.put(latLonPoint, new Date().getTime());
    }


    /**
     * Logs several address parts, then returns the first road's name with full-width dashes
     * removed and whitespace trimmed. It returns an empty string when there are no roads.
     */
    public final String extractRoadName(RegeocodeResult regeocodeResult) {
        List<RegeocodeRoad> list = regeocodeResult.getRegeocodeAddress().getRoads();
        Log.e("amapplaceapi" ,"road roadname : "+ regeocodeResult.getRegeocodeAddress().getRoads());
        Log.e("amapplaceapi" ,"road building : "+ regeocodeResult.getRegeocodeAddress().getBuilding());
        Log.e("amapplaceapi" ,"road city : "+ regeocodeResult.getRegeocodeAddress().getCity());
        Log.e("amapplaceapi" ,"road foramtaddress : "+ regeocodeResult.getRegeocodeAddress().getFormatAddress());
        Log.e("amapplaceapi" ,"road neighborhood : "+ regeocodeResult.getRegeocodeAddress().getNeighborhood());
        Log.e("amapplaceapi" ,"road township: "+ regeocodeResult.getRegeocodeAddress().getTownship());
        if(list.isEmpty())
            return "";
        RegeocodeRoad road = list.get(0);
        DebugLog.log("debug_dev2", road.getName());
        return road.getName().replace("－", "").trim();
    }


    /**
     * Without fine or coarse location permission it returns right after storing map, so neither
     * the location layer nor the tap listener is set.
     */
    public final void setupMap(GoogleMap googleMap) {

        map = googleMap;

        if (ContextCompat.checkSelfPermission(this,  Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,  Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        map.setMyLocationEnabled(true);

        map.getUiSettings().setCompassEnabled(false);

        map.setTrafficEnabled(false);

        map.setOnMapClickListener(this);

        FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        currentLocation = new Location("Service Provider");

        // getLastLocation may deliver null, in which case the fixed fallback coordinates are used.
        // Either way the camera moves to zoom 17 on the result.
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {
                            currentLocation.setLatitude(location.getLatitude());
                            currentLocation.setLongitude(location.getLongitude());
                        }
                        if (location == null) {
                                currentLocation.setLatitude(22.32034622438754);
                                currentLocation.setLongitude(114.16930597275496);
                        }
                        Log.e("admin" ,"First curLocation " +currentLocation.getLatitude() + ", "  + currentLocation.getLongitude() );

                        LatLng currLocation = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(currLocation, 17f));
                    }
                });

    }
}
