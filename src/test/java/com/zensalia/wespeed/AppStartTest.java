/*
 * Walks the launch flow from the launcher intent to the login screen, one dialog at a time. Each
 * stage's dialog is picked up through ShadowAlertDialog.getLatestAlertDialog and tapped. Progress
 * between stages is checked through stored prefs and the server's request log. The second test
 * raises the server's version code to trigger the update prompt and puts it back in finally, so
 * later tests see the usual value.
 */
package com.zensalia.wespeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.cyteLin.notify.PrefsHelper;
import com.zensalia.wespeed.control.WelcomeActivity;
import com.zensalia.wespeed.control._LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: launcher intent → GPS policy → splash → remote settings → banner → location
 * permission → login screen. Run with -Dwespeed.print=true it prints the screens (README).
 */
@RunWith(AppTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherGoesFromPolicyAndSettingsToTheLoginScreen() {
        // getLaunchIntentForPackage returns null when the manifest has no launcher activity; the
        // assert catches that.
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        assertNotNull(launch);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        Host.print(welcome);

        // The policy dialog is kept so the later rationale dialog can be told apart from it by
        // identity.
        AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(policy.isShowing());
        Host.print(policy);
        Host.tap(policy.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(Host.waitFor(() -> PrefsHelper.getBoolean(welcome, "read_gpsrequirement", false)));

        // The -1 and null defaults mean "not yet stored"; on failure the message carries the
        // request log and every pref.
        boolean fetched =
                Host.waitFor(() -> PrefsHelper.getInt(welcome, "welcome_full_nums", -1) >= 0
                        && PrefsHelper.getString(welcome, "vip_list", null) != null);
        assertTrue("settings fetched and stored " + Host.server().requestLog() + PrefsHelper.prefs(welcome).getAll(), fetched);
        assertTrue(Host.server().requestLog().stream().anyMatch(r -> r.contains("a=android_latest_setting_v5")));
        Host.print(welcome);

        // the banner from the settings closes by itself; then location permission is asked
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != policy
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        Host.print(rationale);
        Host.tap(rationale.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(Host.waitFor(() -> shadowOf(welcome).getLastRequestedPermission() != null));
        ShadowActivity.PermissionsRequest asked = shadowOf(welcome).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Consumes the started permission screen so waitForStarted below returns the next start.
        shadowOf(welcome).getNextStartedActivity(); // the system's permission screen
        shadowOf(Host.app()).grantPermissions(asked.requestedPermissions);
        // Permission is granted in the shadow app first, then the result is delivered by hand; new
        // int[n] is all zeros, which equals PERMISSION_GRANTED.
        welcome.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);

        Intent next = Host.waitForStarted(welcome); // after the download banner closes by itself
        assertEquals(_LoginActivity.class.getName(), next.getComponent().getClassName());
        Host.run(java.time.Duration.ofSeconds(4));
        // Four more seconds with no second start shows the login screen is opened only once.
        assertNull("the login screen opens once", shadowOf(welcome).getNextStartedActivity());
        Activity login = Robolectric.buildActivity(_LoginActivity.class, next).setup().get();
        Host.print(login);
        // isShown needs the button and all its ancestors to be visible and attached.
        assertTrue(login.findViewById(R.id.activity_login_loginbtn).isShown());
    }

    @Test
    public void aNewerVersionOnTheServerPromptsForTheUpdate() {
        // This server value is shared by later tests, hence the reset in finally.
        Host.server().setLatestVersionCode(2);
        try {
            // With the policy already read, the first dialog the test waits for is the update
            // prompt.
            PrefsHelper.putBoolean(Host.app(), "read_gpsrequirement", true);
            WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && "有新版本可供下載，請立即更新。".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
            Host.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
            Intent store = Host.waitForStarted(welcome);
            // The positive button starts an intent whose data is the store details page for the
            // app's own package.
            assertEquals("market://details?id=com.zensalia.wespeed", store.getDataString());
        } finally {
            Host.server().setLatestVersionCode(1);
        }
    }
}
