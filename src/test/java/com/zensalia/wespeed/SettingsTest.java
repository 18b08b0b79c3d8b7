/*
 * Drives the settings, theme, sound, speech and info screens under Robolectric and checks each
 * choice where the app reads it back: in stored preferences, in the alert sounds played through
 * SoundUtil's pool, in notification filtering and in which main screen starts. The helpers chain
 * screens the way a user does. open taps a view, waits for the started intent and builds that
 * screen, and it calls drain first so the shared started-activity queue holds only the new start.
 * alert hands a hit point straight to the bound MediaService after clearing the pool's record, so
 * each check sees that one alert. The two shadows give the host a speech engine with two voices
 * and a SoundPool that refuses unreadable files.
 */
package com.zensalia.wespeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.SoundPool;
import android.net.Uri;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyteLin.notify.NotificationHelper;
import com.cyteLin.notify.PrefsHelper;
import com.zensalia.wespeed.control.*;
import com.zensalia.wespeed.model.FloatingButtonService;
import com.zensalia.wespeed.model.GeoFencePoint;
import com.zensalia.wespeed.model.MediaService;
import com.zensalia.wespeed.util.SoundUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Settings: the settings, theme, sound, speech and info screens, reached from the home menu, and
 * the effect of each setting where the app reads it (alerts, notifications, main screen).
 */
@RunWith(AppTestRunner.class)
@Config(shadows = {SettingsTest.PhoneSpeech.class, SettingsTest.PhoneSoundPool.class})
public class SettingsTest {

    // Built with a 3-letter country, which Locale keeps as given. The speech shadow and the
    // equality checks on the current language both depend on this exact form.
    static final Locale CANTONESE = new Locale("yue", "HKG");

    /**
     * The phone's speech engine has Cantonese (Hong Kong) and Mandarin (China) voices; it answers
     * by language and country as Android's Locale keeps them (a 3-letter region such as HKG as it is).
     */
    @Implements(TextToSpeech.class)
    public static class PhoneSpeech extends ShadowTextToSpeech {
        /**
         * Matches on language and country only. Locale.CHINA matches the second voice, while yue
         * with the 2-letter country HK matches nothing, because HK is not HKG.
         */
        @Implementation
        protected int isLanguageAvailable(Locale lang) {
            for (Locale voice : new Locale[]{CANTONESE, Locale.CHINA}) {
                if (voice.getLanguage().equals(lang.getLanguage()) && voice.getCountry().equals(lang.getCountry())) {
                    return TextToSpeech.LANG_COUNTRY_AVAILABLE;
                }
            }
            return TextToSpeech.LANG_NOT_SUPPORTED;
        }
    }

    /** The phone's SoundPool: a file it cannot open gets no sample, and load returns 0. */
    @Implements(SoundPool.class)
    public static class PhoneSoundPool extends ShadowSoundPool {
        @Implementation
        protected int load(String path, int priority) {
            // An unreadable path never reaches the real shadow, so no sample is recorded for it.
            // The gone-file test relies on this to see the default sound played instead.
            return new File(path).canRead() ? super.load(path, priority) : 0;
        }
    }

    // Runs before each test. Clearing the static here as well as after each test keeps a service
    // left by an earlier test class from being picked up.
    @Before
    public void setUp() {
        // The host decodes no audio: every data source is a playable 1.5 s clip.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        forgetBoundMediaService();
    }

    /** Each test is a new app process: no MediaService bound by another test's service. */
    @After
    public void forgetBoundMediaService() {
        // FloatingButtonService.mediaService is static. Without this, media() in a later test
        // could return this test's service before its own binding arrives.
        FloatingButtonService.mediaService = null;
    }

    // ---- helpers ---------------------------------------------------------------------------

    static void call(String query) throws IOException {
        // The query is appended unencoded, so callers must pass values that need no URL escaping,
        // such as digits and plain ASCII.
        HttpURLConnection c = (HttpURLConnection) new URL(Host.server().baseUrl() + "/index.php?" + query).openConnection();
        // The body is read to the end and discarded, which completes the request. A non-2xx reply
        // throws IOException from getInputStream.
        try (InputStream in = c.getInputStream()) { in.readAllBytes(); }
    }

    /** A member signed up on the server, then logged in through the app's login screen. */
    static void login(String tel, boolean vip) throws IOException {
        // Registers the member, then validates with the SMS code the test server recorded for this
        // number. A VIP member gets an expiry set directly on the server before the app logs in.
        call("a=member_register&tel=" + tel + "&name=Tester&password=pw1234&confirm_password=pw1234");
        call("a=member_sms_validate&tel=" + tel + "&sms_code=" + Host.server().lastSmsCode(tel));
        if (vip) Host.server().setVip(tel, "2099-12-31");
        PrefsHelper.putString(Host.app(), "vip_list", null); // so the wait below sees this login's reply
        PrefsHelper.putBoolean(Host.app(), "read_privacy_policy", true);
        // The privacy flag set above lets the login screen open without a policy screen in front
        // of it.
        _LoginActivity login = Robolectric.buildActivity(_LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.activity_login_phone_input)).setText(tel);
        ((EditText) login.findViewById(R.id.activity_login_pw_input)).setText("pw1234");
        Host.tap(login.findViewById(R.id.activity_login_loginbtn));
        // Login is asynchronous, so the helper returns only once a reply has been stored, and the
        // test fails if Host.waitFor times out.
        assertTrue(Host.waitFor(() -> PrefsHelper.getString(login, "vip_list", null) != null));
    }

    // Builds a new home screen on each call, so every open below starts from a fresh menu.
    static _HomeActivity home() {
        return Robolectric.buildActivity(_HomeActivity.class).setup().get();
    }

    /** Clicks a view and builds the screen it starts, as the app does. */
    static <T extends Activity> T open(Activity from, int viewId, Class<T> screen) {
        return open(from, from.findViewById(viewId), screen);
    }

    /** Forgets screens started earlier (the started-activity queue is the app's). */
    static void drain() {
        // The loop body is empty: each call pops one started intent until the queue is empty.
        while (shadowOf(Host.app()).getNextStartedActivity() != null) { }
    }

    // Draining first makes waitForStarted return the intent from this tap, not one queued earlier.
    // The intent's class is checked, then the screen is built from that intent so its extras reach
    // the activity.
    static <T extends Activity> T open(Activity from, View view, Class<T> screen) {
        drain();
        Host.tap(view);
        Intent next = Host.waitForStarted(from);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    static boolean checked(Activity a, int id) {
        // Casts to CompoundButton, so only switch and toggle ids may be passed.
        return ((CompoundButton) a.findViewById(id)).isChecked();
    }

    static MediaService media() {
        // The service is bound asynchronously after the app starts. This waits for the static to
        // be set and fails the test if it never is.
        assertTrue(Host.waitFor(() -> FloatingButtonService.getMediaService() != null));
        return FloatingButtonService.getMediaService();
    }

    static ShadowSoundPool pool() {
        // Reads SoundUtil's static pool on every call, so a pool made again after releaseSoundPool
        // is the one checked.
        return shadowOf(SoundUtil.soundPool);
    }

    /** An alert for a hit point of this kind, as FloatingButtonService hands it to MediaService. */
    static void alert(String type, boolean police) {
        // The point carries only a kind, a spoken text and, for police points, an alarm audio
        // name. These three fields are what the playback paths choose from.
        GeoFencePoint p = new GeoFencePoint();
        p.setSpeedType(type);
        p.setSpeekText("前方" + type);
        if (police) p.setAlarm_audio("_report_type02");
        // The pool's record is cleared before playReports, so wasResourcePlayed afterwards
        // reflects only this alert.
        pool().clearPlayed();
        media().playReports(p);
    }

    static ListView popupList(int listId) {
        // The latest popup must be showing. A tap that opened nothing fails here instead of
        // returning a stale list.
        PopupWindow popup = shadowOf(Host.app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView().findViewById(listId);
    }

    static void pick(ListView list, int position) {
        Host.tapItem(list, position);
    }

    // ---- system settings -------------------------------------------------------------------

    @Test
    public void systemSwitchesAreStoredAndChangeTheAlerts() throws Exception {
        // A free member is logged in. The loop further down expects all five extra switches to be
        // visible to that member.
        login("67070701", false);
        _SyssetActivity sys = open(home(), R.id._activity_home_syssetbtn, _SyssetActivity.class);
        // The service is created but not started. The assert after the taps shows that
        // isSoundEnabled follows the stored switches without recreating it.
        FloatingButtonService service = Robolectric.buildService(FloatingButtonService.class).create().get();
        assertTrue(service.isSoundEnabled("流動測速") && service.isSoundEnabled("固定測速") && service.isSoundEnabled("間距測速"));

        Host.tap(sys.mobileNotiSwitch);
        Host.tap(sys.fixedNotiSwitch);
        Host.tap(sys.spaceNotiSwitch);
        assertFalse(service.isSoundEnabled("流動測速") || service.isSoundEnabled("固定測速") || service.isSoundEnabled("間距測速"));

        // A report alert plays rv03 until the auto report voice switch is turned off.
        alert("報告", false);
        assertTrue(pool().wasResourcePlayed(R.raw.rv03));
        Host.tap(sys.autoReportVoiceSwitch);
        alert("報告", false);
        assertFalse(pool().wasResourcePlayed(R.raw.rv03));

        for (CompoundButton s : new CompoundButton[]{sys.autoTrafficSwitch, sys.autoBroadcastSwitch,
                sys.nightThemeSwitch, sys.trafficEnableSwitch, sys.menuFixSwitch}) {
            assertEquals(View.VISIBLE, s.getVisibility());
            Host.tap(s);
        }
        // Each key is read with a default of true, so the assert passes only if every tap wrote
        // false. The night theme is stored as googlemap_darktheme.
        assertFalse(PrefsHelper.getBoolean(sys, "auto_traffic", true) || PrefsHelper.getBoolean(sys, "auto_boardcast", true)
                || PrefsHelper.getBoolean(sys, "traff_enable", true) || PrefsHelper.getBoolean(sys, "menu_animation", true)
                || PrefsHelper.getBoolean(sys, "googlemap_darktheme", true));

        // the stored values come back on the next visit
        _SyssetActivity again = open(home(), R.id._activity_home_syssetbtn, _SyssetActivity.class);
        // A new screen instance reads the stored values, so unchecked switches show the taps were
        // saved, not just kept in the old views.
        assertFalse(again.mobileNotiSwitch.isChecked() || again.autoReportVoiceSwitch.isChecked() || again.nightThemeSwitch.isChecked());
    }

    @Test
    public void backAtNightWithNothingTouchedOnlyClosesTheScreen() {
        TimeZone zone = TimeZone.getDefault();
        int utcHour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
        // The offset is chosen so the local clock reads 22:00. For utcHour 10: (22 - 10 + 36) % 24
        // - 12 = -12, and 10 - 12 = -2, which is 22 on the clock. Adding 36 keeps the modulo
        // non-negative, and subtracting 12 keeps the offset within -12..+11.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((22 - utcHour + 36) % 24 - 12))); // 22:00 on the phone
        try {
            _SyssetActivity sys = open(home(), R.id._activity_home_syssetbtn, _SyssetActivity.class);
            // Clears the start of this screen itself, so the null asserted below means back
            // started nothing new.
            drain();
            Host.tap(sys.findViewById(R.id.activity_sysset_backbtn));
            assertTrue(sys.isFinishing());
            assertEquals(null, shadowOf(sys).getNextStartedActivity());
        } finally {
            // The default time zone is JVM-wide. Restoring it keeps later tests on the host's
            // zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void navigationAppCanOnlyBeAnInstalledOne() {
        _SyssetActivity sys = open(home(), R.id._activity_home_syssetbtn, _SyssetActivity.class);
        // The switch opens a list dialog. Item 0 is the Google Maps choice, which is refused with
        // a toast while that package is absent.
        Host.tap(sys.resetNavMapSwitch);
        Host.tapItem(sys.mAlertDialog.getListView(), 0);
        assertTrue(Host.waitFor(() -> "你尚未安裝Google Map".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(sys.resetNavMapSwitch.isChecked());
        // Nothing was stored, so the supplied default "null" comes back.
        assertEquals("null", PrefsHelper.getString(sys, "nav_map", "null"));

        PackageInfo maps = new PackageInfo();
        maps.packageName = _SyssetActivity.GOOGLE_MAP_PACKAGE;
        // Installing the package in the shadow PackageManager makes the same choice succeed and
        // store GOOGLE_MAP.
        shadowOf(sys.getPackageManager()).installPackage(maps);
        Host.tap(sys.resetNavMapSwitch);
        Host.tapItem(sys.mAlertDialog.getListView(), 0);
        assertTrue(sys.resetNavMapSwitch.isChecked());
        assertEquals("GOOGLE_MAP", PrefsHelper.getString(sys, "nav_map", "null"));
        // A fresh settings screen reads nav_map back and shows the switch on.
        assertTrue(open(home(), R.id._activity_home_syssetbtn, _SyssetActivity.class).resetNavMapSwitch.isChecked());
    }

    @Test
    public void settingRowsFollowTheMemberLevel() throws Exception {
        // With no login, a guest sees line1 but not the VIP switches. A VIP login reverses both
        // and also hides line7.
        _SyssetActivity guest = open(home(), R.id._activity_home_syssetbtn, _SyssetActivity.class);
        assertEquals(View.GONE, guest.autoTrafficSwitch.getVisibility());
        assertEquals(View.GONE, guest.autoBroadcastSwitch.getVisibility());
        assertEquals(View.VISIBLE, guest.line1.getVisibility());

        login("67070702", true);
        _SyssetActivity vip = open(home(), R.id._activity_home_syssetbtn, _SyssetActivity.class);
        assertEquals(View.VISIBLE, vip.autoTrafficSwitch.getVisibility());
        assertEquals(View.GONE, vip.line1.getVisibility());
        assertEquals(View.GONE, vip.line7.getVisibility());
    }

    // ---- theme -----------------------------------------------------------------------------

    static _SyssetThemeActivity themeScreen() {
        // Reaches the theme screen through the settings screen's line6 row, checking the started
        // class at each step.
        return open(open(home(), R.id._activity_home_syssetbtn, _SyssetActivity.class), R.id.activity_sysset_line6,
                _SyssetThemeActivity.class);
    }

    /** Back from the theme screen: the main screen it launches, or null when it only closed. */
    static String back(_SyssetThemeActivity theme) {
        // Draining first makes the returned intent the one started by back. Null means back only
        // finished the screen.
        drain();
        Host.tap(theme.backBtn);
        Intent next = shadowOf(theme).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void chosenThemeRelaunchesTheMainScreenInIt() throws Exception {
        login("67070703", false);
        _SyssetThemeActivity theme = themeScreen();
        assertEquals(Main2Activity.class.getName(), back(theme)); // no theme stored yet

        theme = themeScreen();
        // theme1 stores google, which relaunches _MainActivity. theme2 below stores old, which
        // relaunches Main2Activity.
        Host.tap(theme.theme1);
        assertEquals("google", PrefsHelper.getString(theme, "theme", ""));
        assertEquals(_MainActivity.class.getName(), back(theme));

        theme = themeScreen();
        assertEquals(null, back(theme)); // unchanged: it only closes
        assertTrue(theme.isFinishing());

        theme = themeScreen();
        Host.tap(theme.theme2);
        assertEquals("old", PrefsHelper.getString(theme, "theme", ""));
        assertEquals(Main2Activity.class.getName(), back(theme));
    }

    @Test
    public void vipThemeIsGatedByTheMemberLevel() throws Exception {
        login("67070704", false);
        _SyssetThemeActivity theme = themeScreen();
        // A free member tapping the VIP theme gets the upgrade dialog, and vip_skin stays false.
        // Confirming the dialog stores no theme, so back still gives Main2Activity.
        Host.tap(theme.theme3);
        AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(upgrade.isShowing());
        assertEquals("請升級會員以提供更多功能", shadowOf(upgrade).getMessage().toString());
        assertFalse(PrefsHelper.getBoolean(theme, "vip_skin", false));
        Host.tap(upgrade.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(Main2Activity.class.getName(), back(theme)); // no theme stored yet

        login("67070705", true);
        theme = themeScreen();
        Host.tap(theme.theme3);
        assertEquals("oldvip", PrefsHelper.getString(theme, "theme", ""));
        // For a VIP member, back relaunches Main2Activity. Built from that intent, the screen has
        // isUpgradeSkin set.
        Host.tap(theme.backBtn);
        Intent main = Host.waitForStarted(theme);
        assertEquals(Main2Activity.class.getName(), main.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(Main2Activity.class, main).setup().get().isUpgradeSkin);
    }

    // ---- notifications ---------------------------------------------------------------------

    @Test
    public void notificationSwitchesFilterNotifications() {
        _SyssetActivity sys = open(home(), R.id._activity_home_syssetbtn, _SyssetActivity.class);
        _NotificationActivity noti = open(sys, R.id.activity_sysset_line0, _NotificationActivity.class);
        assertTrue(noti.replySwitch.isChecked() && noti.reportSwitch.isChecked());
        // NotificationHelper filters by a type number. As these asserts show, 4 follows
        // replySwitch, 3 follows reportSwitch, and both start on.
        assertTrue(NotificationHelper.shouldShowNotification(noti, 4));

        Host.tap(noti.replySwitch);
        assertFalse(NotificationHelper.shouldShowNotification(noti, 4));
        assertTrue(NotificationHelper.shouldShowNotification(noti, 3));
        Host.tap(noti.reportSwitch);
        assertFalse(NotificationHelper.shouldShowNotification(noti, 3));
    }

    // ---- sound -----------------------------------------------------------------------------

    @Test
    public void soundScreenSetsVolumeMasterSoundAndToneOrVoice() {
        _SoundsetActivity sound = open(home(), R.id._activity_home_soundsetbtn, _SoundsetActivity.class);
        // alerts sound unless turned off, as voice prompts while no tone is chosen
        assertTrue(checked(sound, R.id.activity_soundset_soundonoffswitch));
        // With no tone chosen, a fixed alert plays the voice prelude.
        alert("固定測速", false);
        assertTrue(pool().wasResourcePlayed(R.raw.prelude_fixed_velocity));

        ((SeekBar) sound.findViewById(R.id.activity_soundset_volumebar)).setProgress(40);
        // The bar's progress is stored as is. The alert then plays at progress/100, so 40 gives a
        // volume of 0.4.
        assertEquals(40, PrefsHelper.getInt(sound, "sound_volume", 100));
        alert("固定測速", false);
        assertEquals(0.4f, pool().getResourcePlaybacks(R.raw.prelude_fixed_velocity).get(0).leftVolume, 0.001);

        // Turning the hint tone on turns the voice prompt off, so the alert plays the tone
        // resource and not the prelude.
        Host.tap(sound.findViewById(R.id.activity_soundset_hintsoundswitch));
        assertFalse(checked(sound, R.id.activity_soundset_voicenotiswitch));
        alert("固定測速", false);
        assertTrue(pool().wasResourcePlayed(R.raw.fixed_velocity));
        assertFalse(pool().wasResourcePlayed(R.raw.prelude_fixed_velocity));

        // Turning the master sound off also clears the hint switch, and the alert then plays
        // nothing.
        Host.tap(sound.findViewById(R.id.activity_soundset_soundonoffswitch));
        assertFalse(checked(sound, R.id.activity_soundset_hintsoundswitch));
        alert("固定測速", false);
        assertFalse(pool().wasResourcePlayed(R.raw.fixed_velocity));
    }

    @Test
    public void voiceLanguageTestSpeechAndReportPrelude() {
        _SoundsetActivity sound = open(home(), R.id._activity_home_soundsetbtn, _SoundsetActivity.class);
        // The screen's TextToSpeech is captured here as the last instance created, before any
        // other is made.
        ShadowTextToSpeech test = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        Host.tap(sound.findViewById(R.id.activity_soundset_ttsicon));
        assertEquals("V SPEED 語音測試", test.getLastSpokenText());
        assertEquals(CANTONESE, test.getCurrentLanguage());

        Host.tap(sound.findViewById(R.id.activity_soundset_voicelanguage));
        // Item 1 of the language list stores Mandarin. The test speech then uses Locale.CHINA,
        // which PhoneSpeech reports as available.
        pick(popupList(R.id.language_sellistview), 1);
        assertEquals("Mandarin", PrefsHelper.getString(sound, "voice_language", ""));
        assertEquals("普通話", ((TextView) sound.findViewById(R.id.activity_soundset_voicetv)).getText().toString());
        Host.tap(sound.findViewById(R.id.activity_soundset_ttsicon));
        assertEquals(Locale.CHINA, test.getCurrentLanguage());

        pool().clearPlayed();
        Host.tap(sound.findViewById(R.id.activity_soundset_volumeicon));
        assertTrue(pool().wasResourcePlayed(R.raw.rv03));
        // 1600 ms is longer than the 1500 ms each media clip lasts under setUp, which gives the
        // spoken report time to follow the prelude.
        Host.run(Duration.ofMillis(1600));
        assertEquals("前方科技大道西有道路封閉(臨時)", shadowOf(SoundUtil.tts).getLastSpokenText());
        assertEquals(Locale.CHINA, shadowOf(SoundUtil.tts).getCurrentLanguage());
    }

    static _soundCustomActivity customScreen() {
        // Reaches the custom sound screen through the sound screen's line5 row.
        return open(open(home(), R.id._activity_home_soundsetbtn, _SoundsetActivity.class), R.id.activity_soundset_line5,
                _soundCustomActivity.class);
    }

    @Test
    public void alertSoundChosenPerKindIsPreviewedAndUsedByTheAlerts() throws Exception {
        // warn_open decides which row an alert takes its sound from. The table in
        // soundNamesMapToTheSameResourceInPreviewAndAlert pairs the fix row with true and the
        // prefix row with false.
        PrefsHelper.putBoolean(Host.app(), "warn_open", true);
        _soundCustomActivity custom = customScreen();
        Host.tap(custom.fixLayout);
        ListView list = popupList(R.id.mp3_sellistview);
        pick(list, 1);
        // Picking an item loads it into previewPlayer and stores the choice, which the next fixed
        // alert plays.
        assertEquals(R.raw.tz16, shadowOf(custom.previewPlayer).getSourceResId());
        assertEquals("鈴聲1", custom.fixText.getText().toString());
        alert("固定測速", false);
        assertTrue(pool().wasResourcePlayed(R.raw.tz16));

        pick(list, 0);
        assertEquals(R.raw.fixed_velocity, shadowOf(custom.previewPlayer).getSourceResId());
        assertEquals("預設", custom.fixText.getText().toString());

        // a file of the user's own
        pick(list, 4);
        // Position 4 is the own-file item, which starts a GET_CONTENT picker for a result.
        Intent picker = shadowOf(custom).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        File mine = File.createTempFile("myring", ".mp3");
        Files.write(mine.toPath(), new byte[]{1, 2, 3});
        // The picker's answer is handed to onActivityResult directly. The file exists and is
        // readable, so PhoneSoundPool loads it and the alert plays it by path.
        custom.onActivityResult(999, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(mine)));
        assertEquals("自定", custom.fixText.getText().toString());
        assertEquals(mine.getPath(), PrefsHelper.getString(custom, "custom_fixed_velocity_id", null));
        alert("固定測速", false);
        assertTrue(pool().wasPathPlayed(mine.getPath()));
        // A new custom screen shows the stored custom choice.
        assertEquals("自定", customScreen().fixText.getText().toString());
    }

    @Test
    public void customAlertSoundWhoseFileIsGoneGivesTheDefaultSound() {
        PrefsHelper.putBoolean(Host.app(), "warn_open", true);
        // The stored choice points at a path that does not exist on the host.
        PrefsHelper.putString(Host.app(), "fixed_velocity", "自定");
        PrefsHelper.putString(Host.app(), "custom_fixed_velocity_id", "/sdcard/WeSpeedAudio/CustomFixedRing.mp3"); // since removed
        SoundUtil.releaseSoundPool(); // a new start loads the sounds again
        // loadSounds tries the custom path again. PhoneSoundPool returns 0 for it, and the alert
        // falls to the default fixed_velocity resource.
        media().loadSounds();
        alert("固定測速", false);
        assertTrue(pool().wasResourcePlayed(R.raw.fixed_velocity));
    }

    /** Each name in each kind's list previews the same sound the alerts then play for it. */
    @Test
    public void soundNamesMapToTheSameResourceInPreviewAndAlert() {
        PrefsHelper.putBoolean(Host.app(), "warn_open", true);
        _soundCustomActivity custom = customScreen();
        // Each row holds a selector id, an alert kind, a police flag and a warn_open value.
        Object[][] kinds = {
                {R.id.activity_soundcustom_prefix_sellayout, "固定測速", false, false},
                {R.id.activity_soundcustom_preflow_sellayout, "流動測速", false, false},
                {R.id.activity_soundcustom_fix_sellayout, "固定測速", false, true},
                {R.id.activity_soundcustom_flow_sellayout, "流動測速", false, true},
                {R.id.activity_soundcustom_valert_sellayout, "報告", true, false},
                {R.id.activity_soundcustom_malert_sellayout, "報告", true, true},
                {R.id.activity_soundcustom_prereport_sellayout, "報告", false, false},
                {R.id.activity_soundcustom_report_sellayout, "報告", false, true}};
        for (Object[] k : kinds) {
            boolean warn = (Boolean) k[3];
            // Set for each row so the alert takes its sound from the row the picks are made in.
            PrefsHelper.putBoolean(custom, "warn_open", warn);
            Host.tap(custom.findViewById((Integer) k[0]));
            ListView list = popupList(R.id.mp3_sellistview);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // The custom item opens a file picker rather than a preview, so it is skipped.
                if ("自定".equals(list.getAdapter().getItem(i))) continue;
                pick(list, i);
                // Whatever previewPlayer loaded is the resource the alert must play. A mismatch
                // names the kind and item in the failure message.
                int previewed = shadowOf(custom.previewPlayer).getSourceResId();
                alert((String) k[1], (Boolean) k[2]);
                assertTrue(k[1] + " " + list.getAdapter().getItem(i), pool().wasResourcePlayed(previewed));
            }
            // Closes this row's list before the next row's selector is tapped.
            shadowOf(Host.app()).getLatestPopupWindow().dismiss();
        }
    }

    @Test
    public void customSoundThatCannotPlayClearsOnlyItsOwnPath() throws Exception {
        // Another kind's custom path is set first, to show that a failure on the flow row leaves
        // it untouched.
        PrefsHelper.putString(Host.app(), "custom_fixed_velocity_id", "/sdcard/WeSpeedAudio/CustomFixedRing.mp3");
        _soundCustomActivity custom = customScreen();
        Host.tap(custom.flowLayout);
        pick(popupList(R.id.mp3_sellistview), 4);
        Uri bad = Uri.fromFile(new File("/no/such/ring.mp3"));
        // The shadow player throws for this source, so the file is refused with a toast, the flow
        // path stays unset and its label stays at the default.
        ShadowMediaPlayer.addException(DataSource.toDataSource(custom, bad), new IOException("not audio"));
        custom.onActivityResult(999, Activity.RESULT_OK, new Intent().setData(bad));
        assertTrue(Host.waitFor(() -> "設定失敗，不支授檔案格式".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(null, PrefsHelper.getString(custom, "custom_flow_velocity_id", null));
        assertEquals("/sdcard/WeSpeedAudio/CustomFixedRing.mp3", PrefsHelper.getString(custom, "custom_fixed_velocity_id", null));
        assertEquals("預設", custom.flowText.getText().toString());
    }

    // ---- speech settings and info screens --------------------------------------------------

    @Test
    public void olderSpeechScreenFromTheMainMenuSetsToneOrVoice() {
        // The older screen starts with sound on. warnToggle turns the tone on, so the fixed alert
        // plays fixed_velocity.
        SpeechSettingActivity speech = open(home(), R.id._activity_home_speechbtn, SpeechSettingActivity.class);
        assertTrue(speech.soundToggle.isChecked());
        Host.tap(speech.warnToggle);
        alert("固定測速", false);
        assertTrue(pool().wasResourcePlayed(R.raw.fixed_velocity));

        // Turning the voice prompt on clears the tone, so the prelude plays instead.
        Host.tap(speech.voicePromptToggle);
        assertFalse(speech.warnToggle.isChecked());
        alert("固定測速", false);
        assertTrue(pool().wasResourcePlayed(R.raw.prelude_fixed_velocity));

        Host.tap(speech.soundToggle);
        // Sound off unchecks the voice prompt and makes it unclickable, and no prelude plays at
        // all.
        assertFalse(speech.voicePromptToggle.isChecked() || speech.voicePromptToggle.isClickable());
        alert("固定測速", false);
        assertTrue(pool().getResourcePlaybacks(R.raw.prelude_fixed_velocity).isEmpty());
    }

    @Test
    public void infoScreensOpenTheirLinksAndText() {
        _HomeActivity home = home();
        // The policy is marked unread, then the about screen's button finishes it. A new login
        // screen that starts nothing shows the button stored the policy as read.
        PrefsHelper.putBoolean(home, "read_privacy_policy", false);
        AboutActivity about = open(home, R.id._activity_home_aboutbtn, AboutActivity.class);
        Host.tap(about.findViewById(R.id.activity_about_btn));
        assertTrue(about.isFinishing());
        _LoginActivity login = Robolectric.buildActivity(_LoginActivity.class).setup().get();
        assertEquals(null, shadowOf(login).getNextStartedActivity()); // the policy is not shown again

        _ContactusActivity contact = open(home, R.id._activity_home_contactbtn, _ContactusActivity.class);
        // The contact text opens a VIEW intent for a chat link carrying a phone number.
        Host.tap(contact.findViewById(R.id.activity_contactus_text5));
        Intent whatsapp = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, whatsapp.getAction());
        assertEquals("http://api.whatsapp.com/send?phone=85200000000", whatsapp.getDataString());

        TutorialPage tutorial = open(home, R.id._activity_home_tutorialbtn, TutorialPage.class);
        // The permission link opens the system's details page for this app, with the package name
        // in the data.
        Host.tap(tutorial.permissionLink);
        Intent settings = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + tutorial.getPackageName(), settings.getDataString());

        DisclaimerActivity disclaimer = open(home, R.id._activity_home_disclaimerbtn, DisclaimerActivity.class);
        assertEquals("免責聲明", ((TextView) disclaimer.findViewById(R.id.layout_common_title_tv)).getText().toString());
        // The traffic rules screen closes from its own back button.
        TraffAboutActivity rules = open(home, R.id._activity_home_trafficrulebtn, TraffAboutActivity.class);
        Host.tap(rules.backButton);
        assertTrue(rules.isFinishing());
    }
}
