/*
 * Shows the about screen. Pressing its button stores "read_privacy_policy" = true in preferences
 * and closes the screen.
 */
package com.zensalia.wespeed.control;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.zensalia.wespeed.R;
import com.cyteLin.notify.PrefsHelper;

public class AboutActivity extends Activity implements View.OnClickListener
{
    @Override
    public void onClick(final View view) {
        // Clicks from any other view are ignored.
        if (view.getId() == R.id.activity_about_btn) {
            PrefsHelper.putBoolean(this.getApplicationContext(), "read_privacy_policy", true);
            this.finish();
        }
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_about);
        this.findViewById(R.id.activity_about_btn).setOnClickListener(this);
    }
}
