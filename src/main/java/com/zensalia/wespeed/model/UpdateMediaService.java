/*
 * Polls a web API on a fixed timer while the service runs and rebroadcasts the returned speed and
 * traffic hashes to the rest of the app. The first onStartCommand creates the Timer, and every
 * tick runs UpdateTask. The task posts requestUpdate onto the handler's thread, which sends the
 * request through HttpClient2 with gTestResponseCallback as the handler. A successful reply whose
 * reponse field is 1 reaches sendHashBroadcast. onDestroy cancels the timer so no ticks outlive
 * the service.
 */
package com.zensalia.wespeed.model;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;
import com.cyteLin.notify.HttpClient2;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.cyteLin.notify.PrefsHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateMediaService extends Service {

    /**
     * Null until the first onStartCommand and reset to null in onDestroy, so a later start of the
     * service builds a fresh schedule.
     */
    public Timer timer;
    /**
     * Built when the service object is created, so it posts to the looper of the thread that
     * constructs the service.
     */
    public Handler handler = new Handler();

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Later start commands reuse the running timer, so the interval is fixed at first start. A
        // change to is_vip applies only after the service is destroyed and started again.
        if (timer == null) {
            timer = new Timer();
            // A missing pref reads as "", which takes the slower branch. The first tick runs at
            // once either way: 1000 * 90 = 90000 ms for "1", otherwise 1000 * 60 * 5 = 300000 ms.
            if (PrefsHelper.getString(this, "is_vip", "").equals("1")) {
                timer.scheduleAtFixedRate(new UpdateTask(), 0, 1000 * 90);
            } else {
                timer.scheduleAtFixedRate(new UpdateTask(), 0, 1000 * 60 * 5);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service works only through start commands.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * parseResponse returns null, so the Gson argument is always null and onSuccess parses the raw
     * body with org.json itself.
     */
    public BaseJsonHttpResponseHandler<Gson> gTestResponseCallback = new BaseJsonHttpResponseHandler<Gson>() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Gson response) {
            try {
                Log.e("debug_sam", ":rawJsonResponse:" + rawJsonResponse);
                JSONObject root = new JSONObject(rawJsonResponse);
                // optInt gives 0 and optString gives "" when a key is absent, so a reply without
                // reponse never broadcasts.
                int reponse = root.optInt("reponse");
                String error = root.optString("error");
                JSONArray data = root.optJSONArray("data");
                String hash_speed = root.optString("hash_speed");
                String hash_traffic = root.optString("hash_traffic");
                try {
                    error = URLDecoder.decode(error, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                List<String> result = new ArrayList<>();
                // Only a reponse of exactly 1 broadcasts; either hash may be "" if the reply lacks
                // it.
                if (reponse == 1) {
                    sendHashBroadcast(hash_speed, hash_traffic);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, Gson errorResponse) {
        }

        @Override
        public Gson parseResponse(String rawJson, boolean isFailure) {
            return null;
        }
    };

    /**
     * Runs on the Timer's own thread, so it only hands the work to the handler rather than calling
     * requestUpdate directly.
     */
    public class UpdateTask extends TimerTask {
        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    requestUpdate();
                }
            });
        }
    }

    /**
     * The access token comes from prefs and is "" when none is stored.
     */
    public final void requestUpdate() {
        // api
        String params = "https://service.example/index.php?c=api&av=5&a=check_pb_update_v2&at=" + PrefsHelper.getString(this, "access_token", "");
        HttpClient2.send(params, null, gTestResponseCallback);
    }

    /**
     * Sends an implicit broadcast with action hash_update carrying extras hash_speed and
     * hash_traffic for any registered receiver.
     */
    public final void sendHashBroadcast(String speedhash, String trafficHash) {
        Intent intent = new Intent();
        intent.setAction("hash_update");
        intent.putExtra("hash_speed", speedhash);
        intent.putExtra("hash_traffic", trafficHash);
        sendBroadcast(intent);
    }
}
