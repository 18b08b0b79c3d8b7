/*
 * Uploads a receipt picture from the camera or gallery with the current customer's id and shows a
 * network-loaded banner, much like VipBank but with its own layout, banner and success text. The
 * upload button runs the storage-then-camera permission chain before showPickerDialog.
 * onActivityResult reduces either result to one file path, checks that the file exists, shows
 * progressDialog and posts the file. responseHandler dismisses the dialog, then shows
 * showSuccessDialog on a reply code of 1 and a toast otherwise. progressDialog is built in
 * onCreate and must exist before any result arrives.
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

public class VipFPS extends BaseActivity implements View.OnClickListener {

    /**
     * Shown in onActivityResult and dismissed by responseHandler or by the catch there.
     */
    public ProgressDialog progressDialog;
    public boolean uploading = false;

    /**
     * Shared by the camera and gallery uploads, so both end in the same dialog or toast.
     */
    public BaseJsonHttpResponseHandler<Gson> responseHandler = new BaseJsonHttpResponseHandler<Gson>() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Gson response) {
            try {
                JSONObject jsonObject = new JSONObject(rawJsonResponse);
                // optInt returns 0 for a missing or non-numeric value, so such replies take the
                // refusal branch.
                int responseCode = jsonObject.optInt("reponse");
                String error = jsonObject.optString("error");
                Log.e("debug_hong", "BaseJsonHttpResponseHandler");

                // The progress dialog is dismissed before finishUpload so the success dialog
                // appears alone. A refused upload shows the server's error instead.
                VipFPS.this.progressDialog.dismiss();
                uploading = false;
                if (responseCode == 1) {
                    finishUpload();
                } else {
                    // The error text is URL-decoded as UTF-8, so for example "a+b%21" is shown as
                    // "a b!".
                    ToastHelper.show(VipFPS.this, URLDecoder.decode(error, "utf-8"));
                }

            } catch (JSONException | UnsupportedEncodingException e) {
                // A body that is not JSON, or error text that cannot be decoded, clears the
                // spinner and shows nothing.
                uploading = false;
                VipFPS.this.progressDialog.dismiss();
                e.printStackTrace();
            }

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, Gson response) {
            // Called when the request fails or the server answers with an error status. The toast
            // text is fixed.
            ToastHelper.show(VipFPS.this, "網絡異常");

            uploading = false;
            VipFPS.this.progressDialog.dismiss();

        }

        @Override
        public Gson parseResponse(String rawJsonData, boolean isFailure) {
            return null;
        }
    };

    private void finishUpload() {

        showSuccessDialog();
    }

    /**
     * The upgrade button opens the same chat link as VipBank, and the upload button starts the
     * permission chain.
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

    /**
     * Gallery (request 1) or camera (request 2, written to temp.jpg in the external storage
     * root); the chosen picture is posted as the receipt with the customer's id.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled camera or gallery returns here, before any dialog is shown.
        if (resultCode != RESULT_OK) {
            return;
        }
        String path = null;
        if (requestCode == 2) {
            // The camera branch builds the fixed output path directly instead of listing the
            // directory. The exists check below catches a photo that was never written.
            path = new File(Environment.getExternalStorageDirectory(), "temp.jpg").getAbsolutePath();
        } else if (requestCode == 1 && intent != null && intent.getData() != null) {
            // The gallery URI is mapped to a file path through the media DATA column. A query that
            // returns no cursor or no row leaves path null.
            Cursor cursor = getContentResolver().query(intent.getData(), new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        // Example: the camera returns OK but temp.jpg is not on storage, so exists() is false and
        // the toast is shown with no request made.
        if (path == null || !new File(path).exists()) {
            Toast.makeText(getBaseContext(), "Error while capturing image", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            progressDialog.show();
            // The customer id is sent as a string form field and the picture as a multipart file
            // part.
            Customer customer = new ApiClient(new ActivityContext(this)).getCustomer();
            RequestParams requestParams = new RequestParams();
            requestParams.put("user_id", customer.getId() + "");
            requestParams.put("uploaded_file", new File(path));
            // As on the other receipt screens, the gallery path adds "&v=1".
            remoteService.sendWithCallback(requestCode == 1 ? "&a=upload_receipt&v=1" : "&a=upload_receipt", requestParams, responseHandler);
        } catch (IOException e) {
            // Clears the spinner when adding the file or sending throws an IOException, and no
            // message is shown.
            progressDialog.dismiss();
            e.printStackTrace();
        }
    }

    /**
     * Locks portrait and wires the three buttons to onClick.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_vip_fps);

        findViewById(R.id.btn_closevip).setOnClickListener(this);
        findViewById(R.id.btn_upgrade).setOnClickListener(this);
        findViewById(R.id.btn_uploadreceipt).setOnClickListener(this);

        // The task holds the ImageView and fills it when the download finishes.
        FpsBannerTask fpsBannerTask = new FpsBannerTask((ImageView) findViewById(R.id.vippage3));
        fpsBannerTask.execute("https://cdn.example/vippage/v2/fps2.jpeg");

        // Not cancelable, so only responseHandler's callbacks, or a request that cannot be made,
        // dismiss it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("");
        progressDialog.setMessage("上載中...");
        progressDialog.setCancelable(false);
    }

    /**
     * Both permission requests use code 1. Granting storage leads here to the camera request, and
     * granting the camera runs this again, which then opens the picker. A denial stops the chain
     * with nothing shown.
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
     * Reached only through finishUpload after a reply code of 1. OK finishes this activity.
     */
    public final void showSuccessDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setTitle(getResources().getString(R.string.SYS_MSG));

        // set dialog message
        alertDialogBuilder
                .setMessage("上載收據完成了，當收到Whatsapp通知成功註冊後，重新啟動WESPEED VIP")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        VipFPS.this.finish();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();

    }

    /**
     * Gallery uses request code 1 and camera uses code 2, as onActivityResult expects.
     */
    public void showPickerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("上載收據");
        builder.setPositiveButton("圖片庫", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
            }
        });
        builder.setNegativeButton("相機", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The file name must match the path onActivityResult builds for request 2, or the
                // exists check there fails.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
                startActivityForResult(intent, 2);
            }
        });
        builder.show();
    }

    /**
     * Fetches one image URL off the main thread and sets it on the ImageView on the UI thread.
     */
    public class FpsBannerTask extends AsyncTask<String, Void, Bitmap> {

        public ImageView imageView;

        public FpsBannerTask(ImageView imageView) {
            this.imageView = imageView;

        }

        @Override
        public Bitmap doInBackground(String... strings) {

            String url = strings[0];
            Bitmap mIcon11 = null;

            try {

                // A network or URL error is caught below, and an undecodable stream makes
                // decodeStream return null. Either way the result is null.
                InputStream in = new URL(url).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);

            } catch (Exception e) {
                Log.e("Execption", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return mIcon11;

        }

        /**
         * A null bitmap clears the view.
         */
        @Override
        public void onPostExecute(Bitmap mIcon11) {
            imageView.setImageBitmap(mIcon11);
        }

    }

}
