// Stand-in for PermissionX (com.guolindev.permissionx): lets a forward-to-settings callback send the
// user to the app's system settings to allow the permissions.
package com.permissionx.guolindev.request;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.util.List;

public class ForwardScope {

    public final PermissionBuilder request;

    public ForwardScope(PermissionBuilder request) {
        this.request = request;
    }

    public void showForwardToSettingsDialog(List<String> permissions, String message, String positive) {
        showForwardToSettingsDialog(permissions, message, positive, null);
    }

    public void showForwardToSettingsDialog(List<String> permissions, String message, String positive, String negative) {
        request.showDialog(message, positive, negative, new Runnable() {
            @Override
            public void run() {
                request.activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", request.activity.getPackageName(), null)));
                // Reports the result at once, before the user has changed anything in settings,
                // whereas PermissionX waits for the return and checks again.
                request.finish();
            }
        });
    }
}
