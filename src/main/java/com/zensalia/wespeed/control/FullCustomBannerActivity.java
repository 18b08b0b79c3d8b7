/*
 * Displays a full-screen welcome banner whose image URL and tap link come from PrefsHelper. The
 * image is downloaded on a background thread and set on the UI thread. The close button finishes,
 * and tapping the image opens the link with an ACTION_VIEW intent. onDestroy blanks both
 * preferences, so a later launch finds empty values until they are stored again.
 */
package com.zensalia.wespeed.control;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.zensalia.wespeed.R;
import com.cyteLin.notify.PrefsHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class FullCustomBannerActivity extends AppCompatActivity {
    public String welcomeLink;
    public String imageUrl;
    public int closeSeconds;
    public ImageView closeButton;
    public ImageView bannerImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout._activity_custombanner);
        super.onCreate(savedInstanceState);

        welcomeLink = PrefsHelper.getString(FullCustomBannerActivity.this,"1_welcome_full_link", "");
        imageUrl = PrefsHelper.getString(FullCustomBannerActivity.this,"1_welcome_full_url", "");
        closeSeconds = PrefsHelper.getInt(FullCustomBannerActivity.this, "close_fullbanner_second", 5);

        closeButton = findViewById(R.id.custombanner_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        bannerImage = findViewById(R.id.custom_banner);
        bannerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty link (cleared in onDestroy) has nothing to open.
                if (welcomeLink.equals("")) return;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(welcomeLink));
                startActivity(intent);
            }
        });

        // Network reads must stay off the Android main thread, and views may only be touched on
        // the UI thread, hence the thread plus runOnUiThread. An empty or malformed imageUrl makes
        // new URL throw MalformedURLException, which is printed and leaves the image blank.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(imageUrl);
                    InputStream in = url.openConnection().getInputStream();
                    // decodeStream returns null for data it cannot decode, which then clears the
                    // image view.
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bannerImage.setImageBitmap(bitmap);
                        }
                    });
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing both keys makes the tap handler's empty-link check apply to any later launch.
        PrefsHelper.putString(this,"1_welcome_full_link","");
        PrefsHelper.putString(this,"1_welcome_full_url", "");
    }
}
