/*
 * Shows a full-screen interstitial ad chosen by the "banner_type" extra, then closes itself.
 * onCreate starts loading the ad unit for "transfer" or "photo", then calls showBannerAd, which
 * advances a per-type rotation index kept in PrefsHelper. When the ad loads, adLoadCallback stores
 * it, attaches fullScreenContentCallback and shows it, then logs the impression with the server
 * unless the current rotation slot has a custom URL. Dismissal, show failure and load failure all
 * end in gotoMain, which finishes the activity.
 */
package com.zensalia.wespeed.control;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.gson.Gson;
import com.zensalia.wespeed.R;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.cyteLin.notify.PrefsHelper;

import org.apache.http.Header;

public class FullBannerActivity extends BaseActivity {

    /**
     * Compared case-insensitively with "transfer" and "photo".
     */
    public String bannerType;
    public InterstitialAd interstitialAd;
    // Attached to the interstitial once it has been loaded
    private FullScreenContentCallback fullScreenContentCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The starting intent must carry a "banner_type" extra; with no extras at all getExtras()
        // returns null.
        bannerType = getIntent().getExtras().getString("banner_type");
        // close_second 預設 10 秒
        final int second = PrefsHelper.getInt(FullBannerActivity.this, "close_fullbanner_second", 10);
        setBannerLayout();
        AdRequest adRequest = new AdRequest.Builder().build();


        // Only these two types start a load, each with its own ad unit string.
        if (bannerType.equalsIgnoreCase("transfer")) {
            Log.e("debug_hong", "banner_type:transfer");
            InterstitialAd.load(this,getString(R.string.full_traffic_ad_unit_id), adRequest, adLoadCallback);

        } else if (bannerType.equalsIgnoreCase("photo")) {

            Log.e("debug_hong", "banner_type:photo");
            InterstitialAd.load(this,getString(R.string.full_speed_ad_unit_id), adRequest, adLoadCallback);
        }

        // Both the dismissal and show-failure paths clear the ad and finish, so the screen closes
        // once the ad is gone.
        fullScreenContentCallback = new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                // Called when a click is recorded for an ad.
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                // Set the ad reference to null so you don't show the ad a second time.
                interstitialAd = null;
                gotoMain();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Called when ad fails to show.
                interstitialAd = null;
                gotoMain();
            }

            @Override
            public void onAdImpression() {
                // Called when an impression is recorded for an ad.
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Called when ad is shown.
            }
        };
        // The load just requested is asynchronous, so interstitialAd is normally still null here.
        // This call then mainly advances the rotation index, and the ad itself is shown from
        // onAdLoaded.
        showBannerAd();
    }

    /**
     * Only finishes this activity.
     */
    public final void gotoMain() {
        Log.e("debug_hong","gotoMain");
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public final void setBannerLayout() {
        setContentView(R.layout.activity_fullpage_banner);
    }

    /**
     * Rotation: index is the stored value plus 1, wrapping to 1 past the count. For example, with
     * a count of 3 and stored 3, index becomes 4 and then 1. The ad is shown only when that slot's
     * URL is empty and an ad is loaded. When slot 1's link is "yahoo_banner", nothing runs and the
     * index is not advanced.
     */
    public final void showBannerAd() {
        int index;
        // A zero count skips rotation and falls through to the final branch.
        if (bannerType.equalsIgnoreCase("transfer") && PrefsHelper.getInt(FullBannerActivity.this, "traffic_full_nums",0) != 0 ) {
            String link = PrefsHelper.getString(FullBannerActivity.this, "1_traffic_full_link", "");
            if (link.equalsIgnoreCase("yahoo_banner")) {
            } else {
                index = PrefsHelper.getInt(FullBannerActivity.this, "index_traffic_full",0) + 1;
                int b_number = PrefsHelper.getInt(FullBannerActivity.this, "traffic_full_nums",0);
                if(index>b_number){
                    index = 1;
                }
                String url = PrefsHelper.getString(FullBannerActivity.this, index+"_traffic_full_url","");
                if (!url.equals("")) {
                }else{
                    if (interstitialAd != null) {
                        interstitialAd.show(FullBannerActivity.this);
                    }
                }
                // Stored whether or not an ad was shown, so each visit moves the rotation on.
                PrefsHelper.putInt(FullBannerActivity.this, "index_traffic_full", index);
                Log.e("debug_hong","index_traffic_full:"+index);
            }

        } else if (bannerType.equalsIgnoreCase("photo") && PrefsHelper.getInt(FullBannerActivity.this, "speed_full_nums",0) != 0 ) {
            String link = PrefsHelper.getString(FullBannerActivity.this, "1_speed_full_link", "");
            if (link.equalsIgnoreCase("yahoo_banner")) {
            } else {
                index = PrefsHelper.getInt(FullBannerActivity.this, "index_speed_full",0) + 1;
                int b_number = PrefsHelper.getInt(FullBannerActivity.this, "speed_full_nums",0);
                if(index>b_number){
                    index = 1;
                }
                String url = PrefsHelper.getString(FullBannerActivity.this, index+"_speed_full_url","");
                if (!url.equals("")) {
                }else{
                    if (interstitialAd != null) {
                        interstitialAd.show(FullBannerActivity.this);
                    }
                }
                // Same rotation as the transfer branch, kept under the speed keys.
                PrefsHelper.putInt(FullBannerActivity.this, "index_speed_full", index);
                Log.e("debug_hong","index_speed_full:"+index);
            }

        } else {
            if (interstitialAd != null) {
                interstitialAd.show(this);
            }
        }

    }


    public InterstitialAdLoadCallback adLoadCallback = new InterstitialAdLoadCallback() {
        @Override
        public void onAdLoaded(InterstitialAd ad) {
            interstitialAd = ad;
            interstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
            // Shown as soon as it loads, independent of showBannerAd's conditions.
            interstitialAd.show(FullBannerActivity.this);

            if (remoteService != null) {
                String banner_id;
                if (bannerType.equalsIgnoreCase("transfer")) {
                    int index = PrefsHelper.getInt(FullBannerActivity.this, "index_traffic_full",0);
                    // Reads the index showBannerAd already saved; if that slot has a custom URL,
                    // no log is sent.
                    if(!PrefsHelper.getString(FullBannerActivity.this, index+"_traffic_full_url","").equals("")) return;
                    banner_id = PrefsHelper.getString(FullBannerActivity.this, index+"_traffic_full_banner_id","");
                    // The random number in the query makes every log URL distinct.
                    remoteService.sendConcatenatedAlt("https://portal.example/index.php?c=api&av=5&a=adlog&"+Math.random()+"&banner_id="+banner_id,null,logCallback);
                }else{
                    int index = PrefsHelper.getInt(FullBannerActivity.this, "index_speed_full",0);
                    if(!PrefsHelper.getString(FullBannerActivity.this, index+"_speed_full_url","").equals("")) return;
                    banner_id = PrefsHelper.getString(FullBannerActivity.this, index+"_speed_full_banner_id","");

                    remoteService.sendConcatenatedAlt("https://portal.example/index.php?c=api&av=5&a=adlog&"+Math.random()+"&banner_id="+banner_id,null,logCallback);
                }
            }
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            // Handle the error: nothing will be shown, so the screen closes.
            interstitialAd = null;
            gotoMain();

        }
    };
    /**
     * The server's reply to the log is ignored; only a failed request shows an error toast.
     */
    public BaseJsonHttpResponseHandler<Gson> logCallback = new BaseJsonHttpResponseHandler<Gson>() {
        @Override
        public Gson parseResponse(String json, boolean gotException) {
            return null;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Gson response) {

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                         String rawJsonResponse, Gson errorResponse) {
            Toast.makeText(FullBannerActivity.this, getString(R.string.error_status), Toast.LENGTH_SHORT).show();
        }
    };
}
