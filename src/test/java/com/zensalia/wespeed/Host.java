/*
 * Lets tests act as the phone's user while app code runs both on the paused main looper and on
 * real background threads such as HTTP calls. waitFor and run interleave short looper slices with
 * real sleeps, so results that those threads post back get processed. tap and tapItem refuse views
 * a finger could not reach. print dumps the visible texts only when the wespeed.print property is
 * true.
 */
package com.zensalia.wespeed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * What a test does as the phone: runs the main thread while real threads (HTTP, timers) work.
 */
public final class Host {

    private Host() {
    }

    public static StubServer server() {
        // The runner's class stays out of instrumentation, so this is the same server object the
        // runner started.
        return AppTestRunner.SERVER;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (advancing its clock) until the condition holds or 10 s pass. */
    public static boolean waitFor(BooleanSupplier condition) {
        // The 10 s limit is wall-clock time. Each pass idles 50 ms of looper time, checks the
        // condition, then sleeps 10 ms of real time so background threads can finish.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and gives up without a last check.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // A last check after the deadline, so a condition that turned true during the final sleep
        // still counts.
        return condition.getAsBoolean();
    }

    /** Runs the main looper for the given virtual time, letting real threads work meanwhile. */
    public static void run(Duration d) {
        // The duration is cut into 50 ms slices, rounded down with a minimum of one. For example
        // 2100 ms gives 42 slices, and 20 ms still gives one 50 ms slice.
        long steps = Math.max(1, d.toMillis() / 50);
        for (long i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // A 2 ms real pause per slice lets other threads post work between slices.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Taps the view as a finger does: it must be shown, with a width and a height. */
    public static boolean tap(View v) {
        // Pending layout and messages run first, so isShown and the size reflect the current
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        // Names the view by its resource entry in assertion messages, or by toString when it is
        // null or has no id.
        String name = v == null || v.getId() == View.NO_ID ? String.valueOf(v) : v.getResources().getResourceEntryName(v.getId());
        assertTrue(name + " is shown", v != null && v.isShown());
        assertTrue(name + " has a size", v.getWidth() > 0 && v.getHeight() > 0);
        return v.performClick();
    }

    /** Taps the list's row at the position, which must be shown on the screen with a size. */
    public static boolean tapItem(AbsListView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // Scrolls the row into view; the second idle lays out the list before the child is read.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        // Children are indexed from the first visible position, so position 5 with first visible 3
        // is child 2.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertTrue("row " + position + " is shown", row != null && list.isShown() && row.getHeight() > 0 && row.getWidth() > 0);
        return list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** Waits for the next activity the given one starts. */
    public static Intent waitForStarted(Activity activity) {
        Intent[] next = new Intent[1];
        // Activities come out in the order they were started; the result is null when none arrives
        // within the wait.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** With -Dwespeed.print=true (the start command): the screen and the texts it shows. */
    public static void print(Object screen) {
        if (!Boolean.getBoolean("wespeed.print")) return;
        View root = screen instanceof Activity ? ((Activity) screen).getWindow().getDecorView()
                : ((Dialog) screen).getWindow().getDecorView();
        StringBuilder sb = new StringBuilder();
        texts(root, sb);
        System.out.println("[screen] " + screen.getClass().getSimpleName() + ":" + sb);
    }

    private static void texts(View v, StringBuilder sb) {
        // Views that are not VISIBLE, together with all their children, are skipped.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // Newlines are flattened so each screen prints on one line.
            sb.append(" | ").append(((TextView) v).getText().toString().replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        }
    }
}
