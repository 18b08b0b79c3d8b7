/*
 * Shows a plan page with a network-loaded banner and a terms checkbox. The upgrade button moves on
 * to PayActivity only when the box is ticked and otherwise shows a prompt, and the close button
 * finishes the screen. PayBannerTask downloads the banner off the main thread and sets it in
 * vippage2 when done.
 */
package com.zensalia.wespeed.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.zensalia.wespeed.R;

import java.io.InputStream;
import java.net.URL;

public class VipPayActivity extends Activity implements View.OnClickListener {

    /**
     * Read on every upgrade tap, so only its state at the moment of the tap matters.
     */
    public CheckBox termsCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.vippay);

        findViewById(R.id.btn_closevip).setOnClickListener(this);
        findViewById(R.id.btn_upgrade).setOnClickListener(this);

        termsCheckBox = findViewById(R.id.checkBox_tnc);

        PayBannerTask payBannerTask = new PayBannerTask((ImageView) findViewById(R.id.vippage2));
        payBannerTask.execute("https://cdn.example/vippage/new-VIP-page-2.png");

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_closevip:

                finish();

                break;
            case R.id.btn_upgrade:

                // An unticked terms box shows this prompt. Its confirm button only closes the
                // dialog. With the terms accepted the plan and payment method are chosen next.
                if (!termsCheckBox.isChecked()) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    // set title
                    alertDialogBuilder.setTitle(getResources().getString(R.string.SYS_MSG));
                    // set dialog message
                    alertDialogBuilder
                            .setMessage("請先同意使用條款及退款細則")
                            .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    // show it
                    alertDialog.show();

                } else {
                    // PayActivity opens on top without finishing this screen, so back returns
                    // here.
                    startActivity(new Intent(this, PayActivity.class));
                }
                break;

        }

    }

    /**
     * Downloads one image URL in the background and sets it on the ImageView once done.
     */
    public class PayBannerTask extends AsyncTask<String, Void, Bitmap> {

        public ImageView imageView;

        public PayBannerTask(ImageView imageView) {
            this.imageView = imageView;

        }

        @Override
        public Bitmap doInBackground(String... strings) {

            String url = strings[0];
            Bitmap mIcon11 = null;

            try {

                // A network error is caught and logged, and an undecodable stream yields null
                // without an exception. Either way null is returned.
                InputStream in = new java.net.URL(url).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);

            } catch (Exception e) {
                Log.e("Error Message", e.getMessage());
                e.printStackTrace();
            }
            return mIcon11;

        }

        @Override
        public void onPostExecute(Bitmap mIcon11) {
            // A null bitmap leaves the view empty.
            imageView.setImageBitmap(mIcon11);
        }

    }

}
