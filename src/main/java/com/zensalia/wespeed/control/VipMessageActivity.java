package com.zensalia.wespeed.control;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.denzcoskun.imageslider.ImageSlider;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.zensalia.wespeed.R;
import com.denzcoskun.imageslider.interfaces.ItemChangeListener;
import com.cyteLin.notify.PrefsHelper;
import com.denzcoskun.imageslider.constants.ScaleTypes;
import com.denzcoskun.imageslider.models.SlideModel;

import java.util.ArrayList;

/**
 * VIP intro screen: a banner ad, a slider of intro images, and close, upgrade and free buttons.
 */
public class VipMessageActivity extends Activity implements View.OnClickListener {
	public Button closeButton;
	public Button upgradeButton;

	public Button freeButton;
	public AdView adView;
	public boolean busy = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.vipmessage);

		closeButton = (Button) findViewById(R.id.btn_closevip);
		upgradeButton = (Button) findViewById(R.id.btn_upgrade);
		freeButton = (Button) findViewById(R.id.btn_freevip);

      // Any failure in ad setup is only logged, so the screen still opens without the ad.
      try {
          adView = (AdView) findViewById(R.id.vipmessage_topadvbanner);

          // Initialize the Google Mobile Ads SDK.
          MobileAds.initialize(this, new OnInitializationCompleteListener() {

              @Override
              public void onInitializationComplete(InitializationStatus initializationStatus) {

                  // Create an ad request.
                  AdRequest adRequest = new AdRequest.Builder().build();

                  // Start loading the ad in the background.
                  getAdView().loadAd(adRequest);
              }
          });

      } catch (Exception e) {
          Log.e("error_bannerinit", e.toString());
        }


		findViewById(R.id.btn_closevip).setOnClickListener(this);
		findViewById(R.id.btn_upgrade).setOnClickListener(this);
		findViewById(R.id.btn_freevip).setOnClickListener(this);

		setupSlider();
	}

	/**
	 * Reads keys "1_intro_url" to "5_intro_url" from prefs (WelcomeActivity numbers banner slots
	 * from 1) and skips missing or empty ones. A fixed promo slide is always added last. Example:
	 * with keys 1 and 4 set, there are three slides and the buttons appear at index 2.
	 */
	public final void setupSlider() {

        ArrayList<SlideModel> banners = new ArrayList<>();

		for (int i = 1; i <= 5; i++) {
		    int index = i;
            String fileName = index + "_intro_url";

            String filePath = PrefsHelper.getString(this, fileName, null);

			Log.e("debug_hong", "load intro banner[" + index + "] : " + filePath);

            if (filePath != null && !filePath.equals("")) {
                banners.add(new SlideModel(filePath, null));
            }

		}

        banners.add(new SlideModel("https://cdn.example/vippage/promo-VIP-page-5.png", null));

		ImageSlider slider = findViewById(R.id.vippage_slider);

		// The action buttons are shown only on the last slide.
		slider.setItemChangeListener(new ItemChangeListener() {
			@Override
			public void onItemChanged(int i) {

				// Upgrade and free buttons are visible only on the last slide, which is the fixed
				// promo.
				if (i == banners.size() - 1) {
					getFreeButton().setVisibility(View.VISIBLE);
					getUpgradeButton().setVisibility(View.VISIBLE);

				} else {
					getFreeButton().setVisibility(View.INVISIBLE);
					getUpgradeButton().setVisibility(View.INVISIBLE);

				}

			}
		});

		slider.setImageList(banners, ScaleTypes.CENTER_INSIDE);

		// The buttons start hidden unless the first slide shown is already the last (only the
		// promo slide), since no item change is reported for the first slide.
		if (banners.size() > 1) {

            freeButton.setVisibility(View.INVISIBLE);
            upgradeButton.setVisibility(View.INVISIBLE);
        }
	}

	public AdView getAdView() {
		return adView;
	}

	public Button getFreeButton() {
		return freeButton;
	}

	public Button getUpgradeButton() {
		return upgradeButton;
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_closevip:

				finish();
				break;

			case R.id.btn_upgrade:

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://api.whatsapp.com/send?phone="
						+ "85200000000" + "&text=" + "升級VIP"));
				startActivity(intent);

				break;
			case R.id.btn_freevip:

				// The free option moves on to _CentreActivity and removes this screen from the
				// back stack.
				startActivity(new Intent(getApplicationContext(), _CentreActivity.class));
				finish();

				break;

		}

	}
}
