/*
 * Lets the user choose a route start point and writes it to shared preferences under the
 * USER_ROUTE_START_LAT, _LONG and _NAME keys. The point can come from saved history, a place
 * search limited to Hong Kong, the saved home or work address, or the stored current location. The
 * ROUTE_ACTION extra decides what a pick does next: "mainstart2" opens the end-point screen and
 * forwards its result, and "pathmapstart" returns result code 17 to the caller. Typing in the
 * search box is debounced by a timer before searchPoi calls the map search service; onPoiSearched
 * then replaces the list's adapter and click handler with search results, and clearing the box
 * puts history back. Coordinates pass through preferences as double bits stored in longs. History
 * is a JSON list under SearchHistoryList: recordHistory appends to it and loadHistory reads it
 * newest first.
 */
package com.zensalia.wespeed.control;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zensalia.wespeed.R;
import com.zensalia.wespeed.model.LocationResult;
import com.zensalia.wespeed.model.MapHistory;
import com.cyteLin.notify.CoordConverter;
import com.zqc.opencc.android.lib.ConversionType;
import com.cyteLin.notify.HistoryAdapter;
import com.cyteLin.notify.LocationResultAdapter;
import com.zqc.opencc.android.lib.ChineseConverter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own click listener for the back, home, work and current-location rows, and as the
 * listener for the asynchronous place search.
 */
public class _LocationsetStartActivity extends AppCompatActivity implements View.OnClickListener, PoiSearch.OnPoiSearchListener {
    /**
     * Backs the search-result adapter. onPoiSearched clears and refills this same list on every
     * search.
     */
    public List<LocationResult> searchResults = new ArrayList<>();
    /**
     * Used only by recordHistory when nothing is stored yet. It keeps its contents for the life of
     * this activity.
     */
    public List<MapHistory> historyList = new ArrayList<>();
    public ListView searchList;
    public HistoryAdapter historyAdapter;
    public TextView titleText, homeText, workText, curLocText;
    public ImageButton backButton;
    public LinearLayout curLocLayout, homeLayout, workLayout;
    public EditText searchText;
    /**
     * Set once in onCreate from the ROUTE_ACTION extra. Every pick handler compares it with
     * "mainstart2" and "pathmapstart", and a pick with any other value writes no route start.
     */
    public String routeAction;
    /**
     * Holds the route start keys, the home and work addresses, and the current location. All
     * coordinates are stored as Double.doubleToLongBits values in long entries.
     */
    public SharedPreferences prefs;
    /**
     * poiSearch and poiQuery are replaced on every call to searchPoi, so only the latest search
     * has a listener attached here.
     */
    public PoiSearch poiSearch;
    public PoiSearch.Query poiQuery;

    /**
     * Asks for the first page, at most 5 places, matching the query inside the Hong Kong region.
     * The call returns at once, and results arrive later in onPoiSearched on this activity.
     */
    public final void searchPoi(String query) throws AMapException {
        poiQuery = new PoiSearch.Query(query, "", "香港特别行政区");
        poiQuery.setPageSize(5);
        poiQuery.setPageNum(0);
        poiSearch = new PoiSearch(this, poiQuery);
        poiSearch.setOnPoiSearchListener(this);
        poiSearch.searchPOIAsyn();
        return;
    }

    @Override
    public void onPoiItemSearched(PoiItem item, int rCode) {
        // Single-item lookups are never started here, so this callback has nothing to do.
        return;
    }

    /**
     * Called asynchronously with the page requested in searchPoi, at most 5 items. Each item is
     * renamed, has its coordinates converted and gets a distance before it is listed. A failed
     * search brings no result and leaves the list as it is.
     */
    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        // Any code other than success returns before the list is touched, so the list keeps
        // showing whatever it showed before.
        if (rCode != AMapException.CODE_AMAP_SUCCESS) return;
        searchList = findViewById(R.id.activity_locationset_searchlist);
        // The adapter wraps searchResults itself, so the clear and the adds below are what it
        // shows once it is attached at the end of the loop.
        LocationResultAdapter resultAdapter=new LocationResultAdapter(getApplicationContext(), searchResults);

        searchResults.clear();
        for (int i = 0; i < result.getPois().size(); i++) {
            PoiItem poiItem = result.getPois().get(i);
            // The display name is the item's toString value, converted to Hong Kong traditional
            // characters before it is stored.
            String name = poiItem.toString();
            // Name to HK traditional Chinese
            name = ChineseConverter.convert(name, ConversionType.S2HK, getApplicationContext());

            // The service-supplied distance is only logged. The distance stored on the result is
            // computed below from the saved current location.
            int distance = poiItem.getDistance();
            double origLat =   poiItem.getLatLonPoint().getLatitude();
            double origLong =   poiItem.getLatLonPoint().getLongitude();
            // The returned array is read as latitude at index 0 and longitude at index 1. These
            // converted values are what get stored, recorded into history and used for the
            // distance.
            double[] convLatLong = CoordConverter.toWgs(origLat, origLong);
            double lat = convLatLong[0];
            double lon = convLatLong[1];

            // A missing key defaults to long 0, which decodes to 0.0. That value fails the Hong
            // Kong box test below, so every result then gets distance 0.
            Double curLat = Double.longBitsToDouble(prefs.getLong("USER_CURLOC_LAT", 0));
            Double curLong = Double.longBitsToDouble(prefs.getLong("USER_CURLOC_LONG", 0));

            Log.i("amapSearch", "=== Poiitem ===  " + "Name" + name);
            Log.i("amapSearch", "=== Poiitem ===  " + "distance" + distance);
            Log.i("amapSearch", "=== Poiitem ===  " + "lat,lng = (" + lat + ", " + lon + ")");

            LocationResult r = new LocationResult();
            r.name=name;
            r.latitude=lat;
            r.longitude=lon;

            // The user's location must lie inside this latitude and longitude box for a real
            // distance to be computed. Outside it, or with no stored location, the distance is set
            // to 0.0.
            if ((curLat < 22.153888890) || (curLat > 22.556666662) || (curLong < 113.82587) || (curLong > 114.441666667)) {
                // currentlat & long if outside HK get distance = 0;
                r.distance = 0.0;
            }
            else {
                // Get the distance between record location and current User's location
                float[] distanceResults = new float[1];
                android.location.Location.distanceBetween(curLat, curLong, lat, lon, distanceResults);
                // Converts metres to kilometres rounded to one decimal. For example, 2345 m gives
                // 2.345, times 10 is 23.45, which rounds to 23, and 23 / 10.0 is 2.3 km.
                double dist = Math.round(distanceResults[0]/1000*10)/10.0;
                r.distance=dist;
            }
            searchResults.add(r);
        }
        // Attaching the adapter replaces the history adapter. The click handler below likewise
        // replaces the history handler until the search box is cleared again.
        searchList.setAdapter(resultAdapter);

        // Select each search result
        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                              // Tapping a search result writes the START route keys,
                                              // like the other pick sources: mainstart2 goes on to
                                              // the end-point screen, pathmapstart returns 17.
                                              public void onItemClick(AdapterView<?> parent, View view,
                                                                     int position, long id) {
                                                 // The item is taken from the adapter, so the
                                                 // position indexes into the list currently shown,
                                                 // which is searchResults.
                                                 LocationResult i = (LocationResult) parent.getAdapter().getItem(position);

                                                 String name = i.name;
                                                 Log.e("debug_harry", "ACTION CHECK"  + routeAction);

                                                 // 點下去會去寫START的值
                                                  if (routeAction.equals("mainstart2")) {
                                                      // 取得使用者選擇的位置
                                                      SharedPreferences.Editor editor = prefs.edit();
                                                      // Coordinates are written as double bits so that
                                                      // readers can decode them with
                                                      // Double.longBitsToDouble, as this class does for
                                                      // the current location.
                                                      editor.putLong("USER_ROUTE_START_LAT", Double.doubleToLongBits(i.latitude));
                                                      editor.putLong("USER_ROUTE_START_LONG", Double.doubleToLongBits(i.longitude));
                                                      editor.putString("USER_ROUTE_START_NAME", name);
                                                      editor.apply();
                                                      Log.e("debug_harry", "Action : mainstart - From Search - LocationSetEnd DONE");
                                                      Intent endSetIntent = new Intent(_LocationsetStartActivity.this, _LocationsetEndActivity.class);
                                                      endSetIntent.putExtra("ROUTE_ACTION", "mainstart2");
                                                      // Because this activity finishes straight away,
                                                      // FORWARD_RESULT passes whatever result the end
                                                      // screen sets back to the activity that started this
                                                      // one.
                                                      endSetIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                                      startActivity(endSetIntent);
                                                      finish();
                                                  }
                                                  if (routeAction.equals("pathmapstart")) {
                                                      // 取得使用者選擇的位置
                                                      SharedPreferences.Editor editor = prefs.edit();
                                                      editor.putLong("USER_ROUTE_START_LAT", Double.doubleToLongBits(i.latitude));
                                                      editor.putLong("USER_ROUTE_START_LONG", Double.doubleToLongBits(i.longitude));
                                                      editor.putString("USER_ROUTE_START_NAME", name);
                                                      editor.apply();
                                                      Log.e("debug_harry", "Action : mainstart - From Search - LocationSetEnd DONE");
                                                      // The result code must be set before finish so that
                                                      // the caller receives 17.
                                                      setResult(17);
                                                      finish();
                                                  }


                                                  // 取得system current time
                                                  MapHistory history = new MapHistory();
                                                  history.name = i.name;
                                                  history.latitude = i.latitude;
                                                  history.longitude = i.longitude;
                                                  history.date = new Date(System.currentTimeMillis());
                                                  // recordHistory skips places whose exact latitude
                                                  // and longitude are already stored.
                                                  recordHistory(history);
                                              }
                                          }
        );
    } // onPoiSearched

    /**
     * Reads the saved home or work address, using the placeholder text when the key is absent, and
     * shows it shortened on the matching row. Any other locationType sets no text.
     */
    public void showAddress(String locationType) {
        String addressString = "";
        String addressTruncatedString = "";
        // 搜寻是否有填写地址
        if(locationType.equals("home")) {
            addressString = prefs.getString("USER_HOME_ADDRESS","設定位置...");
            addressTruncatedString = addressString;

        }
        else if(locationType.equals("work")) {
            addressString = prefs.getString("USER_WORK_ADDRESS","設定位置...");
            addressTruncatedString = addressString;
        }

        // Truncate address string
        if (addressString.length() > 7) addressTruncatedString = addressString.substring(0, 6) + "...";

        // 依照位置地址的有无改变显示
        if (locationType == "home") {
            homeText.setText(addressTruncatedString);
        }
        else if(locationType == "work"){
            workText.setText(addressTruncatedString);
        }

        // Logs the stored home and work coordinates decoded from their bits. It has no effect on
        // the display.
        Log.e("debug_harry", "LocationsetStart - Home Address" + Double.longBitsToDouble(prefs.getLong("USER_HOME_LAT", 0)) + ", "+ Double.longBitsToDouble(prefs.getLong("USER_HOME_LONG", 0)));
        Log.e("debug_harry", "LocationsetStart - Work Address" +  Double.longBitsToDouble(prefs.getLong("USER_WORK_LAT", 0)) + ", "+ Double.longBitsToDouble(prefs.getLong("USER_WORK_LONG", 0)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views, prefs and routeAction must all be set up before loadHistory, showAddress and
        // the listeners below read them.
        setContentView(R.layout._activity_locationset);
        titleText = findViewById(R.id.activity_locationset_title);
        homeText = findViewById(R.id.activity_locationset_homelocationsettext);
        workText = findViewById(R.id.activity_locationset_workocationsettext);
        backButton = findViewById(R.id.activity_locationset_backbtn);
        curLocText = findViewById(R.id.activity_locationset_curlocationtext);
        curLocLayout = findViewById(R.id.activity_locationset_curlocationlayout);
        homeLayout = findViewById(R.id.activity_locationset_homelayout);
        workLayout = findViewById(R.id.activity_locationset_worklayout);
        searchList = findViewById(R.id.activity_locationset_searchlist);
        // All screens share the single "wespeed_preferences" file, which carries the route, home,
        // work and location keys between them.
        prefs = this.getSharedPreferences("wespeed_preferences", MODE_PRIVATE);
        titleText.setText("設定起點位置");

        // 设定反应
        backButton.setOnClickListener(this);
        homeLayout.setOnClickListener(this);
        workLayout.setOnClickListener(this);
        curLocLayout.setOnClickListener((this));

        // Get route action
        routeAction = getIntent().getStringExtra("ROUTE_ACTION");
        // With "mainstart2" the current-location row loses its click listener and turns red with a
        // message. With "pathmapstart" the row stays clickable.
        if (routeAction.equals("mainstart2")) {
            // 不能點保持原狀
            curLocLayout.setOnClickListener(null);
            curLocText.setText("無法取得目前位置");
            curLocText.setTextColor(Color.parseColor("#CA2A1D"));
        }

        // Load Search History
        loadHistory();

        // Display History Data For the First Load
        searchList.setAdapter(historyAdapter);
        // This handler serves the first display of history. It is lost once search results replace
        // it, and the handler in the timer's onFinish then takes its place.
        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                              public void onItemClick(AdapterView<?> parent, View view,
                                                                      int position, long id) {
                                                  // History rows carry their own stored coordinates,
                                                  // so no conversion happens here, unlike for search
                                                  // results.
                                                  MapHistory i = (MapHistory) parent.getAdapter().getItem(position);

                                                  String name = i.name;

                                                  // 點下去會去寫START的值
                                                  Log.e("debug_harry", "ACTION CHECK " + routeAction);

                                                  // History picks write the same three route start
                                                  // keys as the other pick sources, but they are not
                                                  // recorded into history again.
                                                  if (routeAction.equals("mainstart2")) {
                                                      // 取得使用者選擇的位置
                                                      SharedPreferences.Editor editor = prefs.edit();
                                                      editor.putLong("USER_ROUTE_START_LAT", Double.doubleToLongBits(i.latitude));
                                                      editor.putLong("USER_ROUTE_START_LONG", Double.doubleToLongBits(i.longitude));
                                                      editor.putString("USER_ROUTE_START_NAME", name);
                                                      editor.apply();
                                                      Log.e("debug_harry", "ROUTE SET - From History - mainstart2 SETSTART DONE");

                                                      //Route Start 完成
                                                      //去到End Set
                                                      Intent endSetIntent = new Intent(_LocationsetStartActivity.this, _LocationsetEndActivity.class);
                                                      endSetIntent.putExtra("ROUTE_ACTION", "mainstart2");
                                                      endSetIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                                      startActivity(endSetIntent);
                                                      finish();
                                                  }
                                                  if (routeAction.equals("pathmapstart")) {
                                                      // 取得使用者選擇的位置
                                                      SharedPreferences.Editor editor = prefs.edit();
                                                      editor.putLong("USER_ROUTE_START_LAT", Double.doubleToLongBits(i.latitude));
                                                      editor.putLong("USER_ROUTE_START_LONG", Double.doubleToLongBits(i.longitude));
                                                      editor.putString("USER_ROUTE_START_NAME", name);
                                                      editor.apply();
                                                      // Result 17 tells the caller that new route start
                                                      // values are now in preferences.
                                                      setResult(17);
                                                      finish();
                                                      Log.e("debug_harry", "startSet - 1");
                                                  }
                                              }
                                          }
        );

        // Home, Work - read from SharedPreference
        if (prefs.contains("USER_HOME_ADDRESS")) showAddress("home");
        else Log.e("debug_harry", "Locationstart - No home address found");

        if (prefs.contains("USER_WORK_ADDRESS")) showAddress("work");
        else Log.e("debug_harry", "Locationstart - No work address found");

        // Search AMAP
        searchText = findViewById(R.id.activity_locationset_searchtext);
        // Debounces searching: each edit cancels the pending timer in onTextChanged, and
        // afterTextChanged starts a new 400 ms timer. For example, typing "a" then "b" within 400
        // ms cancels the first timer, and only one search, for "ab", runs 400 ms after the last
        // key.
        searchText.addTextChangedListener(new TextWatcher() {
            // Kept in the watcher so that the cancel in onTextChanged reaches the timer started by
            // the previous afterTextChanged.
            CountDownTimer timer = null;

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (timer != null)
                    timer.cancel();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable et) {
                // A 400 ms countdown with a 1000 ms interval is used only for its onFinish. onTick
                // does nothing.
                timer = new CountDownTimer(400, 1000) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        // The text is read when the timer fires, not when it was armed, so the
                        // search uses whatever the box holds by then.
                        String s = searchText.getText().toString();
                        // Clearing the text shows history again. The click handler has to be
                        // installed again here, because showing search results replaced it with
                        // the search-result handler.
                        if (s.length() == 0) {
                            // Display History Data For the First Load
                            searchList.setAdapter(historyAdapter);
                            // Needed again because onPoiSearched replaced the history handler when
                            // results were shown. It writes the same keys as the handler set up
                            // earlier in onCreate.
                            searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                                  public void onItemClick(AdapterView<?> parent, View view,
                                                                                          int position, long id) {
                                                                      MapHistory i = (MapHistory) parent.getAdapter().getItem(position);
                                                                      String name = i.name;
                                                                      Log.e("debug_harry", "ACTION CHECK " + routeAction);

                                                                      // 點下去會去寫START的值
                                                                      if (routeAction.equals("mainstart2")) {
                                                                          // 取得使用者選擇的位置
                                                                          SharedPreferences.Editor editor = prefs.edit();
                                                                          editor.putLong("USER_ROUTE_START_LAT", Double.doubleToLongBits(i.latitude));
                                                                          editor.putLong("USER_ROUTE_START_LONG", Double.doubleToLongBits(i.longitude));
                                                                          editor.putString("USER_ROUTE_START_NAME", name);
                                                                          editor.apply();
                                                                          Log.e("debug_harry", "ROUTE SET - From History - mainstart2 SETSTART DONE");

                                                                          //Route Start 完成
                                                                          //去到End Set
                                                                          Intent endSetIntent = new Intent(_LocationsetStartActivity.this, _LocationsetEndActivity.class);
                                                                          endSetIntent.putExtra("ROUTE_ACTION", "mainstart2");
                                                                          endSetIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                                                          startActivity(endSetIntent);
                                                                          finish();
                                                                      }
                                                                      if (routeAction.equals("pathmapstart")) {
                                                                          // 取得使用者選擇的位置
                                                                          SharedPreferences.Editor editor = prefs.edit();
                                                                          editor.putLong("USER_ROUTE_START_LAT", Double.doubleToLongBits(i.latitude));
                                                                          editor.putLong("USER_ROUTE_START_LONG", Double.doubleToLongBits(i.longitude));
                                                                          editor.putString("USER_ROUTE_START_NAME", name);
                                                                          editor.apply();
                                                                          setResult(17);
                                                                          finish();
                                                                          Log.e("debug_harry", "startSet - 2");
                                                                      }
                                                                  }
                                                              }
                                        );
                        }
                        else {
                            // A failure to start the search is only printed. The list keeps its
                            // current contents and handler.
                            try {
                                searchPoi(s);
                            } catch (AMapException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }.start();
            }
        });
    }

    /**
     * Rebuilds historyAdapter from the stored JSON, newest entry first, with each entry's distance
     * from the saved current location. When nothing is stored the adapter is left as it was.
     */
    public final void loadHistory() {
        // Load search history
        Gson gson = new Gson();
        String jsonString = prefs.getString("SearchHistoryList", "");
        if (!jsonString.equals("")) {
            Type type = new TypeToken<List<MapHistory>>() {
            }.getType();
            // Parses the stored JSON into MapHistory objects. The distances set below exist only
            // in memory and are never saved back.
            List<MapHistory> hs = gson.fromJson(jsonString, type);
            Log.e("debug_harry", "search history size" + String.valueOf(hs.size()));

            // History list is stored from earliest to recent - So reverse order to show recent first
            Collections.reverse(hs);
            Double curLat = Double.longBitsToDouble(prefs.getLong("USER_CURLOC_LAT", 0));
            Double curLong = Double.longBitsToDouble(prefs.getLong("USER_CURLOC_LONG", 0));

            // Get distance between each recorded location with current location
            for (int idx = 0; idx < hs.size(); idx++) {
                // currentlat & long if outside HK get distance = 0;
                if ((curLat < 22.153888890) || (curLat > 22.556666662) || (curLong < 113.82587) || (curLong > 114.441666667)) {
                    hs.get(idx).distance = 0.0;
                }
                else { float[] distanceResults = new float[1];
                    android.location.Location.distanceBetween(curLat, curLong, hs.get(idx).latitude, hs.get(idx).longitude, distanceResults);
                    // Same metres-to-one-decimal-kilometre rounding as for search results; for
                    // example, 850 m becomes 0.9 km.
                    double dist = Math.round(distanceResults[0]/1000*10)/10.0;
                    hs.get(idx).distance=dist;
                }
            }
            // Prepopulate the history list
            historyAdapter = new HistoryAdapter(getApplicationContext(), hs);
        }
    }

    /**
     * Reads the stored list, appends mh only if no entry has the same latitude and longitude, and
     * writes the whole list back as JSON.
     */
    public final void recordHistory(MapHistory mh) {
        Gson gson = new Gson();

        // Get stored history info in SP
        String historyString = prefs.getString("SearchHistoryList", "");

        // Convert the JSON String to a List<MapHistory>
        Type type = new TypeToken<List<MapHistory>>() {
        }.getType();
        // The parse happens before the empty check, and its result is only used when something was
        // stored.
        List<MapHistory> existingHistory = gson.fromJson(historyString, type);

        // When its empty directly add current history to SP
        if (historyString.equals("")) {
            SharedPreferences.Editor editor = prefs.edit();
            Gson lastGson = new Gson();
            // Create a list with current MapHistory and convert it into Json
            historyList.add(mh);
            editor.putString("SearchHistoryList", lastGson.toJson(historyList));
            editor.apply();
        }
        else {
            boolean historyExists = false;
            // The loop keeps going after a match. Any matching entry is enough to skip the add,
            // and the existing entry keeps its old date and position.
            for (int i=0; i<existingHistory.size();i++){
                // When current record is in the historyList
                if ( (existingHistory.get(i).latitude.equals(mh.latitude) && existingHistory.get(i).longitude.equals(mh.longitude)) ) {
                    historyExists =  true;
                }
            }
            if (!historyExists) {
                existingHistory.add(mh);

                // Save into shared preferences
                SharedPreferences.Editor editor = prefs.edit();
                Gson lastGson = new Gson();
                editor.putString("SearchHistoryList", lastGson.toJson(existingHistory));
                editor.apply();
            }
        }
    }

    /**
     * Both set-up screens are started with request code 10. The result code tells them apart: 101
     * for home and 102 for work.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("LocationEnd - SetHome", "onActivityResultrequestCode" + requestCode + "\n resultCode=" + resultCode);

        // When on homelayout, get values from onActivity result, show correct Home Address
        if (requestCode == 10) {
            if (resultCode == 101) {
                // Shows the new address on the row. The user must tap the row again to use it as
                // the route start.
                showAddress("home");
            }
            if (resultCode == 102) {
                showAddress("work");
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches on the clicked view's id. Each pick branch writes the route start keys and then
     * either opens the end screen or returns 17, depending on routeAction.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.activity_locationset_backbtn) {
            finish();
        } else if (id == R.id.activity_locationset_homelayout) {
            // If no address is previously set, ask user to set it
            Intent i;
            // An empty or missing address opens the set-up screen for home. onActivityResult later
            // refreshes the row from preferences.
            if (prefs.getString("USER_HOME_ADDRESS", "").equals("") ) {
                i = new Intent(_LocationsetStartActivity.this, _LocationsetUserActivity.class);
                i.putExtra("USER_LOCATION_SET", "home");
                this.startActivityForResult(i, 10);
            }
            else {
                // 已經有设定家的地址

                // Get the geolocation latlon
                long homeLat = prefs.getLong("USER_HOME_LAT", 0);
                long homeLong = prefs.getLong("USER_HOME_LONG", 0);
                String homeString = prefs.getString("USER_HOME_ADDRESS", "");

                // The home address text itself becomes the route start name.
                if (routeAction.equals("mainstart2")) {
                    // 取得使用者选择的位置
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("USER_ROUTE_START_LAT", homeLat);
                    editor.putLong("USER_ROUTE_START_LONG", homeLong);
                    editor.putString("USER_ROUTE_START_NAME", homeString);
                    editor.apply();
                    Log.e("debug_harry", "LocationsetStart - From Home - mainstart2 SETSTART DONE");

                    //Route Start 完成
                    //去到End Set
                    Intent endSetIntent = new Intent(_LocationsetStartActivity.this, _LocationsetEndActivity.class);
                    endSetIntent.putExtra("ROUTE_ACTION", "mainstart2");
                    endSetIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    startActivity(endSetIntent);
                    finish();
                }
                if (routeAction.equals("pathmapstart")) {
                    // 取得使用者選擇的位置
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("USER_ROUTE_START_LAT", homeLat);
                    editor.putLong("USER_ROUTE_START_LONG", homeLong);
                    editor.putString("USER_ROUTE_START_NAME", homeString);
                    editor.apply();
                    setResult(17);
                    finish();
                    Log.e("debug_harry", "startSet - 5");
                }
            }
        } else if (id == R.id.activity_locationset_worklayout) {
            Intent i;
            // Same flow as home, using the work keys. The set-up screen receives "work" but still
            // uses request code 10.
            if (prefs.getString("USER_WORK_ADDRESS", "").equals("")) {
                i = new Intent(_LocationsetStartActivity.this, _LocationsetUserActivity.class);
                i.putExtra("USER_LOCATION_SET", "work");
                this.startActivityForResult(i, 10);
            }
            else {
                // 已經有设定工作的地址

                // Get the geolocation latlon
                long workLat = prefs.getLong("USER_WORK_LAT", 0);
                long workLong = prefs.getLong("USER_WORK_LONG", 0);
                String workString = prefs.getString("USER_WORK_ADDRESS", "");

                if (routeAction.equals("mainstart2")) {
                    // 取得使用者选择的位置
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("USER_ROUTE_START_LAT", workLat);
                    editor.putLong("USER_ROUTE_START_LONG", workLong);
                    editor.putString("USER_ROUTE_START_NAME", workString);
                    editor.apply();
                    Log.e("debug_harry", "LocationsetStart - From Work - mainstart2 SETSTART DONE");

                    //Route Start 完成
                    //去到End Set
                    Intent endSetIntent = new Intent(_LocationsetStartActivity.this, _LocationsetEndActivity.class);
                    endSetIntent.putExtra("ROUTE_ACTION", "mainstart2");
                    endSetIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    startActivity(endSetIntent);
                    finish();
                }
                if (routeAction.equals("pathmapstart")) {
                    // 取得使用者選擇的位置
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("USER_ROUTE_START_LAT", workLat);
                    editor.putLong("USER_ROUTE_START_LONG", workLong);
                    editor.putString("USER_ROUTE_START_NAME", workString);
                    editor.apply();
                    setResult(17);
                    finish();
                    Log.e("debug_harry", "startSet - 6");
                }
            }
    }
        else if (id == R.id.activity_locationset_curlocationlayout) {

            // Get Current Location
            long curLocationLat = prefs.getLong("USER_CURLOC_LAT", 0);
            long curLocationLong = prefs.getLong("USER_CURLOC_LONG", 0);

        // Parse location LatLon to address format
        String curAddressString;
        Geocoder geocoder;
        List<Address> addresses;

        // Asks for at most one address in traditional Chinese and uses its first address line as
        // the route start name.
        geocoder  = new Geocoder(getApplicationContext(), Locale.TRADITIONAL_CHINESE);
        try {
            addresses = geocoder.getFromLocation(Double.longBitsToDouble(curLocationLat), Double.longBitsToDouble(curLocationLong), 1);
            // A null or empty result falls back to the same placeholder name as an IOException.
            curAddressString = addresses != null && !addresses.isEmpty() ? addresses.get(0).getAddressLine(0) : "無名路";
        } catch (IOException e1) {
            e1.printStackTrace();
            // Fallback name used when the geocoder throws IOException or finds no address.
            curAddressString = "無名路";
        }

        // 若有获取到坐标
        if (!(curLocationLat == 0) && !(curLocationLong == 0) ) {
            if (routeAction.equals("mainstart2")) {
                // 取得使用者选择的位置
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("USER_ROUTE_START_LAT", curLocationLat);
                editor.putLong("USER_ROUTE_START_LONG", curLocationLong);
                editor.putString("USER_ROUTE_START_NAME", curAddressString);
                editor.apply();
                Log.e("debug_harry", "LocationsetStart - From Curlocation - mainstart2 SETSTART DONE");

                //Route Start 完成
                //去到End Set
                Intent endSetIntent = new Intent(_LocationsetStartActivity.this, _LocationsetEndActivity.class);
                endSetIntent.putExtra("ROUTE_ACTION", "mainstart2");
                endSetIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(endSetIntent);
                finish();
            }
            if (routeAction.equals("pathmapstart")) {
                // 取得使用者選擇的位置
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("USER_ROUTE_START_LAT", curLocationLat);
                editor.putLong("USER_ROUTE_START_LONG", curLocationLong);
                editor.putString("USER_ROUTE_START_NAME", curAddressString);
                editor.apply();
                setResult(17);
                finish();
                Log.e("debug_harry", "startSet - 4");
            }
        } else {
            // No location is stored, so the activity stays open and no route keys are written.
            Toast.makeText(getApplicationContext(), "無法取得用戶現在位置", Toast.LENGTH_SHORT).show();
        }
    }
    }
}
