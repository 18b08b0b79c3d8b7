/*
 * Lets the user choose a location for the slot named by the launching intent ("home" or "work")
 * and store it in the "wespeed_preferences" shared preferences. A choice can come from a saved
 * history entry, from a debounced keyword search run through the AMap POI service, from a separate
 * move-location screen, or from the device's last known position confirmed in a dialog. Speech
 * recognition writes into the search box, which feeds the same debounced search. Coordinates are
 * saved as raw double bits, a result code is set for the caller and the activity finishes. Search
 * picks are also appended to a JSON history list, which is read back newest-first on the next
 * launch.
 */
package com.zensalia.wespeed.control;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zensalia.wespeed.R;
import com.zensalia.wespeed.model.LocationResult;
import com.zensalia.wespeed.model.MapHistory;
import com.cyteLin.notify.CoordConverter;
import androidx.core.content.ContextCompat;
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
 * Acts as click listener for the back, move-location, record and current-location views, and as
 * listener for the asynchronous POI searches started in searchPoi, whose results arrive in
 * onPoiSearched.
 */
public class _LocationsetUserActivity  extends AppCompatActivity implements View.OnClickListener , PoiSearch.OnPoiSearchListener {

    /**
     * One list view serves two modes. The adapter set on it decides the item type the click
     * listener casts to: MapHistory under historyAdapter, LocationResult under
     * searchResultAdapter.
     */
    public ListView searchList;
    public HistoryAdapter historyAdapter;
    /**
     * Null means the list is not in search mode. onPoiSearched creates the adapter and its click
     * listener only when this is null, and clearing the search text sets it back to null so the
     * next search installs them again.
     */
    public LocationResultAdapter searchResultAdapter = null;

    /**
     * Backing list of searchResultAdapter. It is cleared and refilled in place, so
     * notifyDataSetChanged on the same adapter shows new results.
     */
    public List<LocationResult> searchResults = new ArrayList<>();
    /**
     * Used only by saveSearchHistory when no history is stored yet, as the starting list that gets
     * written.
     */
    public List<MapHistory> searchHistory = new ArrayList<>();

    /**
     * Taken from the "USER_LOCATION_SET" extra. The click handlers here act on "home" and "work";
     * applyLocation also handles "report".
     */
    public String locationType ;
    /**
     * Filled by geocodeLocation. address becomes "Unknown" when no match is found, while the other
     * four keep whatever values they held before.
     */
    public String address;
    public String locality;
    public String adminArea;
    public String countryName;
    public String postalCode;

    public LinearLayout homeLayout;
    public LinearLayout workLayout;
    public LinearLayout moveLocationLayout;
    public LinearLayout curLocationLayout;
    public TextView curLocationText;

    public TextView searchTextView;
    public TextView titleView;
    public SpeechRecognizer speechRecognizer;
    public Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    /**
     * Chooses between start and stop on each record tap. onEndOfSpeech also clears it, so the next
     * tap after speech ends starts listening again.
     */
    public boolean isRecording = false;
    public ImageButton recordButton;

    /**
     * Overwritten by requestCurrentLocation, geocodeLocation and applyLocation; each keeps the
     * latest position handled.
     */
    public Location currentLocation = null;
    public SharedPreferences preferences;


    /**
     * Both are replaced on every search, so only the newest query object is kept here.
     */
    public PoiSearch poiSearch ;
    public PoiSearch.Query poiQuery ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout._activity_locationset);

        homeLayout = (LinearLayout)findViewById(R.id.activity_locationset_homelayout);
        workLayout = (LinearLayout)findViewById(R.id.activity_locationset_worklayout);
        moveLocationLayout = (LinearLayout)findViewById(R.id.activity_locationset_movelocationlayout);
        curLocationText = (TextView) findViewById(R.id.activity_locationset_curlocationtext);
        curLocationLayout = (LinearLayout) findViewById(R.id.activity_locationset_curlocationlayout);
        titleView = (TextView) findViewById(R.id.activity_locationset_title);

        findViewById(R.id.activity_locationset_backbtn).setOnClickListener(this);
        // Only the move-location row is shown; the home and work rows stay invisible on this
        // screen.
        homeLayout.setVisibility(View.INVISIBLE);
        workLayout.setVisibility(View.INVISIBLE);
        moveLocationLayout.setVisibility(View.VISIBLE);

        // The launching intent must carry this extra: the equals calls here and in every listener
        // below dereference locationType. For a value other than home or work, the title keeps its
        // layout text.
        locationType = getIntent().getStringExtra("USER_LOCATION_SET");
        if(locationType.equals("home")){
            titleView.setText("設定屋企位置");
        } else if(locationType.equals("work")){
            titleView.setText("設定公司位置");
        }

        preferences = getSharedPreferences("wespeed_preferences", Context.MODE_PRIVATE );
        // Coordinates are stored as Double.doubleToLongBits, and the bits of 0.0 are also 0, so a
        // 0 here means the key is missing (the default) or the stored value is 0.0. In either case
        // the row shows a red notice.
        if(preferences.getLong("USER_CURLOC_LAT",0) == 0 || preferences.getLong("USER_CURLOC_LONG",0) ==0 ){
            curLocationLayout.setOnClickListener(this);
            curLocationText.setText("無法取得目前位置");
            curLocationText.setTextColor(Color.parseColor("#CA2A1D"));
        }

        moveLocationLayout.setOnClickListener(this);
        curLocationLayout.setOnClickListener(this);

        recordButton = (ImageButton) findViewById(R.id.activity_locationset_recordbtn);
        recordButton.setOnClickListener(this);
        setupSpeechRecognizer();

        searchList = (ListView) findViewById(R.id.activity_locationset_searchlist);

        // historyAdapter is only assigned when stored history JSON is non-empty. Otherwise it is
        // still null here, and the list starts without an adapter.
        loadSearchHistory();
        searchList.setAdapter(historyAdapter);
        // In history mode each item is a MapHistory. Its coordinates and name go to the HOME or
        // WORK keys, the result is 101 or 102, and the screen closes. For any other type nothing
        // is stored and no result is set, but finish still runs.
        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(locationType.equals("home")){
                    SharedPreferences pref = _LocationsetUserActivity.this.getSharedPreferences("wespeed_preferences", Context.MODE_PRIVATE );
                    SharedPreferences.Editor prefEditor = preferences.edit();
                    // doubleToLongBits keeps the exact double. Readers must decode with
                    // Double.longBitsToDouble, as onPoiSearched does for the current-location
                    // keys.
                    prefEditor.putLong("USER_HOME_LAT",Double.doubleToLongBits(((MapHistory)parent.getAdapter().getItem(position)).latitude));
                    prefEditor.putLong("USER_HOME_LONG",Double.doubleToLongBits(((MapHistory)parent.getAdapter().getItem(position)).longitude));
                    prefEditor.putString("USER_HOME_ADDRESS",((MapHistory)parent.getAdapter().getItem(position)).name);
                    prefEditor.apply();
                    // Reads back through a second handle to the same preferences. apply() updates
                    // the in-memory values at once, so the new address is what gets logged.
                    Log.e("debug_harry", "LocationsetUser - From History - Set Home : " + pref.getString("USER_HOME_ADDRESS", "Home Address Empty"));

                    setResult(101);
                }else if(locationType.equals("work")){
                    SharedPreferences pref = _LocationsetUserActivity.this.getSharedPreferences("wespeed_preferences", Context.MODE_PRIVATE );
                    SharedPreferences.Editor prefEditor = preferences.edit();
                    prefEditor.putLong("USER_WORK_LAT",Double.doubleToLongBits(((MapHistory)parent.getAdapter().getItem(position)).latitude));
                    prefEditor.putLong("USER_WORK_LONG",Double.doubleToLongBits(((MapHistory)parent.getAdapter().getItem(position)).longitude));
                    prefEditor.putString("USER_WORK_ADDRESS",((MapHistory)parent.getAdapter().getItem(position)).name);
                    prefEditor.apply();
                    Log.e("debug_harry", "LocationsetUser - From History - Set Work : " + pref.getString("USER_WORK_ADDRESS", "Work Address Empty"));

                    setResult(102);
                }
                finish();
            }
        });

        searchTextView = (TextView) findViewById(R.id.activity_locationset_searchtext);
        searchTextView.addTextChangedListener(new TextWatcher() {
            // Holds the pending search for this watcher. Only one timer is live at a time, because
            // each text change cancels the previous one.
            public CountDownTimer countDownTimer = null;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(countDownTimer != null)    countDownTimer.cancel(); // cancel countDownTimer
                // Debounce: only onFinish does work, 400 ms after the latest change. For example,
                // typing "a" then "b" within 400 ms cancels the first timer, and a single search
                // for "ab" runs 400 ms after the "b".
                countDownTimer = new CountDownTimer(400, 1000) { // start a new countDownTimer

                    public void onTick(long millisUntilFinished) {}

                    public void onFinish() {
                        // Reads the box at finish time rather than the CharSequence from the
                        // change, so the search uses the text as it stands after the last change.
                        String editText = searchTextView.getText().toString();
                        if(editText.length() == 0){
                            // the next search has to put its own adapter back on the list
                            searchResultAdapter = null;
                            // Restores the same history adapter and click handling that onCreate
                            // installed.
                            searchList.setAdapter(historyAdapter);
                            searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    if(locationType.equals("home")){
                                        SharedPreferences pref = _LocationsetUserActivity.this.getSharedPreferences("wespeed_preferences", Context.MODE_PRIVATE );
                                        SharedPreferences.Editor prefEditor = preferences.edit();
                                        prefEditor.putLong("USER_HOME_LAT",Double.doubleToLongBits(((MapHistory)parent.getAdapter().getItem(position)).latitude));
                                        prefEditor.putLong("USER_HOME_LONG",Double.doubleToLongBits(((MapHistory)parent.getAdapter().getItem(position)).longitude));
                                        prefEditor.putString("USER_HOME_ADDRESS",((MapHistory)parent.getAdapter().getItem(position)).name);
                                        prefEditor.apply();
                                        Log.e("debug_harry", "LocationsetUser - From History - Set Home : " + pref.getString("USER_HOME_ADDRESS", "Home Address Empty"));

                                        setResult(101);
                                    }else if(locationType.equals("work")){
                                        SharedPreferences pref = _LocationsetUserActivity.this.getSharedPreferences("wespeed_preferences", Context.MODE_PRIVATE );
                                        SharedPreferences.Editor prefEditor = preferences.edit();
                                        prefEditor.putLong("USER_WORK_LAT",Double.doubleToLongBits(((MapHistory)parent.getAdapter().getItem(position)).latitude));
                                        prefEditor.putLong("USER_WORK_LONG",Double.doubleToLongBits(((MapHistory)parent.getAdapter().getItem(position)).longitude));
                                        prefEditor.putString("USER_WORK_ADDRESS",((MapHistory)parent.getAdapter().getItem(position)).name);
                                        prefEditor.apply();
                                        Log.e("debug_harry", "LocationsetUser - From History - Set Work : " + pref.getString("USER_WORK_ADDRESS", "Work Address Empty"));

                                        setResult(102);
                                    }
                                    finish();
                                }
                            });
                        }else if(editText.length() > 0){
                            // A failed query setup is only printed. The list keeps what it showed
                            // before.
                            try {
                                searchPoi(editText);
                            } catch (AMapException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }.start();
            }

            @Override
            public void afterTextChanged(Editable s) {  }
        });
    }

    /**
     * Starts one asynchronous keyword search limited to the named city, asking for page 0 with at
     * most 5 items. Results reach onPoiSearched through the listener registered on this activity.
     */
    public final void searchPoi(String name) throws AMapException {
            poiQuery = new PoiSearch.Query(name, "", "香港特别行政区");
            //keyWord表示搜索字符串，
            //第二个参数表示POI搜索类型
            //cityCode表示POI搜索区域，可以是城市编码也可以是城市名称，也可以传空字符串，空字符串代表全国在全国范围内进行搜索
            poiQuery.setPageSize(5);
            poiQuery.setPageNum(0);
            poiSearch = new PoiSearch(this, poiQuery);
            poiSearch.setOnPoiSearchListener(this);
            poiSearch.searchPOIAsyn();
    }

    /**
     * Configures free-form recognition in the device's default locale with partial results on.
     * Each partial or final result replaces the search text, which restarts the 400 ms debounce,
     * so the search runs once the recognized text stops changing.
     */
    public final void setupSpeechRecognizer(){
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        speechIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        speechRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) { }

            @Override
            public void onBeginningOfSpeech() { }

            @Override
            public void onRmsChanged(float rmsdB) { }

            @Override
            public void onBufferReceived(byte[] buffer) {
                Log.e("debug_harry_main","Speech start - 4");
            }

            @Override
            public void onEndOfSpeech() {
                Log.e("debug_harry_main","Speech start - 6");
                // Puts the button back to green and clears the flag without waiting for results.
                // Partial and final results can still arrive afterwards and fill the search box.
                isRecording = false;
                recordButton.setBackgroundResource(R.drawable._record_green);
                speechRecognizer.stopListening();
            }

            @Override
            public void onError(int error) { }

            @Override
            public void onPartialResults(Bundle partialResults) {
                Log.e("debug_harry_main","Speech start - 5");
                ArrayList<String> matches = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                Log.e("debug_harry_main","Speech start - 5 " + matches);
                // The first entry of the candidate list becomes the search text.
                searchTextView.setText(matches.get(0));
            }

            @Override
            public void onEvent(int eventType, Bundle params) { }

            @Override
            public void onResults(Bundle results) {
                ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                searchTextView.setText(matches.get(0));
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.activity_locationset_backbtn:
                finish();
                break;
            case R.id.activity_locationset_movelocationlayout:
                // Hands the choice to _MovelocationSetActivity with the slot type and "OFF" as the
                // current-location state. Request code 100 ties its answer to onActivityResult.
                Intent i = new Intent( _LocationsetUserActivity.this,  _MovelocationSetActivity.class );
                i.putExtra("MOVETOSET_LOCATION_STATE",locationType);
                i.putExtra("MOVETOSET_CURLOCATION_STATE","OFF");
                startActivityForResult(i , 100);
                break;
            case R.id.activity_locationset_recordbtn:
                if(!isRecording){
                    recordButton.setBackgroundResource(R.drawable._record_red);
                    isRecording = true;
                    // Starts listening with the intent built in setupSpeechRecognizer; results
                    // come back through the recognition listener.
                    speechRecognizer.startListening(speechIntent);
                }else{
                    isRecording = false;
                    recordButton.setBackgroundResource(R.drawable._record_green);
                    speechRecognizer.stopListening();
                }
                break;
            case R.id.activity_locationset_curlocationlayout:
                Log.i("Jacky", "Start setCurLocation");
                // Reached from the current-location row, whose listener is set in onCreate whether
                // or not a current location is stored.
                requestCurrentLocation();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("Set User Location","onActivityResultrequestCode" + requestCode + "\n resultCode=" + resultCode );
        switch (requestCode) {
            case  100:
                if (resultCode == 1001) {
                    if(locationType.equals("home")) {
                        setResult(101);
                    }else if(locationType.equals("work")){
                        setResult(102);
                    }
                    finish();
                }else if (resultCode == 1002){
                    Log.e("debug_harry", "MoveLocationsetUser - User didnt set move location of" + getIntent().getStringExtra("USER_LOCATION_SET"));
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPoiItemSearched(PoiItem poiItem, int i) {

    }

    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        // A failed search brings no result and leaves the list as it is.
        if (rCode != AMapException.CODE_AMAP_SUCCESS) return;
        // Looks up the same list view again by the id used in onCreate.
        searchList = (ListView) findViewById(R.id.activity_locationset_searchlist);
        searchResults.clear();
        for(int i = 0; i < result.getPois().size();i ++) {
            PoiItem poiItem = result.getPois().get(i);
            // The item's toString text is converted to Hong Kong traditional script and becomes
            // the displayed and stored name.
            String poiJC = ChineseConverter.convert(poiItem.toString(), ConversionType.S2HK, getApplicationContext());
            // Read from the item but only logged; the distance shown comes from the calculation
            // below.
            int distance = poiItem.getDistance();

            // CoordConverter.toWgs returns the pair used here as index 0 latitude and index 1
            // longitude. These converted values are what get shown and saved.
            double[] wgsXY = CoordConverter.toWgs(poiItem.getLatLonPoint().getLatitude(), poiItem.getLatLonPoint().getLongitude());
            double lat = wgsXY[0];
            double lng = wgsXY[1];

            Double curLat = Double.longBitsToDouble(preferences.getLong("USER_CURLOC_LAT", 0));
            Double curLng = Double.longBitsToDouble(preferences.getLong("USER_CURLOC_LONG", 0));

            Log.i("amapSearch", "=== Poiitem === " + " Name" + poiJC);
            Log.i("amapSearch", "=== Poiitem === " + " distance" + distance);
            Log.i("amapSearch", "=== Poiitem === " + " lat,lng = (" + lat +", " + lng +")");
            LocationResult h = new LocationResult();
            h.name = poiJC;
            h.latitude = lat;
            h.longitude = lng;
            // Outside the fixed latitude/longitude box, or with no stored current location (bits 0
            // decode to 0.0, below the lower latitude bound), the distance is 0.0. Otherwise
            // metres become km to one decimal: 12345 m / 1000 = 12.345, times 10 = 123.45, rounds
            // to 123, and 123 / 10 gives 12.3.
            if(curLat < 22.15388889 || curLat > 22.556666662 || curLng < 113.82587 || curLng > 114.441666667){
                h.distance = 0.0;
            }else{
                float[] res = new float[1];
                Location.distanceBetween(curLat, curLng, lat, lng, res);
                h.distance = (double) Math.round( res[0] / 1000 *10)/10;
            }
            searchResults.add(h);
        }

        // The first successful search creates the adapter over searchResults and installs the
        // click handling. Later searches only notify, because the same list object was refilled
        // above.
        if(searchResultAdapter==null){
            searchResultAdapter = new LocationResultAdapter(getApplicationContext(),searchResults);

            searchList.setAdapter(searchResultAdapter);
            searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // In search mode the items are LocationResult, stored under the same keys and
                    // result codes as the history picks.
                    LocationResult selectResult = (LocationResult)parent.getAdapter().getItem(position);
                    String name = selectResult.name;
                    Log.e("debug_harry", "ACTION CHECK " + locationType);
                    if(locationType.equals("home")){
                        SharedPreferences pref = _LocationsetUserActivity.this.getSharedPreferences("wespeed_preferences", Context.MODE_PRIVATE );
                        SharedPreferences.Editor prefEditor = preferences.edit();
                        prefEditor.putLong("USER_HOME_LAT",Double.doubleToLongBits(selectResult.latitude));
                        prefEditor.putLong("USER_HOME_LONG",Double.doubleToLongBits(selectResult.longitude));
                        prefEditor.putString("USER_HOME_ADDRESS",selectResult.name);
                        prefEditor.apply();
                        Log.e("debug_harry", "LocationsetUser - From History - Set Home : " + pref.getString("USER_HOME_ADDRESS", "Home Address Empty"));
                        setResult(101);
                    }else if(locationType.equals("work")){
                        SharedPreferences pref = _LocationsetUserActivity.this.getSharedPreferences("wespeed_preferences", Context.MODE_PRIVATE );
                        SharedPreferences.Editor prefEditor = preferences.edit();
                        prefEditor.putLong("USER_WORK_LAT",Double.doubleToLongBits(selectResult.latitude));
                        prefEditor.putLong("USER_WORK_LONG",Double.doubleToLongBits(selectResult.longitude));
                        prefEditor.putString("USER_WORK_ADDRESS",selectResult.name);
                        prefEditor.apply();
                        Log.e("debug_harry", "LocationsetUser - From History - Set Work : " + pref.getString("USER_WORK_ADDRESS", "Work Address Empty"));

                        setResult(102);
                    }

                    // Whatever the slot type, the pick is recorded with the current time so it
                    // appears in the history list on the next load. A name picked twice is stored
                    // twice.
                    MapHistory history = new MapHistory();
                    history.name = selectResult.name;
                    history.latitude = selectResult.latitude;
                    history.longitude = selectResult.longitude;
                    history.date = new Date(System.currentTimeMillis());
                    saveSearchHistory(history);
                    finish();
                }
            });
        }else{
            searchResultAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Reverses the stored order so the most recently appended picks come first. Distances are
     * recomputed from the stored current location on each load, using the same box rule and
     * rounding as onPoiSearched, and are not written back.
     */
    public final void loadSearchHistory(){
        Gson gson1 = new Gson();
        String json = preferences.getString("SearchHistoryList", "");
        if(!json.equals("")){
            List <MapHistory> listHis;
            // A TypeToken is needed so Gson builds a list of MapHistory rather than untyped maps.
            listHis = gson1.fromJson(json, new TypeToken<List<MapHistory>>(){}.getType());
            Log.e("debug_harry","search history size : " + String.valueOf(listHis.size()));

            Collections.reverse(listHis);
            Double curLat= Double.longBitsToDouble(preferences.getLong("USER_CURLOC_LAT", 0));
            Double curLng= Double.longBitsToDouble(preferences.getLong("USER_CURLOC_LONG", 0));
            for (int i = 0; i < listHis.size(); i++) {
                if(curLat < 22.15388889 || curLat > 22.556666662 || curLng < 113.82587 || curLng > 114.441666667){
                    listHis.get(i).distance = 0.0;
                }else {
                    float[] res = new float[1];
                    Location.distanceBetween(curLat, curLng, listHis.get(i).latitude, listHis.get(i).longitude, res);
                    listHis.get(i).distance = (double) Math.round( res[0] / 1000 *10)/10;
                }
            }

            historyAdapter = new HistoryAdapter(getApplicationContext(), listHis);
        }
    }


    /**
     * The fused client's last known fix is fetched only when fine or coarse location is granted;
     * with neither, the method returns silently. A null fix also ends without any dialog.
     */
    public void requestCurrentLocation(){
        currentLocation=new Location("Service Provider");
        FusedLocationProviderClient fusedLocationProviderClient =   LocationServices.getFusedLocationProviderClient(this);
        // check permission before request location
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {
            Log.i("Jacky","Nopermission");
            return ;
        }
        // The success listener is tied to this activity, so Tasks removes it when the activity
        // stops.
        fusedLocationProviderClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if(location != null) {
                    // Copies only latitude and longitude into a fresh Location that the dialog
                    // button can capture as final.
                    final Location mmCurrentLocation =  new Location("Service Provider");
                    mmCurrentLocation.setLongitude(location.getLongitude());
                    mmCurrentLocation.setLatitude(location.getLatitude());
                    // The address is looked up once to show in the dialog. applyLocation looks it
                    // up again when the user confirms.
                    String address = geocodeLocation(mmCurrentLocation);
                    Log.i("Jacky", "Long = " + mmCurrentLocation.getLongitude() +"Lat = " + mmCurrentLocation.getLatitude() +"address = " + address);
                    //===================== add dialog =========
                    AlertDialog.Builder builder = new AlertDialog.Builder(_LocationsetUserActivity.this);
                    builder.setTitle(getResources().getString(R.string.SYS_MSG));
                    builder.setMessage("你的地址為 ： \n\n" + address + "\n\n你確定要使用目前位置嗎？");
                    builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.i("Jacky", "Accpet");
                            // Confirming stores the position for the current slot and, for home or
                            // work, closes the screen. Cancel only dismisses the dialog.
                            applyLocation(mmCurrentLocation);
                            dialog.dismiss();
                        }
                    });
                    builder.setNeutralButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.i("Jacky", "Cancel");
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        });
    }

    /**
     * Appends one entry to the stored JSON list and writes it back with commit, which saves before
     * returning. Gson gives no list for an empty string, so in that case the list written starts
     * from the searchHistory field instead of the parsed result.
     */
    public final void saveSearchHistory(MapHistory history){
        Gson gson = new Gson();
        String json = preferences.getString("SearchHistoryList", "");
        List <MapHistory> listHis = gson.fromJson(json, new TypeToken<List<MapHistory>>(){}.getType());
        if(json.equals("")){
            SharedPreferences.Editor prefsEditor = preferences.edit();
            Gson gson1 = new Gson();
            searchHistory.add(history);
            String json1 = gson1.toJson(searchHistory);
            prefsEditor.putString("SearchHistoryList", json1);
            prefsEditor.commit();
        }else{
            listHis.add(history);
            SharedPreferences.Editor prefsEditor = preferences.edit();
            Gson gson1 = new Gson();
            String json1 = gson1.toJson(listHis);
            prefsEditor.putString("SearchHistoryList", json1);
            prefsEditor.commit();
        }
    }

    /**
     * Asks the Geocoder for at most one address in traditional Chinese. An I/O failure is printed
     * and leaves the empty list, so it ends in the same branch as no match.
     */
    public final String geocodeLocation(Location myLocation){
        currentLocation = myLocation;
        List<Address> addresses = new ArrayList<>();
        Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.TRADITIONAL_CHINESE);
        try {
            addresses = geocoder.getFromLocation(
                    currentLocation.getLatitude(),
                    currentLocation.getLongitude(),
                    // Get just a single address.
                    1);
        } catch (IOException ioException) {
            // Catch network or other I/O problems.
            ioException.printStackTrace();
        }

        // Handle case where no address was found.
        if (addresses == null || addresses.size() == 0) {
            // No match (an empty or null list) and an I/O failure both end here. The caller then
            // gets "Unknown".
            address = "Unknown";
        } else {
            // Only the first address line is returned. Locality, admin area, country and postal
            // code are kept in fields as a side effect.
            address = addresses.get(0).getAddressLine(0);
            locality =  addresses.get(0).getLocality();
            adminArea =  addresses.get(0).getAdminArea();
            countryName =  addresses.get(0).getCountryName();
            postalCode =  addresses.get(0).getPostalCode();
        }
        return address;
    }

    /**
     * Stores the position and its geocoded address under keys chosen by the slot type. Home sets
     * 101 and work sets 102, each closing the screen. "report" uses REPORT_* keys and sets 103 but
     * leaves the screen open. Any other type stores nothing.
     */
    public final void applyLocation(Location myLocation){
        currentLocation = myLocation;
        String address = geocodeLocation(currentLocation);
        if(locationType.equals("home")){
            SharedPreferences pref = _LocationsetUserActivity.this.getSharedPreferences("wespeed_preferences", Context.MODE_PRIVATE );
            SharedPreferences.Editor prefEditor = pref.edit();
            prefEditor.putLong("USER_HOME_LAT",Double.doubleToLongBits(currentLocation.getLatitude()));
            prefEditor.putLong("USER_HOME_LONG",Double.doubleToLongBits(currentLocation.getLongitude()));
            prefEditor.putString("USER_HOME_ADDRESS",address);
            prefEditor.apply();
            Log.e("debug_harry", "Movelocation - Home " + pref.getString("USER_HOME_ADDRESS", "Home Address Empty"));
            setResult(101);
            finish();
        } else if(locationType.equals("work")){
            SharedPreferences pref = _LocationsetUserActivity.this.getSharedPreferences("wespeed_preferences", Context.MODE_PRIVATE );
            SharedPreferences.Editor prefEditor = pref.edit();
            prefEditor.putLong("USER_WORK_LAT",Double.doubleToLongBits(currentLocation.getLatitude()));
            prefEditor.putLong("USER_WORK_LONG",Double.doubleToLongBits(currentLocation.getLongitude()));
            prefEditor.putString("USER_WORK_ADDRESS",address);
            prefEditor.apply();
            Log.e("debug_harry", "Movelocation - Work " + pref.getString("USER_WORK_ADDRESS", "Work Address Empty"));
            setResult(102);
            finish();
        } else if(locationType.equals("report")){
            SharedPreferences pref = _LocationsetUserActivity.this.getSharedPreferences("wespeed_preferences", Context.MODE_PRIVATE );
            SharedPreferences.Editor prefEditor = pref.edit();
            prefEditor.putLong("REPORT_LAT",Double.doubleToLongBits(currentLocation.getLatitude()));
            prefEditor.putLong("REPORT_LONG",Double.doubleToLongBits(currentLocation.getLongitude()));
            prefEditor.putString("REPORT_ADDRESS",address);
            prefEditor.apply();
            Log.e("debug_harry", "Movelocation - Report " + pref.getString("REPORT_ADDRESS", "Report Address Empty"));
            setResult(103);
        }
    }
}
