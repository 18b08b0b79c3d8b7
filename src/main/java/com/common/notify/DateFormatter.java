/*
 * Formats epoch milliseconds with a new SimpleDateFormat on each call, so no instance of that
 * non-thread-safe class is shared; Locale.US keeps the digits ASCII.
 */
package com.common.notify;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Times for display, in the device's time zone.
 */
public class DateFormatter {

    /** e.g. "2024-05-01 13:45:09" */
    public static CharSequence formatTimeLong(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    /** e.g. "2024-05-01 13:45" */
    public static CharSequence formatTimeShort(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(millis));
    }
}
