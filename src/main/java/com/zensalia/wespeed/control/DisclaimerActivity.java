/*
 * Shows the disclaimer layout and sets the shared title bar text to the disclaimer heading.
 */
package com.zensalia.wespeed.control;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.zensalia.wespeed.R;

public class DisclaimerActivity extends Activity
{
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_disclaimer);
        ((TextView)this.findViewById(R.id.layout_common_title_tv)).setText("免責聲明");
    }
}
