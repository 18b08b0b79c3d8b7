/*
 * Runs a foreground service that shows a draggable speed overlay, follows fused location updates,
 * and warns the driver by voice when approaching speed check points or user reports downloaded
 * from a backend. onCreate binds MediaService, prepares the overlay window and starts location
 * updates. After delays it also starts a 100 ms status loop and a 60 s worker that reloads reports
 * and checks VIP expiry, while onStartCommand shows the overlay and loads the customer whose id
 * the requests carry. Each location update refreshes the speed text, may poll points_time (a
 * changed answer reloads geoFencePoints through geoFenceHandler), and hands processGeoFence to
 * ThreadHelper.runAsync, so the point and report lists are written and read on different threads.
 * The status loop also compares broadcast hashes through speedHandler and trafficHandler to speak
 * new traffic or speed texts, and shutdownService, guarded by isCleanedUp, undoes all of this
 * once.
 */
package com.zensalia.wespeed.model;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Keep;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.geocoder.RegeocodeRoad;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zensalia.wespeed.R;
import com.zensalia.wespeed.control.Main2Activity;
import com.zensalia.wespeed.control._MainActivity;
import com.zensalia.wespeed.control._AmapMainActivity;
import com.zensalia.wespeed.util.SoundUtil;
import com.cyteLin.notify.PrefsHelper;
import com.cyteLin.notify.NotificationHelper;
import com.cyteLin.notify.UrlParamBuilder;
import com.cyteLin.notify.CoordConverter;
import com.cyteLin.notify.HttpClient2;
import com.cyteLin.notify.GeoMath;
import com.cyteLin.notify.ToastHelper;
import com.cyteLin.notify.ReportKeyGenerator;
import com.cyteLin.notify.ActivityContext;
import com.cyteLin.notify.ThreadHelper;
import com.cyteLin.notify.ApiClient;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.cyteLin.notify.JsonDecoder;
import com.cyteLin.notify.UserLevelInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the AMap geocode listener so the reverse lookups sent by requestRegeocode come back
 * to onRegeocodeSearched; requestRegeocode is the only query this class sends, so
 * onGeocodeSearched only logs.
 */
public class FloatingButtonService extends Service implements GeocodeSearch.OnGeocodeSearchListener {
    public static final String TAG = FloatingButtonService.class.getName();

    /**
     * Bound MediaService, filled by mediaConnection once the bind in onCreate completes and
     * cleared on disconnect or in shutdownService; being static it is shared by every instance,
     * and getMediaService falls back to the application's copy while it is null.
     */
    public static MediaService mediaService;
    /**
     * True from onCreate until shutdownService or a code 2 reply in pointsTimeHandler; the report
     * worker checks it and removes refreshRunnable from handler once it is false.
     */
    public static boolean isServiceRunning;

    /**
     * Written by the status loop: false once more than 5 s pass without a location that has a
     * bearing, true again when the last such location is under 5 s old.
     */
    public static boolean isPlayAllowed = true;
    public int count = 0;
    /**
     * Replaced in onCreate and used to run refreshRunnable on the main thread.
     */
    public Handler handler = new Handler();
    public static boolean isInitialized = false;

    /**
     * Held only while the geo check is handed to ThreadHelper.runAsync in the location callback;
     * processGeoFence itself runs after the lock has been released.
     */
    public static final Object syncLock = new Object();
    /**
     * Built in onCreate and rebuilt in startStatusLoop; its isPremium answer picks the poll
     * intervals, which report types are hidden and which speed types may sound.
     */
    public UserLevelInfo userInfo;
    /**
     * Newest startId from onStartCommand; stopSelfResult stops the service only when this matches
     * the latest start, so a start that arrives later keeps it alive.
     */
    public static int lastStartId = 0;

    /**
     * Event time of the last tap that opened the app; DragTouchListener swallows touches within
     * 250 ms of it and gestures that went down before it. Static, so it outlives the service
     * instance.
     */
    public static long lastTouchTime = 0L;

    public int reportRefreshInterval = 360000;

    public boolean isNetworkChecked = false;
    /**
     * Flash countdown for the overlay, set to 400 by playHitPoint and lowered by one on every
     * status tick.
     */
    public long hitCooldown = 0L;
    /**
     * Flip-flop for the flashing: while hitCooldown is positive, each tick shows the normal
     * drawable when this is true and the alert drawable when it is false, then inverts it.
     */
    public boolean isSpeedAlert = false;
    /**
     * Set by shutdownService and by a code 2 reply; the status loop stops reposting itself on its
     * next tick once it is true.
     */
    public boolean isLoopStopped = false;
    /**
     * False until the first speed broadcast is built; every later speed broadcast replaces its
     * first item with a lead-in phrase, as traced in trafficHandler.
     */
    public boolean speedBroadcastPending = false;
    public boolean trafficBroadcastPending = false;
    /**
     * Reset to false in onCreate and raised only through the static setServiceReady.
     */
    public static boolean serviceReady;

    public Toast toast = null;
    /**
     * Lets shutdownService run only once, since onDestroy, onTaskRemoved and the code 2 path in
     * pointsTimeHandler can all reach it.
     */
    public boolean isCleanedUp = false;

    /**
     * Loaded in onStartCommand; the points_time, broadcast and VIP requests put customer.getId()
     * in their addresses, so they rely on a start having set it.
     */
    public Customer customer;
    public ApiClient apiClient;

    /**
     * True from ACTION_DOWN until the finger moves more than 3 px; an ACTION_UP counts as a tap
     * only while it is still true.
     */
    public boolean isPressed = false;
    /**
     * lastLocation is the newest position from the location callback, used by the geo check and
     * onRegeocodeSearched; currentLocation keeps only the very first position received.
     */
    public Location lastLocation;
    public Location currentLocation;
    public WindowManager windowManager;
    public WindowManager.LayoutParams floatParams;
    public Button floatButton;
    public AudioManager audioManager;

    /**
     * Speed check points from the last points_v13 download; geoFenceHandler clears and refills
     * this list in its HTTP callback while processGeoFence walks it on a worker thread.
     */
    public ArrayList<GeoFencePoint> geoFencePoints = new ArrayList();
    /**
     * Points that stopped being the latest hit, each added once by processGeoFence.
     */
    public ArrayList<GeoFencePoint> hitPoints = new ArrayList();
    public ArrayList<GeoFencePoint> reportPoints = new ArrayList();

    public GeocodeSearch geocodeSearch;
    /**
     * Holds at most one entry, the latest point that fired; it is cleared when that point stops
     * hitting or another point fires.
     */
    public HashMap<GeoFencePoint, Boolean> geoFenceHitMap = new HashMap();
    /**
     * Keyed by reverse-geocode query point; onRegeocodeSearched reads the entry for logAttention
     * and removes it when a road name matches.
     */
    public HashMap<LatLonPoint, String> attentionRoadNames = new HashMap();
    /**
     * Hit points waiting for their reverse-geocode answer, keyed by the queried user position;
     * onRegeocodeSearched looks up the answer's query point here, so that point must compare equal
     * to the stored key.
     */
    public HashMap<LatLonPoint, GeoFencePoint> pendingGeoPoints = new HashMap();

    /**
     * Per-type hide settings, reloaded from the disablereporttype2 to disablereporttype6
     * preferences by loadDisabledReports at the start of every report refresh and read by
     * isReportTypeHidden.
     */
    public boolean disablePoliceReport;

    public boolean disableAccidentReport;

    public boolean disableCongestionReport;

    public boolean disableDangerReport;

    public boolean disableRoadblockReport;

    /**
     * Reread from the theme preference on every isReportTypeHidden call; isOldTheme is only ever
     * set to true there, so once the theme has been "old" those report types stay hidden for this
     * instance even if the theme changes back.
     */
    public String theme = "amap";
    public boolean isOldTheme = false;
    public String vipStatus;
    public String vipList = null;
    /**
     * Non-null also marks that location updates and the foreground notification were started,
     * because onCreate only does that setup while it is null; shutdownService and the code 2 path
     * null it after removing updates.
     */
    public FusedLocationProviderClient fusedLocationClient;
    public LocationCallback locationCallback;
    public LocationRequest locationRequest;
    /**
     * Time of the last location that had a bearing; zero means none yet, or that the status loop
     * found it more than 5 s old.
     */
    public long lastPointsTime = 0L;

    /**
     * When the status loop last posted the broadcast hash check; zero lets the first check go out
     * on the first tick that allows it.
     */
    public long lastBackendCheck = 0L;
    /**
     * Status loop counter that runs from 0 to 200 and wraps; with no recent location the overlay
     * is reset to 0 each time it reaches 200.
     */
    public long tickCount = 0L;
    /**
     * Report points rebuilt by updateReportMarkers on the refresh worker and checked by
     * processGeoFence on the location worker, so two threads touch it.
     */
    public ArrayList<GeoFencePoint> reportPointList = new ArrayList();

    /**
     * Marks reports the user is currently inside: processGeoFence puts "hashit" on entry and
     * removes it on each check outside range. updateReportMarkers does not clear it, so an id
     * stays marked across refreshes while the user remains in range and it does not sound again.
     */
    public HashMap<Integer, String> reportHitById = new HashMap();
    public HashMap<Integer, MarkerOptions> reportMarkerOptionsById = new HashMap();
    public HashMap<Integer, Double> reportLatById = new HashMap();
    public HashMap<Integer, Double> reportLngById = new HashMap();
    public HashMap<Integer, String> reportTimeById = new HashMap();
    public HashMap<Integer, String> reportTypeById = new HashMap();
    public HashMap<Integer, String> reportNameById = new HashMap();
    public HashMap<Integer, String> reportUserById = new HashMap();
    public HashMap<Integer, String> reportLikeById = new HashMap();
    public HashMap<Integer, String> reportDislikeById = new HashMap();
    public HashMap<Integer, String> reportAlarmById = new HashMap();

    /**
     * reportRoadById holds the name from ReportKeyGenerator, reportStreetById the first street
     * that is not "Unnamed Road", and reportDistanceById the server's trigger range in metres,
     * later copied into the point's road id; entries are written per id on each refresh.
     */
    public HashMap<Integer, String> reportRoadById = new HashMap();
    public HashMap<Integer, String> reportStreetById = new HashMap();
    public HashMap<Integer, Integer> reportDistanceById = new HashMap();

    /**
     * Prefers the instance bound through mediaConnection and otherwise returns
     * WespeedApplication.mediaService, which can also be null.
     */
    public static MediaService getMediaService() {
        return mediaService != null ? mediaService : com.zensalia.wespeed.WespeedApplication.mediaService;
    }

    public static void setServiceReady() {
        serviceReady = true;
    }

    /**
     * Ids of reports that passed the hide filter on the last refresh; while it is non-empty the
     * location callback runs processGeoFence even when no speed points are loaded.
     */
    public ArrayList<Integer> reportIds = new ArrayList();

    public ArrayList<Integer> reportIdsCopy = new ArrayList();

    public ArrayList<Integer> reportIdsCheck = new ArrayList();

    /**
     * Non-null while registered; onCreate registers only when it is null, and shutdownService
     * unregisters and clears it.
     */
    public BroadcastReceiver floatLoginReceiver = null;
    public int reportCount = 0;

    /**
     * Binder connection for MediaService; the cast expects the service to return its LocalBinder,
     * and the static field it fills is what getMediaService tries first.
     */
    public ServiceConnection mediaConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            MediaService.LocalBinder b = (MediaService.LocalBinder) binder;
            mediaService = b.getService();
        }

        public void onServiceDisconnected(ComponentName className)
        {
            mediaService = null;
        }

    };
    public int retryCount = 0;

    /**
     * Delivers positions on the main looper, so locationCallback runs on the main thread; without
     * location permission the SecurityException is swallowed and no updates arrive, with nothing
     * else signalling it.
     */
    public final void requestLocationUpdates(LocationRequest request) {
        try {
            fusedLocationClient.requestLocationUpdates(
                    request,
                    locationCallback,
                    Looper.getMainLooper()
            );
        } catch (SecurityException e) {
            // 狀況不允許就略過
        }
    }

    /**
     * Asks for a position every 5 s, no faster than every 2 s, at high accuracy; locationCallback
     * must already exist, which is why onCreate calls createLocationCallback first.
     */
    public final void createLocationRequest() {
        locationRequest = new LocationRequest().setInterval(5000L).setFastestInterval(2000L).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        requestLocationUpdates(locationRequest);
    }

    /**
     * Hashes from the latest successful broadcast check; trafficHandler writes them to the
     * traffic_hash and speed_hash preferences only after handling the content, so a change left
     * unhandled is seen again at the next check.
     */
    public String lastSpeedHash;
    public String lastTrafficHash;
    /**
     * Which content the pending broadcast request fetches: set by speedHandler just before posting
     * and read by trafficHandler when the answer arrives, choosing the parsing branch and which
     * hash gets saved.
     */
    public int mediaType;
    /**
     * Handles the check_pb_update_v2 answer by comparing the returned traffic and speed hashes
     * with the saved ones; when one changed and its auto play applies, it requests that content,
     * with trafficHandler as the handler for both kinds.
     */
    public BaseJsonHttpResponseHandler<Gson> speedHandler = new BaseJsonHttpResponseHandler<Gson>() {

        @Override
        public Gson parseResponse(final String result, final boolean isNotModified)
        {
            // parseResponse yields null, so onSuccess parses the raw string itself and ignores the
            // typed argument.
            return null;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString, Gson data) {
            final String TAG1 = "error_speedMH";
            try {
                // Keys are read exactly as the server names them, "reponse" included; optInt gives
                // 0 when the key is missing, which counts as failure.
                JSONObject json = new JSONObject(responseString);
                int successCode = json.optInt("reponse");
                String message = json.optString("error");
                JSONArray dataArray = json.optJSONArray("data");
                String speedHash = json.optString("hash_speed");
                String traffHash = json.optString("hash_traffic");

                try {
                    message = URLDecoder.decode(message, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG1, "speedMediaHandler()[Service] failed : " + e.toString());
                    e.printStackTrace();
                }

                // The access token is sent in the at parameter of the content request.
                String customerId = PrefsHelper.getString(FloatingButtonService.this, "access_token", "");
                if (successCode == 1) {  // 成功回應
                    String oldTraffHash = PrefsHelper.getString(FloatingButtonService.this, "traffic_hash", "");
                    String oldSpeedHash = PrefsHelper.getString(FloatingButtonService.this, "speed_hash", "");

                    boolean isTraffRepeat = traffHash.equals(oldTraffHash);
                    boolean isAutoBroadcastON = PrefsHelper.getBoolean(FloatingButtonService.this, "auto_traffic", true);
                    // broadcastHashUpdate always writes false to the matching newest flag, and the
                    // success paths in trafficHandler call it right after setting the flag true,
                    // so after a success the flag reads false here and the saved hash is what
                    // marks the content as handled.
                    boolean istraffNewest = PrefsHelper.getBoolean(FloatingButtonService.this.getApplicationContext(), "traffic_newest", false);
                    Log.e("Broadcast_autoplay", "new traffhash : " + traffHash + " | new speedhash : " + speedHash);
                    Log.e("Broadcast_autoplay", "old traffhash : " + oldTraffHash + " | new speedhash : " + oldSpeedHash);
                    Log.e("Broadcast_autoplay", "successCode == 1 && isTraffRepeat : " + isTraffRepeat + ", isAutoBroadcastON : " + isAutoBroadcastON);
                    boolean isSpeedRepeat = speedHash.equals(oldSpeedHash);
                    boolean isAutoSpeedBroadcastON = PrefsHelper.getBoolean(FloatingButtonService.this, "auto_boardcast", true);
                    boolean isSpeedNewest = PrefsHelper.getBoolean(FloatingButtonService.this.getApplicationContext(), "speed_newest", false);
                    Log.e("Broadcast_autoplay", "successCode == 1 && isSpeedRepeat : " + isSpeedRepeat + ", isAutoBroadcastON : " + isAutoSpeedBroadcastON);

                    // Kept so trafficHandler can save the hashes of the check that prompted its
                    // request, provided no newer check has replaced them meanwhile.
                    lastSpeedHash = speedHash;
                    lastTrafficHash = traffHash;

                    // When both changed, traffic is preferred while its auto play is on and not
                    // yet newest, and speed is reported as "fail". Otherwise speed is requested
                    // while its auto play is on and not yet newest, and traffic is reported as
                    // "fail".
                    if (!isTraffRepeat && !isSpeedRepeat) {
                        if (isAutoBroadcastON && !istraffNewest) {
                            Log.e("Broadcast_autoplay", "speedChange & traffChange");
                            mediaType = R.id.activity_main_menutransport;
                            postRequest("https://api.roadalert.example/index.php?c=api&av=5&a=traffic_message_v9&event=click&user_id=" + String.valueOf(customer.getId()) + "&at=" + customerId, null, trafficHandler);
                            Log.e("Broadcast_autoplay", "traffChange & play" + " & mediaType = " + mediaType);
                            broadcastHashUpdate("speed", "fail");
                        } else if (isAutoSpeedBroadcastON && !isSpeedNewest) {
                            mediaType = R.id.activity_main_menuspeed;
                            postRequest("https://api.roadalert.example/index.php?c=api&av=5&a=speeding_photo_v9&event=click&user_id=" + String.valueOf(customer.getId()) + "&at=" + customerId, null, trafficHandler);
                            Log.e("Broadcast_autoplay", "speedChange & play" + " & mediaType = " + mediaType);
                            broadcastHashUpdate("traff", "fail");
                        }
                    } else if (!isTraffRepeat && isAutoBroadcastON && !istraffNewest) {
                        mediaType = R.id.activity_main_menutransport;
                        postRequest("https://api.roadalert.example/index.php?c=api&av=5&a=traffic_message_v9&event=click&user_id=" + String.valueOf(customer.getId()) + "&at=" + customerId, null, trafficHandler);
                        Log.e("Broadcast_autoplay", "traffChange & play" + " & mediaType = " + mediaType);
                    } else if (!(isSpeedRepeat || !isAutoSpeedBroadcastON || isSpeedNewest)) {
                        mediaType = R.id.activity_main_menuspeed;
                        postRequest("https://api.roadalert.example/index.php?c=api&av=5&a=speeding_photo_v9&event=click&user_id=" + String.valueOf(customer.getId()) + "&at=" + customerId, null, trafficHandler);
                        Log.e("Broadcast_autoplay", "speedChange & play" + " & mediaType = " + mediaType);
                    }
                }
            } catch (JSONException e) {
                Log.e("error_speedMH", "speedMediaHandler()[Service] failed : " + e.toString());
                e.printStackTrace();
            }
        }

        // A failed check leaves every hash and flag as it was, so the next tick past the interval
        // simply asks again.
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable error, String responseString, Gson data) {
        }
    };
    public ArrayList<Integer> hitTrafficIds = new ArrayList<Integer>();

    public ArrayList<String> speedRoadNames = new ArrayList<String>();
    /**
     * Handles both traffic and speed content; mediaType decides how each data item is read, which
     * texts count as new, how they are joined and spoken through MediaService, and which hash is
     * then saved with a success update.
     */
    public BaseJsonHttpResponseHandler<Gson> trafficHandler = new BaseJsonHttpResponseHandler<Gson>() {
        @Override
        public Gson parseResponse(final String result, final boolean isNotModified)
        {
            return null;
        }

        public void onSuccess(int statusCode, Header[] headers, String responseString, Gson data)
        {
            final String TAG1 = "error_traffMH";
            try
            {
                // Unlike the hash check, this body goes through JsonDecoder.decode before JSON
                // parsing.
                String s = JsonDecoder.decode(responseString);
                JSONObject json = new JSONObject(s);
                int successCode = json.optInt("reponse");
                String message = json.optString("error");
                String v_type = PrefsHelper.getString(FloatingButtonService.this, "is_vip", "");
                JSONArray datas = json.optJSONArray("data");
                String hash = json.optString("hash");

                try
                {
                    message = URLDecoder.decode(message, "utf-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    Log.e("error_traffMH", "trafficMediaHandler()[Service] failed : " + e.toString());
                    e.printStackTrace();
                }

                // The last_traffic and last_speed preferences are reset on every successful HTTP
                // answer, whatever its code.
                PrefsHelper.putLong(FloatingButtonService.this,"last_traffic", 0L);
                PrefsHelper.putLong(FloatingButtonService.this,"last_speed", 0L);

                int voiceIndex = PrefsHelper.getInt(FloatingButtonService.this, "index_traffic", 0);
                int speedIndex = PrefsHelper.getInt(FloatingButtonService.this, "index_speed", 0);
                int time = PrefsHelper.getInt(FloatingButtonService.this, "voice_ad_time", 0);
                int mp3Nums = PrefsHelper.getInt(FloatingButtonService.this, "voice_nums", 0);

                // 用於儲存路況與測速的音訊網址清單
                ArrayList<String> trafficUrls = new ArrayList<String>();
                // The loop below sorts configured voice URLs by position, using keys
                // "<i>_voice_position" and "<i>_voice_url" for i from 0 to voice_nums - 1 and
                // ignoring other positions; example: voice_nums 3 with positions traffic, speed
                // and intro puts one URL in each list and drops the third.
                ArrayList<String> speedUrls = new ArrayList<String>();

                // 依照設定將語音 URL 分類為路況或測速
                for(int i=0 ; i<mp3Nums ; i++) {
                    String position = PrefsHelper.getString(FloatingButtonService.this, i + "_voice_position", "");
                    if (position.equalsIgnoreCase("traffic")) {
                        trafficUrls.add(PrefsHelper.getString(FloatingButtonService.this, i + "_voice_url", ""));
                    } else if (position.equalsIgnoreCase("speed")) {
                        speedUrls.add(PrefsHelper.getString(FloatingButtonService.this, i + "_voice_url", ""));
                    }
                }

                // 用於儲存待播放的語音資料
                ArrayList<textData> textList = new ArrayList<textData>();
                // sbcArray gets every non-empty speed road name in answer order, while textList
                // gets only the entries judged new.
                ArrayList<String> sbcArray = new ArrayList<String>();

                Log.e("Broadcast_autoplay", "TraffHandler : mediaType = " + mediaType);
                if (successCode == 1) {
                    // datas is null when the answer has no data array; datas.length() then throws
                    // and the catch for Exception ends the handler with no hash saved.
                    for (int i = 0; i < datas.length(); i++) {
                        JSONObject jsonObject = datas.getJSONObject(i);

                        // 根據播放類型處理不同來源文字
                        if (mediaType == R.id.activity_main_menutransport && successCode == 1) {
                            // 取交通建議文字
                            int textId = jsonObject.getInt("id");
                            // A traffic item is new when its text is non-empty and its id is not
                            // in hitTrafficIds, which collects every traffic id this instance has
                            // spoken.
                            String text = jsonObject.getString("text");
                            if (!text.isEmpty() && !hitTrafficIds.contains(textId)) {
                                textData item = new textData(textId, text);
                                textList.add(item);
                            }
                            Log.e("Broadcast_autoplay", "TraffHandler Code = 1 & mediatype = menutransport");
                        } else if (mediaType == R.id.activity_main_menutext1) {
                            // menutext1 uses the same new-item rule as traffic.
                            int textId = jsonObject.getInt("id");
                            String text = jsonObject.getString("text");
                            if (!text.isEmpty() && !hitTrafficIds.contains(textId)) {
                                textData item = new textData(textId, text);
                                textList.add(item);
                            }
                            Log.e("Broadcast_autoplay", "TraffHandler Code = 1 & mediatype = menutext1");
                        } else {
                            // 取測速點名稱
                            String text4Speed = jsonObject.getString("road_name_tp");
                            Log.e("Broadcast_autoplay", "speed bc = "+text4Speed);
                            if (!text4Speed.isEmpty()) {
                                sbcArray.add(text4Speed);
                                if (!speedRoadNames.contains(text4Speed)) {
                                    textData item = new textData(i, text4Speed);
                                    textList.add(item);
                                }
                            }
                        }
                    }
                    // Nothing new: the current type's hash is saved and a success update sent
                    // without speaking, so the same hash will not trigger a request again; for
                    // menutext1 nothing is saved here.
                    if (textList.isEmpty() && textList.isEmpty()) {
                        Log.e("Broadcast_autoplay", "TraffHandler Hit from Service : Notbroadcast ");
                        if (mediaType == R.id.activity_main_menutransport || mediaType == R.id.activity_main_menubtn1) {
                            PrefsHelper.putString(FloatingButtonService.this, "traffic_hash", lastTrafficHash);
                            PrefsHelper.putBoolean(FloatingButtonService.this, "traffic_newest", true);
                            broadcastHashUpdate("traff", "success");
                        } else if (mediaType == R.id.activity_main_menuspeed) {
                            PrefsHelper.putString(FloatingButtonService.this, "speed_hash", lastSpeedHash);
                            PrefsHelper.putBoolean(FloatingButtonService.this, "speed_newest", true);
                            broadcastHashUpdate("speed", "success");
                        }

                        return;
                    }

                    // MediaService.isEnable(2) gates speaking; when it is false only a fail update
                    // goes out for a traffic or speed request, the hash stays unsaved and the next
                    // check requests the same content again.
                    boolean isTraffEnable = getMediaService().isEnable(2);

                    if (!isTraffEnable) {
                        if (mediaType == R.id.activity_main_menutransport) {
                            Log.e("Broadcast_autoplay", "TraffHandler mediaType = menutraff" );
                            broadcastHashUpdate("traff", "fail");
                        }
                        if (mediaType == R.id.activity_main_menuspeed) {
                            Log.e("Broadcast_autoplay", "TraffHandler mediaType = menuspeed" );
                            broadcastHashUpdate("speed", "fail");
                        }
                    } else if (isTraffEnable) {
                        if (mediaType == R.id.activity_main_menuspeed) {
                            // speedRoadNames becomes this answer's names without the first and
                            // last and filters the next speed answer. remove(0) always has an
                            // element, since every speed item in a non-empty textList was also
                            // added to sbcArray. Example: names A, B, C, D keep B and C, so an
                            // identical next answer yields textList A and D.
                            speedRoadNames = sbcArray;
                            speedRoadNames.remove(0); // 移除第一筆
                            if (!speedRoadNames.isEmpty()) speedRoadNames.remove(speedRoadNames.size()-1); // 移除最後一筆
                            StringBuilder t = new StringBuilder();

                            // On the first speed broadcast of the instance, item 0 sets
                            // speedBroadcastPending and is joined as is; on every later one item 0
                            // is replaced by the lead-in phrase. Speech starts only at the last
                            // item and only when textList has more than two items. Example: a
                            // later answer with X, Y, Z speaks the lead-in followed by "Y，Z，";
                            // with only X and Y nothing is spoken.
                            for (int i = 0; i < textList.size(); i++) {
                                if (!speedBroadcastPending) {
                                    speedBroadcastPending = true;
                                } else if (speedBroadcastPending && i == 0) {
                                    // 第一筆改為前綴文字
                                    t.append("最新流動測速位置有，");
                                    continue;
                                }
                                textData item = textList.get(i);
                                t.append(item.getText());
                                t.append("，");

                                if (i == textList.size() - 1 && textList.size()>2) {// 最後一筆才播放
                                    Log.e("Broadcast_autoplay", "play sbc = "+speedRoadNames.toString());
                                    getMediaService().texttoSpeech(t.toString());
                                }
                            }
                            // The speed hash is saved even when the size rule above spoke nothing.
                            PrefsHelper.putString(FloatingButtonService.this, "speed_hash", lastSpeedHash);
                            PrefsHelper.putBoolean(FloatingButtonService.this, "speed_newest", true);
                            broadcastHashUpdate("speed", "success");
                        } else if (mediaType == R.id.activity_main_menutransport || mediaType == R.id.activity_main_menubtn1) {
                            // Each item's id goes into hitTrafficIds, so the same traffic text is
                            // not read again by this instance; the texts are joined with
                            // full-width commas and spoken once at the last item.
                            StringBuilder t = new StringBuilder();
                            for(int i=0 ; i < textList.size() ; i++){
                                // 記錄已播報的交通建議ID
                                textData item = textList.get(i);
                                hitTrafficIds.add(item.getId());

                                // 組合文字內容（換句加逗號）
                                t.append(item.getText());
                                t.append("，");
                                if(i==textList.size()-1){
                                    getMediaService().texttoSpeech(t.toString());
                                    Log.e("Broadcast_autoplay", "tbc = "+t.toString());
                                    Log.e("Broadcast_autoplay", "Hit from Service : traff "  + item.getText());
                                }
                            }
                            PrefsHelper.putString(FloatingButtonService.this, "traffic_hash", lastTrafficHash);
                            PrefsHelper.putBoolean(FloatingButtonService.this, "traffic_newest", true);
                            broadcastHashUpdate("traff", "success");
                        } else {
                            // Any other mediaType, such as the initial 0 or menutext1, speaks like
                            // traffic and records ids in hitTrafficIds but saves its hash under
                            // the speed keys.
                            StringBuilder t = new StringBuilder();
                            for(int i=0 ; i < textList.size() ; i++){
                                textData item = textList.get(i);
                                hitTrafficIds.add(item.getId());
                                t.append(item.getText());
                                t.append("，");
                                if(textList.size()==i+1) {
                                    getMediaService().texttoSpeech(t.toString());
                                }
                            }
                            PrefsHelper.putString(FloatingButtonService.this, "speed_hash", lastSpeedHash);
                            PrefsHelper.putBoolean(FloatingButtonService.this, "speed_newest", true);
                            broadcastHashUpdate("speed", "success");
                            Log.e("Broadcast_autoplay", "TraffHandler Hit from Service : speed ");
                        }
                    }
                } else {
                    // 回應錯誤，記錄錯誤訊息
                    Log.e("Broadcast_autoplay", "TraffHandler Hit from Service : Notbroadcast - " + message);
                }
            }
            catch (JSONException e)
            {
                Log.e("errorBroadcast_autoplay", "trafficMediaHandler()[Service] failed : " + e.toString());
                e.printStackTrace();
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }

        }

        // A failed content request shows a network toast and saves nothing, so the change is
        // retried at the next check.
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable error, String responseString, Gson data) {
            // 顯示錯誤提示訊息
            ToastHelper.show(FloatingButtonService.this, "網絡異常");
        }

    };

    /**
     * Answer of check_vipuser from checkVipExpiry: each present, non-null field is copied to
     * preferences, vip_list as its JSON text and is_vip as the string of its int. A JSONException,
     * for example from an is_vip that is not a number, is rethrown as a RuntimeException on the
     * HTTP callback.
     */
    public BaseJsonHttpResponseHandler vipHandler = new BaseJsonHttpResponseHandler() // 更新會員資訊
    {
        public void onSuccess(int statusCode, Header[] headers, String responseString, Object data)
        {
            try
            {
                JSONObject json = new JSONObject(responseString);

                if (!json.isNull("vip_list"))
                {
                    //儲存登入者資訊
                    PrefsHelper.putString(getApplicationContext(), "vip_list", String.valueOf(json.getJSONArray("vip_list")));
                }
                if (!json.isNull("is_vip"))
                {
                    //儲存登入者資訊
                    PrefsHelper.putString(getApplicationContext(), "is_vip", String.valueOf(json.getInt("is_vip")));
                }
                if (!json.isNull("expire_date"))
                {
                    PrefsHelper.putString(getApplicationContext(), "vip_expire_date", json.getString("expire_date"));
                }
                if (!json.isNull("users_level_name"))
                {
                    //儲存登入者資訊
                    PrefsHelper.putString(getApplicationContext(), "users_level_name", json.getString("users_level_name"));
                }

                // Seven feature flags are stored as ints under their own names; absent or null
                // flags keep their previous values.
                String[] vip_index = {"func_theme1","func_theme2","func_theme3","func_theme4","func_traffic_broadcast","func_speed_broadcast","func_carplay"};
                for (int i=0;i<vip_index.length;i++) {
                    if (!json.isNull((vip_index[i]))) {
                        //儲存登入者察看權限
                        PrefsHelper.putInt(getApplicationContext(), vip_index[i], json.getInt(vip_index[i]));
                        System.out.println("floatservice checkvip [data:"+ json.getInt(vip_index[i])+" | indexs:"+vip_index[i]+"]");
                    }
                }
            }
            catch (JSONException e)
            {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable error, String responseString, Object data)
        {

        }

        @Override
        public Object parseResponse(String rawJsonData, boolean isFailure)
        {
            return null;
        }
    };

    /**
     * When the location callback last posted points_time; zero lets the first location with a
     * bearing poll at once.
     */
    public long lastPointsTimeCheck = 0L;

    /**
     * Last points_time body: only a body different from it triggers a points_v13 download, and the
     * first answer always does since this starts as null.
     */
    public String lastResponseText = null;

    /**
     * Rebuilds geoFencePoints from a points_v13 answer, giving each point a spoken warning text by
     * type, and broadcasts each mobile point to this app followed by an end marker.
     */
    public BaseJsonHttpResponseHandler<Gson> geoFenceHandler = new BaseJsonHttpResponseHandler<Gson>() { // 網路連線回應的處理行為
        @Keep
        public void onSuccess(int statusCode, Header[] headers, String responseString, Gson data) {
            try {
                // 清空舊資料
                if (geoFencePoints != null) {
                    geoFencePoints.clear();
                }

                // 解碼回應資料
                String s = JsonDecoder.decode(responseString);
                JSONObject json = new JSONObject(s);
                int code = json.optInt("reponse");
                String message = json.optString("error");

                if (code == 2) {
                    ToastHelper.show(FloatingButtonService.this, "" + message);
                    return;
                }

                // 解析測速點資料
                Gson gson = new Gson();
                // Gson maps the data array onto GeoFencePoint2 records, and tranfer2GeoFencePoint
                // turns each into the type the geo check uses; a missing data array makes point
                // null and ends in the catch below.
                ArrayList<GeoFencePoint2> point = gson.fromJson(
                        gson.fromJson(s, JsonObject.class).getAsJsonArray("data"),
                        new TypeToken<ArrayList<GeoFencePoint2>>() {}.getType());

                int centralSpeedCounter = 0;
                for (int i = 0; i < point.size(); i++) {
                    GeoFencePoint geoFencePoint = point.get(i).tranfer2GeoFencePoint();
                    // Group id 0 arms the point: processGeoFence fires only while it is below 1,
                    // playHitPoint raises it to 30 and each later non-firing check lowers it, so a
                    // fresh download re-arms every point.
                    geoFencePoint.setGroupId(0);
                    // limit_speedtype 2 zeroes the limit, and a zero limit makes the check further
                    // down replace any text, mobile ones included, with the variable-speed
                    // warning.
                    if (geoFencePoint.getLimit_speedtype() == 2) {
                        geoFencePoint.setLimitSpeed(0);
                    }

                    if (geoFencePoint.getSpeedType().equals("流動測速")) { // 流動測速點：設定語音並廣播位置
                        // The limit is rounded for speech, so 79.6 is read as 80.
                        String speedText = "減慢車速，前方有流動偵測位置，時速限制" + Math.round(geoFencePoint.getLimitSpeed()) + "公里";

                        geoFencePoint.setSpeekText(speedText);

                        double latitude = geoFencePoint.getLatitude();
                        double longitude = geoFencePoint.getLongitude();
                        // The broadcast id is offset by 100000, so point 42 is sent as 100042;
                        // centralSpeedCounter numbers only the mobile points, starting at 0.
                        Integer geopointID = geoFencePoint.getId() + 100000; // ID 加 100000
                        float geopointSpeed = geoFencePoint.getLimitSpeed();
                        String geopointName = geoFencePoint.getName();
                        Intent intent = new Intent();
                        intent.setAction("geoFencePoint_flow");
                        intent.setPackage(FloatingButtonService.this.getPackageName());
                        intent.putExtra("index", centralSpeedCounter);
                        intent.putExtra("id", geopointID);
                        intent.putExtra("name", geopointName);
                        intent.putExtra("speed", geopointSpeed);
                        // Broadcast coordinates go through CoordConverter.toWgs, while the stored
                        // point keeps the server's values, which processGeoFence compares with
                        // converted user coordinates.
                        double[] resultcenten = CoordConverter.toWgs(latitude, longitude); // 點位轉換
                        intent.putExtra("lat", resultcenten[0]);
                        intent.putExtra("lng", resultcenten[1]);
                        sendBroadcast(intent);
                        Log.e("jud_bc"," send id : " + geopointID);
                        centralSpeedCounter++;
                    } else if (geoFencePoint.getSpeedType().equals("固定測速")) {
                        String speedText = "減慢車速，前方有固定偵測位置，時速限制" + Math.round(geoFencePoint.getLimitSpeed()) + "公里";
                        geoFencePoint.setSpeekText(speedText);
                    } else if (geoFencePoint.getSpeedType().equals("間距測速")) {
                        String speedText = "減慢車速，前方有間距偵測位置，時速限制" + Math.round(geoFencePoint.getLimitSpeed()) + "公里";
                        geoFencePoint.setSpeekText(speedText);
                    } else if (geoFencePoint.getSpeedType().equals("交通燈號測速")) {
                        String speedText = "減慢車速，前方有交通燈速度偵測位置，時速限制" + Math.round(geoFencePoint.getLimitSpeed()) + "公里";
                        geoFencePoint.setSpeekText(speedText);
                    } else if (geoFencePoint.getSpeedType().equals("可變速度測速")) {
                        geoFencePoint.setSpeekText("減慢車速，前方有可變速度偵測位置，請保持安全車速駕駛");
                    } else {
                        geoFencePoint.setSpeekText("減慢車速，前方有偵測位置，請保持安全車速駕駛");
                    }

                    if (geoFencePoint.getLimitSpeed() == 0) {
                        geoFencePoint.setSpeekText("減慢車速，前方有可變速度偵測位置，請保持安全車速駕駛");
                    }

                    geoFencePoints.add(geoFencePoint);

                }

                // 廣播資料載入完成訊號
                Intent intent = new Intent();
                intent.setAction("geoFencePoint_flow");
                intent.setPackage(FloatingButtonService.this.getPackageName());
                intent.putExtra("index", 999999999);
                intent.putExtra("id", 999999999);
                intent.putExtra("name", "999999999");
                intent.putExtra("speed", "999999999");
                intent.putExtra("lat", "999999999");
                intent.putExtra("lng", "999999999");
                sendBroadcast(intent);

            } catch (Exception e) {
                Log.i("error_jsonhandler_s", "jsonHttpResponseHandler()[Service] failed 1: " + e.toString() + "\njsonerror : ");
                Toast.makeText(FloatingButtonService.this, getString(R.string.json_error), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable error, String responseString, Gson data) {
            Log.i("Morgan_service", String.valueOf(R.string.error_status));
            Toast.makeText(FloatingButtonService.this, getString(R.string.error_status), Toast.LENGTH_SHORT).show();
        }

        @Override
        public Gson parseResponse(String rawJsonData, boolean isFailure) {
            return null;
        }
    };

    /**
     * Handles the periodic points_time answer: code 2 shuts the whole service down and shows the
     * server's message, and any other answer triggers a points_v13 download when its body differs
     * from the previous one.
     */
    public BaseJsonHttpResponseHandler<Gson> pointsTimeHandler = new BaseJsonHttpResponseHandler<Gson>() { // 請求刷新對象
        public void onSuccess(int statusCode, Header[] headers, String responseString, Gson data)
        {
            try
            {
                JSONObject json = new JSONObject(responseString);
                int successCode = json.optInt("reponse");
                String message = json.optString("error");
                if (successCode == 2)
                {
                    Log.i("Morgan_service", "successcod = 2");

                    if(geoFencePoints!=null) {
                        geoFencePoints.clear();
                    }
                    // Teardown order: status loop and overlay first, then location updates, then
                    // the running flag and the inited_consumer and inited_floating preferences,
                    // and last stopSelfResult and onDestroy. Because onDestroy runs
                    // shutdownService here, the later platform onDestroy finds isCleanedUp set and
                    // skips the cleanup.
                    isLoopStopped = true;
                    if (floatButton != null) {
                        windowManager.removeView(floatButton);
                        floatButton = null;
                    }
                    if (fusedLocationClient != null) {
                        fusedLocationClient.removeLocationUpdates(locationCallback);
                        fusedLocationClient = null;
                    }

                    isServiceRunning = false; // 標記服務結束

                    PrefsHelper.putInt(FloatingButtonService.this, "inited_consumer", 0);
                    PrefsHelper.putInt(FloatingButtonService.this, "inited_floating", 0);
                    FloatingButtonService.this.stopService(new Intent(FloatingButtonService.this, _MainActivity.class));
                    FloatingButtonService.this.stopSelfResult(lastStartId);

                    FloatingButtonService.this.onDestroy();
                    Log.e("debug_kai01_service", "successCode == 2:" + message);
                    ToastHelper.show(FloatingButtonService.this, "" + message);
                    ToastHelper.show(FloatingButtonService.this, "" + message);
                    ToastHelper.show(FloatingButtonService.this, "" + message);
                    ToastHelper.show(FloatingButtonService.this, "" + message);
                    ToastHelper.show(FloatingButtonService.this, "" + message);
                    ToastHelper.show(FloatingButtonService.this, "" + message);
                    ToastHelper.show(FloatingButtonService.this, "" + message);
                    ToastHelper.show(FloatingButtonService.this, "" + message);
                    ToastHelper.show(FloatingButtonService.this, "" + message);
                    return;
                }

                // Example: two polls with the same body download once; a third poll with a changed
                // body downloads again.
                if (lastResponseText == null || !lastResponseText.equals(responseString))
                {
                    String directory = "";
                    // rtime carries the current time in milliseconds, so each download address
                    // differs.
                    directory = UrlParamBuilder.append(directory, "user_id", "" + customer.getId());
                    directory = UrlParamBuilder.append(directory, "rtime", "" + new Date().getTime());
                    String accessToken = PrefsHelper.getString(FloatingButtonService.this, "access_token", "");
                    getRequest("&a=points_v13&at="+ accessToken, directory, geoFenceHandler);
                }
                // Stored even when no download was needed; an exception before this line keeps the
                // old body, so the next identical answer still tries the download.
                lastResponseText = responseString;

            } catch (Exception e) {
                Log.e("error_jsonhandler_s", "jsonHttpResponseHandler()[Service] failed2 : " + e.toString());
                Toast.makeText(FloatingButtonService.this, getString(R.string.json_error), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable error, String responseString, Gson data) {
            Toast.makeText(FloatingButtonService.this, getString(R.string.error_status), Toast.LENGTH_SHORT).show();
        }

        @Override
        public Gson parseResponse(String rawJsonData, boolean isFailure)
        {
            return null;
        }
    };

    /**
     * Broadcasts a reverse-geocoded road on the debuginfo action; onRegeocodeSearched calls it
     * with the queried point, the resolved road name and the bearing of lastLocation.
     */
    public final void sendDebugInfo(Double lat, Double lng, String roadname, Float degree){
        Log.e("debuginfo", "debug info : " + lat + roadname + lng + degree);
        Intent intent = new Intent();
        intent.setAction("debuginfo");
        intent.setPackage(getPackageName());
        intent.putExtra("lat", lat);
        intent.putExtra("lng", lng);
        intent.putExtra("roadname", roadname);
        intent.putExtra("degree", degree);
        sendBroadcast(intent);
    }

    // type : "traff" or "speed"
    // status : "fail" or "success"
    public final void broadcastHashUpdate(String type, String status) {
        // Any type other than "speed" is treated as traffic for the flag; the intent goes only to
        // this package under hash_updateCheck, and any failure is logged and swallowed.
        try {
            // Runs on every call whatever the status. "speed" clears speed_newest, and "traff"
            // clears traffic_newest.
            PrefsHelper.putBoolean(FloatingButtonService.this, type.equals("speed") ? "speed_newest" : "traffic_newest", false);

            // 設定廣播 Action
            Intent intent = new Intent();
            intent.setAction("hash_updateCheck");
            intent.setPackage(getPackageName());

            // 放入資料
            intent.putExtra("hash_type", type);
            intent.putExtra("hash_status", status);     // success or fail

            // 發送廣播
            sendBroadcast(intent);
        } catch (Exception e) {
            Log.i("error_bcSender", "sendhashupdate()[Service] failed :  " + e.toString());
        }
    }

    /**
     * Shows the km/h value on the overlay only when inited_floating is 1 and the button exists;
     * the location callback and the status loop call it on the main thread, the loop passing 0.
     * Example: 15 and 150 get 45 px right padding, while 25 and 200 get none.
     */
    public final void updateSpeedText(int speed) {
        if (PrefsHelper.getInt(this, "inited_floating", 0) == 1) {
            Button button = floatButton;
            if (button != null) {
                button.setTextSize(44.0F);
                floatButton.setText(String.valueOf(speed));
                // 10~19 與 100~199 加右側內距
                if (speed > 99 && speed < 200 || speed > 9 && speed < 20) {
                    floatButton.setPadding(0, 0, 45, 0);
                } else {
                    floatButton.setPadding(0, 0, 0, 0);
                }
            }
        }
    }

    /**
     * Runs each minute on the refresh worker, only for non-premium users with a stored expiry. Now
     * is formatted and parsed back in the same pattern, which drops milliseconds, then compared
     * with vip_expire_date; once it has passed, check_vipuser is posted to vipHandler. userInfo is
     * not rebuilt here, so the post repeats each minute while the stored date stays past; a date
     * in another pattern fails to parse and is ignored.
     */
    public final void checkVipExpiry() { //判斷到期認證
        String expireDate = PrefsHelper.getString(this, "vip_expire_date", "");
        if (userInfo.isPremium()) {
            // 已是 VIP，無需檢查
            return;
        } else if(!expireDate.equals("")){
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String stringDate = sdf.format(Calendar.getInstance().getTime());
                Date nowDate = sdf.parse(stringDate);
                Date expire_Date = sdf.parse(expireDate);
                if (nowDate.getTime() > expire_Date.getTime()) {
                    Log.e("debug_viptrial", "pass time");
                    // 發送 POST 並透過 vipHandler 更新 VIP 狀態
                    String target_api_check = "https://api.roadalert.example/index.php?c=api&av=5&file=api_wepseed&a=check_vipuser&user_id=" + String.valueOf(customer.getId());
                    postRequest(target_api_check, null, vipHandler);

                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Appends the parameters to the address, treating null as empty, and sends it with
     * HttpClient2.send and the given handler; getRequest below builds and sends the address the
     * same way.
     */
    public void postRequest(String relative_url, String parameters, BaseJsonHttpResponseHandler responseHandler) {
        parameters = parameters == null ? "" : parameters;
        relative_url = relative_url == null ? "" : relative_url;
        relative_url = relative_url + parameters;
        HttpClient2.send(relative_url, null, responseHandler);
    }

    public void getRequest(String relative_url, String parameters, BaseJsonHttpResponseHandler responseHandler)
    {
        parameters = parameters == null ? "" : parameters;
        relative_url = relative_url == null ? "" : relative_url;
        relative_url = relative_url + parameters;
        HttpClient2.send(relative_url, null, responseHandler);
    }

    /**
     * Takes the first road of the result with full-width hyphens removed and the ends trimmed, so
     * "A－B " becomes "AB"; an empty road list gives an empty string, and the caller has already
     * checked that the list is not null.
     */
    public final String getRoadName(RegeocodeResult result) {
        List<RegeocodeRoad> roads = result.getRegeocodeAddress().getRoads();
        String addr = "";
        if (roads.isEmpty()) {
            return addr;
        }
        // 有目標資料
        addr = roads.get(0).getName().replace("－", "").trim();
        return addr;
    }

    /**
     * Only logs, and only when the point's type may sound.
     */
    public final void logAttention(String roadName, GeoFencePoint geoFencePoint) {
        if (isSoundEnabled(geoFencePoint.getSpeedType())) {
            try {
                Log.i("Morgan_service", "Attention ON : " + roadName + " geoFencePoint = " + geoFencePoint);
            } catch (Exception e) {
                Log.i("error_attention_s", "Attention()[Service] failed : " + e.toString());
            }
        }
    }
    /**
     * Plays a hit once per arming: the type must be allowed to sound and the point not already
     * played. It marks the point played, speaks its report (twice for a mobile check), sets group
     * id 30 so processGeoFence skips it for 30 checks, starts 400 ticks of overlay flashing and
     * tells the main screen. It runs on the location worker or from the geocode callback.
     */
    public void playHitPoint(GeoFencePoint geoFencePoint) {
        // 僅在啟用對應語音設定下才播放
        if (isSoundEnabled(geoFencePoint.getSpeedType()) && !geoFencePoint.hasPlaySound()) {
            Log.e("PlaysoundCheck","hitPoint - playsound : "+ geoFencePoint.getName());
            geoFencePoint.setHasPlaySound(true); // 標記為已播資料
            getMediaService().playReports(geoFencePoint);// 播放資料語音
            if (geoFencePoint.getSpeedType().equals("流動測速")) { // 流動測速再播一次
                getMediaService().playReports(geoFencePoint);
            }
            geoFencePoint.setGroupId(30);
            // At one tick per 100 ms, 400 ticks give roughly 40 s of flashing.
            hitCooldown = 400; // 浮窗警示閃爍計數
            showHitOnMainScreen(geoFencePoint);

            Log.e("debug_kai3_service", "hitPoint geoFencePoint.getname():" + geoFencePoint.getName());
            Log.e("debug_kai3_service", "hitPoint geoFencePoint.getAddress():" + geoFencePoint.getAddress());
            Log.e("debug_kai3_service", "hitPoint geoFencePoint.getID():" + geoFencePoint.getId());
            Log.e("debug_kai3_service", "hitPoint geoFencePoint.getRoad():" + geoFencePoint.getAddMark());
            Log.e("debug_kai3_service", "itPoint geoFencePoint.getBearing():" + geoFencePoint.getUserBearing());
            Log.e("debug_kai3_service", "itPoint geoFencePoint.getLatitude():" + geoFencePoint.getLatitude());
            Log.e("debug_kai3_service", "itPoint geoFencePoint.getLongitude():" + geoFencePoint.getLongitude());
        }
    }

    /**
     * Tells the main screen's alert bar about a hit, shown there for 10 s: "POP_Report" for a user
     * report (its type icon name, place and reporter), "POP" for a speed point (its limit, "0" for
     * a variable one).
     */
    public void showHitOnMainScreen(GeoFencePoint point) {
        Intent intent = new Intent().setPackage(getPackageName()).putExtra("Name", point.getName()).putExtra("space", 10000);
        // "報告" is the type updateReportMarkers gives every report point, so reports take the
        // POP_Report path and all speed points take the POP path.
        if (point.getSpeedType().equals("報告")) {
            intent.setAction("POP_Report").putExtra("reportid", point.getId()).putExtra("typeid", point.getAlarm_audio())
                    .putExtra("detail", point.getAddress()).putExtra("user", point.getFromTo());
        } else {
            intent.setAction("POP").putExtra("type", point.getSpeedType()).putExtra("speed", String.valueOf(Math.round(point.getLimitSpeed())));
        }
        sendBroadcast(intent);
    }

    /**
     * Keys 2 to 6 fill the police, accident, congestion, danger and roadblock flags in that order,
     * each defaulting to shown.
     */
    public final void loadDisabledReports() { // 查詢目前勾選狀態並設定為內部變數
        disablePoliceReport = PrefsHelper.getBoolean(this, "disablereporttype2", false);
        disableAccidentReport = PrefsHelper.getBoolean(this, "disablereporttype3", false);
        disableCongestionReport = PrefsHelper.getBoolean(this, "disablereporttype4", false);
        disableDangerReport = PrefsHelper.getBoolean(this, "disablereporttype5", false);
        disableRoadblockReport = PrefsHelper.getBoolean(this, "disablereporttype6", false);
    }

    /**
     * Blocking reload of user reports on the refresh worker: it clears the previous reports and
     * maps, fetches a JSON array over HTTP, drops the types isReportTypeHidden hides, and rebuilds
     * reportPointList in place. Because old data is cleared first, a failed fetch leaves no
     * reports until the next refresh.
     */
    public final void updateReportMarkers() {
        try {
            loadDisabledReports();

            // 清除地圖上的所有報告點
            if (reportPointList != null) reportPointList.clear();
            // ReportPoint's shared report store is emptied along with the local list.
            ReportPoint.getReport().clearReport();

            // 清除本地資料結構
            reportMarkerOptionsById.clear();
            reportLatById.clear();
            reportLngById.clear();
            reportTimeById.clear();
            reportTypeById.clear();
            reportUserById.clear();
            reportRoadById.clear();
            reportNameById.clear();
            reportLikeById.clear();
            reportDislikeById.clear();
            reportAlarmById.clear();
            reportRoadById.clear();
            reportDistanceById.clear();
            reportIds.clear();

            // 建立 HTTP 請求，獲取報告標記資料
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet(HttpClient2.resolve("https://api.roadalert.example/index.php?file=api"));
            HttpResponse response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();

            // 讀取回傳資料為字串
            String result = (is != null) ? readStream(is) : "Did not work!";
            JSONArray jObject = new JSONArray(result);
            Log.e("updatemarker_service", result);
            Log.e("updatemarker_service", "Marker size check " + jObject.length());

            // 解析每個報告項目
            for (int i = 0; i < jObject.length(); i++) {
                double lat = jObject.getJSONObject(i).getDouble("lat");
                double lng = jObject.getJSONObject(i).getDouble("long");
                String time = jObject.getJSONObject(i).getString("time");
                String report_type = jObject.getJSONObject(i).getString("report_type");
                String userName = jObject.getJSONObject(i).getString("userName");
                Integer id = jObject.getJSONObject(i).getInt("rt_report_id");
                String placeName = jObject.getJSONObject(i).getString("name");
                String roadName = jObject.getJSONObject(i).getString("street_name");
                String like = jObject.getJSONObject(i).getString("like");
                String dislike = jObject.getJSONObject(i).getString("dislike");
                Integer distance = jObject.getJSONObject(i).getInt("distance");

                // 報告類型去掉末三個字元做為分類代碼
                String reportTypeCode = report_type.substring(0, report_type.length() - 3);

                // 若此類型被使用者選擇隱藏，則跳過
                if (isReportTypeHidden(reportTypeCode)) continue;

                // 設定警告音源對應表
                if (reportTypeCode.equals("speedTrap")) {
                    reportAlarmById.put(id, "_report_type06");
                } else if (reportTypeCode.equals("police")) {
                    reportAlarmById.put(id, "_report_type02");
                } else if (reportTypeCode.equals("accident")) {
                    reportAlarmById.put(id, "_report_type03");
                } else if (reportTypeCode.equals("congestion")) {
                    reportAlarmById.put(id, "_report_type01");
                } else if (reportTypeCode.equals("danger")) {
                    reportAlarmById.put(id, "_report_type04");
                } else if (reportTypeCode.equals("roadblock")) {
                    reportAlarmById.put(id, "_report_type05");
                }

                // 透過關鍵字轉譯報告名稱
                String reportName = ReportKeyGenerator.generate(report_type);

                // 處理街道名稱，選擇第一個不是 "Unnamed Road" 的名稱
                String AreaName = "Unnamed Road";
                String streetNameCheck = null;
                String[] roadArray = roadName.split(",");
                for (String street : roadArray) {
                    Log.e("streetnamecheck", "All route result : " + street);
                    if (!street.equals(AreaName) && streetNameCheck == null) {
                        Log.e("streetnamecheck", "first route result [Without Unnamed Road] : " + street);
                        streetNameCheck = street;
                    }
                }
                if (streetNameCheck == null) {
                    streetNameCheck = AreaName;
                }

                // 儲存資料到各個 map 中
                reportLatById.put(id, lat);
                reportLngById.put(id, lng);
                reportTimeById.put(id, time);
                reportTypeById.put(id, report_type);
                reportNameById.put(id, placeName);
                reportUserById.put(id, userName);
                reportLikeById.put(id, like);
                reportDislikeById.put(id, dislike);
                reportRoadById.put(id, reportName);
                reportStreetById.put(id, streetNameCheck);
                reportDistanceById.put(id, distance);
                reportIds.add(id);

                // 將報告轉換為 GeoFencePoint 資料模型
                GeoFencePoint reportPoint = new GeoFencePoint();
                reportPoint.setId(id);
                reportPoint.setAddress(reportTimeById.get(id) + " " + reportNameById.get(id));
                reportPoint.setLatitude(reportLatById.get(id));
                reportPoint.setLongitude(reportLngById.get(id));
                reportPoint.setSpeedType("報告");
                reportPoint.setAlarm_audio(reportAlarmById.get(id));
                reportPoint.setName(reportRoadById.get(id));
                reportPoint.setFromTo(reportUserById.get(id));
                reportPoint.setGroupId(0);
                reportPoint.setRoad_id(reportDistanceById.get(id));
                reportPointList.add(reportPoint);
            }

            // 若非 HTTP 200 回應，記錄錯誤
            if (response.getStatusLine().getStatusCode() != 200) {
                Log.e("error_updatemarker_s", "[Report Server] Failed to get report marker server response");
            }
        } catch (IOException | JSONException e) {
            Log.e("error_updatemarker_s", "Updatemarker()[Service] failed : " + e.getMessage());
        }
    }

    /**
     * Reads the whole stream with the platform default charset and joins lines with no separator,
     * so "[1,\n2]" becomes "[1,2]", then closes the stream.
     */
    public final String readStream(InputStream is) throws IOException {
        // 建立 BufferedReader 來讀取輸入流
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String data = "";
        String line;

        // 逐行讀取串流內容，加總為完整字串
        while ((line = reader.readLine()) != null) {
            data += line;
        }

        is.close();         // 關閉輸入流
        return data;        // 回傳讀取結果為一般字串
    }

    /**
     * A Float_login broadcast with statue 1 removes the overlay but leaves inited_floating
     * unchanged, so the next onStartCommand shows it again; on API 33 and later the receiver is
     * not exported, so broadcasts from other apps do not reach it.
     */
    public void registerFloatLoginReceiver() {
        floatLoginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("Float_login")) {
                    int remove_floating = intent.getIntExtra("statue", 0);
                    Log.i("RemvoeFloatbtn", " Broadcast Receive - floating : " + remove_floating);
                    if (remove_floating == 1 && floatButton != null) {
                        Log.i("RemoveFloatbtn", "Remove floating button");
                        windowManager.removeView(floatButton);
                        floatButton = null;
                    }
                }
            }
        };
        IntentFilter intentFilterisGood = new IntentFilter("Float_login");
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(floatLoginReceiver, intentFilterisGood, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(floatLoginReceiver, intentFilterisGood);
        }
    }

    /**
     * Main-thread loop that first runs 3 s after this call and then every 100 ms until
     * isLoopStopped is set: it posts the broadcast hash check when due, zeroes the speed when
     * locations stop, and flashes the overlay after a hit. onCreate calls it 2 s after start, so
     * the first tick comes about 5 s in.
     */
    public final void startStatusLoop() {
        try {
            userInfo = new UserLevelInfo(this);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        Log.e("vipdebug", "bring userlevel name : " + userInfo.getLevelName());
        toast = new Toast(this);
        final Handler loopHandler = new Handler(Looper.getMainLooper());
        loopHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int initedFloating = PrefsHelper.getInt(FloatingButtonService.this, "inited_floating", 0);
                PrefsHelper.getString(FloatingButtonService.this, "is_vip", "");
                // The hash check goes out at most every 60 s for free users and every 300 s for
                // premium ones, and only when hasBroadcastAccess allows.
                int check_duration = !userInfo.isPremium() ? 60000 : 300000;
                long now = new Date().getTime();
                if (now - lastBackendCheck > check_duration && userInfo.hasBroadcastAccess()) {
                    String accessToken = PrefsHelper.getString(FloatingButtonService.this, "access_token", "");
                    postRequest("https://api.roadalert.example/index.php?c=api&av=5&a=check_pb_update_v2&at=" + accessToken, null, speedHandler);
                    Log.e("Broadcast_auto", "bc url : https://api.roadalert.example/index.php?c=api&av=5&a=check_pb_update_v2");
                    lastBackendCheck = now;
                }
                // 超過 5 秒沒有定位更新時歸零車速
                if (lastPointsTime > 0L && new Date().getTime() - lastPointsTime > 5000L) {
                    lastPointsTime = 0L;
                    tickCount = 0L;
                    if (initedFloating == 1) {
                        updateSpeedText(0);
                    }
                    isPlayAllowed = false;
                } else if (lastPointsTime != 0L || tickCount != 200L) {
                    if (lastPointsTime > 0L && new Date().getTime() - lastPointsTime < 5000L) {
                        isPlayAllowed = true;
                    }
                } else {
                    if (initedFloating == 1) {
                        updateSpeedText(0);
                    }
                    isPlayAllowed = false;
                }
                // tickCount counts 0 to 200 and returns to 0 on the tick that would make it 201.
                tickCount++;
                if (tickCount > 200L) {
                    tickCount = 0L;
                }
                // Lowered on every tick and allowed to fall below zero, which still reads as no
                // flash.
                hitCooldown--;
                // 命中後浮窗背景閃爍
                if (floatButton != null) {
                    if (hitCooldown > 0L) {
                        if (isSpeedAlert) {
                            if (initedFloating == 1) {
                                floatButton.setBackgroundResource(R.drawable.km_h_floating);
                            }
                        } else if (initedFloating == 1) {
                            floatButton.setBackgroundResource(R.drawable.km_h_floating_alert);
                        }
                        isSpeedAlert = !isSpeedAlert;
                    } else if (initedFloating == 1) {
                        floatButton.setBackgroundResource(R.drawable.km_h_floating);
                    }
                }
                // Reposting only while not stopped lets shutdownService and the code 2 path end
                // the loop on its next tick.
                if (!isLoopStopped) {
                    loopHandler.postDelayed(this, 100L);
                }
            }
        }, 3000L);
    }


    /**
     * Sets up the service in a fixed order: user level, flags, sound pool, MediaService binding
     * and overlay window parameters. Only while fusedLocationClient is null does it then start the
     * foreground notification, location updates and the delayed status loop, before the geocoder,
     * the login receiver and the report refresh.
     */
    public void onCreate() {
        super.onCreate();
        Log.e("wespeedlife", "FloatingButton Service onCreate");
        try { // 檢查會員VIP權限與登入權限
            userInfo = new UserLevelInfo(this);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        isServiceRunning = true; // 標記服務正在運作
        isLoopStopped = false;
        serviceReady = false;
        try {
            // The sound pool is released before it is rebuilt so loading starts from a fresh pool;
            // failures are only logged.
            SoundUtil.releaseSoundPool();
            SoundUtil.initSoundPool();
            SoundUtil.loadSoundResources(this);
        } catch (Exception e) { // 釋放音訊工具與 MediaPlayer
            Log.i("error_service", "[Service]Release soundUtil / MediaPlayer failed : " + e.toString());
        }
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        Intent intentService = new Intent(this, MediaService.class);
        try
        {
            // BIND_AUTO_CREATE starts MediaService if needed; mediaService stays null until
            // mediaConnection is called back.
            bindService(intentService, this.mediaConnection, Context.BIND_AUTO_CREATE);
        }
        catch (Exception e)
        {
            Log.e("error_service", "[FloatingService] bindserver failed : " + e.toString());
        }
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE); // 初始化 WindowManager 用來新增浮動按鈕
        floatParams = new WindowManager.LayoutParams();
        // Overlay windows use TYPE_APPLICATION_OVERLAY from API 26 and TYPE_PHONE before it.
        if (Build.VERSION.SDK_INT >= 26) { // 設定浮動按鈕屬性
            floatParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            floatParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        floatParams.format = 1; // 顯示格式 1 = PixelFormat.RGBA_8888
        floatParams.gravity = Gravity.TOP | Gravity.LEFT;
        // Not focusable and not touch modal, so touches outside the button and key input go to
        // whatever is below.
        floatParams.flags  = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        floatParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        floatParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        DisplayMetrics metric = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metric);
        // Starts the overlay 1000 px above the bottom and 150 px left of centre; on 1080 × 2340
        // pixels that is x 390 and y 1340, and drags change these values in place.
        floatParams.y = metric.heightPixels - 1000;
        floatParams.x = metric.widthPixels / 2 - 150 ;
        if (fusedLocationClient == null) {
            fusedLocationClient =
                    LocationServices.getFusedLocationProviderClient(this);
            Notification replyNotification = NotificationHelper.createReplyNotification(
                    "正在背景執行",
                    getApplicationContext(), null
            );
            // startForeground, with notification id 202202, comes before location updates begin.
            startForeground(202202, replyNotification);
            createLocationCallback();
            createLocationRequest();

            // Handler() uses the main looper here because onCreate runs on the main thread.
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    FloatingButtonService.this.startStatusLoop();
                }
            }, 2000);
        }
        geocodeSearch = new GeocodeSearch(this);
        geocodeSearch.setOnGeocodeSearchListener(this);
        if (floatLoginReceiver == null) {
            registerFloatLoginReceiver();
        }
        handler = new Handler();
        // The runnable starts a worker for the blocking report and VIP calls and reposts itself on
        // the main thread at once, so a refresh is scheduled every 60 s regardless of how long the
        // worker takes; only the worker's check of isServiceRunning removes it.
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (isServiceRunning) {
                                FloatingButtonService.this.updateReportMarkers();//地圖回報標記
                                FloatingButtonService.this.checkVipExpiry();
                            } else {
                                handler.removeCallbacks(refreshRunnable);
                            }
                        } catch (Exception e) {
                            Log.e("error_updatemarker_s", "updatemarker()[Service] failed : " + e.toString());
                        }
                    }
                }).start();

                handler.postDelayed(this, 60000);    // 每 1 分鐘更新一次

            }
        };
        // The first refresh runs 15 s after creation.
        handler.postDelayed(refreshRunnable, 15000);
    }

    /**
     * Cleanup runs before super.onDestroy; when pointsTimeHandler has already called onDestroy,
     * shutdownService returns at once.
     */
    public void onDestroy() {
        Log.e("wespeedlife", "FloatingButton Service onDestroy");
        shutdownService();
        super.onDestroy();
    }


    /**
     * Returns null, so clients that bind get no binder; the service is only started.
     */
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    public void onGeocodeSearched(GeocodeResult result, int rCode) {
        Log.e("debug_kai0_service", "onGeocodeSearched");
    }

    /**
     * Answers reverse lookups from requestRegeocode: it broadcasts the road as debug info, then
     * plays the pending point if the resolved road name equals one of its addMark names. When no
     * name matches, the point stays in pendingGeoPoints unplayed, and since it is still armed a
     * later hitting location sends a new query.
     */
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        Log.e("debug_kai0_service", "onRegeocodeSearched code : " + rCode);
        // A failed search may come without a result, an address or roads: the point stays pending.
        if (result == null || result.getRegeocodeAddress() == null
                || result.getRegeocodeAddress().getRoads() == null) return;
        Log.e("debug_kai0_service", "result.getRegeocodeAddress()" + result.getRegeocodeAddress());
        Log.e("debug_kai0_service", "result.getRegeocodeAddress().getRoads()" + result.getRegeocodeAddress().getRoads());
        Log.e("debug_kai0_service", "result" + result);

        Log.e("Cdebug_kai6_service", "=================");
        Log.e("Cdebug_kai6_service", "geoSearch Address : " + result.getRegeocodeAddress().getFormatAddress());
        Log.e("Cdebug_kai6_service", "geoSearch Roads : " + result.getRegeocodeAddress().getRoads());
        Log.e("Cdebug_kai6_service", "geoSearch pois : " + result.getRegeocodeAddress().getPois());
        Log.e("Cdebug_kai6_service", "geoSearch city : " + result.getRegeocodeAddress().getCity());
        Log.e("Cdebug_kai6_service", "geoSearch building : " + result.getRegeocodeAddress().getBuilding());
        Log.e("Cdebug_kai6_service", "geoSearch citycode : " + result.getRegeocodeAddress().getCityCode());
        Log.e("Cdebug_kai6_service", "geoSearch streetnubmer : " + result.getRegeocodeAddress().getStreetNumber());
        Log.e("Cdebug_kai6_service", "geoSearch aois : " + result.getRegeocodeAddress().getAois());
        // Only rCode 1000 continues; any other code ends after the logs with the point left
        // pending.
        if (rCode == 1000) {
            // lastLocation is set by now, since queries are only sent from the location path.
            sendDebugInfo(result.getRegeocodeQuery().getPoint().getLatitude(),
                        result.getRegeocodeQuery().getPoint().getLongitude(), getRoadName(result),
                        lastLocation.getBearing());

            if (result.getRegeocodeAddress() != null
                    && result.getRegeocodeAddress().getRoads() != null) {
                LatLonPoint queryPoint = result.getRegeocodeQuery().getPoint();
                // The result's query point is the lookup key; a point not found here is only
                // logged.
                GeoFencePoint getFencePoint = pendingGeoPoints.get(queryPoint);
                
                if (getFencePoint != null) {
                    String nowfenceName = getRoadName(result);
                    Log.e("debug_kai6_service", "Reuslt roadName:" + nowfenceName);
                    Log.e("debug_kai6_service", "geo MarkroadName:" + getFencePoint.getAddMark().toString());
                    ArrayList<String> markName = getFencePoint.getAddMark();
                if (markName != null)
                {
                    for (int i = 0; i < markName.size(); i++) {
                        String str = markName.get(i);

                        // Exact match: the geocoded road must equal one mark, with no trimming
                        // beyond what getRoadName does.
                        if( nowfenceName.equals(str)) {
                            logAttention(attentionRoadNames.get(queryPoint), getFencePoint);//顯示附加註記路名
                            attentionRoadNames.remove(queryPoint);
                            pendingGeoPoints.remove(queryPoint);//移除標註點
                            if (isSoundEnabled(getFencePoint.getSpeedType())){
                                Log.e("debug_kai6_service","hitpoint from onRegeocodeSearched");
                                playHitPoint(getFencePoint);//撥報類型
                            }
                            break;
                        }
                    }
                    // Returns after scanning the marks whether or not one matched.
                    return;
                }
                }
            }

        }
    }

    /**
     * The overlay is shown on a start while inited_floating is 1 and it is not already shown, and
     * apiClient and customer are replaced on every start.
     */
    public int onStartCommand(Intent intent, int flags, int startID)
    {
        Log.e("wespeedlife", "FloatingButton Service onStartCommand");

        Log.e("Morgan_service", "startId = " + startID);
        if (PrefsHelper.getInt(this, "inited_floating", 0) == 1 && floatButton == null) {
            showFloatingButton();
        }
        // Recorded for stopSelfResult in shutdownService and pointsTimeHandler.
        lastStartId = startID;
        Log.i("Morgan_ssID",String.valueOf(startID));
        this.apiClient = new ApiClient(new ActivityContext(this));
        customer = this.apiClient.getCustomer();
        return super.onStartCommand(intent, flags, startID);
    }

    /**
     * Removing the app's task ends the service through the same shutdown as onDestroy.
     */
    public void onTaskRemoved(Intent rootIntent) { // 移除服務與通知
        Log.e("wespeedlife", "FloatingButton Service onTaskRemoved");
        shutdownService();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The overlay appears only on API 23 and later with overlay permission; otherwise floatButton
     * stays null and the next onStartCommand tries again while inited_floating is 1.
     */
    public final void showFloatingButton() {

        if (Build.VERSION.SDK_INT >= 23 && Settings.canDrawOverlays(this)) { // SDK 23 以上要先確認浮窗權限

            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/digital-7.ttf");
            floatButton = new Button(getApplicationContext());
            floatButton.setText("0");
            floatButton.setTextSize(44.0F);
            floatButton.setTypeface(typeface);
            floatButton.setBackgroundResource(R.drawable.km_h_floating);
            windowManager.addView(floatButton, floatParams);
            Log.e("morgan_service", "showFloating Windows");
            // DragTouchListener drags the overlay and turns a tap into opening the app.
            floatButton.setOnTouchListener(new FloatingButtonService.DragTouchListener());
        }
    }

    public boolean isFloatShowing = false;
    /**
     * Once per instance: only the first position outside Hong Kong sends the service broadcast.
     */
    public boolean overseasNotified = false;

    /**
     * Builds the callback the fused client calls on the main looper.
     */
    public final void createLocationCallback() {
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(com.google.android.gms.location.LocationResult locationResult) {
                super.onLocationResult(locationResult);
                if (locationResult != null) {
                    for (Location location : locationResult.getLocations()) {
                        if (currentLocation == null) {
                            currentLocation = location;
                        }
                    }
                    // lastLocation is the newest position of the batch; the others are only looked
                    // at to fill currentLocation once.
                    lastLocation = locationResult.getLastLocation();
                    // The first fix outside Hong Kong tells the main screen the service does not cover it.
                    if (!overseasNotified && !CoordConverter.inHongKong(lastLocation.getLatitude(), lastLocation.getLongitude())) {
                        overseasNotified = true;
                        sendBroadcast(new Intent("service").setPackage(getPackageName()));
                    }
                            // m/s times 3.6, truncated: 13.9 m/s is shown as 50.
                            int kph = (int) ((lastLocation.getSpeed() * 3.6));
                            Log.e("debug_googlegps", "google gps speedtxt : " + kph);
                            updateSpeedText(kph);
                            PrefsHelper.getString(FloatingButtonService.this, "is_vip", "");

                        // Poll interval for points_time: 60 s for free users and 300 s for premium
                        // ones.
                        int report_duration = 300000;
                            if(!userInfo.isPremium()){
                                report_duration = 60000;
                            }

                        // Positions without a bearing update only the speed text; they do not
                        // refresh lastPointsTime, so the status loop zeroes the speed 5 s after
                        // the last position that had one.
                        if (lastLocation.hasBearing()) {
                            long newDate = new Date().getTime();
                            lastPointsTime = new Date().getTime();
                            if (newDate - lastPointsTimeCheck > report_duration) {
                                String accessToken = PrefsHelper.getString(FloatingButtonService.this,"access_token","");
                                // Math.random makes each address differ, and the user id in it
                                // relies on customer having been set by onStartCommand.
                                postRequest("https://api.roadalert.example/index.php?c=api&av=5&a=points_time&" + Math.random() + "&at=" + accessToken + "&user_id=" + String.valueOf(customer.getId()), null, pointsTimeHandler);
                                lastPointsTimeCheck = newDate;
                            }
                            // The runnable reads lastLocation when it runs on the worker, which
                            // may already be a newer position than this one.
                            if (geoFencePoints.size() > 0 || !reportIds.isEmpty()) { // 有測速點或報告點資料時才檢查
                                Runnable r = new Runnable() {
                                    public void run() { // 判斷使用者是否接近測速點範圍
                                        FloatingButtonService.this.processGeoFence(lastLocation);
                                        Log.d("LocationService", "checkGeoFence");
                                    }
                                };
                                /** 线程锁 */
                                synchronized (syncLock) {
                                    /** 交給背景執行緒 */
                                    ThreadHelper.runAsync(TAG, r);
                                }
                            }

                        }

                    }

            }
        };
    }

    public Runnable refreshRunnable;

    /**
     * Checks one fix against every speed point, then against every report. A speed point is hit
     * only when three tests pass together. The distance must lie strictly between its trigger and
     * maximum distance. The bearing from the user to the point must be within scope of its
     * coordinate bearing. The user's heading must be within scope of its user bearing. Speed
     * points are compared with the user's position after CoordConverter.toAmap, so their
     * stored latitude and longitude stay in the coordinates the server sent.
     */
    public final void processGeoFence(Location location)
    {
        Log.e("debug_kai", "checkGeoFence[" + geoFencePoints.size() + "] ");
        // Starts far above any real distance so the first point becomes the nearest; the nearest
        // point's results are kept only for the log after the loop.
        float minDistance = 10000000;
        boolean isInCoordinateScope = false;
        boolean isInDistanceScope = false;
        boolean isInUserScope = false;
        GeoFencePoint minGeoFencePoint = null;

        float min2_distance = 0;

        for (int i = 0; i < geoFencePoints.size(); i++)
        {
            GeoFencePoint geoFencePoint = geoFencePoints.get(i);

            if (location != null)
            {
                boolean isHit = false;
                Location ll = location;
                double[] result_userloc = CoordConverter.toAmap(ll.getLatitude(), ll.getLongitude());  // 使用者座標轉換

                // 1.計算使用者目前位置與測速點位的距離
                float[] results = new float[1];
                Location.distanceBetween(result_userloc[0], result_userloc[1], geoFencePoint.getLatitude(), geoFencePoint.getLongitude(), results);
                float distance = results[0] ;
                // 2.計算使用者目前位置與測速點位的座標方位角
                float pointbearing = GeoMath.bearingTo(new LatLng(result_userloc[0], result_userloc[1]), geoFencePoint);//座標方位角
                float bearingScope = geoFencePoint.getBearingScope();
                // A scope of 0 falls back to 20, used for both bearing tests.
                if (bearingScope == 0) {
                    bearingScope = 20;
                }
                // 3.比對使用者所偵測到的方位角
                boolean boolean_pointbearing = GeoMath.isWithinBearing(pointbearing,geoFencePoint.getCoordinateBearing(),bearingScope);//座標方位角
                // 4.判斷使用者距離
                float maxDistance = geoFencePoint.getMaxTriggerDistance();
                if (maxDistance == 0) {
                    // With no maximum, the window ends 500 past the trigger distance; a trigger of
                    // 300 gives a hit only while the user is more than 300 and less than 800
                    // metres away.
                    maxDistance = geoFencePoint.getTriggerDistance()+500;
                }

                boolean boolean_pointdistance = distance > geoFencePoint.getTriggerDistance() && distance < maxDistance;
                // 5.比對使用者所偵測到的使用者角度
                boolean boolean_userpointbearing = GeoMath.isWithinBearing(location.getBearing(), geoFencePoint.getUserBearing(), bearingScope);

                if (minDistance > distance) {
                    minDistance = distance;
                    isInCoordinateScope = boolean_pointbearing;
                    isInDistanceScope = boolean_pointdistance;
                    isInUserScope = boolean_userpointbearing;
                    min2_distance = distance;
                    minGeoFencePoint = geoFencePoint;
                }


                if (boolean_pointbearing && boolean_pointdistance && boolean_userpointbearing) {
                    isHit = true;
                }

                // When the point that last fired no longer passes, it is added to hitPoints once
                // and the map is cleared.
                if (geoFenceHitMap.containsKey(geoFencePoint) && !isHit) {
                    if (!hitPoints.contains(geoFencePoint)) {
                        hitPoints.add(geoFencePoint);
                    }
                    geoFenceHitMap.clear();
                }

                // Fires only on a hit while the point is armed (group id below 1); a hit during
                // the 30-check cooldown goes to the else branch and keeps counting down.
                if(isHit && (geoFencePoint.getGroupId() < 1 ) ){
                    geoFenceHitMap.clear();
                    geoFenceHitMap.put(geoFencePoint, true);//hit就設為true 記錄最新一筆
                    // 目前距離
                    geoFencePoint.setCurrentDistance(distance);
                    // The message below combines remaining distance, limit and current km/h, and
                    // is only written to the log.
                    Object[] objects = new Object[3];
                    objects[0] = GeoMath.remainingDistance(distance, geoFencePoint.getTriggerDistance());
                    objects[1] = geoFencePoint.getLimitSpeed();
                    objects[2] = 3.6 * location.getSpeed();//計算速度
                    String carSpeedMessage = String.format("前方%1$.0f米有電子監控,限速%2$.0f,當前車速為%3$.0f", objects);
                    carSpeedMessage = carSpeedMessage + "\n" + "地址：" + geoFencePoint.getName();
                    Log.i("debug_kai3_service", "Hit Text = " + carSpeedMessage);

                    // With a network and isShouldGetRoad set, playing waits for
                    // onRegeocodeSearched to confirm the road; the point stays armed meanwhile, so
                    // each hitting location until then sends another query and adds another
                    // pending entry.
                    if (isNetworkAvailable() && geoFencePoint.isShouldGetRoad()) { //true 要反查路名
                        //使用高德地圖查詢目前定位的路名
                        LatLonPoint cir = new LatLonPoint(result_userloc[0], result_userloc[1]);
                        requestRegeocode(cir);

                        pendingGeoPoints.put(cir, geoFencePoint);

                        Log.e("debug_kai3_service", "putmAttentionPoints");
                        Log.e("debug_kai3_service", "isNetAvailable() = " + isNetworkAvailable() + "getFencePoint.is = " + geoFencePoint.isShouldGetRoad());
                    }else{
                        //一般測速點 設置為HIT
                        Log.e("debug_kai3_service", "hitpoint");
                        playHitPoint(geoFencePoint);//撥報類型

                        // A direct play also records a pending entry, though no query is sent for
                        // it.
                        LatLonPoint cir = new LatLonPoint(result_userloc[0], result_userloc[1]);
                        pendingGeoPoints.put(cir, geoFencePoint);
                    }
                }
                else {
                    // minGeoFencePoint is non-null here, since the nearest check above has already
                    // run for this point.
                    if( geoFencePoint.getGroupId() > 1 ){
                        Log.e("debug_kai3_service","no hit geoFencePoint.getGroupId():" + geoFencePoint.getGroupId());
                        Log.e("debug_kai3_service","no hit min2_distance:" + min2_distance);
                        Log.e("debug_kai3_service","no hit geoFencePoint.getType:" + geoFencePoint.getSpeedType());
                        Log.e("debug_kai3_service","no hit min_geoFencePoint.getName():" + minGeoFencePoint.getName());
                        Log.e("debug_kai3_service","no hit min_geoFencePoint.getID():" + minGeoFencePoint.getId());
                    }else {
                        // hasPlaySound is cleared only while the group id is 1 or less.
                        geoFencePoint.setHasPlaySound(false);
                    }
                    // Trace after a play: group id 30 drops by one per non-firing check, and the
                    // check that finds 1 clears hasPlaySound and leaves 0, so the 31st check after
                    // the play can fire again; the id keeps falling below zero while the point is
                    // not hit, which still counts as armed.
                    geoFencePoint.setGroupId(geoFencePoint.getGroupId() - 1);
                }
            }
        }

        if(minGeoFencePoint!=null) {
            Log.e("debug_kai6_service", "min2_distance:" + min2_distance);
            Log.e("debug_kai6_service", "min_geoFencePoint.getID():" + minGeoFencePoint.getName());
            Log.e("debug_kai6_service", "min_geoFencePoint.getID():" + minGeoFencePoint.getId());
            Log.e("debug_kai6_service", "min_geoFencePoint.getRoad():" + minGeoFencePoint.getAddMark());
            Log.e("debug_kai6_service", "min_geoFencePoint.getBearing():" + minGeoFencePoint.getUserBearing());
            Log.e("debug_kai6_service", "min_geoFencePoint.getLatitude():" + minGeoFencePoint.getLatitude());
            Log.e("debug_kai6_service", "min_geoFencePoint.getLongitude():" + minGeoFencePoint.getLongitude());
            Log.e("debug_kai6_service", (isInCoordinateScope ? "isInCoordinateScope:Y" : "isInCoordinateScope:N"));
            Log.e("debug_kai6_service", (isInDistanceScope ? "isInDistanceScope:Y" : "isInDistanceScope:N"));
            Log.e("debug_kai6_service", (isInUserScope ? "isInUserScope:Y" : "isInUserScope:N"));
        }


        Log.i("updatemarker_service","ReportAmount : "+ reportPointList.size() );

        // 檢查使用者距離報告標記是否接近
        for (int i = 0 ; i < reportPointList.size(); i++) {
            try {
                GeoFencePoint geoFencePoint = reportPointList.get(i);
                Integer reportID = geoFencePoint.getId();
                Integer reportRoadRange = geoFencePoint.getRoad_id();
                boolean isInReportScope = false;
                Log.e("updatemarker_service","report : id - " + reportID+"distanceRange - " + reportRoadRange);
                float[] results = new float[1];
                Location.distanceBetween(
                        location.getLatitude(),
                        location.getLongitude(),
                        geoFencePoint.getLatitude(),
                        geoFencePoint.getLongitude(),
                        results
                );
                // Inside means strictly closer than the report's range from the server.
                if (results[0] < reportRoadRange) {
                    isInReportScope = true;
                }
                // limitSpeed is reused to hold the current distance, and the spoken text is
                // rebuilt on every check; 183.4 m is read as 183, followed by the street and the
                // type name.
                geoFencePoint.setLimitSpeed(results[0]);
                geoFencePoint.setSpeekText("鄰近"+Math.round(geoFencePoint.getLimitSpeed())+"米"+reportStreetById.get(reportID)+"有"+geoFencePoint.getName());

                Log.e("updatemarker_service","Getting Reportinfo");
                Log.e("updatemarker_service","Report : "+reportID+" Type : "+geoFencePoint.getSpeedType()+" Name : "+geoFencePoint.getName());
                Log.e("updatemarker_service","Report : "+reportID+" Address " + geoFencePoint.getAddress());
                Log.e("updatemarker_service","Report : "+reportID+" Distance " + results[0]);
                Log.e("updatemarker_service","Report : "+reportID+" HitReport : "+isInReportScope);
                Log.e("updatemarker_logicCheck", "Report : "+reportID+" reporthashit = "+reportHitById.get(reportID));

                if (isInReportScope) { // 進入回報範圍
                    //已在回報範圍內 首次進入的話沒有標註過
                    if(reportHitById.get(reportID) == null) {
                        playHitPoint(geoFencePoint);
                        reportHitById.put(reportID, "hashit");
                    }
                } else {
                    // After a play the group id is 30, so hasPlaySound is cleared only on the 32nd
                    // check outside range, when the id has reached -1, unless a refresh rebuilds
                    // the point first; every check outside range also drops the reportHitById
                    // mark.
                    if(geoFencePoint.getGroupId() < 0) {
                        geoFencePoint.setHasPlaySound(false);// 離開範圍後重置播放狀態
                    }
                    geoFencePoint.setGroupId(geoFencePoint.getGroupId() - 1);
                    try {
                        Log.d("updatemarker_CD","Delete Report : "+reportID);
                        reportHitById.remove(reportID);
                    } catch(Exception e) {
                        Log.i("error_checkgeo_s", "checkgeopoint()[Service] - remove hittedReport failed : " + e.toString());
                    }

                }
            } catch (Exception e) {
                Log.i("error_checkgeo_s", "checkgeopoint()[Service] - checkReportpoint failed : " + e.toString());
            }
        }
    }

    /**
     * One-time teardown shared by onDestroy, onTaskRemoved and pointsTimeHandler; each resource is
     * released only if still held, so anything the code 2 path already released is skipped.
     * Clearing inited_floating while the overlay was up keeps later starts from showing it again.
     */
    public final void shutdownService()
    {
        if (isCleanedUp) return;   // already done
        isCleanedUp = true;

        // 1. 移除浮窗
        if (floatButton != null) {
            isLoopStopped = true;              // 先叫 thread 停
            windowManager.removeView(floatButton);
            floatButton = null;
            PrefsHelper.putInt(this,"inited_floating", 0);
        }

        // 2. 取消 Broadcast
        if (floatLoginReceiver != null) {
            unregisterReceiver(floatLoginReceiver);
            floatLoginReceiver = null;
        }

        // 3. GPS 关闭
        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
            fusedLocationClient = null;
        }

        // 4. 标记 stopped
        isServiceRunning = false;
        // Set here as well so the status loop ends even when no overlay was shown.
        isLoopStopped = true;

        // stopSelfResult stops the service only when lastStartId is the newest start; the
        // stopService call below stops it regardless.
        stopSelfResult(lastStartId);

        // 6. 释放音频
        SoundUtil.stopAll();
        SoundUtil.releaseSoundPool();

        // 7. MediaService
        if (mediaService != null) {
            unbindService(mediaConnection);
            mediaService = null;
        }

        // 8. 停止服务
        stopService(new Intent(this, FloatingButtonService.class));
        stopService(new Intent(this, UpdateMediaService.class));
    }

    /**
     * Returns true when a report type should be hidden, despite the variable name isShow. Police
     * is hidden by its setting or the old theme; accident, danger, roadblock and congestion are
     * also hidden for every premium user; any other code, speedTrap included, is never hidden.
     * Example: a free user on the amap theme with accident reports enabled sees them, while a
     * premium user does not.
     */
    public final boolean isReportTypeHidden(String reportType){
        vipStatus = PrefsHelper.getString(this, "is_vip", "");
        Boolean isShow;
        theme = PrefsHelper.getString(this,"theme","amap");
        if(theme.equals("old") ) {
            isOldTheme = true;
        }

        boolean isFreeUser = !userInfo.isPremium();

        switch (reportType) {
            case "police":
                Log.i("checksoundreport","Police");
                if(disablePoliceReport || isOldTheme){
                    isShow = true;
                    Log.i("checksoundreport","hide Police");
                }
                else{
                    isShow = false;
                }
                break;
            case "accident":
                Log.i("checksoundreport","Accident");
                if (disableAccidentReport || !isFreeUser || isOldTheme) {
                    isShow = true;
                    Log.i("checksoundreport","hide Accident");
                } else {
                    isShow = false;
                }
                break;
            case "danger":
                Log.i("checksoundreport","Danger");
                if(disableDangerReport || !isFreeUser || isOldTheme){
                    isShow = true;
                    Log.i("checksoundreport","hide Danger");
                }
                else{
                    isShow = false;
                }
                break;
            case "roadblock":
                Log.i("checksoundreport","Roadblock");
                if(disableRoadblockReport || !isFreeUser || isOldTheme){
                    isShow = true;
                    Log.i("checksoundreport","hide Roadblock");
                }
                else{
                    isShow = false;
                }
                break;
            case "congestion":
                Log.i("checksoundreport","Congestion");
                if(disableCongestionReport || !isFreeUser || isOldTheme){
                    isShow = true;
                    Log.i("checksoundreport","hide Congestion");
                }
                else{
                    isShow = false;
                }
                break;
            default:
                isShow = false;
                break;
        }
        return isShow;
    }

    /**
     * Mobile and spacing checks may sound only for non-premium users with moving_open or
     * spacing_open enabled, fixed and traffic-light checks for everyone with fixed_open enabled,
     * and reports always. Any other type, variable-speed included, gives false, as do mobile and
     * spacing checks for premium users.
     */
    public final boolean isSoundEnabled(String type) {
        String key = null;

        if (type.equals("流動測速") && !userInfo.isPremium()) {
            key = "moving_open";
        } else if (type.equals("固定測速") || type.equals("交通燈號測速")) {
            key = "fixed_open";
        } else if (type.equals("間距測速") && !userInfo.isPremium()) {
            key = "spacing_open";
        } else if (type.equals("報告")){
            return true;
        }

        if (key != null) {
            return PrefsHelper.isEnabled(this, key);
        } else{
            return false;
        }
    }

    /**
     * True when there is an active network that reports itself available.
     */
    public final boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isAvailable();
    }

    /**
     * Asks AMap for the road within 200 m of the point, given in the AMap coordinate type that
     * CoordConverter.toAmap produced; the answer arrives in onRegeocodeSearched.
     */
    public void requestRegeocode(LatLonPoint point)
    {
        RegeocodeQuery query = new RegeocodeQuery(point, 200.0F, "autonavi");
        geocodeSearch.getFromLocationAsyn(query);
    }

    /**
     * Touch handler on the overlay: a press released after no move beyond 3 px removes the overlay
     * and opens the screen for the theme, while movement drags the overlay window.
     */
    public class DragTouchListener implements View.OnTouchListener {

        public int lastX;
        public int lastY;
        public int downX;
        public int downY;

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            Log.i("Morgan_service", "motionevent = " + String.valueOf(motionEvent.getAction()));

            //門檻
            if ((Math.abs(lastTouchTime - motionEvent.getEventTime()) < 250)) {
                return true;
            }
            if ((motionEvent.getAction() == MotionEvent.ACTION_DOWN)) {
                isPressed = true;
            }
            boolean result = false;

            int y = Math.round(motionEvent.getY());
            int x = Math.round(motionEvent.getX());

            // When the event has no history, x and y are compared with themselves and pass, so
            // isPressed, cleared in ACTION_MOVE, is what tells a tap from a drag.
            int historicalY = y;
            if (motionEvent.getHistorySize() > 0) {
                historicalY = Math.round(motionEvent.getHistoricalY(0));
            }
            int historicalX = x;
            if (motionEvent.getHistorySize() > 0) {
                historicalX = Math.round(motionEvent.getHistoricalX(0));
            }

            if (motionEvent.getAction() == MotionEvent.ACTION_UP &&
                    (Math.abs(x - historicalX) < 3) && (Math.abs(y - historicalY) < 3) && isPressed) {
                // A gesture that went down before the last opening tap is ignored.
                if (lastTouchTime > motionEvent.getDownTime()) {
                    return true;
                }
                if (floatButton != null) {
                    windowManager.removeView(floatButton);
                    floatButton = null;
                }
                // Set to 0 so onStartCommand does not recreate the overlay and updateSpeedText
                // stops drawing until something sets it back to 1.
                PrefsHelper.putInt(FloatingButtonService.this, "inited_floating", 0);
                //啟動APP
                Intent app_intent = new Intent();
                String theme = PrefsHelper.getString(getApplicationContext(), "theme", "");

                // "google" opens _MainActivity, "old" opens Main2Activity and "amap" opens
                // _AmapMainActivity. Other themes open Main2Activity for a VIP skin or level.
                // Otherwise they prompt for login (and open nothing else) when signed out, or open
                // _MainActivity.
                switch (theme) {
                    case "google":
                        app_intent.setClass(FloatingButtonService.this, _MainActivity.class);
                        break;
                    case "amap":
                        app_intent.setClass(FloatingButtonService.this, _AmapMainActivity.class);
                        break;
                    case "old":
                        app_intent.setClass(FloatingButtonService.this, Main2Activity.class);
                        break;

                    default:
                        if (theme.equals("oldvip") ||
                                PrefsHelper.getBoolean(FloatingButtonService.this, "vip_skin", false) ||
                                userInfo.hasVipLevel() || userInfo.hasVipSkin()) {
                            app_intent.setClass(FloatingButtonService.this, Main2Activity.class);
                        } else if (!userInfo.isLoggedIn()) {
                            userInfo.promptLogin();
                        } else {
                            app_intent.setClass(FloatingButtonService.this, _MainActivity.class);
                        }
                        break;
                }
                app_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                app_intent.setAction(Intent.ACTION_MAIN);
                app_intent.addCategory(Intent.CATEGORY_LAUNCHER);
                // Starts only when a class was chosen; the signed-out path only prompts for login.
                if (app_intent.getComponent() != null) startActivity(app_intent);
                // Recorded even when nothing was started, so the 250 ms guard still applies.
                lastTouchTime = motionEvent.getEventTime();
                return true;
            }

            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    // Down position in screen coordinates; the move test and drag deltas use raw
                    // coordinates, not view-relative ones.
                    downX = lastX = (int) motionEvent.getRawX();
                    downY = lastY = (int) motionEvent.getRawY();

                    break;

                case MotionEvent.ACTION_MOVE:
                    // Moving the finger over 3 px from where it went down, on either axis,
                    // cancels the tap.
                    if (Math.abs(motionEvent.getRawX() - downX) > 3 || Math.abs(motionEvent.getRawY() - downY) > 3) {
                        isPressed = false;
                    }

                    // Each move shifts the window by the change since the previous event; lastX
                    // 500 and rawX 520 move it 20 px right.
                    int totalX = (int) motionEvent.getRawX();
                    int totalY = (int) motionEvent.getRawY();

                    //手指移动的X
                    int disX = totalX - lastX;
                    //手指移动的Y
                    int disY = totalY - lastY;
                    lastX = totalX;
                    lastY = totalY;
                    //修改浮窗的参数
                    floatParams.x += disX;
                    floatParams.y += disY;
                    //刷新UI
                    windowManager.updateViewLayout(view, floatParams);

                    break;
            }


            // Down and move return false, so the Button's own touch handling still runs; only the
            // guards and a tap return true.
            return result;
        }
    }
}
