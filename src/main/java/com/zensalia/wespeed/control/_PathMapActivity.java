/*
 * Shows a driving route between two points on a Google map together with road reports and nearby
 * traffic cameras, and hands the destination to an external navigation app. onCreate takes the
 * endpoints from the launching intent or from preferences, and once the map is ready setupMap
 * starts a RouteFetchTask. That task's onPreExecute clears the map and starts the camera refresh,
 * its doInBackground downloads the Directions response, and its onPostExecute loads the report
 * list on a joined thread before handing the response to TaskParseDirection, which draws the
 * routes, filters the reports and fills the list. The isPathMode flag chooses between reports near
 * the destination and reports along the route, and checkPathMode moves the screen from the first
 * to the second. The report lists, route arrays and camera maps are fields shared by worker
 * threads, AsyncTask callbacks and click handlers, and each picker result in onActivityResult
 * repeats the whole load.
 */
package com.zensalia.wespeed.control;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.zensalia.wespeed.R;
import com.zensalia.wespeed.model.FloatingButtonService;
import com.zensalia.wespeed.model.ReportList;
import com.zensalia.wespeed.model.TraffSnapShotList;
import com.cyteLin.notify.HttpClient2;
import com.cyteLin.notify.PrefsHelper;
import com.common.notify.ReportListAdapter;
import com.cyteLin.notify.ToastHelper;
import androidx.core.content.ContextCompat;
import com.cyteLin.notify.ReportKeyGenerator;
import com.cyteLin.notify.UserLevelInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own map callback, so onMapReady runs setupMap once the fragment's map exists, and as
 * the click listener for most of the screen's buttons, dispatching on view id in onClick; the
 * three route-choice buttons get their own listeners in TaskParseDirection.
 */
public class _PathMapActivity extends AppCompatActivity implements OnMapReadyCallback, View.OnClickListener {

    /**
     * fromAction is the ACT_FROM extra that decides whether onCreate reads the endpoints from the
     * intent or from preferences; directionUrl holds the last request built by buildDirectionUrl.
     */
    public String startName, endName, fromAction, directionUrl;
    /**
     * Image URL of the camera marker last clicked.
     */
    public String traffUrl = null;
    /**
     * Display name of the camera whose preview is wanted; loadTraffImage drops a finished download
     * whose name no longer matches it.
     */
    public String traffName = null;
    /**
     * Key of the camera marker last clicked, passed to the snapshot screen; null until a camera
     * marker is clicked.
     */
    public String curKey = null;
    /**
     * Scope passed to removeMarkers by checkPathMode: "all" removes every tracked marker except
     * those titled Startpt and Endpt.
     */
    public String removeScope = "all";
    /**
     * Title given to every camera marker; removeMarkers and the marker click listener recognise
     * cameras by the literal "snapshot", so this value and those checks must stay equal.
     */
    public String snapshotTitle = "snapshot";
    /**
     * Assigned in setupMap when the map is ready; the task callbacks and click handlers use it
     * afterwards.
     */
    public GoogleMap googleMap;
    public Boolean unusedFlagK = Boolean.FALSE;
    public LatLng startLatLng, endLatLng;
    /**
     * One list of points per drawn route, allocated with five slots in TaskParseDirection; index i
     * matches routePolylines, durations, distances and route-choice button i+1.
     */
    public ArrayList[] routePoints;
    /**
     * Most recent RouteFetchTask; its doInBackground cancels the task through this field when no
     * response arrives.
     */
    public AsyncTask directionTask;
    /**
     * Polylines added to the map, one per route in response order; emptied in cleanUiElements
     * because googleMap.clear removes them from the map.
     */
    public ArrayList<Polyline> routePolylines = new ArrayList<>();
    public ArrayList<PolylineOptions> polylineOptionsList = new ArrayList<>();
    /**
     * Report id to whether any point of any route lies within 300 m; updatepathreport seeds each
     * id with false and TaskParseDirection flips matches to true.
     */
    public HashMap<String, Boolean> reportInDistance = new HashMap<>();
    /**
     * Keys of the up to 15 cameras nearest the destination, nearest first; camera markers and the
     * snapshot screen use this list.
     */
    public ArrayList<String> nearKeys = new ArrayList<>();

    /**
     * Key to image URL and key to full description for the cameras in nearKeys, handed to the
     * snapshot screen.
     */
    public HashMap<String, String> traffUrls = new HashMap<>(), traffNames = new HashMap<>();

    public View mapView;

    /**
     * Camera distances from the destination in whole metres, sorted ascending after each refresh.
     */
    public List<Integer> distanceSortedList = new ArrayList<>();
    /**
     * Whole-metre distance to camera key; cameras at the same truncated distance share one entry,
     * and the key put last wins.
     */
    public HashMap<Integer, String> distanceToKey = new HashMap<>();
    /**
     * Key to description and key to image URL for every camera in the last response, read by the
     * marker click listener.
     */
    public HashMap<String, String> keyToName = new HashMap<>(), keyToUrl = new HashMap<>();
    /**
     * Key to camera coordinates, used to place the camera markers.
     */
    public HashMap<String, Double> keyToLat = new HashMap<>(), keyToLng = new HashMap<>();
    public Button backButton, startSearchButton, endSearchButton, routeChoice1Button, routeChoice2Button, routeChoice3Button, trafficToggleButton, navStartButton, routeTestButton, navRoutePlayButton;
    public ImageButton swapButton, traffSnapshotButton;

    public ListView routeReportList;
    public TextView routeInfoText, traffSnapshotNameText, routeInfoText2, emptyResultText;
    public LinearLayout routePopupLayout, startImgLayout, searchStartLayout;

    /**
     * false shows reports within 3000 m of the destination with no route drawn; true shows reports
     * near the routes with route choices and makes the navigation button start navigation.
     */
    public boolean isPathMode = false;
    /**
     * Records which side of zoom 12.5 the camera was last on, so the listener in setupMap removes
     * or refetches camera markers once per crossing rather than on every camera move.
     */
    public boolean isZoomedOut = false;
    /**
     * Whether the traffic layer is on, flipped by the traffic toggle button.
     */
    public boolean trafficEnabled = false;
    public boolean hasReportTarget = false;
    /**
     * Becomes true only after the camera markers are placed on the UI thread; the preview button
     * ignores clicks until then.
     */
    public boolean snapshotsLoaded = false;
    public boolean unusedFlagQ = false;
    public boolean unusedFlagH = false;

    /**
     * Raw "image" array from the last camera response.
     */
    public JSONArray jarraytraff;

    /**
     * Copy of reportlist filtered to reports near any route, shown in path mode.
     */
    public ArrayList<ReportList> pathreportlist;
    /**
     * Copy of reportlist filtered to reports within 3000 m of the destination, shown outside path
     * mode.
     */
    public ArrayList<ReportList> endpostreportlist;
    /**
     * Every report from the last report fetch; replaced in RouteFetchTask.onPostExecute before
     * updatepathreport fills it.
     */
    public ArrayList<ReportList> reportlist;

    /**
     * Markers added through addUserMarker; removeMarkers walks only this list, so a marker added
     * without it is not removed there.
     */
    public ArrayList<Marker> usermarkerList = new ArrayList<>();
    public ReportListAdapter adapter1;
    public ReportListAdapter adapter2;
    public ArrayList<TraffSnapShotList> traffList;
    /**
     * Duration text and distance text of each route, as given by the Directions legs, indexed like
     * routePoints.
     */
    public String[] durations;
    public String[] distances;
    /**
     * Last downloaded camera image, written by loadTraffImage's worker even when that image is not
     * shown.
     */
    public Bitmap traffBitmap;

    /**
     * Handles both the system back key and the on-screen back button.
     */
    public UserLevelInfo backPressHelper;

    /**
     * Shown in setupMap and dismissed at the end of TaskParseDirection.onPostExecute.
     */
    public ProgressDialog progressBar;

    public SharedPreferences prefs;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    public BroadcastReceiver broadcastReceiver;

    // Navigation Map
    public static String googleMapsPackage = "com.google.android.apps.maps";
    public static String gdMapPackage = "com.autonavi.minimap";

    /**
     * Walks the full installed-package list and compares package names exactly, returning true on
     * the first match and false when none matches.
     */
    public static boolean appInstalledOrNot(Context context, String uri) {
        PackageManager pm = context.getPackageManager();

        List<PackageInfo> packages = pm.getInstalledPackages(0);
        for (int i = 0; i < packages.size(); i++) {
            if (packages.get(i).packageName.equals(uri)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Any marker that removeMarkers should be able to remove has to be added through here.
     */
    public final void addUserMarker(Marker marker) {
        // Keep track of the markers added to the map
        usermarkerList.add(marker);
    }

    // Method to set up adapters and ListView
    public final void setAdapter() {

        // Outside path mode: with no reports near the destination the empty-result text replaces
        // the list; otherwise the list gets a new adapter and each report's stored MarkerOptions
        // becomes a tracked marker. Markers are added on every call; the map is cleared in
        // RouteFetchTask.onPreExecute before the call at the end of parsing, and checkPathMode
        // removes them with removeMarkers before its call.
        if (!isPathMode) {
            Log.i("setAdapter", "Start Set Adapter & listview , endpointReport : " + endpostreportlist.size());
            if (endpostreportlist.size() == 0) {
                emptyResultText.setVisibility(View.VISIBLE);
                routeReportList.setVisibility(View.GONE);
            } else {
                emptyResultText.setVisibility(View.GONE);
                routeReportList.setVisibility(View.VISIBLE);
                adapter2 = new ReportListAdapter(getApplicationContext(), endpostreportlist);
                routeReportList.setAdapter(adapter2);
                for (int i = 0; i < endpostreportlist.size(); i++) {
                    Log.i("setReport", "Reportid : " + endpostreportlist.get(i).reportid);
                    addUserMarker(googleMap.addMarker(endpostreportlist.get(i).reportmarkero));
                }
            }
        }

        // In path mode the route selection is first reset to route 1, then the same list-or-empty
        // choice and marker placement run on the along-route list.
        if (isPathMode) {
            updateRouteChoiceUi();
            Log.i("setAdapter", "Start Set Adapter & listview , pathpointtReport : " + pathreportlist.size());
            if (pathreportlist.size() == 0) {
                emptyResultText.setVisibility(View.VISIBLE);
                routeReportList.setVisibility(View.GONE);
            } else {
                emptyResultText.setVisibility(View.GONE);
                routeReportList.setVisibility(View.VISIBLE);
                adapter1 = new ReportListAdapter(getApplicationContext(), pathreportlist);
                routeReportList.setAdapter(adapter1);
                for (int i = 0; i < pathreportlist.size(); i++) {
                    Log.i("setReport", "Reportid : " + pathreportlist.get(i).reportid);
                    addUserMarker(googleMap.addMarker(pathreportlist.get(i).reportmarkero));
                }
            }
        }
    }

    // Method to handle isPathMode checks
    public final void checkPathMode() {
        // Entered from the navigation button right after isPathMode becomes true. With reports
        // along the route, every non-endpoint marker is removed and setAdapter redraws the path
        // reports, replacing the adapter set just before it. With no routes, routePolylines.get(0)
        // below throws, and onClick catches it and leaves path mode again.
        if (isPathMode) {
            if (pathreportlist.size() == 0) {
                emptyResultText.setVisibility(View.VISIBLE);
                routeReportList.setVisibility(View.GONE);
            } else {
                removeMarkers(removeScope);
                emptyResultText.setVisibility(View.GONE);
                routeReportList.setVisibility(View.VISIBLE);
                adapter1 = new ReportListAdapter(getApplicationContext(), pathreportlist);
                routeReportList.setAdapter(adapter1);
                setAdapter();
            }
            // Highlights route 1 and dims routes 2 and 3, matching the single polyline made
            // visible below.
            routeChoice1Button.setBackgroundResource(R.drawable._activity_pathmap_routepopup_choiceborder_checked);
            routeChoice1Button.setTextColor(Color.parseColor("#FFFFFF"));

            routeChoice2Button.setBackgroundResource(R.drawable._activity_pathmap_routepopup_choiceborder_notchecked);
            routeChoice2Button.setTextColor(Color.parseColor("#9FA09F"));

            routeChoice3Button.setBackgroundResource(R.drawable._activity_pathmap_routepopup_choiceborder_notchecked);
            routeChoice3Button.setTextColor(Color.parseColor("#9FA09F"));

            // Path-mode layout: regular-weight destination text at size 20, the start picker row
            // shown, and the camera preview and its name hidden.
            endSearchButton.setTextSize(20);
            endSearchButton.setTypeface(null, Typeface.NORMAL);

            searchStartLayout.setVisibility(View.VISIBLE);
            traffSnapshotButton.setVisibility(View.GONE);
            traffSnapshotNameText.setVisibility(View.GONE);

            // Hides every polyline and reveals one choice button for each of the first three
            // routes; the traffic toggle follows the traff_enable preference, and with no routes
            // the loop body does not run.
            for (int j = 0; j < routePolylines.size(); j++) {
                routePolylines.get(j).setVisible(false);
                if (j == 0) {
                    routeChoice1Button.setVisibility(View.VISIBLE);
                }
                if (j == 1) {
                    routeChoice2Button.setVisibility(View.VISIBLE);
                }
                if (j == 2) {
                    routeChoice3Button.setVisibility(View.VISIBLE);
                }
                trafficToggleButton.setVisibility(trafficLayerAllowed() ? View.VISIBLE : View.GONE);
            }
            // Only route 1 is shown and framed; the route text set in TaskParseDirection already
            // shows route 1's duration and distance.
            routePolylines.get(0).setVisible(true);
            zoomToRoute(googleMap, routePoints[0]);

        } else if (!isPathMode) {
            // Endpoint-mode layout: all polylines hidden, bold size-22 destination text, and the
            // start picker, its icon and the swap button hidden while their row stays visible.
            for (int j = 0; j < routePolylines.size(); j++) {
                routePolylines.get(j).setVisible(false);
                if (j == 0) {
                    routeChoice1Button.setVisibility(View.VISIBLE);
                }
                if (j == 1) {
                    routeChoice2Button.setVisibility(View.VISIBLE);
                }
                if (j == 2) {
                    routeChoice3Button.setVisibility(View.VISIBLE);
                }
                trafficToggleButton.setVisibility(trafficLayerAllowed() ? View.VISIBLE : View.GONE);
            }

            endSearchButton.setTextSize(22);
            endSearchButton.setTypeface(null, Typeface.BOLD);
            searchStartLayout.setVisibility(View.VISIBLE);
            startSearchButton.setVisibility(View.GONE);
            startImgLayout.setVisibility(View.GONE);
            swapButton.setVisibility(View.GONE);
        }
    }

    // Method to remove markers
    public final void removeMarkers(String removeScope) {
        // "snapshot" removes only markers titled "snapshot"; "all" removes every tracked marker
        // except the start and end markers; any other scope removes nothing. Removed markers stay
        // in usermarkerList, so a later call visits them again. Example: the zoom listener passes
        // snapshotTitle, so zooming out past 12.5 clears camera markers and keeps report markers.
        if (usermarkerList != null) {
            for (int i = 0; i < usermarkerList.size(); i++) {
                Marker m = usermarkerList.get(i);
                if (m.getTitle().equals("snapshot") && removeScope.equals("snapshot")) {
                    Log.e("removemarker", "Marker Remove - [" + i + "]");
                    m.remove();
                }
                if (removeScope.equals("all")) {
                    if (!m.getTitle().equals("Startpt") && !m.getTitle().equals("Endpt")) {
                        m.remove();
                    }
                }
            }
        }
    }

    // Utility method to read the input stream
    public final String readStream(InputStream in) throws IOException {
        // Joins the lines without separators, which the JSON bodies read here tolerate, and closes
        // the given stream once the end is reached.
        BufferedReader r = new BufferedReader(new InputStreamReader(in));
        StringBuilder response = new StringBuilder();
        String line;
        while ((line = r.readLine()) != null) {
            response.append(line);
        }
        in.close();
        return response.toString();
    }

    /**
     * Refreshes the camera data around the destination on a new thread per call: it clears every
     * camera map, downloads the camera list, measures each camera's distance from endLatLng,
     * starts the preview download for the nearest, keeps up to 15 nearest in nearKeys, traffUrls
     * and traffNames, and outside path mode places their markers. endLatLng must be set before the
     * call. It runs from RouteFetchTask.onPreExecute and when zooming back in past 12.5.
     */
    public final void getTraffsnapshot() {

        // Reset first so the preview button ignores clicks while the maps are rebuilt; the
        // UI-thread step at the end sets it again.
        snapshotsLoaded = false;

        traffList = new ArrayList<>();
        traffList.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient hc = new DefaultHttpClient();
                // The clearing happens on the worker thread, so a marker click on the UI thread
                // can meanwhile find a key missing, and the click listener then ignores that
                // click.
                traffList.clear();
                traffNames.clear();
                traffUrls.clear();
                distanceToKey.clear();
                distanceSortedList.clear();
                keyToName.clear();
                keyToUrl.clear();
                keyToLat.clear();
                keyToLng.clear();
                nearKeys.clear();

                String uri = "https://traffic-service.example/getxml.php";
                Log.e("traffshot", uri);
                HttpResponse resp;
                HttpGet get = new HttpGet(HttpClient2.resolve(uri));

                try {
                    resp = hc.execute(get);
                    HttpEntity e = resp.getEntity();
                    InputStream in = e.getContent();
                    String s;
                    // An empty entity yields a placeholder that is not JSON, so JSONObject throws
                    // and the catch below logs the failure and shows a toast.
                    if (in != null) {
                        s = readStream(in);
                    } else
                        s = "Did not work!";

                    Log.e("traffshot", s);

                    // Expects an object whose "image" array holds objects with key, description,
                    // latitude, longitude and url; one missing field throws and abandons the rest
                    // of the refresh.
                    JSONObject root = new JSONObject(s);
                    JSONArray jsonArray = root.getJSONArray("image");
                    jarraytraff = root.getJSONArray("image");
                    Log.e("traffshot", "image size : " + jsonArray.length());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String key = jsonArray.getJSONObject(i).getString("key");
                        String description = jsonArray.getJSONObject(i).getString("description");
                        Double lat = jsonArray.getJSONObject(i).getDouble("latitude");
                        Double lng = jsonArray.getJSONObject(i).getDouble("longitude");
                        String imgurl = jsonArray.getJSONObject(i).getString("url");
                        float[] distanceArray = new float[1];
                        // Straight-line distance in metres from the destination to the camera,
                        // written into distanceArray[0].
                        Location.distanceBetween(endLatLng.latitude, endLatLng.longitude, lat, lng, distanceArray);

                        traffList.add(new TraffSnapShotList(key, description, imgurl, lat, lng, distanceArray[0]));
                    }

                    for (int i = 0; i < traffList.size(); i++) {

                        String keyh = traffList.get(i).key;
                        String desh = traffList.get(i).des;
                        Double lath = traffList.get(i).lat;
                        Double lngh = traffList.get(i).lng;
                        float dish = traffList.get(i).distance;
                        String imgurlh = traffList.get(i).imgurl;

                        // Truncated to whole metres, e.g. 1234.9 m becomes 1234, which is both the
                        // sort value and the distanceToKey key.
                        distanceSortedList.add((int) dish);
                        distanceToKey.put((int) dish, keyh);
                        keyToName.put(keyh, desh);
                        keyToUrl.put(keyh, imgurlh);
                        keyToLat.put(keyh, lath);
                        keyToLng.put(keyh, lngh);

                    }
                    // Ascending, so index 0 is the nearest snapshot. An empty response has none
                    // and leaves the preview as it was.
                    Collections.sort(distanceSortedList);
                    Log.e("traffSnap", "list order - " + distanceSortedList);
                    if (!distanceSortedList.isEmpty()) {
                        Log.e("traffSnap", "Minimum element : " + distanceSortedList.get(0));
                        int nearestDistance = distanceSortedList.get(0);
                        String nearestKey = distanceToKey.get(nearestDistance);

                        // Keeps the description text before its first Latin letter as the display
                        // name, e.g. "北角Quarry" gives "北角"; the range A-z also covers the six
                        // ASCII signs between Z and a, so an underscore splits the text too.
                        String[] arrString = keyToName.get(nearestKey).split("[a-zA-z]");
                        traffName = arrString[0]; // 標題
                        loadTraffImage(keyToUrl.get(nearestKey), arrString[0]);
                    }

                    // Takes the 15 nearest, or all of them when there are fewer.
                    for (int a = 0; a < 15 && a < distanceSortedList.size(); a++) {
                        int distance = distanceSortedList.get(a);
                        String key = distanceToKey.get(distance);
                        String name = keyToName.get(key);
                        String url = keyToUrl.get(key);

                        // Follows the sorted order, so the first key in nearKeys is the nearest
                        // camera.
                        nearKeys.add(key);
                        traffUrls.put(key, url);
                        traffNames.put(key, name);

                    }

                    Log.e("traffSnap", "key : " + nearKeys.toString());
                    Log.e("traffSnap", "nearTraffsnap : " + traffUrls.toString());
                    Log.e("traffSnap", " nearTraffname : " + traffNames.toString());


                    // set snapshot images
                    if (!(isPathMode)){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("addSnap", "add Snap - Start & traffkey size - " + nearKeys.size());
                                for (int s = 0; s < nearKeys.size(); s++) {
                                    String key = nearKeys.get(s);
                                    double latal = keyToLat.get(key);
                                    double lngal = keyToLng.get(key);
                                    LatLng snaploc = new LatLng(latal, lngal);

                                    Log.i("addSnap", "Snap added - " + key);

                                    // zIndex 0.5 keeps cameras under the start and end markers at
                                    // 1; the title marks it for removeMarkers and the click
                                    // listener, and the snippet carries the key used to look up
                                    // its image and name.
                                    Marker addsnap = googleMap.addMarker(new MarkerOptions().position(snaploc).zIndex(0.5f).icon(BitmapDescriptorFactory.fromBitmap(loadResizedBitmap("cam_marker", 150, 150))).title(snapshotTitle).snippet(key));
                                    addUserMarker(addsnap);
                                }
                                snapshotsLoaded = true;
                            }
                        });
                    }

                    // The status code is read only after the body has been parsed, and a non-200
                    // status is only logged.
                    StatusLine statusLine = resp.getStatusLine();
                    int statusCode = statusLine.getStatusCode();

                    if (statusCode != 200) {
                        Log.i("traffshot", "Failed to get server response");
                    }

                } catch (IOException | JSONException e) {
                    // One toast covers both a failed request and a malformed body; the maps keep
                    // whatever was filled before the failure.
                    Log.e("error_traffshot", "[PathMapActivity] getTraffsnapshot() failed : " + e.getMessage());
                    ToastHelper.show(_PathMapActivity.this, "網絡異常");
                }
            }
        }).start();
    }

    /**
     * Builds a Directions API request with alternatives=true so several routes can come back,
     * language=zh-HK for the distance and duration strings, and the key from the
     * googleplaces_api_key string resource. Example: start (22.3, 114.17), end (22.28, 114.16) and
     * "driving" give the query
     * origin=22.3,114.17&destination=22.28,114.16&mode=driving&alternatives=true&language=zh-HK
     * followed by the key parameter.
     */
    public final String buildDirectionUrl(LatLng start, LatLng end, String mode) {
        // Routing
        String str_ori = "origin=" + start.latitude + "," + start.longitude;
        String str_dest = "destination=" + end.latitude + "," + end.longitude;
        String mode_transport = "mode=" + mode;
        String parameters = str_ori + "&" + str_dest + "&" + mode_transport + "&alternatives=true&language=zh-HK";
        String baseUrl = "https://maps.googleapis.com/maps/api/directions/json?" + parameters;
        String jsonurl = baseUrl + "&key=" + getString(R.string.googleplaces_api_key);
        // The API key is left out of the log
        Log.e("jsonurl", baseUrl);
        return jsonurl;
    }

    /**
     * Looks the drawable up by name at run time and scales it to width by height without
     * filtering; any failure, such as a name with no drawable, is logged and returns null.
     */
    public Bitmap loadResizedBitmap(String drawableName, int width, int height) {
        try {
            Bitmap originalBitmap = BitmapFactory.decodeResource(getResources(),
                    getResources().getIdentifier(drawableName, "drawable", getPackageName()));

            return Bitmap.createScaledBitmap(originalBitmap, width, height, false);
        } catch (Exception e) {
            Log.i("error_resize", "[PathMapActivity] resizeBitmap() failed : " + e.toString());
        }

        return null;
    }

    /**
     * Opens Google Maps driving navigation to endLatLng, starts the floating button service,
     * stores inited_floating as 1 and nav_map as GOOGLE_MAP, then closes this screen. The stored
     * nav_map lets startFloatingNavigation skip the chooser later, and inited_floating 1 makes it
     * return at once. Without Google Maps only a toast is shown.
     */
    public final void startGoogleMapsNav() {
        boolean googleMapsInstalled = appInstalledOrNot(_PathMapActivity.this, googleMapsPackage);
        if (googleMapsInstalled) {
            Uri gmmIntentUri = Uri.parse("google.navigation:q=" + endLatLng.latitude + "," + endLatLng.longitude + "&mode=d");
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage(googleMapsPackage);
            startActivity(mapIntent);

            Intent intentFloat = new Intent(_PathMapActivity.this, FloatingButtonService.class);
            intentFloat.putExtra("activity", "PathMap");
            startService(intentFloat);
            PrefsHelper.putInt(_PathMapActivity.this, "inited_floating", 1);
            PrefsHelper.putString(_PathMapActivity.this, "nav_map", "GOOGLE_MAP");

            finish();
        } else {
            ToastHelper.show(_PathMapActivity.this, "你尚未安裝Google Map");
        }
    }

    /** The system settings' traffic layer switch: off hides the traffic toggle on the map. */
    public final boolean trafficLayerAllowed() {
        // Defaults to true, so the toggle shows until the preference is written as false.
        return PrefsHelper.getBoolean(this, "traff_enable", true);
    }

    /**
     * Offers the map_array entries; the handler treats index 0 as Google Maps and 1 as Gaode, so
     * the array must keep that order, and any further entry does nothing.
     */
    public final void showNavigationChooser() {
        AlertDialog.Builder builder = new AlertDialog.Builder(_PathMapActivity.this);

        builder.setTitle("請選擇導航地圖")
                .setItems(R.array.map_array, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i("pathMapDana", "dialog : " + dialog + " which : " + which);
                        // The 'which' argument contains the index position
                        // of the selected item
                        switch (which) {
                            case 0:
                                startGoogleMapsNav();
                                break;
                            case 1:
                                startGDMapsNav();
                                break;
                        }
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Same flow as startGoogleMapsNav for the Gaode app: an androidamap navi URI with the
     * destination's coordinates, then the floating service, inited_floating 1, nav_map GAODE_MAP
     * and finish.
     */
    public final void startGDMapsNav() {
        boolean gdMapInstalled = appInstalledOrNot(_PathMapActivity.this, gdMapPackage);
        if (gdMapInstalled) {
            String newdata="androidamap://navi?sourceApplication=com.zensalia.wespeed&poiname=fangheng&lat=" + endLatLng.latitude + "&lon=" + endLatLng.longitude + "&dev=1&style=2";
            Uri gdMapUri = Uri.parse(newdata);
            Log.e("gdurl", gdMapUri.toString());
            Intent intent = new Intent();
            intent.setPackage(gdMapPackage);
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.setData(gdMapUri);
            startActivity(intent);

            Intent intentFloat = new Intent(_PathMapActivity.this, FloatingButtonService.class);
            intentFloat.putExtra("activity", "PathMap");
            startService(intentFloat);
            PrefsHelper.putInt(_PathMapActivity.this, "inited_floating", 1);
            PrefsHelper.putString(_PathMapActivity.this, "nav_map", "GAODE_MAP");

            finish();
        } else {
            ToastHelper.show(_PathMapActivity.this, "你尚未安裝高德地圖");
        }
    }

    // Play Route Report button
    public final void navigatePlayReport() {
        // Builds one sentence starting with "目前" and appending, for each report in the current
        // mode's list, its street name, the phrase ReportKeyGenerator makes from the report type,
        // and a comma; "Unnamed Road" is swapped for a destination-side or route-side wording.
        // Speech runs only when the media service reports isEnable(2); an empty list speaks and
        // toasts a no-report message without that check.
        StringBuilder messageBfr = new StringBuilder().append("目前");
        Log.e("navplayreport", "endpointReportlist size : " + endpostreportlist.size() + ", pathReportlist size : " + pathreportlist.size() + ", pathmode : " + isPathMode);

        if (!isPathMode) {
            if (endpostreportlist.size() > 0) {
                for (int i = 0; i < endpostreportlist.size(); i++) {
                    String rid = endpostreportlist.get(i).reportid;
                    String streetName = endpostreportlist.get(i).streetname;
                    if (streetName.equals("Unnamed Road")) {
                        streetName = "目的地鄰近";
                    }
                    String type = endpostreportlist.get(i).reporttype_text;

                    messageBfr.append(streetName + "有" + ReportKeyGenerator.generate(type) + "，");
                    Log.e("navplayreport", " rid : " + rid + ", streetname : " + streetName + ", type : " + ReportKeyGenerator.generate(type));
                }
                if (FloatingButtonService.getMediaService().isEnable(2)) {
                    FloatingButtonService.getMediaService().texttoSpeech(messageBfr.toString());
                } else {
                    ToastHelper.show(this.getApplicationContext(), "請先等待廣播結束");
                }
            } else {
                FloatingButtonService.getMediaService().texttoSpeech("路面暫時沒有報告");
                ToastHelper.show(this.getApplicationContext(), "路面暫時沒有報告");
            }
        }

        if (isPathMode) {
            if (pathreportlist.size() > 0) {
                for (int i = 0; i < pathreportlist.size(); i++) {
                    String rid = pathreportlist.get(i).reportid;
                    String streetName = pathreportlist.get(i).streetname;
                    if (streetName.equals("Unnamed Road")) {
                        streetName = "路線上鄰近";
                    }
                    String type = pathreportlist.get(i).reporttype_text;

                    messageBfr.append(streetName + "有" + ReportKeyGenerator.generate(type) + "，");
                    Log.e("navplayreport", " rid : " + rid + ", streetname : " + streetName + ", type : " + ReportKeyGenerator.generate(type));
                }
                if (FloatingButtonService.getMediaService().isEnable(2)) {
                    FloatingButtonService.getMediaService().texttoSpeech(messageBfr.toString());
                } else {
                    ToastHelper.show(this.getApplicationContext(), "請先等待廣播結束");
                }
            } else {
                FloatingButtonService.getMediaService().texttoSpeech("路面暫時沒有報告");
                ToastHelper.show(this.getApplicationContext(), "路面暫時沒有報告");
            }
        }
    }

    // HTTP Request Routing : Based on given URL
    public final String requestDirection2(final String requestURL) {
        // Plain GET that joins the body lines without separators; an exception while connecting or
        // reading is logged and leaves the result null, which RouteFetchTask turns into a
        // cancelled task.
        HttpURLConnection conn = null;
        InputStream in = null;
        String responseText = null;

        try {    // Open connection
            URL url = new URL(HttpClient2.resolve(requestURL));
            conn = (HttpURLConnection) url.openConnection();
            conn.connect();
            in = conn.getInputStream();

            // Tranfer json string
            InputStreamReader tempReader = new InputStreamReader(in);
            BufferedReader reader = new BufferedReader(tempReader);
            StringBuffer strBuff = new StringBuffer();

            String line;
            while ((line = reader.readLine()) != null) {
                strBuff.append(line);
            }

            responseText = strBuff.toString();
            reader.close();
            tempReader.close();
        } catch (Exception e) {
            Log.e("error_requestDirect", "[PathMapActivity] requestDirection() failed : " + e.toString());
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e("error_requestDirect", "[PathMapActivity] requestDirection() failed : " + e.toString());
                    e.printStackTrace();
                }
            }
        }
        conn.disconnect();
        return responseText;
    }

    // Reset UI elements
    public final void cleanUiElements() {
        // Clears the map, which removes every marker and polyline, then the report and route
        // collections in that order; the first exception, such as reportlist still being null
        // before the first load, is logged and skips the remaining clears. usermarkerList is
        // emptied by the caller.
        try {
            googleMap.clear();
            reportInDistance.clear();
            reportlist.clear();
            pathreportlist.clear();
            endpostreportlist.clear();
            polylineOptionsList.clear();
            routePolylines.clear();
        } catch (Exception e) {
            Log.e("error_pathreset", "[PathMapActivity] resetPathinfo failed : " + e.toString());
        }
    }

    /**
     * Downloads the preview image on a worker thread and sets it and the name on the UI thread,
     * unless another camera (traffName) was chosen meanwhile. decodeStream returns null for data it
     * cannot decode, which leaves the button without an image. Download errors are only logged.
     */
    public final void loadTraffImage(final String url, final String name) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap;
                try {
                    URL aURL = new URL(url);
                    URLConnection conn = aURL.openConnection();
                    InputStream urlIn = conn.getInputStream();
                    bitmap = BitmapFactory.decodeStream(urlIn);
                    traffBitmap = bitmap;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!name.equals(traffName)) return;
                            traffSnapshotButton.setImageBitmap(bitmap);
                            traffSnapshotNameText.setText(name);
                        }
                    });
                } catch (IOException e) {
                    Log.e("error_setTraff", "[PathMapActivity] setTraffImage() failed : " + e.toString());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Resets the selection to route 1, using the durations, distances and routePoints from the
     * last parse. When that parse found no route there is nothing to select.
     */
    public final void updateRouteChoiceUi() {
        final Integer plSize = routePolylines.size();
        if (plSize == 0) return;

        routeChoice1Button.setBackgroundResource(R.drawable._activity_pathmap_routepopup_choiceborder_checked);
        routeChoice1Button.setTextColor(Color.parseColor("#FFFFFF"));

        routeChoice2Button.setBackgroundResource(R.drawable._activity_pathmap_routepopup_choiceborder_notchecked);
        routeChoice2Button.setTextColor(Color.parseColor("#9FA09F"));

        routeChoice3Button.setBackgroundResource(R.drawable._activity_pathmap_routepopup_choiceborder_notchecked);
        routeChoice3Button.setTextColor(Color.parseColor("#9FA09F"));

        // Only indexes 0 to 2 are touched, matching the three choice buttons.
        routePolylines.get(0).setVisible(true);
        if (plSize > 1)
            routePolylines.get(1).setVisible(false);
        if (plSize > 2)
            routePolylines.get(2).setVisible(false);

        routeInfoText.setText(durations[0] + "鐘");
        routeInfoText2.setText("(" + distances[0] + ")");

        zoomToRoute(googleMap, routePoints[0]);
    }

    /**
     * Runs one route load: onPreExecute resets markers, map and lists and starts the camera
     * refresh; doInBackground downloads the Directions JSON; onPostExecute fetches reports, adds
     * the endpoint markers and the marker click listener, and passes the JSON on to
     * TaskParseDirection. It is started by setupMap and by each picker result.
     */
    public class RouteFetchTask extends AsyncTask<String, Void, String> {

        @Override
        public String doInBackground(String... url) {
            String jsonData = null;

            try {
                jsonData = requestDirection2(url[0]);
            } catch (Exception e) {
                Log.e("error_requestDirect", "[PathMapActivity] requestDirection() failed : " + e.toString());
                e.printStackTrace();
            }

            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a missing
            // response skips the report fetch and the route parse. The cancel goes through
            // directionTask, the most recently started task.
            if (jsonData == null) {
                directionTask.cancel(true);
            }
            return jsonData;
        }

        @SuppressLint("PotentialBehaviorOverride")
        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            // A fresh list each load, filled by updatepathreport and read afterwards by
            // TaskParseDirection.
            reportlist = new ArrayList<>();

            // Network access is not allowed on the main thread, so the report request runs on its
            // own thread, and join blocks this callback until it ends so reportlist is complete
            // before the parse starts.
            Thread threadupdate = new Thread(new Runnable() {
                @Override
                public void run() {
                    updatepathreport();
                }
            });
            threadupdate.start();
            try {
                threadupdate.join();
            } catch (InterruptedException e) {
                Log.e("error_TaskDirect", "[PathMapActivity] [AsyncTask] updatepathreport thread.joint failed : " + e.toString());
                e.printStackTrace();
            }

            final LatLng s = startLatLng;
            Log.i("locationset", "Endpt : " + s.latitude + ", " + s.longitude);
            LatLng latLng = new LatLng(s.latitude, s.longitude);
            // The title Startpt, like Endpt below, keeps these markers through
            // removeMarkers("all"); zIndex 1 puts them above camera markers.
            Marker startMarker = googleMap.addMarker(new MarkerOptions()
                    .position(latLng).zIndex(1).title("Startpt"));
            addUserMarker(startMarker);

            final LatLng e = endLatLng;
            Log.i("locationset", "Endpt : " + e.latitude + ", " + e.longitude);
            LatLng latLng2 = new LatLng(e.latitude, e.longitude);
            Marker endMarker = googleMap.addMarker(new MarkerOptions()
                    .position(latLng2).zIndex(1).title("Endpt"));
            addUserMarker(endMarker);

            // Centres on the destination at zoom 15; path mode later refits the camera to the
            // chosen route.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng2, 15));
            // Returning true consumes every marker click, so no info window opens and the camera
            // does not move; only camera markers react, by loading their preview.
            googleMap.setOnMarkerClickListener(marker -> {

                marker.hideInfoWindow();
                Log.e("path_MC", "Marker clicked - " + marker.getTitle());

                if (marker.getTitle().equals("snapshot")) {

                    marker.hideInfoWindow();

                    Log.i("imageclick", "marker key - " + marker.getSnippet());
                    Log.i("imageclick", "markerimg : " + keyToUrl.get(marker.getSnippet()));
                    String markerName = keyToName.get(marker.getSnippet());
                    Log.i("imageclick", " marker name : " + keyToName.get(marker.getSnippet()));

                    String snapUrl = keyToUrl.get(marker.getSnippet());
                    String snapName = keyToName.get(marker.getSnippet());

                    // The key comes from the marker's snippet; if a camera refresh has cleared the
                    // maps meanwhile, a lookup is null and the click is ignored.
                    if (snapUrl != null & snapName != null) {

                        // Same name rule as in getTraffsnapshot: the text before the first Latin
                        // letter.
                        String[] arrString = markerName.split("[a-zA-z]");
                        traffName = arrString[0]; // 標題
                        traffUrl = snapUrl; // url
                        curKey = marker.getSnippet();

                        loadTraffImage(snapUrl, traffName);

                    }
                }
                return true;
            });
            // The parse starts last, after reportlist is filled and the endpoint markers exist.
            TaskParseDirection taskParseDirection = new TaskParseDirection();
            taskParseDirection.execute(result);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // googleMap.clear in cleanUiElements removes the markers from the map, so the tracking
            // list is emptied with it; the camera refresh starts only after the clear so its new
            // markers survive.
            usermarkerList.clear();
            cleanUiElements();
            getTraffsnapshot();
        }
    }

    /**
     * Turns the Directions JSON into routes on a background thread and then, on the UI thread,
     * draws one blue polyline per route, splits the reports into the along-route and
     * near-destination lists, sets the route text and choice buttons, dismisses the progress
     * dialog and calls setAdapter.
     */
    public class TaskParseDirection extends AsyncTask<String, Void, List<List<HashMap<String, String>>>> {

        @Override
        public List<List<HashMap<String, String>>> doInBackground(String... jsonData) {
            JSONObject jObject;
            List<List<HashMap<String, String>>> routes = new ArrayList<>();

            try {
                jObject = new JSONObject(jsonData[0]);
                DirectionParser parser = new DirectionParser();

                // Starts parsing data
                routes = parser.parseDirections(jObject);
            } catch (JSONException e) {
                Log.e("error_TaskParse", "[PathMapActivty] [AsyncTask] TaskParseDirection failed : " + e.toString());
                e.printStackTrace();
            }
            // Empty when the response is not valid JSON, so no route is drawn.
            return routes;
        }

        @Override
        public void onPostExecute(List<List<HashMap<String, String>>> result) {
            super.onPostExecute(result);

            // Five slots per array; route i of the response uses slot i.
            PolylineOptions[] lopo = new PolylineOptions[5];
            routePoints = new ArrayList[5];
            durations = new String[5];
            distances = new String[5];

            // Both lists start as copies of every report and are filtered below; they hold the
            // same ReportList objects as reportlist, so remove(Object) finds each one.
            pathreportlist = new ArrayList<>(reportlist);

            endpostreportlist = new ArrayList<>(reportlist);

            // Traversing through all the routes
            for (int i = 0; i < result.size(); i++) {
                routePoints[i] = new ArrayList<LatLng>();
                lopo[i] = new PolylineOptions();
                // With one leg, as a request without waypoints returns, entry 0 of a route holds
                // the distance text, entry 1 the duration text and the rest the points, which is
                // why the point loop starts at 2.
                distances[i] = result.get(i).get(0).get("distance");
                durations[i] = result.get(i).get(1).get("duration");

                Log.i("locationset", "point[" + i + "] : " + routePoints[i] + " duration[" + i + "] : " + durations[i] + " distance[" + i + "] : " + distances[i]);

                for (int j = 2; j < result.get(i).size(); j++) {
                    HashMap<String, String> point = result.get(i).get(j);
                    double lat = Double.parseDouble(point.get("lat"));
                    double lng = Double.parseDouble(point.get("lng"));

                    routePoints[i].add(new LatLng(lat, lng));

                    Log.i("Pathpoint", "point[" + i + "] j[" + j + "] lat& lng : " + lat + ", " + lng);

                    // Every point of every route is checked against every report, so the work
                    // grows with points times reports.
                    for (int y = 0; y < reportlist.size(); y++) {

                        double reportlat2 = reportlist.get(y).reportlat;
                        double reportlng2 = reportlist.get(y).reportlng;
                        String rid = reportlist.get(y).reportid;

                        float[] distanceArray = new float[1];
                        Location.distanceBetween(lat, lng, reportlat2, reportlng2, distanceArray);

                        boolean isInDistance;

                        // Being within 300 m of any point is enough. Example: a report 250 m from
                        // a point of route 2 only stays in pathreportlist even while route 1 is
                        // selected; one 320 m from every point is dropped.
                        isInDistance = distanceArray[0] < 300;

                        Log.i("PathpointReport", "Reportid - " + rid + " line = " + i);

                        if (isInDistance) {

                            if (reportInDistance.get(rid) == false) {

                                Log.i("pathReport", "Reportid - " + rid + "Distance : "
                                        + distanceArray[0] + " ReportType : " + reportlist.get(y).reporttype + " inDistance : " + false + " , line = " + i);

                                // Marked once; later nearby points find it true and skip it.
                                reportInDistance.replace(rid, true);
                            }
                        }
                    }
                }
                Log.i("pathReport", "PathReport Size - " + pathreportlist.size());
                // 30 px wide, blue, geodesic and at zIndex 1.
                lopo[i].addAll(routePoints[i]);
                lopo[i].width(30);
                lopo[i].zIndex(1);
                lopo[i].color(Color.BLUE);
                lopo[i].geodesic(true);

                if (lopo[i] != null) {
                    // Drawing polyline in the Google Map for the i-th route
                    routePolylines.add(googleMap.addPolyline(lopo[i]));
                    Log.i("locationset", "Lines size - " + routePolylines.size());

                    Log.i("locationset", "LinesOption size - " + polylineOptionsList.size());

                    Log.e("Path Details", "Path " + i + " : " + distances[i] + ", " + durations[i]);

                } else {
                    Toast.makeText(_PathMapActivity.this.getApplicationContext(), "無法搜尋駕車路線", Toast.LENGTH_LONG).show();
                }
            }

            // Drops each report that no route came within 300 m of.
            for (int y = 0; y < reportlist.size(); y++) {

                String rid = reportlist.get(y).reportid;
                ReportList reportList = reportlist.get(y);

                Log.e("checkdis", "y[" + y + "] rid : " + rid + " inDistance : " + reportInDistance.get(rid) + " inDistancelist : " + reportInDistance.toString());
                Log.e("checkdis", "pathreportlistSize - " + pathreportlist.size() + " ReportlistSzie - " + reportlist.size());

                if (!(reportInDistance.get(rid))) {
                    pathreportlist.remove(reportList);
                    Log.i("checkdis", "reportid : " + rid + " - removed pathreportlist size - " + pathreportlist.size());
                }
            }

            Log.i("endpointlist", " endpostreportlist Total Size- " + endpostreportlist.size());

            for (int y = 0; y < reportlist.size(); y++) {
                String rid = reportlist.get(y).reportid;
                ReportList reportList = reportlist.get(y);
                Double lat = reportlist.get(y).reportlat;
                Double lng = reportlist.get(y).reportlng;

                Log.i("endpointlist", " endpostreportlist Checking .. ID- " + rid);

                boolean isOutDistance;

                float[] distanceArray = new float[1];
                Location.distanceBetween(endLatLng.latitude, endLatLng.longitude, lat, lng, distanceArray);
                // Example: a report 3200 m from the destination is dropped, one 2900 m away is
                // kept.
                isOutDistance = distanceArray[0] > 3000;

                Log.i("endpointlist", " endpostreportlist distance : " + distanceArray[0]);

                if (isOutDistance) {
                    endpostreportlist.remove(reportList);
                    Log.i("endpointlist", " endpostreportlist delete  ID- " + rid);
                }

                Log.i("endpointlist", " endpostreportlist size - " + endpostreportlist.size());

            }

            // All polylines start hidden; outside path mode no route is drawn, and in path mode
            // setAdapter's call to updateRouteChoiceUi then shows route 1. The text gives route
            // 1's duration with the suffix 鐘 and its distance in parentheses.
            if (routePolylines.size() > 0) {
                Log.e("Lines Size", String.valueOf(routePolylines.size()));

                if (isPathMode){routeChoice1Button.setVisibility(View.VISIBLE);}

                for (int j = 0; j < routePolylines.size(); j++) {
                    routePolylines.get(j).setVisible(false);
                    if (isPathMode) {
                        if (j == 0) {
                            routeChoice1Button.setVisibility(View.VISIBLE);
                        }
                        if (j == 1) {
                            routeChoice2Button.setVisibility(View.VISIBLE);
                        }
                        if (j == 2) {
                            routeChoice3Button.setVisibility(View.VISIBLE);
                        }
                    }
                }
                routeInfoText.setText(durations[0] + "鐘");
                routeInfoText2.setText("(" + distances[0] + ")");
            }

            // Route count captured by the click handlers below to know which polylines exist; it
            // equals routePolylines.size because each route adds one polyline.
            Integer plSize = result.size();

            // A listener is set only on buttons whose route exists; each one highlights its
            // button, dims the others, shows only its polyline, updates the text and fits the
            // camera to that route.
            for (int j = 0; j < routePolylines.size(); j++) {
                if (j == 0) {
                    routeChoice1Button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            routeChoice1Button.setBackgroundResource(R.drawable._activity_pathmap_routepopup_choiceborder_checked);
                            routeChoice1Button.setTextColor(Color.parseColor("#FFFFFF"));

                            routeChoice2Button.setBackgroundResource(R.drawable._activity_pathmap_routepopup_choiceborder_notchecked);
                            routeChoice2Button.setTextColor(Color.parseColor("#9FA09F"));

                            routeChoice3Button.setBackgroundResource(R.drawable._activity_pathmap_routepopup_choiceborder_notchecked);
                            routeChoice3Button.setTextColor(Color.parseColor("#9FA09F"));

                            routePolylines.get(0).setVisible(true);
                            if (plSize > 1) {
                                routePolylines.get(1).setVisible(false);
                            }
                            if (plSize > 2) {
                                routePolylines.get(2).setVisible(false);
                            }

                            routeInfoText.setText(durations[0] + "鐘");
                            routeInfoText2.setText("(" + distances[0] + ")");

                            zoomToRoute(googleMap, routePoints[0]);
                        }
                    });
                }

                if (j == 1) {
                    routeChoice2Button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            routeChoice2Button.setBackgroundResource(R.drawable._activity_pathmap_routepopup_choiceborder_checked);
                            routeChoice2Button.setTextColor(Color.parseColor("#FFFFFF"));

                            routeChoice1Button.setBackgroundResource(R.drawable._activity_pathmap_routepopup_choiceborder_notchecked);
                            routeChoice1Button.setTextColor(Color.parseColor("#9FA09F"));

                            routeChoice3Button.setBackgroundResource(R.drawable._activity_pathmap_routepopup_choiceborder_notchecked);
                            routeChoice3Button.setTextColor(Color.parseColor("#9FA09F"));

                            routePolylines.get(1).setVisible(true);
                            routePolylines.get(0).setVisible(false);
                            if (plSize > 2) {
                                routePolylines.get(2).setVisible(false);
                            }
                            routeInfoText.setText(durations[1] + "鐘");
                            routeInfoText2.setText("(" + distances[1] + ")");

                            zoomToRoute(googleMap, routePoints[1]);
                        }
                    });
                }

                if (j == 2) {
                    routeChoice3Button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            routeChoice3Button.setBackgroundResource(R.drawable._activity_pathmap_routepopup_choiceborder_checked);
                            routeChoice3Button.setTextColor(Color.parseColor("#FFFFFF"));

                            routeChoice1Button.setBackgroundResource(R.drawable._activity_pathmap_routepopup_choiceborder_notchecked);
                            routeChoice1Button.setTextColor(Color.parseColor("#9FA09F"));

                            routeChoice2Button.setBackgroundResource(R.drawable._activity_pathmap_routepopup_choiceborder_notchecked);
                            routeChoice2Button.setTextColor(Color.parseColor("#9FA09F"));

                            routePolylines.get(2).setVisible(true);
                            routePolylines.get(0).setVisible(false);
                            routePolylines.get(1).setVisible(false);

                            routeInfoText.setText(durations[2] + "鐘");
                            routeInfoText2.setText("(" + distances[2] + ")");

                            zoomToRoute(googleMap, routePoints[2]);
                        }
                    });
                }
            }

            try {
                // Any failure while dismissing is only logged, so the rest of the callback still
                // runs.
                progressBar.dismiss();
            } catch (Exception e) {
                Log.e("error_pathact", " Dismiss dialog failed : " + e.toString());
            }

            // Report markers and the list for the current mode are drawn only now, after
            // filtering.
            setAdapter();

            // Each route load ends with the map's traffic layer off.
            googleMap.setTrafficEnabled(false);
        }
    }

    /**
     * Runs on the thread started by RouteFetchTask.onPostExecute and appends to reportlist, which
     * must already exist. Each element of the JSON array becomes a ReportList carrying
     * MarkerOptions titled with the report id and an icon picked by type, and its id is seeded as
     * false in reportInDistance. On failure the reports read so far are kept and a toast is shown.
     */
    public final void updatepathreport() {

        HttpClient hc = new DefaultHttpClient();
        String uri = "https://traffic-service.example/index.php?file=api";
        HttpResponse resp;
        HttpGet get = new HttpGet(HttpClient2.resolve(uri));
        try {
            resp = hc.execute(get);
            HttpEntity e = resp.getEntity();
            InputStream in = e.getContent();
            String s;
            if (in != null) {
                s = readStream(in);
            } else
                s = "Did not work!";
            JSONArray jarray = new JSONArray(s);
            Log.e("debug_sam", "Marker size check " + jarray.length());
            for (int j = 0; j < jarray.length(); j++) {
                String time = jarray.getJSONObject(j).getString("time");
                String reporttype = jarray.getJSONObject(j).getString("report_type");
                // Drops the last three characters before matching, e.g. a 12-character value keeps
                // its first 9; the unchanged value is passed as the constructor's last argument.
                reporttype = reporttype.substring(0, reporttype.length() - 3);
                String reportloc = jarray.getJSONObject(j).getString("name");
                String reportmp3 = jarray.getJSONObject(j).getString("mp3");
                String reportuser = jarray.getJSONObject(j).getString("userName");
                String reportid = jarray.getJSONObject(j).getString("rt_report_id");
                String reportlike = jarray.getJSONObject(j).getString("like");
                String reportdis = jarray.getJSONObject(j).getString("dislike");
                String streetname = jarray.getJSONObject(j).getString("street_name");
                // Picks the first comma-separated part that is not exactly "Unnamed Road"; parts
                // are not trimmed, so "Unnamed Road, Kowloon" gives " Kowloon" with a leading
                // space, and a name made only of unnamed parts falls back to "Unnamed Road".
                String[] parts = streetname.split(","); // 使用, 規則拆分
                String firstWord = null; // 第一個單字
                for (String string : parts) {  // 迴圈遍歷拆分後的字串陣列
                    Log.e("stnamepath", "All route result : " + string);
                    if (!string.equals("Unnamed Road") && firstWord == null) { // 判斷條件:第一個字串為空 並且 字串陣列中的元素不為「Unnamed Road」
                        Log.e("stnamepath", "first route result [Without Unnamed Road] : " + string);
                        firstWord = string; // 儲存第一個元素
                    }
                }

                if (firstWord == null) {
                    firstWord = "Unnamed Road";
                }

                double reportlat = jarray.getJSONObject(j).getDouble("lat");
                double reportlng = jarray.getJSONObject(j).getDouble("long");

                MarkerOptions reportmarkero = null;
                LatLng reportlatLng = new LatLng(reportlat, reportlng);
                reportmarkero = new MarkerOptions();
                reportmarkero.position(reportlatLng);
                reportmarkero.title(reportid);

                // Six known types get a 160 by 160 icon; any other type keeps the default marker
                // icon.
                if (reporttype.equals("speedTrap")) {
                    reportmarkero.icon(BitmapDescriptorFactory.fromBitmap(loadResizedBitmap("_report_type06", 160, 160)));

                } else if (reporttype.equals("police")) {
                    reportmarkero.icon(BitmapDescriptorFactory.fromBitmap(loadResizedBitmap("_report_type02", 160, 160)));

                } else if (reporttype.equals("accident")) {
                    reportmarkero.icon(BitmapDescriptorFactory.fromBitmap(loadResizedBitmap("_report_type03", 160, 160)));

                } else if (reporttype.equals("congestion")) {
                    reportmarkero.icon(BitmapDescriptorFactory.fromBitmap(loadResizedBitmap("_report_type01", 160, 160)));

                } else if (reporttype.equals("danger")) {
                    reportmarkero.icon(BitmapDescriptorFactory.fromBitmap(loadResizedBitmap("_report_type04", 160, 160)));

                } else if (reporttype.equals("roadblock")) {
                    reportmarkero.icon(BitmapDescriptorFactory.fromBitmap(loadResizedBitmap("_report_type05", 160, 160)));

                }
                reportlist.add(new ReportList(reporttype, reportloc, time, reportlat, reportlng, reportmp3, reportuser, reportlike, reportdis, reportid, reportmarkero, firstWord, jarray.getJSONObject(j).getString("report_type")));
                Log.e("debug_sam", "Path Report List Check : " + j + " " + reportlist.get(j).reporttype + " " + reportlist.get(j).reportlocation + " " + reportlist.get(j).reporttime + " " + reportlist.get(j).reportlat + " " + reportlist.get(j).reportlng + " " + reportlist.get(j).reportmp3url + " " + reportlist.get(j).reportuser + " " + reportlist.get(j).reportlike + " " + reportlist.get(j).reportdis + " " + reportlist.get(j).reportid + " " + reportlist.get(j).streetname);
                // Seeds every report as off-route; TaskParseDirection reads this entry for each
                // report, so it has to exist.
                reportInDistance.put(reportid, false);
                // Read once per report and only logged; a non-200 body that still parses is used.
                StatusLine statusLine = resp.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if (statusCode != 200) {
                    Log.e("error_update", "[PathMapActivity] [Report Server] Failed to get report marker server response");
                }
            }
        } catch (IOException | JSONException e) {
            Log.e("error_update", "[PathMapActivity] updatepathreport() failed : " + e.getMessage());
            ToastHelper.show(_PathMapActivity.this, "網絡異常");
        }
    }

    /**
     * Fits the camera to the bounding box of all points with 100 px padding; a null map or a null
     * or empty list leaves the camera as it is.
     */
    public void zoomToRoute(GoogleMap googleMap, List<LatLng> coords) {
        if (googleMap == null || coords == null || coords.isEmpty()) return;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng coord : coords) {
            builder.include(coord);
        }
        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
    }

    /**
     * Builds the screen from the endpoints, the map request, the views and the report receiver;
     * network work waits for onMapReady.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout._activity_pathmap);
        // 物理按鈕
        try {
            backPressHelper = new UserLevelInfo(this);
        } catch (JSONException e) {
            // A JSONException from the helper aborts creation.
            throw new RuntimeException(e);
        }

        progressBar = new ProgressDialog(_PathMapActivity.this);

        prefs = this.getSharedPreferences("wespeed_preferences", Context.MODE_PRIVATE);

        // ACT_FROM must be present. "fromMain" takes both ends from the extras, where absent
        // coordinates read as 0; any other value restores both from preferences.
        fromAction = getIntent().getStringExtra("ACT_FROM");

        if (fromAction.equals("fromMain")) {
            startLatLng = new LatLng(getIntent().getDoubleExtra("START_LAT", 0), getIntent().getDoubleExtra("START_LONG", 0));
            endLatLng = new LatLng(getIntent().getDoubleExtra("END_LAT", 0), getIntent().getDoubleExtra("END_LONG", 0));
            startName = getIntent().getStringExtra("START_NAME");
            endName = getIntent().getStringExtra("END_NAME");
        } else {
            // The button texts are set once the views are looked up below
            if (prefs.contains("USER_ROUTE_START_NAME")) {
                // Coordinates are stored as the raw long bits of the doubles, so a missing key
                // reads 0 and decodes to 0.0; an endpoint whose name key is missing stays unset.
                Double lat = Double.longBitsToDouble(prefs.getLong("USER_ROUTE_START_LAT", 0));
                Double lng = Double.longBitsToDouble(prefs.getLong("USER_ROUTE_START_LONG", 0));
                startName = prefs.getString("USER_ROUTE_START_NAME", "無名路");
                startLatLng = new LatLng(lat, lng);
            }
            if (prefs.contains("USER_ROUTE_END_NAME")) {
                Double lat = Double.longBitsToDouble(prefs.getLong("USER_ROUTE_END_LAT", 0));
                Double lng = Double.longBitsToDouble(prefs.getLong("USER_ROUTE_END_LONG", 0));
                endName = prefs.getString("USER_ROUTE_END_NAME", "無名路");
                endLatLng = new LatLng(lat, lng);
            }
        }

        // Gives the button labels a text when no name was supplied.
        if (startName == null) {
            startName = "unknown";
        }
        if (endName == null) {
            endName = "unknown";
        }

        SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.activity_pathmap_map);
        // onMapReady, and with it the first route load, runs once the map is ready.
        supportMapFragment.getMapAsync(this);
        mapView = supportMapFragment.getView();
        mapView.setVisibility(View.VISIBLE);

        backButton = findViewById(R.id.activity_pathmap_backbtn);
        backButton.setOnClickListener(this);

        routePopupLayout = findViewById(R.id.activity_pathmap_routepopuplinear);

        routeTestButton = findViewById(R.id.activity_pathmap_routetest);
        routeTestButton.setOnClickListener(this);

        routeChoice1Button = findViewById(R.id.activity_pathmap_routepopupchoice1);
        routeChoice2Button = findViewById(R.id.activity_pathmap_routepopupchoice2);
        routeChoice3Button = findViewById(R.id.activity_pathmap_routepopupchoice3);
        trafficToggleButton = findViewById(R.id.activity_pathmap_routepopupchoice4);
        trafficToggleButton.setOnClickListener(this);
        routeInfoText = findViewById(R.id.activity_pathmap_routeinfo);
        routeInfoText2 = findViewById(R.id.activity_pathmap_routeinfo2);
        startImgLayout = findViewById(R.id.activity_pathmap_searchstart_img);
        swapButton = findViewById(R.id.activity_pathmap_search_swiImg);
        swapButton.setOnClickListener(this);

        startSearchButton = findViewById(R.id.activity_pathmap_searchstart);
        startSearchButton.setOnClickListener(this);
        startSearchButton.setSelected(true);

        endSearchButton = findViewById(R.id.activity_pathmap_searcheend);
        endSearchButton.setOnClickListener(this);
        endSearchButton.setSelected(true);

        routeReportList = findViewById(R.id.activity_pathmap_routereportlist);
        navStartButton = findViewById(R.id.activity_pathmap_routepopup_navstart);
        navStartButton.setOnClickListener(this);

        searchStartLayout = findViewById(R.id.activity_pathmap_searchstart_layout);
        searchStartLayout.setVisibility(View.GONE);

        traffSnapshotButton = findViewById(R.id.pathmap_traffsnapshot);
        traffSnapshotButton.setOnClickListener(this);

        traffSnapshotNameText = findViewById(R.id.pathmap_traffsnapshotname);

        emptyResultText = findViewById(R.id.activity_pathmap_routereportlist_result);
        emptyResultText.setVisibility(View.GONE);

        navRoutePlayButton = findViewById(R.id.activity_pathmap_routepopup_navrouteplay);
        navRoutePlayButton.setOnClickListener(this);

        // Names over 32 characters keep the first 31 plus "...": a 40-character name becomes 34
        // characters, while a 32-character one is kept whole.
        if (startName.length() > 32) {
            startName = startName.substring(0, 31) + "...";
        }
        if (endName.length() > 32) {
            endName = endName.substring(0, 31) + "...";
        }
        startSearchButton.setText(startName);
        endSearchButton.setText(endName);

        // Paired with unregisterReceiver in onDestroy.
        registerReportReceiver();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        setupMap(googleMap);
    }

    /**
     * Shows the progress dialog until TaskParseDirection ends, picks the map style, installs the
     * zoom listener and starts the first route load. Without fine or coarse location permission
     * neither the listener nor the route load is set up, so no route is requested.
     */
    public final void setupMap(GoogleMap googleMap) {
        progressBar.setMessage("Loading. . .");
        progressBar.show();
        this.googleMap = googleMap;
        trafficToggleButton.setVisibility(trafficLayerAllowed() ? View.VISIBLE : View.GONE);
        SimpleDateFormat sdf = new SimpleDateFormat("HH", Locale.getDefault());
        Integer hourOfDay = Integer.parseInt(sdf.format(new Date()));
        // Day is any hour from 7 to 17 of the local clock; e.g. hour 17 counts as day and 18 as
        // night, so with the preference on the night style applies from 18:00 to 06:59.
        boolean isDay = (hourOfDay >= 7 && hourOfDay <= 17);

        if (PrefsHelper.getBoolean(this, "googlemap_darktheme", false) && !isDay) {  // night mode
            backButton.setBackgroundResource(R.drawable._backwhite);
            this.googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.nightmode_map));
        }

        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            // The location dot and compass stay off even with permission granted.
            this.googleMap.setMyLocationEnabled(false);
            this.googleMap.getUiSettings().setCompassEnabled(false);

            this.googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {

                    double zoompt = cameraPosition.zoom;

                    // Zooming out below 12.5 removes the camera markers once; zooming back above
                    // it refetches the cameras, which clears the maps and, outside path mode, adds
                    // the markers again. A zoom of exactly 12.5 triggers neither. Example: 13 to
                    // 12 removes, 12 to 13 refetches.
                    if ((zoompt < 12.5) && !(isZoomedOut)) {
                        removeMarkers(snapshotTitle);
                        isZoomedOut = true;
                    }
                    if ((zoompt > 12.5) && (isZoomedOut)) {
                        getTraffsnapshot();
                        isZoomedOut = false;
                    }
                }
            });

            directionUrl = buildDirectionUrl(startLatLng, endLatLng, "driving");
            directionTask = new RouteFetchTask().execute(directionUrl);

        }
    }

    /**
     * Listens for the PathReport broadcast and animates the camera to the report's coordinates at
     * zoom 17; missing coordinates read as 0.0 from the Bundle, and hasReportTarget records that a
     * report was targeted.
     */
    public void registerReportReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                Bundle mbundle = intent.getExtras();
                if (intent.getAction().equals("PathReport"))
                {
                    Log.i("Broadcast-Receiver", "PathReport");
                    Double tr_lat = mbundle.getDouble("reportlat");
                    Double tr_long = mbundle.getDouble("reportlng");
                    Log.i("Broadcast-Receiver", "_PathMap - report tar lat : " + tr_lat + " lng : " + tr_long);
                    hasReportTarget = true;
                    LatLng latLng = new LatLng(tr_lat, tr_long);
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
                }
            }
        };

        IntentFilter intf = new IntentFilter("PathReport");
        // ReportListAdapter sends it to this app only.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(broadcastReceiver, intf, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(broadcastReceiver, intf);
    }

    // 接收傳送回來的資料
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("Main -> Routing_main", "onActivityResult  requestCode=" + requestCode + " resultCode=" + resultCode);
        // Request 6 comes from the destination picker outside path mode and 76 from it or the
        // start picker in path mode; 26 is the destination picker's result code and 17 the start
        // picker's. The new point is read from preferences, not from data.
        if (requestCode == 6 && resultCode == 26) {
            Double end_lat = Double.longBitsToDouble(prefs.getLong("USER_ROUTE_END_LAT", 0));
            Double end_long = Double.longBitsToDouble(prefs.getLong("USER_ROUTE_END_LONG", 0));
            String end_name = prefs.getString("USER_ROUTE_END_NAME", "無名路");
            Log.e("debug_sam_main", "Route End" + end_lat + ", " + end_long);
            endLatLng = new LatLng(end_lat, end_long);
            endName = end_name;
            endSearchButton.setText(end_name);

            isPathMode = false;
            Log.i("addSnap", "resquest = 6, result = 16 , pathmode = " + isPathMode);
            // Same clears as cleanUiElements, with the first exception skipping the rest; the new
            // task's onPreExecute clears again.
            try {
                googleMap.clear();
                reportInDistance.clear();
                reportlist.clear();
                pathreportlist.clear();
                endpostreportlist.clear();
                polylineOptionsList.clear();
                routePolylines.clear();
            } catch (Exception e) {
                Log.e("error_pathact", "[PathActivity] clearStorage failed : " + e.toString());
            }
            directionUrl = buildDirectionUrl(startLatLng, endLatLng, "driving");
            directionTask = new RouteFetchTask().execute(directionUrl);
        }
        // Start changed: path mode stays as it was and the route is reloaded from the new start.
        if (requestCode == 76 && resultCode == 17) {
            startLatLng = new LatLng(Double.longBitsToDouble(prefs.getLong("USER_ROUTE_START_LAT", 0)), Double.longBitsToDouble(prefs.getLong("USER_ROUTE_START_LONG", 0)));
            startName = prefs.getString("USER_ROUTE_START_NAME", "無名路");
            startSearchButton.setText(startName);
            directionUrl = buildDirectionUrl(startLatLng, endLatLng, "driving");
            directionTask = new RouteFetchTask().execute(directionUrl);
        }
        // Destination picked while in path mode: the new end point is loaded and path mode stays
        // on for the new route.
        if (requestCode == 76 && resultCode == 26) {
            Double end_lat = Double.longBitsToDouble(prefs.getLong("USER_ROUTE_END_LAT", 0));
            Double end_long = Double.longBitsToDouble(prefs.getLong("USER_ROUTE_END_LONG", 0));
            String end_name = prefs.getString("USER_ROUTE_END_NAME", "無名路");
            Log.e("debug_sam_main", "Route End" + end_lat + ", " + end_long);
            endLatLng = new LatLng(end_lat, end_long);
            endName = end_name;
            endSearchButton.setText(end_name);

            isPathMode = true;
            Log.i("addSnap", "resquest = 76, result = 17 , pathmode = " + isPathMode);
            directionUrl = buildDirectionUrl(startLatLng, endLatLng, "driving");
            directionTask = new RouteFetchTask().execute(directionUrl);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        backPressHelper.handleBack(this);// 物理按鈕
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_pathmap_backbtn:
                backPressHelper.handleBack(this);
                break;
            case R.id.activity_pathmap_routepopup_navstart:
                // The first press switches to path mode and relabels the button; a later press,
                // with path mode on, starts navigation. If checkPathMode throws, for example when
                // no route was drawn, the mode and label are restored and a toast is shown.
                if (isPathMode==false){
                isPathMode = true;
                navStartButton.setText("導航出發");
                try {
                    checkPathMode();
                    } catch (Exception ex) {
                    Log.e("error_pathact", "[PathActivity] checkpathmode failed : " + ex);
                    isPathMode = false;
                    navStartButton.setText("路線選擇");
                    ToastHelper.show(_PathMapActivity.this, "發生錯誤");
                    }
                }else{
                    startFloatingNavigation();
                }
                break;

            case R.id.activity_pathmap_routepopup_navrouteplay:
                Log.e("navplayreport", " onClick - playReport");
                // Playback starts only when the media service reports isEnable(2); otherwise a
                // toast asks the user to wait.
                if (FloatingButtonService.getMediaService().isEnable(2)) {
                    navigatePlayReport();
                } else {
                    ToastHelper.show(this.getApplicationContext(), "請先等待廣播結束");
                }
                break;

            case R.id.activity_pathmap_searchstart:
                // The start picker answers 17 after writing the USER_ROUTE_START_* keys.
                Intent startIntent = new Intent(_PathMapActivity.this, _LocationsetStartActivity.class);
                startIntent.putExtra("ROUTE_ACTION", "pathmapstart");
                startActivityForResult(startIntent, 76);
                break;

            case R.id.activity_pathmap_searcheend:
                Intent intent = new Intent(_PathMapActivity.this, _LocationsetEndActivity.class);
                intent.putExtra("ROUTE_ACTION", "pathmapstart");

                // The request code tells onActivityResult which mode the destination was picked
                // in: 6 clears path mode, 76 keeps it on.
                if (!isPathMode) {
                    startActivityForResult(intent, 6);
                } else {
                    startActivityForResult(intent, 76);
                }

                break;

            case R.id.activity_pathmap_routepopupchoice4:
                Log.e("traffenable", "isTraffEnable " + trafficEnabled);
                // Flips the button's look and the map's traffic layer together.
                if (!trafficEnabled) {
                    trafficEnabled = true;
                    trafficToggleButton.setBackgroundResource(R.drawable._activity_pathmap_routepopup_choiceborder_checked);
                    trafficToggleButton.setTextColor(Color.parseColor("#FFFFFF"));

                    googleMap.setTrafficEnabled(true);
                } else if (trafficEnabled) {
                    trafficEnabled = false;
                    trafficToggleButton.setBackgroundResource(R.drawable._activity_pathmap_routepopup_choiceborder_notchecked);
                    trafficToggleButton.setTextColor(Color.parseColor("#9FA09F"));

                    googleMap.setTrafficEnabled(false);
                }
                break;

            case R.id.pathmap_traffsnapshot:

                // Opens the snapshot screen only after camera markers were placed and all three
                // collections are non-empty; curKey is null until a camera marker has been
                // clicked.
                if (snapshotsLoaded) {

                    Log.i("intentCheck", "url : " + traffUrls.toString());
                    Log.i("intentCheck", "name : " + traffNames.toString());
                    Log.i("intentCheck", "key : " + nearKeys.toString());

                    if ((traffUrls.size() != 0)
                            && (traffNames.size() != 0)
                            && (nearKeys.size() != 0)) {

                        Intent snapshotintent = new Intent(_PathMapActivity.this, _TraffSnapshotActivity.class);
                        snapshotintent.putExtra("url", traffUrls);
                        snapshotintent.putExtra("name", traffNames);
                        snapshotintent.putExtra("key", nearKeys);
                        snapshotintent.putExtra("curkey", curKey);
                        Log.e("getCurImage", "nearTraffurl size - " + traffUrls.size());

                        startActivity(snapshotintent);
                    }
                }
                break;

            // Pressing this button has no effect.
            case R.id.activity_pathmap_routetest:

                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Starts navigation with the floating service unless inited_floating is already 1, which the
     * navigation launchers set, in which case it returns at once. Only API 23 and newer with the
     * value 0 go on: without overlay permission a dialog leads to the overlay settings, and with
     * it the stored nav_map picks Google Maps or Gaode, or the chooser opens when none is stored.
     */
    public void startFloatingNavigation() {
        int initFloating = PrefsHelper.getInt(this, "inited_floating", 0);

        if (initFloating == 1) {
            return;
        }

        if (initFloating == 0 && Build.VERSION.SDK_INT >= 23) {
            boolean enabled = Settings.canDrawOverlays(this);
            if (!enabled) {
                Log.e("debug_tom", "ok ver");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.SYS_MSG));
                builder.setMessage("請授權WESPEED可顯示在其他應用程式之上");
                builder.setNegativeButton("取消", null);
                builder.setPositiveButton("前住設定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Request code 0 has no branch in onActivityResult, so returning from
                        // settings does nothing until the button is pressed again.
                        startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 0);
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                Log.i("Ray_main", "Ready - FloatService");

                try {
                    String navMap = PrefsHelper.getString(_PathMapActivity.this, "nav_map", "null");

                    if (navMap.equals("GOOGLE_MAP")) {
                        startGoogleMapsNav();
                    } else if (navMap.equals("GAODE_MAP")) {
                        startGDMapsNav();
                    } else {
                        // No navigation map chosen yet
                        showNavigationChooser();
                    }
                } catch (Exception e) {
                    Log.i("error_pathstart", "[PathMapActivity] startfloating btn failed : " + e.toString());
                }
            }
        }
    }

    @Override
    public void onDestroy() {

        // Dismissed before destruction so the dialog's window is not leaked.
        if (progressBar != null && progressBar.isShowing()) {
            progressBar.dismiss();
        }
        // Pairs with the registration in onCreate.
        unregisterReceiver(broadcastReceiver);

        super.onDestroy();
    }

    /**
     * Holds no activity state; it turns a Directions response into routes stored as flat lists of
     * string maps, the layout TaskParseDirection reads.
     */
    public static class DirectionParser {

        /**
         * Receives a JSONObject and returns a list of lists containing latitude and longitude values
         */
        public List<List<HashMap<String, String>>> parseDirections(JSONObject jObject) {

            List<List<HashMap<String, String>>> routes = new ArrayList<List<HashMap<String, String>>>();
            JSONArray jRoutes;
            JSONArray jLegs;
            JSONArray jSteps;

            // A malformed route stops parsing and the routes added so far are returned; a response
            // without "routes" gives an empty list.
            try {
                // Get route info
                jRoutes = jObject.getJSONArray("routes");

                // Traversing all routes
                for (int i = 0; i < jRoutes.length(); i++) {
                    jLegs = ((JSONObject) jRoutes.get(i)).getJSONArray("legs");
                    List path = new ArrayList<HashMap<String, String>>();

                    // Traversing all legs
                    for (int j = 0; j < jLegs.length(); j++) {

                        // For each leg: a distance text map, a duration text map, then one map per
                        // decoded point of its steps.
                        JSONObject jDistance = ((JSONObject) jLegs.get(j)).getJSONObject("distance");
                        HashMap<String, String> map0 = new HashMap<String, String>();
                        map0.put("distance", jDistance.getString("text"));

                        JSONObject jDuration = ((JSONObject) jLegs.get(j)).getJSONObject("duration");
                        HashMap<String, String> map1 = new HashMap<String, String>();
                        map1.put("duration", jDuration.getString("text"));

                        path.add(map0);
                        path.add(map1);

                        jSteps = ((JSONObject) jLegs.get(j)).getJSONArray("steps");

                        // Traversing all steps
                        for (int k = 0; k < jSteps.length(); k++) {
                            String polyline = (String) ((JSONObject) ((JSONObject) jSteps.get(k)).get("polyline")).get("points");
                            List<LatLng> list = decodePolyline(polyline);

                            // Traversing all points
                            for (int l = 0; l < list.size(); l++) {
                                HashMap<String, String> hm = new HashMap<String, String>();
                                hm.put("lat", Double.toString(list.get(l).latitude));
                                hm.put("lng", Double.toString(list.get(l).longitude));
                                path.add(hm);
                            }
                        }
                    }
                    // A route is added only after all its legs parsed, so a failure part-way drops
                    // that route and every later one.
                    routes.add(path);
                }
            } catch (JSONException e) {
                Log.e("error_directJSON", "[PathMapActivity] directionJsonPARSER failed : " + e.toString());
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("error_directJSON", "[PathMapActivity] directionJsonPARSER failed : " + e.toString());
            }
            return routes;
        }

        /**
         * Method to decode polyline points
         */
        public final List<LatLng> decodePolyline(String polyString) {

            // Decodes the Encoded Polyline format: each value is a run of characters minus 63,
            // each carrying 5 bits, low bits first, with 0x20 marking that another chunk follows;
            // the low bit of the result is the sign and the rest the magnitude. Values are deltas
            // from the previous point in units of 1e-5 degrees. Example: "A@" decodes 'A' to 2,
            // meaning +1, and '@' to 1, meaning -1, giving the point (0.00001, -0.00001).
            List<LatLng> polylinePoint = new ArrayList<>();

            int index = 0;
            int len = polyString.length();
            int lat = 0, lng = 0;

            while (index < len) {
                int b, shift = 0, result = 0;
                do {
                    // Input that ends inside a value makes charAt throw, which parseDirections'
                    // general catch logs.
                    b = polyString.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                lat += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

                shift = result = 0;
                do {
                    b = polyString.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                lng += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
                double latDouble = ((double) lat) / 1E5;
                double longDouble = ((double) lng) / 1E5;

                polylinePoint.add(new LatLng(latDouble, longDouble));
            }
            return polylinePoint;
        }
    }
}
