/*
 * Lets the user pick a route end point and hands it back to the launching screen through shared
 * preferences and a result code. The choice can come from the saved home or work address, the
 * stored current location, earlier picks kept as JSON history, or an AMap keyword POI search that
 * runs 400 ms after typing stops. A pick writes USER_ROUTE_END_LAT and USER_ROUTE_END_LONG as raw
 * double bits plus USER_ROUTE_END_NAME, sets a result code chosen by the ROUTE_ACTION extra and
 * finishes. Search picks are also added to the history JSON, which loadSearchHistory reads back
 * newest first, with distances from the stored current location.
 */
package com.zensalia.wespeed.control;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Activity that is its own click listener for the back, home, work and current-location rows and
 * its own AMap POI search listener, so onClick and onPoiSearched both run on this instance and
 * share prefs, routeAction and the list view.
 */
public class _LocationsetEndActivity extends AppCompatActivity
        implements View.OnClickListener, PoiSearch.OnPoiSearchListener {

    public TextView titleText;
    public TextView homeText;
    public TextView workText;
    public TextView curLocationText;

    public ImageButton backButton;
    public ImageButton recordButton;

    public EditText searchText;

    public ListView searchList;

    /**
     * Built by loadSearchHistory from the reversed saved history; the list switches back to it
     * whenever the search text is emptied.
     */
    public HistoryAdapter historyAdapter;

    /**
     * Copied from the ROUTE_ACTION extra in onCreate. Each selection handler compares it with
     * mainstart, mainstart2 and pathmapstart to pick result code 11, 21 or 26; any other value
     * stores nothing and leaves the screen open.
     */
    public String routeAction;

    public LinearLayout homeLayout;
    public LinearLayout workLayout;
    public LinearLayout curLocationLayout;

    public PoiSearch poiSearch;         // 要進行關鍵字搜尋的 class
    public PoiSearch.Query poiQuery;    // 搜尋條件用的 class
    /**
     * Backing list for the search adapter; onPoiSearched clears and refills this same list for
     * each completed search.
     */
    public List<LocationResult> searchResults = new ArrayList<LocationResult>();
    /**
     * Used only by saveSearchHistory when no history JSON exists yet, so the first saved entry
     * starts the stored list from this in-memory list.
     */
    public List<MapHistory> historyList = new ArrayList<>();

    public SpeechRecognizer speechRecognizer;  // 錄音搜尋用的
    public Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH); // 語音搜尋用的
    /**
     * Toggled by the record branch of onClick to decide whether the next press starts or stops
     * listening.
     */
    public boolean recording = false;
    /**
     * Private preferences file; coordinates in it are stored as Double.doubleToLongBits values, so
     * a missing key read with default 0 decodes to 0.0.
     */
    public SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout._activity_locationset);

        titleText = findViewById(R.id.activity_locationset_title);
        homeText = findViewById(R.id.activity_locationset_homelocationsettext);
        workText = findViewById(R.id.activity_locationset_workocationsettext);
        backButton = findViewById(R.id.activity_locationset_backbtn);
        curLocationText = findViewById(R.id.activity_locationset_curlocationtext);
        curLocationLayout = findViewById(R.id.activity_locationset_curlocationlayout);
        homeLayout = findViewById(R.id.activity_locationset_homelayout);
        workLayout = findViewById(R.id.activity_locationset_worklayout);
        searchList = findViewById(R.id.activity_locationset_searchlist);


        prefs = getSharedPreferences("wespeed_preferences", Context.MODE_PRIVATE);

        recordButton = findViewById(R.id.activity_locationset_recordbtn);
        // The record button is hidden, but the recognizer is still set up so its listener is in
        // place.
        recordButton.setVisibility(View.GONE);
        initSpeechRecognizer();

        titleText.setText("設定終點位置");

        Intent intent = getIntent();
        // ROUTE_ACTION must be present: equals is called on it here and in every handler, so a
        // null extra throws NullPointerException. In mainstart mode the current-location row is
        // hidden.
        routeAction = intent.getStringExtra("ROUTE_ACTION");
        if (routeAction.equals("mainstart")) {
            curLocationLayout.setVisibility(View.GONE);
        }

        // Must run before setAdapter, because loadSearchHistory is what assigns historyAdapter;
        // with no saved history it stays unassigned.
        loadSearchHistory();
        searchList.setAdapter(historyAdapter);
        // History row tap: writes the entry's coordinates back as double bits plus its name and
        // returns. For example, routeAction pathmapstart gives result 26. History picks are not
        // saved to history again.
        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                MapHistory history = (MapHistory) parent.getAdapter().getItem(i);
                String name = history.name;

                Log.e("debug_kim","LocationSetEnd - Action Check : " + routeAction);
                if (routeAction.equals("mainstart")) {
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putLong("USER_ROUTE_END_LAT", Double.doubleToLongBits(history.latitude));
                    edit.putLong("USER_ROUTE_END_LONG", Double.doubleToLongBits(history.longitude));
                    edit.putString("USER_ROUTE_END_NAME", name);
                    edit.apply();

                    Log.e("debug_kim","Action : mainstart - From History - LocationSetEnd DONE");
                    setResult(11);
                    finish();
                }

                if (routeAction.equals("mainstart2")) {
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putLong("USER_ROUTE_END_LAT", Double.doubleToLongBits(history.latitude));
                    edit.putLong("USER_ROUTE_END_LONG", Double.doubleToLongBits(history.longitude));
                    edit.putString("USER_ROUTE_END_NAME", name);
                    edit.apply();

                    Log.e("debug_kim","Action : mainstart2 - From History - LocationSetEnd DONE");
                    setResult(21);
                    finish();
                }

                if (routeAction.equals("pathmapstart")) {
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putLong("USER_ROUTE_END_LAT", Double.doubleToLongBits(history.latitude));
                    edit.putLong("USER_ROUTE_END_LONG", Double.doubleToLongBits(history.longitude));
                    edit.putString("USER_ROUTE_END_NAME", name);
                    edit.apply();

                    Log.e("debug_kim","Action : mainstart2 - From History - LocationSetEnd DONE");
                    setResult(26);
                    finish();
                }

            }
        });

        // The activity dispatches these clicks itself in onClick by view id.
        backButton.setOnClickListener(this);
        homeLayout.setOnClickListener(this);
        workLayout.setOnClickListener(this);
        curLocationLayout.setOnClickListener(this); // 目前位置

        // mainstart2 時, 目前位置按鈕要鎖住
        if (routeAction.equals("mainstart2")) {
            // Removing the listener makes taps on the row do nothing, on top of the red warning
            // text.
            curLocationLayout.setOnClickListener(null);
            curLocationText.setText("無法取得目前位置");
            curLocationText.setTextColor(Color.parseColor("#CA2A1D"));
        }

        // A row shows the shortened saved address only when its key exists; otherwise the layout's
        // own text stays until onActivityResult refreshes it.
        if (prefs.contains("USER_HOME_ADDRESS")) {
            showSavedAddress("home");
        } else {
            Log.e("debug_kim","LocationSetEnd - No home address found");
        }

        if (prefs.contains("USER_WORK_ADDRESS")) {
            showSavedAddress("work");
        } else {
            Log.e("debug_kim","LocationSetEnd - No work address found");
        }

        searchText = (EditText) findViewById(R.id.activity_locationset_searchtext);
        // Debounced search. The timer lives in this watcher and each change cancels the previous
        // one, so only text left unchanged for 400 ms is acted on. Typing three letters quickly
        // starts three timers, but only the last reaches onFinish.
        searchText.addTextChangedListener(new TextWatcher() {
            public CountDownTimer timer = null;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (timer != null) {
                    timer.cancel();
                }

                // Runs 400 ms in total with a 1000 ms tick interval; onTick is empty, so this
                // works as a single delayed call.
                timer = new CountDownTimer(400, 1000) {
                    @Override
                    public void onTick(long l) {
                    }

                    @Override
                    public void onFinish() {
                        // Reads the field again when the timer finishes instead of using s, so the
                        // latest text is used.
                        String newSearch = searchText.getText().toString();
                        // Cleared text goes back to the history list and re-attaches the same
                        // selection handler as in onCreate, because a search result list replaces
                        // both the adapter and the listener.
                        if (newSearch.length() == 0) {
                            searchList.setAdapter(historyAdapter);
                            searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                                    MapHistory history = (MapHistory) parent.getAdapter().getItem(i);
                                    String name = history.name;

                                    Log.e("debug_kim","LocationsetEnd - Action Check Line 175 :" + routeAction);
                                    if (routeAction.equals("mainstart")) {
                                        SharedPreferences.Editor edit = prefs.edit();
                                        edit.putLong("USER_ROUTE_END_LAT", Double.doubleToLongBits(history.latitude));
                                        edit.putLong("USER_ROUTE_END_LONG", Double.doubleToLongBits(history.longitude));
                                        edit.putString("USER_ROUTE_END_NAME", name);
                                        edit.apply();

                                        Log.e("debug_kim","Action : mainstart - From History - LocationSetEnd DONE");
                                        setResult(11);
                                        finish();
                                    }

                                    if (routeAction.equals("mainstart2")) {
                                        SharedPreferences.Editor edit = prefs.edit();
                                        edit.putLong("USER_ROUTE_END_LAT", Double.doubleToLongBits(history.latitude));
                                        edit.putLong("USER_ROUTE_END_LONG", Double.doubleToLongBits(history.longitude));
                                        edit.putString("USER_ROUTE_END_NAME", name);
                                        edit.apply();

                                        Log.e("debug_kim","Action : mainstart2 - From History - LocationSetEnd DONE");
                                        setResult(21);
                                        finish();
                                    }

                                    if (routeAction.equals("pathmapstart")) {
                                        SharedPreferences.Editor edit = prefs.edit();
                                        edit.putLong("USER_ROUTE_END_LAT", Double.doubleToLongBits(history.latitude));
                                        edit.putLong("USER_ROUTE_END_LONG", Double.doubleToLongBits(history.longitude));
                                        edit.putString("USER_ROUTE_END_NAME", name);
                                        edit.apply();

                                        Log.e("debug_kim","Action : mainstart2 - From History - LocationSetEnd DONE");
                                        setResult(26);
                                        finish();
                                    }
                                }
                            });
                        } else {
                            try {
                                // Non-empty text starts an asynchronous search whose results
                                // arrive in onPoiSearched; an AMapException is only printed.
                                startSearch(newSearch);
                            } catch (AMapException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }.start();
            }

            @Override
            public void afterTextChanged(Editable editable) { }
        });
    }

    /**
     * Builds a query for the keyword with an empty type filter, limited to the city 香港特别行政区, asks
     * for the first page of at most five POIs and starts the search asynchronously. Each call
     * replaces poiQuery and poiSearch, and results come back through onPoiSearched on this
     * activity.
     */
    public final void startSearch(String query) throws AMapException {
        // 開始搜尋
        this.poiQuery = new PoiSearch.Query(query, "", "香港特别行政区");

        // 設定每頁回傳幾筆資料
        this.poiQuery.setPageSize(5);
        this.poiQuery.setPageNum(0);

        this.poiSearch = new PoiSearch(this, this.poiQuery);
        this.poiSearch.setOnPoiSearchListener(this);

        this.poiSearch.searchPOIAsyn();
    }

    /**
     * Shows the saved home or work address in its row, cut to fit. Any type other than home or
     * work leaves address empty. The saved home and work coordinates are both logged on every
     * call, decoded from their long bits.
     */
    public void showSavedAddress(String address_type) {
        String address = "";
        if (address_type.equals("home")) {
            address = prefs.getString("USER_HOME_ADDRESS", "設定位置...");

        } else if (address_type.equals("work")) {
            address = prefs.getString("USER_WORK_ADDRESS", "設定位置...");
        }

        // 裁字串
        if (address.length() > 7) {
            address = address.substring(0, 6) + "...";
        }

        if (address_type == "home") {
            homeText.setText(address);
        } else if (address_type == "work") {
            workText.setText(address);
        }

        Log.e("debug_kim", "LocationsetEnd - Home Address Format Output : " + String.valueOf(Double.longBitsToDouble(prefs.getLong("USER_HOME_LAT", 0))) + ", " + Double.longBitsToDouble(prefs.getLong("USER_HOME_LONG", 0)));
        Log.e("debug_kim", "LocationsetEnd - Work Address Format Output : " + String.valueOf(Double.longBitsToDouble(prefs.getLong("USER_WORK_LAT", 0))) + ", " + Double.longBitsToDouble(prefs.getLong("USER_WORK_LONG", 0)));
    }

    /**
     * Creates the recognizer and its intent for free-form speech in the device locale, with
     * partial results on. Partial results are the only output used: the first match is written
     * into searchText, which fires the text watcher and so the same debounced POI search as
     * typing.
     */
    public final void initSpeechRecognizer() {
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);

        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        speechIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());

        speechRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) {
            }

            @Override
            public void onBeginningOfSpeech() {
            }

            @Override
            public void onRmsChanged(float rmsdB) {
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
                Log.e("debug_kim_main", "Speech start - 4");
            }

            @Override
            public void onEndOfSpeech() {
                Log.e("debug_kim_main", "Speech start - 6");
            }

            @Override
            public void onError(int error) {
            }

            @Override
            public void onResults(Bundle results) {

            }

            @Override
            public void onPartialResults(Bundle partialResults) {
                Log.e("debug_kim_main", "Speech start - 5");
                // Only the first candidate is used, and setting it replaces the whole search text.
                ArrayList<String> matches = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                Log.e("debug_kim_main", "Speech start - 5 " + matches);
                searchText.setText(matches.get(0));
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
            }
        });
    }

    /**
     * Reads the history JSON, reverses it so the most recently appended entry comes first, fills
     * in each entry's distance in km from the stored current location and wraps the list in
     * historyAdapter. With no saved JSON nothing is assigned.
     */
    public final void loadSearchHistory() {
        Gson gson = new Gson();

        String historyStr = prefs.getString("SearchHistoryList", "");

        if (!historyStr.equals("")) {
            List<MapHistory> searchHistory = gson.fromJson(historyStr, new TypeToken<List<MapHistory>>(){}.getType());
            Log.e("debug_kim", "search history size : " + String.valueOf(searchHistory.size()));

            Collections.reverse(searchHistory);

            // The current location is read once for the whole loop; missing keys decode to 0.0.
            Double lat = Double.longBitsToDouble(prefs.getLong("USER_CURLOC_LAT", 0));
            Double lon = Double.longBitsToDouble(prefs.getLong("USER_CURLOC_LONG", 0));

            for (int i = 0; i < searchHistory.size(); i++) {

                // 如果是海外, 無法算出距離
                if (lat < 22.15388889 || lat > 22.556666662 || lon < 113.82587 || lon > 114.441666667) {
                    searchHistory.get(i).distance = 0.0;
                } else {
                    float distance[] = new float[1];
                    Location.distanceBetween(lat, lon, searchHistory.get(i).latitude, searchHistory.get(i).longitude, distance);
                    // Metres to km, rounded to one decimal: 12345 m gives 12.345, times 10 is
                    // 123.45, Math.round gives 123, and divided by 10 that is 12.3.
                    searchHistory.get(i).distance = (double) Math.round((distance[0] / 1000) * 10) / 10;
                }
            }

            historyAdapter = new HistoryAdapter(getApplicationContext(), searchHistory);

        }
    }


    /**
     * Adds one picked place to the JSON history in prefs unless an entry with exactly equal
     * latitude and longitude already exists. A duplicate is neither added nor moved, so its date
     * and position stay as they were.
     */
    public final void saveSearchHistory(MapHistory history) {
        Gson gson = new Gson();
        String historyStr = prefs.getString("SearchHistoryList", "");    // 上次儲存的 json
        List<MapHistory> searchHistory = gson.fromJson(historyStr, new TypeToken<List<MapHistory>>(){}.getType());

        // Set when a matching entry is found; when true, nothing is written.
        boolean re_add = false;

        if (!historyStr.equals("")) {
            for (int i = 0; i < searchHistory.size(); i++) {
                // Double.equals compares exact values, so coordinates that differ only in the last
                // digit count as different places.
                if (searchHistory.get(i).latitude.equals(history.latitude)
                        && searchHistory.get(i).longitude.equals(history.longitude)) {
                    re_add = true;
                }
            }

            if (re_add == false) {
                // New entries go at the end; loadSearchHistory reverses the list so they show
                // first.
                searchHistory.add(history);

                SharedPreferences.Editor restore = prefs.edit();
                restore.putString("SearchHistoryList", gson.toJson(searchHistory));
                restore.apply();
            }


        } else {
            // 完全空的, 放入新的
            SharedPreferences.Editor restore = prefs.edit();
            // With no stored JSON the entry goes into historyList and is written with commit,
            // which writes synchronously, while the other branch uses apply.
            Gson json = new Gson();
            historyList.add(history);

            restore.putString("SearchHistoryList", json.toJson(historyList));
            restore.commit();
        }
    }

    /**
     * Dispatches clicks by view id. With no saved address, home and work open
     * _LocationsetUserActivity with request code 10; otherwise they return the saved place. The
     * current-location row returns the stored position under a geocoded name.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_locationset_backbtn:
                finish();
                break;
            case R.id.activity_locationset_homelayout:
                if (prefs.getString("USER_HOME_ADDRESS", "").equals("")) {
                    // 沒有資訊，要先設定
                    Intent intent = new Intent(this, _LocationsetUserActivity.class);
                    intent.putExtra("USER_LOCATION_SET", "home");
                    startActivityForResult(intent, 10);

                } else {
                    // Saved coordinates are already double bits, so they are copied to the route
                    // keys without decoding.
                    long home_lat = prefs.getLong("USER_HOME_LAT", 0);
                    long home_long = prefs.getLong("USER_HOME_LONG", 0);
                    String home_name = prefs.getString("USER_HOME_ADDRESS", "");

                    // Every action writes the same three keys and only the result code differs.
                    // finish only schedules closing, so the checks after it still run; the action
                    // values are distinct, so at most one branch matches.
                    if (routeAction.equals("mainstart")) {
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putLong("USER_ROUTE_END_LAT", home_lat);
                        edit.putLong("USER_ROUTE_END_LONG", home_long);
                        edit.putString("USER_ROUTE_END_NAME", home_name);
                        edit.apply();

                        Log.e("debug_kim","Action : mainstart - From Home - LocationSetEnd DONE");
                        setResult(11);
                        finish();
                    }

                    if (routeAction.equals("mainstart2")) {
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putLong("USER_ROUTE_END_LAT", home_lat);
                        edit.putLong("USER_ROUTE_END_LONG", home_long);
                        edit.putString("USER_ROUTE_END_NAME", home_name);
                        edit.apply();

                        Log.e("debug_kim","Action : mainstart2 - From Home - LocationSetEnd DONE");
                        setResult(21);
                        finish();
                    }

                    if (routeAction.equals("pathmapstart")) {
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putLong("USER_ROUTE_END_LAT", home_lat);
                        edit.putLong("USER_ROUTE_END_LONG", home_long);
                        edit.putString("USER_ROUTE_END_NAME", home_name);
                        edit.apply();

                        Log.e("debug_kim","Action : mainstart2 - From Home - LocationSetEnd DONE");
                        setResult(26);
                        finish();
                    }
                }

                break;
            case R.id.activity_locationset_worklayout:
                if (prefs.getString("USER_WORK_ADDRESS", "").equals("")) {
                    // 沒有資訊，要先設定
                    Intent intent = new Intent(this, _LocationsetUserActivity.class);
                    intent.putExtra("USER_LOCATION_SET", "work");
                    startActivityForResult(intent, 10);

                } else {
                    // Same pass-through of stored bits as the home branch, from the work keys.
                    long work_lat = prefs.getLong("USER_WORK_LAT", 0);
                    long work_long = prefs.getLong("USER_WORK_LONG", 0);
                    String work_name = prefs.getString("USER_WORK_ADDRESS", "");

                    if (routeAction.equals("mainstart")) {
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putLong("USER_ROUTE_END_LAT", work_lat);
                        edit.putLong("USER_ROUTE_END_LONG", work_long);
                        edit.putString("USER_ROUTE_END_NAME", work_name);
                        edit.apply();

                        Log.e("debug_kim","Action : mainstart - From Work - LocationSetEnd DONE");
                        setResult(11);
                        finish();
                    }

                    if (routeAction.equals("mainstart2")) {
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putLong("USER_ROUTE_END_LAT", work_lat);
                        edit.putLong("USER_ROUTE_END_LONG", work_long);
                        edit.putString("USER_ROUTE_END_NAME", work_name);
                        edit.apply();

                        Log.e("debug_kim","Action : mainstart2 - From Work - LocationSetEnd DONE");
                        setResult(21);
                        finish();
                    }

                    if (routeAction.equals("pathmapstart")) {
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putLong("USER_ROUTE_END_LAT", work_lat);
                        edit.putLong("USER_ROUTE_END_LONG", work_long);
                        edit.putString("USER_ROUTE_END_NAME", work_name);
                        edit.apply();

                        Log.e("debug_kim","Action : mainstart2 - From Work - LocationSetEnd DONE");
                        setResult(26);
                        finish();
                    }
                }

                break;
            case R.id.activity_locationset_curlocationlayout:
                // Raw long bits, checked against 0 below; bits 0 decode to 0.0, which is what a
                // missing key gives.
                long lat = prefs.getLong("USER_CURLOC_LAT", 0);
                long lng = prefs.getLong("USER_CURLOC_LONG", 0);

                // The lookup runs before the zero check, on the current thread. Its first address
                // line names the place, and 無名路 stays as the name when no address comes back or an
                // IOException is thrown.
                Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.TRADITIONAL_CHINESE);

                String address = "無名路";

                try {
                    List<Address> addresses = geocoder.getFromLocation(Double.longBitsToDouble(lat), Double.longBitsToDouble(lng), 1);

                    if (addresses != null && !addresses.isEmpty()) {
                        address = addresses.get(0).getAddressLine(0);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Either coordinate stored as bits 0 means there is no usable position: a toast is
                // shown, nothing is saved and the screen stays open. This break leaves the switch.
                if (lat == 0 || lng == 0) {
                    Toast.makeText(getApplicationContext(), "無法取得用戶現在位置", Toast.LENGTH_SHORT).show();
                    break;

                } else   {
                    if (routeAction.equals("mainstart")) {
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putLong("USER_ROUTE_END_LAT", lat);
                        edit.putLong("USER_ROUTE_END_LONG", lng);
                        edit.putString("USER_ROUTE_END_NAME", address);
                        edit.apply();

                        Log.e("debug_kim","Action : mainstart - From Curlocation - LocationSetEnd DONE");
                        setResult(11);
                        finish();
                    }


                    if (routeAction.equals("mainstart2")) {
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putLong("USER_ROUTE_END_LAT", lat);
                        edit.putLong("USER_ROUTE_END_LONG", lng);
                        edit.putString("USER_ROUTE_END_NAME", address);
                        edit.apply();

                        Log.e("debug_kim","Action : mainstart2 - From Curlocation - LocationSetEnd DONE");
                        setResult(21);
                        finish();
                    }

                    if (routeAction.equals("pathmapstart")) {
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putLong("USER_ROUTE_END_LAT", lat);
                        edit.putLong("USER_ROUTE_END_LONG", lng);
                        edit.putString("USER_ROUTE_END_NAME", address);
                        edit.apply();

                        Log.e("debug_kim","Action : mainstart2 - From Curlocation - LocationSetEnd DONE");
                        setResult(26);
                        finish();
                    }
                }
                break;
            case R.id.activity_locationset_recordbtn:
                // Toggles listening and swaps the button background between the red and green
                // drawables to show the state.
                if (!recording) {
                    recordButton.setBackgroundResource(R.drawable._record_red);
                    recording = true;
                    speechRecognizer.startListening(speechIntent);
                } else {
                    recording = false;
                    recordButton.setBackgroundResource(R.drawable._record_green);
                    speechRecognizer.stopListening();
                }
                break;
        }
    }

    /**
     * Handles a finished POI search. Each POI's name is converted with OpenCC ConversionType S2HK,
     * its position is passed through CoordConverter.toWgs, and its distance in km is computed from
     * the stored current location as in loadSearchHistory. The list then shows these results, and
     * a tap returns the picked place.
     */
    @Override
    public void onPoiSearched(PoiResult poiResult, int rCode) {
        // A failed search brings no result and leaves the list as it is.
        if (rCode != AMapException.CODE_AMAP_SUCCESS) return;
        searchList = (ListView) findViewById(R.id.activity_locationset_searchlist);

        // The adapter is given searchResults itself, which is cleared and refilled just below,
        // before the list shows it.
        LocationResultAdapter adapter = new LocationResultAdapter(getApplicationContext(), searchResults);

        searchResults.clear();

        for (int index = 0; index < poiResult.getPois().size(); index++) {
            PoiItem poi = poiResult.getPois().get(index);
            // poi.toString() supplies the display name here.
            String name = ChineseConverter.convert(poi.toString(), ConversionType.S2HK, getApplicationContext());
            // The POI's own distance is only logged; the distance shown is recomputed below.
            int distance = poi.getDistance();
            // Element 0 of the returned array is used as latitude and element 1 as longitude.
            double[] latlon = CoordConverter.toWgs(poi.getLatLonPoint().getLatitude(), poi.getLatLonPoint().getLongitude());

            double lat = latlon[0];
            double lon = latlon[1];

            // Missing keys decode to 0.0, which falls outside the box below and gives distance
            // 0.0.
            Double user_lat = Double.longBitsToDouble(prefs.getLong("USER_CURLOC_LAT", 0));
            Double user_lon = Double.longBitsToDouble(prefs.getLong("USER_CURLOC_LONG", 0));

            Log.i("amapSearch", "=== Poiitem ===" + "  Name" + name);
            Log.i("amapSearch", "=== Poiitem ===" + "  distance" + distance);
            Log.i("amapSearch", "=== Poiitem ===" + "  lat,lng = (" + lat + ", " + lon + ")");

            // 抓資訊並加入結果之中
            LocationResult newItem = new LocationResult();
            newItem.name = name;
            newItem.latitude = lat;
            newItem.longitude = lon;

            // 如果是境外, 指定距離
            double distanceInKM;

            // Same box and rounding as loadSearchHistory. Inside it, 2460 m gives 2.46, times 10
            // is 24.6, which rounds to 25, giving 2.5 km.
            if (user_lat < 22.15388889 || user_lat > 22.556666662 || user_lon < 113.82587 || user_lon > 114.441666667) {
                distanceInKM = 0.0;

            } else {
                float distance_f[] = new float[1];

                Location.distanceBetween(user_lat, user_lon, lat, lon, distance_f);
                distanceInKM = (double) Math.round((distance_f[0] / 1000) * 10) / 10;
            }

            newItem.distance = distanceInKM;

            searchResults.add(newItem);
        }

        // Replaces the history adapter and its click handler until the text is cleared again.
        searchList.setAdapter(adapter);
        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                // Stores the tapped result as the route end in double bits, as the history handler
                // does.
                LocationResult item = (LocationResult) parent.getAdapter().getItem(i);
                String name = item.name;

                Log.e("debug_kim", "ACTION CHECK" + routeAction);
                if (routeAction.equals("mainstart")) {
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putLong("USER_ROUTE_END_LAT", Double.doubleToLongBits(item.latitude));
                    edit.putLong("USER_ROUTE_END_LONG", Double.doubleToLongBits(item.longitude));
                    edit.putString("USER_ROUTE_END_NAME", name);
                    edit.apply();

                    Log.e("debug_kim","Action : mainstart - From Search - LocationSetEnd DONE");
                    setResult(11);
                    finish();
                }

                if (routeAction.equals("mainstart2")) {
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putLong("USER_ROUTE_END_LAT", Double.doubleToLongBits(item.latitude));
                    edit.putLong("USER_ROUTE_END_LONG", Double.doubleToLongBits(item.longitude));
                    edit.putString("USER_ROUTE_END_NAME", name);
                    edit.apply();

                    Log.e("debug_kim","Action : mainstart - From Search - LocationSetEnd DONE");
                    setResult(21);
                    finish();
                }

                if (routeAction.equals("pathmapstart")) {
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putLong("USER_ROUTE_END_LAT", Double.doubleToLongBits(item.latitude));
                    edit.putLong("USER_ROUTE_END_LONG", Double.doubleToLongBits(item.longitude));
                    edit.putString("USER_ROUTE_END_NAME", name);
                    edit.apply();

                    Log.e("debug_kim","Action : mainstart - From Search - LocationSetEnd DONE");
                    setResult(26);
                    finish();
                }

                // finish does not stop this method, so after any matching branch the picked place
                // is still added to history with the current time; this also happens when no
                // action matched.
                MapHistory saveHistory = new MapHistory();
                saveHistory.name = item.name;
                saveHistory.latitude = item.latitude;
                saveHistory.longitude = item.longitude;
                saveHistory.date = new Date(System.currentTimeMillis());

                saveSearchHistory(saveHistory);
            }
        });
    }

    /**
     * Single-item lookups are not used; the listener interface requires this callback, and it does
     * nothing.
     */
    @Override
    public void onPoiItemSearched(PoiItem poiItem, int i) {
    }

    /**
     * Request code 10 comes from the home and work rows. Result 101 refreshes the home row text
     * and 102 the work row; other codes are only passed on to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("debug_kim", "LocationEnd - SetHome onActivityResult" + "requestCode" + requestCode + "\n resultCode=" + resultCode);

        if (requestCode == 10) {
            if (resultCode == 101) {
                showSavedAddress("home");
            }

            if (resultCode == 102) {
                showSavedAddress("work");
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

}
