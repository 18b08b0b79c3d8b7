/*
 * Lets the user pick a point by panning a Google map, looks up an address for it with the AMap
 * reverse geocoder, and stores the coordinates and address in shared preferences under keys chosen
 * by the state intent extra (home, work, report or carpark). onCreate wires the buttons and
 * requests the map, and onMapReady hands it to setupMap, which centers the camera and keeps
 * selectedLatLng on the map center. Save locks panning, shows the popup and calls requestAddress,
 * whose listener fills roadname, placeid, address and parkingtime and edits the popup text.
 * Confirm writes those fields and finishes with result 1001; back finishes with 1002 unless a save
 * popup is open.
 */
package com.zensalia.wespeed.control;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.zensalia.wespeed.R;
import com.zqc.opencc.android.lib.ConversionType;
import com.cyteLin.notify.CoordConverter;
import androidx.core.content.ContextCompat;
import com.cyteLin.notify.PrefsHelper;
import com.cyteLin.notify.ToastHelper;
import com.zqc.opencc.android.lib.ChineseConverter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements OnMapReadyCallback so that getMapAsync in onCreate can deliver the map to onMapReady.
 * All state is held in public fields that the button handlers and the asynchronous geocode and
 * location callbacks share.
 */
public class _MovelocationSetActivity extends AppCompatActivity implements OnMapReadyCallback {
    //state
    public String state;

    // UI
    public TextView titleView;
    public Button saveButton, confirmButton;
    public TextView popupText1, popupText2, popupText3;
    /**
     * Map center recorded on each camera idle event. It stays null until the first one, and both
     * save and confirm read it.
     */
    public LatLng selectedLatLng;
    /**
     * Loading dialog shown on save. It cannot be cancelled by the user, so only the geocode
     * callback branches close it.
     */
    public ProgressDialog pdialog;
    public ConstraintLayout popuplayer;
    public ImageButton backButton;

    /**
     * True from a save tap until confirm, back or a reset. While it is true, back closes the popup
     * instead of leaving the screen.
     */
    public boolean isSaving = false;
    public boolean useAmap = false;

    // map
    public Location location = null;
    public GoogleMap myMap;

    //place
    public String placeid = "00000";
    /**
     * Fallback road name, which the callback restores when the result has no roads. placeid falls
     * back to "00000" the same way.
     */
    public String roadname = "無名路";
    /**
     * Gets the full converted address only when the callback finds the region text in it. Report
     * mode overwrites it with roadname at confirm; home, work and carpark store it as it is.
     */
    public String address;
    /**
     * Time of the carpark lookup, formatted in the callback and saved as CARPARK_DATE on confirm.
     */
    public String parkingtime;

    /**
     * Replaced on every requestAddress call, so only the newest search object is held here.
     */
    public GeocodeSearch geocodeSearch;
    public HashMap<LatLonPoint, Long> requestTimes = new HashMap<LatLonPoint, Long>();
    /**
     * Undoes the save step: hides the popup and confirm, shows save, turns panning back on and
     * clears isSaving. It uses myMap, so the map must already be ready.
     */
    public final void resetUi() {
        popuplayer.setVisibility(View.INVISIBLE);
        confirmButton.setVisibility(View.INVISIBLE);
        saveButton.setVisibility(View.VISIBLE);
        myMap.getUiSettings().setScrollGesturesEnabled(true);
        isSaving = false;
    }

    /**
     * Every call builds a new GeocodeSearch with its own listener. The query uses the pair
     * returned by CoordConverter.toAmap, not the raw map coordinates.
     */
    public void requestAddress(double lat, double lon) throws AMapException {
        //位址請求結果被送到 onRegeocodeSearched
        geocodeSearch = new GeocodeSearch(getApplicationContext());
        // The listener runs after getFromLocationAsyn below. It is the only place where the popup
        // text, roadname, placeid, address and parkingtime get filled.
        geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {

            @Override
            public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int resultCode) {

                // 1000 is handled as a successful lookup. Code 27 and any other code close the
                // dialog, show a toast and reset the UI.
                if (resultCode == 1000) {    // amap 搜尋結果
                    if(regeocodeResult != null //防呆
                            && regeocodeResult.getRegeocodeAddress() != null
                            && regeocodeResult.getRegeocodeAddress().getRoads() != null
                    ){

                        LatLonPoint latLonPoint = regeocodeResult.getRegeocodeQuery().getPoint();

                        // formatAddress strips the region text from the address, and OpenCC's S2HK
                        // mode then converts the characters from simplified to Hong Kong
                        // traditional.
                        roadname = ChineseConverter.convert(formatAddress(regeocodeResult), ConversionType.S2HK, getApplicationContext());
                        placeid = regeocodeResult.getRegeocodeAddress().getAdCode();
                        // The adcode may come back null or as the text "null"; both become
                        // "00000".
                        if(placeid == null || placeid.equals("null")) placeid = "00000";

                        Log.e("amapplaceapi", "lat : " + latLonPoint.getLatitude() + ", lng : " + latLonPoint.getLongitude());
                        Log.e("amapplaceapi", "roadName : " + roadname);
                        Log.e("amapplaceapi", "placeid : " + placeid);

                        if(roadname != null && placeid != null){
                            // When the region name is present, the full text is kept in address
                            // and the display name is that text with the region removed.
                            if(roadname.contains("香港特別行政區")){
                                address = roadname;
                                roadname = roadname.replaceAll("香港特別行政區", "").trim();
                            }
                            //display selected road
                            popupText1.setText(roadname);
                            if (pdialog != null && pdialog.isShowing()) {
                                pdialog.dismiss();
                            }

                        }

                    }
                    else{
                        roadname = "無名路";
                        placeid = "00000";
                    }
                    // Dismissed here as well, so the dialog also closes when the result had no
                    // roads.
                    if (pdialog != null && pdialog.isShowing()) {
                        pdialog.dismiss();
                    }
                    //修改介面
                    if(state.equals("carpark")){
                        //生成月/日時間格式
                        SimpleDateFormat dateformat = new SimpleDateFormat("M/d h:mm a", Locale.getDefault());
                        // In carpark mode the road name is replaced by a detail block: the address
                        // plus the current time as month and day without leading zeros, then
                        // 12-hour time with an AM/PM marker.
                        String parktime = dateformat.format(new Date());
                        parkingtime = parktime;
                        popupText1.setGravity(Gravity.LEFT);
                        popupText2.setGravity(Gravity.LEFT);
                        popupText3.setGravity(Gravity.CENTER);
                        String parkdetail = "泊車地點：" + address + "\n泊車時間：" + parktime;
                        String desc = getResources().getString(R.string.report_message);
                        popupText1.setText(parkdetail);
                        popupText2.setText("\n\n" + desc);
                        popupText3.setText("\n是否確定泊車地點？");
                    }
                    else{
                        // Report mode keeps the road name set above; home and work show address
                        // instead.
                        popupText1.setGravity(Gravity.CENTER);
                        if(!state.equals("report")){
                            popupText1.setText(address);  //display selected address
                        }
                    }

                } else if (resultCode == 27) {
                    // Code 27 is shown to the user as a network error, and the UI returns to
                    // panning.
                    if (pdialog != null && pdialog.isShowing()) {
                        pdialog.dismiss();
                    }
                    ToastHelper.show(getApplicationContext(), "網絡異常");

                    resetUi();
                } else {
                    if (pdialog != null && pdialog.isShowing()) {
                        pdialog.dismiss();
                    }

                    ToastHelper.show(getApplicationContext(), "發生未知錯誤：");
                    resetUi();
                }
            }
            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {
            }

        });

        double[] converted = CoordConverter.toAmap(lat, lon);
        LatLonPoint point = new LatLonPoint(converted[0], converted[1]);
        // The lookup searches within a radius of 200 around the point. GeocodeSearch.AMAP marks
        // the point as being in AMap's coordinate system.
        RegeocodeQuery query = new RegeocodeQuery(point, 200f, GeocodeSearch.AMAP);

        // The call is asynchronous: it returns at once, and the result arrives later in
        // onRegeocodeSearched. Callers must not read roadname or address right after this call.
        geocodeSearch.getFromLocationAsyn(query);
        requestTimes.put(point, new Date().getTime());
    }

    /**
     * Returns the formatted address with the region text removed and the surrounding spaces
     * trimmed, or an empty string when the formatted address is empty. The other address fields
     * are only logged.
     */
    public final String formatAddress(RegeocodeResult regeocodeResult) {
        regeocodeResult.getRegeocodeAddress().getRoads();

        String formattedAddress = regeocodeResult.getRegeocodeAddress().getFormatAddress();
        Log.e("amapplaceapi", "road roadname : " + regeocodeResult.getRegeocodeAddress().getRoads());
        Log.e("amapplaceapi", "road building : " +  regeocodeResult.getRegeocodeAddress().getBuilding());
        Log.e("amapplaceapi", "road city : "+  regeocodeResult.getRegeocodeAddress().getCity());
        Log.e("amapplaceapi", "road foramtaddress : " +  regeocodeResult.getRegeocodeAddress().getFormatAddress());
        Log.e("amapplaceapi", "road neighborhood : " + regeocodeResult.getRegeocodeAddress().getNeighborhood());
        Log.e("amapplaceapi", "road township: " + regeocodeResult.getRegeocodeAddress().getTownship());

        if (formattedAddress.isEmpty()) {
            return "";
        } else {
            //去除香港特別行政區
            return formattedAddress.replaceAll("香港特別行政區", "").trim();
        }
    }



    /**
     * Keeps the map in myMap for resetUi and the save handler, and picks a style. If location
     * permission is granted, it also centers on the last known position and starts tracking the
     * center.
     */
    public final void setupMap(GoogleMap googleMap) {
        myMap = googleMap;

        //判斷今天是否白晝，自訂為上午7:00~下午17:00
        SimpleDateFormat dateormat = new SimpleDateFormat("HH", Locale.getDefault());
        // The hour of day, 00 to 23, is parsed from text. Hours 7 through 17 inclusive count as
        // day, so 17:59 is day and 18:00 is night.
        String timenum = dateormat.format(new Date());
        Integer num = Integer.parseInt(timenum);
        boolean isDayTime = false;
        if(num >= 7 && num <= 17){
            isDayTime = true;
        }

        // The night style is applied only when the googlemap_darktheme preference is on and the
        // hour is outside the day range; otherwise the default style stays.
        if(PrefsHelper.getBoolean(_MovelocationSetActivity.this, "googlemap_darktheme",false) && isDayTime == false){
            //夜間要用夜間Google Map
            myMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.nightmode_map));
        }

        // Returns early unless one of the two location checks gives 0. Returning here also skips
        // the camera idle listener, so selectedLatLng stays null and save does nothing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            return;
        }
        // Turns on the my-location layer, which needs one of the location permissions checked just
        // above.
        googleMap.setMyLocationEnabled(true);

        // A holder whose coordinates are copied either from the last known fix or from the
        // fallback coordinates below.
        location = new Location("Service Provider");
        FusedLocationProviderClient myFusedLocation = LocationServices.getFusedLocationProviderClient(this);
        // Registered with the activity, so the success listener is removed when the activity
        // stops. The fix may be null when the device has no cached location.
        myFusedLocation.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location lastLocation) {
                if(lastLocation != null){
                    location.setLatitude(lastLocation.getLatitude());
                    location.setLongitude(lastLocation.getLongitude());
                    Log.e("debug_harry", "Move Set First Location Success! " + location.getLatitude() + ", " + location.getLongitude());
                }
                // Exactly one of the two branches runs, so location always has coordinates before
                // the camera moves.
                if(lastLocation == null){
                    //assign default pos to HK
                    location.setLatitude(22.29720);
                    location.setLongitude(114.1742);
                    Log.e("debug_harry","Move Set First Location Defaults Applied");
                }
                if (location != null) {
                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                    myMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17f));

                    // The camera ends at zoom 15, facing north with no tilt, centered on location.
                    // This move can trigger the idle listener that sets selectedLatLng.
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(new LatLng(location.getLatitude(), location.getLongitude()))      // Sets the center of the map to location user
                            .zoom(15)  // Sets the zoom
                            .bearing(0) // Sets the orientation of the camera to north
                            .tilt(0)   // Sets the tilt of the camera to 0 degrees
                            .build();  // Creates a CameraPosition from the builder
                    myMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            }
        });

        // Registered right away, before the last-location task finishes, so the first camera move
        // is already seen. Only the target is kept; zoom and bearing are ignored.
        myMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            //取得地圖經緯度
            @Override
            public void onCameraIdle() {
                //get latlng at the center
                selectedLatLng = myMap.getCameraPosition().target;
            }
        });
    }

    /**
     * The state extra is read first because the title, the popup text and the confirm handler all
     * branch on it. An unmatched value keeps the layout's title and saves nothing on confirm, but
     * still returns 1001.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout._activity_movelocationset);
        popuplayer = findViewById(R.id.activity_movelocationset_popuplayer);
        state = getIntent().getStringExtra("MOVETOSET_LOCATION_STATE");

        titleView = findViewById(R.id.activity_movelocationset_title);

        // useAmap is set only from the theme preference, which defaults to "google". The map shown
        // below is the Google one either way.
        if (PrefsHelper.getString(getApplicationContext(), "theme", "google").equals("amap")) {
            useAmap = true;
        }
        if(state.equals("home")){
            titleView.setText("設定屋企位置");
        }
        else if(state.equals("work")){
            titleView.setText("設定公司位置");
        }
        else if(state.equals("report")){
            titleView.setText("設定交通報告位置");
        }
        else if(state.equals("carpark")){
            titleView.setText("設定泊車位置");
        }

        // initial components
        String loadingtext = "載入中. . . .";
        // Created once and reused for every save. setCancelable(false) means only the geocode
        // callback can close it.
        pdialog = new ProgressDialog(this);
        pdialog.setCancelable(false);
        pdialog.setMessage(loadingtext);

        backButton = findViewById(R.id.activity_movelocationset_backbtn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isSaving){
                    resetUi();
                }else{
                    // 1002 tells the caller that nothing was saved; confirm uses 1001.
                    setResult(1002);
                    finish();
                }
            }
        });
        saveButton = findViewById(R.id.activity_movelocationset_savebtn);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the first camera idle event (or without location permission) there is no
                // point to save, so nothing happens.
                if (selectedLatLng == null) return;
                // Save is hidden and confirm shown at once, before the address arrives. The modal,
                // non-cancelable dialog shown next keeps confirm from being tapped until the
                // lookup answers.
                saveButton.setVisibility(View.INVISIBLE);
                popuplayer.setVisibility(View.VISIBLE);

                confirmButton.setVisibility(View.VISIBLE);
                isSaving = true;
                if (selectedLatLng != null) {
                    pdialog.show();
                    try {

                        //request address
                        requestAddress(selectedLatLng.latitude, selectedLatLng.longitude);
                    } catch (AMapException e) {
                        resetUi();
                        e.printStackTrace();
                    }
                }
                // Panning is locked so the map center, and with it selectedLatLng, stays on the
                // point being looked up.
                myMap.getUiSettings().setScrollGesturesEnabled(false);
            }
        });


        confirmButton = findViewById(R.id.activity_movelocationset_confirmbtn);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Coordinates are stored as raw double bits, so readers must use
                // Double.longBitsToDouble. Save shows this button only once selectedLatLng is set.
                if(state.equals("home")){
                    SharedPreferences sp = getSharedPreferences("wespeed_preferences", Context.MODE_PRIVATE);
                    final SharedPreferences.Editor editor = sp.edit();
                    editor.putLong("USER_HOME_LAT", Double.doubleToLongBits(selectedLatLng.latitude));
                    editor.putLong("USER_HOME_LONG", Double.doubleToLongBits(selectedLatLng.longitude));
                    editor.putString("USER_HOME_ADDRESS", address);
                    editor.apply();
                    //debug
                    Log.e("debug_harry","Movelocation - Home " + sp.getString("USER_HOME_ADDRESS", "Home Address Empty"));
                }
                else if(state.equals("work")){
                    SharedPreferences sp = getSharedPreferences("wespeed_preferences", Context.MODE_PRIVATE);
                    final SharedPreferences.Editor editor = sp.edit();
                    editor.putLong("USER_WORK_LAT", Double.doubleToLongBits(selectedLatLng.latitude));
                    editor.putLong("USER_WORK_LONG", Double.doubleToLongBits(selectedLatLng.longitude));
                    editor.putString("USER_WORK_ADDRESS", address);
                    editor.apply();
                    //debug
                    Log.e("debug_harry","Movelocation - Work " + sp.getString("USER_WORK_ADDRESS", "Work Address Empty"));
                }
                else if(state.equals("report")){
                    // Report mode stores the road name rather than the full address.
                    address = roadname;   //display road name if report mode
                    SharedPreferences sp = getSharedPreferences("wespeed_preferences", Context.MODE_PRIVATE);
                    final SharedPreferences.Editor editor = sp.edit();
                    editor.putLong("REPORT_LAT", Double.doubleToLongBits(selectedLatLng.latitude));
                    editor.putLong("REPORT_LONG", Double.doubleToLongBits(selectedLatLng.longitude));
                    editor.putString("REPORT_ADDRESS", address);
                    editor.apply();
                    //debug
                    Log.e("debug_harry","Movelocation - Report " + sp.getString("REPORT_ADDRESS", "Report Address Empty"));
                }
                if(state.equals("carpark")){
                    SharedPreferences sp = getSharedPreferences("wespeed_preferences", Context.MODE_PRIVATE);
                    final SharedPreferences.Editor editor = sp.edit();
                    editor.putLong("CARPARK_LAT", Double.doubleToLongBits(selectedLatLng.latitude));
                    editor.putLong("CARPARK_LONG", Double.doubleToLongBits(selectedLatLng.longitude));
                    editor.putString("CARPARK_ADDRESS", address);
                    // Carpark also stores the time string made in the geocode callback.
                    editor.putString("CARPARK_DATE",parkingtime);
                    editor.apply();
                    //debug
                    Log.e("debug_harry","Movelocation - Carpark " + sp.getString("REPORT_ADDRESS", "Report Address Empty"));
                }
                setResult(1001);
                finish();
            }
        });

        LinearLayout googlemaplayer = findViewById(R.id.activity_movelocationset_googlemaplayer);
        // The cast assumes the layout's map fragment is a SupportMapFragment. getMapAsync calls
        // onMapReady once the map is ready.
        SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.activity_movelocationset_map);
        googlemaplayer.setVisibility(View.VISIBLE);
        supportMapFragment.getMapAsync(this);

        // The popup text views are looked up after the listeners are set up; they are only used
        // later, from the geocode callback.
        popupText1 = findViewById(R.id.actvitiy_movelocationset_popuploctext);
        popupText2 = findViewById(R.id.activity_movelocationset_popuploctext2);
        popupText3 = findViewById(R.id.activity_movelocationset_popuploctext3);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The only entry to setupMap; myMap cannot be used before this runs.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        setupMap(googleMap);
    }
}
