/*
 * Builds https web dialog URIs from a host, a path and a Bundle of parameters, and adds small
 * string and logging helpers.
 */
package com.cyteLin.notify;

import android.net.Uri;
import android.os.Bundle;

/**
 * URL and string helpers for the web dialogs and server settings.
 */
public class UrlBuilder {

    /** https://authority/path?key=value&... with one query parameter per non-null bundle value. */
    public static Uri buildUri(String authority, String path, Bundle parameters) {
        Uri.Builder builder = new Uri.Builder().scheme("https").authority(authority).path(path);
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                Object value = parameters.get(key);
                if (value != null) {
                    // String.valueOf turns each value into text, which appendQueryParameter then
                    // encodes. Parameter order follows the bundle's key set.
                    builder.appendQueryParameter(key, String.valueOf(value));
                }
            }
        }
        return builder.build();
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static void logException(String tag, Exception e) {
        // A null exception is ignored; any other is logged as its class name and message, such as
        // "IOException: timeout".
        if (e != null) {
            DebugLog.log(tag, e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }
}
