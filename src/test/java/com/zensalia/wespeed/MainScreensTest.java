/*
 * Exercises the main screens end to end against the StubServer. It covers speed shown from
 * locations, the VIP meter skin and expiry reminder, the voice read-out buttons, banners for free
 * members, and the hash-poll markers. It also covers push notifications, _MainActivity's report
 * list with like, open and route, the home menu with logout, and a double back press to exit. Each
 * test logs in through Driver with its own phone number, so server state from one test does not
 * collide with another. main() builds Main2Activity from the login's intent and waits for its
 * remote service and FloatingButtonService's media service.
 */
package com.zensalia.wespeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyteLin.notify.ApiClient;
import com.cyteLin.notify.ActivityContext;
import com.cyteLin.notify.PrefsHelper;
import com.zensalia.wespeed.control.Main2Activity;
import com.zensalia.wespeed.control.VipMessageActivity;
import com.zensalia.wespeed.control._HomeActivity;
import com.zensalia.wespeed.control._LocationsetStartActivity;
import com.zensalia.wespeed.control._LoginActivity;
import com.zensalia.wespeed.control._MainActivity;
import com.zensalia.wespeed.control._PathMapActivity;
import com.zensalia.wespeed.control._ViewReportActivity;
import com.zensalia.wespeed.model.FloatingButtonService;
import com.zensalia.wespeed.model.MyFirebaseMessagingService;
import com.zensalia.wespeed.model.UpdateMediaService;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Map;

/** Main2Activity, _MainActivity, _HomeActivity, broadcasts by voice, hash polling and push messages. */
@RunWith(AppTestRunner.class)
public class MainScreensTest {

    static Main2Activity main(String phone, String vipUntil) throws Exception {
        // The intent Driver.login captured is replayed, so the screen starts as it would after a
        // real login.
        Main2Activity main = Robolectric.buildActivity(Main2Activity.class, Driver.login(phone, vipUntil)).setup().get();
        // Waits up to 10 s for both services; the outcome is not asserted here.
        Host.waitFor(() -> main.remoteService != null && FloatingButtonService.getMediaService() != null);
        return main;
    }

    /** A VIP expiry some days and an hour from now, by the wall clock the server and the app read. */
    static String days(int days) {
        // Formats now plus the days plus one extra hour in local time, so days(5) is 5 days and 1
        // hour ahead. The extra hour keeps the whole-day difference at exactly the given days
        // while the test runs. The L suffix makes the multiplication long.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(java.time.Instant.now().toEpochMilli() + days * 86_400_000L + 3_600_000L);
    }

    static int shown(Main2Activity main, int id) {
        // Returns View.VISIBLE, INVISIBLE or GONE for the view with that id; the view must exist.
        return main.findViewById(id).getVisibility();
    }

    @Test
    public void mainScreenShowsTheSpeedOfTheFixes() throws Exception {
        Main2Activity main = main("61000001", null);
        // Two locations 50 m apart heading north, the second at 25 m/s; 25 × 3.6 = 90 km/h is the
        // expected reading.
        Driver.drive(Driver.fix(22.30, 114.17, 0, 0, 0, 0));
        Driver.drive(Driver.fix(22.30, 114.17, 50, 0, 0, 25));
        assertEquals("90", ((TextView) main.findViewById(R.id.activity_main_real_speed_tv)).getText().toString());
    }

    @Test
    public void theVipSkinShowsAMeterWhoseNeedleFollowsTheSpeed() throws Exception {
        PrefsHelper.putBoolean(Host.app(), "vip_skin", true); // the VIP skin alone, without the "oldvip" theme
        Main2Activity main = main("61000002", days(60));
        main.onConfigurationChanged(new Configuration(main.getResources().getConfiguration())); // one it takes itself, e.g. a window resize
        Driver.drive(Driver.fix(22.30, 114.17, 0, 0, 0, 0));
        Driver.drive(Driver.fix(22.30, 114.17, 50, 0, 0, 25));
        // With the VIP skin the speed is read from speedmax_tv, not activity_main_real_speed_tv.
        assertEquals("90", ((TextView) main.findViewById(R.id.speedmax_tv)).getText().toString());
        assertTrue(Host.waitFor(() -> main.findViewById(R.id.img_vip_meter_pin).getRotation() > 100)); // 90 km/h × 1.125°
    }

    @Test
    public void aVipNearItsExpiryIsRemindedUntilToldNotTo() throws Exception {
        Main2Activity main = main("61000003", days(5));
        AlertDialog[] shown = new AlertDialog[1];
        assertTrue(Host.waitFor(() -> {
            // Scans every dialog shown so far and keeps the last match, since older dialogs stay
            // in the shown list.
            for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains("你的VIP尚餘5日")) {
                    shown[0] = (AlertDialog) d;
                }
            }
            return shown[0] != null;
        }));
        AlertDialog reminder = shown[0];
        // The neutral button is the one that sets secexp_datereminder, which the next line waits
        // for.
        Host.tap(reminder.getButton(DialogInterface.BUTTON_NEUTRAL));
        assertTrue(Host.waitFor(() -> PrefsHelper.getBoolean(main, "secexp_datereminder", false)));
        // A second Main2Activity, built without a login intent; one second of looper time gives it
        // the chance to show the reminder again.
        Robolectric.buildActivity(Main2Activity.class).setup();
        Host.run(java.time.Duration.ofSeconds(1));
        // The count covers every dialog shown in the test, so exactly one reminder means the new
        // screen showed none.
        assertEquals("no second reminder", 1, org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains("你的VIP尚餘")).count());
    }

    @Test
    public void theButtonsReadOutTheLatestTrafficMessagesAndSpeedingPhotoSpots() throws Exception {
        Main2Activity main = main("61000004", days(60));
        // Moves the speech mark so only read-outs caused by these taps count.
        Driver.listen();
        Host.tap(main.findViewById(R.id.activity_main_transfer));
        assertTrue(Driver.said("獅子山隧道往九龍方向車龍延至沙田圍"));
        // Once its messages have been read out, the traffic button's new-item marker is gone.
        assertEquals(View.GONE, shown(main, R.id.activity_main_transfer_tip_iv));
        Host.tap(main.findViewById(R.id.activity_main_photo));
        assertTrue(Driver.said("告士打道近灣仔運動場"));
    }

    @Test
    public void aFreeMemberSeesTheCustomBannerWhichIsLogged() throws Exception {
        // as the welcome screen stores the server's banner list
        PrefsHelper.putInt(Host.app(), "main_top_nums", 1);
        PrefsHelper.putString(Host.app(), "1_main_top_url", Host.server().baseUrl() + "/banners/main_top_201.png");
        PrefsHelper.putString(Host.app(), "1_main_top_banner_id", "201");
        PrefsHelper.putInt(Host.app(), "banner_rotate_second", 1);
        ActivityController<Main2Activity> screen = Robolectric.buildActivity(Main2Activity.class, Driver.login("61000010", null)).setup();
        android.widget.ImageView top = screen.get().findViewById(R.id.topbi);
        // Passes only when the image is shown and the server's ad log records id 201.
        assertTrue(Host.waitFor(() -> top.getDrawable() != null && Host.server().adLog().contains("201")));
        // After a full teardown and a 300 ms settle, the request count is taken. It is compared
        // 2.5 s later, longer than the 1 s rotation, so any timer left running would add a
        // request.
        screen.pause().stop().destroy();
        Thread.sleep(300);
        int loads = Host.server().requestLog().size();
        Thread.sleep(2500);
        assertEquals("a closed screen rotates no banner", loads, Host.server().requestLog().size());
    }

    @Test
    public void withoutTheBroadcastLevelTheButtonsOfferTheUpgrade() {
        // Built without a login intent, so the screen runs as a guest without the broadcast level.
        Main2Activity guest = Robolectric.buildActivity(Main2Activity.class).setup().get();
        Host.tap(guest.findViewById(R.id.activity_main_transfer));
        AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(guest.getString(R.string.upgrade_vip), shadowOf(upgrade).getMessage().toString());
        shadowOf(guest).getNextStartedActivity(); // the offer every free user sees on opening
        // The positive button of the upgrade dialog must lead to VipMessageActivity.
        Host.tap(upgrade.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(VipMessageActivity.class.getName(), Host.waitForStarted(guest).getComponent().getClassName());
    }

    @Test
    public void theHashPollMarksWhatIsNewUntilItIsHeard() throws Exception {
        Main2Activity main = main("61000005", days(60));
        // The poll service is started with the exact intent Main2Activity sent, taken from the
        // shadow's started-service queue.
        Intent poll = Driver.started(main, UpdateMediaService.class);
        // Robolectric does not run a requested service on its own, so the test builds it and
        // delivers start id 1.
        ServiceController<UpdateMediaService> service = Robolectric.buildService(UpdateMediaService.class, poll).create().startCommand(0, 1);
        // Both markers must show once the first poll sees content this member has not heard.
        assertTrue(Host.waitFor(() -> shown(main, R.id.activity_main_transfer_tip_iv) == View.VISIBLE
                && shown(main, R.id.activity_main_photo_tip_iv) == View.VISIBLE));

        // Reading the traffic messages out hides their marker.
        Host.tap(main.findViewById(R.id.activity_main_transfer));
        assertTrue(Host.waitFor(() -> shown(main, R.id.activity_main_transfer_tip_iv) == View.GONE));
        service.destroy();
        // A second poll, with start id 2 and nothing new on the server. After 2 s of looper time
        // the marker must still be hidden, so heard content is remembered across polls.
        service = Robolectric.buildService(UpdateMediaService.class, poll).create().startCommand(0, 2);
        Host.run(java.time.Duration.ofSeconds(2));
        assertEquals(View.GONE, shown(main, R.id.activity_main_transfer_tip_iv));

        // A new traffic message changes what the server returns, so the third poll must bring the
        // marker back.
        Host.server().addTrafficMessage("西區海底隧道收費亭車多");
        service.destroy();
        service = Robolectric.buildService(UpdateMediaService.class, poll).create().startCommand(0, 3);
        assertTrue(Host.waitFor(() -> shown(main, R.id.activity_main_transfer_tip_iv) == View.VISIBLE));
        service.destroy();
    }

    @Test
    public void pushMessagesPostNotificationsAndTheReplyOneOpensItsReport() throws Exception {
        Driver.login("61000006", null);
        // Filed by another member; the newest reply notification's tap must open this report.
        int report = Driver.report("congestion_01", 22.30, 114.17, "彌敦道");
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // A push carrying only a body must become notification id 5, titled with that body.
        push(Map.of("body", "系統維護完成"));
        assertEquals("系統維護完成", shadowOf(nm).getNotification(5).extras.getString(Notification.EXTRA_TITLE));
        // action alert goes to notification id 3 on its own channel. The channel's sound URI must
        // end with the resource id of alert02.
        push(Map.of("body", "前方發現警察", "action", "alert"));
        assertEquals("com.zensalia.wespeedalbert", shadowOf(nm).getNotification(3).getChannelId());
        assertTrue(nm.getNotificationChannel("com.zensalia.wespeedalbert").getSound().toString().endsWith("/" + R.raw.alert02));
        // Cancelled so the next check shows whether a new one gets posted.
        nm.cancel(3);
        PrefsHelper.putBoolean(Host.app(), "hitpoint_noti", false); // the report-notification switch off
        push(Map.of("body", "前方發現警察", "action", "alert"));
        // With hitpoint_noti false, the alert push posts nothing.
        assertNull(shadowOf(nm).getNotification(3));

        // A second report, whose reply is pushed first.
        int earlier = Driver.report("police_01", 22.31, 114.17, "彌敦道");
        push(Map.of("body", "有人回覆你的報告", "rt_report_id", String.valueOf(earlier)));
        // Both replies use notification id 4, so the later one replaces the earlier, and its tap
        // must carry report.
        push(Map.of("body", "有人回覆你的報告", "rt_report_id", String.valueOf(report))); // the newer reply's tap opens its report
        // The saved intent of the content PendingIntent is what tapping the notification would
        // start.
        Intent tap = shadowOf(shadowOf(nm).getNotification(4).contentIntent).getSavedIntent();
        while (shadowOf(Host.app()).getNextStartedActivity() != null) ; // the privacy notice of the login
        // _MainActivity started with the tap's intent must forward to _ViewReportActivity with
        // reportid set.
        _MainActivity screen = Robolectric.buildActivity(_MainActivity.class, tap).setup().get();
        Intent opened = Host.waitForStarted(screen);
        assertEquals(_ViewReportActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(report, opened.getIntExtra("reportid", 0));

        // The logout push is sent only once the media service exists, so the speed service is
        // running to be stopped.
        Host.waitFor(() -> FloatingButtonService.getMediaService() != null);
        push(Map.of("body", "你的帳戶已在其他裝置登入", "action", "logout"));
        // A customer id of 0 in the app's stored account means no one is logged in.
        assertEquals(0, new ApiClient(new ActivityContext(Host.app())).getCustomer().getId());
        // The logout push must also stop FloatingButtonService.
        assertEquals(FloatingButtonService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
    }

    static void push(Map<String, String> data) {
        // Each push builds a fresh service and calls onMessageReceived directly; "server" is only
        // the RemoteMessage builder's destination.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("server").setData(data).build());
    }

    @Test
    public void googleMainScreenListsNearbyReportsToLikeOpenAndRoute() throws Exception {
        Driver.login("61000007", null);
        // The report lies 0.0001° north and east of the location given below, about 11 m and 10 m,
        // roughly 15 m in all.
        int report = Driver.report("roadblock_01", 22.3711, 114.1121, "荃灣路");
        // The location is delivered before the screen exists; the route start checked later must
        // equal its latitude.
        Driver.drive(Driver.fix(22.3710, 114.1120, 0, 0, 0, 0));
        _MainActivity screen = Robolectric.buildActivity(_MainActivity.class).setup().get();
        Driver.started(screen, FloatingButtonService.class); // the alerts run for this theme too
        Driver.started(screen, UpdateMediaService.class);
        ListView list = screen.findViewById(R.id._activity_main_reportlist);
        // reports fill from a server reply; the wait runs the looper until the list is non-empty.
        assertTrue(Host.waitFor(() -> !screen.reports.isEmpty()));
        assertEquals(report, screen.reports.get(0).id); // nearest first
        // 100 ms of looper time lays out the list, so child 0 exists.
        Host.run(java.time.Duration.ofMillis(100));
        View row = list.getChildAt(0);
        // Liking the nearest report must raise the count in _activity_main_liketext to 1.
        Host.tap(row.findViewById(R.id._main_report_item_likebtn));
        assertTrue(Host.waitFor(() -> "1".equals(((TextView) screen.findViewById(R.id._activity_main_liketext)).getText().toString())));

        Host.tapItem(list, 0);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(_ViewReportActivity.class.getName(), opened.getComponent().getClassName());
        // The like just made travels to the report screen as the reportlike string extra.
        assertEquals("1", opened.getStringExtra("reportlike"));

        Host.tap(screen.findViewById(R.id._activity_main_routebtn));
        Intent route = shadowOf(screen).getNextStartedActivity();
        assertEquals(_LocationsetStartActivity.class.getName(), route.getComponent().getClassName());
        assertEquals("mainstart2", route.getStringExtra("ROUTE_ACTION"));
        // The end point is written into preferences before the result is delivered. The
        // coordinates are stored as the raw long bits of the doubles.
        PrefsHelper.prefs(screen).edit().putString("USER_ROUTE_END_NAME", "中環")
                .putLong("USER_ROUTE_END_LAT", Double.doubleToLongBits(22.2819)).putLong("USER_ROUTE_END_LONG", Double.doubleToLongBits(114.1581)).apply();
        shadowOf(screen).receiveResult(route, 11, null); // end point chosen, from here
        Intent path = shadowOf(screen).getNextStartedActivity();
        assertEquals(_PathMapActivity.class.getName(), path.getComponent().getClassName());
        // The start must be the delivered location's latitude, within 1e-6 degrees.
        assertEquals(22.3710, path.getDoubleExtra("START_LAT", 0), 1e-6);
        assertEquals("中環", path.getStringExtra("END_NAME"));
    }

    @Test
    public void theHomeMenuOpensTheOtherScreensAndLogsOut() throws Exception {
        // The controller is kept so the main screen can later receive the home menu's result.
        ActivityController<Main2Activity> main = Robolectric.buildActivity(Main2Activity.class, Driver.login("61000008", null)).setup();
        Host.tap(main.get().findViewById(R.id.activity_main_setting_iv));
        Intent menu = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(_HomeActivity.class.getName(), menu.getComponent().getClassName());
        _HomeActivity home = Robolectric.buildActivity(_HomeActivity.class, menu).setup().get();
        // Driver.member built the name from the phone, so 61000008 shows with the suffix 0008.
        assertEquals("司機0008", ((TextView) home.findViewById(R.id._activity_home_nametext)).getText().toString());
        Host.tap(home.findViewById(R.id._activity_home_noticebtn));
        assertEquals("com.zensalia.wespeed.control.NoticeActivity", shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        Host.tap(home.findViewById(R.id._activity_home_logoutbtn));
        // The logout goes through the confirm button of the home screen's logoutDialog.
        Host.tap(home.logoutDialog.findViewById(R.id.dialog_confirm_tv));
        assertEquals(_LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, new ApiClient(new ActivityContext(home)).getCustomer().getId());
        // Passing the home menu's result code back to the main screen must make it finish.
        shadowOf(main.get()).receiveResult(menu, shadowOf(home).getResultCode(), null);
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void twoBackPressesWithinTwoSecondsExit() throws Exception {
        Main2Activity main = main("61000009", null);
        // The same down event is sent twice with no virtual time between the presses, well inside
        // two seconds.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The first press leaves the screen open.
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
        // Exiting also stops a service the screen had started.
        assertNotNull(shadowOf(main).getNextStoppedService());
    }
}
