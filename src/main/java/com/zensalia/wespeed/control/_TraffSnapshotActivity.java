/*
 * Shows one traffic snapshot image downloaded from a URL, plus a list of snapshot locations built
 * after the first download completes. The launching intent supplies name and URL maps keyed by
 * strings, the key list, and an optional current key. onCreate starts a BitmapLoadTask for the
 * chosen entry. While the activity is resumed, a receiver for "TSS" broadcasts starts further
 * downloads and updates the location label. BitmapLoadTask decodes the image off the UI thread,
 * then shows it and creates the list adapter.
 */
package com.zensalia.wespeed.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.zensalia.wespeed.R;
import com.cyteLin.notify.TrafficSnapshotAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

public class _TraffSnapshotActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Replaced in onCreate by maps taken from the intent. Both are looked up by the strings held
     * in keys.
     */
    public HashMap<String, String> urls = new HashMap<>(), names = new HashMap<>();
    public HashMap<String, Bitmap> bitmaps = new HashMap<>();
    public ArrayList<String> keys = new ArrayList<>();

    public TrafficSnapshotAdapter adapter;
    public BroadcastReceiver receiver;
    public ListView listView;
    public ImageView snapshotImage;
    public TextView locationName;
    /**
     * Key of the entry to load first. When it is null, the first element of keys is used instead.
     */
    public String currentKey = null;
    public Button backButton;
    /**
     * Set by the first finished BitmapLoadTask, so the adapter is built once however many
     * downloads complete later.
     */
    public boolean adapterReady = false;

    /**
     * Builds a new receiver on each call. onResume calls this and onPause unregisters it, so
     * registration only spans the resumed period.
     */
    public void registerSnapshotReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                if ((intent.getAction()).equals("TSS")) {
                    Log.i("TSS", "TSS");
                    String url = bundle.getString("url");
                    String name = bundle.getString("name");
                    BitmapLoadTask task = new BitmapLoadTask();
                    task.execute(url);
                    // The label changes at once, so the new name may show beside the old image
                    // until the download finishes.
                    locationName.setText("地點 : " + name);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter("TSS");
        // From API 33 a runtime receiver must declare its export flag. NOT_EXPORTED accepts only
        // broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(receiver, intentFilter);
    }


    @Override
    public void onClick(View view) {
        // Only the back button is wired to this listener. Any other id falls through and does
        // nothing.
        switch (view.getId()) {
            case R.id.activity_pathmap_backbtn:
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout._activity_traffsnapshot);
        // The receiver is registered in onResume, which always follows onCreate
        Intent intent = getIntent();

        names = (HashMap) intent.getSerializableExtra("name");
        urls = (HashMap) intent.getSerializableExtra("url");
        keys = (ArrayList) intent.getSerializableExtra("key");
        currentKey = intent.getStringExtra("curkey");
        Log.i("traffada", "url : " + urls);
        Log.i("traffada", "name : " + names);
        locationName = (TextView)findViewById(R.id.location_name);
        listView = (ListView)findViewById(R.id.traffsnaplistview);
        snapshotImage = (ImageView)findViewById(R.id.traff_layimg);
        backButton = (Button)findViewById(R.id.activity_pathmap_backbtn);
        backButton.setOnClickListener(this);

        // A given key sets both the label and the image. Otherwise the first key's image loads and
        // the label keeps its layout text.
        if (currentKey != null) {
            String url = urls.get(currentKey);
            locationName.setText(names.get(currentKey));
            new BitmapLoadTask().execute(url);
        }
        else {
            Log.e("asytest", urls.get(keys.get(0)));
            new BitmapLoadTask().execute(urls.get(keys.get(0)));
        }
    }

    /**
     * Each instance handles one download, with the URL in params[0].
     */
    public class BitmapLoadTask extends AsyncTask<String, String, Bitmap> {
        public Bitmap bitmap;

        @Override
        public Bitmap doInBackground(String... params) {

            try {
                URL url = new URL(params[0]);
                URLConnection connection = url.openConnection();
                InputStream inputStream = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(inputStream);
                Log.e("getbitmap", "doInBackground - Setting imgBitmap . . . - urlpath = " + params[0] + " bitmap : " + bitmap);

            } catch (MalformedURLException e) {
                Log.e("getbitmap", "doInBackground - ERROR : " + e.toString());
                e.printStackTrace();
            } catch (IOException e) {
                Log.e("getbitmap", "doInBackground - ERROR : " + e.toString());
                e.printStackTrace();
            }
            // Null when the URL is malformed, the read throws, or the data cannot be decoded as an
            // image.
            return bitmap;
        }

        @Override
        public void onPostExecute(Bitmap resultBitmap) {
            super.onPostExecute(resultBitmap);
            // A null result leaves the previously shown image in place.
            if (resultBitmap != null)
                snapshotImage.setImageBitmap(resultBitmap);
            else
                Log.e("getbitmap", "onPost - ERROR : bitmap = null");

            // Runs whether or not the image loaded, so the list appears after the first attempt
            // either way.
            if (!adapterReady)
            {
                adapterReady = true;
                adapter = new TrafficSnapshotAdapter(_TraffSnapshotActivity.this, urls, keys, names);
                listView.setAdapter(adapter);
            }
        }
    }



    @Override
    public void onPause() {
        super.onPause();
        Log.i("Jacky_main", "onPause");
        // Balances the registration done in onResume, so no receiver remains registered while the
        // activity is paused.
        unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("Jacky_Traff", "onResume");
        registerSnapshotReceiver();
    }

}
