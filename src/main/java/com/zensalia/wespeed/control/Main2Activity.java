/*
 * Runs the main speedometer screen: GPS fixes come into a LocationListener, are turned into km/h
 * by updateSpeed, and, on the VIP meter layout, a 10 ms Timer eases the needle toward that speed
 * through a main-thread Handler. Broadcasts (road reports, speed-camera pops, hash checks,
 * overseas notice, login and hash updates) change the road banner, the unread markers and the
 * login views. The transfer and photo buttons request a text list from the server, and
 * speechCallback joins it and passes it to the floating service's text-to-speech. Banner images
 * rotate round-robin through indexes kept in preferences, and a VIP expiry date drives one-off
 * reminder dialogs. onCreate must bind views and load the customer before the popups are built,
 * and onDestroy stops the GPS listener, the runnable and both timers.
 */
package com.zensalia.wespeed.control;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.zensalia.wespeed.R;
import com.zensalia.wespeed.model.Customer;
import com.zensalia.wespeed.model.FloatingButtonService;
import com.zensalia.wespeed.model.UpdateMediaService;
import com.zensalia.wespeed.model.textData;
import com.cyteLin.notify.ActivityContext;
import com.cyteLin.notify.ApiClient;
import com.shared.notify.DisplayUtil;
import com.appcore.notify.DotAnimator;
import com.cyteLin.notify.JsonDecoder;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import androidx.core.content.ContextCompat;
import com.cyteLin.notify.PrefsHelper;
import com.cyteLin.notify.ToastHelper;
import com.cyteLin.notify.UserLevelInfo;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every clickable view in both layouts, both popups and the two banners routes to the single
 * onClick below, which dispatches on the view id.
 */
public class Main2Activity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = Main2Activity.class.getName();
    public FirebaseAnalytics mFirebaseAnalytics;


    /**
     * Set only when onCreate starts the services itself; onPause starts it again while
     * isSetServiceRun is true.
     */
    public Intent serviceIntent;

    public TextView realSpeedTv;
    public TextView distanceTv;
    public TextView addressTv;

    public ImageView settingIv;
    public ImageView discountIv;
    public ImageView speedImg;
    public ImageView dotImg;  //dot img(flow animation)

    public PopupWindow settingPw;

    /**
     * Read from customerStore in onCreate and re-read on login_success; its name decides which
     * popup entries are visible.
     */
    public Customer customer;
    public ApiClient customerStore;

    public PopupWindow locationModifyPw;

    public TextView loginTv;
    public TextView logOutTv;
    public TextView nameTv;
    public TextView aboutTv;
    public TextView speechSettingTv;
    public TextView settingTv;
    public TextView payTv;
    public TextView contactTv;

    public FrameLayout speedFl;

    /**
     * Gives the free-user and feature checks used for ads, the VIP page and the transfer and photo
     * buttons.
     */
    public UserLevelInfo upgrade;
    public SharedPreferences mPrefs;
    public SharedPreferences.Editor mPrefsEditor;
    public AdView mAdView;
    public AdView mAdDownView;
    public ImageView imgTransfer;
    public ImageView imgPhoto;

    /**
     * Holds the id of the button whose request is in flight, so speechCallback picks how to parse
     * and where to save the hash.
     */
    public int i_clickbtn_id;
    /**
     * Ids of texts already read aloud by this activity instance; the transfer_iv path skips any id
     * found here.
     */
    public ArrayList<Integer> arr_id;
    /**
     * Keeps the last expiry reminder so onDestroy can dismiss it if it is still on screen.
     */
    public AlertDialog ad3;

    public Typeface typeFace;
    public Typeface maxSpeedFont;
    /**
     * Both timers are daemon timers, so they never keep the process alive; once cancelled in
     * onDestroy they cannot be scheduled again.
     */
    public Timer scrollTimer = new Timer(true);
    public Timer highSpeedTimer = new Timer(true);

    /**
     * Track whether the photo and transfer tip markers count as read; each true value goes with
     * the matching marker being hidden.
     */
    public boolean isNonVipHasPhotoRead = false;
    public boolean isNonVipHasTransferRead = false;

    public boolean isUpgradeSkin = false;
    /**
     * onPause restarts the media service only while this is true.
     */
    public boolean isSetServiceRun = false;

    public Handler handler = new Handler();
    /**
     * Becomes true on the first run of searchable1 and stays true.
     */
    public boolean isSpeedRunnerRun = false;

    /**
     * A new activity instance starts with this true, so each onCreate for a free user opens the
     * VIP page once.
     */
    public boolean isfirst = true;

    /**
     * The once-a-second speed reset loop built in onCreate and removed in onDestroy.
     */
    public Runnable searchable1;

    public ImageView img_circle_blue;
    public ImageView img_circle_red;
    public ImageView img_needle;

    public TextView tv_maxspeed_value;
    public FrameLayout ll_maxspeed;

    public int rotateint_value = 0;

    /**
     * The listener keeps the latest fix and the one before it; equal coordinates mean no movement,
     * and the speed shown becomes 0.
     */
    public Location mLocation_current = null;
    public Location mLocation_olds = null;

    public AlertDialog mAlertDialog_service;
    public LocationManager locationManager;
    public LocationListener locationListener;

    //離職時關閉GPS資源
    //-------------------------------------------------------------------------
    @Override
    public void onDestroy()
    {
        // Each step releases something onCreate or the user started: GPS updates, the repeating
        // runnable, the two timers and any open dialogs.
        super.onDestroy();
        Log.i("Dev_Main2","OnDestroy");


        // Stops GPS callbacks to this instance; setting the field to null keeps a second onDestroy
        // from removing the listener again.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            locationManager = null;
        }

        // Removes the pending searchable1 post, which would otherwise re-post itself every second
        // forever.
        if(searchable1 != null ||isSpeedRunnerRun == true) {
            handler.removeCallbacks(searchable1);
        }
        // The banner and needle timers would otherwise go on after the screen is gone.
        scrollTimer.cancel();
        // Stops the needle smoothing task, which would otherwise keep sending messages that rotate
        // a view no longer shown.
        highSpeedTimer.cancel();

        // Open dialogs are dismissed so no dialog window stays attached to the destroyed activity.
        if (ad3 != null && ad3.isShowing()) {
            ad3.dismiss();
        }

        if (logoutDialog != null && logoutDialog.isShowing()) {
            logoutDialog.dismiss();
        }

    }




    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Orientation is locked to portrait in onCreate, so this runs for other configuration
        // changes handled by the activity itself.
        super.onConfigurationChanged(newConfig);

        // This inflates the layout onCreate chose (the VIP one for the VIP meter), then initViews
        // rebinds the fields to the new views.
        setContentView(isUpgradeSkin ? R.layout.activity_main2_vip : R.layout.activity_main2);
        // initViews also loads banners again for free users while ads are enabled; the popups and
        // their listeners are not rebuilt here.
        initViews();

    }

    /**
     * Created during field setup on the main thread, so handleMessage runs there; SpeedSmoothTask
     * sends to it from the Timer thread because views may only be touched on the main thread.
     */
    @SuppressLint("HandlerLeak")
    public Handler needle_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 1.125 degrees per km/h: a displayed 80 km/h turns the needle 90 degrees, and 160
            // km/h turns it 180 degrees.
            float r = (displayedSpeed * 1.125f);
            img_needle.setRotation(r);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Private preferences file; mPrefsEditor is kept open so each GPS fix can write the last
        // position with apply.
        mPrefs = getSharedPreferences("wespeed_preferences", Activity.MODE_PRIVATE);

        mPrefsEditor = mPrefs.edit();
        // A JSONException from UserLevelInfo is rethrown unchecked, so onCreate stops at this
        // point.
        try {
            // A malformed stored VIP list reads as no VIP period.
            upgrade = new UserLevelInfo(this);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        arr_id = new ArrayList<>();

        // Portrait is requested before and after the layout choice; both layout branches ask for
        // the same orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // 防止螢幕待機設定
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The VIP meter is shown for the "oldvip" theme or the VIP skin alone.
        isUpgradeSkin = PrefsHelper.getBoolean(this,"vip_skin",false) || PrefsHelper.getString(this, "theme", "old").equals("oldvip");

        // isUpgradeSkin already includes the "oldvip" theme, so this condition holds exactly when
        // the VIP meter is used; the smoother then starts after 1 s and ticks every 10 ms, about
        // 100 times a second.
        if ((upgrade.isFreeUser() && PrefsHelper.getString(this, "theme", "old").equals("oldvip"))
                || isUpgradeSkin)
        {
            highSpeedTimer.schedule(new SpeedSmoothTask(), 1000, 10);

        }


        // The plain layout lacks the needle, circles and max-speed views, so the VIP-only fields
        // stay null unless this chooses the VIP layout.
        if (!PrefsHelper.getString(this, "theme", "old").equals("oldvip") && !isUpgradeSkin) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.activity_main2);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.activity_main2_vip);
        }


        // Re-posts itself every 1000 ms; while FloatingButtonService.isPlayAllowed is false, each
        // run resets the display to 0 km/h until the next GPS fix.
        searchable1 = new Runnable() {
            @Override
            public void run() {
                isSpeedRunnerRun = true;
                if (!FloatingButtonService.isPlayAllowed)
                    updateSpeed(0);

                handler.postDelayed(this, 1000);
            }
        };

        // The first run is queued 10 ms out on the main looper, so it happens only after onCreate
        // has bound the views.
        handler.postDelayed(searchable1, 10);

        // The period comes from banner_rotate_second, default 60; a stored 0 or negative value
        // becomes 1, giving one rotation per second.
        scrollTimer.schedule(new BannerRotateTask(), 1000, 1000L * Math.max(1, PrefsHelper.getInt(this, "banner_rotate_second", 60)));

        // If Mobile Ads initialisation throws, ads are switched off for this instance, so
        // initViews never calls loadBanner.
        if (!isAddsDisabled) {
            try {
                Log.e("adv_debug", "init MobileAds");

                MobileAds.initialize(this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {

                    }
                });

            } catch (Exception e) {
                Log.e("adv_debug", "init MobileAds failed : " + e.toString());
                isAddsDisabled = true;
            }
        }

        // Must run before updateSpeed or any broadcast handler, since those use the TextViews and
        // ImageViews bound here.
        initViews();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Null for a signed-out user, so the "main" event is logged without user parameters.
        Bundle params = buildAnalyticsParams();
        mFirebaseAnalytics.logEvent("main", params);

        // Both actions are delivered to onBroadcast below, which updates the login views and the
        // unread markers.
        registerBroadcastWithFilter(new IntentFilter("login_success"));

        registerBroadcastWithFilter(new IntentFilter("hash_update"));

        // The customer must be loaded before initPopupWindows, which reads its name to choose the
        // login or logout entries.
        customerStore = new ApiClient(new ActivityContext(this));
        customer = customerStore.getCustomer();

        //設定頁面
        initPopupWindows();

        // This local LocationManager shadows the field and only checks whether the GPS provider is
        // on; startLocationUpdates sets the field later.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean isOpen = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!isOpen) {
            showGpsDisabledDialog(this);
        }

        // An empty string means no VIP expiry is stored, and checkVipDate then only clears the
        // reminder flags.
        String expItemsList = PrefsHelper.getString(this, "vip_expire_date", "");
        checkVipDate(expItemsList, this);

        // isfirst is per instance, so a free user sees the VIP page on every fresh start of this
        // activity.
        if (isfirst && upgrade.isFreeUser()) {
            isfirst = false;
            Intent intent = new Intent(Main2Activity.this, VipMessageActivity.class);
            startActivity(intent);
        }
        // The static running flag keeps a second copy of the services from starting when this
        // activity is created again; startup failures are only logged.
        if (!FloatingButtonService.isServiceRunning) {

            try {

                Log.i("Dev_main", "StartService");
                Intent srv = new Intent(this, FloatingButtonService.class);
                startService(srv);

                serviceIntent = new Intent(this, UpdateMediaService.class);
                startService(serviceIntent);

            } catch (Exception e) {
                Log.e("error_ServiceMedia", "startService failed " + e.toString());
            }

        }

           // The listener is registered first, then the display starts at 0 until a fix arrives.
           try {
            startLocationUpdates();
            updateSpeed(0);

        } catch (Exception e) {
            Log.i("GetSpeed", e.toString());
        }



    }

    /**
     * Binds all views for whichever layout is current; it runs from onCreate and again after every
     * configuration change.
     */
    public final void initViews () {

        Log.e("debug_app", "initView:"  );

        // The digital fonts are loaded from assets on every call, including after configuration
        // changes.
        typeFace = Typeface.createFromAsset(getAssets(), "fonts/digital-7.ttf");
        maxSpeedFont = Typeface.createFromAsset(getAssets(), "fonts/dash_digital-7.ttf");

        realSpeedTv = (TextView) findViewById(R.id.activity_main_real_speed_tv);
        realSpeedTv.setTypeface(typeFace);
        distanceTv = (TextView) findViewById(R.id.activity_main_distance_tv);
        addressTv = (TextView) findViewById(R.id.activity_main_address_tv);
        settingIv = (ImageView) findViewById(R.id.activity_main_setting_iv);
        discountIv = (ImageView) findViewById(R.id.activity_main_discount_iv);
        speedImg = (ImageView) findViewById(R.id.activity_speed_iv);
        dotImg = (ImageView) findViewById(R.id.activty_speed_dot);
        speedFl = (FrameLayout) findViewById(R.id.activity_main_speed_fl);

        imgTransfer = (ImageView) findViewById(R.id.activity_main_transfer_tip_iv);
        imgPhoto = (ImageView) findViewById(R.id.activity_main_photo_tip_iv);

        //修改手動地址;
        findViewById(R.id.activity_main_location_modify_iv).setOnClickListener(this);
        findViewById(R.id.activity_main_transfer).setOnClickListener(this);
        findViewById(R.id.activity_main_photo).setOnClickListener(this);
        findViewById(R.id.activity_main_interactive).setOnClickListener(this);
        settingIv.setOnClickListener(this);
        discountIv.setOnClickListener(this);
        // html 頭尾ads


        mAdView = (AdView) findViewById(R.id.ad_view);
        // Both AdViews are bound in either layout; loadBanner uses them only when no custom banner
        // count is stored.
        mAdDownView = (AdView) findViewById(R.id.ad_view_bottom);

        PrefsHelper.getString(this,"is_vip", "");
        // Banners load only for free users and only while ad initialisation has not failed.
        if (upgrade.isFreeUser() && !isAddsDisabled) {
            loadBanner();
        }

        // The plain layout gets fixed margins in pixels: 150 below the address text and 50 above
        // the speed frame.
        if (!PrefsHelper.getString(this, "theme", "old").equals("oldvip") && !isUpgradeSkin) {
            addressTv = (TextView) findViewById(R.id.activity_main_address_tv);

            RelativeLayout.LayoutParams lp_addr = (RelativeLayout.LayoutParams) addressTv.getLayoutParams();
            lp_addr.setMargins(0, 0, 0, 150);
            addressTv.setLayoutParams(lp_addr);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) speedFl.getLayoutParams();
            lp.setMargins(0, 50, 0, 0);
            speedFl.setLayoutParams(lp);

        } else {

            // These VIP fields are bound only in this branch, so updateSpeed and the max-speed
            // click depend on isUpgradeSkin matching the inflated layout.
            tv_maxspeed_value = (TextView) findViewById(R.id.speedmax_tv);
            tv_maxspeed_value.setTypeface(maxSpeedFont);

            img_circle_blue = (ImageView) findViewById(R.id.img_vip_meter_inner_blue);
            img_circle_red = (ImageView) findViewById(R.id.img_vip_meter_inner_red);
            img_needle = (ImageView) findViewById(R.id.img_vip_meter_pin);

            ll_maxspeed = (FrameLayout) findViewById(R.id.maxspeed_view);
            ll_maxspeed.setOnClickListener(this);

        }
    }


    //初始化設定頁面
    //--------------------------------------------------------------------------------------------------------------------------------
    public final void initPopupWindows() {

        //設定頁面 Start
        //Load pop for setting
        settingPw = new PopupWindow(DisplayUtil.dpToPx(this, 120), ViewGroup.LayoutParams.WRAP_CONTENT);

        // The setting popup is 120 dp wide and as tall as its content; it has no anchor until
        // shown.
        View settingPopView = LayoutInflater.from(this).inflate(R.layout.popwindow_setting, null);
        settingPw.setContentView(settingPopView);
        // Touches outside do not close it; onClick closes it for any other view, and the back key
        // closes it too.
        settingPw.setOutsideTouchable(false);
        settingPw.setBackgroundDrawable(getResources().getDrawable(R.drawable.screen_background_transparent));

        // These TextViews are kept as fields because login_success, logout and the forced-logout
        // dialog later switch their visibility.
        loginTv = (TextView) settingPopView.findViewById(R.id.popwindow_setting_login_tv);
        nameTv = (TextView) settingPopView.findViewById(R.id.popwindow_setting_name_tv);
        logOutTv = (TextView) settingPopView.findViewById(R.id.popwindow_setting_logout_tv);
        aboutTv = (TextView) settingPopView.findViewById(R.id.popwindow_setting_about_tv);
        speechSettingTv = (TextView) settingPopView.findViewById(R.id.popwindow_setting_speech_setting_tv);
        settingTv = (TextView) settingPopView.findViewById(R.id.popwindow_setting_setting_tv);
        payTv = (TextView) settingPopView.findViewById(R.id.popwindow_setting_pay_tv);
        contactTv = (TextView) settingPopView.findViewById(R.id.popwindow_setting_contact_tv);

        settingPopView.findViewById(R.id.popwindow_setting_fb_tv).setOnClickListener(this);
        settingPopView.findViewById(R.id.popwindow_setting_whatsapp_tv).setOnClickListener(this);

        //valid login
        if (customer.getName() != null && !customer.getName().isEmpty()) {
            // A non-empty name shows the name and the logout entry; a null or empty name shows
            // only the login entry.
            nameTv.setText(customer.getName());
            nameTv.setVisibility(View.VISIBLE);
            loginTv.setVisibility(View.GONE);
            logOutTv.setVisibility(View.VISIBLE);
        } else {
            nameTv.setVisibility(View.GONE);
            loginTv.setVisibility(View.VISIBLE);
            logOutTv.setVisibility(View.GONE);
        }

        loginTv.setOnClickListener(this);
        logOutTv.setOnClickListener(this);
        aboutTv.setOnClickListener(this);
        speechSettingTv.setOnClickListener(this);
        settingTv.setOnClickListener(this);
        nameTv.setOnClickListener(this);
        payTv.setOnClickListener(this);
        contactTv.setOnClickListener(this);
        //設定頁面 End

        //手動修改地址座標頁面 Start
         locationModifyPw = new PopupWindow(DisplayUtil.dpToPx(this, 144), ViewGroup.LayoutParams.WRAP_CONTENT);

        View locationPopView = LayoutInflater.from(this).inflate(R.layout.popwindow_location_modify, null);
         locationModifyPw.setContentView(locationPopView);
         // Unlike the setting popup, the location popup closes when the user touches outside it.
         locationModifyPw.setOutsideTouchable(true);
         locationModifyPw.setBackgroundDrawable(getResources().getDrawable(R.drawable.screen_background_transparent));

        TextView tv_location_add = (TextView) locationPopView.findViewById(R.id.popwindow_location_modify_add_tv);
        TextView tv_location_remove = (TextView) locationPopView.findViewById(R.id.popwindow_location_modify_remove_tv);

        tv_location_add.setOnClickListener(this);
        tv_location_remove.setOnClickListener(this);

        //手動修改地址座標頁面 End
    }

    //Load Banner
    //-----------------------------------------------------------------------------------------------------------------------
    public final void loadBanner ()
    {
        // Any exception while building banners turns ads off for this instance, so later initViews
        // calls skip loadBanner.
        try{
        Log.e("adv_debug", "init Banner");

        // A top banner count of 0 means a Mobile Ads request; any other count uses the custom
        // image rotation.
        int bannerTopNums = PrefsHelper.getInt(this,"main_top_nums", 0);
        if (bannerTopNums == 0) {
            AdRequest adRequest2 = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest2);
        } else {
            String mainTopLink = PrefsHelper.getString(this,"1_main_top_link", "");
            // When the first top link is "yahoo_banner", no custom top banner is downloaded at
            // all.
            if (!mainTopLink.equalsIgnoreCase("yahoo_banner")) {
                // Round-robin over 1-based slots: with main_top_nums 3, a stored index 0 gives 1,
                // 2 gives 3, and 3 gives 4, which wraps to 1.
                int top_index = PrefsHelper.getInt(this,"index_main_top", 0);
                top_index = top_index+1;
                if (top_index > PrefsHelper.getInt(this,"main_top_nums", 0))
                    top_index = 1;

                TopBannerLoader topBannerLoader = new TopBannerLoader();
                topBannerLoader.execute(PrefsHelper.getString(this,top_index + "_main_top_url", ""));
                // The new index is saved right after the download starts; onPostExecute and the
                // banner click both read this saved index to find the banner id and link.
                PrefsHelper.putInt(this,"index_main_top", top_index);
            }
        }

        // The bottom banner follows the same rules as the top one, with its own count, link, url
        // and index keys.
        int bannerBottomNums = PrefsHelper.getInt(this,"main_bottom_nums", 0);
        if (bannerBottomNums == 0) {
            AdRequest adRequest2 = new AdRequest.Builder().build();
            mAdDownView.loadAd(adRequest2);
        } else {
            String mainTopLink = PrefsHelper.getString(this,"1_main_bottom_link", "");
            if (!mainTopLink.equalsIgnoreCase("yahoo_banner")) {
                int bottom_index = PrefsHelper.getInt(this,"index_main_bottom", 0);
                bottom_index = bottom_index+1;
                if (bottom_index > PrefsHelper.getInt(this,"main_bottom_nums", 0))
                    bottom_index = 1;

                BottomBannerLoader bottomBannerLoader = new BottomBannerLoader();
                bottomBannerLoader.execute(PrefsHelper.getString(this,bottom_index + "_main_bottom_url", ""));

                PrefsHelper.putInt(this,"index_main_bottom", bottom_index);

            }
        }
        }catch (Exception e)
        {
            Log.e("adv_debug", "init Banner failed : " + e.toString());
            isAddsDisabled = true;
        }
    }



    /**
     * A new receiver is made on each onResume and unregistered on each onPause.
     */
    public BroadcastReceiver br_receiver;

    //Register GPS 廣播位置
    public void registerEventReceivers() {
        Log.i("Broadcast-Receiver", "LoadbroadcastReceiver");
        // One receiver handles four actions by comparing getAction; each branch reads its values
        // from the extras bundle.
        br_receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle;
                Log.i("Broadcast-ReceiverMain2", "onReceive");
                Log.i("Broadcast-ReceiverMain2", "intent = " + intent + "intent_getAction = " + intent.getAction());
                bundle = intent.getExtras();
                String type = "";
                // Road reports carry a drawable name in typeid, which showRoadInfo turns into the
                // icon.
                if(intent.getAction().equals("POP_Report")) {
                    Log.i("Broadcast-ReceiverMain2", "POP_Report");
                    int reportId = bundle.getInt("reportid");
                    String name = bundle.getString("Name");
                    String typeId = bundle.getString("typeid");
                    String detail = bundle.getString("detail");
                    String user = bundle.getString("user");
                    int space = bundle.getInt("space");
                    type = "報告";
                    Log.i("Broadcast-ReceiverMain2", "type = " + type + " typeid = " + typeId + " name = " + name + " address = " + detail + " user = " + user);
                    showRoadInfo(type,typeId ,name, detail,user,reportId,space);
                }
                // Speed-camera pops carry the limit as a string and the bar duration in "space".
                if(intent.getAction().equals("POP")) {
                    Log.i("Broadcast-ReceiverMain2", "POP");
                    type = bundle.getString("type");
                    String speed = bundle.getString("speed");
                    String name = bundle.getString("Name");
                    int time = bundle.getInt("space");
                    // A speed of "0" relabels the pop as a variable-speed camera; showRoadInfo
                    // then maps 0 to the non-fixed limit icon.
                    if(speed.equals("0")){
                        type = "可變速度測速";
                    }
                    Log.i("Broadcast-ReceiverMain2", "type = " + type + " name = " + name + " speed = " + speed + " address = " + name + " user = Admin");
                    // The name is passed as both road name and address, with a fixed user "Admin"
                    // and report id 0.
                    showRoadInfo(type,speed ,name, name,"Admin",0,time);
                }

                // "speed" refers to the photo marker and "traff" to the transfer marker; any
                // status other than "fail" marks it read and hides it.
                if (intent.getAction().equals("hash_updateCheck")) {
                    String hash_type = bundle.getString("hash_type");
                    String hash_status = bundle.getString("hash_status");
                    Log.i("Broadcast_Receiver","hash_type : " + hash_type);

                    if (hash_type.equals("speed")) { //重新拍照
                        if(!hash_status.equals("fail")) {
                            isNonVipHasPhotoRead = true;
                            imgPhoto.setVisibility(View.GONE);
                        }
                        else {
                            Log.i("Broadcast_Receiver","Setspeed btn didnt read");
                            isNonVipHasPhotoRead = false;
                            imgPhoto.setVisibility(View.VISIBLE);
                        }
                    }
                    else if (hash_type.equals("traff")) { //重新轉報
                        if(!hash_status.equals("fail")) {
                            isNonVipHasTransferRead = true;
                            imgTransfer.setVisibility(View.GONE);
                        }
                        else{
                            Log.i("Broadcast_Receiver","Settraff btn didnt read");
                            isNonVipHasTransferRead = false;
                            imgTransfer.setVisibility(View.VISIBLE);
                        }
                    }
                }


                // Shows the overseas notice, which also starts the countdown that closes the whole
                // task.
                if (intent.getAction().equals("service")) {

                    showOverseasDialog();

                }
            }
        };

        // The same receiver object is registered once for each of the four actions; one
        // unregisterReceiver in onPause removes all of them.
        IntentFilter iFilter;
        iFilter = new IntentFilter("POP");
        registerAppReceiver(br_receiver, iFilter);

        iFilter = new IntentFilter("POP_Report");
        registerAppReceiver(br_receiver, iFilter);

        iFilter = new IntentFilter("hash_updateCheck");
        registerAppReceiver(br_receiver, iFilter);

        iFilter = new IntentFilter("service");
        registerAppReceiver(br_receiver, iFilter);

    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // On Android 13 and later the receiver is registered as not exported, so it gets
        // broadcasts only from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    //Overseas Service Dialog  and 5 Sec Countdown
    //--------------------------------------------------------------------------------------------------------------------------------
    public void showOverseasDialog() {

        // Counts down 5000 ms in 1000 ms ticks; onFinish closes every activity in the task whether
        // or not the dialog was dismissed.
        new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                finishAffinity();
            }
        }.start();

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle(getResources().getString(R.string.SYS_MSG));
        alertDialog.setMessage("已偵測你的位置在海外地區，目前無法支援海外服務");
        // The confirm button only closes the dialog; it does not stop the countdown.
        alertDialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });
        mAlertDialog_service = alertDialog.create();
        mAlertDialog_service.show();

    }


    //計算vip過期日
    //--------------------------------------------------------------------------------------------------------------------------------
    public final void checkVipDate(String expItemsList, Activity act) {
        // An empty expiry string counts as no VIP: both reminder flags are cleared so a later
        // expiry date reminds again.
        if (expItemsList.isEmpty())
        {
            Log.e("userinfo", "non-vip");
            PrefsHelper.putBoolean(act,"exp_datereminder", false);
            PrefsHelper.putBoolean(act,"secexp_datereminder", false);
            return;
        }
        else if (expItemsList.equals(""))
        {
            Log.e("userinfo", "non-vip");
            PrefsHelper.putBoolean(act,"exp_datereminder", false);
            PrefsHelper.putBoolean(act,"secexp_datereminder", false);
            return;
        }
        else
        {
            // expireday stays -1 if parsing fails, and the code below then treats that as outside
            // the reminder window.
            String alertmsg = "";
            long expireday = -1;

            try {
                // Calculate difference between now and expire date
                Calendar calendar = Calendar.getInstance();
                // The stored date must match this pattern; the current time is formatted and
                // parsed again so both Dates have whole-second precision.
                SimpleDateFormat propertyFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String currentdate = propertyFormat.format(calendar.getTime());
                Date exp = propertyFormat.parse(expItemsList);
                Date cur = propertyFormat.parse(currentdate);
                Log.e("userinfo", "expire date : " + expItemsList + ", current date : " + currentdate);
                long diff = 0;
                // Date.compareTo returns -1, 0 or 1; before expiry diff is the time left, after
                // expiry it is the time since.
                switch (cur.compareTo(exp)) {
                    case -1: //非過期
                        diff = exp.getTime() - cur.getTime();
                        alertmsg = "請在過期前重新續費";
                        break;
                    case 0:  //等於過期
                        alertmsg = "請在過期前重新續費";
                        break;
                    case 1: //過期
                        diff = cur.getTime() - exp.getTime();
                        alertmsg = "請注意，你的VIP已過期"+"\n"+"請重新續費以享用VIP服務";
                        break;
                }
                // Integer division by 86,400,000 ms truncates: 10 days and 23 hours left gives 10,
                // and an expiry 3 days ago also gives 3.
                expireday = diff / (24 * 60 * 60 * 1000);
                // An expired date always gets the expired text; otherwise the days left are put in
                // front of the renewal note.
                if (cur.compareTo(exp) == 1)
                    alertmsg = "請注意，你的VIP已過期"+"\n"+"請重新續費以享用VIP服務";
                else
                    alertmsg = "請注意，你的VIP尚餘"+expireday+"日，"+alertmsg;

                Log.e("userinfo", "day : " + expireday);
                Log.e("userinfo", alertmsg);


            } catch (ParseException e) {

                // On a parse failure expireday stays -1 and the else branch below clears both
                // flags.
                e.printStackTrace();
            }

            // Between 0 and 15 days, the flags are kept. Exactly 15 shows nothing, 8 to 14 show
            // the first reminder once, and 0 to 7 show the second. For example, 3 days after
            // expiry also falls in the second window.
            if (expireday <= 15 && expireday >= 0) {
                Boolean isReminded = false;
                Boolean is2Reminded = false;
                isReminded = PrefsHelper.getBoolean(act, "exp_datereminder", false);
                is2Reminded = PrefsHelper.getBoolean(act, "secexp_datereminder", false);
                Log.e("userinfo", "first reminder : " + isReminded + ", sec reminder " + is2Reminded);
                // The first reminder is skipped once exp_datereminder is true; either of its
                // buttons sets it.
                if ( (expireday <= 14 && expireday > 7) && isReminded == false) {
                    showExpiryReminder(alertmsg, "exp_datereminder", act);
                } else if (expireday <= 7 && is2Reminded == false) {
                    showExpiryReminder(alertmsg, "secexp_datereminder", act);
                }

            } else {
                // More than 15 days left, or a parse failure, clears both flags. For example,
                // after a renewal to 30 days left, the reminders can fire again as the next expiry
                // nears.
                PrefsHelper.putBoolean(act,"exp_datereminder", false);
                PrefsHelper.putBoolean(act,"secexp_datereminder", false);
            }

        }
    }

    /**
     * Replaces customerStore with a fresh ApiClient on each call and reads the customer from it.
     */
    public final Bundle buildAnalyticsParams () {
        customerStore = new ApiClient(new ActivityContext(this));
        Customer c = customerStore.getCustomer();

        // An id of 0 or a blank name counts as signed out, and the method returns null, so events
        // are logged without these values.
        if (c.getId() == 0 || c.getName() == null || c.getName().isEmpty())
        {
            return null;
        }
        else
        {
            Bundle params = new Bundle();

            // User id, sex, vehicle category and living area go to analytics as numeric
            // parameters.
            params.putLong("user_id", c.getId());
            params.putInt("sex", c.getSex());
            params.putInt("vehicle_category", c.getVehicle_category());
            params.putInt("live_area", c.getLive_area());

            return params;
        }

    }

    //GPS 關閉彈啟
    //----------------------------------------------------------------------------------------------------------------------------------
    public void showGpsDisabledDialog(final Activity act) {
        // The dialog has only a confirm button; it opens location settings and then closes this
        // activity.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle(getResources().getString(R.string.SYS_MSG));
        alertDialog.setMessage(getResources().getString(R.string.gps_disable));
        alertDialog.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // The settings screen is opened with single-top and clear-task flags.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                act.startActivity(intent);

                dialog.dismiss();
                finish();
            }
        });

        alertDialog.create().show();
    }


    //實時更新GPS的改變
    //---------------------------------------------------------------------------------------------------------------------------------
    public void startLocationUpdates() {
        // Define a listener that responds to location updates
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The listener runs on the main looper, so it can update views directly through
        // updateSpeed.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Populate the current location

                if (mLocation_olds == null)
                    mLocation_olds = location;
                else
                    mLocation_olds = mLocation_current;

                // Before this, mLocation_olds was set to the previous fix, or to this fix on the
                // first callback, so the first fix always reads as no movement.
                mLocation_current = location;
                Log.i("GetSpeed_Main2", "Cur lat : " + mLocation_current.getLatitude() + " lng : " + mLocation_current.getLongitude()
                        + " Last lat : " + mLocation_olds.getLatitude() + " lng : " + mLocation_olds.getLongitude());

                if (mLocation_current != null) {

                    // getSpeed is in metres per second, and the cast truncates: 13.9 m/s becomes
                    // 13, which updateSpeed shows as 46 km/h.
                    int speed = (int) location.getSpeed();

                    Log.e("GetSpeed_Main2", "Current speed (2 sec interval): " + String.valueOf(speed));

                    // Identical coordinates in two fixes in a row show 0 km/h even if the reported
                    // speed is not zero.
                    if (mLocation_current.getLatitude() == mLocation_olds.getLatitude() &&
                            mLocation_current.getLongitude() == mLocation_olds.getLongitude()) {
                        updateSpeed(0);
                    } else {
                        // Coordinates are stored as the raw bits of the double in a long
                        // preference, so Double.longBitsToDouble returns the exact value.
                        mPrefsEditor.putLong("USER_CURLOC_LAT", Double.doubleToLongBits(mLocation_current.getLatitude()));
                        mPrefsEditor.putLong("USER_CURLOC_LONG", Double.doubleToLongBits(mLocation_current.getLongitude()));
                        mPrefsEditor.apply();
                        updateSpeed(speed);
                    }

                }
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }

            @Override
            public void onProviderEnabled(String s) {

            }

            @Override
            public void onProviderDisabled(String s) {
                ToastHelper.show(getApplicationContext(), "没有GPS訊號");
            }

        };

        // Register the listener with the Location Manager to receive location updates
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without either location permission no updates are requested, so the display gets no
            // GPS speed. Otherwise GPS fixes come every 2000 ms with no minimum distance.
            return;
        } else
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, locationListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 650 is the request code the setting icon uses; a result of 654 from that screen also
        // closes this one.
        if (requestCode == 650 && resultCode == 654) {
            finish();
        }
    }


    @Override
    public void onBackPressed() {
        // super is never called, so this path only closes the setting popup; onKeyDown handles the
        // exit.
        if (settingPw.isShowing()) {
            settingPw.dismiss();
        }
    }

    //初始化timer 改變banner 圖片
    //-------------------------------------------------------------------------------------------------------------------------------------------
    public class BannerRotateTask extends TimerTask {
        @Override
        public void run() {

            // This runs on the Timer thread every banner_rotate_second seconds after a 1 s delay.
            // It uses the same 1-based round-robin as loadBanner but has no "yahoo_banner" check,
            // and each tick starts a new download.
            int bannerTopNums = PrefsHelper.getInt(Main2Activity.this,"main_top_nums", 0);
            // No custom top banners means nothing to rotate on this tick.
            if (bannerTopNums > 0) {

                int top_index = PrefsHelper.getInt(Main2Activity.this,"index_main_top", 0);
                int top_n = top_index+1;
                if (top_n > PrefsHelper.getInt(Main2Activity.this,"main_top_nums", 0))
                    top_n = 1;

                TopBannerLoader topBannerLoader = new TopBannerLoader();
                topBannerLoader.execute(PrefsHelper.getString(Main2Activity.this,top_n + "_main_top_url", ""));

                // As in loadBanner, the index is saved before the image arrives, and onPostExecute
                // reads it back to find the banner id.
                PrefsHelper.putInt(Main2Activity.this,"index_main_top", top_n);
            }

            int bannerBottomNums = PrefsHelper.getInt(Main2Activity.this,"main_bottom_nums", 0);
            if (bannerBottomNums > 0) {
                // The bottom rotation mirrors the top one with its own count and index keys.
                int bottom_index = PrefsHelper.getInt(Main2Activity.this,"index_main_bottom", 0);

                int bottom_n = bottom_index+1;

                if (bottom_n > PrefsHelper.getInt(Main2Activity.this,"main_bottom_nums", 0))
                    bottom_n = 1;

                BottomBannerLoader bottomBannerLoader = new BottomBannerLoader();
                bottomBannerLoader.execute(PrefsHelper.getString(Main2Activity.this,bottom_n + "_main_bottom_url", ""));

                PrefsHelper.putInt(Main2Activity.this,"index_main_bottom", bottom_n);

            }
        }
    }

    //Upload banner id to server
    //-------------------------------------------------------------------------------------------------------------------------------------------
    public class TopBannerLoader extends AsyncTask<String, String, Bitmap> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Bitmap doInBackground(String... args) {

            // A failed download gives null, so no earlier banner is logged again.
            Bitmap banner = null;
            try {
                banner = BitmapFactory.decodeStream(new URL(args[0]).openStream());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return banner;

        }

        /**
         * Runs on the main thread after the download; only a decoded bitmap updates the view and
         * the log.
         */
        public void onPostExecute(Bitmap result){

            // 當bitmap有內容時, 才上傳banner id
            if(result != null) {
                // The last good top image is kept in topBanner.
                topBanner = result;
                showBanner(R.id.topbi, result);

                // Reads the saved index, which is the slot this download was started for unless
                // another rotation has saved a newer one since.
                int top_n = PrefsHelper.getInt(Main2Activity.this,"index_main_top", 0);

                String banner_id = PrefsHelper.getString(Main2Activity.this,top_n + "_main_top_banner_id", "");

                // The random number makes each log URL different; the result goes to
                // defaultCallback, which only reacts to failures.
                String loadUrl = "https://app.example/index.php?c=api&av=5&a=adlog&" + Math.random() + "&banner_id=" + banner_id;
                remoteService.sendConcatenatedAlt(loadUrl, null, defaultCallback);
            }
        }

    }

    //Upload banner id
    //-------------------------------------------------------------------------------------------------------------------------------------------
    public class BottomBannerLoader extends AsyncTask<String, String, Bitmap> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Bitmap doInBackground(String... args) {

            // A failed download gives null, so no earlier banner is logged again.
            Bitmap banner = null;
            try {
                banner = BitmapFactory.decodeStream(new URL(args[0]).openStream());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return banner;

        }

        public void onPostExecute(Bitmap result){

            // 當bitmap有內容時, 才上傳banner id
            if(result != null) {
                // The bottom loader keeps its image in bottomBanner and logs with the bottom index
                // keys.
                bottomBanner = result;
                showBanner(R.id.bottombi, result);

                int bottom_n = PrefsHelper.getInt(Main2Activity.this,"index_main_bottom", 0);

                String banner_id = PrefsHelper.getString(Main2Activity.this,bottom_n + "_main_bottom_banner_id", "");

                String loadUrl = "https://app.example/index.php?c=api&av=5&a=adlog&" + Math.random() + "&banner_id=" + banner_id;
                remoteService.sendConcatenatedAlt(loadUrl, null, defaultCallback);
            }
        }

    }

    /** Shows a downloaded banner in its view (topbi / bottombi), which opens its link when tapped. */
    public void showBanner(int viewId, Bitmap banner) {
        // A layout without this view id is skipped; the click listener sends taps to the topbi or
        // bottombi case in onClick.
        ImageView view = (ImageView) findViewById(viewId);
        if (view != null) {
            view.setImageBitmap(banner);
            view.setOnClickListener(this);
        }
    }

    //service life cycle
    //-----------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onPause() {
        // The broadcast receiver is unregistered here and made again in onResume.
        super.onPause();
        Log.e("debug_app", "onPause");

        // br_receiver is set by every onResume, so after the first resume this always unregisters
        // the latest one.
        if(br_receiver != null)
            unregisterReceiver(br_receiver);

        // Starting an already running service only delivers the intent to it again.
        if (isSetServiceRun) {
            if (serviceIntent != null)
                startService(serviceIntent);
        }

        // on_activity is false while this screen is paused and true again on resume.
        PrefsHelper.putBoolean(getApplicationContext(),"on_activity", false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume builds and registers a new receiver for POP, POP_Report, hash_updateCheck
        // and service.
        registerEventReceivers();

        PrefsHelper.putBoolean(getApplicationContext(),"on_activity", true);
    }

    @Override
    public void onClick(View v) {

        //收起其他按钮弹窗
        if (v.getId() != R.id.activity_main_setting_iv && settingPw.isShowing()) {
            settingPw.dismiss();
        }

        // The setting and discount icons leave at once without the access token or the common
        // startActivity at the end.
        switch (v.getId()) {
            case R.id.activity_main_setting_iv: {

                    // The setting icon opens the home screen with request code 650, which
                    // onActivityResult checks.
                    startActivityForResult(new Intent(this, _HomeActivity.class),650);
                return;
            }

            case R.id.activity_main_discount_iv: {

                Intent intent = new Intent(getApplicationContext(), _CentreActivity.class);

                startActivity(intent);
                return;
            }

        }

        // Read once per click and sent as the "at" value in the transfer and photo requests.
        String access_token = PrefsHelper.getString(this, "access_token", "");

        Intent intent = null;
        String loadUrl;
        switch (v.getId()) {
            case R.id.popwindow_setting_login_tv:
                intent = new Intent(this, LoginActivity.class);
                break;
            case R.id.popwindow_setting_logout_tv:
                showLogoutDialog();
                return;
            case R.id.popwindow_setting_about_tv:
                intent = new Intent(this, AboutActivity.class);
                break;
            case R.id.popwindow_setting_speech_setting_tv:
                intent = new Intent(this, SpeechSettingActivity.class);
                break;
            case R.id.popwindow_setting_setting_tv:
                intent = new Intent(this, _SyssetActivity.class);
                break;
            case R.id.popwindow_setting_name_tv:
                intent = new Intent(this, CustomerDetailActivity.class);
                break;
            case R.id.popwindow_setting_pay_tv:
                Toast.makeText(this, getString(R.string.functuon_no_open_tip), Toast.LENGTH_SHORT).show();
                return;
            case R.id.popwindow_setting_contact_tv:
                intent = new Intent(this, _ContactusActivity.class);
                break;
            case R.id.popwindow_setting_fb_tv:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.facebook.com/examplefans"));
                break;
            case R.id.popwindow_setting_whatsapp_tv:
                intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, "https://app.example/landing/");
                intent.setType("text/plain");
                intent.setPackage("com.whatsapp");
                break;

            case R.id.activity_main_location_modify_iv:
                 locationModifyPw.showAtLocation(v, Gravity.RIGHT|Gravity.BOTTOM, 0, 0);

                return;

            //開始轉報
            case R.id.activity_main_transfer: {

                // Users whose level forbids this feature get the upgrade dialog instead.
                if(upgrade != null && upgrade.canUseTrafficTransfer()) {

                    Log.e("isEnable", " isEnable(2) : " + FloatingButtonService.getMediaService().isEnable(2));

                    // isEnable(2) false means a broadcast is still playing, so the user is asked
                    // to wait and no request is sent.
                    if (!FloatingButtonService.getMediaService().isEnable(2)) {
                        ToastHelper.show(getApplicationContext(), "請先等待廣播結束");
                        return;
                    }

                    mFirebaseAnalytics.logEvent("click_transfer_message", buildAnalyticsParams());

                    // Set before the request so speechCallback parses items by id and text and
                    // saves the traffic hash.
                    i_clickbtn_id = R.id.activity_main_transfer;
                    // ts is the current milliseconds times 1000; the user id and token go in the
                    // query string.
                    loadUrl = "https://app.example/index.php?c=api&av=5&a=traffic_message_v9&event=click&user_id=" + String.valueOf(customer.getId()) + "&at=" + access_token+ "&ts=" + String.valueOf(System.currentTimeMillis()*1000);

                    remoteService.sendConcatenatedAlt(loadUrl, null, speechCallback);
                    // lastSpeechType records "transfer" or "photo" for the request just sent.
                    lastSpeechType = "transfer";
                } else {
                    showUpgradeDialog(this);
                }
                return;
            }

            case R.id.activity_main_photo: {
                // The photo button follows the transfer steps, but with its own feature check,
                // event and endpoint; speechCallback then saves the speed hash.
                if (upgrade != null && upgrade.canUseSpeedPhoto()) {

                    Log.e("isEnable", " isEnable(2) : " + FloatingButtonService.getMediaService().isEnable(2));

                    if (!FloatingButtonService.getMediaService().isEnable(2)) {
                        ToastHelper.show(getApplicationContext(), "請先等待廣播結束");
                        return;
                    }

                    mFirebaseAnalytics.logEvent("click_speed_photo", buildAnalyticsParams());

                    i_clickbtn_id = R.id.activity_main_photo;
                    loadUrl = "https://app.example/index.php?c=api&av=5&a=speeding_photo_v9&event=click&user_id=" + String.valueOf(customer.getId()) + "&at=" + access_token+ "&ts=" + String.valueOf(System.currentTimeMillis()*1000);
                    remoteService.sendConcatenatedAlt(loadUrl, null, speechCallback);
                    lastSpeechType = "photo";
                } else {
                    showUpgradeDialog(this);
                }
                return;
            }
            case R.id.activity_main_interactive: //互動題
                // The interactive button opens the report screen with the speedTrap type through
                // the common startActivity below.
                intent = new Intent(getApplicationContext(), _TrafficReport2Activity.class);
                intent.putExtra("REPORT_TYPE", "speedTrap");
                break;

            case R.id.maxspeed_view:
                // Tapping the max-speed box resets the peak; updateSpeed raises it again as faster
                // speeds arrive.
                peakSpeed = 0;
                tv_maxspeed_value.setText("" + (int)peakSpeed);
                return;

            case R.id.topbi:
                // The link uses the same saved index the last top download used, so a tap opens
                // that banner's link; an empty link does nothing.
                int top_index = PrefsHelper.getInt(this,"index_main_top", 0);

                if (!PrefsHelper.getString(this, top_index + "_main_top_link", "").equalsIgnoreCase("")) {
                    intent = new Intent("android.intent.action.VIEW", Uri.parse(PrefsHelper.getString(this, top_index + "_main_top_link", "")));
                    startActivity(intent);

                }
                return;

            case R.id.bottombi:
                int bottom_index = PrefsHelper.getInt(this,"index_main_bottom", 0);

                if (!PrefsHelper.getString(this, bottom_index + "_main_bottom_link", "").equalsIgnoreCase("")) {
                    intent = new Intent("android.intent.action.VIEW", Uri.parse(PrefsHelper.getString(this, bottom_index + "_main_bottom_link", "")));
                    startActivity(intent);

                }
                return;


        }
        // Only the cases that break reach here; the logout, pay and other cases that need no
        // activity return earlier.
        if (intent != null)
            startActivity(intent);
    }

    /**
     * Confirming signs the user out locally, opens _LoginActivity and closes this screen; cancel
     * only closes the dialog.
     */
    public final void showLogoutDialog() {
        logoutDialog = showWarnDialog(R.string.login_out_tip, R.string.dialog_ok, R.string.dialog_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logoutDialog.dismiss();

                customerStore.logout();

                Intent i = new Intent(Main2Activity.this, _LoginActivity.class);
                startActivity(i);

                finish();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logoutDialog.dismiss();
            }
        });

        logoutDialog.show();
    }

    /**
     * Parses the raw JSON itself; parseResponse returns null, so the typed response is never used.
     */
    public BaseJsonHttpResponseHandler<Gson> logoutCallback = new BaseJsonHttpResponseHandler<Gson>() {
        @Override
        public Gson parseResponse(String rawJsonData, boolean isFromCache) {
            return null;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, Gson response) {

            ToastHelper.show(Main2Activity.this, "網絡異常");
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Gson response) {
            try {

                String errorMsg;

                JSONObject http_res = new JSONObject(rawJsonResponse);
                // The server's result code is read from the "reponse" key; 1 means signed out.
                int successCode = http_res.optInt("reponse");
                http_res.optString("data");
                errorMsg = http_res.optString("error");
                try
                {
                    // The error text arrives URL-encoded in UTF-8 and is decoded before it is
                    // shown.
                    errorMsg = URLDecoder.decode(errorMsg, "utf-8");
                } catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }

                if (successCode == 1) {
                    Log.d(TAG, "successCode");
                    loginTv.setVisibility(View.VISIBLE);
                    logOutTv.setVisibility(View.GONE);
                    nameTv.setVisibility(View.GONE);
                    customerStore.logout();

                    ToastHelper.show(Main2Activity.this, "登出成功");
                    Intent intent = new Intent(Main2Activity.this, LoginActivity.class);
                    startActivity(intent);

                    finish();
                } else {
                    ToastHelper.show(Main2Activity.this, "" + errorMsg);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * Handles replies to the transfer and photo requests: it decodes the body, handles a forced
     * logout, builds the text list and sends it to text-to-speech.
     */
    public BaseJsonHttpResponseHandler<Gson> speechCallback = new BaseJsonHttpResponseHandler<Gson>()  {
        @Override
        public Gson parseResponse(String rawJsonData, boolean isFromCache) {
            return null;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, Gson response) {

            ToastHelper.show(Main2Activity.this, "網絡異常");
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Gson response) {
            try {

                Log.e("debug_app", "rawJsonResponse:"+ rawJsonResponse);
                // The body goes through JsonDecoder before JSON parsing.
                rawJsonResponse = JsonDecoder.decode(rawJsonResponse);

                JSONObject http_res = new JSONObject(rawJsonResponse);
                int successCode = http_res.optInt("reponse");
                String errorMsg = http_res.optString("error");
                try
                {
                    errorMsg = URLDecoder.decode(errorMsg, "utf-8");
                } catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
                // Code 2 means the session is no longer valid; the dialog cannot be cancelled, and
                // OK signs out and opens the login screen.
                if (successCode == 2) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Main2Activity.this);

                    builder.setMessage(errorMsg)
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                        loginTv.setVisibility(View.VISIBLE);
                                        logOutTv.setVisibility(View.GONE);
                                        nameTv.setVisibility(View.GONE);
                                        customerStore.logout();

                                        Intent intent = new Intent(Main2Activity.this, LoginActivity.class);
                                        startActivity(intent);

                                        finish();

                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();

                    return;
                }

                // With no "data" array this is null, and the loop below throws; the catch blocks
                // only print the exception.
                JSONArray data = http_res.optJSONArray("data");
                // Saved once the list is read out, so hash_update and the service know it is heard.
                String hash = http_res.optString("hash");

                PrefsHelper.getLong(Main2Activity.this, "last_traffic", 0L);
                PrefsHelper.getLong(Main2Activity.this, "last_speed", 0L);
                PrefsHelper.getInt(Main2Activity.this, "index_traffic", 0);
                PrefsHelper.getInt(Main2Activity.this, "index_speed", 0);

                PrefsHelper.getInt(Main2Activity.this, "voice_ad_time", 0);
                int voice_nums = PrefsHelper.getInt(Main2Activity.this, "voice_nums", 0);
                ArrayList<String> range_array_traff = new ArrayList<>();
                ArrayList<String> range_array_speed = new ArrayList<>();
                for (int i=0; i<voice_nums; i++){
                    String voice_position = PrefsHelper.getString(Main2Activity.this, String.valueOf(i)+"_voice_position", "");
                    if(voice_position.equalsIgnoreCase("traffic")){
                        range_array_traff.add(PrefsHelper.getString(Main2Activity.this, String.valueOf(i)+"_voice_url", ""));
                    }
                    else if(voice_position.equalsIgnoreCase("speed")){
                        range_array_speed.add(PrefsHelper.getString(Main2Activity.this, String.valueOf(i)+"_voice_url", ""));
                    }
                }


                ArrayList<textData> text_array_speed = new ArrayList<>();
                ArrayList<textData> text_array_traff = new ArrayList<>();
                // Only code 1 reads the list; any other code shows the decoded error text.
                if (successCode == 1) {

                    for (int i = 0; i < data.length(); i++) {
                        JSONObject indexData = data.getJSONObject(i);

                        // Items parse three ways: the transfer button takes id and text,
                        // transfer_iv also skips ids in arr_id, and any other button takes
                        // road_name_tp with the array index as id.
                        if(i_clickbtn_id == R.id.activity_main_transfer){
                            int index_id =  indexData.getInt("id");
                            String index_msg =  indexData.getString("text");
                            if(!index_msg.isEmpty())
                                text_array_traff.add(new textData(index_id,index_msg));
                        }
                        else if(i_clickbtn_id == R.id.activity_main_transfer_iv){
                            // Here an id already read aloud by this activity instance is dropped,
                            // so repeated requests speak only new items.
                            int index_id =  indexData.getInt("id");
                            String index_msg =  indexData.getString("text");
                            if(!index_msg.isEmpty() && !arr_id.contains(index_id))
                                text_array_traff.add(new textData(index_id,index_msg));
                        }
                        else{
                            // For the photo button the array index stands as the id, so ids 0, 1,
                            // 2… are what get added to arr_id.
                            String index_msg =  indexData.getString("road_name_tp");
                            if(!index_msg.isEmpty())
                                text_array_traff.add(new textData(i,index_msg));
                        }

                    }

                    if (!text_array_speed.isEmpty() || !text_array_traff.isEmpty()) {

                        // The photo path hides the photo marker and saves the speed hash, which
                        // onBroadcast later compares with hash_update.
                        if (i_clickbtn_id == R.id.activity_main_photo) {

                            imgPhoto.setVisibility(View.GONE);
                            isNonVipHasPhotoRead = true;
                            PrefsHelper.putBoolean(getApplicationContext(),"speed_newest", true);
                            PrefsHelper.putString(getApplicationContext(), "speed_hash", hash);
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0 ; i < text_array_traff.size() ; i++) {
                                textData indexData = text_array_traff.get(i);
                                // Texts are joined, each followed by "，"; for items "A" and "B"
                                // the service speaks "A，B，" once, when the last item is reached.
                                arr_id.add(indexData.getId());
                                sb.append(indexData.getText()).append("，");
                                if (i == text_array_traff.size() - 1) {
                                    FloatingButtonService.getMediaService().texttoSpeech(sb.toString());
                                }
                            }
                        } else if (i_clickbtn_id == R.id.activity_main_transfer || i_clickbtn_id == R.id.activity_main_transfer_iv) {

                            // The transfer path does the same for the transfer marker and saves
                            // traffic_hash.
                            imgTransfer.setVisibility(View.GONE);
                            isNonVipHasTransferRead = true;
                            PrefsHelper.putBoolean(getApplicationContext(),"traffic_newest", true);
                            PrefsHelper.putString(getApplicationContext(), "traffic_hash", hash);
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0 ; i < text_array_traff.size() ; i++) {
                                textData indexData = text_array_traff.get(i);
                                arr_id.add(indexData.getId());
                                Log.e("autobroadcast", "Hit from _MainActivity: " + indexData.getText());
                                Log.i("WSMedia","textData = " + indexData.getText());
                                sb.append(indexData.getText()).append("，");
                                if (i == text_array_traff.size() - 1) {
                                    FloatingButtonService.getMediaService().texttoSpeech(sb.toString());
                                    Log.i("WSMedia","sb = " + sb.toString());
                                }
                            }

                        } else {
                            // Any other button id hides the transfer marker but saves no hash.
                            imgTransfer.setVisibility(View.GONE);
                            isNonVipHasTransferRead = true;
                            PrefsHelper.putBoolean(getApplicationContext(),"traffic_newest", true);
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0 ; i < text_array_traff.size() ; i++) {
                                textData indexData = text_array_traff.get(i);
                                arr_id.add(indexData.getId());
                                sb.append(indexData.getText()).append("，");
                                if (i == text_array_traff.size() - 1) {
                                    FloatingButtonService.getMediaService().texttoSpeech(sb.toString());
                                }
                            }
                        }
                    } else {
                        // An empty list after filtering shows the "no broadcast" toast and saves
                        // nothing.
                        ToastHelper.show(Main2Activity.this, "沒有廣播！");
                    }

                } else {
                    ToastHelper.show(Main2Activity.this, "" + errorMsg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * 重写返回键以实现两次Back按键退出
     */
    public long exitInveral = 2000;
    /**
     * The time of the last first back press; 0 at start, so the first press always shows the
     * toast.
     */
    public long exitTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Two presses within 2000 ms exit: a press at 10,000 ms shows the toast, one at 11,500 ms
        // exits, and one at 12,500 ms shows the toast again.
        if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == keyCode) {
            // An open setting popup takes the back press first and is only closed.
            if (settingPw.isShowing()) {
                settingPw.dismiss();
                return true;
            }
            long currentTime = System.currentTimeMillis();
            if (currentTime - exitTime >= exitInveral) {
                Toast.makeText(Main2Activity.this, R.string.exit_again, Toast.LENGTH_SHORT).show();
                exitTime = currentTime;
            } else {
                // Exiting this way also stops FloatingButtonService before the activity finishes.
                stopService(new Intent(getApplicationContext(), FloatingButtonService.class));
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

     // define default callback

    public BaseJsonHttpResponseHandler<Gson> defaultCallback = new BaseJsonHttpResponseHandler<Gson>() {
        // Used for the banner log requests: success is ignored and a failure shows the error
        // toast.
        @Override
        public Gson parseResponse(String rawJsonData, boolean isFromCache) {
            return null;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, Gson response) {

            Toast.makeText(Main2Activity.this, getString(R.string.error_status), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Gson response) {

        }
    };


    /**
     * Takes whole metres per second and shows truncated km/h: 25 m/s becomes 90.0, shown as "90".
     */
    public void updateSpeed(int speed)
    {
        Log.e("amapspeed", " onGetSpeed : " + speed);
        double speed_3 = speed * 3.6;
        realSpeedTv.setText(""+(int)speed_3);

        // The meter branch touches VIP-only views, so it must run only when the VIP layout was
        // inflated.
        if (isUpgradeSkin)
        {
            // targetSpeed is read by SpeedSmoothTask on the Timer thread, which eases the needle
            // toward it.
            targetSpeed = (float) speed_3;


            // The peak only rises; a new peak at 0 km/h is shown as "0".
            if (targetSpeed > peakSpeed)
            {
                peakSpeed = targetSpeed;
                if (speed_3 > 0) {
                    tv_maxspeed_value.setText(""+(int)peakSpeed);
                } else {
                    tv_maxspeed_value.setText("0");
                }
            }


            // Blue fades as speed rises: at 90 km/h alpha is (140−90)/140 ≈ 0.36, and at 0 it is
            // 1.
            float alpha = ((float)140-targetSpeed)/(float)140;
            AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
            animation.setDuration(0);
            animation.setFillAfter(true);
            img_circle_blue.startAnimation(animation);

            // Red grows as speed rises: at 90 km/h alpha is 0.9; a zero-duration animation with
            // fill-after holds the value.
            float alpha_red = targetSpeed/(float)100;
            AlphaAnimation animation_red = new AlphaAnimation(alpha_red, alpha_red);
            animation_red.setDuration(0);
            animation_red.setFillAfter(true);
            img_circle_red.startAnimation(animation_red);
        }

    }

    //改變SPEED ANIMATION
    //----------------------------------------------------------------------------------------------------
    public void showRoadInfo(String rmdtype,String rmd,String roadname,String address,String user,int reportId,int space) {

        // A final copy of the duration for the runnable that closes the bar.
        final int time = space;
        if(rmdtype.equals("報告"))
        {
            // Reports show "前方有" plus the road name, and rmd is a drawable name, not a speed.
            String type_name = "前方有";
            String roadname_str = type_name + roadname;
            addressTv.setVisibility(View.VISIBLE);
            Log.i("Main2RoadTest","(Report)roadNameTv = " + roadname_str);
            Log.i("Main2RoadTest","(Report)speed = " + rmd);
            addressTv.setText(roadname_str);

            // getIdentifier returns 0 when no drawable has that name.
            int ID = getApplicationContext().getResources().getIdentifier(rmd,"drawable",getPackageName());
            speedImg.setImageResource(ID);


        } else {
            addressTv.setVisibility(View.VISIBLE);
            Log.i("Main2RoadTest", "(GEO)roadNameTv = " + address);
            Log.i("Main2RoadTest", "(GEO)speed = " + rmd);
            addressTv.setText(address);

            // speedMap and speeds are parallel: "70" matches index 2 and shows speed70, and "0"
            // matches index 8 and shows the non-fixed limit icon; no match leaves the icon as it
            // is.
            for(int i = 0 ; i < speedMap.length ; i ++){
                Log.i("Main2RoadTest","speed = " + rmd + " speedMap[" + i + "]" + speedMap[i] + " Integer.parseInt(speed) == speeds[i] : ");
                // rmd must be a decimal number here, or parseInt throws NumberFormatException.
                if(Integer.parseInt(rmd) == speedMap[i]){
                    curSpeedLimitIcon = speeds[i];
                    speedImg.setImageResource(speeds[i]);
                }
            }

        }
        // Only one bar runs at a time: a pop while it is open changes the text and icon but does
        // not extend the close time.
        if(speechStart == false) {
            speechStart = true;
            showSpeechBar(true,space);
            // The bar closes after "space" ms on the main looper, and speechStart is cleared so
            // the next pop can open it again.
            Handler handler = new Handler(Looper.getMainLooper());

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    speechStart = false;
                    showSpeechBar(false,time);
                }
            }, space);
        }


    }

    /**
     * Records the last speed-limit icon chosen by showRoadInfo; report icons do not change it.
     */
    public int curSpeedLimitIcon = R.drawable.speed50;
    public boolean speechStart = false;

    /**
     * Kept in the same order as speedMap; the two arrays must stay the same length and aligned.
     */
    public int[] speeds = new int[]{
            R.drawable.speed50,
            R.drawable.speed60,
            R.drawable.speed70,
            R.drawable.speed80,
            R.drawable.speed90,
            R.drawable.speed100,
            R.drawable.speed110,
            R.drawable.speed30,
            R.drawable.nonfix_speedlimit
    };

    /**
     * Limits in km/h; 0 stands for the variable-speed case set in the POP branch.
     */
    public int[] speedMap = new int[]{
            50,
            60,
            70,
            80,
            90,
            100,
            110,
            30,
            0
    };

    /**
     * Opening shows the speed frame and runs 20 dot-animation steps over "space" ms; closing hides
     * the frame and the address text.
     */
    public void showSpeechBar(boolean open, int space)
    {

        if(open)
        {
            speedFl.setVisibility(View.VISIBLE);
            DotAnimator animator = new DotAnimator(dotImg);
            animator.setCount(20);
            animator.setDuration(space);
            animator.start();

        }
        else
        {
            speedFl.setVisibility(View.INVISIBLE);
            addressTv.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * Set by showLogoutDialog so its button listeners and onDestroy can dismiss it.
     */
    public AlertDialog logoutDialog;

    //VIP 指針平滑移動
    public class SpeedSmoothTask extends TimerTask
    {

        @Override
        public void run()
        {
            // Each 10 ms tick moves the needle 1/14 of the gap: from 0 toward 70 it shows 5.0,
            // then about 9.64, and it closes in within about a second.
            displayedSpeed += (targetSpeed - displayedSpeed) / 14.0F;
            // Keeps the needle from turning below zero.
            if (displayedSpeed < 0.0F) {
                displayedSpeed = 0.0F;
            }
            // Only the arrival of the message matters; handleMessage reads displayedSpeed itself.
            needle_handler.obtainMessage(1).sendToTarget();
        }
    }

    /**
     * While true, onBroadcast ignores login_success and hash_update after calling super.
     */
    public boolean broadcastsPaused = false;

    @Override
    public void onBroadcast(Context context, Intent intent)
    {
        super.onBroadcast(context, intent);

        Log.e("debug_app", "onReceiveBroadcast:");

        if (broadcastsPaused)
        {
            return;
        }
        if (intent.getAction().equals("login_success"))
        {
            // Reloads the signed-in customer and stores its id as login_id before updating the
            // popup entries.
            customer = customerStore.getCustomer();

            PrefsHelper.putLong(this, "login_id", customer.getId());

            if (customer.getName() != null && !customer.getName().isEmpty()) {
                nameTv.setText(customer.getName());
                nameTv.setVisibility(View.VISIBLE);
                loginTv.setVisibility(View.GONE);
                logOutTv.setVisibility(View.VISIBLE);
            } else {
                nameTv.setVisibility(View.GONE);
                loginTv.setVisibility(View.VISIBLE);
                logOutTv.setVisibility(View.GONE);
            }
        }
        // UpdateMediaService's poll: a hash other than the one last heard shows the "new" marker.
        if (intent.getAction().equals("hash_update"))
        {
            // A missing extra gives null, which never equals the saved string, so that marker
            // shows as unread.
            isNonVipHasPhotoRead = PrefsHelper.getString(this, "speed_hash", "").equals(intent.getStringExtra("hash_speed"));
            isNonVipHasTransferRead = PrefsHelper.getString(this, "traffic_hash", "").equals(intent.getStringExtra("hash_traffic"));
            imgPhoto.setVisibility(isNonVipHasPhotoRead ? View.GONE : View.VISIBLE);
            imgTransfer.setVisibility(isNonVipHasTransferRead ? View.GONE : View.VISIBLE);
        }
    }


    /**
     * Written on the Timer thread by SpeedSmoothTask and read on the main thread by
     * needle_handler.
     */
    public float displayedSpeed = 0.0F;
    /**
     * Set true when Mobile Ads initialisation or banner loading throws; ads then stay off for this
     * instance.
     */
    public boolean isAddsDisabled = false;
    public Bitmap topBanner;
    public Bitmap bottomBanner;
    public float targetSpeed = 0.0F;
    /**
     * The highest km/h seen on the VIP meter since start or since the last tap on the max-speed
     * box.
     */
    public float peakSpeed = 0.0F;

    public String lastSpeechType;

    /**
     * The confirm button opens the VIP page; the dialog has no other button.
     */
    public void showUpgradeDialog(Activity act) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle(getResources().getString(R.string.SYS_MSG));
        alertDialog.setMessage(getResources().getString(R.string.upgrade_vip));
        alertDialog.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent(act , VipMessageActivity.class);
                startActivity(intent);

                dialog.dismiss();
            }
        });

        alertDialog.create().show();
    }

    /**
     * The key says which reminder this is, and which preference its buttons set so it is not shown
     * again.
     */
    public void showExpiryReminder(String msg, String key, Activity act) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(act);

        alertDialog.setTitle(getResources().getString(R.string.SYS_MSG));
        alertDialog.setMessage(msg);

        // The key is compared with ==, which matches because callers pass these same string
        // literals; only the second reminder gets the button that stops it for good.
        if (key == "secexp_datereminder") {
            alertDialog.setNeutralButton("不需再提醒", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    PrefsHelper.putBoolean(act, "secexp_datereminder", true);
                    dialog.dismiss();
                }
            });
        }

        // "返回" marks only the first reminder as seen, so the second reminder returns on each start
        // until "不需再提醒" is pressed.
        alertDialog.setNegativeButton("返回", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                if (key == "exp_datereminder") {
                    PrefsHelper.putBoolean(act, "exp_datereminder", true);
                }
                dialog.dismiss();
            }
        });
        // "前往付費" also marks the first reminder as seen, then opens the VIP page.
        alertDialog.setPositiveButton("前往付費", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (key == "exp_datereminder") {
                    PrefsHelper.putBoolean(act, "exp_datereminder", true);
                }
                Intent intent = new Intent(act, VipMessageActivity.class);
                startActivity(intent);
                dialog.dismiss();
            }
        });
        // Kept in ad3 so onDestroy can dismiss the reminder if it is still showing.
        ad3 = alertDialog.create();
        ad3.show();
    }
}
