/*
 * An empty activity that adds no behavior beyond AppCompatActivity.
 */
package com.zensalia.wespeed.control;

import androidx.appcompat.app.AppCompatActivity;

public class _PathAMapActivity extends AppCompatActivity {
}
