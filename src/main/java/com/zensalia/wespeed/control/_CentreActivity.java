/*
 * Runs a screen that lists coupons from the backend and offers a free VIP trial, which the user
 * earns by watching a rewarded ad. onCreate binds RemoteService, logs an analytics event and wires
 * the views. Once the service connects, two backend requests run: one fills the coupon list and
 * top banner, the other fills the mission panel. A mission reply with a title wires the trial
 * button and loads the rewarded ad. Earning the reward sends the trial request, and its reply
 * stores VIP state and feature flags in PrefsHelper. The shared flags trialClaimed and
 * rewardEarned decide what a tap on the trial button or the back button does.
 */
package com.zensalia.wespeed.control;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.zensalia.wespeed.R;
import com.zensalia.wespeed.model.Customer;
import com.zensalia.wespeed.model.RemoteService;
import com.cyteLin.notify.ActivityContext;
import com.cyteLin.notify.ApiClient;
import com.common.notify.Coupon;
import com.common.notify.CouponAdapter;
import com.cyteLin.notify.HttpClient2;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.cyteLin.notify.PrefsHelper;
import com.cyteLin.notify.ToastHelper;
import com.cyteLin.notify.UrlParamBuilder;
import com.cyteLin.notify.UserLevelInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class _CentreActivity extends AppCompatActivity {
    private ImageView topBanner;
    private Button freeVipButton;
    /**
     * True while a scroll has made the back button visible. showButton and hideButton test it, so
     * each fade runs only once per change of state and not on every scroll event.
     */
    private boolean buttonVisible = false;
    private Animation fadeIn, fadeOut;
    /**
     * Created on the main thread, so hideButtonTask runs there and may touch views directly.
     */
    private Handler handler = new Handler();
    /**
     * Set when the stored trial time is still ahead, or when no rewarded ad can fill the request.
     * While it is set, a tap on the trial button shows the already-claimed toast instead of an ad.
     */
    private boolean trialClaimed = false;
    /**
     * Set once the ad reward is granted or the trial reply succeeds. From then on the back button
     * shows the appConfig prompt instead of closing the screen.
     */
    private boolean rewardEarned = false;
    private RewardedAd rewardedAd;
    private LinearLayout missionLayer;
    /**
     * Holds the last dialog built by vipTrialCallback, so onDestroy can dismiss it if it is still
     * showing.
     */
    private AlertDialog dialog;

    RecyclerView advRecyclerView;
    CouponAdapter adapter;

    private FirebaseAnalytics analytics;
    private ApiClient userManager;
    private Customer customer;
    ImageView backButton;
    private TextView missionTitle, missionDesc;

    private AdView adView;
    NestedScrollView scrollView;

    RemoteService remoteService;
    UserLevelInfo appConfig;

    /**
     * Filled by couponCallback. Each successful reply appends to this list, and every adapter
     * built in setupAdapter reads this same list.
     */
    ArrayList<Coupon> coupons = new ArrayList<>();

    /**
     * Both backend requests need remoteService, so they start here rather than in onCreate.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            remoteService = ((RemoteService.RemoteServiceBinder) iBinder).getService();
            requestCoupons();
            requestEarnVip();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the field also makes onDestroy skip unbindService.
            remoteService = null;
        }
    };

    /**
     * Reads the time, stored by vipTrialCallback, until which the trial counts as claimed. The
     * current time is formatted and parsed back with the same pattern, so both dates have
     * whole-second precision in the default time zone. If the stored time is, say, one hour ahead,
     * the button shows the done label and trialClaimed is set. Once that time has passed, the
     * button is enabled with the claim label. An empty pref, or a string that fails to parse,
     * leaves the button as laid out.
     */
    private void checkTrialTime() {
        String trialvipTime = PrefsHelper.getString(getApplicationContext(), "is_trialvip_active", "");
        Log.e("advdebug", "check time : "+trialvipTime);
        if (trialvipTime != null && !trialvipTime.equals("")) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String currentDateandTime = sdf.format(Calendar.getInstance().getTime());
                Date curTime = sdf.parse(currentDateandTime);
                Date avaTime = sdf.parse(trialvipTime);
                Log.e("debug_viptrial", "avaTime:" + avaTime.getTime() + " - " + avaTime);
                Log.e("debug_viptrial", "curTime:" + curTime.getTime() + " - " + curTime);
                if (curTime.getTime() < avaTime.getTime()) {
                    Log.e("debug_viptrial", "not pass time");
                    freeVipButton.setText("已完成");
                    trialClaimed = true;
                } else {
                    Log.e("debug_viptrial", "pass time");
                    freeVipButton.setText("領取");
                    freeVipButton.setEnabled(true);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Names the member (customer is set in onCreate), so is_like and is_view in the reply are
     * the member's own.
     */
    private void requestCoupons() {
        String url = "https://app.backend.example/index.php?file=api_coupon";
        // Runs only from onServiceConnected, so remoteService is set here. The reply goes to
        // couponCallback.
        remoteService.<Gson>sendConcatenatedAlt(url, UrlParamBuilder.append("", "member_id", String.valueOf(customer.getId())), couponCallback);
    }

    /**
     * Also sets the customer field, which the coupon requests and the trial request read later, so
     * this must run in onCreate before any backend callback. Returns null unless the customer has
     * a non-zero id and a non-empty name; logEvent then gets no parameters.
     */
    private Bundle buildAnalyticsBundle() {
        userManager = new ApiClient(new ActivityContext(this));
        customer = userManager.getCustomer();

        if (customer.getId() != 0 && customer.getName() != null && !customer.getName().isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putLong("user_id", customer.getId());
            bundle.putInt("sex", customer.getSex());
            bundle.putInt("vehicle_category", customer.getVehicle_category());
            bundle.putInt("live_area", customer.getLive_area());
            return bundle;
        }
        return null;
    }

    private void requestEarnVip() {
        String url = "https://app.backend.example/index.php?file=api_earnvip";
        // Sends no parameters. earnVipCallback decides from the reply whether the mission panel
        // and the trial button appear.
        remoteService.<Gson>sendConcatenatedAlt(url, null, earnVipCallback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout._activity_center);

        Intent intent = new Intent(this, RemoteService.class);
        // onServiceConnected is delivered on the main thread, so it cannot run until onCreate has
        // returned and buildAnalyticsBundle has set customer.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        try {
            appConfig = new UserLevelInfo(this);
        } catch (JSONException e) {
            // A config that fails to parse stops the activity with an unchecked exception.
            throw new RuntimeException(e);
        }

        analytics = FirebaseAnalytics.getInstance(this);
        analytics.logEvent("advsCentre_main", buildAnalyticsBundle());

        initAnimations();

        backButton = findViewById(R.id._activity_center_backbtn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rewardEarned) {
                    appConfig.showPrompt(getApplicationContext());
                }
                else {
                    finish();
                }
            }
        });

        topBanner = findViewById(R.id._activity_center_topbanner);
        freeVipButton = findViewById(R.id._activity_center_freevipbtn);
        missionLayer = findViewById(R.id._activity_center_mission_layer);
        missionTitle = findViewById(R.id._activity_center_mission_title);
        missionDesc = findViewById(R.id._activity_center_mission_desc);

        scrollView = findViewById(R.id._activity_center_scrollview);
        // Each scroll shows the back button and restarts a 2-second timer, so the button fades out
        // only after scrolling has stopped for that long.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                showButton();

                // Remove any previous callbacks and post a new delayed task
                handler.removeCallbacks(hideButtonTask);
                handler.postDelayed(hideButtonTask, 2000); // 2 seconds delay
            }
        });

        advRecyclerView = findViewById(R.id._activity_center_advrecyclerview);
        advRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Runs before setupFreeVipButton can be called, so trialClaimed may already be set by the
        // time the button is wired.
        checkTrialTime();

        initAds();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only while connected. If the service has already disconnected, the field is null
        // and this step is skipped.
        if (remoteService != null) {
            unbindService(serviceConnection);
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void hideButton() {
        if (buttonVisible) {
            buttonVisible = false;
            Log.e("adv", "hideButton");
            backButton.startAnimation(fadeOut);
            // INVISIBLE rather than GONE, so the button keeps its space and the layout does not
            // shift.
            backButton.setVisibility(View.INVISIBLE);
        }
    }

    private void initAnimations() {
        fadeIn = new AlphaAnimation(0f, 1f);
        // The fade-in takes 500 ms and the fade-out 1000 ms.
        fadeIn.setDuration(500);

        fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setDuration(1000);
    }

    private void initAds() {

        LinearLayout googleAdLayer = findViewById(R.id._activity_center_googleadvlayer);
        adView = findViewById(R.id._activity_center_adv);

        try {
            // The banner ad is requested only after the SDK reports that initialization is
            // complete. If initialize throws, the whole ad layer is hidden instead.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                }
            });
        } catch (Exception e) {
            googleAdLayer.setVisibility(View.GONE);
        }
    }

    private void setupAdapter() {

        Log.e("advs", "adv size : "+coupons.size());
        // Called once per coupon reply. Each call builds a new adapter over the shared coupons
        // list and passes on remoteService, customer and analytics.
        adapter = new CouponAdapter(_CentreActivity.this, coupons, remoteService, customer, analytics);
        advRecyclerView.setAdapter(adapter);
    }

    private void loadBanner(String bannerUrl, String bannerLink) {

        // Glide loads the image asynchronously into topBanner. A tap opens bannerLink in whatever
        // app handles ACTION_VIEW for that URI.
        Glide.with(this)
                .load(bannerUrl)
                .into(topBanner);

        topBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(bannerLink));
                startActivity(intent);
            }
        });
    }

    /**
     * Wires the trial button and starts loading the rewarded ad at the same time. Until onAdLoaded
     * sets rewardedAd, a tap that passes the VIP and claimed checks does nothing.
     */
    private void setupFreeVipButton() {

        freeVipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // vipTrialCallback writes is_vip as "1" on success, and that value blocks any
                // further claim here.
                if (PrefsHelper.getString(getApplicationContext(), "is_vip", "").equals("1")) {
                    ToastHelper.show(getApplicationContext(), "你已是VIP，無法領取");
                    freeVipButton.setText("已完成");
                    return;
                }

                if (!trialClaimed) {
                    if (rewardedAd != null) {
                        // The reward listener runs only once the user has earned the reward, so
                        // closing the ad early sends no trial request.
                        rewardedAd.show(_CentreActivity.this, new OnUserEarnedRewardListener() {
                            @Override
                            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                                Log.d("debug_viptrial", "Ad Reward earnded : " + rewardItem.getType());
                                int rewardAmount = rewardItem.getAmount();

                                // Set here, before the backend replies, so the dismiss callback
                                // can already show the done label.
                                rewardEarned = true;

                                String urlStr = "https://app.backend.example/index.php?file=api_vipTrial&av=5&member_id="+customer.getId()+"&at="+customer.getAccess_token();
                                // The access token is left out of the log
                                Log.e("adv", "viptrial url : "+urlStr.substring(0, urlStr.indexOf("&at=")));
                                // The member id and access token travel as query parameters. The
                                // reply is handled by vipTrialCallback.
                                HttpClient2.send(urlStr, null, vipTrialCallback);
                            }
                        });

                        // On dismissal or on a show failure, the field is cleared, so each loaded
                        // ad is shown at most once.
                        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                super.onAdDismissedFullScreenContent();
                                Log.e("adv", "onAdDismissedFullScreenContent");
                                rewardedAd = null;
                                if (rewardEarned) {
                                    freeVipButton.setText("已完成");
                                }
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                super.onAdFailedToShowFullScreenContent(adError);
                                // Called when fullscreen content failed to show.
                                rewardedAd = null;
                            }

                            @Override
                            public void onAdImpression() {
                                super.onAdImpression();
                                // Called when an impression is recorded for an ad.
                                Log.e("adv", "onAdImpression");
                            }
                        });
                    }
                } else {
                    ToastHelper.show(getApplicationContext(), "你今天已經領取了免費VIP獎勵");
                    freeVipButton.setText("已完成");
                }
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        // The ad unit id is read from the banner_freevip_period string resource.
        RewardedAd.load(this, getString(R.string.banner_freevip_period),
        adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                // Handle the error.
                Log.d("advdebug", loadAdError.toString());
                Log.d("advdebug", String.valueOf(loadAdError.getResponseInfo()));
                rewardedAd = null;
                // Code 3: no ad available to fill the request
                if (loadAdError.getCode() == 3) {
                    // With no ad to fill the request, the button behaves as if the trial were
                    // already claimed.
                    trialClaimed = true;
                    freeVipButton.setText("已完成");
                }
            }

            @Override
            public void onAdLoaded(@NonNull RewardedAd ad) {
                Log.d("advdebug", "Ad was loaded.");
                rewardedAd = ad;

            }
        });
    }

    /**
     * parseResponse returns null, so response is always null here and the raw JSON is parsed by
     * hand. A missing key or wrong type throws, and the exception is caught and logged. Entries
     * parsed before the bad one stay in coupons, but setupAdapter is not called for that reply.
     */
    BaseJsonHttpResponseHandler<Gson> couponCallback = new BaseJsonHttpResponseHandler<Gson>() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String rawJson, Gson response) {
            try {

                Log.e("advs", "rawJson : "+rawJson);
                JSONObject json_obj = new JSONObject(rawJson);
                if (!json_obj.getString("result").equals("success")) {
                    return;
                }

                // Every element must carry all the fields read below. For example, an entry
                // without "views" ends the loop at that index.
                JSONArray advArray = json_obj.getJSONArray("data");
                for (int i = 0; i < advArray.length(); i++) {
                    Coupon coupon = new Coupon(advArray.getJSONObject(i).getInt("coupon_id"),
                            advArray.getJSONObject(i).getString("image_id"),
                            advArray.getJSONObject(i).getString("title"),
                            advArray.getJSONObject(i).getString("details"),
                            advArray.getJSONObject(i).getInt("like"),
                            advArray.getJSONObject(i).getInt("views"),
                            advArray.getJSONObject(i).getString("action_1"),
                            advArray.getJSONObject(i).getString("action_1_label"),
                            advArray.getJSONObject(i).getString("action_2"),
                            advArray.getJSONObject(i).getString("action_2_label"),
                            advArray.getJSONObject(i).getInt("sort_order"),
                            advArray.getJSONObject(i).getString("status"),
                            advArray.getJSONObject(i).getBoolean("is_like"),
                            advArray.getJSONObject(i).getBoolean("is_view")
                            );
                    coupons.add(coupon);
                }
                // The adapter is set before the banner is read, so a reply without a banner object
                // still shows the list.
                setupAdapter();

                JSONObject bannerObj = json_obj.getJSONObject("banner");
                loadBanner(bannerObj.getString("image_id"), bannerObj.getString("link_android"));

            } catch (Exception e) {
                Log.e("advs", e.toString());
            }

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable error, String rawJson, Gson errorResponse) {

        }

        @Override
        public Gson parseResponse(String rawJson, boolean isFailure) {
            return null;
        }
    };

    /**
     * A reply whose earnvip_title is null or empty hides the mission panel. In that case the trial
     * button is never wired and the rewarded ad is never loaded.
     */
    BaseJsonHttpResponseHandler<Gson> earnVipCallback = new BaseJsonHttpResponseHandler<Gson>() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String rawJson, Gson response) {
            try {

                Log.e("advs", "rawJson : "+rawJson);
                JSONObject json_obj = new JSONObject(rawJson);
                if (!json_obj.getString("result").equals("success")) {
                    return;
                }

                JSONObject dataObj = json_obj.getJSONObject("data");

                if (dataObj.isNull("earnvip_title") || dataObj.getString("earnvip_title").equals("")) {
                    missionLayer.setVisibility(View.GONE);
                } else {
                    missionTitle.setText(dataObj.getString("earnvip_title"));
                    missionDesc.setText(dataObj.getString("earnvip_description"));

                    setupFreeVipButton();
                }

            } catch (Exception e) {
                Log.e("advs", e.toString());
            }

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable error, String rawJson, Gson errorResponse) {

        }

        @Override
        public Gson parseResponse(String rawJson, boolean isFailure) {
            return null;
        }
    };

    /**
     * Handles the trial reply. An invalid_24hours error stores available_time and shows a dialog;
     * checkTrialTime then treats the trial as claimed until that time. Other errors return without
     * any change. A JSONException, such as one from a missing expire_date, is rethrown unchecked.
     */
    BaseJsonHttpResponseHandler vipTrialCallback = new BaseJsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String rawJson, Object response) {
            try {
                Log.e("debug_viptrial", "viptrial response : " + rawJson);
                JSONObject dataObj = new JSONObject(rawJson);
                if (dataObj.getString("result").equals("error")) {
                    if (dataObj.getString("error").equals("invalid_24hours")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(_CentreActivity.this);
                        builder.setTitle(getResources().getString(R.string.SYS_MSG));
                        builder.setMessage("你今天已經領取了免費VIP獎勵");

                        String available_time = dataObj.getString("available_time");
                        Log.e("debug_viptrial", "available time : "+available_time);

                        PrefsHelper.putString(getApplicationContext(), "is_trialvip_active", available_time);

                        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        dialog = builder.create();
                        dialog.show();
                    }

                    return;
                } else if (dataObj.getString("result").equals("success")) {

                    // An empty expire_date grants no VIP, but the level name and feature flags
                    // below are still stored.
                    if (!dataObj.getString("expire_date").isEmpty()) {
                        String expire_date = dataObj.getString("expire_date");
                        String available_time = dataObj.getString("available_time");
                        PrefsHelper.putString(getApplicationContext(), "vip_list", dataObj.getJSONArray("vip_list").toString());
                        PrefsHelper.putString(getApplicationContext(), "vip_expire_date", expire_date);
                        // From now on a tap on the trial button shows the already-VIP toast.
                        PrefsHelper.putString(getApplicationContext(), "is_vip", "1");

                        // Stored so that a later visit marks the trial as claimed until this time
                        // passes.
                        PrefsHelper.putString(getApplicationContext(), "is_trialvip_active", available_time);

                        rewardEarned = true;

                        AlertDialog.Builder builder = new AlertDialog.Builder(_CentreActivity.this);
                        builder.setTitle(getResources().getString(R.string.SYS_MSG));
                        builder.setMessage("你已獲得3小時免費VIP獎勵");

                        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        dialog = builder.create();
                        dialog.show();
                    }

                    // A null or absent level name leaves the stored one unchanged.
                    if (!dataObj.isNull("users_level_name")) {
                        PrefsHelper.putString(getApplicationContext(), "users_level_name", dataObj.getString("users_level_name"));
                    }

                    // Each key that is present and non-null is copied as an int pref under the
                    // same name. For example, a reply with func_carplay 1 and no func_theme2
                    // stores func_carplay = 1 and leaves func_theme2 untouched. A non-numeric
                    // value makes getInt throw.
                    String[] indexs = {"func_theme1", "func_theme2", "func_theme3", "func_theme4", "func_traffic_broadcast", "func_speed_broadcast", "func_carplay"};
                    for (String i : indexs) {
                        if (!dataObj.isNull(i)) {
                            PrefsHelper.putInt(getApplicationContext(), i, dataObj.getInt(i));
                            System.out.println("debug_du [data:" + dataObj.getInt(i) + " | indexs:" + i + "]");
                        }
                    }
                }

            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable error, String rawJson, Object errorResponse) {

        }

        @Override
        public Object parseResponse(String rawJson, boolean isFailure) {
            return null;
        }
    };

    /**
     * Posted by the scroll listener. Because it is removed and reposted on every scroll, only the
     * timer from the last scroll fires.
     */
    private Runnable hideButtonTask = new Runnable() {
        @Override
        public void run() {
            hideButton(); // Executes hide method after 2 seconds
        }
    };

    private void showButton() {
        if (!buttonVisible) {
            Log.e("adv", "showButton");
            buttonVisible = true;
            backButton.startAnimation(fadeIn);
            backButton.setVisibility(View.VISIBLE);
        }
    }
}
