/*
 * Scripts a driver's actions for the alert and main-screen tests. Server-side setup (sign-up, SMS
 * validation, reports) goes as raw HTTP form posts to the StubServer, and login goes through the
 * app's own login screen. Built locations are fed to the shadow LocationManager, and
 * text-to-speech output is counted. login must run before a main screen exists. listen, or
 * speedService which calls it, sets a mark; said ignores speech from before that mark. The heard
 * mark is static and shared by every caller in the JVM.
 */
package com.zensalia.wespeed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.EditText;

import com.cyteLin.notify.PrefsHelper;
import com.zensalia.wespeed.control._LoginActivity;
import com.zensalia.wespeed.model.FloatingButtonService;
import com.zensalia.wespeed.util.SoundUtil;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** What the alert and main-screen tests do as a member in a car: sign up, log in, drive. */
final class Driver {

    private Driver() {
    }

    /** Calls the stand-in server directly (sign-up, seeding reports), as another phone would. */
    static String serverCall(String query, String... form) throws Exception {
        // The query string picks the endpoint, and the form pairs go in the request body;
        // setDoOutput makes this a POST.
        HttpURLConnection c = (HttpURLConnection) new URL(Host.server().baseUrl() + "/index.php?" + query).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        StringBuilder body = new StringBuilder();
        // form holds name and value pairs, and the i + 1 bound drops a trailing odd name. Only
        // values are URL-encoded, so names must already be form-safe. For example {"tel","61 0"}
        // gives the body tel=61+0.
        for (int i = 0; i + 1 < form.length; i += 2) {
            body.append(body.length() == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        // Reading the reply is what sends the request; an HTTP error status makes getInputStream
        // throw and fails the test.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Signs the phone up on the server (sign-up and SMS code); returns the member id. */
    static long member(String phone) throws Exception {
        // The password is "pw" plus the phone, which login types later. The name ends with
        // phone.substring(4), so 61000008 gives a name ending in 0008, which the home-menu test
        // checks.
        String reply = serverCall("c=api&av=5&a=member_register", "tel", phone, "password", "pw" + phone,
                "confirm_password", "pw" + phone, "name", "司機" + phone.substring(4));
        // The code is whatever the server last recorded for this phone.
        serverCall("c=api&av=5&a=member_sms_validate", "tel", phone, "sms_code", Host.server().lastSmsCode(phone));
        // The id comes from the sign-up reply; the validation reply is not checked.
        return new org.json.JSONObject(reply).getLong("id");
    }

    /** A report another member files at the point ("accident_01", "police_01" …); returns its id. */
    static int report(String type, double lat, double lng, String street) throws Exception {
        // Each report comes from a freshly registered member whose phone lies between 69000000 and
        // 69999998.
        long by = member(String.valueOf(69000000 + (int) (Math.random() * 999999)));
        return new org.json.JSONObject(serverCall("file=upload_mp3", "type", type, "lat", "" + lat, "long", "" + lng,
                "userId", "" + by, "street_name", street, "name", street)).getInt("rt_report_id");
    }

    /**
     * Signs the phone up on the server (VIP until vipUntil unless null), then logs in on the
     * login screen with location permission granted; returns the main screen's intent.
     */
    static Intent login(String phone, String vipUntil) throws Exception {
        FloatingButtonService.isServiceRunning = false; // a new process: no speed service runs yet
        member(phone);
        if (vipUntil != null) Host.server().setVip(phone, vipUntil);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity login = Robolectric.buildActivity(_LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.activity_login_phone_input)).setText(phone);
        ((EditText) login.findViewById(R.id.activity_login_pw_input)).setText("pw" + phone);
        Host.tap(login.findViewById(R.id.activity_login_loginbtn));
        // The privacy notice of a new install opens first; the main screen opens on the reply.
        Intent[] main = new Intent[1];
        // Each pass drains every activity started so far, skips others such as the privacy notice,
        // and keeps the first whose class name ends with MainActivity or Main2Activity. waitFor
        // repeats this while running the looper; if nothing matches within its 10 s, the assertion
        // fails.
        assertTrue("logged in", Host.waitFor(() -> {
            for (Intent i; main[0] == null && (i = shadowOf(login).getNextStartedActivity()) != null; ) {
                if (i.getComponent().getClassName().endsWith("MainActivity") || i.getComponent().getClassName().endsWith("Main2Activity")) main[0] = i;
            }
            return main[0] != null;
        }));
        return main[0];
    }

    /** A GPS fix at distance metres and bearing degrees from the point, heading and speed (m/s) given. */
    static Location fix(double lat, double lng, double metres, double bearing, float heading, float speed) {
        // This is a flat-earth offset: 111320 m per degree of latitude, and that times cos(lat)
        // per degree of longitude. Bearing 0 is north, so fix(22.30, 114.17, 50, 0, …) raises
        // latitude by 50/111320 ≈ 0.000449° and leaves longitude unchanged.
        double b = Math.toRadians(bearing);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat + metres * Math.cos(b) / 111320.0);
        l.setLongitude(lng + metres * Math.sin(b) / (111320.0 * Math.cos(Math.toRadians(lat))));
        // heading is the direction of travel; bearing above only places the point.
        l.setBearing(heading);
        // speed is in m/s, so 25 m/s is 90 km/h, the reading the main-screen tests expect.
        l.setSpeed(speed);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        // drive overwrites this stamp after moving the clock, so a location built early still
        // arrives current.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** Hands the fix to the phone's GPS, then lets the app run a little. */
    static void drive(Location fix) {
        // Moves the clock 2.1 s of virtual time before each location, so consecutive drive calls
        // arrive at least that far apart on the app's clock.
        Host.run(java.time.Duration.ofMillis(2100));
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Idling the main looper delivers the listener callbacks before drive returns.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Index into the spoken-text list from which said looks; set by listen.
     */
    private static int heard;

    /**
     * Runs the speed service the main screen asked for, with the overlay on as navigation turns
     * it on; speech is counted from here (listen).
     */
    static ServiceController<FloatingButtonService> speedService(Activity main) {
        // Both the overlay permission and inited_floating are set before create, so the service
        // starts with them already in place.
        ShadowSettings.setCanDrawOverlays(true);
        PrefsHelper.putInt(main, "inited_floating", 1);
        // The mark is taken before the service starts, so speech from its first command on counts.
        listen();
        // The service is built from the intent the screen actually sent, then created and given
        // one start command with flags 0 and start id 1.
        return Robolectric.buildService(FloatingButtonService.class, started(main, FloatingButtonService.class)).create().startCommand(0, 1);
    }

    /** The intent with which the screen started the service. */
    static Intent started(Activity screen, Class<?> service) {
        // Started services are consumed in order and ones of other classes are discarded, so a
        // later call only sees later starts.
        for (Intent i; (i = shadowOf(screen).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(service.getName())) return i;
        }
        throw new AssertionError(service.getSimpleName() + " not started");
    }

    static void listen() {
        // Records how many texts have been spoken so far.
        heard = spoken().size();
    }

    static List<String> spoken() {
        // The whole history spoken through SoundUtil.tts, oldest first.
        return shadowOf(SoundUtil.tts).getSpokenTextList();
    }

    /** Whether the text was spoken since listen() (waits for it). */
    static boolean said(String text) {
        // Only texts after the heard mark count, and a substring match is enough; waitFor keeps
        // the looper running for up to 10 s while speech is produced.
        return Host.waitFor(() -> spoken().subList(heard, spoken().size()).stream().anyMatch(t -> t.contains(text)));
    }
}
