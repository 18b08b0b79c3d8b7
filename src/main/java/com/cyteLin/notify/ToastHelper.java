/*
 * Posts each toast to the main looper and builds it from the application context, so worker
 * threads can call show and the toast is not tied to an activity's window.
 */
package com.cyteLin.notify;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short toasts, posted to the main thread so worker threads may call it too.
 */
public class ToastHelper {

    public static void show(final Context context, final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
