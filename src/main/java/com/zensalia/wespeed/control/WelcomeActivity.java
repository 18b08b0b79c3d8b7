/*
 * Runs the app's start screen: it plays a splash animation, fetches remote settings, and decides
 * whether to show an ad, an update prompt or a banner before the login flow starts. onCreate binds
 * RemoteService, loads a Mobile Ads interstitial and schedules two daemon timers:
 * LatestSettingTask polls until the service is bound and an FCM token is stored, then requests the
 * settings, and GotoMainTimerTask moves on after 10 seconds if nothing has set loadedBanner.
 * latestSettingCallback writes the response into PrefsHelper keys and into the version, VIP and
 * pending fields. The end of the splash animation reads those fields to pick a path. Every path
 * into the main flow passes through gotoMainOnUi, which runs the location permission request once;
 * that request then calls gotoMainNow.
 */
package com.zensalia.wespeed.control;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.zensalia.wespeed.R;
import com.zensalia.wespeed.model.Customer;
import com.zensalia.wespeed.model.RemoteService;
import com.cyteLin.notify.PrefsHelper;
import com.cyteLin.notify.ToastHelper;
import com.permissionx.guolindev.request.ForwardScope;
import com.permissionx.guolindev.callback.ForwardToSettingsCallback;
import com.cyteLin.notify.ActivityContext;
import com.permissionx.guolindev.callback.RequestCallback;
import com.cyteLin.notify.ApiClient;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.permissionx.guolindev.callback.ExplainReasonCallbackWithBeforeParam;
import com.cyteLin.notify.UserLevelInfo;
import com.permissionx.guolindev.request.ExplainScope;
import com.permissionx.guolindev.PermissionX;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most instance fields are public, and each has a static getter or setter taking the activity,
 * which the anonymous callbacks and timer tasks below use to reach this instance's state.
 */
public class WelcomeActivity extends AppCompatActivity {

    /**
     * Null until LatestSettingTask or gotoMainNow creates it; latestSettingCallback reads it back
     * through getCustomerStore when it clears a VIP expiry date.
     */
    public ApiClient customerStore;
    public Customer customer;
    /**
     * Read from the installed package in onCreate and compared with latestVersionCode to decide
     * whether to show the update prompt.
     */
    public int currentVersionCode;
    /**
     * Stays 0 until the settings response arrives, so before then the comparison with
     * currentVersionCode is always false and no update prompt appears.
     */
    public int latestVersionCode;
    public String alertMessage;
    public AlertDialog dialog;
    /**
     * onCreate sets this to true. The settings response sets it to false for users without an
     * active VIP level, which is the only case where the splash end calls showFullAd. While it
     * stays true, the splash end calls showFullAdOrMain instead.
     */
    public boolean mainPending = false;
    /**
     * GotoMainTimerTask only moves on while this is false. A loaded interstitial, the update
     * prompt, the VIP path and the splash-end fallback all set it to true, which hands the next
     * step to those paths.
     */
    public boolean loadedBanner;
    public boolean gpsPolicyAccepted = false;
    /**
     * Set when the interstitial fails to load or Mobile Ads initialisation throws. At the splash
     * end it routes to showFullAdOrMain instead of showFullAd.
     */
    public boolean adsInitFailed = false;
    /**
     * A daemon timer, so its thread does not keep the process alive. It is cancelled by
     * GotoMainTimerTask, gotoMainNow and both banner popups.
     */
    public Timer timerGotoMain = new Timer(true);
    public InterstitialAd mInterstitialAd;
    public BroadcastReceiver networkReceiver;
    public boolean splashAdDone = false;
    /**
     * Guard that lets gotoMainOnUi start the permission flow at most once per activity instance.
     */
    public boolean mainStarted;
    public boolean vipSkinSelected;
    /**
     * Set only once the binding in onCreate has connected; LatestSettingTask checks it on each
     * tick before sending the request.
     */
    public RemoteService remoteService;
    public static Context appContext;
    /**
     * Created only when the settings response carries vip_list. gotoMainNow uses it for
     * auto-login, and the response handler checks isExpired on it.
     */
    public UserLevelInfo vipHelper;
    public ServiceConnection remoteConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be RemoteService's own in-process RemoteServiceBinder, because the
            // cast would fail for any other binder type.
            WelcomeActivity.this.remoteService = ((RemoteService.RemoteServiceBinder) service).getService();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes onDestroy skip unbindService and stops
            // LatestSettingTask from using the service.
            WelcomeActivity.this.remoteService = null;
        }
    };
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only while a connection is live, since remoteService is non-null only between
        // onServiceConnected and onServiceDisconnected.
        if (remoteService!=null) {
            unbindService(remoteConnection);
        }
    }

    /**
     * Set by showDownloadBanner. gotoMainNow reads it so the download banner appears only on the
     * first call; the call made when the banner is dismissed then goes on to login.
     */
    public boolean fullBannerShowing = false;
    /**
     * Handles the settings response. It works from the raw JSON string rather than the parsed
     * object, and it stores nearly every field in PrefsHelper for the screens that follow.
     */
    public BaseJsonHttpResponseHandler<Gson> latestSettingCallback = new BaseJsonHttpResponseHandler<Gson>() {
        @Override
        public Gson parseResponse(String response, boolean isFailure) {
            // Returning null leaves the parsed argument null; onSuccess parses rawJsonResponse
            // itself.
            return null;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String errorResponse, Gson parsedResponse) {
            // Only a toast is shown. The fields stay at their defaults, so mainPending stays true
            // and latestVersionCode stays 0 for the splash-end decision.
            Toast.makeText(WelcomeActivity.this, getString(R.string.error_status), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Gson response) {
            try {
                // Resetting the count first means that when banner_ad has no "welcome_full" entry,
                // the count stays 0 and the ad paths treat it as having no house banners.
                PrefsHelper.putInt(WelcomeActivity.this, "welcome_full_nums", 0);
                JSONObject object = new JSONObject(rawJsonResponse);
                // getJSONObject throws when android_ver is missing, and the outer catch then skips
                // the whole response.
                JSONObject json_android_ver = object.getJSONObject("android_ver");
                String versionNum = json_android_ver.optString("versionNumber");
                String access_token = object.optString("access_token");
                String is_vip = object.optString("is_vip");
                String action = object.optString("action");

                Log.e("verCheck", "android ver : " + json_android_ver.toString());
                Log.e("verCheck", "versionNum : " + versionNum);

                // The token is masked in the log, and the raw response is logged only from a copy
                // with the token removed.
                Log.e("verCheck", "access_token : " + (access_token.isEmpty() ? "" : "***"));
                Log.e("verCheck", "is_vip : " + is_vip + ", action : " + action);
                JSONObject loggedResponse = new JSONObject(rawJsonResponse);
                loggedResponse.remove("access_token");
                Log.e("verCheck", "rawJsonRepsonse : " + loggedResponse);

                // A "logout" action skips all settings storage, logs the customer out and moves
                // straight to the main flow.
                if (!action.equals("logout")) {
                    // isNull is true both for a missing key and for JSON null, so only values
                    // actually present overwrite the stored preferences.
                    if (!object.isNull("access_token")) {
                        PrefsHelper.putString(WelcomeActivity.this, "access_token", access_token);
                    }
                    if (!object.isNull("is_vip")) {
                        PrefsHelper.putString(WelcomeActivity.this, "is_vip", is_vip);
                        // A non-VIP answer clears the stored expiry date. If the cached customer
                        // still holds an expiry date, it is blanked and saved through
                        // customerStore, which must already be set by LatestSettingTask.
                        if (is_vip.equals("0")) {
                            PrefsHelper.putString(WelcomeActivity.this, "vip_expire_date", "");

                            if (getCustomer(WelcomeActivity.this).getExpire_date() != null &&
                                    !getCustomer(WelcomeActivity.this).getExpire_date().equals("")) {
                                getCustomer(WelcomeActivity.this).setExpire_date("");
                                getCustomerStore(WelcomeActivity.this).saveCustomer(getCustomer(WelcomeActivity.this));
                            }
                        }
                    }
                    if (!object.isNull("expire_date")) {
                        String expire_date = object.optString("expire_date");
                        PrefsHelper.putString(WelcomeActivity.this, "vip_expire_date", expire_date);
                    }
                    if (!object.isNull("load_upgps")) {
                        String load_upgps = object.optString("load_upgps");
                        PrefsHelper.putString(WelcomeActivity.this, "load_upgps", load_upgps);
                    }

                    // optInt returns 0 when versionCode is absent, which can never exceed the
                    // installed code, so no update prompt follows.
                    setLatestVersionCode(WelcomeActivity.this, json_android_ver.optInt("versionCode"));
                    String alertMsg = json_android_ver.optString("msg");
                    setAlertMessage(WelcomeActivity.this, alertMsg);

                    // Missing fields store 0. A stored 0 for close_fullbanner_second overrides the
                    // default of 5 that the banner popups read, so they close without delay.
                    int rotateSecond = object.optInt("rotate_second");
                    int closeSecond = object.optInt("close_fullbanner_second");
                    PrefsHelper.putInt(WelcomeActivity.this, "banner_rotate_second", rotateSecond);
                    PrefsHelper.putInt(WelcomeActivity.this, "close_fullbanner_second", closeSecond);

                    // getJSONArray throws if banner_ad is absent, which ends processing here with
                    // only the earlier preferences written.
                    JSONArray jsonArray = object.getJSONArray("banner_ad");
                    if (jsonArray.length() == 0) {
                        PrefsHelper.putInt(WelcomeActivity.this, "welcome_full_nums", 0);
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Map<String, Object> bannerJson = new HashMap<>();
                        if (jsonArray.getJSONObject(i) != JSONObject.NULL)
                            bannerJson = jsonObjectToMap(jsonArray.getJSONObject(i));
                        String position = ((String) bannerJson.get("position"));
                        // The cast unboxes the value kept by jsonObjectToMap, so nums must arrive
                        // as a JSON integer that org.json holds as an Integer.
                        int nums = ((int) bannerJson.get("nums"));

                        Log.e("verCheck", "put banner key:" + position + "_nums , nums :" + nums);
                        // The count key is built from the position. For example, position
                        // "welcome_full" with nums 3 writes welcome_full_nums = 3, the value the
                        // full-screen ad methods read.
                        PrefsHelper.putInt(WelcomeActivity.this, (position + "_nums"), nums);

                        if (nums > 0) {
                            List bannerList = ((List) bannerJson.get("banners"));
                            // Banner keys are 1-based and follow the list's size, not nums. The
                            // first banner of position "welcome_full" writes 1_welcome_full_link,
                            // 1_welcome_full_url and 1_welcome_full_banner_id, the keys that
                            // showFullAdOrMain, showFullAd and showRemoteBanner read.
                            for (int j = 1; j <= bannerList.size(); j++) {
                                Map bannersMap = ((Map<String, Object>) bannerList.get(j - 1));
                                Log.e("debug_max", "index:" + j + "_" + position + "_url :" + ((String) bannersMap.get("url")));
                                Log.e("debug_max", "link:" + ((String) bannersMap.get("link")));
                                PrefsHelper.putString(WelcomeActivity.this, j + "_" + position + "_link", ((String) bannersMap.get("link")));

                                PrefsHelper.putString(WelcomeActivity.this, j + "_" + position + "_url", ((String) bannersMap.get("url")));
                                PrefsHelper.putString(WelcomeActivity.this, j + "_" + position + "_banner_id", ((String) bannersMap.get("banner_id")));
                            }
                        }
                        // The flag reflects the array order: an "intro" entry turns it on, but any
                        // later non-intro entry with exactly one banner turns it off again.
                        if (position.equals("intro")) {
                            PrefsHelper.putBoolean(WelcomeActivity.this, "showamapbanner", true);
                        }
                        // A non-intro position with exactly one banner turns the download banner
                        // off and clears the keys "1_intro_url" through "5_intro_url".
                        if ((nums == 1) && (!position.equals("intro"))) {
                            PrefsHelper.putBoolean(WelcomeActivity.this, "showamapbanner", false);
                            for (int k=1; k<=5; k++) {
                                PrefsHelper.putString(WelcomeActivity.this, k + "_intro_url", null);
                            }
                        }
                    }

                    int voice_ad_time = object.optInt("voice_ad_time");
                    PrefsHelper.putInt(WelcomeActivity.this, "voice_ad_time", voice_ad_time);

                    // Voice ad keys are 0-based, unlike the banner keys. The first entry writes
                    // 0_voice_url, 0_voice_position and 0_voice_id, and voice_nums holds the array
                    // length.
                    JSONArray jsonVoiceAdArray = object.getJSONArray("voice_ad");
                    PrefsHelper.putInt(WelcomeActivity.this, "voice_nums", jsonVoiceAdArray.length());
                    for (int i = 0; i < jsonVoiceAdArray.length(); i++) {
                        Map<String, Object> voiceAdJson = new HashMap<>();
                        if (jsonVoiceAdArray.getJSONObject(i) != JSONObject.NULL)
                            voiceAdJson = jsonObjectToMap(jsonVoiceAdArray.getJSONObject(i));
                        PrefsHelper.putString(WelcomeActivity.this, i + "_voice_url", ((String) voiceAdJson.get("url")));
                        PrefsHelper.putString(WelcomeActivity.this, i + "_voice_position", ((String) voiceAdJson.get("position")));
                        PrefsHelper.putString(WelcomeActivity.this, i + "_voice_id", ((String) voiceAdJson.get("voice_id")));
                    }

                    if(!object.isNull("users_level_name")){
                        PrefsHelper.putString(WelcomeActivity.this, "users_level_name", object.getString("users_level_name"));
                    }
                    // Each listed feature flag is stored under its own key only when the response
                    // carries it. getInt throws on a non-numeric value, which aborts the rest of
                    // the response.
                    String[] indexs = {
                            "func_theme1",
                            "func_theme2",
                            "func_theme3",
                            "func_theme4",
                            "func_traffic_broadcast",
                            "func_speed_broadcast",
                            "func_carplay"
                    };
                    for (int i = 0; i < indexs.length; i++) {
                        String index = indexs[i];
                        if (!object.isNull(index)) {
                            PrefsHelper.putInt(WelcomeActivity.this, index, object.getInt(index));
                            System.out.println("debug_eve [data:" + object.getInt(index) + " | indexs:" + index + "]");
                        }
                    }

                    // The list is stored before UserLevelInfo is constructed, and the new helper
                    // replaces any earlier one on this activity.
                    if (!object.isNull("vip_list")) {
                        JSONArray vip_list = object.getJSONArray("vip_list");
                        PrefsHelper.putString(WelcomeActivity.this, "vip_list", vip_list.toString());
                        setVipHelper(WelcomeActivity.this, new UserLevelInfo(WelcomeActivity.this));
                    }

                    // An outdated installed version asks the user to update from the store
                    if (getCurrentVersionCode(WelcomeActivity.this) < getLatestVersionCode(WelcomeActivity.this)) {
                        // Marking the banner as loaded stops GotoMainTimerTask from moving on
                        // behind the dialog. The dialog's only button opens the store listing and
                        // calls none of the main-flow methods.
                        setBannerLoaded(WelcomeActivity.this, true);
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WelcomeActivity.this);
                        alertDialogBuilder.setTitle(getResources().getString(R.string.SYS_MSG));
                        alertDialogBuilder.setMessage(alertMsg);
                        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?id=com.zensalia.wespeed"));
                                startActivity(intent);
                            }
                        });
                        setDialog(WelcomeActivity.this, alertDialogBuilder.create());
                        getDialog(WelcomeActivity.this).show();
                    } else {
                        // A user with an active VIP level keeps mainPending true, so the splash
                        // end takes showFullAdOrMain rather than the interstitial path of
                        // showFullAd.
                        if(getVipHelper(WelcomeActivity.this)!=null && !getVipHelper(WelcomeActivity.this).isExpired()) {
                            setMainPending(WelcomeActivity.this, true);
                            setBannerLoaded(WelcomeActivity.this, true);
                            Log.e("debug_max", "welcome is_vip:"+is_vip);
                            setVipSkinSelected(WelcomeActivity.this, PrefsHelper.getBoolean(WelcomeActivity.this, "vip_skin_selected", false));
                            isVipSkinSelected(WelcomeActivity.this);
                        } else {
                            // Any other user clears mainPending, so the splash end calls
                            // showFullAd unless ads failed.
                            setMainPending(WelcomeActivity.this, false);
                        }
                    }
                } else {
                    // Assumes customerStore was already created by LatestSettingTask before the
                    // request was sent.
                    getCustomerStore(WelcomeActivity.this).logout();
                    gotoMainSafely(WelcomeActivity.this);
                }
            } catch (Exception ex) {
                Log.e("verCheck", ": " + ex.toString());
            }
        }
    };
    /**
     * Response handler for the ad-impression log request sent by showFullAd; a success body is
     * ignored and a failure only shows a toast.
     */
    public BaseJsonHttpResponseHandler<Gson> adLogCallback = new BaseJsonHttpResponseHandler<Gson>() {
        @Override
        public Gson parseResponse(String response, boolean isFailure) {
            return null;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String errorResponse, Gson parsedResponse) {
            Toast.makeText(WelcomeActivity.this, getString(R.string.error_status), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Gson response) {
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Converts a JSONArray recursively, turning nested arrays into lists and nested objects into
     * maps. Other values, including JSONObject.NULL, are kept as org.json returned them.
     */
    public static List<Object> jsonArrayToList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for(int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if(value instanceof JSONArray) {
                value = jsonArrayToList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = jsonObjectToMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * Converts a JSONObject recursively with jsonArrayToList. For example,
     * {"position":"intro","banners":[{"url":"u"}]} becomes a map whose "banners" value is a List
     * holding a Map with key "url".
     */
    public static Map<String, Object> jsonObjectToMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);

            if(value instanceof JSONArray) {
                value = jsonArrayToList((JSONArray) value);
            }
            else if(value instanceof JSONObject) {
                value = jsonObjectToMap((JSONObject) value);
            }
            map.put(key, value);
        }

        return map;
    }

    /**
     * Runs on the timer's background thread, first 10 seconds after scheduling and then every 10
     * seconds. While loadedBanner is false it cancels itself and goes to main; otherwise it keeps
     * firing until something else cancels timerGotoMain.
     */
    public class GotoMainTimerTask extends TimerTask {
        public void run() {
            if (!isBannerLoaded(WelcomeActivity.this)) {
                Log.e("adv_debugs", "loadedbanner = false , timer cancel - gotoMain");
                timerGotoMain.cancel();
               // gotoMainOnUi posts the permission request to the UI thread, so calling it from
               // this timer thread is allowed.
               gotoMainSafely(WelcomeActivity.this);
            }
        }
    }
    /**
     * Daemon timer that drives LatestSettingTask and is cancelled by that task as soon as it sends
     * the request.
     */
    public Timer timer2 = new Timer(true);

    // Waits until the service is bound and the FCM token is known, then fetches the latest settings
    public class LatestSettingTask extends TimerTask {
        @Override
        public void run() {
            Log.e("timer", " timer class task2");
            // The token is re-read on every tick, because fetchFcmToken stores it asynchronously
            // and it may appear after the first ticks.
            final String fcmToken = PrefsHelper.getString(getApplicationContext(), "fcm_token", null);
            if(remoteService!=null && fcmToken!=null) {
                // Cancelling before sending means the settings request goes out at most once per
                // schedule, even though the task fires every period.
                timer2.cancel();
                // The client is created here so that customerStore and customer are set before
                // latestSettingCallback uses them.
                customerStore = new ApiClient(new ActivityContext(WelcomeActivity.this));
                customer = customerStore.getCustomer();
                // The random number makes each request URL different. user_id and nrid carry the
                // cached customer's id and the FCM token.
                String rawUrlQuery = "https://api.service.example/index.php?c=api&av=5&a=android_latest_setting_v5&"+Math.random()
                        +"&user_id="+customer.getId()+
                        "&nrid="+fcmToken+
                        "&device="+"android";
                Log.e("verCheck", "rawUrl : "+rawUrlQuery);
                remoteService.sendConcatenatedAlt(rawUrlQuery, null, latestSettingCallback);

            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Rebuilds the splash layout and restarts its animation chain after a configuration change,
     * and shows an interstitial right away if one is loaded.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        showSplash();
        Log.e("debug_max", "onConfigurationChanged");
        if (mInterstitialAd != null) {
            mInterstitialAd.show(WelcomeActivity.this);
        }
    }

    /**
     * Starts the whole start-up sequence. The settings timers start here only if the GPS policy
     * was already accepted; otherwise they start from the policy dialog's button.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e("debug_max", "WelcomeActivity");




        // Starts as pending, so until a settings response says otherwise the splash end takes the
        // showFullAdOrMain path.
        mainPending = true;
        sendFloatingBroadcast();
        gpsPolicyAccepted = PrefsHelper.getBoolean(getApplicationContext(), "read_gpsrequirement", false);
        if(!gpsPolicyAccepted) {
            showGpsPolicyDialog();
        } else {
            showSplash();
            // GotoMainTimerTask first runs after 10000 ms and repeats every 10000 ms.
            // LatestSettingTask first runs after 100 ms and repeats every 1000 ms until the
            // service and token are ready.
            timerGotoMain.schedule(new GotoMainTimerTask(), 10000, 10000);
            timer2.schedule(new LatestSettingTask(), 100, 1000);
        }

        // A token is requested only when none is stored yet; until it arrives, LatestSettingTask
        // keeps polling without sending.
        if(PrefsHelper.getString(this.getApplicationContext(), "fcm_token", null)==null)
            fetchFcmToken();


        // These resets run after the timers are scheduled, but the earliest tick is 100 ms later,
        // so the tasks see the reset values.
        mainStarted = false;
        loadedBanner = false;

        WelcomeActivity.appContext = getApplicationContext();

        PackageManager manager = appContext.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(appContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Used only for the comparison with latestVersionCode from the settings response.
        currentVersionCode = info.versionCode;

        Intent service = new Intent(this, RemoteService.class);
        // Binding is asynchronous; remoteService is set later in onServiceConnected, which
        // LatestSettingTask waits for.
        bindService(service, remoteConnection, Context.BIND_AUTO_CREATE);

        // Initialises Mobile Ads, then loads one interstitial. Its outcome sets loadedBanner on
        // success or adsInitFailed on failure, and these decide the splash-end path.
        if(this.adsInitFailed==false) {
            try {
                Log.e("adv_debug", "init MobileAds");
                MobileAds.initialize(this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        AdRequest adRequest = new AdRequest.Builder().build();
                        InterstitialAd.load(getApplicationContext(), getString(R.string.full_ad_unit_id), adRequest, new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(InterstitialAd interstitialAd) {
                                // Once an ad is ready, GotoMainTimerTask stops moving on by
                                // itself, and the ad's dismissal leads to main instead.
                                setBannerLoaded(WelcomeActivity.this, true);

                                setInterstitialAd(WelcomeActivity.this, interstitialAd);

                                getInterstitialAd(WelcomeActivity.this).setFullScreenContentCallback(new FullScreenContentCallback() {
                                    @Override
                                    public void onAdClicked() {
                                    }

                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        setInterstitialAd(WelcomeActivity.this, null);

                                        // Closing the interstitial is the normal route from the ad
                                        // into the main flow.
                                        gotoMainSafely(WelcomeActivity.this);
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {

                                        // A failed show only drops the ad reference and does not
                                        // start the main flow.
                                        setInterstitialAd(WelcomeActivity.this, null);
                                    }

                                    @Override
                                    public void onAdImpression() {
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                    }
                                });
                            }

                            @Override
                            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                setInterstitialAd(WelcomeActivity.this, null);
                                // Marks ads as failed, so the splash end uses showFullAdOrMain
                                // instead of showFullAd.
                                setAdsInitFailed(WelcomeActivity.this, true);

                            }
                        });
                    }
                });
            }
            catch (Exception ex) {
                Log.e("adv_debug", "init fail, skip : "+ex.toString());
                // A throwing initialisation is treated like a failed load.
                this.adsInitFailed = true;
            }
        }

    }
    public static boolean isVipSkinSelected(WelcomeActivity activity) {
        return activity.vipSkinSelected;
    }
    public static boolean setVipSkinSelected(WelcomeActivity activity, boolean selected) {
        activity.vipSkinSelected = selected;
        return activity.vipSkinSelected;
    }

    /**
     * Asks for fine and coarse location through PermissionX and always continues to gotoMainNow
     * when the request finishes, whether or not the permissions were granted.
     */
    public final void requestLocationPermission() {
        // A one-element array so the anonymous callback can count its calls; the first
        // forward-to-settings shows the settings dialog, and a second call goes to main with a
        // toast.
        final int[] showsetting = {0};
        PermissionX.init(this)
                .permissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .onExplainRequestReason(new ExplainReasonCallbackWithBeforeParam() {
                    @Override
                    public void onExplainReason(@NonNull ExplainScope scope, @NonNull List<String> deniedList, boolean beforeRequest) {
                        scope.showRequestReasonDialog(deniedList, "請允許存取位置權限", "我已明白");
                    }
                })
                .onForwardToSettings(new ForwardToSettingsCallback() {
                    @Override
                    public void onForwardToSettings(@NonNull ForwardScope deniedScope, @NonNull List<String> deniedList) {
                        if (showsetting[0] == 1) {
                            gotoMainNowStatic(WelcomeActivity.this);
                            ToastHelper.show(getApplicationContext(), "你己拒絕了位置存取權限");
                        } else {
                            deniedScope.showForwardToSettingsDialog(deniedList, "你需要更允許存取位置權限以使用WESPEED的服務。", "我已明白");
                            showsetting[0]++;
                        }
                    }
                })
                .request(new RequestCallback() {
                    @Override
                    public void onResult(boolean allGranted, @NonNull List<String> grantedList, @NonNull List<String> deniedList) {
                        if (allGranted) {
                            Log.e("permissionX", "All request completed");
                        } else {
                            Log.e("permissionX", "You deny permissions below : " + deniedList);
                        }
                        // Runs for both outcomes, so a denial does not block the user from
                        // continuing.
                        gotoMainNowStatic(WelcomeActivity.this);

                    }
                });
    }

    /**
     * Same flow as requestLocationPermission but also asks for background location, which
     * gotoMainOnUi uses on API level 29 and above.
     */
    public final void requestBackgroundLocationPermission() {
        final int[] showsetting = {0};
        PermissionX.init(this)
                .permissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                .onExplainRequestReason(new ExplainReasonCallbackWithBeforeParam() {
                    @Override
                    public void onExplainReason(@NonNull ExplainScope scope, @NonNull List<String> deniedList, boolean beforeRequest) {
                        scope.showRequestReasonDialog(deniedList, "請點擊\"在設定中允許存取。\"\n進入設定頁面後\n更改權限為「一律允許」", "我已明白");
                    }
                })
                .onForwardToSettings(new ForwardToSettingsCallback() {
                    @Override
                    public void onForwardToSettings(@NonNull ForwardScope deniedScope, @NonNull List<String> deniedList) {
                        // The first refusal shows the dialog pointing to system settings; a second
                        // refusal goes to main with a toast instead of asking again.
                        if (showsetting[0] == 1) {
                            gotoMainNowStatic(WelcomeActivity.this);
                            ToastHelper.show(getApplicationContext(), "你己拒絕了位置存取權限");
                        } else {
                            deniedScope.showForwardToSettingsDialog(deniedList, "你需要更改權限為「一律允許」以使用WESPEED的服務。請點擊「權限」—＞「位置」後更改權限為「一律允許」。", "我已明白");
                            showsetting[0]++;
                        }
                    }
                })
                .request(new RequestCallback() {
                    @Override
                    public void onResult(boolean allGranted, @NonNull List<String> grantedList, @NonNull List<String> deniedList) {
                        if (allGranted) {
                            Log.e("permissionX", "All request completed");
                        } else {
                            Log.e("permissionX", "You deny permissions below : " + deniedList);
                        }
                        gotoMainNowStatic(WelcomeActivity.this);

                    }
                });
    }


    /**
     * Entry point to the main flow for every path. The mainStarted check makes any later call
     * return at once, and the request runs on the UI thread because callers include timer and
     * network threads.
     */
    public final void gotoMainOnUi() {
        Log.e("debug_max", "gotoMain1");

        if (mainStarted) return;
        mainStarted = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Background location is requested only on API level 29 (Q) and later.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) requestBackgroundLocationStatic(WelcomeActivity.this);
                else requestLocationStatic(WelcomeActivity.this);
            }
        });
    }

    /**
     * Runs after the permission request. It may show the download banner first; otherwise it
     * either auto-logs in through vipHelper or opens the login screen and finishes this activity.
     */
    public final void gotoMainNow() {
        Log.e("debug_max", "gotoMain2");
        customerStore = new ApiClient(new ActivityContext(WelcomeActivity.this));
        customer = customerStore.getCustomer();
        // On the first call with the flag set, the banner is shown and this method returns. The
        // banner's dismiss listener calls back here with fullBannerShowing already true, so the
        // second call goes on to login.
        if(PrefsHelper.getBoolean(WelcomeActivity.this, "showamapbanner", false)) {
            if (!fullBannerShowing) {
                showDownloadBanner();
                return;
            }
        }

        timerGotoMain.cancel();


        // Auto-login needs the stored auto_login flag, a saved customer name and a vipHelper
        // created from the settings response. Without a vipHelper it falls through to the login
        // screen.
        if (PrefsHelper.getBoolean(WelcomeActivity.this, "auto_login") && customer.getName() != null && !customer.getName().isEmpty()) {
            if (vipHelper != null) {
                vipHelper.autoLogin(WelcomeActivity.this);
                return;
            }
        }
        Intent intent = new Intent(WelcomeActivity.this, _LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Shown when the GPS policy has not been accepted yet. Its single button stores acceptance and
     * only then starts the splash and the settings timers, so nothing proceeds until the user
     * agrees.
     */
    public final void showGpsPolicyDialog() {




        AlertDialog.Builder db = new AlertDialog.Builder(WelcomeActivity.this);
        db.setTitle(getResources().getString(R.string.SYS_MSG));
        db.setMessage(R.string.gps_policy);
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setGpsPolicyAccepted(WelcomeActivity.this, true);
					PrefsHelper.putBoolean(getApplicationContext(), "read_gpsrequirement", true);
                showSplash();
                timerGotoMain.schedule(new GotoMainTimerTask(), 10000, 10000);
                // After acceptance, the settings task polls every 100 ms instead of the 1000 ms
                // used in onCreate.
                timer2.schedule(new LatestSettingTask(), 100, 100);
            }
        };
        db.setPositiveButton(getResources().getString(R.string.aggree), dialogListener);
        dialog = db.create();
        dialog.show();
    }

    /**
     * Sets the splash layout and chains three animations: the logo fades in over 2 s, the flash
     * background pulses up and back, and then the circle scales up after a 2 s offset. The path to
     * main or an ad is chosen only when the last animation ends, about five seconds in.
     */
    public final void showSplash() {

        setContentView(R.layout.activity_welcome);


        final ImageView IV1 = (ImageView) findViewById(R.id.activity_welcome_logo_iv);
        final ImageView IV2 = (ImageView) findViewById(R.id.activity_welcome_logo_txt);
        final ImageView IV3 = (ImageView) findViewById(R.id.actvitiy_welcome_logo_flashbg);
        final ImageView IV4 = (ImageView) findViewById(R.id.activity_welcome_bg_flashciricle);

        Animation animation = new AlphaAnimation(0, 1);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(2000);

        // Scales from 0 to 3 times the view's size around its centre over 500 ms, after a 2000 ms
        // start offset.
        ScaleAnimation scaleAnimation = new ScaleAnimation(0, 3, 0, 3, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(500);
        scaleAnimation.setStartOffset(2000);

        Animation light2 = new AlphaAnimation(0, 0.25F);

        light2.setDuration(300);
        light2.setStartOffset(50);
        // REVERSE with one repeat plays the fade up to 0.8 and then back down, so the flash ends
        // invisible.
        light2.setRepeatMode(Animation.REVERSE);
        light2.setRepeatCount(1);

        Animation light = new AlphaAnimation(0, 0.8F);
        light.setDuration(300);
        light.setStartOffset(50);
        light.setRepeatMode(Animation.REVERSE);
        light.setRepeatCount(1);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

                Log.e("animaflow", "logostart");
                IV1.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                Log.e("animaflow", "logoend");
                IV1.setVisibility(View.INVISIBLE);
                IV3.setVisibility(View.VISIBLE);
                // Each animation's end starts the next, so the order is fixed: logo, then flash,
                // then circle.
                IV3.startAnimation(light);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        light.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Log.e("animaflow", "logotxtstart");
                IV2.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                Log.e("animaflow", "logotxtend");
                IV3.setVisibility(View.INVISIBLE);
                IV4.startAnimation(scaleAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                IV4.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                IV4.setBackgroundColor(Color.WHITE);
                // The version check is repeated here because the settings response may arrive
                // before the splash ends, and this check then shows the same update prompt with
                // the stored message.
                if (getCurrentVersionCode(WelcomeActivity.this) < getLatestVersionCode(WelcomeActivity.this)) {
                    setBannerLoaded(WelcomeActivity.this, true);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WelcomeActivity.this);
                    alertDialogBuilder.setTitle(getResources().getString(R.string.SYS_MSG));
                    alertDialogBuilder.setMessage(getAlertMessage(WelcomeActivity.this));
                    alertDialogBuilder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=com.zensalia.wespeed"));
                            startActivity(intent);
                        }
                    });
                    setDialog(WelcomeActivity.this, alertDialogBuilder.create());
                    getDialog(WelcomeActivity.this).show();
                } else {

                    // The interstitial path needs a settings response that cleared mainPending and
                    // a working ad setup. For example, no response yet leaves mainPending true and
                    // goes to showFullAdOrMain.
                    if (!isMainPending(WelcomeActivity.this) && !isAdsInitFailed(WelcomeActivity.this)) showFullAdStatic(WelcomeActivity.this);
                    else {
                        setBannerLoaded(WelcomeActivity.this, true);
                        showFullAdOrMainStatic(WelcomeActivity.this);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        IV1.startAnimation(animation);
    }

    /**
     * Rotates through the stored house banners. For example, with welcome_full_nums = 3 and a
     * stored index of 3, the index becomes 4, which exceeds 3 and wraps to 1, so
     * 1_welcome_full_url is shown. An empty URL or a count of 0 goes straight to main.
     */
    public final void showFullAdOrMain() {
        final int nums = PrefsHelper.getInt(WelcomeActivity.this, "welcome_full_nums", 0);
        if (nums > 0) {
            int index = PrefsHelper.getInt(WelcomeActivity.this, "index_welcome_full", 0);
            index++;
            index = (index <= PrefsHelper.getInt(WelcomeActivity.this, "welcome_full_nums", 0)) ? index : 1;
            String imgUrl = PrefsHelper.getString(WelcomeActivity.this, index + "_welcome_full_url", "");
            if (!imgUrl.equals("")) {
                showRemoteBanner(index);
            } else gotoMainOnUi();
            // The index is saved after use, so the next launch shows the following banner.
            PrefsHelper.putInt(WelcomeActivity.this, "index_welcome_full", index);
        } else gotoMainOnUi();
    }

    /**
     * Shows a house banner, an interstitial or nothing, depending on the stored banner count and
     * the network state. Any exception falls back to gotoMainOnUi.
     */
    public final void showFullAd() {
	    try {
		    final int nums = PrefsHelper.getInt(WelcomeActivity.this, "welcome_full_nums", 0);
		    if (nums != 0) {
			    String link_url = PrefsHelper.getString(WelcomeActivity.this, "1_welcome_full_link", "");
			    // A first banner whose link is this marker ends the method with no navigation;
			    // moving on is left to the other callbacks, such as GotoMainTimerTask.
			    if (link_url.equalsIgnoreCase("yahoo_banner")) {
				    return;
			    }
			    int index = PrefsHelper.getInt(WelcomeActivity.this, "index_welcome_full", 0);
			    index++;
			    index = (index <= PrefsHelper.getInt(WelcomeActivity.this, "welcome_full_nums", 0)) ? index : 1;
			    String imgUrl = PrefsHelper.getString(WelcomeActivity.this, index + "_welcome_full_url", "");
			    // A banner slot with no image URL shows the interstitial instead and logs that
			    // slot's banner_id through the ad-log request.
			    if (imgUrl.equals("")) {
				    try {
					    // A missing or unshowable ad is swallowed here so that the ad-log request
					    // still goes out.
					    mInterstitialAd.show(WelcomeActivity.this);
				    } catch (Exception e) {
				    }
				    String banner_id = PrefsHelper.getString(WelcomeActivity.this, index + "_welcome_full_banner_id", "");
				    this.remoteService.sendConcatenatedAlt("https://api.service.example/index.php?c=api&av=5&a=adlog&" + Math.random()+"&banner_id="+banner_id, null, adLogCallback);
			    } else {
				    showRemoteBanner(index);
			    }
			    PrefsHelper.putInt(WelcomeActivity.this, "index_welcome_full", index);

		    } else {
			    ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			    // The deprecated NetworkInfo states are checked for both mobile and Wi-Fi. This
			    // branch runs only when neither network is connected or connecting.
			    if (connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() != NetworkInfo.State.CONNECTED &&
					    connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() != NetworkInfo.State.CONNECTED &&
					    connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() != NetworkInfo.State.CONNECTING &&
					    connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() != NetworkInfo.State.CONNECTING) {
				    // When neither network reports DISCONNECTED, for example when they are
				    // suspended or unknown, the method returns without the no-network dialog.
				    if (connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() != NetworkInfo.State.DISCONNECTED
						    && connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() != NetworkInfo.State.DISCONNECTED) {
					    return;
				    }

				    // Without a network, wait for connectivity before showing the interstitial
				    this.networkReceiver = new BroadcastReceiver() {
					    @Override
					    public void onReceive(Context context, Intent intent) {
						    ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
						    NetworkInfo wifiNetworkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
						    NetworkInfo mobNetworkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
						    if (wifiNetworkInfo.isAvailable() || mobNetworkInfo.isAvailable()) {
							    // The receiver unregisters itself on the first broadcast that
							    // finds a network available, so the ad is attempted at most once
							    // from here.
							    unregisterReceiver(WelcomeActivity.this.networkReceiver);
							    try {
								    getInterstitialAd(WelcomeActivity.this).show(WelcomeActivity.this);
							    } catch (Exception ex) {
							    }
						    }
					    }
				    };

				    IntentFilter intentFilter = new IntentFilter();
				    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				    registerReceiver(this.networkReceiver, intentFilter);

				    showNoNetworkDialog(getResources().getString(R.string.no_network));
				    return;
			    }

			    // With no loaded interstitial, nothing is shown here.
			    if(getInterstitialAd(WelcomeActivity.this) == null) return;
			    try {
				    getInterstitialAd(WelcomeActivity.this).show(WelcomeActivity.this);
			    } catch (Exception ex) {
			    }

		    }
	    } catch(Exception ex) {
		    Log.e("adv_debugs", "advs crash, skip advs : "+ ex.toString());
		    gotoMainOnUi();
	    }
    }


    /**
     * The confirm button has no listener, so it only closes the dialog.
     */
    public final void showNoNetworkDialog(String msg) {
        AlertDialog.Builder db = new AlertDialog.Builder(WelcomeActivity.this);
        db.setTitle(getResources().getString(R.string.SYS_MSG));
        db.setMessage(msg);

        db.setPositiveButton(getResources().getString(R.string.confirm), null);
        dialog = db.create();
        dialog.show();
    }


    /**
     * Full-screen popup that advertises the download page. It closes after close_fullbanner_second
     * seconds, on the close button, or through the focusable popup's own dismissal, and every
     * close reaches gotoMainNow through the dismiss listener.
     */
    public final void showDownloadBanner() {
        // Set before anything else, so the gotoMainNow call made on dismissal goes past the banner
        // check.
        fullBannerShowing = true;
        // The popup takes over timing, so the 10-second fallback must not fire behind it.
        timerGotoMain.cancel();

        final int closeTime = PrefsHelper.getInt(WelcomeActivity.this, "close_fullbanner_second", 5);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(WelcomeActivity.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout._activity_custombanner, null);
        final ImageView img1 = (ImageView) popupView.findViewById(R.id.custom_banner);
        ImageView img2 = (ImageView) popupView.findViewById(R.id.custombanner_close);
        final PopupWindow popup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        final Runnable autoDismiss = new Runnable() {
            @Override
            public void run() {
                // The dismiss listener goes on to gotoMainNow.
                if (popup != null) popup.dismiss();
            }
        };
        final Handler handler = new Handler();
        // The delay is in milliseconds; the default of 5 seconds gives 5000 ms, and a stored 0
        // closes the popup at once.
        handler.postDelayed(autoDismiss, closeTime * 1000);

        img1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(("https://download.example/apk/")));
                startActivity(intent);
            }
        });

        img2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popup != null) popup.dismiss();
            }
        });

        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Removing the pending close stops a second dismiss after the user has already
                // closed the popup.
                handler.removeCallbacks(autoDismiss);
                gotoMainNow();
            }
        });



        Drawable d = getResources().getDrawable(R.drawable.downloadamapbanner);
        img1.setImageDrawable(d);
        popup.showAtLocation(findViewById(android.R.id.content).getRootView(), Gravity.CENTER, 0, 0);
    }

    /**
     * Shows the house banner stored at the given 1-based index, with the image fetched on a worker
     * thread. It closes after close_fullbanner_second seconds or on the close button, and a tap
     * opens the stored link.
     */
    public final void showRemoteBanner(int index) {
        timerGotoMain.cancel();

        final String url = PrefsHelper.getString(WelcomeActivity.this, index + "_welcome_full_url", "");
        final String link = PrefsHelper.getString(WelcomeActivity.this, index + "_welcome_full_link", "");
        final int closeTime = PrefsHelper.getInt(WelcomeActivity.this, "close_fullbanner_second", 5);
        LayoutInflater layoutInflater = (LayoutInflater) WelcomeActivity.this.getSystemService(WelcomeActivity.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout._activity_custombanner, null);
        final ImageView img1 = (ImageView) popupView.findViewById(R.id.custom_banner);
        ImageView img2 = (ImageView) popupView.findViewById(R.id.custombanner_close);
        final PopupWindow popup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        final Runnable autoDismiss = new Runnable() {
            @Override
            public void run() {
                if (popup != null) popup.dismiss();
                // Together with the dismiss listener this can call gotoMainSafely twice; the
                // mainStarted guard in gotoMainOnUi makes the second call return at once.
                gotoMainSafely(WelcomeActivity.this);
            }
        };
        final Handler handler = new Handler();
        handler.postDelayed(autoDismiss, closeTime * 1000);

        img1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty link makes the banner image inert.
                if (!link.equals("") && link != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse((link)));
                    startActivity(intent);
                }
            }
        });

        img2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popup != null) popup.dismiss();
            }
        });

        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                handler.removeCallbacks(autoDismiss);
                gotoMainSafely(WelcomeActivity.this);
            }
        });



        // The network fetch runs off the UI thread, and only the finished bitmap is posted back.
        // On a bad URL or a read failure the popup stays without an image until it closes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                URL myFileUrl = null;
                try {
                    myFileUrl = new URL(url);
                    bitmap = BitmapFactory.decodeStream(myFileUrl.openConnection().getInputStream());
                    final Bitmap finalBitmap = bitmap;

                    WelcomeActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            img1.setImageBitmap(finalBitmap);
                        }
                    });
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }).start();

        popup.showAtLocation(findViewById(android.R.id.content).getRootView(), Gravity.CENTER, 0, 0);
    }


    /**
     * Requests the FCM token asynchronously and stores it under fcm_token, the key
     * LatestSettingTask waits for. A failed task stores nothing, so that task keeps polling.
     */
    public final void fetchFcmToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }

                        String token = task.getResult();

                        PrefsHelper.putString(getApplicationContext(), "fcm_token", token);

                    }
                });
    }

    /**
     * Static accessors for this activity's fields; each setter stores the value and returns what
     * was stored.
     */
    public static ApiClient getCustomerStore(WelcomeActivity activity) {
        return activity.customerStore;
    }

    public static boolean setBannerLoaded(WelcomeActivity activity, boolean loadedBanner) {
        activity.loadedBanner = loadedBanner;
        return activity.loadedBanner;
    }

    public static ApiClient setCustomerStore(WelcomeActivity activity, ApiClient customerStore) {
        activity.customerStore = customerStore;
        return activity.customerStore;
    }

    public static Customer getCustomer(WelcomeActivity activity) {
        return activity.customer;
    }

    public static Customer setCustomer(WelcomeActivity activity, Customer customer) {
        activity.customer = customer;
        return activity.customer;
    }

    public static BaseJsonHttpResponseHandler getLatestSettingCallback(WelcomeActivity activity) {
        return activity.latestSettingCallback;
    }

    /**
     * Delegates to gotoMainOnUi, so it shares that method's once-only guard.
     */
    public static void gotoMainSafely(WelcomeActivity activity) {
        activity.gotoMainOnUi();
    }

    public static void requestBackgroundLocationStatic(WelcomeActivity activity) {
        activity.requestBackgroundLocationPermission();
    }

    public static InterstitialAd getInterstitialAd(WelcomeActivity activity) {
        return activity.mInterstitialAd;
    }

    public static InterstitialAd setInterstitialAd(WelcomeActivity activity, InterstitialAd mInterstitialAd) {
        activity.mInterstitialAd = mInterstitialAd;
        return mInterstitialAd;
    }

    public static boolean isAdsInitFailed(WelcomeActivity activity) {
        return activity.adsInitFailed;
    }

    public static void requestLocationStatic(WelcomeActivity activity) {
        activity.requestLocationPermission();
    }

    public static boolean setAdsInitFailed(WelcomeActivity activity, boolean adsInitFailed) {
        activity.adsInitFailed = adsInitFailed;
        return activity.adsInitFailed;
    }

    public static boolean setGpsPolicyAccepted(WelcomeActivity activity, boolean gpsPolicyAccepted) {
        activity.gpsPolicyAccepted = gpsPolicyAccepted;
        return activity.gpsPolicyAccepted;
    }

    public static void showSplashStatic(WelcomeActivity activity) {
        activity.showSplash();
    }

    public static int getCurrentVersionCode(WelcomeActivity activity) {
        return activity.currentVersionCode;
    }

    public static int getLatestVersionCode(WelcomeActivity activity) {
        return activity.latestVersionCode;
    }

    public static int setLatestVersionCode(WelcomeActivity activity, int latestVersionCode) {
        activity.latestVersionCode = latestVersionCode;
        return activity.latestVersionCode;
    }

    public static String getAlertMessage(WelcomeActivity activity) {
        return activity.alertMessage;
    }

    public static String setAlertMessage(WelcomeActivity activity, String alertMessage) {
        activity.alertMessage = alertMessage;
        return activity.alertMessage;
    }

    public static AlertDialog getDialog(WelcomeActivity activity) {
        return activity.dialog;
    }

    public static AlertDialog setDialog(WelcomeActivity activity, AlertDialog dialog) {
        activity.dialog = dialog;
        return activity.dialog;
    }

    public static boolean isMainPending(WelcomeActivity activity) {
        return activity.mainPending;
    }

    public static boolean setMainPending(WelcomeActivity activity, boolean mainPending) {
        activity.mainPending = mainPending;
        return activity.mainPending;
    }

    public static void showFullAdOrMainStatic(WelcomeActivity activity) {
        activity.showFullAdOrMain();
    }

    public static void showFullAdStatic(WelcomeActivity activity) {
        activity.showFullAd();
    }

    public static void gotoMainNowStatic(WelcomeActivity activity) {
        activity.gotoMainNow();
    }

    public static boolean isBannerLoaded(WelcomeActivity welcomeActivity) {
        return welcomeActivity.loadedBanner;
    }

    public static UserLevelInfo getVipHelper(WelcomeActivity welcomeActivity) {
        return welcomeActivity.vipHelper;
    }

    public static UserLevelInfo setVipHelper(WelcomeActivity welcomeActivity, UserLevelInfo vipHelper) {
        welcomeActivity.vipHelper = vipHelper;
        return welcomeActivity.vipHelper;
    }

    public static BroadcastReceiver getNetworkReceiver(WelcomeActivity activity) {
        return activity.networkReceiver;
    }

    /**
     * Sends the Float_login broadcast once when inited_floating is 1, resetting the flag to 0
     * first so later launches skip the broadcast until it is set again.
     */
    public final void sendFloatingBroadcast(){
        int statue = PrefsHelper.getInt(WelcomeActivity.this, "inited_floating");
        if (statue == 1){
            Log.i("Sam_floating", "FloatingBtn is ON");
            PrefsHelper.putInt(WelcomeActivity.this, "inited_floating", 0);
            Log.i("RemoveFloatbtn", " WelcomeActivity - Floating : " + statue + " && sending Broadcast");
            final Intent intent = new Intent();
            intent.setAction("Float_login");
            intent.putExtra("statue", statue);
            sendBroadcast(intent);
        }
        else {
            Log.i("Sam_floating", "FloatingBtn is OFF");
        }
    }

}
