/*
 * Sets up the process at startup. onCreate initialises the HTTP client, configures the global
 * image loader, binds MediaService and requests a Firebase Messaging token, which it saves in
 * preferences under "fcm_token". While the service is bound, the binding callbacks keep it in the
 * static mediaService field, so any code can reach it without this instance. Readers of that field
 * must allow null, because it is empty before the connection and is cleared on disconnect.
 */
package com.zensalia.wespeed;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zensalia.wespeed.model.MediaService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.cyteLin.notify.HttpClient2;
import com.cyteLin.notify.ImageUtil;
import com.cyteLin.notify.PrefsHelper;

public class WespeedApplication extends Application
{
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected.
     */
    public static MediaService mediaService;
    public ServiceConnection serviceConnection;
    public String fcmToken;
    
    public WespeedApplication() {
        this.serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The cast requires MediaService to return its LocalBinder, so this only works for
                // a bind within the same process.
                setMediaService(((MediaService.LocalBinder)binder).getService());
            }
            
            @Override
            public void onServiceDisconnected(final ComponentName componentName) {
                setMediaService(null);
            }
        };
        this.fcmToken = "";
    }
    
    /**
     * Returns the value just stored.
     */
    public static MediaService setMediaService(final MediaService mediaService) {
        return WespeedApplication.mediaService = mediaService;
    }
    
    public static void initImageLoader(final Context context) {
        // The image loader singleton has to be initialised once before any screen calls
        // displayImage on it.
        final ImageLoaderConfiguration config = ImageUtil.createConfiguration(context, StorageUtils.getOwnCacheDirectory(context, ""));
        ImageLoader.getInstance().init(config);
    }
    
    @Override
    public void onCreate() {
        Log.e("wespeedlife", "WespeedApplication onCreate");
        super.onCreate();
        HttpClient2.init();
        // Both steps share one try, so if the image loader setup throws, the service is never
        // bound and the failure is only logged.
        try {
            initImageLoader(this);
            bindService(new Intent(this, MediaService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
        catch (Exception ex) {
            Log.e("PlaysoundCheck", " initImageLoader failed : " + ex.toString());
        }
        try {
            // The listener runs later, after onCreate has returned.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(final Task<String> task) {
                    // A failed token request stores nothing, and any earlier saved token stays in
                    // place.
                    if (!task.isSuccessful()) {
                        return;
                    }
                    final String s = task.getResult();
                    PrefsHelper.putString(WespeedApplication.this.getApplicationContext(), "fcm_token", s);
                }
            });
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.e("wespeedlife", "onLowMemory");
    }
    
    @Override
    public void onTerminate() {
        Log.e("wespeedlife", "WespeedApplication onTerminate");
        super.onTerminate();
    }
}
