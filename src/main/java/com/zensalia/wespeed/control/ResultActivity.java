/*
 * Displays a title and a message passed as extras and closes when confirm is pressed.
 */
package com.zensalia.wespeed.control;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zensalia.wespeed.R;

/**
 * Shows the outcome of an action: extras "result_title" and "result_msg"; confirm closes it.
 */
public class ResultActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra leaves its view empty, since setText treats null as empty text.
        setContentView(R.layout.activity_result);
        ((TextView) findViewById(R.id.activity_result_title_tv)).setText(getIntent().getStringExtra("result_title"));
        ((TextView) findViewById(R.id.activity_result_msg_tv)).setText(getIntent().getStringExtra("result_msg"));
        // This only closes the screen and sets no result, so a caller that started it for a result
        // gets RESULT_CANCELED.
        findViewById(R.id.activity_result_confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
