/*
 * Shows a payment page with an image fetched in the background, offers a WhatsApp link for
 * upgrading, and uploads a receipt photo picked from the gallery or taken with the camera. The
 * upload button checks storage and then camera permission, asking for each with request code 1,
 * and onRequestPermissionsResult carries the chain on until showImageSourceDialog can open. That
 * dialog starts either the gallery chooser (result code 1) or the camera (result code 2, writing
 * temp.jpg to external storage). onActivityResult turns either result into a file and posts it
 * with the customer id. uploadHandler then resets the shared progressDialog and the uploading flag
 * once the server answers.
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

import androidx.annotation.NonNull;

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

/**
 * progressDialog is created in onCreate, and both upload paths in onActivityResult call show on
 * it, so it must exist before any result comes back.
 */
public class VipPayme extends BaseActivity implements View.OnClickListener {
    /**
     * uploadHandler resets this to false on every outcome, whether failure, success or an
     * unparsable reply.
     */
    public boolean uploading = false;
    public ProgressDialog progressDialog;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("debug_dev", "onActivityResult");
        if (resultCode == RESULT_OK) {
            if (requestCode == 2) {
                // Scans the root of external storage for temp.jpg, the name the camera option in
                // showImageSourceDialog passed as EXTRA_OUTPUT.
                File f = new File(Environment.getExternalStorageDirectory()
                        .toString());
                File[] listed = f.listFiles();
                // A null listing, such as from an unreadable directory, is treated as empty, so f
                // stays the directory and the isFile check rejects it.
                for (File temp : listed != null ? listed : new File[0]) {
                    if (temp.getName().equals("temp.jpg")) {
                        f = temp;
                        break;
                    }
                }
                // Without temp.jpg, f is still the storage directory.
                if (!f.isFile()) {
                    Toast.makeText(getBaseContext(),
                            "Error while capturing image", Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                try {
                    // The dialog was made non-cancelable in onCreate, so it stays up until
                    // uploadHandler's onFailure or onSuccess, or the catch below, dismisses it.
                    progressDialog.show();
                    ApiClient apiClient = new ApiClient(new ActivityContext(this));
                    // Any exception from here on is caught by the catch below, which hides the
                    // dialog again. This includes getId on a null customer.
                    Customer customer = apiClient.getCustomer();
                    RequestParams params = new RequestParams();
                    params.put("user_id", "" + customer.getId());
                    params.put("uploaded_file", new File(f.getAbsolutePath()));
                    // The camera path posts upload_receipt without the v=1 flag that the gallery
                    // path adds.
                    remoteService.sendWithCallback("&a=upload_receipt", params, uploadHandler);
                } catch (Exception e) {
                    progressDialog.dismiss();
                    e.printStackTrace();
                }
            }
        }
        // Tested apart from the block above. A cancelled chooser fails the resultCode test and
        // leaves nothing to do.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (data != null && null != data.getData()) {
                    Uri uri = data.getData();
                    // Asks the provider for the MediaStore DATA column, which is the file path
                    // behind the content Uri. Only the first row is read.
                    String[] projection = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
                    String imgPath = null;
                    if (cursor != null && cursor.moveToFirst()) {
                        int column_index = cursor.getColumnIndex(projection[0]);
                        // An index of -1 means the provider has no such column, which leaves
                        // imgPath null.
                        imgPath = column_index != -1 ? cursor.getString(column_index) : null;
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    // A provider that gives no file path (a document or cloud one) leaves nothing
                    // to send.
                    if (imgPath == null) {
                        Toast.makeText(getBaseContext(),
                                "Error while capturing image", Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Only IOException is caught here, which RequestParams.put throws when the
                    // file is missing. It hides the dialog again.
                    try {
                        progressDialog.show();
                        ApiClient apiClient = new ApiClient(new ActivityContext(this));
                        Customer customer = apiClient.getCustomer();
                        RequestParams params = new RequestParams();
                        params.put("user_id", "" + customer.getId());
                        params.put("uploaded_file", new File(imgPath));
                        remoteService.sendWithCallback("&a=upload_receipt&v=1", params, uploadHandler);
                    } catch (IOException e) {
                        progressDialog.dismiss();
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Loads one image from a URL off the UI thread and sets it on the view given to the
     * constructor. execute takes the URL as its first argument.
     */
    public class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
        public ImageView imageView = null;

        public ImageDownloadTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        public Bitmap doInBackground(String... urls) {
            String imageURL = urls[0];
            Bitmap bitmap = null;
            // Any failure, such as a bad URL, a network error or undecodable bytes, yields a null
            // bitmap, which onPostExecute sets and so leaves the view blank.
            try {
                // Download Image from URL
                InputStream input = new URL(imageURL).openStream();
                // Decode Bitmap
                bitmap = BitmapFactory.decodeStream(input);
            } catch (Exception e) {
                Log.e("Error Message", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        public void onPostExecute(Bitmap result) {
            imageView.setImageBitmap(result);
        }

    }

    /**
     * Routes the three buttons registered in onCreate: close finishes, upgrade opens a chat link,
     * and upload starts the permission chain.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_closevip:
                finish();
                break;
            case R.id.btn_upgrade:
                String phone = "85200000000";
                // Opens the WhatsApp send link with a fixed number and the wtsapp_msg_vip string
                // as the message text.
                String url = "http://api.whatsapp.com/send?phone=" + phone + "&text=" + getResources().getString(R.string.wtsapp_msg_vip);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                break;
            // Storage is asked for first (code 1); onRequestPermissionsResult then asks for the
            // camera and opens the source dialog.
            case R.id.btn_uploadreceipt:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
                } else {
                    showImageSourceDialog();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_vip_payme);
        findViewById(R.id.btn_closevip).setOnClickListener(this);
        findViewById(R.id.btn_upgrade).setOnClickListener(this);
        findViewById(R.id.btn_uploadreceipt).setOnClickListener(this);
        new ImageDownloadTask((ImageView) findViewById(R.id.vippage3)).execute("https://app.example/vippage/v2/payme.jpeg");
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("");
        progressDialog.setMessage("上載中...");
        progressDialog.setCancelable(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        showImageSourceDialog();
                    } else {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.CAMERA}, 1);
                    }
                }
                return;
            }
        }
    }

    /**
     * parseResponse returns null, so the typed response arguments carry nothing and onSuccess
     * parses responseString itself.
     */
    public BaseJsonHttpResponseHandler<Gson> uploadHandler = new BaseJsonHttpResponseHandler<Gson>() {

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, Gson errorResponse) {
            ToastHelper.show(VipPayme.this
                    , "網絡異常");
            uploading = false;
            progressDialog.dismiss();
        }

        @Override
        public Gson parseResponse(String rawJsonData, boolean isFailure) {
            return null;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString, Gson response) {
            // A JSON reply with "reponse" 1 leads to the done dialog; another shows the server's
            // error. A non-JSON body resets the uploading flag and hides the progress dialog.
            JSONObject json = null;
            try {
                json = new JSONObject(responseString);
                // optInt returns 0 for a missing key and optString returns an empty string, so a
                // reply without "reponse" counts as a failure.
                int status = json.optInt("reponse");
                String msg = json.optString("error");
                Log.e("debug_dev", "BaseJsonHttpResponseHandler");
                progressDialog.dismiss();
                uploading = false;
                if (status == 1) {
                    showUploadDoneDialog();
                } else {
                    // The error text arrives URL-encoded and is decoded as UTF-8 before display,
                    // so for example "a+b" shows as "a b".
                    ToastHelper.show(VipPayme.this, URLDecoder.decode(msg, "utf-8"));
                }
            } catch (JSONException | UnsupportedEncodingException e) {
                uploading = false;
                progressDialog.dismiss();
                e.printStackTrace();
            }

        }
    };

    /**
     * Opened only after a reply with status 1. Its single OK button closes the activity.
     */
    public final void showUploadDoneDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.SYS_MSG));
        builder.setMessage("上載收據完成了，當收到SMS通知成功註冊後，重新啟動WESPEED VIP");

        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Gallery is the positive button and camera the negative one. The request codes they pass, 1
     * and 2, are the ones onActivityResult branches on.
     */
    public void showImageSourceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("上載收據");
        builder.setPositiveButton("圖片庫", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent();
                i.setType("image/*");
                i.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(i, "Select Picture"), 1);
            }
        });
        builder.setNegativeButton("相機", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(
                        android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                // The file is always temp.jpg in the external storage root, so each capture
                // overwrites the last, and onActivityResult looks it up by that name.
                File f = new File(android.os.Environment.getExternalStorageDirectory(), "temp.jpg");
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(f));
                startActivityForResult(intent, 2);
            }
        });

        builder.show();
    }
}
