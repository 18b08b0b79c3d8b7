/*
 * Uploads a receipt picture, taken with the camera or picked from the gallery, to the server under
 * the current customer's id, and shows a banner image fetched over the network. The upload button
 * checks storage and camera permissions, then showPickerDialog starts one of two activities for
 * result. onActivityResult turns that result into a file, shows progressDialog and posts the file
 * through remoteService. responseHandler dismisses the dialog and then shows either
 * showSuccessDialog, whose OK closes the screen, or a toast. The other two buttons close the
 * screen or open a chat link with a preset message.
 */
package com.zensalia.wespeed.control;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zensalia.wespeed.R;
import com.zensalia.wespeed.model.Customer;
import com.cyteLin.notify.ActivityContext;
import com.cyteLin.notify.ApiClient;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;
import com.loopj.android.http.RequestParams;
import com.cyteLin.notify.ToastHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class VipBank extends BaseActivity implements View.OnClickListener {

    /**
     * Built in onCreate, which runs before any activity result can arrive. onActivityResult shows
     * it, and responseHandler or the catch blocks there dismiss it.
     */
    public ProgressDialog progressDialog;
    public boolean uploading = false;

    /**
     * Shared by the camera and gallery uploads in onActivityResult, so both end in the same dialog
     * or toast.
     */
    public BaseJsonHttpResponseHandler<Gson> responseHandler = new BaseJsonHttpResponseHandler<Gson>() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Gson response) {
            try {
                JSONObject jsonObject = new JSONObject(rawJsonResponse);
                // optInt gives 0 for a missing or non-numeric value, so such a reply takes the
                // refusal branch below.
                int responseCode = jsonObject.optInt("reponse");
                String error = jsonObject.optString("error");
                Log.e("debug_hong", "BaseJsonHttpResponseHandler");

                // The progress dialog is dismissed and the flag cleared before finishUpload, so
                // the success dialog is not shown under a spinner. A refused upload shows the
                // server's error instead.
                VipBank.this.progressDialog.dismiss();
                uploading = false;
                if (responseCode == 1) {
                    finishUpload();
                } else {
                    // The server's error text is URL-decoded as UTF-8 before display, so for
                    // example "a+b%21" is shown as "a b!".
                    ToastHelper.show(VipBank.this, URLDecoder.decode(error, "utf-8"));
                }

            } catch (JSONException | UnsupportedEncodingException e) {
                // A body that is not JSON, or error text that cannot be decoded, ends here: the
                // spinner is cleared but no message is shown.
                uploading = false;
                VipBank.this.progressDialog.dismiss();
                e.printStackTrace();
            }

        }

        // Called when the request fails or the server answers with an error status. The toast text
        // is fixed and does not depend on the reply.
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, Gson response) {
            ToastHelper.show(VipBank.this, "網絡異常");

            uploading = false;
            VipBank.this.progressDialog.dismiss();

        }

        // Returning null means the typed response handed to onSuccess and onFailure is always
        // null, which is why onSuccess parses rawJsonResponse with org.json itself.
        @Override
        public Gson parseResponse(String rawJsonData, boolean isFailure) {
            return null;
        }
    };

    private void finishUpload() {

        showSuccessDialog();
    }

    /**
     * Request code 2 is the camera and 1 is the gallery, matching showPickerDialog. A cancelled or
     * failed result matches neither branch and does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.e("debug_hong", "onActivityResult");

        if (resultCode == RESULT_OK && requestCode == 2) {

            // The camera was told to write temp.jpg to the external storage root, so the root is
            // listed and the matching entry, if any, replaces f.
            File f = new File(Environment.getExternalStorageDirectory().toString());
            File[] listed = f.listFiles();
            // listFiles returns null when the directory cannot be read. The empty array then
            // leaves f as the directory itself, which fails the isFile check below.
            for (File temp : listed != null ? listed : new File[0]) {
                if (temp.getName().equals("temp.jpg")) {
                    f = temp;
                    break;
                }
            }

            // Returns before progressDialog is shown, so nothing has to be dismissed on this path.
            // Without temp.jpg, f is still the storage directory.
            if (!f.isFile()) {

                Toast.makeText(getBaseContext(), "Error while capturing image", Toast.LENGTH_LONG).show();

                return;

            }

            try {

                // Not cancelable (see onCreate). It is dismissed by responseHandler's onSuccess or
                // onFailure, or by the catch below when the request cannot be made.
                progressDialog.show();

                ApiClient apiClient = new ApiClient(new ActivityContext(this));
                // The customer id is sent as a string form field and the picture as a file part of
                // the same multipart request.
                Customer customer = apiClient.getCustomer();

                RequestParams requestParams = new RequestParams();
                requestParams.put("user_id", customer.getId() + "");
                requestParams.put("uploaded_file", new File(f.getAbsolutePath()));

                // The camera upload uses the action without the version parameter that the gallery
                // branch adds.
                remoteService.sendWithCallback("&a=upload_receipt", requestParams, responseHandler);

            } catch (Exception e) {

                // Any exception while building or sending the request clears the spinner, and the
                // user gets no message.
                progressDialog.dismiss();
                e.printStackTrace();

            }

        }

        // Gallery pick: the content URI is resolved to a file path through the media DATA column,
        // because the upload takes a File.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (intent != null && intent.getData() != null) {
                Uri _uri = intent.getData();

                //User had pick an image.
                Cursor cursor = null;
                cursor =
                        this.getContentResolver().query(_uri, new String[]{android.provider.MediaStore.Images.ImageColumns.DATA},
                                null,
                                null,
                                null);
                String fPath = null;

                //Link to the image
                if (cursor != null && cursor.moveToFirst()
                        && cursor.getColumnIndex(android.provider.MediaStore.Images.ImageColumns.DATA) != -1) {
                    // The column index was checked in the condition, so it is not -1 here.
                    String imageFilePath = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Images.ImageColumns.DATA));
                    fPath = imageFilePath;
                }
                // Closed before the null check below, so the early return leaves no cursor open.
                if (cursor != null) {
                    cursor.close();
                }

                // A provider that gives no file path (a document or cloud one) leaves nothing to send.
                if (fPath == null) {
                    Toast.makeText(getBaseContext(), "Error while capturing image", Toast.LENGTH_LONG).show();
                    return;
                }

                try {

                    progressDialog.show();

                    ApiClient apiClient = new ApiClient(new ActivityContext(this));
                    Customer customer = apiClient.getCustomer();

                    RequestParams requestParams = new RequestParams();

                    requestParams.put("user_id", customer.getId() + "");
                    requestParams.put("uploaded_file", new File(fPath));
                    // The same request as the camera branch, with v=1 added to the action.
                    remoteService.sendWithCallback("&a=upload_receipt&v=" + "1", requestParams, responseHandler);

                } catch (final IOException e) {

                    // An IOException while adding the file or sending clears the spinner without a
                    // message.
                    progressDialog.dismiss();
                    e.printStackTrace();

                }

            }

        }

    }

    /**
     * Handles the three buttons wired up in onCreate.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_closevip:

                finish();

                break;
            case R.id.btn_upgrade:

                String msg = getResources().getString(R.string.wtsapp_msg_vip);
                Intent wtsintent = new Intent(Intent.ACTION_VIEW);
                // The phone number is fixed and the preset message from resources becomes the text
                // parameter. The system picks the app that handles the URL.
                wtsintent.setData(Uri.parse("http://api.whatsapp.com/send?phone="
                        + "85200000000" + "&text=" + msg));
                startActivity(wtsintent);

                break;
            // Storage is asked for first (code 1); onRequestPermissionsResult then asks for the
            // camera and opens the picker.
            case R.id.btn_uploadreceipt:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
                } else {
                    showPickerDialog();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_vip_bank);

        findViewById(R.id.btn_closevip).setOnClickListener(this);
        findViewById(R.id.btn_upgrade).setOnClickListener(this);
        findViewById(R.id.btn_uploadreceipt).setOnClickListener(this);

        // The download runs asynchronously, and the task keeps the ImageView to fill once the
        // image has arrived.
        BankBannerTask bankBannerTask =
                new BankBannerTask((ImageView) findViewById(R.id.vippage3));
        bankBannerTask.execute("https://cdn.example/vippage/v2/bankin.jpeg");

        // Must be built here, since both upload branches in onActivityResult call show on it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("");
        progressDialog.setMessage("上載中...");
        progressDialog.setCancelable(false);

    }

    /**
     * Both permission requests use code 1, so this runs once per grant. Example: with neither
     * granted, onClick asks for storage. On that grant the camera is asked for here, and when that
     * is granted this runs again, the camera check passes and the picker opens. A denial ends the
     * chain with nothing shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
                    } else {
                        showPickerDialog();

                    }
                }
                break;
            }

        }
    }

    /**
     * Reached only through finishUpload after a reply code of 1. Its OK button finishes this
     * activity.
     */
    public final void showSuccessDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setTitle(getResources().getString(R.string.SYS_MSG));

        // set dialog message
        alertDialogBuilder
                .setMessage("上載收據完成了，當收到SMS通知成功註冊後，重新啟動WESPEED VIP")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        VipBank.this.finish();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();

    }

    /**
     * The gallery button starts a chooser with code 1 and the camera button a capture with code 2.
     * onActivityResult branches on these codes.
     */
    public void showPickerDialog() {
        // setup the alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("上載收據");

        builder.setPositiveButton("圖片庫", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);

            }
        });
        builder.setNegativeButton("相機", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                // The fixed name temp.jpg is what onActivityResult searches for, so each new photo
                // replaces the previous one.
                File f = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
                startActivityForResult(intent, 2);
            }

        });

        builder.show();
    }

    /**
     * Downloads one image URL on a background thread and sets the result on the given ImageView on
     * the UI thread.
     */
    public class BankBannerTask extends AsyncTask<String, Void, Bitmap> {

        public ImageView imageView;

        public BankBannerTask(ImageView imageView) {
            this.imageView = imageView;

        }

        @Override
        public Bitmap doInBackground(String... strings) {

            String url = strings[0];
            Bitmap mIcon11 = null;

            try {

                // A network or URL error is caught below, and a stream that cannot be decoded
                // makes decodeStream return null. Either way null is returned.
                InputStream in = new URL(url).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);

            } catch (Exception e) {
                Log.e("Exception", "VipBank.java" + e.getMessage());
                e.printStackTrace();
            }
            return mIcon11;

        }

        /**
         * A null bitmap clears the ImageView instead of keeping an older image.
         */
        @Override
        public void onPostExecute(Bitmap mIcon11) {
            imageView.setImageBitmap(mIcon11);
        }

    }

}
