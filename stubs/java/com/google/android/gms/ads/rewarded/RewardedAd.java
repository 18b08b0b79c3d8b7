// Stand-in for Google Mobile Ads (not served): loads report no fill unless a test's own code calls
// setFillForTest(true); a filled ad's show grants one reward and is then dismissed.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public abstract class RewardedAd {

    private static boolean fill;

    RewardedAd() {
    }

    /** Called only by tests: makes the following loads fill (true) or report no fill again. */
    public static void setFillForTest(boolean fill) {
        RewardedAd.fill = fill;
    }

    /** Answers on the main looper, never inside this call. */
    public static void load(Context context, String adUnitId, AdRequest request,
                            final RewardedAdLoadCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        if (fill) {
            main.post(() -> callback.onAdLoaded(new Filled()));
            return;
        }
        main.post(() -> callback.onAdFailedToLoad(
                new LoadAdError(LoadAdError.ERROR_CODE_NO_FILL, "No fill: no ads are served here.")));
    }

    public abstract void show(Activity activity, OnUserEarnedRewardListener listener);

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    /** An ad watched to the end: one reward, then dismissed. */
    private static class Filled extends RewardedAd {
        private FullScreenContentCallback contentCallback;

        @Override
        public void show(Activity activity, OnUserEarnedRewardListener listener) {
            // Only the reward and the dismissal are reported; the SDK's
            // onAdShowedFullScreenContent and onAdImpression never fire here.
            new Handler(Looper.getMainLooper()).post(() -> {
                listener.onUserEarnedReward(new RewardItem() {
                    @Override
                    public String getType() {
                        // The type and amount are fixed here, whereas in the SDK they come from
                        // the ad unit's reward settings.
                        return "reward";
                    }

                    @Override
                    public int getAmount() {
                        return 1;
                    }
                });
                if (contentCallback != null) {
                    contentCallback.onAdDismissedFullScreenContent();
                }
            });
        }

        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            contentCallback = callback;
        }
    }
}
