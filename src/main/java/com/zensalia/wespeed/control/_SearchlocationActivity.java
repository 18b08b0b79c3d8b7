/*
 * A location-search screen with a debounced text box. Every edit cancels the pending timer and
 * starts a new 400 ms countdown, so only a pause in typing lets a countdown finish. When it
 * finishes, the current text is read from the field. The screen also registers as a listener for
 * point-of-interest search results and as a click handler, though those callbacks have empty
 * bodies.
 */
package com.zensalia.wespeed.control;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.zensalia.wespeed.R;
import com.zensalia.wespeed.model.LocationResult;

import java.util.ArrayList;
import java.util.List;

public class _SearchlocationActivity extends AppCompatActivity implements View.OnClickListener, PoiSearch.OnPoiSearchListener {

    public EditText searchText;
    public List<LocationResult> results = new ArrayList<>();

    @Override
    public void onPoiItemSearched(PoiItem poiItem, int i) {

    }

    @Override
    public void onPoiSearched(PoiResult poiResult, int i) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout._activity_searchlocation);

        searchText = (EditText)findViewById(R.id.activity_searchlocation_searchtext);
        searchText.addTextChangedListener(new TextWatcher() {
            // The watcher keeps the timer across calls so that each edit can cancel the one
            // started by the previous edit.
            public CountDownTimer debounceTimer = null;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Cancelling first means only the newest timer can finish. For example, if "a" and
                // then "b" are typed 100 ms apart, the "a" timer is cancelled and only the "b"
                // timer fires, 400 ms after "b".
                if (debounceTimer != null) debounceTimer.cancel();

                // The 1000 ms tick interval is longer than the 400 ms total, so the timer
                // effectively just finishes once without useful ticks.
                debounceTimer = new CountDownTimer(400, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        // The text is read from the field rather than from the watcher's argument,
                        // so it reflects everything typed up to the moment the timer finishes.
                        String text = searchText.getText().toString();
                    }
                }.start();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View v) {

    }
}
