/*
 * Binds to MediaService on creation. Once connected, it plays the service's media ten times in a
 * row on a background thread, polling isPlaying every 50 ms and starting the next play only after
 * the previous one stops.
 */
package com.zensalia.wespeed.control;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import com.zensalia.wespeed.model.MediaService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TestActivity extends Activity {
    public MediaService mediaService;
    public ExecutorService executor = Executors.newCachedThreadPool();
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works only when the service hands back its LocalBinder from the same
            // process.
            MediaService.LocalBinder binder = (MediaService.LocalBinder) service;
            mediaService = binder.getService();
            // The waiting runs on a pooled thread, so the 50 ms sleeps never block the UI thread.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Ten plays in total: each pass waits until isPlaying reports false, then
                    // starts one play.
                    for (int i = 0; i < 10; i++) {
                        while (mediaService.isPlaying()) {
                            SystemClock.sleep(50);
                        }
                        mediaService.playMediaPlayer();
                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the connection is lost unexpectedly, not on unbind.
            mediaService = null;
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MediaService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
}
