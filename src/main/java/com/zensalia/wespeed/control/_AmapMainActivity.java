/*
 * Starts an activity that sets no layout and does nothing beyond the default onCreate.
 */
package com.zensalia.wespeed.control;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class _AmapMainActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

}
