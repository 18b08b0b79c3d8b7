/*
 * Shows one image full-screen from a content URI string passed in the "bitmap" extra, with close,
 * share and save buttons. Save copies nothing; it only sets imageSaved, which onSaveInstanceState
 * carries over a recreation. onDestroy reads that flag with the "activity" extra to decide whether
 * the image is deleted.
 */
package com.zensalia.wespeed.control;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.zensalia.wespeed.R;
import com.cyteLin.notify.ImageUtil;
import com.cyteLin.notify.ToastHelper;

import java.io.IOException;

public class _ViewReportFullImageActivity extends AppCompatActivity {

    public ImageView fullImageView ,closeImageView;
    public ImageButton shareButton , saveButton;
    /**
     * Set only by the save button and restored from the saved state; onDestroy keeps the image
     * when it is true.
     */
    public Boolean imageSaved = false;
    public Uri imageUri;
    /**
     * Replaced in onCreate by the "activity" extra, which onDestroy compares with "report".
     */
    public String sourceActivity = "report";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout._activity_viewreportactivity_fullimageview);
        Log.i("viewfullimg","fullimg onCreate");

        fullImageView = (ImageView) findViewById(R.id.fullimg_viewreportimg);

        String BitmapStr = getIntent().getStringExtra("bitmap");

        sourceActivity = getIntent().getStringExtra("activity");
        if(savedInstanceState != null) {
            imageSaved = savedInstanceState.getBoolean("imageSaved");
        }

        // The extra must be a URI string; a read failure below leaves the view empty but keeps the
        // buttons working.
        imageUri = Uri.parse(BitmapStr);
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),imageUri);
            fullImageView.setImageBitmap(bitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }

        closeImageView = (ImageView)findViewById(R.id.fullimg_closeimg);
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        shareButton = (ImageButton) findViewById(R.id.fullimg_sharebtn);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                // The same URI is handed to the receiving app, which reads the image from it.
                shareIntent.putExtra(Intent.EXTRA_STREAM , imageUri);
                startActivity(Intent.createChooser(shareIntent , "分享圖片"));
            }
        });

        saveButton = (ImageButton) findViewById(R.id.fullimg_savebtn);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Repeated taps only change the toast; the flag stays true.
                if(imageSaved == false){
                    imageSaved = true;
                    ToastHelper.show(getApplicationContext(),"已儲存圖片");
                }
                else{
                    ToastHelper.show(getApplicationContext(),"你己經儲存了圖片");
                }
            }
        });

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeping the flag over a rotation matters because onDestroy reads it to decide on
        // deletion.
        outState.putBoolean("imageSaved", imageSaved);
    }

    @Override
    public void onDestroy() {
        // Images from the "report" source are deleted on close unless the save button was pressed.
        // Images from other sources are never removed here, nor when the screen is only recreated
        // (a rotation), which keeps the saved flag.
        if(imageSaved == false && sourceActivity.equals("report") && !isChangingConfigurations()) {
            ImageUtil.deleteImage(imageUri, getApplicationContext());
        }
        super.onDestroy();
    }
}
