/*
 * Tests the speed service's alerts by moving a simulated car relative to one camera point and
 * checking what the service records, shows and speaks. drive must run first in every test: it logs
 * in, builds the main screen and the service, and feeds a first fix that loads the camera list.
 * Later fixes, reports and server changes go in through Driver and Host. The checks then read the
 * service's fields, the overlay button, the main screen's views and Driver's record of speech.
 * hitsCamera, loaded, loadReports and aMinuteLater all read or reset state on the service that
 * drive stored in s, and stopService destroys that service after each test.
 */
package com.zensalia.wespeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyteLin.notify.PrefsHelper;
import com.zensalia.wespeed.control.Main2Activity;
import com.zensalia.wespeed.control._MainActivity;
import com.zensalia.wespeed.model.FloatingButtonService;
import com.zensalia.wespeed.model.GeoFencePoint;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/** The speed service: overlay, camera and report alerts, auto broadcasts, and the rules they rest on. */
@RunWith(AppTestRunner.class)
public class AlertsTest {

    /** Camera 15 of the server's list: mobile, 50 km/h, for drivers heading 100°, 300-800 m ahead. */
    static final double LAT = 22.248, LNG = 114.168;
    /**
     * HEADING is the camera's approach bearing and BEHIND is its opposite (100 + 180 = 280), so a
     * fix placed at bearing BEHIND from LAT/LNG lies on the side drivers come from.
     */
    static final float HEADING = 100, BEHIND = 280;

    /**
     * These three fields stay null until drive sets them; every helper reads them, which is why
     * each test calls drive before anything else.
     */
    Main2Activity main;
    ServiceController<FloatingButtonService> service;
    FloatingButtonService s;

    /** Logs in, opens the main screen, runs the speed service and loads the camera list with a first fix. */
    void drive(String phone, String vipUntil) throws Exception {
        // The phone and VIP expiry go into the login intent; tests pass null for a plain member
        // and a far-off expiry for a VIP one.
        main = Robolectric.buildActivity(Main2Activity.class, Driver.login(phone, vipUntil)).setup().get();
        service = Driver.speedService(main);
        s = service.get();
        // The first fix is 3000 m back on the approach side, outside the 300-800 m band, so the
        // list loads without a hit.
        Driver.drive(Driver.fix(LAT, LNG, 3000, BEHIND, HEADING, 15));
        // waitFor returns a boolean instead of throwing, so each wait is wrapped in assertTrue to
        // fail the test on timeout.
        assertTrue(Host.waitFor(() -> s.geoFencePoints.size() > 0));
    }

    GeoFencePoint camera() {
        // get() throws NoSuchElementException if camera 15 is not in the loaded list.
        return s.geoFencePoints.stream().filter(p -> p.getId() == 15).findFirst().get();
    }

    /** Drives to the fix and waits until the service has checked it against the camera. */
    boolean hitsCamera(double metres, double bearing, float heading) {
        GeoFencePoint cam = camera();
        // The group id serves as a countdown and is read before driving: the wait ends once the
        // service lowers it, meaning the fix was checked without a hit, or once it records a hit.
        int countdown = cam.getGroupId();
        Driver.drive(Driver.fix(LAT, LNG, metres, bearing, heading, 15));
        assertTrue(Host.waitFor(() -> cam.getGroupId() < countdown || s.geoFenceHitMap.containsKey(cam)));
        return s.geoFenceHitMap.containsKey(cam);
    }

    boolean loaded(int report) {
        // Report ids are the ones Driver.report returned, so this shows whether the service kept
        // or filtered that report when loading.
        return s.reportPointList.stream().anyMatch(p -> p.getId() == report);
    }

    /** Lets the 15 s report refresh run. */
    void loadReports() {
        // 16 s passes the 15 s refresh by one second; the wait ends once any report is listed, so
        // callers test a specific one with loaded.
        Host.run(Duration.ofSeconds(16));
        Host.waitFor(() -> !s.reportPointList.isEmpty());
    }

    /** The service times its server checks by the wall clock: makes the next ones due. */
    void aMinuteLater() {
        // Zeroing both timestamps makes the time since the last check exceed any interval whatever
        // the wall clock shows; the 500 ms run lets the next tick act on it.
        s.lastBackendCheck = 0;
        s.lastPointsTimeCheck = 0;
        Host.run(Duration.ofMillis(500));
    }

    /** A finger on the overlay at the screen point. */
    static void touch(View overlay, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and event times are both now; one event per call is enough for the overlay's down,
        // move and up handling.
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @After
    public void stopService() {
        // isServiceRunning is static, so tests that already stopped the service are not destroyed
        // twice.
        if (service != null && FloatingButtonService.isServiceRunning) service.destroy();
    }

    @Test
    public void overlayWarnsOfACameraAheadAndAReportInRange() throws Exception {
        drive("62000001", null);
        assertNotNull(shadowOf(s).getLastForegroundNotification());
        assertEquals("54", s.floatButton.getText().toString());

        // Offsets 2500 m along BEHIND: 2500·cos 280° ≈ 434 m north gives about +0.0039° latitude,
        // and 2500·sin 280° ≈ -2462 m divided by 111320·cos 22.248° ≈ 103040 m gives about
        // -0.0239° longitude.
        Driver.report("accident_01", LAT + 2500 * Math.cos(Math.toRadians(BEHIND)) / 111320.0,
                LNG + 2500 * Math.sin(Math.toRadians(BEHIND)) / (111320.0 * Math.cos(Math.toRadians(LAT))), "黃竹坑道");
        loadReports();
        // At 2800 m the report, 2500 m out on the same line, is about 300 m ahead, while the
        // camera is still outside its band.
        Driver.drive(Driver.fix(LAT, LNG, 2800, BEHIND, HEADING, 15));
        // the main screen's alert bar (its 10 s showing is not checked: the host's animator clock jumps)
        assertTrue(Host.waitFor(() -> ((TextView) main.findViewById(R.id.activity_main_address_tv)).getText().toString().equals("前方有交通意外")));
        assertTrue(Driver.said("米黃竹坑道有交通意外"));

        // 500 m is inside the camera's band; once its voice plays, the alert bar goes back to the
        // road name.
        Driver.drive(Driver.fix(LAT, LNG, 500, BEHIND, HEADING, 15));
        assertTrue(Driver.said("減慢車速，前方有流動偵測位置，時速限制50公里"));
        assertTrue(Host.waitFor(() -> ((TextView) main.findViewById(R.id.activity_main_address_tv)).getText().toString().equals("黃竹坑道")));
    }

    @Test
    public void theOverlayStaysOneMovesWhenDraggedAndOpensTheAppWhenTapped() throws Exception {
        drive("62002401", null);
        Button overlay = s.floatButton;
        // startCommand(flags, startId) again; assertSame shows the running service keeps its
        // overlay instead of building a new one.
        service.startCommand(0, 2); // the main screen starts the service again
        assertSame(overlay, s.floatButton);
        int x = s.floatParams.x, y = s.floatParams.y;
        while (shadowOf(Host.app()).getNextStartedActivity() != null) ; // what the login and main screen opened
        touch(overlay, MotionEvent.ACTION_DOWN, 100, 100);
        touch(overlay, MotionEvent.ACTION_MOVE, 300, 400);
        touch(overlay, MotionEvent.ACTION_UP, 300, 400);
        // The overlay moves by the finger's delta: 300 - 100 = 200 across and 400 - 100 = 300
        // down.
        assertEquals(x + 200, s.floatParams.x);
        assertEquals(y + 300, s.floatParams.y);
        assertTrue("a drag is no tap", overlay.isAttachedToWindow());
        assertNull(shadowOf(Host.app()).getNextStartedActivity());

        touch(overlay, MotionEvent.ACTION_DOWN, 300, 400);
        touch(overlay, MotionEvent.ACTION_UP, 300, 400);
        // Down and up at one point count as a tap: the overlay is taken off and the app's main
        // screen is started.
        assertTrue(Host.waitFor(() -> !overlay.isAttachedToWindow()));
        assertEquals(_MainActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());

        // shown again, then taken off by the welcome screen of a new launch; the service then stops
        PrefsHelper.putInt(s, "inited_floating", 1);
        service.startCommand(0, 3);
        assertTrue(s.floatButton.isAttachedToWindow());
        s.sendBroadcast(new Intent("Float_login").putExtra("statue", 1));
        // The 100 ms run lets the broadcast be handled before the service is destroyed.
        Host.run(Duration.ofMillis(100));
        service.destroy();
        assertFalse(FloatingButtonService.isServiceRunning);
    }

    @Test
    public void newTrafficMessagesAreBroadcastAndAForcedLogoutStopsTheService() throws Exception {
        // A far-off expiry makes the member a VIP, which the spoken traffic broadcast needs.
        drive("62000002", "2099-01-01 00:00:00"); // the broadcasts are for VIP members
        assertTrue(Driver.said("吐露港公路往九龍方向近大埔滘交通擠塞"));
        // the main screen's "new" markers follow: traffic heard, speeding photos not yet
        assertTrue(Host.waitFor(() -> main.findViewById(R.id.activity_main_transfer_tip_iv).getVisibility() == View.GONE));
        assertEquals(View.VISIBLE, main.findViewById(R.id.activity_main_photo_tip_iv).getVisibility());

        Host.server().addTrafficMessage("青馬大橋強風，慢車道封閉");
        // Starts a fresh record of speech, so said below sees only what is spoken after this
        // point.
        Driver.listen();
        aMinuteLater();
        assertTrue(Driver.said("青馬大橋強風，慢車道封閉"));
        assertFalse("heard messages are not repeated", Driver.said("吐露港公路往九龍方向近大埔滘交通擠塞"));

        Host.server().forceLogout("62000002");
        aMinuteLater();
        // The forced logout is picked up at the next backend check, which this fix sets off.
        Driver.drive(Driver.fix(LAT, LNG, 3000, BEHIND, HEADING, 15));
        assertTrue(Host.waitFor(() -> !FloatingButtonService.isServiceRunning));
        assertNull(s.floatButton);
        assertTrue(shadowOf(s).isStoppedBySelf());
        Host.run(Duration.ofMillis(200)); // the tick already queued is the loop's last
        aMinuteLater();
        // A live loop would have set lastBackendCheck to the current time during the run above; 0
        // shows no tick ran after the stop.
        assertEquals("the status loop has ended", 0, s.lastBackendCheck);
    }

    @Test
    public void aSpeedingListOfOneRoadIsTakenAsHeard() throws Exception {
        PrefsHelper.putBoolean(Host.app(), "auto_traffic", false);
        // replyNext answers only the next speeding_photo_v9 request, with a single road and hash
        // "one".
        Host.server().replyNext("speeding_photo_v9",
                "{\"reponse\":1,\"error\":\"\",\"data\":[{\"road_name_tp\":\"屯門公路近深井\"}],\"hash\":\"one\"}");
        drive("62002402", "2099-01-01 00:00:00");
        // A stored speed_hash is how the service marks a speeding list as heard.
        assertTrue(Host.waitFor(() -> !PrefsHelper.getString(s, "speed_hash", "").isEmpty()));
    }

    @Test
    public void withBothAutoBroadcastSwitchesOffNeitherListIsSpoken() throws Exception {
        // Key names are used as they stand; both are written before drive so the service reads
        // them when it starts.
        PrefsHelper.putBoolean(Host.app(), "auto_traffic", false);
        PrefsHelper.putBoolean(Host.app(), "auto_boardcast", false);
        drive("62000007", "2099-01-01 00:00:00");
        assertFalse(Driver.said("告士打道近灣仔運動場"));
        assertFalse(Driver.said("吐露港公路往九龍方向近大埔滘交通擠塞"));
    }

    @Test
    public void aVipRenewedAfterItsExpiryIsTakenUpByTheRunningService() throws Exception {
        // The expiry is 3 s ahead, formatted in the local time zone with the same pattern as the
        // other expiry strings.
        long expiry = System.currentTimeMillis() + 3000;
        drive("62000008", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(expiry));
        while (System.currentTimeMillis() < expiry + 1000) Thread.sleep(100);
        Host.server().setVip("62000008", "2099-01-01 00:00:00"); // renewed on the server
        Host.run(Duration.ofSeconds(61)); // the service's minute check
        assertTrue(Host.waitFor(() -> s.userInfo.isPremium()));
        assertEquals("2099-01-01 00:00:00", PrefsHelper.getString(s, "vip_expire_date", ""));
        long checks = Host.server().requestLog().stream().filter(r -> r.contains("a=check_vipuser")).count();
        Host.run(Duration.ofSeconds(61));
        // An unchanged count of check_vipuser requests over another minute shows the service stops
        // asking once the renewal is taken up.
        assertEquals(checks, Host.server().requestLog().stream().filter(r -> r.contains("a=check_vipuser")).count());
    }

    @Test
    public void aFixOutsideHongKongEndsTheMainScreenWithANotice() throws Exception {
        drive("62000006", null);
        // Zero metres puts the fix exactly on the given point, outside Hong Kong.
        Driver.drive(Driver.fix(23.13, 113.26, 0, 0, 0, 15)); // Guangzhou
        assertTrue(Host.waitFor(() -> main.mAlertDialog_service != null && main.mAlertDialog_service.isShowing()));
        assertEquals("已偵測你的位置在海外地區，目前無法支援海外服務", shadowOf(main.mAlertDialog_service).getMessage().toString());
        // 6 s of host time lets the notice's delayed finish of the main screen run.
        Host.run(Duration.ofSeconds(6));
        assertTrue(main.isFinishing());
    }

    @Test
    public void onlyAFixInsideTheDistanceBandAndHeadingTowardsTheCameraHits() throws Exception {
        drive("62000003", null);
        // 200 m and 900 m fall outside the 300-800 m band; heading BEHIND points away from the
        // camera; bearing HEADING puts the car beyond it.
        assertFalse("too close", hitsCamera(200, BEHIND, HEADING));
        assertFalse("too far", hitsCamera(900, BEHIND, HEADING));
        assertFalse("heading away", hitsCamera(500, BEHIND, BEHIND));
        assertFalse("already past it", hitsCamera(500, HEADING, HEADING));
        assertTrue(hitsCamera(500, BEHIND, HEADING));
        assertTrue(Driver.said("流動偵測位置"));
    }

    @Test
    public void mutedCameraAndReportTypesStaySilent() throws Exception {
        // Both prefs are written before drive so the service reads them at start.
        PrefsHelper.putBoolean(Host.app(), "moving_open", false);     // settings: mobile cameras off
        PrefsHelper.putBoolean(Host.app(), "disablereporttype3", true); // report screen: accidents muted
        drive("62000004", null);
        // The reports are far from the drive, so keeping or dropping them depends on type alone.
        int police = Driver.report("police_01", 22.28, 114.18, "告士打道"); // far from the drive
        int accident = Driver.report("accident_01", 22.28, 114.181, "告士打道");
        loadReports();
        assertTrue(loaded(police) && !loaded(accident));

        // The hit is still recorded; only its sound is withheld, which hasPlaySound and said
        // confirm.
        assertTrue(hitsCamera(500, BEHIND, HEADING));
        assertFalse(camera().hasPlaySound());
        assertFalse(Driver.said("流動偵測位置"));
    }

    @Test
    public void theVipLevelDecidesWhichAlertsTheServiceVoices() throws Exception {
        drive("62000005", "2099-01-01 00:00:00");
        int police = Driver.report("police_01", 22.29, 114.20, "東區走廊");
        int accident = Driver.report("accident_01", 22.29, 114.201, "東區走廊");
        loadReports();
        // VIP: police and radar reports only; mobile and interval cameras are not voiced by the service
        assertTrue(loaded(police) && !loaded(accident));
        // As in the muted case, the camera hit is recorded but not voiced.
        assertTrue(hitsCamera(500, BEHIND, HEADING));
        assertFalse(camera().hasPlaySound());
    }
}
