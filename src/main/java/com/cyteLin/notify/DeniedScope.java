package com.cyteLin.notify;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.util.List;

/**
 * Lets a DeniedCallback send the user to the app's system settings to allow the permissions.
 */
public class DeniedScope {

    public final PermissionRequest request;

    public DeniedScope(PermissionRequest request) {
        this.request = request;
    }

    public void showForwardToSettings(List<String> permissions, String message, String positive) {
        showForwardToSettings(permissions, message, positive, null);
    }

    public void showForwardToSettings(List<String> permissions, String message, String positive, String negative) {
        request.showDialog(message, positive, negative, new Runnable() {
            @Override
            public void run() {
                request.activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", request.activity.getPackageName(), null)));
                request.finish();
            }
        });
    }
}
