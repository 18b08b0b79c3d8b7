/*
 * Shows five tutorial images, a link to this app's system settings page and a back button.
 * onCreate binds the five image views, sets legacyVersion from the SDK level, and then calls
 * loadImages, which swaps in new drawables only on newer platforms. The flag must be set before
 * that call, and the views must be bound before it.
 */
package com.zensalia.wespeed.control;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zensalia.wespeed.R;

public class TutorialPage extends AppCompatActivity {


    public ImageView tutImage1;
    public ImageView tutImage2;
    public ImageView tutImage3;
    public ImageView tutImage4;
    public ImageView tutImage5;
    public TextView permissionLink;
    /**
     * Defaults to false until onCreate sets it from the SDK level.
     */
    public boolean legacyVersion = false;

    public ImageView backButton;

    /**
     * Needs all five views bound first. It assigns tutb, tuta, tute, tutd and tutc to images 1
     * through 5, in that order.
     */
    public final void loadImages(){
        Drawable drawable;

        // Older versions keep the images from the layout
        if(!legacyVersion){
            drawable = getResources().getDrawable(R.drawable.tutb);
            tutImage1.setImageDrawable(drawable);

            drawable = getResources().getDrawable(R.drawable.tuta);
            tutImage2.setImageDrawable(drawable);

            drawable = getResources().getDrawable(R.drawable.tute);
            tutImage3.setImageDrawable(drawable);

            drawable = getResources().getDrawable(R.drawable.tutd);
            tutImage4.setImageDrawable(drawable);

            drawable = getResources().getDrawable(R.drawable.tutc);
            tutImage5.setImageDrawable(drawable);
        }
    }

    @Override
    public void  onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout._activity_tutorialpage);
        tutImage1 = (ImageView) findViewById(R.id.tut1);
        tutImage2 = (ImageView) findViewById(R.id.tut2);
        tutImage3 = (ImageView) findViewById(R.id.tut3);
        tutImage4 = (ImageView) findViewById(R.id.tut4);
        tutImage5 = (ImageView) findViewById(R.id.tut5);

        // Must be computed before loadImages reads it. For example, SDK 24 gives true and keeps
        // the layout images, while SDK 26 gives false and replaces them.
        this.legacyVersion = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N);
        loadImages();

        permissionLink = (TextView) findViewById(R.id.permissionPage);
        permissionLink.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // A "package" scheme URI built from this app's package name opens the app's
                // details page in system settings, where its permissions are managed.
                Intent permissionSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                startActivity(permissionSettings);
            }
        });

        backButton = (ImageView) findViewById(R.id.activity_tut_backbtn);


        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // Closes the tutorial and returns to the previous screen without a result.
                finish();
            }
        });

    }
}
