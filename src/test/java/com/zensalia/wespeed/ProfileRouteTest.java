/*
 * Drives the app's profile, saved-place, route-map, traffic-snapshot and admin-map screens end to
 * end under Robolectric, against a host server that registers members, stores avatars and reports,
 * and answers place, direction and snapshot queries. Each test first registers a member over HTTP
 * with member(), logs in through the real login screen, then walks from screen to screen with
 * next() and back(). These two do what the system would: next() builds the activity its starter
 * launched, and back() hands a finished child's result code to its parent. Shared state is the
 * counter SEQ, the SCREENS map of built controllers and the lazily registered REPORTER. A few
 * tests call the direction parser and coordinate converter directly instead of going through
 * screens.
 */
package com.zensalia.wespeed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.*;

import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.poisearch.PoiSearch;
import com.cyteLin.notify.ActivityContext;
import com.cyteLin.notify.ApiClient;
import com.cyteLin.notify.CoordConverter;
import com.cyteLin.notify.LocationResultAdapter;
import com.cyteLin.notify.PrefsHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zensalia.wespeed.control.*;
import com.zensalia.wespeed.model.FloatingButtonService;
import com.zensalia.wespeed.model.LocationResult;
import com.zensalia.wespeed.model.MapHistory;
import com.zensalia.wespeed.model.ReportList;
import com.zensalia.wespeed.util.SoundUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Profile, saved places, route planning and traffic snapshots, reached from the home menu and the
 * main screen; the admin map tool; and the rules they rest on.
 */
@RunWith(AppTestRunner.class)
public class ProfileRouteTest {

    /**
     * Route ends used by routeHome(). YUEN_LONG is also saved as home, so its longitude 114.0347
     * is what the route extras and the near-end report are checked against.
     */
    private static final LatLng TUEN_MUN = new LatLng(22.3950, 113.9733), YUEN_LONG = new LatLng(22.4461, 114.0347);
    /**
     * Seeded from the clock, so each run starts at a different multiple of 100 between 0 and
     * 89,900. Every newPhone() and every gallery URI takes the next value, which keeps members and
     * content URIs apart across runs against the same server.
     */
    private static final AtomicInteger SEQ = new AtomicInteger((int) (System.nanoTime() % 900) * 100);
    /**
     * Controller for each activity opened through next(), keyed by the activity, so a test can
     * later drive its lifecycle: recreate in the camera test, pause, stop and destroy in the
     * receiver test. Activities built directly with buildActivity are not in it.
     */
    private static final Map<Activity, ActivityController<?>> SCREENS = new HashMap<>();
    /**
     * Phone of the one member who posts every report. It is registered on the first report() call
     * and reused after that.
     */
    private static String REPORTER;
    /**
     * NAV switches the route map into route-choice mode and, on a later tap, starts navigation, so
     * what a tap does depends on the map's current state. CAMERA is the text view that names the
     * selected snapshot camera.
     */
    private static final int NAV = R.id.activity_pathmap_routepopup_navstart, CAMERA = R.id.pathmap_traffsnapshotname;

    // ---- profile

    @Test
    public void profileShowsNamePhoneMemberTypeAndVipDaysLeft() throws Exception {
        String phone = member("陳大文");
        // Expiry is 30 days plus 12 hours ahead (30 × 86,400,000 ms plus 43,200,000 ms), formatted
        // in the same pattern the profile shows back verbatim. The screen is expected to show 31
        // days left, so the extra half day counts as a whole day.
        String expiry = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis() + 30 * 86_400_000L + 43_200_000L);
        // The VIP state is set on the server before login, so the session the profile reads
        // already carries it.
        Host.server().setVip(phone, expiry);
        login(phone);
        _Userinfo2Activity profile = profile();
        assertEquals("陳大文", text(profile, R.id.activity_userinfo2_text2_username));
        assertEquals(phone, text(profile, R.id.activity_userinfo2_text2_phone));
        assertEquals("VIP會員", text(profile, R.id.activity_userinfo2_text3_membertype));
        assertEquals(expiry, text(profile, R.id.activity_userinfo2_text4_date));
        assertEquals("VIP尚餘31日", text(profile, R.id.activity_userinfo2_expiredateremain));
    }

    @Test
    public void avatarFromGalleryAndCameraIsUploadedStoredAndShownOnTheNextStart() throws Exception {
        String phone = member("李小明");
        login(phone);
        // Camera permission is granted up front so choose() can reach the camera item without a
        // denial in between.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.CAMERA); // storage is never granted on API 33+
        _Userinfo2Activity profile = profile();

        // A gallery URI made unique with SEQ. Its JPEG bytes are registered with the resolver
        // before the result arrives, so the profile can read the picked picture.
        Uri picked = Uri.parse("content://media/external/images/media/" + SEQ.incrementAndGet());
        shadowOf(profile.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg()));
        // Item 0 of the source chooser is the gallery, and the request it starts must be
        // ACTION_PICK.
        Intent pick = choose(profile, 0);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // receiveResult matches this intent to the request the profile started, so the profile's
        // result handler sees the gallery's reply with the picked URI.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // There is no earlier avatar to differ from, so null is passed. The returned URL becomes
        // the baseline the camera upload must change.
        String first = uploadedAvatar(profile, null, phone);

        // Item 1 is the camera. The output URI is chosen by the profile and only known from this
        // request, so its bytes can be registered only afterwards.
        Intent capture = choose(profile, 1);
        Uri shot = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT); // the camera writes here
        shadowOf(profile.getContentResolver()).registerInputStream(shot, new ByteArrayInputStream(jpeg()));
        // The camera reply carries no data intent. The profile must read the picture from the URI
        // it passed in EXTRA_OUTPUT.
        shadowOf(profile).receiveResult(capture, Activity.RESULT_OK, null);
        String second = uploadedAvatar(profile, first, phone);

        // A freshly built preferences screen loads the stored avatar into its logo. The stored URL
        // must be the camera upload's, the latest one.
        _Userinfo1Activity next = Robolectric.buildActivity(_Userinfo1Activity.class).setup().get();
        ImageView logo = next.findViewById(R.id.activity_home_logo);
        assertTrue(Host.waitFor(() -> logo.getDrawable() instanceof BitmapDrawable));
        assertEquals(second, PrefsHelper.getString(next, "usericon", null));
    }

    @Test
    public void cameraPhotoIsUploadedWhenTheProfileWasRecreatedMeanwhile() throws Exception {
        String phone = member("周星星");
        login(phone);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.CAMERA);
        _Userinfo2Activity profile = profile();
        // The capture is requested from the first instance, and the recreated instance must still
        // know the output URI to read the photo.
        Intent capture = choose(profile, 1);
        // the phone is turned while the camera app is open
        _Userinfo2Activity again = (_Userinfo2Activity) SCREENS.get(profile).recreate().get();
        Uri shot = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(again.getContentResolver()).registerInputStream(shot, new ByteArrayInputStream(jpeg()));
        // The result goes to the recreated instance. uploadedAvatar below fails unless that
        // instance kept the capture target across recreation.
        shadowOf(again).receiveResult(capture, Activity.RESULT_OK, null);
        uploadedAvatar(again, null, phone);
    }

    @Test
    public void profileEditRefusesABadFieldThenSavesTheChange() throws Exception {
        String phone = member("張三");
        login(phone);
        _Userinfo2Activity profile = profile();
        Host.tap(profile.findViewById(R.id.activity_userinfo2_detail_updateBtn));
        UpdateCustomerActivity edit = next(UpdateCustomerActivity.class, profile);
        // Save is tapped only once the editor has bound its remote service; a tap before that
        // would not reach the server.
        assertTrue(Host.waitFor(() -> edit.remoteService != null));
        Host.tap(edit.findViewById(R.id.activity_update_update_btn)); // no email stored: the prompt is not sent as one
        assertTrue(Host.waitFor(() -> "請填寫電郵地址".equals(ShadowToast.getTextOfLatestToast())));
        type(edit, R.id.activity_update_email, "zhang@example.com");
        ((Spinner) edit.findViewById(R.id.activity_update_car_type)).setSelection(1);
        ((Spinner) edit.findViewById(R.id.activity_update_region)).setSelection(2);

        // With a valid email now entered, the empty nickname is the only bad field. The refusal
        // must keep the editor open and never show its progress dialog.
        type(edit, R.id.activity_update_nickname, "");
        Host.tap(edit.findViewById(R.id.activity_update_update_btn));
        assertTrue(Host.waitFor(() -> "請填寫你的稱呼".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(edit.isFinishing());
        assertFalse(edit.progressDialog.isShowing());

        type(edit, R.id.activity_update_nickname, "張三豐");
        Host.tap(edit.findViewById(R.id.activity_update_update_btn));
        // A valid form closes the editor once saved, and the local session holds the new name at
        // once.
        assertTrue(Host.waitFor(edit::isFinishing));
        assertEquals("張三豐", new ApiClient(new ActivityContext(edit)).getCustomer().getName());
        // Reads the member back from the server as another client would. Spinner positions 1 and 2
        // are expected to be stored as codes 0 and 1, one less than each position.
        JSONObject data = get("c=api&a=member_login_fv", "tel", phone, "password", "pw" + phone).getJSONObject("data");
        assertEquals("張三豐 zhang@example.com 0 1", data.getString("name") + " " + data.getString("email") + " "
                + data.getInt("vehicle_category") + " " + data.getInt("live_area"));
        // A new profile screen shows the saved name, so the change reached the customer record the
        // profile reads.
        assertEquals("張三豐", text(profile(), R.id.activity_userinfo2_text2_username));
    }

    @Test
    public void customerDetailShowsTheStoredMemberAndOpensTheEditor() throws Exception {
        String phone = member("王五", "&live_area=15&vehicle_category=1"); // sign-up sends these for 沙田區 and 電單車
        login(phone);
        _HomeActivity home = Robolectric.buildActivity(_HomeActivity.class).setup().get();
        Host.tap(home.findViewById(R.id._activity_home_customerbtn));
        CustomerDetailActivity detail = next(CustomerDetailActivity.class, home);
        assertEquals("王五", text(detail, R.id.acitivity_customer_detail_name_tv));
        assertEquals(phone, text(detail, R.id.acitivity_customer_detail_phone_tv));
        assertEquals("普通會員", text(detail, R.id.acitivity_customer_detail_type_tv));
        // The stored codes are shown as names, and the editor opened from here preselects the same
        // names in its spinners.
        assertEquals("電單車 沙田區", text(detail, R.id.acitivity_customer_detail_cartype_tv) + " " + text(detail, R.id.acitivity_customer_detail_area_tv));
        Host.tap(detail.findViewById(R.id.activity_customer_detail_update_btn));
        UpdateCustomerActivity edit = next(UpdateCustomerActivity.class, detail);
        assertEquals("電單車 沙田區", edit.carTypeSpinner.getSelectedItem() + " " + edit.regionSpinner.getSelectedItem());
        // Opening the editor finishes the detail screen.
        assertTrue(detail.isFinishing());
    }

    // ---- home and work

    @Test
    public void homeFromSearchAndWorkFromHistoryAreSavedAndShown() throws Exception {
        login(member("何家"));
        _Userinfo1Activity prefs = preferences();
        Host.tap(prefs.findViewById(R.id.activity_userinfo1_homelayout));
        _LocationsetUserActivity home = next(_LocationsetUserActivity.class, prefs);
        assertEquals("設定屋企位置", text(home, R.id.activity_locationset_title));
        // A search in simplified characters finds the place under its traditional name, at
        // position 0 of the results.
        ListView found = search(home, "时代广场");
        assertEquals("時代廣場", ((LocationResult) found.getAdapter().getItem(0)).name);
        Host.tapItem(found, 0);
        // Home returns result code 101 and work 102. back() checks the code and hands it to the
        // preferences screen, which then shows the saved name.
        back(home, prefs, 101);
        assertEquals("時代廣場", text(prefs, R.id.activity_userinfo1_homelocationtext));
        // point() reads the latitude from the raw long bits the picker saved.
        assertEquals(22.2782, point(prefs, "USER_HOME")[0], 1e-9);

        Host.tap(prefs.findViewById(R.id.activity_userinfo1_worklayout));
        _LocationsetUserActivity work = next(_LocationsetUserActivity.class, prefs);
        // The work picker opens on its history list, where the place picked for home is at
        // position 0, so both pickers share one history.
        ListView history = work.findViewById(R.id.activity_locationset_searchlist);
        assertEquals("時代廣場", ((MapHistory) history.getAdapter().getItem(0)).name);
        Host.tapItem(history, 0);
        back(work, prefs, 102);
        assertEquals("時代廣場", text(prefs, R.id.activity_userinfo1_worklocationtext));
        assertEquals(114.1822, point(prefs, "USER_WORK")[1], 1e-9);
    }

    @Test
    public void homeFromTheCurrentLocationAndWorkByMovingThePin() throws Exception {
        login(member("郭家"));
        // The last known position that both the current-location option and the pin screen start
        // from.
        here(22.2974, 114.1722);
        _Userinfo1Activity prefs = preferences();
        Host.tap(prefs.findViewById(R.id.activity_userinfo1_homelayout));
        _LocationsetUserActivity home = next(_LocationsetUserActivity.class, prefs);
        Host.tap(home.findViewById(R.id.activity_locationset_curlocationlayout));
        // Choosing the current location asks for confirmation in a dialog before anything is
        // saved.
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        Host.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        back(home, prefs, 101);
        assertEquals(22.2974, point(prefs, "USER_HOME")[0], 1e-9);

        Host.tap(prefs.findViewById(R.id.activity_userinfo1_worklayout));
        _LocationsetUserActivity work = next(_LocationsetUserActivity.class, prefs);
        Host.tap(work.findViewById(R.id.activity_locationset_movelocationlayout));
        _MovelocationSetActivity pin = next(_MovelocationSetActivity.class, work);
        // The pin screen starts on the current position, and the wait ends once the map has
        // reported it as the selected point.
        assertTrue(Host.waitFor(() -> pin.selectedLatLng != null && pin.selectedLatLng.latitude == 22.2974));
        pin.myMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(22.2830, 114.1733), 17)); // the user pans
        // Moving the camera must move selectedLatLng to the new centre.
        assertTrue(Host.waitFor(() -> pin.selectedLatLng.latitude == 22.2830));
        Host.tap(pin.findViewById(R.id.activity_movelocationset_savebtn));
        // Saving reverse-geocodes the selected point and shows the address in a popup. The confirm
        // button then finishes the pin screen with 1001.
        assertTrue(Host.waitFor(() -> text(pin, R.id.actvitiy_movelocationset_popuploctext).endsWith("香港會議展覽中心")));
        Host.tap(pin.findViewById(R.id.activity_movelocationset_confirmbtn));
        back(pin, work, 1001);
        back(work, prefs, 102);
        // The full address is stored, while the preferences line shows only its first five
        // characters followed by an ellipsis.
        assertEquals("香港特別行政區灣仔區灣仔博覽道1號香港會議展覽中心", PrefsHelper.getString(prefs, "USER_WORK_ADDRESS", ""));
        assertEquals(114.1733, point(prefs, "USER_WORK")[1], 1e-9);
        assertEquals("香港特別行...", text(prefs, R.id.activity_userinfo1_worklocationtext));
    }

    @Test
    public void withoutLocationPermissionThePinScreenHasNoPointToSave() throws Exception {
        login(member("冇定位"));
        _Userinfo1Activity prefs = preferences();
        Host.tap(prefs.findViewById(R.id.activity_userinfo1_worklayout));
        _LocationsetUserActivity work = next(_LocationsetUserActivity.class, prefs);
        Host.tap(work.findViewById(R.id.activity_locationset_movelocationlayout));
        _MovelocationSetActivity pin = next(_MovelocationSetActivity.class, work);
        // Without location permission there is no selected point, so saving shows no confirm
        // button. The back button leaves with 1002 instead of 1001.
        Host.tap(pin.findViewById(R.id.activity_movelocationset_savebtn));
        assertFalse(pin.findViewById(R.id.activity_movelocationset_confirmbtn).isShown());
        Host.tap(pin.findViewById(R.id.activity_movelocationset_backbtn));
        back(pin, work, 1002);
    }

    // ---- routes

    @Test
    public void routeEndsArePickedFromSearchHistoryHomeAndTheCurrentLocation() throws Exception {
        login(member("林家"));
        // A current position and a saved home named differently from routeHome's, so each end in
        // the route extras can be traced to its source.
        here(22.2974, 114.1722);
        home("公司樓下", YUEN_LONG);
        _MainActivity main = Robolectric.buildActivity(_MainActivity.class).setup().get();

        Host.tap(main.findViewById(R.id._activity_main_routebtn));
        _LocationsetStartActivity start = next(_LocationsetStartActivity.class, main);
        // Picking a start opens the end picker directly and finishes the start picker.
        Host.tapItem(search(start, "旺角"), 0);
        _LocationsetEndActivity end = next(_LocationsetEndActivity.class, start);
        assertTrue(start.isFinishing());
        // Tapping home picks the saved home and finishes the end picker at once.
        Host.tap(end.findViewById(R.id.activity_locationset_homelayout));
        assertTrue(end.isFinishing());
        // The start picker gave its request slot to the end picker. The main screen therefore gets
        // the end picker's code against its own request to the start picker, and reacts by
        // starting the route map.
        shadowOf(main).receiveResult(start.getIntent(), shadowOf(end).getResultCode(), null); // forwarded
        Intent route = Host.waitForStarted(main);
        assertEquals(_PathMapActivity.class.getName(), route.getComponent().getClassName());
        // Start name and latitude come from the search result, end name and longitude from the
        // saved home YUEN_LONG.
        assertEquals("旺角站 22.3193 → 公司樓下 114.0347", route.getStringExtra("START_NAME") + " " + route.getDoubleExtra("START_LAT", 0)
                + " → " + route.getStringExtra("END_NAME") + " " + route.getDoubleExtra("END_LONG", 0));

        Host.tap(main.findViewById(R.id._activity_main_destbtn));
        _LocationsetEndActivity dest = next(_LocationsetEndActivity.class, main);
        ListView history = dest.findViewById(R.id.activity_locationset_searchlist);
        assertEquals("旺角站", ((MapHistory) history.getAdapter().getItem(0)).name); // the searched place
        Host.tapItem(history, 0);
        // The destination button alone leaves the start at the current position, and result code
        // 11 is a destination picked from the main screen.
        back(dest, main, 11);
        route = Host.waitForStarted(main);
        // The start is named as the current location and carries the phone's latitude 22.2974 set
        // by here().
        assertEquals("目前位置 22.2974 → 旺角站", route.getStringExtra("START_NAME") + " " + route.getDoubleExtra("START_LAT", 0)
                + " → " + route.getStringExtra("END_NAME"));
    }

    @Test
    public void aFailedPlaceSearchLeavesEachPickerAsItWas() throws Exception {
        login(member("冇網"));
        _MainActivity main = Robolectric.buildActivity(_MainActivity.class).setup().get();
        Host.tap(main.findViewById(R.id._activity_main_routebtn));
        // Each of the three pickers gets the same failed search. The preferences picker is reached
        // through the home menu, not the main screen.
        failedSearch(next(_LocationsetStartActivity.class, main));
        Host.tap(main.findViewById(R.id._activity_main_destbtn));
        failedSearch(next(_LocationsetEndActivity.class, main));
        _Userinfo1Activity prefs = preferences();
        Host.tap(prefs.findViewById(R.id.activity_userinfo1_homelayout));
        failedSearch(next(_LocationsetUserActivity.class, prefs));
    }

    @Test
    public void aRouteStartAtTheCurrentPositionWithNoAddressFoundIsANamelessRoad() throws Exception {
        login(member("路人"));
        _PathMapActivity map = routeHome(TUEN_MUN, YUEN_LONG);
        Host.tap(map.findViewById(NAV)); // route choice, which shows the start
        Host.tap(map.findViewById(R.id.activity_pathmap_searchstart));
        _LocationsetStartActivity start = next(_LocationsetStartActivity.class, map);
        Host.tap(start.findViewById(R.id.activity_locationset_curlocationlayout)); // the host's geocoder finds no address
        // On the route map, 17 is the start picker's result code and 26 the end picker's.
        back(start, map, 17);
        assertEquals("無名路", text(map, R.id.activity_pathmap_searchstart));
    }

    @Test
    public void withTheTrafficLayerSwitchOffTheMapHasNoTrafficToggle() throws Exception {
        login(member("司機"));
        // The switch is written before routeHome builds the map.
        PrefsHelper.putBoolean(Host.app(), "traff_enable", false);
        _PathMapActivity map = routeHome(TUEN_MUN, YUEN_LONG);
        assertEquals(View.GONE, map.findViewById(R.id.activity_pathmap_routepopupchoice4).getVisibility());
    }

    @Test
    public void aDestinationWithNoRouteOrAnUnreadableReplyLeavesTheMapWithoutARoute() throws Exception {
        login(member("迷路"));
        _PathMapActivity map = routeHome(TUEN_MUN, YUEN_LONG);
        Host.tap(map.findViewById(NAV)); // route choice
        // Two replies in turn: a well-formed reply with no routes, and a body that is not JSON.
        // replyNext queues each one for the next directions request only.
        for (String reply : new String[]{"{\"routes\":[],\"status\":\"ZERO_RESULTS\"}", "<html>502 Bad Gateway</html>"}) {
            Host.server().replyNext("/directions/json", reply);
            Host.tap(map.findViewById(R.id.activity_pathmap_searcheend));
            _LocationsetEndActivity end = next(_LocationsetEndActivity.class, map);
            Host.tapItem(search(end, "上水站"), 0);
            back(end, map, 26);
            // Keeps the old list reference; the wait passes once the map has replaced it, which
            // shows the new destination was handled although no route came back.
            List<ReportList> before = map.pathreportlist;
            assertTrue(Host.waitFor(() -> map.pathreportlist != before));
            // Neither reply may leave a route line on the map.
            assertTrue(map.routePolylines.isEmpty());
        }
    }

    @Test
    public void aClosedRouteMapNoLongerListensForReportTaps() throws Exception {
        login(member("收工"));
        _PathMapActivity map = routeHome(TUEN_MUN, YUEN_LONG);
        // The map registers a receiver for PathReport broadcasts while it is open.
        assertTrue(shadowOf(Host.app()).hasReceiverForIntent(new Intent("PathReport")));
        Host.tap(map.findViewById(R.id.activity_pathmap_backbtn));
        assertTrue(map.isFinishing());
        // Finishing alone does not remove the receiver; the controller drives the map through
        // destroy, after which no receiver for PathReport may remain.
        SCREENS.get(map).pause().stop().destroy();
        assertFalse(shadowOf(Host.app()).hasReceiverForIntent(new Intent("PathReport")));
    }

    @Test
    public void routePlanShowsAlternativesReportsSnapshotAndReadsTheReportsAloud() throws Exception {
        // Reports are posted before the map opens so its first load includes them: one on the
        // route between the ends, one near the destination.
        String onRoute = report("accident_01", 22.42145, 114.0040, "屯門公路");
        String nearEnd = report("police_01", 22.4641, 114.0347, "元朗公路");
        login(member("司機"));
        _PathMapActivity map = routeHome(TUEN_MUN, YUEN_LONG);

        // Three polylines, one per alternative route.
        assertEquals(3, map.googleMap.getPolylines().size());
        assertTrue(text(map, R.id.activity_pathmap_routeinfo).matches("\\d+ 分鐘"));
        assertTrue(text(map, R.id.activity_pathmap_routeinfo2).matches("\\(\\d+\\.\\d 公里\\)"));
        // Before route choice the list holds destination reports, so only the near-end one shows.
        assertEquals(Arrays.asList(nearEnd), ids(map, nearEnd, onRoute));
        assertTrue(Host.waitFor(() -> text(map, CAMERA).trim().equals("大欖隧道收費廣場")));
        ListView reports = map.findViewById(R.id.activity_pathmap_routereportlist);
        // Finds the row for nearEnd and taps it. shownRow scrolls to it first because the list may
        // not show every row at once.
        for (int i = 0; i < reports.getCount(); i++) { // tapping a report shows it on the map
            if (nearEnd.equals(map.adapter2.getItem(i).reportid)) Host.tap(shownRow(reports, i));
        }
        // The map camera centres on the tapped report's position.
        assertTrue(Host.waitFor(() -> map.googleMap.getCameraPosition().target.equals(new LatLng(22.4641, 114.0347))));
        assertEquals(View.VISIBLE, map.findViewById(R.id.activity_pathmap_routepopupchoice4).getVisibility());

        // In route-choice mode the list switches to reports along the route, so only the on-route
        // one shows.
        Host.tap(map.findViewById(NAV)); // route choice
        assertEquals(Arrays.asList(onRoute), ids(map, nearEnd, onRoute));
        String first = text(map, R.id.activity_pathmap_routeinfo);
        // Choosing the second alternative shows its line, hides the first and changes the time
        // shown.
        Host.tap(map.findViewById(R.id.activity_pathmap_routepopupchoice2));
        assertTrue(map.routePolylines.get(1).isVisible() && !map.routePolylines.get(0).isVisible());
        assertNotEquals(first, text(map, R.id.activity_pathmap_routeinfo));
        // Each tap on the traffic toggle flips the map's traffic layer.
        Host.tap(map.findViewById(R.id.activity_pathmap_routepopupchoice4));
        assertTrue(map.googleMap.isTrafficEnabled());
        Host.tap(map.findViewById(R.id.activity_pathmap_routepopupchoice4));
        assertFalse(map.googleMap.isTrafficEnabled());

        // Playing the route reads its reports aloud; the spoken text names the road and the
        // accident of the on-route report.
        Host.tap(map.findViewById(R.id.activity_pathmap_routepopup_navrouteplay));
        assertTrue(Host.waitFor(() -> SoundUtil.tts != null
                && String.valueOf(shadowOf(SoundUtil.tts).getLastSpokenText()).contains("屯門公路有交通意外")));
    }

    @Test
    public void changedDestinationIsRoutedAndNavigationHandsOffToTheChosenMapApp() throws Exception {
        login(member("車手"));
        _PathMapActivity map = routeHome(TUEN_MUN, YUEN_LONG);
        Host.tap(map.findViewById(R.id.activity_pathmap_searcheend));
        _LocationsetEndActivity end = next(_LocationsetEndActivity.class, map);
        Host.tapItem(search(end, "上水站"), 0);
        back(end, map, 26);
        assertEquals("上水站", text(map, R.id.activity_pathmap_searcheend));
        // The map re-routes: three lines again, progress gone, and the camera name switched to one
        // near the new end.
        assertTrue(Host.waitFor(() -> map.routePolylines.size() == 3 && !map.progressBar.isShowing()
                && text(map, CAMERA).startsWith("粉嶺公路近上水")));
        List<LatLng> line = map.routePolylines.get(0).getPoints();
        // The first route ends at the new destination's latitude.
        assertEquals(22.5013, line.get(line.size() - 1).latitude, 1e-5);
        Host.tap(map.findViewById(NAV)); // route choice, which shows the start
        Host.tap(map.findViewById(R.id.activity_pathmap_searchstart)); // and the start: home
        _LocationsetStartActivity start = next(_LocationsetStartActivity.class, map);
        // Home is now the start, so the first route's first point must be at YUEN_LONG.
        Host.tap(start.findViewById(R.id.activity_locationset_homelayout));
        back(start, map, 17);
        assertTrue(Host.waitFor(() -> !map.routePolylines.isEmpty() && !map.routePolylines.get(0).getPoints().isEmpty()
                && Math.abs(map.routePolylines.get(0).getPoints().get(0).latitude - YUEN_LONG.latitude) < 1e-6));

        // Without overlay permission, the first NAV tap opens a dialog whose positive button opens
        // the system overlay settings.
        Host.tap(map.findViewById(NAV)); // start: overlay permission first
        Host.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Host.waitForStarted(map).getAction());
        // With overlays allowed and a maps app installed, NAV offers a chooser of map apps, and
        // item 0 is picked.
        ShadowSettings.setCanDrawOverlays(true);
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        shadowOf(Host.app().getPackageManager()).installPackage(maps);
        Host.tap(map.findViewById(NAV));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent nav = Host.waitForStarted(map);
        // The navigation intent targets the destination in driving mode and goes to the chosen
        // package.
        assertEquals("google.navigation:q=22.5013,114.1279&mode=d", nav.getDataString());
        assertEquals("com.google.android.apps.maps", nav.getPackage());
        List<String> services = new ArrayList<>();
        // Drains every service started so far; the floating button service must be among them, and
        // the map closes.
        for (Intent i; (i = shadowOf(Host.app()).getNextStartedService()) != null; ) services.add(i.getComponent().getClassName());
        assertTrue(services.contains(FloatingButtonService.class.getName())); // the floating overlay
        assertTrue(map.isFinishing());
    }

    // ---- traffic snapshots and the admin tool

    @Test
    public void snapshotScreenShowsTheChosenCameraAndTheNearbyList() throws Exception {
        login(member("看路"));
        _PathMapActivity map = routeHome(TUEN_MUN, YUEN_LONG);
        // Markers are searched only after the snapshot cameras have loaded; each camera marker
        // carries its key as the snippet.
        assertTrue(Host.waitFor(() -> map.snapshotsLoaded));
        Marker camera = null;
        for (Marker m : map.googleMap.getMarkers()) if ("N103F".equals(m.getSnippet())) camera = m;
        map.googleMap.performMarkerClick(camera);
        assertTrue(Host.waitFor(() -> text(map, CAMERA).startsWith("屯門公路近深井")));
        // Opens the snapshot screen for the camera selected on the map.
        Host.tap(map.findViewById(R.id.pathmap_traffsnapshot));

        _TraffSnapshotActivity snaps = next(_TraffSnapshotActivity.class, map);
        ImageView image = snaps.findViewById(R.id.traff_layimg);
        // Waits for both the camera image and the nearby list before checking either.
        assertTrue(Host.waitFor(() -> image.getDrawable() instanceof BitmapDrawable && snaps.adapter != null));
        assertTrue(text(snaps, R.id.location_name).startsWith("屯門公路近深井"));
        assertEquals(15, snaps.adapter.getCount());
        // The row for N107F is found through its index in the screen's key list, scrolled into
        // view first.
        TextView row = shownRow(snaps.listView, snaps.keys.indexOf("N107F")).findViewById(R.id.traff_location);
        assertEquals("汀九橋", row.getText().toString().trim());
        // Kept by reference, so the wait below detects that the tap loaded a different image.
        Object before = image.getDrawable();
        Host.tap(row);
        assertTrue(Host.waitFor(() -> text(snaps, R.id.location_name).trim().equals("地點 : 汀九橋") && image.getDrawable() != before));
    }

    @Test
    public void withFewerThan15SnapshotCamerasTheMapShowsThoseThereAre() throws Exception {
        login(member("少鏡頭"));
        // The reply holds one camera, so the map's near list holds just that one.
        Host.server().replyNext("/getxml.php", "{\"image\":[{\"key\":\"N103F\",\"description\":\"屯門公路近深井 Tuen Mun Road near Sham Tseng\","
                + "\"latitude\":22.369,\"longitude\":114.06,\"url\":\"" + Host.server().baseUrl() + "/snapshots/N103F.jpg\"}]}");
        _PathMapActivity map = routeHome(TUEN_MUN, YUEN_LONG);
        assertTrue(Host.waitFor(() -> map.snapshotsLoaded));
        assertEquals(Arrays.asList("N103F"), map.nearKeys);
        assertTrue(Host.waitFor(() -> text(map, CAMERA).startsWith("屯門公路近深井")));

        Host.server().replyNext("/getxml.php", "{\"image\":[]}"); // and none, for the next destination
        Host.tap(map.findViewById(R.id.activity_pathmap_searcheend));
        _LocationsetEndActivity end = next(_LocationsetEndActivity.class, map);
        Host.tapItem(search(end, "上水站"), 0);
        back(end, map, 26);
        // After the empty reply the list is reloaded and ends up empty, not left with the earlier
        // camera.
        assertTrue(Host.waitFor(() -> map.snapshotsLoaded && map.nearKeys.isEmpty()));
    }

    @Test
    public void adminMapToolCopiesTheConvertedCoordinatesAndTheRoadNameOrTellsOfAFailedLookup() {
        // Location permission for the admin map.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // developer mode (eleven taps on the contact screen) shows the tool in the home menu
        com.zensalia.wespeed.control._ContactusActivity contact = Robolectric.buildActivity(com.zensalia.wespeed.control._ContactusActivity.class).setup().get();
        // The taps must reach eleven. The developer flag they set is read by the home screen built
        // after them.
        for (int i = 0; i < 11; i++) Host.tap(contact.findViewById(R.id.activity_contactus_text8));
        com.zensalia.wespeed.control._HomeActivity home = Robolectric.buildActivity(com.zensalia.wespeed.control._HomeActivity.class).setup().get();
        Host.tap(home.findViewById(R.id._activity_home_adminbtn));
        android.content.Intent open = Host.waitForStarted(home);
        assertEquals(_AdminActivity.class.getName(), open.getComponent().getClassName());
        _AdminActivity admin = Robolectric.buildActivity(_AdminActivity.class, open).setup().get();
        // The tool is ready once its map exists and its camera is at zoom 17.
        assertTrue(Host.waitFor(() -> admin.map != null && admin.map.getCameraPosition().zoom == 17f));
        // A map click reverse-geocodes the point and copies latitude, longitude and road name to
        // the clipboard.
        admin.map.performMapClick(new LatLng(22.2805, 114.1775));
        ClipboardManager clip = (ClipboardManager) admin.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(Host.waitFor(clip::hasPrimaryClip));
        assertEquals("22.2805, 114.1775, 告士打道", clip.getPrimaryClip().getItemAt(0).getText().toString());

        // The next geocode fails. The tool must show its error toast and hide its loading dialog.
        GeocodeSearch.failNextForTest(); // no network
        admin.map.performMapClick(new LatLng(22.2830, 114.1733));
        assertTrue(Host.waitFor(() -> "發生未知錯誤：".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(admin.loadingDialog.isShowing());
    }

    // ---- the rules they rest on

    @Test
    public void routeReportsAreThoseWithin300mOfTheRouteAndDestinationReportsWithin3km() throws Exception {
        // Distances in the comments are from the nearest route end. The 300 m and 3 km limits fall
        // between each pair.
        String near = report("danger_01", 22.393329, 113.974927, "鄉事會路");      // 250 m beside the start
        String beside = report("roadblock_01", 22.392327, 113.975903, "鄉事會路"); // 400 m
        String inside = report("congestion_01", 22.463550, 114.055671, "元朗公路"); // 2.9 km past the end
        String outside = report("speedTrap_01", 22.464753, 114.057118, "元朗公路"); // 3.1 km
        login(member("查路"));
        _PathMapActivity map = routeHome(TUEN_MUN, YUEN_LONG);
        // Before route choice only destination reports within 3 km show: inside, not outside. near
        // and beside are far from the end.
        assertEquals(Arrays.asList(inside), ids(map, near, beside, inside, outside));
        Host.tap(map.findViewById(NAV));
        // After NAV the list shows reports within 300 m of the route: near, not beside. inside and
        // outside are off the route.
        assertEquals(Arrays.asList(near), ids(map, near, beside, inside, outside));
    }

    @Test
    public void directionPolylinesDecodeToAbsolutePointsStepByStep() throws Exception {
        // The parser is used directly, without a map.
        _PathMapActivity.DirectionParser parser = new _PathMapActivity.DirectionParser();
        assertEquals(Arrays.asList(new LatLng(38.5, -120.2), new LatLng(40.7, -120.95), new LatLng(43.252, -126.453)),
                parser.decodePolyline("_p~iF~ps|U_ulLnnqC_mqNvxq`@")); // Google's documented example
        JSONObject leg = new JSONObject().put("distance", new JSONObject().put("text", "1.2 公里"))
                .put("duration", new JSONObject().put("text", "3 分")).put("steps", new JSONArray()
                        .put(new JSONObject().put("polyline", new JSONObject().put("points", "_p~iF~ps|U")))
                        .put(new JSONObject().put("polyline", new JSONObject().put("points", "_ulLnnqC"))));
        // One list per route: a distance entry, a duration entry, then one lat/lng entry per
        // decoded point of each step in order.
        List<HashMap<String, String>> route = parser.parseDirections(new JSONObject().put("routes",
                new JSONArray().put(new JSONObject().put("legs", new JSONArray().put(leg))))).get(0);
        assertEquals("1.2 公里 3 分", route.get(0).get("distance") + " " + route.get(1).get("duration"));
        assertEquals("38.5,-120.2", route.get(2).get("lat") + "," + route.get(2).get("lng"));
        // The second step's string is the middle part of the three-point string. Alone it decodes
        // to the gap between the first two points (40.7 − 38.5 = 2.2, −120.95 + 120.2 = −0.75), so
        // each step is decoded from zero and not from where the previous step ended.
        assertEquals("2.2,-0.75", route.get(3).get("lat") + "," + route.get(3).get("lng")); // each step from zero
    }

    @Test
    public void coordinatesConvertBothWaysInTheMainlandAndStayInHongKong() {
        // A mainland point moves by more than 1e-3 degrees in total, and converting back recovers
        // it within 1e-6. A Hong Kong point stays exactly as it is both ways.
        double[] amap = CoordConverter.toAmap(23.1291, 113.2644); // Guangzhou
        assertTrue(Math.abs(amap[0] - 23.1291) + Math.abs(amap[1] - 113.2644) > 1e-3);
        assertArrayEquals(new double[]{23.1291, 113.2644}, CoordConverter.toWgs(amap[0], amap[1]), 1e-6);
        assertArrayEquals(new double[]{22.2805, 114.1775}, CoordConverter.toAmap(22.2805, 114.1775), 0);
        assertArrayEquals(new double[]{22.2805, 114.1775}, CoordConverter.toWgs(22.2805, 114.1775), 0);
    }

    // ---- steps

    /** Home menu → preferences screen (home, work, search history). */
    private static _Userinfo1Activity preferences() {
        _HomeActivity home = Robolectric.buildActivity(_HomeActivity.class).setup().get();
        Host.tap(home.findViewById(R.id._activity_home_userinfobtn));
        return next(_Userinfo1Activity.class, home);
    }

    /** … → profile (the name button). */
    private static _Userinfo2Activity profile() {
        _Userinfo1Activity prefs = preferences();
        // The name button shows the customer name held by the logged-in session.
        assertEquals(new ApiClient(new ActivityContext(prefs)).getCustomer().getName(), text(prefs, R.id.activity_userinfo1_userstatusbtn));
        Host.tap(prefs.findViewById(R.id.activity_userinfo1_userstatusbtn));
        return next(_Userinfo2Activity.class, prefs);
    }

    /** Taps the avatar's edit button and item `which` of the source chooser; returns the request made. */
    private static Intent choose(_Userinfo2Activity profile, int which) {
        Host.tap(profile.findViewById(R.id.activity_home_logo_edtbtn));
        // The first tap may only ask for camera permission. After permissionGranted is set, a
        // second tap opens the chooser.
        if (profile.imageSourceDialog == null || !profile.imageSourceDialog.isShowing()) {
            assertTrue(Host.waitFor(() -> profile.permissionGranted)); // the first tap only asks
            Host.tap(profile.findViewById(R.id.activity_home_logo_edtbtn));
        }
        assertTrue(Host.waitFor(() -> profile.imageSourceDialog != null && profile.imageSourceDialog.isShowing()));
        Host.tapItem(profile.imageSourceDialog.getListView(), which);
        // Returns the request the chosen item started: the pick intent or the camera capture
        // intent.
        return Host.waitForStarted(profile);
    }

    /** Waits for the upload to replace `before` on screen; checks the server keeps the picture. */
    private static String uploadedAvatar(_Userinfo2Activity profile, String before, String phone) throws Exception {
        ImageView logo = profile.findViewById(R.id.activity_home_logo);
        // The drawable before the upload; the wait passes once the logo shows a different one.
        Object shown = logo.getDrawable();
        assertTrue(Host.waitFor(() -> logo.getDrawable() != shown));
        String url = PrefsHelper.getString(profile, "usericon", null);
        // The new URL must be under the avatar uploads path and differ from the previous avatar.
        assertTrue(url, url.contains("/uploads/avatar/") && !url.equals(before));
        long id = new ApiClient(new ActivityContext(profile)).getCustomer().getId();
        // The server's own record for this member must hold the same URL.
        assertEquals(url, get("file=api_avatar", "stage", "get_avatar", "member_id", "" + id).getString("avatar"));
        byte[] stored = fetch(url);
        // FF D8 is the JPEG start-of-image marker, so the server keeps a JPEG.
        assertTrue(stored[0] == (byte) 0xFF && stored[1] == (byte) 0xD8); // a JPEG
        // The profile sets result 503 once an upload is done.
        assertEquals(503, shadowOf(profile).getResultCode());
        return url;
    }

    /** The list's row at the position, scrolled to and shown on the screen. */
    private static View shownRow(AbsListView list, int position) {
        // Scrolling and idling the main looper lay out the row before it is looked up.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        // Children are numbered from the first visible row: position 9 with row 7 first visible is
        // child 2.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position + " is shown", row);
        return row;
    }

    /** Types into a place picker's search box; returns the list once it shows the results. */
    private static ListView search(Activity picker, String words) {
        type(picker, R.id.activity_locationset_searchtext, words);
        ListView list = picker.findViewById(R.id.activity_locationset_searchlist);
        // Waits until the list holds search results, not history, and has at least one.
        assertTrue(Host.waitFor(() -> list.getAdapter() instanceof LocationResultAdapter && list.getAdapter().getCount() > 0));
        return list;
    }

    /** A search the picker sends while there is no network: the picker stays, its list unchanged. */
    private static void failedSearch(Activity picker) {
        PoiSearch.failNextForTest();
        type(picker, R.id.activity_locationset_searchtext, "旺角");
        // One second of virtual time lets the failed search finish before the list is checked.
        Host.run(Duration.ofSeconds(1));
        // The list must not have switched to a results adapter, and the picker must stay open.
        assertFalse(((ListView) picker.findViewById(R.id.activity_locationset_searchlist)).getAdapter() instanceof LocationResultAdapter);
        assertFalse(picker.isFinishing());
    }

    /** Main screen → destination: home → the route map from `from`, once its routes are drawn. */
    private static _PathMapActivity routeHome(LatLng from, LatLng to) {
        // The phone's position is the route start, and the saved home is the end.
        here(from.latitude, from.longitude);
        home("屋企", to);
        _MainActivity main = Robolectric.buildActivity(_MainActivity.class).setup().get();
        Host.tap(main.findViewById(R.id._activity_main_destbtn));
        _LocationsetEndActivity end = next(_LocationsetEndActivity.class, main);
        Host.tap(end.findViewById(R.id.activity_locationset_homelayout));
        back(end, main, 11);
        _PathMapActivity map = next(_PathMapActivity.class, main);
        // The map is ready once destination reports are loaded and its progress is hidden.
        assertTrue(Host.waitFor(() -> map.endpostreportlist != null && !map.progressBar.isShowing()));
        return map;
    }

    /** Which of the given report ids the map's report list shows, in the order given. */
    private static List<String> ids(_PathMapActivity map, String... wanted) {
        ListView list = map.findViewById(R.id.activity_pathmap_routereportlist);
        List<String> shown = new ArrayList<>(), out = new ArrayList<>();
        // A hidden list counts as showing nothing, so ids() then returns an empty list.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getCount(); i++) {
            shown.add(((ReportList) list.getAdapter().getItem(i)).reportid);
        }
        // The result follows the order of `wanted`, not the list's order, so tests can compare
        // with a fixed list.
        for (String id : wanted) if (shown.contains(id)) out.add(id);
        return out;
    }

    /** A saved home, as the home screen leaves it. */
    private static void home(String name, LatLng at) {
        // Coordinates are stored as raw long bits, the same form point() reads back.
        PrefsHelper.prefs(Host.app()).edit().putString("USER_HOME_ADDRESS", name)
                .putLong("USER_HOME_LAT", Double.doubleToLongBits(at.latitude))
                .putLong("USER_HOME_LONG", Double.doubleToLongBits(at.longitude)).apply();
    }

    /** The phone's last known position, with location permission granted. */
    private static void here(double lat, double lng) {
        // Both location permissions are granted so every screen can read the position.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // A current fix time, so the position is fresh for any age check.
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    private static double[] point(Context c, String prefix) {
        // Returns latitude then longitude; a missing key reads as 0.0.
        return new double[]{Double.longBitsToDouble(PrefsHelper.getLong(c, prefix + "_LAT", 0)),
                Double.longBitsToDouble(PrefsHelper.getLong(c, prefix + "_LONG", 0))};
    }

    // ---- the phone and the server

    private static String newPhone() {
        // The counter modulo 1,000,000 fills six digits after 68: counter 45,301 gives 68045301.
        return String.format("68%06d", SEQ.incrementAndGet() % 1_000_000);
    }

    /** Registers and SMS-validates a member on the server; returns the phone number. */
    private static String member(String name) throws Exception {
        return member(name, "");
    }

    /** A member registered with the given extra fields (a query string part). */
    private static String member(String name, String fields) throws Exception {
        String phone = newPhone();
        // The password is always "pw" plus the phone, which login() and report() rely on. A
        // reponse of 1 means success.
        assertEquals(1, get("c=api&a=member_register" + fields, "tel", phone, "name", name, "password", "pw" + phone,
                "confirm_password", "pw" + phone).getInt("reponse"));
        // Validates with the SMS code the host server recorded for this phone.
        assertEquals(1, get("c=api&a=member_sms_validate", "id", phone, "sms_code", Host.server().lastSmsCode(phone)).getInt("reponse"));
        return phone;
    }

    /** The member logs in on the app's login screen. */
    private static void login(String phone) {
        _LoginActivity login = Robolectric.buildActivity(_LoginActivity.class).setup().get();
        // The phone and password are typed only after the login screen has bound its remote
        // service.
        assertTrue(Host.waitFor(() -> login.remoteService != null));
        type(login, R.id.activity_login_phone_input, phone);
        type(login, R.id.activity_login_pw_input, "pw" + phone);
        Host.tap(login.findViewById(R.id.activity_login_loginbtn));
        // Login counts as done once the session holds this phone and an avatar URL is stored.
        assertTrue(Host.waitFor(() -> phone.equals(new ApiClient(new ActivityContext(login)).getCustomer().getTel())
                && PrefsHelper.getString(login, "usericon", null) != null));
    }

    /** Another member reports at a point; returns the report id. */
    private static String report(String type, double lat, double lng, String street) throws Exception {
        if (REPORTER == null) REPORTER = member("報告人");
        // Looks up the reporter's member id by logging in as them over HTTP.
        String by = "" + get("c=api&a=member_login_fv", "tel", REPORTER, "password", "pw" + REPORTER).getJSONObject("data").getLong("id");
        // Posts the report with both name and street_name set to the street, and returns its
        // report id.
        return get("file=upload_mp3", "userId", by, "type", type, "lat", "" + lat, "long", "" + lng,
                "name", street, "street_name", street).getString("rt_report_id");
    }

    /** The server's reply to index.php?&lt;query&gt;&amp;kv…, as another phone would ask. */
    private static JSONObject get(String query, String... kv) throws Exception {
        StringBuilder q = new StringBuilder("/index.php?" + query);
        // kv holds key–value pairs, so it must have even length. Values are URL-encoded and keys
        // are used as given.
        for (int i = 0; i < kv.length; i += 2) q.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        return new JSONObject(new String(fetch(Host.server().baseUrl() + q), "UTF-8"));
    }

    private static byte[] fetch(String url) throws Exception {
        // Reads the whole body; try-with-resources closes the stream.
        try (InputStream in = new URL(url).openConnection().getInputStream()) {
            return in.readAllBytes();
        }
    }

    private static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A black 64 × 48 picture encoded as JPEG, enough for the avatar upload and the byte
        // check.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    // ---- screens

    /** Opens the screen `from` started, as the system would. */
    private static <T extends Activity> T next(Class<T> screen, Activity from) {
        // Waits for the intent `from` started and checks its target before building that screen.
        Intent next = Host.waitForStarted(from);
        assertNotNull(next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // Built with the started intent so its extras reach the screen, and recorded in SCREENS
        // for later lifecycle calls.
        ActivityController<T> c = Robolectric.buildActivity(screen, next).setup();
        SCREENS.put(c.get(), c);
        return c.get();
    }

    /** `child` has finished with `code`, which its starter `parent` receives. */
    private static void back(Activity child, Activity parent, int code) {
        // The child must finish with exactly `code`.
        assertTrue(Host.waitFor(child::isFinishing));
        assertEquals(code, shadowOf(child).getResultCode());
        // The child's own intent finds the request `parent` made, so the parent's result handler
        // runs with the child's code and data.
        shadowOf(parent).receiveResult(child.getIntent(), code, shadowOf(child).getResultIntent());
    }

    /**
     * Sets the text directly, which fires the box's text watchers as typing would.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
