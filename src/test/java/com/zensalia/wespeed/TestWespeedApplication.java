/*
 * Hands the host a binder for RemoteService and for MediaService before the app's start code runs,
 * so binds to either connect. It also clears FloatingButtonService's static first.
 */
package com.zensalia.wespeed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.zensalia.wespeed.model.FloatingButtonService;
import com.zensalia.wespeed.model.MediaService;
import com.zensalia.wespeed.model.RemoteService;

import org.robolectric.Robolectric;

import java.util.Arrays;

/**
 * The app under the Robolectric host: the host does not create bound services itself, so the
 * app's two bound services are handed to it before WespeedApplication starts.
 */
public class TestWespeedApplication extends WespeedApplication {

    @Override
    public void onCreate() {
        // Each binder comes from a service set up on the host. Registering comes before
        // super.onCreate so that binds made there are answered.
        for (Class<? extends Service> service : Arrays.asList(RemoteService.class, MediaService.class)) {
            shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(new Intent(this, service),
                    new ComponentName(this, service), Robolectric.setupService(service).onBind(null));
        }
        FloatingButtonService.mediaService = null; // a static from an earlier test
        super.onCreate();
    }
}
