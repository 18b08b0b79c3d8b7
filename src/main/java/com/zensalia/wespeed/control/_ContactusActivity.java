/*
 * Shows a contact screen with two tappable texts, both served by one click listener that tells
 * them apart by view id. One text opens a WhatsApp chat with a fixed number; the other toggles the
 * dev_mode pref after repeated taps. The back button only closes the screen.
 */
package com.zensalia.wespeed.control;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zensalia.wespeed.R;
import com.cyteLin.notify.PrefsHelper;
import com.cyteLin.notify.ToastHelper;

public class _ContactusActivity extends AppCompatActivity implements View.OnClickListener {

    TextView whatsappText, devModeText;
    ImageButton backButton;
    /**
     * Re-read from the dev_mode pref on every tap, so a value changed elsewhere is picked up.
     */
    boolean devModeEnabled = false;

    /**
     * Counts taps within this activity instance only. It starts at 0 and is reset after each
     * toggle.
     */
    int devModeTapCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout._activity_contactus);

        whatsappText = findViewById(R.id.activity_contactus_text5);
        whatsappText.setOnClickListener(this);

        backButton = findViewById(R.id.activity_contactus_backbtn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        devModeText = findViewById(R.id.activity_contactus_text8);
        devModeText.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {

        int id = view.getId();

        if (id == R.id.activity_contactus_text5) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The number is placed in the query string of a WhatsApp send link, which is opened
            // with ACTION_VIEW.
            intent.setData(Uri.parse(
                    String.format("http://api.whatsapp.com/send?phone=%s", "85200000000")
            ));
            startActivity(intent);
        }

        if (id == R.id.activity_contactus_text8) {
            devModeEnabled = PrefsHelper.getBoolean(getApplicationContext(), "dev_mode", false);

            // Taps 1 to 10 raise the count to 10, and the 11th tap finds it at 10, flips the pref
            // and resets the count. devModeEnabled was read before this block, so only one of the
            // two branches runs per tap, and turning the mode on never falls through to turning it
            // off.
            if (!devModeEnabled) {
                if (devModeTapCount < 10) {
                    devModeTapCount += 1;
                } else {
                    devModeTapCount = 0;
                    PrefsHelper.putBoolean(getApplicationContext(), "dev_mode", true);
                    ToastHelper.show(getApplicationContext(), "Dev Mode On");
                }
            }

            if (devModeEnabled) {
                if (devModeTapCount < 10) {
                    devModeTapCount += 1;
                } else {
                    devModeTapCount = 0;
                    PrefsHelper.putBoolean(getApplicationContext(), "dev_mode", false);
                    ToastHelper.show(getApplicationContext(), "Dev Mode Off");
                }
            }
        }
    }

}
