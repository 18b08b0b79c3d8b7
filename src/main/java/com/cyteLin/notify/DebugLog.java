/*
 * Writes debug-level log lines; a null message is logged as "null".
 */
package com.cyteLin.notify;

import android.util.Log;

/**
 * Debug logging.
 */
public class DebugLog {

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
