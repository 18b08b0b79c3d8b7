/*
 * Shows a static text layout whose back button finishes the activity, returning to whichever
 * screen opened it.
 */
package com.zensalia.wespeed.control;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.zensalia.wespeed.R;

public class TraffAboutActivity extends AppCompatActivity {

    public ImageButton backButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout._activity_traffrule_text);

        // The layout must contain this id; otherwise findViewById returns null.
        backButton = (ImageButton) findViewById(R.id.activity_traffrule_text_backbtn);


        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                finish();
            }
        });
    }

}
