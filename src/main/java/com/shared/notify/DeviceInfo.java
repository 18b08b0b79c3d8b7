/*
 * Returns the platform's ANDROID_ID setting, read through the content resolver, as this device's
 * id.
 */
package com.shared.notify;

import android.content.Context;
import android.provider.Settings;

/**
 * Identifies this device to the server.
 */
public class DeviceInfo {

    public static String getMachineId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
