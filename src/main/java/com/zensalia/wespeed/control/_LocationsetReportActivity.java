/*
 * Lets the user pick a traffic report location, stores it as REPORT_LAT, REPORT_LONG and
 * REPORT_ADDRESS in the wespeed_preferences store, and finishes with a result code. The location
 * can come from a saved search-history list, from a keyword typed or spoken into the search box
 * and sent to an AMap POI search after a 400 ms pause, from the device's last known position after
 * a confirm dialog, or from a separate move-location screen started for result. Picking a search
 * result also appends it to the JSON history kept under SearchHistoryList. loadSearchHistory reads
 * that history back newest first, with a distance from the user's stored position.
 */
package com.zensalia.wespeed.control;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import android.view.inputmethod.InputMethodManager;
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
 * Acts as the click handler for its own buttons and as the listener for the POI searches it
 * starts, so onPoiSearched runs once for each searchPoi call that returns.
 */
public class _LocationsetReportActivity extends AppCompatActivity implements View.OnClickListener, PoiSearch.OnPoiSearchListener{

    /**
     * requestCurrentLocation replaces this with an empty Location, and reverseGeocode and
     * saveReportLocation then set it to the location being handled.
     */
    public Location currentLocation = null;
    /**
     * Set from the USER_LOCATION_SET intent extra only when saveReportLocation runs.
     */
    public String locationSetMode;
    public LinearLayout homeLayout, workLayout, moveLocationLayout, curLocationLayout;
    public ImageButton backButton;
    public TextView titleView;
    public ListView searchListView;
    public PoiSearch poiSearch;
    public PoiSearch.Query poiQuery;
    /**
     * Rows for the search-result list, cleared and refilled on each successful POI search.
     */
    public List<LocationResult> searchResults = new ArrayList<LocationResult>();
    /**
     * Used by addHistory only when no history is stored yet. It starts empty, so the first stored
     * list holds just the new entry.
     */
    public List<MapHistory> historyList = new ArrayList<MapHistory>();
    /**
     * Stays null when no history is stored, so the list then starts with no adapter.
     */
    public HistoryAdapter historyAdapter;
    public TextView searchTextView;
    public SharedPreferences preferences;
    /**
     * Set by reverseGeocode from the first geocoder match. With no match only address changes, to
     * "Unknown", and the other four keep their earlier values.
     */
    public String address, locality, adminArea, countryName, postalCode;

    public ImageButton recordButton;
    /**
     * Tracks whether the record button is listening. The button flips it, and the recognizer
     * resets it when it reports end of speech.
     */
    public boolean isRecording = false;
    public SpeechRecognizer speechRecognizer;
    /**
     * initSpeechRecognizer adds the extras, and the same intent is reused for every startListening
     * call.
     */
    public Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

    /**
     * Starts an asynchronous AMap POI search for the keyword, limited to the fixed city argument,
     * five results and the first page (page 0). Results arrive in onPoiSearched on this activity.
     * Each call replaces the query and search objects.
     */
    public final void searchPoi(String keyword) throws AMapException {
        poiQuery = new PoiSearch.Query(keyword, "", "香港特别行政区");
        poiQuery.setPageSize(5);
        poiQuery.setPageNum(0);

        poiSearch = new PoiSearch(this, poiQuery);
        poiSearch.setOnPoiSearchListener(this);
        poiSearch.searchPOIAsyn();
    }

    /**
     * Creates the recognizer and sets free-form recognition with partial results in the device's
     * default locale. Recognized text goes into the search box, which starts the same delayed POI
     * search as typing. searchTextView is assigned after this call in onCreate, and the listener
     * reads it only when speech arrives.
     */
    public final void initSpeechRecognizer(){
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);

        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        speechIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        speechRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle bundle) {

            }

            @Override
            public void onBeginningOfSpeech() {

            }

            @Override
            public void onRmsChanged(float v) {

            }

            @Override
            public void onBufferReceived(byte[] bytes) {
                Log.e("debug_harry_main","Speech start - 4");
            }

            @Override
            public void onEndOfSpeech() {
                // Returns the button to its idle look and state, so the next tap starts listening
                // again.
                Log.e("debug_harry_main","Speech start - 6");
                isRecording = false;
                recordButton.setBackgroundResource(R.drawable._record_green);
                speechRecognizer.stopListening();
            }

            @Override
            public void onError(int i) {

            }

            @Override
            public void onResults(Bundle bundle) {
                // The first entry of the hypothesis list is used as the search text.
                ArrayList<String> res = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                searchTextView.setText(res.get(0));
            }

            @Override
            public void onPartialResults(Bundle bundle) {
                Log.e("debug_harry_main","Speech start - 5");
                // Each partial hypothesis replaces the box text, and each replacement restarts the
                // 400 ms search delay. Only text that stays unchanged that long is searched.
                ArrayList<String> res = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                Log.e("debug_harry_main","Speech start - 5 " + res);
                searchTextView.setText(res.get(0));
            }

            @Override
            public void onEvent(int i, Bundle bundle) {

            }
        });
    }

    /**
     * Reads the stored history JSON and reverses it so the most recently added entry comes first.
     * Each entry's distance in kilometres from the stored user position is set before the list is
     * wrapped in historyAdapter. Distances are recomputed on each call and are not written back.
     */
    public final void loadSearchHistory(){
        Gson gson = new Gson();
        String json = preferences.getString("SearchHistoryList", "");
        if(!json.equals("")) {
            List<MapHistory> mapHistory = gson.fromJson(json, new TypeToken<List<MapHistory>>() {}.getType());
            Log.e("search history size", String.valueOf(mapHistory.size()));
            Collections.reverse(mapHistory);
            // The position is stored as raw double bits in a long. A missing key gives bits 0,
            // which is 0.0 and lies outside the box below, so every distance becomes 0.0.
            Double curlat = Double.longBitsToDouble(preferences.getLong("USER_CURLOC_LAT", 0));
            Double curlong = Double.longBitsToDouble(preferences.getLong("USER_CURLOC_LONG", 0));
            for(int i = 0; i < mapHistory.size(); i++){
                // Distance is computed only when the stored position lies inside a fixed latitude
                // and longitude box. Outside it the distance is 0.0.
                if(curlat < 22.153888890 || curlat > 22.556666662){
                    mapHistory.get(i).distance = 0.0;
                } else if(curlong < 113.825870000 || curlong > 114.441666667){
                    mapHistory.get(i).distance = 0.0;
                } else {
                    float[] results = new float[1];
                    Location.distanceBetween(curlat, curlong,
                            mapHistory.get(i).latitude, mapHistory.get(i).longitude, results);
                    // Converts metres to kilometres with one decimal: 1234.5 m gives 1.2345, times
                    // 10 is 12.345, rounded to 12, divided by 10 gives 1.2.
                    mapHistory.get(i).distance = (double) Math.round(results[0] / 1000 * 10) / 10;
                }
            }
            historyAdapter = new HistoryAdapter(getApplicationContext(), mapHistory);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout._activity_locationset);

        homeLayout = (LinearLayout) findViewById(R.id.activity_locationset_homelayout);
        workLayout = (LinearLayout) findViewById(R.id.activity_locationset_worklayout);
        moveLocationLayout = (LinearLayout) findViewById(R.id.activity_locationset_movelocationlayout);
        titleView = (TextView) findViewById(R.id.activity_locationset_title);
        titleView.setText("設定交通報告位置");
        backButton = (ImageButton) findViewById(R.id.activity_locationset_backbtn);
        curLocationLayout = (LinearLayout) findViewById(R.id.activity_locationset_curlocationlayout);

        backButton.setOnClickListener(this);

        // Home and work rows are hidden and the move-location row is shown. This screen offers
        // current location, the move-location screen, history and search.
        homeLayout.setVisibility(View.INVISIBLE);
        workLayout.setVisibility(View.INVISIBLE);
        moveLocationLayout.setVisibility(View.VISIBLE);
        moveLocationLayout.setOnClickListener(this);
        curLocationLayout.setOnClickListener(this);

        searchListView = (ListView) findViewById(R.id.activity_locationset_searchlist);
        preferences = getSharedPreferences("wespeed_preferences", Context.MODE_PRIVATE);
        // History is loaded after preferences is set, because it reads from it, and before the
        // adapter is attached to the list.
        loadSearchHistory();
        searchListView.setAdapter(historyAdapter);
        // Held in a final local so the text watcher can restore it when the search box is emptied.
        final AdapterView.OnItemClickListener historyClick = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                MapHistory item = (MapHistory) adapterView.getAdapter().getItem(i);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putLong("REPORT_LAT", Double.doubleToLongBits(item.latitude));
                editor.putLong("REPORT_LONG", Double.doubleToLongBits(item.longitude));
                editor.putString("REPORT_ADDRESS", item.name);
                editor.apply();

                // Result 91 tells the caller a report location was picked from a list. The
                // current-location path returns 92.
                setResult(91);
                finish();
            }
        };
        searchListView.setOnItemClickListener(historyClick);

        recordButton = (ImageButton) findViewById(R.id.activity_locationset_recordbtn);
        recordButton.setOnClickListener(this);
        initSpeechRecognizer();

        searchTextView = findViewById(R.id.activity_locationset_searchtext);

        searchTextView.addTextChangedListener(new TextWatcher() {
            // One timer per watcher. Each text change cancels the pending timer, so typing three
            // characters 100 ms apart runs one search, 400 ms after the third.
            public CountDownTimer countDownTimer = null;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (countDownTimer != null) countDownTimer.cancel();

                // 開新的倒數計時
                countDownTimer = new CountDownTimer(400,1000 ) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        // The box text is read when the timer ends, so it reflects the latest
                        // edit.
                        String url = searchTextView.getText().toString();
                        // An empty box switches the list back to history and its onCreate handler.
                        if (url.length() == 0) {
                            Log.i("url_check","check local");
                            searchListView.setAdapter(historyAdapter);
                            searchListView.setOnItemClickListener(historyClick);
                        } else{
                            Log.i("url_check","Output to list");
                            try {
                                // The list switches to search results only when onPoiSearched
                                // answers successfully.
                                searchPoi(url);
                            } catch (AMapException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
                countDownTimer.start();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /*
    * For movelocation activity result
    * */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i("Set User Location","onActivityResult" + "requestCode" + requestCode + "\n resultCode="+resultCode);
        // Request code 600 is the one onClick uses to start the move-location screen. Other
        // request codes only reach the superclass call.
        switch (requestCode)
        {
            case 600:
                switch(resultCode){
                    // A 1001 answer is passed on to this screen's caller as result 91, and this
                    // screen closes.
                    case 1001:{
                        /* User set the move location, inform the caller */
                        setResult(91);
                        finish();
                        break;}
                    case 1002:

                        /* User didnt set the move location, stay here */
                        Log.e("LocationsetReport","User didnt set move location of report");
                        break;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onPoiSearched(PoiResult poiResult, int rCode)
    {
        // A failed search brings no result and leaves the list as it is.
        if (rCode != AMapException.CODE_AMAP_SUCCESS) return;
        // Each POI becomes a LocationResult. Its name is converted with OpenCC's S2HK conversion,
        // its coordinates come from CoordConverter.toWgs, and its distance is computed as in
        // loadSearchHistory.
        searchListView = (ListView) findViewById(R.id.activity_locationset_searchlist);
        // The adapter is built on searchResults before the list is cleared and refilled below. It
        // is attached to the list only after the loop.
        LocationResultAdapter adapter = new LocationResultAdapter(getApplicationContext(), searchResults);
        searchResults.clear();
        for(int i = 0; i < poiResult.getPois().size(); i++)
        {
            PoiItem resultItem = poiResult.getPois().get(i);
            String name =  ChineseConverter.convert(resultItem.toString(), ConversionType.S2HK, getApplicationContext());
            // The distance AMap reports is only logged. The distance shown is recomputed from the
            // stored user position.
            int distance = resultItem.getDistance();
            double[] data = CoordConverter.toWgs(resultItem.getLatLonPoint().getLatitude(), resultItem.getLatLonPoint().getLongitude());
            double lat = data[0];
            double lng = data[1];
            // The stored user position is read again for each POI. A missing key gives 0.0 and so
            // a distance of 0.0.
            Double curlat = Double.longBitsToDouble(preferences.getLong("USER_CURLOC_LAT", 0));
            Double curlong = Double.longBitsToDouble(preferences.getLong("USER_CURLOC_LONG", 0));
            Log.i("amapSearch", "=== Poiitem ===  Name" + name);
            Log.i("amapSearch", "=== Poiitem ===  distance" + String.valueOf(distance));
            Log.i("amapSearch", "=== Poiitem ===  lat,lng = (" + String.valueOf(lat) + ", " + String.valueOf(lng) + ")");
            Log.i("amapSearch", "=== Poiitem === curlat, lng " + String.valueOf(curlat) + ", " + String.valueOf(curlong));

            LocationResult newresult = new LocationResult();
            newresult.name = name;
            newresult.latitude = lat;
            newresult.longitude = lng;
            if(curlat < 22.153888890 || curlat > 22.556666662){
                newresult.distance = 0.0;
            } else if(curlong < 113.825870000 || curlong > 114.441666667){
                newresult.distance = 0.0;
            } else {
                float[] results = new float[1];
                Location.distanceBetween(curlat, curlong,
                        lat, lng, results);
                // Uses the same rounding as loadSearchHistory: 870 m gives 0.87, times 10 is 8.7,
                // rounded to 9, so 0.9.
                newresult.distance = (double) Math.round(results[0] / 1000 * 10) / (double) 10;
            }

            searchResults.add(newresult);
        }
        searchListView.setAdapter(adapter);
        // Replaces the history click handler while search results are shown. The text watcher
        // restores it when the box is cleared.
        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                LocationResult item = (LocationResult) adapterView.getAdapter().getItem(i);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putLong("REPORT_LAT", Double.doubleToLongBits(item.latitude));
                editor.putLong("REPORT_LONG", Double.doubleToLongBits(item.longitude));
                editor.putString("REPORT_ADDRESS", item.name);
                editor.apply();
                // The picked result is added to history with the current time. Because
                // loadSearchHistory reverses the stored order, it shows first the next time
                // history loads.
                MapHistory result = new MapHistory();
                result.name = item.name;
                result.latitude = item.latitude;
                result.longitude = item.longitude;
                result.date = new Date(System.currentTimeMillis());
                addHistory(result);

                setResult(91);

                finish();
            }
        });

    }

    @Override
    public void onPoiItemSearched(PoiItem poiItem, int i) {

    }

    /**
     * Shows the device's last known position as an address and asks the user to confirm it.
     * Confirming hands a copy holding only latitude and longitude to saveReportLocation. Without
     * fine or coarse location permission it returns without asking for permission, and a null last
     * location shows nothing.
     */
    public void requestCurrentLocation(){
        currentLocation = new Location("Service Provider");
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        if (ContextCompat.checkSelfPermission(_LocationsetReportActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(_LocationsetReportActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.i("Jacky","Nopermission");
            return;
        }else{
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(_LocationsetReportActivity.this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // Got last known location. In some rare situations this can be null.
                            if (location != null) {
                                // Only latitude and longitude are copied. Accuracy, time and other
                                // fields of the fix are not carried over.
                                Location cloneLocation = new Location("Service Provider");
                                cloneLocation.setLongitude(location.getLongitude());
                                cloneLocation.setLatitude(location.getLatitude());
                                // This geocoding fills the address for the dialog.
                                // saveReportLocation geocodes again before saving.
                                String address = reverseGeocode(cloneLocation);

                                Log.i("Jacky","Long = " + cloneLocation.getLongitude() +"Lat = "+cloneLocation.getLatitude()+"address = " + address);

                                AlertDialog.Builder builder = new AlertDialog.Builder(_LocationsetReportActivity.this);
                                builder.setTitle(getResources().getString(R.string.SYS_MSG));
                                builder.setMessage("你的地址為 ： \n\n" + address + "\n\n你確定要使用目前位置嗎？");
                                builder.setPositiveButton(getResources().getString(R.string.confirm),new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Log.i("Jacky","Accpet");

                                        saveReportLocation(cloneLocation);

                                        dialog.dismiss();
                                    }
                                });
                                // The neutral button only closes the dialog and leaves the user on
                                // this screen.
                                builder.setNeutralButton(getResources().getString(R.string.dialog_cancel),new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Log.i("Jacky","Cancel");
                                        dialog.dismiss();
                                    }
                                });
                                builder.create().show();
                            }
                        }
                    });
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id.
        switch(view.getId()){
            case R.id.activity_locationset_backbtn:{
                hideKeyboard(this);
                finish();
            }break;
            case R.id.activity_locationset_curlocationlayout:{
                Log.i("Jacky","Start setCurLocation");
                requestCurrentLocation();
            }break;
            case R.id.activity_locationset_movelocationlayout:{
                Intent intent =new Intent(this, _MovelocationSetActivity.class);
                // The extra marks the request as a report location. The move-location screen's
                // answer comes back in onActivityResult under request code 600.
                intent.putExtra("MOVETOSET_LOCATION_STATE", "report");
                startActivityForResult(intent,600);
            }break;
            case R.id.activity_locationset_recordbtn:{
                // Each tap toggles recording. The first tap turns the button red and starts
                // listening, and the next turns it green and stops. onEndOfSpeech also resets it.
                if(!isRecording){
                    recordButton.setBackgroundResource(R.drawable._record_red);
                    isRecording = true;
                    speechRecognizer.startListening(speechIntent);
                } else {
                    isRecording = false;
                    recordButton.setBackgroundResource(R.drawable._record_green);
                    speechRecognizer.stopListening();
                }
            }
        }
    }

    /**
     * Geocodes the location. When the launching intent's USER_LOCATION_SET extra equals "report",
     * it stores the coordinates and address under REPORT_LAT, REPORT_LONG and REPORT_ADDRESS, then
     * finishes with result 92.
     */
    public final void saveReportLocation(Location location) {
        currentLocation = location;
        String reverseAddress = reverseGeocode(location);

        locationSetMode = getIntent().getStringExtra("USER_LOCATION_SET");

        if(locationSetMode.equals("report")){
            SharedPreferences sharedPreferences = this.getSharedPreferences("wespeed_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            // Coordinates are stored with doubleToLongBits, so Double.longBitsToDouble restores
            // the exact double.
            editor.putLong("REPORT_LAT", Double.doubleToLongBits(currentLocation.getLatitude()));
            editor.putLong("REPORT_LONG", Double.doubleToLongBits(currentLocation.getLongitude()));
            editor.putString("REPORT_ADDRESS", reverseAddress);
            // apply updates the in-memory values at once, so the log line below already reads the
            // new address.
            editor.apply();
            Log.e("debug_harry", "Movelocation - Report " + sharedPreferences.getString("REPORT_ADDRESS", "Report Address Empty"));
            setResult(92);
            finish();
        }
    }

    /**
     * Returns the first address line of at most one geocoder match in Traditional Chinese, or
     * "Unknown". It also sets currentLocation and the address, locality, adminArea, countryName
     * and postalCode fields.
     */
    public final String reverseGeocode(Location location){
        currentLocation = location;
        List<Address> listResult = new ArrayList<Address>();

        Geocoder geoCoder = new Geocoder(getApplicationContext(), Locale.TRADITIONAL_CHINESE);
        try{
            // At most one match is requested. On IOException listResult keeps its empty initial
            // value, so the result is "Unknown", as it is for an empty or null answer.
            listResult = geoCoder.getFromLocation(currentLocation.getLatitude(), currentLocation.getLongitude(), 1);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(listResult != null && listResult.size() != 0){
            address =  listResult.get(0).getAddressLine(0);
            locality = listResult.get(0).getLocality();
            adminArea = listResult.get(0).getAdminArea();
            countryName = listResult.get(0).getCountryName();
            postalCode = listResult.get(0).getPostalCode();
            return address;

        } else{
            address = "Unknown";
            return "Unknown";
        }
    }

    /**
     * Appends one entry to the JSON history under SearchHistoryList and writes it back with
     * commit, which saves synchronously. New entries go at the end, and loadSearchHistory reverses
     * the list for display.
     */
    public final void addHistory(MapHistory history){
        Gson gson = new Gson();
        String json = preferences.getString("SearchHistoryList", "");
        // Gson returns null for an empty string, so the empty case below does not use this list.
        List<MapHistory> mapHistory = gson.fromJson(json, new TypeToken<List<MapHistory>>() {}.getType());

        // With no stored history, the in-memory historyList is the base instead of the parsed
        // value.
        if (json.equals("")) {
            SharedPreferences.Editor editor = preferences.edit();
            Gson gsonres = new Gson();
            historyList.add(history);
            json = gsonres.toJson(historyList);
            editor.putString("SearchHistoryList", json);
            editor.commit();
        }
        else {
            mapHistory.add(history);
            SharedPreferences.Editor editor = preferences.edit();
            Gson gson_res = new Gson();
            json = gson_res.toJson(mapHistory);
            editor.putString("SearchHistoryList", json);
            editor.commit();
        }
    }

    /**
     * Hides the soft keyboard using the focused view's window token. When nothing has focus, a new
     * View that is not attached to any window is passed instead.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) view = new View(activity);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
