/*
 * Drives the traffic-report screens end to end under Robolectric, against the local test server
 * that Host exposes. The helpers at the top act as other phones talking straight to the server
 * over HTTP: they register members, seed reports and comments, and read back what was stored at a
 * point. The phone helpers drive real activities: log in, push GPS fixes, follow each started
 * intent into the next screen, answer photo pickers through a fake media store, and hold the
 * record button while writing a clip. Each test logs in a fresh member, walks a chain of screens,
 * then checks the toast, the result code or the server's stored record. Some tests point the
 * system property wespeed.server at a dead or silent port, and each restores it in a finally
 * block.
 */
package com.zensalia.wespeed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zensalia.wespeed.R.id.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.amap.api.services.poisearch.PoiSearch;
import com.cyteLin.notify.ActivityContext;
import com.cyteLin.notify.ApiClient;
import com.cyteLin.notify.PrefsHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.zensalia.wespeed.control.*;
import com.zensalia.wespeed.model.Comment;
import com.zensalia.wespeed.model.FloatingButtonService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import com.cyteLin.notify.HistoryAdapter;
import com.cyteLin.notify.LocationResultAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/** Traffic reports: rules, report form, location, photo, voice, parking, report view, comments. */
@RunWith(AppTestRunner.class)
public class ReportsTest {

    /** The phone's media store (camera output, saved pictures): each row is a file. */
    public static class PhoneMediaStore extends ContentProvider {
        /**
         * Maps each inserted row Uri to the cache file that backs it; query, update and delete
         * answer only for Uris found here.
         */
        final Map<Uri, File> rows = new HashMap<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Every row claims to be a JPEG, whatever the Uri.
         */
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * The new id is one past the current row count. For example, the first insert on the
         * images Uri yields id 1, backed by media0.jpg. The stream suppliers are registered on the
         * shadow resolver so that openOutputStream and openInputStream on the returned Uri reach
         * that file.
         */
        @Override public Uri insert(Uri uri, ContentValues values) {
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            File f = new File(getContext().getCacheDir(), "media" + rows.size() + ".jpg");
            rows.put(row, f);
            ShadowContentResolver resolver = shadowOf(getContext().getContentResolver());
            // The suppliers open a fresh stream on each request and wrap FileNotFoundException
            // unchecked, because a Supplier cannot throw a checked exception.
            resolver.registerInputStreamSupplier(row, () -> {
                try { return new FileInputStream(f); } catch (IOException e) { throw new UncheckedIOException(e); }
            });
            resolver.registerOutputStreamSupplier(row, () -> {
                try { return new FileOutputStream(f); } catch (IOException e) { throw new UncheckedIOException(e); }
            });
            return row;
        }
        /**
         * Returns a single DATA column holding the file path: one row for a known Uri, an empty
         * cursor otherwise. stored() relies on that count.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            if (rows.containsKey(uri)) c.addRow(new Object[]{rows.get(uri).getPath()});
            return c;
        }
        /**
         * Reports one row changed for a known Uri without touching anything.
         */
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return rows.containsKey(uri) ? 1 : 0; }
        /**
         * Only drops the mapping and leaves the file on disk, so a later query on the Uri returns
         * zero rows.
         */
        @Override public int delete(Uri uri, String s, String[] a) { return rows.remove(uri) != null ? 1 : 0; }
    }

    /**
     * Runs before every test. It installs the fake store under the MediaStore authority so camera
     * output and saved pictures resolve into it, and grants the permissions so no runtime prompt
     * blocks the screens.
     */
    @Before
    public void phone() {
        Robolectric.buildContentProvider(PhoneMediaStore.class).create(MediaStore.AUTHORITY);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_CONTACTS);
    }

    // ---- the server, as other phones see it ----------------------------------------------------

    static String call(String query, String... form) throws Exception {
        // Every server call goes through index.php, with the action in the query string.
        HttpURLConnection c = (HttpURLConnection) new URL(Host.server().baseUrl() + "/index.php?" + query).openConnection();
        // With no form pairs the request stays a GET; with pairs it becomes a POST with a
        // URL-encoded body.
        if (form.length > 0) {
            c.setDoOutput(true);
            StringBuilder body = new StringBuilder();
            // Reads pairs two at a time, and a trailing unpaired name is dropped by the i + 1
            // bound. For example, ("tel","1","name","a b") becomes tel=1&name=a+b: only values are
            // encoded, and URLEncoder turns a space into +.
            for (int i = 0; i + 1 < form.length; i += 2)
                body.append(body.length() == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Reading the input stream sends the request; an error status makes getInputStream throw,
        // which fails the test.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Fetches the raw bytes at an absolute URL, so the tests can compare uploaded media with what
     * was sent.
     */
    static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Registers with password "pw" + phone and a display name of a fixed prefix plus
     * phone.substring(4). For example, phone 67500092 gets the suffix 0092, which
     * openAReportAndLikeOrDislikeIt later expects as the poster name. Each phone can therefore be
     * used only once per server.
     */
    static long member(String phone) throws Exception {
        String reply = call("c=api&av=5&a=member_register", "tel", phone, "password", "pw" + phone,
                "confirm_password", "pw" + phone, "name", "報料" + phone.substring(4));
        // The SMS check must follow registration; it uses the code the test server recorded for
        // that phone.
        call("c=api&av=5&a=member_sms_validate", "tel", phone, "sms_code", Host.server().lastSmsCode(phone));
        // The member id comes from the registration reply, read before validation but parsed only
        // after it.
        return new JSONObject(reply).getLong("id");
    }

    /** A report another member files; returns its id. */
    static int seed(String phone, String type, double lat, double lng, String street) throws Exception {
        // Posts a plain URL-encoded report with no media, filed by a freshly registered member,
        // and returns the server's rt_report_id.
        return new JSONObject(call("file=upload_mp3", "type", type, "lat", "" + lat, "long", "" + lng,
                "userId", "" + member(phone), "street_name", street, "name", street)).getInt("rt_report_id");
    }

    /** The stored report of that type at the point, or null. */
    static JSONObject reportAt(String type, double lat, double lng) throws Exception {
        // Lists reports within radius 30 of the point and returns the first whose report_type
        // matches exactly.
        JSONArray a = new JSONArray(call("file=api&radius=30&lat=" + lat + "&long=" + lng));
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getString("report_type").equals(type)) return a.getJSONObject(i);
        return null;
    }

    // ---- the phone -----------------------------------------------------------------------------

    /** Signs up on the server and logs in on the login screen. */
    static void login(String phone) throws Exception {
        // The account must exist on the server before the login screen can use it; the password
        // follows the same "pw" + phone rule as member().
        long id = member(phone);
        Activity login = Robolectric.buildActivity(_LoginActivity.class).setup().get();
        type(login, activity_login_phone_input, phone);
        type(login, activity_login_pw_input, "pw" + phone);
        click(login, activity_login_loginbtn);
        // A successful login starts some screen; only that a screen was started is asserted here.
        assertNotNull(Host.waitForStarted(login));
        // The first screen started is the privacy notice of a new install; the reply (which stores
        // the member and clears the stored positions) comes later, as the user waits for it.
        assertTrue("logged in", Host.waitFor(() -> new ApiClient(new ActivityContext(Host.app())).getCustomer().getId() == id));
    }

    /** A GPS fix at the point. */
    static void here(double lat, double lng) {
        // The fix carries the current wall time and elapsed-realtime nanos, so it reads as fresh
        // to code that checks a fix's age.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // simulateLocation hands the fix to registered listeners and makes it the last known GPS
        // position.
        shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    /**
     * Robolectric does not open a started activity by itself. This takes the intent the screen
     * started, checks its target class, and builds that screen with the same intent so its extras
     * carry over.
     */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent i = Host.waitForStarted(from);
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(screen, i).setup().get();
    }

    /**
     * Taps the ids in the given order, so click(a, x, y) taps x and then y.
     */
    static void click(Activity a, int... ids) {
        for (int id : ids) Host.tap(a.findViewById(id));
    }

    /**
     * setText fires the field's text watchers, which the location search reacts to.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The report form of a menu row, opened from the main screen's report button (rules accepted). */
    static _TrafficReport2Activity form(int menuRow) {
        _MainActivity main = Robolectric.buildActivity(_MainActivity.class).setup().get();
        assertTrue(Host.waitFor(() -> main.loaded)); // the position is stored for the other screens
        // The flag is read before the tap, so the rules screen is expected only while report_rule
        // is still false.
        boolean accepted = PrefsHelper.getBoolean(main, "report_rule", false);
        click(main, _activity_main_reportbtn);
        Activity from = main;
        if (!accepted) {
            from = next(main, _TrafficReportRuleActivity.class);
            click(from, activity_about_exitbtn);
        }
        // Tapping a menu row starts the form for that report type.
        _TrafficReport1Activity menu = next(from, _TrafficReport1Activity.class);
        click(menu, menuRow);
        return next(menu, _TrafficReport2Activity.class);
    }

    /** Waits for the form's address lookup. */
    static void located(_TrafficReport2Activity form) {
        // roadName stays null until the address lookup answers; the failure message carries the
        // coordinates that were looked up.
        assertTrue("address of " + form.latitude + "," + form.longitude, Host.waitFor(() -> form.roadName != null));
    }

    /**
     * The send path finishes the form on success and on server refusal alike, so waiting for
     * isFinishing covers both.
     */
    static void send(_TrafficReport2Activity form, int button) {
        click(form, button);
        assertTrue(Host.waitFor(form::isFinishing));
    }

    /**
     * Writes a 64×48 black JPEG into the cache. The 64 width is checked again when a report's
     * photo is displayed.
     */
    static File picture(String name) throws Exception {
        File f = new File(Host.app().getCacheDir(), name);
        javax.imageio.ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f;
    }

    /** Picks option `item` (gallery, camera) of the photo dialog and answers as the phone would. */
    static void photo(Activity a, int item) throws Exception {
        // Taps list item `item` of the latest dialog, which must be the photo-source dialog opened
        // just before.
        Host.tapItem(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), item);
        IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        // Drains every other started activity, so a later next() or waitForStarted does not pick
        // up a stale intent.
        while (shadowOf(a).getNextStartedActivity() != null) { }
        // Gallery: answers with a file Uri of a fresh picture in the result data.
        if (item == 0) {
            shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("gallery.jpg"))));
            return;
        }
        // Camera: writes the picture to the EXTRA_OUTPUT Uri through the resolver, which lands in
        // a PhoneMediaStore file. It then returns RESULT_OK with no data, as a camera given an
        // output Uri does.
        try (OutputStream o = a.getContentResolver().openOutputStream(asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            o.write(Files.readAllBytes(picture("camera.jpg").toPath()));
        }
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, null);
    }

    /**
     * Not real audio. The tests only compare these bytes after upload, and playback is faked by
     * registering media info with ShadowMediaPlayer.
     */
    static final byte[] CLIP = "a short AAC clip".getBytes(StandardCharsets.UTF_8);

    /** Holds the button two seconds; the recorder's output file gets the clip, as a phone's would. */
    static void hold(View button, Supplier<String> output, IntSupplier seconds) throws Exception {
        // Press at t0 and a move at +600 ms. The output path is read only after them, so it names
        // the file set up for this recording.
        long t0 = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 600, MotionEvent.ACTION_MOVE, 5, 5, 0));
        Files.write(new File(output.get()).toPath(), CLIP);
        // Waits until the screen's own second counter reaches 2, which the later mp3_sec and
        // duration checks of at least 2 depend on.
        assertTrue(Host.waitFor(() -> seconds.getAsInt() >= 2));
        // Releases at +2600 ms, after the counter has passed two seconds.
        button.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 2600, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    // ---- rules and report ----------------------------------------------------------------------

    @Test
    public void rulesAreReadOnceThenTheReportMenuOpensDirectly() throws Exception {
        // A fresh member, so report_rule has not yet been stored at this point.
        login("67500001");
        _MainActivity main = Robolectric.buildActivity(_MainActivity.class).setup().get();
        click(main, _activity_main_reportbtn);
        _TrafficReportRuleActivity rules = next(main, _TrafficReportRuleActivity.class);
        click(rules, activity_about_exitbtn);
        // Leaving the rules screen stores the acceptance flag.
        assertTrue(PrefsHelper.getBoolean(rules, "report_rule", false));
        // The menu opened from the rules screen carries readMode "show".
        assertEquals("show", next(rules, _TrafficReport1Activity.class).readMode);

        // The second tap on the same main screen skips the rules and opens the menu directly.
        click(main, _activity_main_reportbtn);
        next(main, _TrafficReport1Activity.class);
    }

    @Test
    public void reportWithDetailTextAndGalleryPhotoAtTheCurrentAddress() throws Exception {
        login("67500002");
        here(22.3193, 114.1694);
        // Menu row 3 is the accident form (index 2 in the mapping test's arrays).
        _TrafficReport2Activity form = form(activity_trafficreport1_replayout3);
        assertEquals("交通意外", text(form, activity_trafficreport2_reptypetext));
        assertTrue(Host.waitFor(() -> text(form, activity_trafficreport2_loctext).equals("油尖旺區旺角彌敦道旺角站")));
        // Picks detail option 2, then opens the text box.
        click(form, activity_trafficreport2_detailtype2, activity_trafficreport2_textbtn);
        type(form, activity_trafficreport2_comment_edittext, "三車相撞 & 封一線");
        // Confirms the text, then opens the photo-source dialog that photo() answers.
        click(form, activity_trafficreprot2_comment_confirm, activity_trafficreport2_photobtn);
        photo(form, 0);
        // The bytes are read before sending so they can be compared with the server's copy.
        byte[] sent = Files.readAllBytes(new File(form.imagePath).toPath());
        send(form, activity_trafficreport2_sendbtn);

        // The form's result code after a successful send, as the test expects.
        assertEquals(1034, shadowOf(form).getResultCode());
        assertEquals("報告成功", ShadowToast.getTextOfLatestToast());
        // The stored type is the menu type, an underscore and the detail number: accident with
        // detail option 2 gives accident_02.
        JSONObject r = reportAt("accident_02", 22.3193, 114.1694);
        assertEquals("三車相撞 & 封一線", r.getString("comment"));
        assertEquals("彌敦道", r.getString("street_name"));
        assertEquals("810005", r.getString("placeId"));
        assertArrayEquals(sent, download(r.getString("img")));
    }

    @Test
    public void aHistoryPickAfterAClearedSearchSetsTheReportLocation() throws Exception {
        login("67500020");
        // Seeds one search-history entry as JSON under SearchHistoryList, so the picker's history
        // list has a row 0.
        Host.app().getSharedPreferences("wespeed_preferences", Context.MODE_PRIVATE).edit()
                .putString("SearchHistoryList", "[{\"name\":\"時代廣場\",\"latitude\":22.2782,\"longitude\":114.1822}]").apply();
        _TrafficReport2Activity form = form(activity_trafficreport1_replayout5);
        click(form, activity_trafficreport2_changelocationbtn);
        // Builds the location picker from the intent the form started for result.
        _LocationsetReportActivity set = Robolectric.buildActivity(_LocationsetReportActivity.class,
                shadowOf(form).getNextStartedActivityForResult().intent).setup().get();
        ListView list = set.findViewById(activity_locationset_searchlist);
        type(set, activity_locationset_searchtext, "旺角");
        // A query swaps the list to search results; clearing the field must bring the history
        // adapter back.
        assertTrue(Host.waitFor(() -> list.getAdapter() instanceof LocationResultAdapter));
        type(set, activity_locationset_searchtext, "");
        assertTrue(Host.waitFor(() -> list.getAdapter() instanceof HistoryAdapter));
        // Picking the history row finishes the picker with result code 91.
        Host.tapItem(list, 0);
        assertEquals(91, shadowOf(set).getResultCode());
        assertTrue(set.isFinishing());
    }

    @Test
    public void aFailedSearchLeavesTheReportLocationPickerAsItWas() throws Exception {
        login("67500021");
        _TrafficReport2Activity form = form(activity_trafficreport1_replayout5);
        click(form, activity_trafficreport2_changelocationbtn);
        _LocationsetReportActivity set = Robolectric.buildActivity(_LocationsetReportActivity.class,
                shadowOf(form).getNextStartedActivityForResult().intent).setup().get();
        // Makes the next POI search fail, as with no network.
        PoiSearch.failNextForTest(); // no network
        type(set, activity_locationset_searchtext, "旺角");
        // Gives the failed search a second to settle; the list must not show results and the
        // picker must stay open.
        Host.run(Duration.ofSeconds(1));
        assertFalse(((ListView) set.findViewById(activity_locationset_searchlist)).getAdapter() instanceof LocationResultAdapter);
        assertFalse(set.isFinishing());
    }

    @Test
    public void reportLocationIsAskedForThenSearchedOrMovedOnTheMap() throws Exception {
        login("67500003");
        // No here() call, so the form has no position and shows its prompt.
        _TrafficReport2Activity form = form(activity_trafficreport1_replayout5); // the phone has no fix
        assertEquals("請設定交通報告位置", text(form, activity_trafficreport2_loctext));
        // Sending without a location shows the same prompt as a toast instead of uploading.
        click(form, activity_trafficreport2_detailtype1, activity_trafficreport2_sendbtn);
        assertTrue(Host.waitFor(() -> "請設定交通報告位置".equals(ShadowToast.getTextOfLatestToast())));

        click(form, activity_trafficreport2_changelocationbtn);
        IntentForResult change = shadowOf(form).getNextStartedActivityForResult();
        _LocationsetReportActivity set = Robolectric.buildActivity(_LocationsetReportActivity.class, change.intent).setup().get();
        type(set, activity_locationset_searchtext, "時代廣場");
        ListView results = set.findViewById(activity_locationset_searchlist);
        assertTrue(Host.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() > 0));
        Host.tapItem(results, 0);
        // Robolectric does not deliver results between activities, so the picker's code is passed
        // back by hand. No data is passed, so the form gets the chosen place without reading the
        // result intent.
        shadowOf(form).receiveResult(change.intent, shadowOf(set).getResultCode(), null);
        assertTrue(Host.waitFor(() -> text(form, activity_trafficreport2_loctext).contains("勿地臣街")));

        click(form, activity_trafficreport2_changelocationbtn);
        change = shadowOf(form).getNextStartedActivityForResult();
        set = Robolectric.buildActivity(_LocationsetReportActivity.class, change.intent).setup().get();
        // The map path: the picker opens the pin screen for its own result.
        click(set, activity_locationset_movelocationlayout);
        IntentForResult move = shadowOf(set).getNextStartedActivityForResult();
        _MovelocationSetActivity pin = Robolectric.buildActivity(_MovelocationSetActivity.class, move.intent).setup().get();
        assertTrue(Host.waitFor(() -> pin.selectedLatLng != null));
        // Moving the camera stands in for the user panning; selectedLatLng follows the camera
        // centre.
        pin.myMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(22.3049, 114.1716), 17)); // the user pans
        assertTrue(Host.waitFor(() -> pin.selectedLatLng.latitude == 22.3049));
        // Save looks up the pinned point's address into the popup; confirm then closes the pin
        // screen.
        click(pin, activity_movelocationset_savebtn);
        assertTrue(Host.waitFor(() -> pin.popupText1.getText().toString().contains("佐敦")));
        click(pin, activity_movelocationset_confirmbtn);
        // Results are passed back innermost first: pin to picker, then picker to form.
        shadowOf(set).receiveResult(move.intent, shadowOf(pin).getResultCode(), null);
        shadowOf(form).receiveResult(change.intent, shadowOf(set).getResultCode(), null);
        assertTrue(Host.waitFor(() -> text(form, activity_trafficreport2_loctext).contains("佐敦")));
        send(form, activity_trafficreport2_sendbtn);

        // Detail option 1 on the danger form gives danger_01, stored at the panned point.
        JSONObject r = reportAt("danger_01", 22.3049, 114.1716);
        assertEquals("810005", r.getString("placeId"));
        assertEquals("彌敦道", r.getString("street_name"));
    }

    @Test
    public void voiceClipIsRecordedWhileHeldPlayedBackAndSent() throws Exception {
        login("67500005");
        here(22.2911, 114.2003);
        _TrafficReport2Activity form = form(activity_trafficreport1_replayout6);
        located(form);
        click(form, activity_trafficreport2_detailtype2);
        // The recording path comes from the form's directory and file name, and its counter is the
        // form's secondsCounter.
        hold(form.findViewById(activity_trafficreport2_recordbtn), () -> form.recordingDir + form.recordingFileName,
                () -> form.secondsCounter);
        // After a recording the hint switches to the re-record label.
        assertEquals("按下重錄", text(form, activity_trafficreport2_recordtext));

        // Registers a 2000 ms duration for the file so ShadowMediaPlayer can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(form.recordingDir + form.recordingFileName),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The play button's label flips to stop while playing and back to play when the two
        // seconds end.
        click(form, activity_trafficreport2_recordplaybtn);
        assertEquals("停止", text(form, activity_trafficreport2_recordplaybtn));
        assertTrue(Host.waitFor(() -> text(form, activity_trafficreport2_recordplaybtn).equals("播放")));
        // The voice send button uploads the clip with the report.
        send(form, activity_trafficreport2_recordsendbtn);

        JSONObject r = reportAt("roadblock_02", 22.2911, 114.2003);
        assertTrue(r.getInt("mp3_sec") >= 2);
        assertArrayEquals(CLIP, download(r.getString("mp3")));
    }

    @Test
    public void aHoldWhileTheSoundIsRefusedRecordsNothingAndTheNextHoldRecords() throws Exception {
        login("67525001");
        here(22.2911, 114.2003);
        _TrafficReport2Activity form = form(activity_trafficreport1_replayout6);
        located(form);
        // The shadow of the AudioManager held by FloatingButtonService's media service, so its
        // focus answers can be scripted.
        ShadowAudioManager audio = shadowOf(FloatingButtonService.getMediaService().audioManager);
        // The next audio-focus request is refused.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED); // another app keeps the sound
        View button = form.findViewById(activity_trafficreport2_recordbtn);
        long t0 = SystemClock.uptimeMillis();
        // A one-second press done by hand, since hold() would wait for a counter that never
        // starts.
        button.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 600, MotionEvent.ACTION_MOVE, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 1000, MotionEvent.ACTION_UP, 5, 5, 0));
        // With focus refused the hint keeps its initial label: nothing was recorded.
        assertEquals("按下錄音", text(form, activity_trafficreport2_recordtext));

        // The next request is granted, and a normal hold records.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        hold(button, () -> form.recordingDir + form.recordingFileName, () -> form.secondsCounter);
        assertEquals("按下重錄", text(form, activity_trafficreport2_recordtext));
    }

    @Test
    public void uploadIsAFormWithoutMediaAndOneMultipartBodyWithPhotoAndVoice() throws Exception {
        login("67500006");
        here(22.3233, 114.2141);
        _TrafficReport2Activity plain = form(activity_trafficreport1_replayout2);
        located(plain);
        click(plain, activity_trafficreport2_detailtype1, activity_trafficreport2_textbtn);
        // Characters with meaning in a URL-encoded body, so the round trip shows the comment is
        // encoded.
        type(plain, activity_trafficreport2_comment_edittext, "a=1&b 二");
        click(plain, activity_trafficreprot2_comment_confirm);
        send(plain, activity_trafficreport2_sendbtn);
        JSONObject r = reportAt("police_01", 22.3233, 114.2141);
        assertEquals("a=1&b 二", r.getString("comment"));
        // With no photo the server returns the text "null" for img.
        assertEquals("null", r.getString("img"));

        // a camera photo and a voice clip in one body: both parts and the fields arrive
        here(22.3417, 114.1938);
        _TrafficReport2Activity both = form(activity_trafficreport1_replayout3);
        located(both);
        click(both, activity_trafficreport2_detailtype3, activity_trafficreport2_photobtn);
        // Camera photo, then a voice clip, both sent through the voice send button in one upload.
        photo(both, 1);
        byte[] sent = Files.readAllBytes(new File(both.imagePath).toPath());
        hold(both.findViewById(activity_trafficreport2_recordbtn), () -> both.recordingDir + both.recordingFileName,
                () -> both.secondsCounter);
        send(both, activity_trafficreport2_recordsendbtn);
        r = reportAt("accident_03", 22.3417, 114.1938);
        assertArrayEquals(sent, download(r.getString("img")));
        assertArrayEquals(CLIP, download(r.getString("mp3")));
        // Street name from the address lookup at the second fix.
        assertEquals("龍翔道", r.getString("street_name"));
    }

    @Test
    public void duplicateAndFailedRepliesGetTheirNotices() throws Exception {
        // Another member first files a report at the same point.
        seed("67500091", "danger_02", 22.3122, 114.2262, "觀塘道");
        login("67500007");
        here(22.3122, 114.2262);
        _TrafficReport2Activity dup = form(activity_trafficreport1_replayout5);
        located(dup);
        // The server treats this send as a duplicate: the dialog shows its message and no
        // danger_01 is stored.
        click(dup, activity_trafficreport2_detailtype1, activity_trafficreport2_sendbtn);
        assertTrue(Host.waitFor(() -> dup.alertDialog != null && dup.alertDialog.isShowing()));
        assertEquals("已經有其他會員提交這個報告", ((TextView) dup.alertDialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(reportAt("danger_01", 22.3122, 114.2262));
        // Dismissing the dialog finishes the form with the same result code as a successful send.
        Host.tap(dup.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(Host.waitFor(dup::isFinishing));
        assertEquals(1034, shadowOf(dup).getResultCode());

        // the server refuses (logged out meanwhile): error notice, no result
        new ApiClient(new ActivityContext(Host.app())).logout();
        _TrafficReport2Activity refused = form(activity_trafficreport1_replayout4);
        located(refused);
        click(refused, activity_trafficreport2_detailtype1);
        send(refused, activity_trafficreport2_sendbtn);
        assertEquals("發生錯誤", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());

        // no server: network notice
        _TrafficReport2Activity offline = form(activity_trafficreport1_replayout4);
        located(offline);
        click(offline, activity_trafficreport2_detailtype2);
        // Port 1 on loopback has nothing listening, so the upload's connection is refused.
        // reportAt uses Host.server() directly, so its check below still reaches the real server.
        String server = System.getProperty("wespeed.server");
        System.setProperty("wespeed.server", "http://127.0.0.1:1");
        try {
            send(offline, activity_trafficreport2_sendbtn);
        } finally {
            // Restored even when send fails, so later forms and tests use the real server again.
            System.setProperty("wespeed.server", server);
        }
        assertEquals("網絡異常", ShadowToast.getTextOfLatestToast());
        assertNull(reportAt("congestion_02", 22.3122, 114.2262));
    }

    @Test
    public void theFormStaysFreeWhileASlowServerTakesTheReport() throws Exception {
        login("67525002");
        here(22.3122, 114.2262);
        _TrafficReport2Activity form = form(activity_trafficreport1_replayout6);
        located(form);
        click(form, activity_trafficreport2_detailtype3);
        String server = System.getProperty("wespeed.server");
        // Port 0 binds a free port. The socket never accepts or answers, so the upload hangs once
        // it connects.
        try (ServerSocket slow = new ServerSocket(0)) { // takes the connection, answers nothing
            System.setProperty("wespeed.server", "http://127.0.0.1:" + slow.getLocalPort());
            long t0 = System.currentTimeMillis();
            click(form, activity_trafficreport2_sendbtn);
            // The tap must return within 8 s, so the upload cannot be running on the tapping
            // thread.
            assertTrue("the tap returns while the upload waits", System.currentTimeMillis() - t0 < 8000);
            assertTrue(form.progressDialog.isShowing());
        } finally {
            System.setProperty("wespeed.server", server);
        }
        // Once the socket closes, the pending upload ends and the form is expected to finish.
        assertTrue(Host.waitFor(form::isFinishing));
    }

    @Test
    public void reportTypesMapToTheirFormsAndCodes() throws Exception {
        login("67500008");
        here(22.3737, 114.1177);
        // The main screen stores the position the directly built menu and forms read.
        _MainActivity main = Robolectric.buildActivity(_MainActivity.class).setup().get();
        assertTrue(Host.waitFor(() -> main.loaded));
        _TrafficReport1Activity menu = Robolectric.buildActivity(_TrafficReport1Activity.class).setup().get();
        // rows, types and titles are parallel arrays read by the same index.
        int[] rows = {activity_trafficreport1_replayout1, activity_trafficreport1_replayout2, activity_trafficreport1_replayout3,
                activity_trafficreport1_replayout4, activity_trafficreport1_replayout5, activity_trafficreport1_replayout6};
        String[] types = {"speedTrap", "police", "accident", "congestion", "danger", "roadblock"};
        String[] titles = {"雷達測速", "違例泊車", "交通意外", "交通擠塞", "道路危險", "道路封閉"};
        _TrafficReport2Activity police = null;
        for (int i = 0; i < rows.length; i++) {
            click(menu, rows[i]);
            IntentForResult asked = shadowOf(menu).getNextStartedActivityForResult();
            // Every row starts its form with request code 1033 and the type in REPORT_TYPE.
            assertEquals(1033, asked.requestCode);
            assertEquals(types[i], asked.intent.getStringExtra("REPORT_TYPE"));
            _TrafficReport2Activity form = Robolectric.buildActivity(_TrafficReport2Activity.class, asked.intent).setup().get();
            // The police form (index 1) is kept to be sent after the loop.
            if (i == 1) police = form;
            assertEquals(titles[i], text(form, activity_trafficreport2_reptypetext));
            // Detail option 2 is hidden only on the police form.
            assertEquals(i == 1 ? View.GONE : View.VISIBLE, form.findViewById(activity_trafficreport2_detailtype2).getVisibility());
        }
        _TrafficReport2Activity form = police;
        located(form);
        click(form, activity_trafficreport2_detailtype3);
        send(form, activity_trafficreport2_sendbtn);
        assertNotNull(reportAt("police_03", 22.3737, 114.1177));
        // Hands the form's result to the menu by hand; the menu then sets its own result, 1035.
        shadowOf(menu).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), null);
        assertEquals(1035, shadowOf(menu).getResultCode()); // the menu tells its caller a report was sent
    }

    @Test
    public void speedTrapReportFromMain2Activity() throws Exception {
        login("67500009");
        Main2Activity main = Robolectric.buildActivity(Main2Activity.class).setup().get();
        // Two fixes 2.1 s apart, the second 0.0005 further north. The stored point 22.4452 is
        // 22.4447 + 0.0005, so the report uses the latest fix.
        for (double north : new double[]{0, 0.0005}) { // two fixes: the speed screen stores the position
            Host.run(Duration.ofMillis(2100));
            here(22.4447 + north, 114.1705);
        }
        // This button opens the speed-trap form directly, with no menu.
        click(main, activity_main_interactive);
        _TrafficReport2Activity form = next(main, _TrafficReport2Activity.class);
        assertEquals("雷達測速", text(form, activity_trafficreport2_reptypetext));
        assertTrue(Host.waitFor(() -> text(form, activity_trafficreport2_loctext).contains("大埔太和路")));
        click(form, activity_trafficreport2_detailtype1);
        send(form, activity_trafficreport2_sendbtn);
        assertNotNull(reportAt("speedTrap_01", 22.4452, 114.1705));
    }

    /** Pins the parked car at 尖沙咀 from the report menu and hands the pin's answer back to it. */
    static _TrafficReport1Activity lockParkedCar(String phone) throws Exception {
        login(phone);
        here(22.2974, 114.1722);
        _TrafficReport1Activity menu = Robolectric.buildActivity(_TrafficReport1Activity.class).setup().get();
        // The car-park row opens the pin screen for result.
        click(menu, activity_trafficreport1_carpark_lay);
        IntentForResult move = shadowOf(menu).getNextStartedActivityForResult();
        _MovelocationSetActivity pin = Robolectric.buildActivity(_MovelocationSetActivity.class, move.intent).setup().get();
        assertTrue(Host.waitFor(() -> pin.selectedLatLng != null));
        click(pin, activity_movelocationset_savebtn);
        assertTrue(Host.waitFor(() -> pin.popupText1.getText().toString().contains("尖沙咀")));
        click(pin, activity_movelocationset_confirmbtn);
        // The pin's code is passed back by hand; the menu is returned so the caller can check what
        // it did with it.
        shadowOf(menu).receiveResult(move.intent, shadowOf(pin).getResultCode(), null);
        return menu;
    }

    @Test
    public void parkedCarIsLockedThenUnlocked() throws Exception {
        _TrafficReport1Activity menu = lockParkedCar("67500010");
        assertTrue(Host.waitFor(menu::isFinishing));
        // Locking finishes the menu with 1032 and stores car_park as true.
        assertEquals(1032, shadowOf(menu).getResultCode());
        assertTrue(PrefsHelper.getBoolean(menu, "car_park", false));

        // A new menu reads the stored lock and shows the locked label.
        _TrafficReport1Activity again = Robolectric.buildActivity(_TrafficReport1Activity.class).setup().get();
        assertEquals("泊車(已鎖定)", again.carparkText.getText().toString());
        click(again, activity_trafficreport1_carpark_lay);
        android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().contains("尖沙咀"));
        // Answering the dialog's negative button unlocks and finishes with 1031.
        Host.tap(ask.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(Host.waitFor(again::isFinishing));
        assertEquals(1031, shadowOf(again).getResultCode());
        // The read defaults to true, so the assertion passes only if car_park was written as
        // false.
        assertFalse(PrefsHelper.getBoolean(again, "car_park", true));
    }

    @Test
    public void anEmptyReplyToTheParkingLockShowsTheErrorNotice() throws Exception {
        // The next api_parking reply is empty; the menu must show the error toast and leave
        // car_park unset or false.
        Host.server().replyNext("api_parking", "");
        _TrafficReport1Activity menu = lockParkedCar("67525003");
        assertTrue(Host.waitFor(() -> "發生異常錯誤".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(PrefsHelper.getBoolean(menu, "car_park", false));
    }

    // ---- report view and comments --------------------------------------------------------------

    /** Logs in near the report and opens it from the main screen's list. */
    static _ViewReportActivity open(String phone, int report, double lat, double lng) throws Exception {
        login(phone);
        here(lat, lng);
        _MainActivity main = Robolectric.buildActivity(_MainActivity.class).setup().get();
        // Waits until the main list has loaded the report; that guarantees the search loop below
        // stops at a real row.
        assertTrue(Host.waitFor(() -> main.reports.stream().anyMatch(r -> r.id == report)));
        int row = 0;
        while (main.reports.get(row).id != report) row++;
        Host.tapItem((ListView) main.findViewById(_activity_main_reportlist), row);
        _ViewReportActivity view = next(main, _ViewReportActivity.class);
        // The screen's comment adapter is set once its comments have loaded.
        assertTrue(Host.waitFor(() -> view.commentAdapter != null));
        return view;
    }

    /** The comment's row as the list shows it, scrolled to. */
    static View row(_ViewReportActivity view, int i) {
        // Scrolls the item into view, then gives the list 100 ms to lay out. ListView reuses child
        // views, so the child index is relative to the first visible one: item 5 with item 3 first
        // visible is child 2.
        ListView list = view.findViewById(comment_list);
        list.setSelection(i);
        Host.run(Duration.ofMillis(100));
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    @Test
    public void openAReportAndLikeOrDislikeIt() throws Exception {
        int id = seed("67500092", "police_01", 22.2790, 114.1646, "金鐘道");
        // Another member likes the report first, so the view opens with one like.
        call("file=api_like&type=like&item_id=" + id + "&member_id=" + member("67500093"));
        _ViewReportActivity view = open("67500011", id, 22.2790, 114.1646);
        assertEquals("路況報告類型：\n違例泊車(攝錄執法)", text(view, activity_main_popupdetailstext1));
        assertEquals("金鐘道", text(view, activity_main_popupdetailstext3));
        // The poster is seed's member, whose name ends in 0092, taken from phone.substring(4).
        assertEquals("報料0092", text(view, activity_main_popupdetailstext4));
        assertEquals("1", view.likeCountText.getText().toString());
        click(view, activity_main_popuplikebtn);
        assertTrue(Host.waitFor(() -> view.likeCountText.getText().toString().equals("2")));
        // A dislike replaces this member's like, so the likes fall back from 2 to 1.
        click(view, activity_main_popupdislikebtn); // replaces the like
        assertTrue(Host.waitFor(() -> view.dislikeCountText.getText().toString().equals("1")));
        assertEquals("1", view.likeCountText.getText().toString());
    }

    @Test
    public void commentsArePostedRepliedToAndRefreshedEvery30Seconds() throws Exception {
        int id = seed("67500094", "congestion_02", 22.3248, 114.1683, "彌敦道");
        _ViewReportActivity view = open("67500012", id, 22.3248, 114.1683);
        type(view, parent_cm_edt, "前面塞到尾");
        click(view, cm_send);
        // Posting waits for the comment list to refill from the server.
        assertTrue(Host.waitFor(() -> view.comment.size() == 1));
        assertEquals("前面塞到尾", ((TextView) row(view, 0).findViewById(cm_comment)).getText().toString());

        Host.tap(row(view, 0).findViewById(cm_reply_btn));
        assertTrue(Host.waitFor(() -> view.replyMess.getVisibility() == View.VISIBLE));
        // The reply label names the comment's author, this member, with suffix 0012.
        assertEquals("正在回應報料0012", view.theReplyToText.getText().toString());
        type(view, parent_cm_edt, "收到");
        click(view, cm_send);
        assertTrue(Host.waitFor(() -> view.comment.size() == 2));
        // The reply is stored under the first comment: its parentid is that comment's cm_id.
        assertEquals(view.comment.get(0).cm_id, view.comment.get(1).parentid);
        // Replies are shown indented: the row is shifted 100 px.
        assertEquals(100f, row(view, 1).findViewById(commentlayout).getTranslationX(), 0);

        // A comment posted by another member straight to the server, with no parent.
        call("file=api_comment", "type", "comment", "comment", "已經散咗", "rt_report_id", "" + id,
                "member_id", "" + member("67500095"), "parent_id", "0");
        // After 18 s the screen has not refreshed. After 31 s in all it has, which puts the
        // refresh between those times.
        Host.run(Duration.ofSeconds(18));
        assertEquals(2, view.comment.size());
        Host.run(Duration.ofSeconds(13));
        assertTrue(Host.waitFor(() -> view.comment.size() == 3));
        assertEquals("3", view.commentSizeText.getText().toString());
    }

    @Test
    public void photoCommentFromTheCameraOpensFullScreen() throws Exception {
        int id = seed("67500096", "accident_01", 22.3306, 114.1622, "長沙灣道");
        _ViewReportActivity view = open("67500013", id, 22.3306, 114.1622);
        click(view, cm_imgsel);
        // The camera photo is posted as a comment as soon as it is taken.
        photo(view, 1);
        assertTrue(Host.waitFor(() -> view.comment.size() == 1));
        // The uploaded image must match the local file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(view.imagePath).toPath()), download(view.comment.get(0).imgpath1));

        View image = row(view, 0).findViewById(cm_cmimg);
        assertEquals(View.VISIBLE, image.getVisibility());
        Host.tap(image);
        // Opens the full-screen viewer with the intent the comment row started.
        ActivityController<_ViewReportFullImageActivity> full =
                Robolectric.buildActivity(_ViewReportFullImageActivity.class, Host.waitForStarted(view)).setup();
        assertNotNull(full.get().fullImageView.getDrawable());
        Uri picture = full.get().imageUri;
        // Recreating stands in for a rotation; the viewer's picture row must survive it in the
        // fake media store.
        full.recreate(); // the phone is turned: the picture stays
        assertTrue(stored(picture));
        // Saving and then closing and destroying the viewer must still leave the picture stored.
        Host.tap(full.get().saveButton);
        full.recreate();
        Host.tap(full.get().closeImageView);
        full.pause().stop().destroy(); // saved, then closed: the picture stays
        assertTrue(stored(picture));
    }

    /**
     * Counts the fake store's rows for the Uri: 1 while it is mapped, 0 once deleted.
     */
    static boolean stored(Uri picture) {
        try (Cursor c = Host.app().getContentResolver().query(picture, null, null, null, null)) {
            return c.getCount() == 1;
        }
    }

    @Test
    public void voiceCommentIsRecordedAndPlayedBack() throws Exception {
        int id = seed("67500097", "danger_03", 22.3571, 114.1313, "興芳路");
        _ViewReportActivity view = open("67500014", id, 22.3571, 114.1313);
        // The comment screen records into its own directory and file name, and counts in
        // elapsedSeconds.
        hold(view.findViewById(cm_voiceMess), () -> view.viewRecordingDir + view.viewRecordingName, () -> view.elapsedSeconds);
        assertTrue(Host.waitFor(() -> view.comment.size() == 1));
        Comment c = view.comment.get(0);
        assertArrayEquals(CLIP, download(c.mp3path));
        // The server returns the duration as text.
        int seconds = Integer.parseInt(c.duration);
        assertTrue(seconds >= 2);

        // A 3000 ms duration lets the row's player prepare and count down.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(c.mp3path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        View row = row(view, 0);
        Host.tap(row.findViewById(cm_mp3playbtn));
        assertTrue(Host.waitFor(() -> view.isPlaying));
        TextView left = row.findViewById(cm_mp3lengthtxt); // counts down
        // The row's length text counts down: with a 2 s clip it should reach "1".
        assertTrue(Host.waitFor(() -> left.getText().toString().equals(String.valueOf(seconds - 1))));
    }

    @Test
    public void photoAndVoiceCommentsLeaveTheScreenFreeWhileTheServerIsSlow() throws Exception {
        int id = seed("67525004", "danger_01", 22.3306, 114.1622, "長沙灣道");
        _ViewReportActivity view = open("67525005", id, 22.3306, 114.1622);
        String server = System.getProperty("wespeed.server");
        // Port 0 binds a free port; the socket never answers, so both uploads hang.
        try (ServerSocket slow = new ServerSocket(0)) { // takes the connections, answers nothing
            System.setProperty("wespeed.server", "http://127.0.0.1:" + slow.getLocalPort());
            click(view, cm_imgsel);
            long t0 = System.currentTimeMillis();
            photo(view, 1);
            // Taking the photo must return within 8 s while its upload waits.
            assertTrue("the photo goes up while the screen answers", System.currentTimeMillis() - t0 < 8000);
            hold(view.findViewById(cm_voiceMess), () -> view.viewRecordingDir + view.viewRecordingName, () -> view.elapsedSeconds);
            t0 = System.currentTimeMillis();
            // One second lets the buttons fade back and the clip upload start; the run must not
            // block on it, and the progress dialog stays up.
            Host.run(Duration.ofSeconds(1)); // the buttons fade back and the clip goes up
            assertTrue("the clip goes up while the screen answers", System.currentTimeMillis() - t0 < 8000);
            assertTrue(view.theProgressDialog.isShowing());
        } finally {
            System.setProperty("wespeed.server", server);
        }
    }

    @Test
    public void aCommentIsFlagged() throws Exception {
        int id = seed("67500098", "roadblock_01", 22.2892, 113.9414, "達東路");
        // Another member's comment gives the list a row to flag.
        call("file=api_comment", "type", "comment", "comment", "廣告", "rt_report_id", "" + id,
                "member_id", "" + member("67500099"), "parent_id", "0");
        _ViewReportActivity view = open("67500015", id, 22.2892, 113.9414);
        Host.tap(row(view, 0).findViewById(cm_report_btn));
        // The flag request is seen in the server's log once sent.
        assertTrue(Host.waitFor(() -> Host.server().requestLog().stream().anyMatch(r -> r.contains("file=api_against"))));
        // Gives the server a moment to store the first flag before the second one is counted.
        Thread.sleep(300);
        // a second member's flag is the comment's second one
        assertEquals(2, new JSONObject(call("file=api_against", "rt_comment_id", "" + view.comment.get(0).cm_id,
                "member_id", "" + member("67500100"))).getInt("against"));
    }

    @Test
    public void theReportsTextPhotoAndVoiceAreShownAndTheVoicePlays() throws Exception {
        // another member files a report with text, a photo and a voice clip in one multipart body
        HttpURLConnection c = (HttpURLConnection) new URL(Host.server().baseUrl() + "/index.php?file=upload_mp3").openConnection();
        c.setDoOutput(true);
        // Boundary XX, written out by hand below.
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XX");
        String[] form = {"type", "accident_01", "lat", "22.3713", "long", "114.1145", "userId", "" + member("67500101"),
                "street_name", "青山公路", "name", "青山公路", "comment", "兩車相撞 佔左線", "mp3_sec", "3"};
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Each text field becomes its own part, ending in CRLF.
        for (int i = 0; i < form.length; i += 2)
            body.write(("--XX\r\nContent-Disposition: form-data; name=\"" + form[i] + "\"\r\n\r\n" + form[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        // The image part follows the last field; its bytes are the 64-pixel-wide test picture.
        body.write("--XX\r\nContent-Disposition: form-data; name=\"image\"; filename=\"p.jpg\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        body.write(Files.readAllBytes(picture("report.jpg").toPath()));
        // The leading CRLF ends the image part before the recording part starts.
        body.write("\r\n--XX\r\nContent-Disposition: form-data; name=\"recording\"; filename=\"v.mp4\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        body.write(CLIP);
        // The closing boundary ends the body.
        body.write("\r\n--XX--\r\n".getBytes(StandardCharsets.UTF_8));
        c.getOutputStream().write(body.toByteArray());
        // Reading the reply sends the request and returns the new report's id.
        int id = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getInt("rt_report_id");

        _ViewReportActivity view = open("67500016", id, 22.3713, 114.1145);
        assertTrue(view.findViewById(activity_viewreport_cmtext).isShown());
        assertEquals("兩車相撞 佔左線", text(view, activity_viewreport_cmtext));
        ImageView photo = view.findViewById(activity_viewreport_img);
        // The photo loads in the background, so the test waits until it is a bitmap whose width
        // matches picture().
        assertTrue(Host.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable));
        assertEquals(64, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

        // Media info is registered for the view's mp3 path, so playback starts right after the
        // click.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(view.mp3Path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        click(view, activity_viewreport_voiceplaybtn);
        assertTrue(view.isPlaying);
        assertTrue(view.viewPlayer.isPlaying());
        // The clip served at mp3Path is the one uploaded.
        assertArrayEquals(CLIP, download(view.mp3Path));
    }
}
