/*
 * Tests the VIP flows end to end against the host's test server. Members are registered over HTTP
 * and logged in through the login screen, and screens are chained by waiting for each started
 * intent and building it. Server requests are checked in the request log, sliced from a size taken
 * before the action. VIP state is checked in the stored preferences and through direct API calls.
 * Receipt uploads go through the permission requests, the source dialog, and either a fake camera
 * write or the Gallery provider. Static state changed by a test, such as the ad fill flag and the
 * server clock, is put back afterwards.
 */
package com.zensalia.wespeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.common.notify.CouponAdapter;
import com.cyteLin.notify.ActivityContext;
import com.cyteLin.notify.ApiClient;
import com.cyteLin.notify.PrefsHelper;
import com.cyteLin.notify.UserLevelInfo;
import com.denzcoskun.imageslider.ImageSlider;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.zensalia.wespeed.control.BaseActivity;
import com.zensalia.wespeed.control.Main2Activity;
import com.zensalia.wespeed.control.PayActivity;
import com.zensalia.wespeed.control.PayNextActivity;
import com.zensalia.wespeed.control.VipBank;
import com.zensalia.wespeed.control.VipFPS;
import com.zensalia.wespeed.control.VipMessageActivity;
import com.zensalia.wespeed.control.VipPayActivity;
import com.zensalia.wespeed.control.VipPayme;
import com.zensalia.wespeed.control.WelcomeActivity;
import com.zensalia.wespeed.control._CentreActivity;
import com.zensalia.wespeed.control._HomeActivity;
import com.zensalia.wespeed.control._LoginActivity;
import com.zensalia.wespeed.control._PaymentHistoryActivity;
import com.zensalia.wespeed.control._SyssetThemeActivity;
import com.zensalia.wespeed.control._Userinfo1Activity;
import com.zensalia.wespeed.control._Userinfo2Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * VIP: the offer, the coupons centre, plans and payment pages with the receipt upload, the
 * payment history, and what a member made VIP by the test (never by the app) sees.
 */
@RunWith(AppTestRunner.class)
public class VipTest {

    /**
     * Each run starts at a different multiple of 100, from 0 to 89900 when nanoTime is positive,
     * so numbers from earlier runs on the same server are less likely to repeat. For example, 123
     * gives 12300, so the first member is 64012301.
     */
    private static final AtomicInteger SEQ = new AtomicInteger((int) (System.nanoTime() % 900) * 100);
    /**
     * Both are in milliseconds, for offsets from System.currentTimeMillis and for the server
     * clock.
     */
    private static final long HOUR = 3600_000L, DAY = 24 * HOUR;
    /**
     * Compared against the class names listed by started().
     */
    private static final String OFFER = VipMessageActivity.class.getName();

    /** Rewarded ads fill only in the test that asks. */
    @After
    public void noAdFills() {
        // The fill flag is static. Turning it off after each test keeps the other tests on the
        // no-fill path.
        RewardedAd.setFillForTest(false);
    }

    // ---- jobs ----------------------------------------------------------------------------------

    @Test
    public void theOfferShowsTheStoredIntroSlidesAndLeadsToUpgradeOrTheFreeCentre() throws Exception {
        // start() fetches and stores the remote settings first, so the slider has the stored
        // banners to show.
        start();
        VipMessageActivity offer = next(VipMessageActivity.class, main(login(member())));
        ImageSlider slider = offer.findViewById(R.id.vippage_slider);
        assertEquals(6, slider.getItemCount()); // the five intro banners of the settings, then the promo
        assertEquals(View.INVISIBLE, offer.upgradeButton.getVisibility());
        // The upgrade button appears only on the last slide, index 5 of 6.
        slider.setCurrentItem(5);
        assertEquals(View.VISIBLE, offer.upgradeButton.getVisibility());

        Host.tap(offer.upgradeButton);
        // The upgrade button opens a chat link rather than an app screen.
        assertTrue(shadowOf(offer).getNextStartedActivity().getDataString().startsWith("http://api.whatsapp.com/send?phone="));
        Host.tap(offer.freeButton);
        assertEquals(_CentreActivity.class.getName(), shadowOf(offer).getNextStartedActivity().getComponent().getClassName());
        assertTrue(offer.isFinishing());
    }

    @Test
    public void theCouponsCentreListsLikesAndViewsCouponsAndClosesTheTrialWhenNoAdFills() throws Exception {
        login(member());
        // The line the server logs when coupon 1 is viewed by this member.
        String viewed = "type=view&coupon_id=1&member_id=" + customerId();
        int before = Host.server().requestLog().size();
        _CentreActivity centre = centre();
        RecyclerView list = centre.findViewById(R.id._activity_center_advrecyclerview);
        // Waits for all three coupons and for the first row to be laid out, since row() is null
        // until then.
        assertTrue(Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3 && row(list) != null));
        assertEquals("洗車九折優惠", row(list).title.getText().toString());
        // The view is sent to the server once the list shows.
        assertTrue(Host.waitFor(() -> since(before).contains(viewed)));

        Host.tap(row(list).like);
        assertTrue(Host.waitFor(() -> row(list).like.getText().toString().startsWith("已讚好")));
        Host.tap(row(list).action1);
        assertEquals("https://www.example.com/coupons/1", shadowOf(centre).getNextStartedActivity().getDataString());
        Host.tap(centre.findViewById(R.id._activity_center_topbanner));
        assertEquals("https://www.example.com/coupons", shadowOf(centre).getNextStartedActivity().getDataString());

        assertEquals("觀看廣告賺取VIP", text(centre, R.id._activity_center_mission_title));
        TextView free = centre.findViewById(R.id._activity_center_freevipbtn);
        assertTrue(Host.waitFor(() -> free.getText().toString().equals("已完成"))); // no ad fills
        Host.tap(free);
        // With no ad filled, tapping the finished button shows the already-claimed toast.
        assertTrue(Host.waitFor(() -> "你今天已經領取了免費VIP獎勵".equals(ShadowToast.getTextOfLatestToast())));

        // the next visit shows the member's own like and does not count the view again
        RecyclerView again = centre().findViewById(R.id._activity_center_advrecyclerview);
        assertTrue(Host.waitFor(() -> row(again) != null));
        assertTrue(row(again).like.getText().toString().startsWith("已讚好"));
        Host.run(Duration.ofMillis(300));
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of matches. For example, "x\nx" split on x gives 3 pieces, which is 2 matches.
        // Here it must be exactly one view across both visits.
        assertEquals(1, since(before).split(viewed, -1).length - 1);
        // No ad filled, so the trial was never requested.
        assertFalse(since(before).contains("api_vipTrial"));
    }

    @Test
    public void choosingAPlanAndStyleLeadsToTheBankFpsAndPaymePages() {
        // the home menu's VIP entry
        com.zensalia.wespeed.control._HomeActivity home = Robolectric.buildActivity(com.zensalia.wespeed.control._HomeActivity.class).setup().get();
        Host.tap(home.findViewById(R.id._activity_home_vipbtn));
        Intent plans = Host.waitForStarted(home);
        assertEquals(VipPayActivity.class.getName(), plans.getComponent().getClassName());
        VipPayActivity vipPay = Robolectric.buildActivity(VipPayActivity.class, plans).setup().get();
        Host.tap(vipPay.findViewById(R.id.btn_upgrade));
        // Upgrading before agreeing to the terms shows a dialog instead of moving on.
        assertEquals("請先同意使用條款及退款細則", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        vipPay.termsCheckBox.setChecked(true);
        Host.tap(vipPay.findViewById(R.id.btn_upgrade));
        PayActivity pay = next(PayActivity.class, vipPay);

        Host.tap(pay.ensureButton);
        assertTrue(Host.waitFor(() -> Host.app().getString(R.string.pay_no_selected).equals(ShadowToast.getTextOfLatestToast())));
        pay.twoCheck.setChecked(true);
        pay.oneCheck.setChecked(true);
        // The plan checks are exclusive: checking one clears the other.
        assertFalse(pay.twoCheck.isChecked());
        Host.tap(pay.ensureButton);
        // A plan alone is not enough; a payment style must also be chosen.
        assertTrue(Host.waitFor(() -> Host.app().getString(R.string.pay_style_no_selected).equals(ShadowToast.getTextOfLatestToast())));

        Host.tap(pay.bankButton);
        Host.tap(pay.ensureButton);
        PayNextActivity bankNext = next(PayNextActivity.class, pay);
        // The one-month plan carries months = 1 to the next page.
        assertEquals(1, bankNext.months);
        Host.tap(bankNext.continueButton);
        assertPicture(next(VipBank.class, bankNext));

        Host.tap(pay.exchangeButton);
        Host.tap(pay.ensureButton);
        PayNextActivity exchange = next(PayNextActivity.class, pay);
        // The exchange page's continue button offers a list: item 0 leads to FPS and item 1 to
        // Payme.
        for (Class<? extends Activity> page : Arrays.asList(VipFPS.class, VipPayme.class)) {
            Host.tap(exchange.continueButton);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(page == VipFPS.class ? 0 : 1);
            assertPicture(next(page, exchange));
        }
    }

    @Test
    public void aReceiptFromGalleryOrCameraIsStoredAndTheMemberStaysFree() throws Exception {
        login(member());
        int before = Host.server().requestLog().size();
        VipBank bank = page(VipBank.class);
        List<String> asked = uploadFromGallery(bank);
        // The first upload asks for storage, then camera, in that order.
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA), asked);
        done();
        uploadFromCamera(page(VipFPS.class));
        done();
        VipPayme payme = page(VipPayme.class);
        uploadFromCamera(payme);
        done();
        // Confirming the last done dialog closes the page.
        Host.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(Host.waitFor(payme::isFinishing));

        // Exactly three uploads reach the server, and the member stays free both on the server and
        // on the phone.
        assertEquals(3, since(before).split("a=upload_receipt", -1).length - 1);
        assertEquals(0, call("check_vipuser", "user_id", "" + customerId()).getInt("is_vip"));
        assertEquals("0", PrefsHelper.getString(Host.app(), "is_vip", ""));
    }

    @Test
    public void aReceiptTheServerRefusesOrAnswersWithoutJsonIsNotShownAsUploaded() throws Exception {
        // no member is signed in on the phone: the server knows no member for the receipt
        for (Class<? extends BaseActivity> screen : Arrays.asList(VipBank.class, VipFPS.class, VipPayme.class)) {
            BaseActivity page = page(screen);
            int toasts = ShadowToast.shownToastCount();
            uploadFromCamera(page);
            assertTrue(Host.waitFor(() -> ShadowToast.shownToastCount() > toasts));
            assertEquals("找不到此會員", ShadowToast.getTextOfLatestToast());
            assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // the progress, and no done dialog
            assertFalse(page.isFinishing());

            // The next upload gets a non-JSON reply. The progress dialog still closes.
            Host.server().replyNext("upload_receipt", "Service Unavailable");
            BaseActivity busy = page(screen);
            uploadFromCamera(busy);
            assertTrue(Host.waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        }
    }

    @Test
    public void aReceiptPictureWithoutAFileIsNotSent() throws Exception {
        login(member());
        int before = Host.server().requestLog().size();
        for (Class<? extends BaseActivity> screen : Arrays.asList(VipBank.class, VipFPS.class, VipPayme.class)) {
            ShadowToast.reset();
            uploadFromCamera(page(screen), null); // the camera app answers OK but wrote no photo
            assertEquals("Error while capturing image", ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
            uploadFromGallery(page(screen), null); // a provider that gives no file path
            assertEquals("Error while capturing image", ShadowToast.getTextOfLatestToast());
            uploadFromGallery(page(screen), "/gone/receipt.jpg"); // a picture whose file is gone
            assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        }
        // Gives any late request time to reach the log before checking that none was sent.
        Host.run(Duration.ofMillis(300));
        assertFalse(since(before).contains("upload_receipt"));
    }

    @Test
    public void thePaymentHistoryIsEmptyForANewMemberAndListsTheServersOrders() throws Exception {
        String phone = member();
        login(phone);
        // A new member has no orders: the empty message shows and the list is gone.
        _PaymentHistoryActivity empty = history();
        assertTrue(Host.waitFor(() -> empty.responseText.getVisibility() == View.VISIBLE));
        assertEquals("沒有付款記錄", empty.responseText.getText().toString());
        assertEquals(View.GONE, empty.historyList.getVisibility());

        // Two orders are added. The second row shows the second order's two lines in the order
        // they were added.
        Host.server().addOrder(phone, "VIP會員 6個月", "2024-05-01 轉數快 HK$300");
        Host.server().addOrder(phone, "VIP會員 1個月", "2024-06-01 PayMe HK$60");
        RecyclerView rows = history().historyList;
        assertTrue(Host.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2
                && rows.findViewHolderForAdapterPosition(1) != null));
        View second = rows.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("VIP會員 1個月", ((TextView) second.findViewById(R.id.item_payment_history_line1)).getText().toString());
        assertEquals("2024-06-01 PayMe HK$60", ((TextView) second.findViewById(R.id.item_payment_history_line2)).getText().toString());
    }

    @Test
    public void aVipMemberSeesTheVipRowsThemeAndNoAdsWithTheServersExpiryAndReminder() throws Exception {
        String phone = member();
        // The expiry is ten days and an hour ahead. The asserts expect the reminder to say 10 days
        // left and the profile to say 11.
        String until = date(System.currentTimeMillis() + 10 * DAY + HOUR);
        Host.server().setVip(phone, until);
        Main2Activity main = main(login(phone));
        assertEquals("請注意，你的VIP尚餘10日，請在過期前重新續費", message());
        // A VIP member is not sent to the offer screen.
        assertFalse(started(main).contains(OFFER));

        _Userinfo2Activity info = Robolectric.buildActivity(_Userinfo2Activity.class).setup().get();
        assertEquals(until, text(info, R.id.activity_userinfo2_text4_date));
        assertEquals("VIP尚餘11日", text(info, R.id.activity_userinfo2_expiredateremain));
        assertEquals("VIP會員", text(info, R.id.activity_userinfo2_text3_membertype));
        _Userinfo1Activity profile = Robolectric.buildActivity(_Userinfo1Activity.class).setup().get();
        assertEquals(View.GONE, profile.findViewById(R.id.activity_userinfo1_topadvbanner).getVisibility());
        _SyssetThemeActivity themes = Robolectric.buildActivity(_SyssetThemeActivity.class).setup().get();
        // A VIP member stores oldvip directly, with no upgrade dialog.
        Host.tap(themes.findViewById(R.id.theme3));
        assertEquals("oldvip", PrefsHelper.getString(themes, "theme", ""));
    }

    @Test
    public void aWatchedAdGivesThreeHoursOfVipOnceADay() throws Exception {
        // Ads fill only in this test; noAdFills turns the flag off afterwards.
        RewardedAd.setFillForTest(true);
        String phone = member();
        login(phone);
        int before = Host.server().requestLog().size();
        TextView free = centre().findViewById(R.id._activity_center_freevipbtn);
        // The listener is set only once the centre has loaded the member's state.
        assertTrue(Host.waitFor(free::hasOnClickListeners));
        Host.tap(free);
        assertTrue(Host.waitFor(() -> "你已獲得3小時免費VIP獎勵".equals(message())));
        // The trailing & keeps a shorter member id from matching as the prefix of a longer one.
        assertTrue(since(before).contains("file=api_vipTrial&av=5&member_id=" + customerId() + "&"));
        assertEquals("1", PrefsHelper.getString(Host.app(), "is_vip", ""));
        assertFalse(PrefsHelper.getString(Host.app(), "is_trialvip_active", "").isEmpty());
        assertEquals("已完成", free.getText().toString());
        assertEquals(1, call("check_vipuser", "user_id", "" + customerId()).getInt("is_vip"));

        // the next visit refuses: the member is VIP now
        TextView again = centre().findViewById(R.id._activity_center_freevipbtn);
        assertTrue(Host.waitFor(again::hasOnClickListeners));
        Host.tap(again);
        assertTrue(Host.waitFor(() -> "你已是VIP，無法領取".equals(ShadowToast.getTextOfLatestToast())));

        // 4 hours on the trial is over but the day is not: a fresh install is refused by the server
        Host.server().advanceClock(4 * HOUR);
        try {
            // Clearing every preference stands for a fresh install. The server's record of today's
            // claim remains.
            PrefsHelper.prefs(Host.app()).edit().clear().commit();
            login(phone);
            TextView fresh = centre().findViewById(R.id._activity_center_freevipbtn);
            assertTrue(Host.waitFor(fresh::hasOnClickListeners));
            Host.tap(fresh);
            assertTrue(Host.waitFor(() -> "你今天已經領取了免費VIP獎勵".equals(message())));
            assertEquals("0", PrefsHelper.getString(Host.app(), "is_vip", ""));
            assertEquals(0, call("check_vipuser", "user_id", "" + customerId()).getInt("is_vip"));
        } finally {
            // Runs even on failure, so later tests see the server clock unshifted.
            Host.server().advanceClock(-4 * HOUR);
        }
    }

    // ---- rules ---------------------------------------------------------------------------------

    @Test
    public void theFreeTrialIsLockedUntilTheStoredTime() throws Exception {
        RewardedAd.setFillForTest(true);
        login(member());
        int before = Host.server().requestLog().size();
        // A stored lock one hour ahead makes the button finished and stops any trial request.
        PrefsHelper.putString(Host.app(), "is_trialvip_active", date(System.currentTimeMillis() + HOUR));
        TextView locked = centre().findViewById(R.id._activity_center_freevipbtn);
        assertTrue(Host.waitFor(locked::hasOnClickListeners));
        assertEquals("已完成", locked.getText().toString());
        Host.tap(locked);
        assertTrue(Host.waitFor(() -> "你今天已經領取了免費VIP獎勵".equals(ShadowToast.getTextOfLatestToast())));
        Host.run(Duration.ofMillis(300));
        assertFalse(since(before).contains("api_vipTrial"));
    }

    @Test
    public void theVipFlagsFollowEachServerReply() throws Exception {
        String phone = member();
        login(phone);
        assertEquals("0", PrefsHelper.getString(Host.app(), "is_vip", ""));
        assertTrue(new UserLevelInfo(Host.app()).isFreeUser());

        String until = date(System.currentTimeMillis() + 40 * DAY);
        Host.server().setVip(phone, until);
        // start() fetches the member's state again, and the stored flags follow each reply.
        start();
        assertTrue(Host.waitFor(() -> "1".equals(PrefsHelper.getString(Host.app(), "is_vip", ""))));
        assertEquals(until, PrefsHelper.getString(Host.app(), "vip_expire_date", ""));
        assertEquals(1, PrefsHelper.getInt(Host.app(), "func_theme2", -1));
        assertEquals(until, new JSONArray(PrefsHelper.getString(Host.app(), "vip_list", "")).getJSONObject(0).getString("expire_date"));
        assertTrue(new UserLevelInfo(Host.app()).isVip());

        // An empty expiry on the server clears the VIP flags and the stored date.
        Host.server().setVip(phone, "");
        start();
        assertTrue(Host.waitFor(() -> "0".equals(PrefsHelper.getString(Host.app(), "is_vip", ""))));
        assertEquals("", PrefsHelper.getString(Host.app(), "vip_expire_date", "x"));
        assertTrue(new UserLevelInfo(Host.app()).isFreeUser());
    }

    @Test
    public void whenTheStoredExpiryPassesTheMemberIsOfferedVipAgain() throws Exception {
        String phone = member();
        // Four seconds ahead. date() keeps whole seconds only.
        long end = System.currentTimeMillis() + 4000;
        Host.server().setVip(phone, date(end));
        assertFalse(started(main(login(phone))).contains(OFFER));

        while (System.currentTimeMillis() < end + 1000) Thread.sleep(100);
        Main2Activity expired = Robolectric.buildActivity(Main2Activity.class).setup().get();
        assertEquals("請注意，你的VIP已過期\n請重新續費以享用VIP服務", message());
        assertTrue(started(expired).contains(OFFER));
    }

    // ---- the phone and the server --------------------------------------------------------------

    private static String date(long ms) {
        // Formatted in the JVM's default time zone, to whole seconds.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
    }

    /** Registers and SMS-validates a new member on the server; returns the phone number. */
    private static String member() throws Exception {
        // Pads the sequence to six digits: 12301 gives 64012301.
        String phone = String.format("64%06d", SEQ.incrementAndGet() % 1_000_000);
        JSONObject r = call("member_register", "tel", phone, "name", "車主" + phone, "password", "pw" + phone,
                "confirm_password", "pw" + phone);
        // reponse is the key the register reply carries. The reply is shown in the failure message
        // if it is not 1.
        assertEquals(r.toString(), 1, r.getInt("reponse"));
        call("member_sms_validate", "id", phone, "sms_code", Host.server().lastSmsCode(phone));
        return phone;
    }

    /** Logs in on the app's login screen. */
    private static _LoginActivity login(String phone) {
        _LoginActivity login = Robolectric.buildActivity(_LoginActivity.class).setup().get();
        // remoteService binds asynchronously. Waiting for it before tapping makes sure the login
        // request can go out.
        assertTrue(Host.waitFor(() -> login.remoteService != null));
        ((EditText) login.findViewById(R.id.activity_login_phone_input)).setText(phone);
        ((EditText) login.findViewById(R.id.activity_login_pw_input)).setText("pw" + phone);
        Host.tap(login.findViewById(R.id.activity_login_loginbtn));
        assertTrue(Host.waitFor(login::isFinishing)); // the reply is stored and the main screen opens
        // The customer stored by the login must be the one just entered.
        assertEquals(phone, new ApiClient(new ActivityContext(login)).getCustomer().getTel());
        return login;
    }

    private static long customerId() {
        // Reads the id of the stored customer, so a member must be logged in first.
        return new ApiClient(new ActivityContext(Host.app())).getCustomer().getId();
    }

    /** The app's start: the launcher screen fetches and stores the remote settings (banners, VIP). */
    private static void start() {
        int before = Host.server().requestLog().size();
        // The launch intent the launcher would send.
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        Robolectric.buildActivity(WelcomeActivity.class, launch).setup();
        AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();
        // The privacy dialog is accepted only when it shows.
        if (policy != null && policy.isShowing()) Host.tap(policy.getButton(DialogInterface.BUTTON_POSITIVE));
        // Waits for the settings request, then gives the reply time to be stored.
        assertTrue(Host.waitFor(() -> since(before).contains("a=android_latest_setting_v5")));
        Host.run(Duration.ofMillis(500));
    }

    /** The requests the server got after the first {@code before}, joined. */
    private static String since(int before) {
        List<String> log = Host.server().requestLog();
        // before must not exceed the log's size, or subList throws.
        return String.join("\n", log.subList(before, log.size()));
    }

    private static JSONObject call(String action, String... kv) throws Exception {
        StringBuilder q = new StringBuilder(Host.server().baseUrl() + "/index.php?c=api&a=" + action);
        // kv holds name and value pairs. Only the values are URL-encoded, and c=api is always
        // sent.
        for (int i = 0; i < kv.length; i += 2) q.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        try (InputStream in = new URL(q.toString()).openStream()) {
            // The reply is decoded as UTF-8 and must be a JSON object.
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    // ---- screens -------------------------------------------------------------------------------

    /** The main screen the login opens. */
    private static Main2Activity main(_LoginActivity login) {
        return next(Main2Activity.class, login);
    }

    /** The coupons centre, from the main screen's discount icon. */
    private static _CentreActivity centre() {
        Main2Activity main = Robolectric.buildActivity(Main2Activity.class).setup().get();
        Host.tap(main.findViewById(R.id.activity_main_discount_iv));
        Intent next;
        // The main screen may start other screens first, so intents are skipped until the centre's
        // arrives.
        do next = Host.waitForStarted(main); while (!next.getComponent().getClassName().equals(_CentreActivity.class.getName()));
        return Robolectric.buildActivity(_CentreActivity.class, next).setup().get();
    }

    private static CouponAdapter.ViewHolder row(RecyclerView list) {
        // The first row, or null until it is laid out.
        return (CouponAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0);
    }

    /** The payment history, from the home menu. */
    private static _PaymentHistoryActivity history() {
        _HomeActivity home = Robolectric.buildActivity(_HomeActivity.class).setup().get();
        Host.tap(home.findViewById(R.id._activity_home_paymentbtn));
        return next(_PaymentHistoryActivity.class, home);
    }

    private static <T extends BaseActivity> T page(Class<T> screen) {
        T page = Robolectric.buildActivity(screen).setup().get();
        // Upload pages need remoteService bound before they can send anything.
        assertTrue(Host.waitFor(() -> page.remoteService != null));
        return page;
    }

    private static <T extends Activity> T next(Class<T> screen, Activity from) {
        Intent next = Host.waitForStarted(from);
        assertNotNull(next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** The screens an activity has started so far. */
    private static String started(Activity a) {
        // Runs 300 ms so starts posted after setup are queued, then empties the queue. A later
        // call sees only newer starts.
        Host.run(Duration.ofMillis(300));
        StringBuilder screens = new StringBuilder();
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) screens.append(i.getComponent()).append('\n');
        return screens.toString();
    }

    /** The page's picture, downloaded from the server. */
    private static void assertPicture(Activity page) {
        ImageView picture = page.findViewById(R.id.vippage3);
        // Waits for a decoded bitmap, not just any drawable.
        assertTrue(Host.waitFor(() -> picture.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) picture.getDrawable()).getBitmap() != null));
    }

    private static String message() {
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has been shown yet.
        return shown == null ? null : shadowOf(shown).getMessage().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // ---- the receipt upload --------------------------------------------------------------------

    /** Taps the upload button, grants what is asked, and returns the permissions asked for. */
    private static List<String> sources(Activity page) {
        Host.tap(page.findViewById(R.id.btn_uploadreceipt));
        List<String> asked = new ArrayList<>();
        ShadowActivity.PermissionsRequest last = null, request;
        // getLastRequestedPermission returns the same object until a new request is made, so the
        // reference check ends the loop once granting causes no further request. Each request is
        // answered with 0, which is PERMISSION_GRANTED.
        while ((request = shadowOf(page).getLastRequestedPermission()) != last) {
            last = request;
            asked.addAll(Arrays.asList(request.requestedPermissions));
            shadowOf(Host.app()).grantPermissions(request.requestedPermissions);
            page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        }
        // the system's permission screens
        while (shadowOf(page).getNextStartedActivityForResult() != null) ;
        while (shadowOf(page).getNextStartedActivity() != null) ;
        // After the permissions, the source dialog must be showing.
        assertEquals("上載收據", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        return asked;
    }

    private static ShadowActivity.IntentForResult picker(Activity page, int button) {
        Host.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(button));
        // A one-element array carries the intent found inside the lambda out of it.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        assertTrue(Host.waitFor(() -> (started[0] = shadowOf(page).getNextStartedActivityForResult()) != null));
        return started[0];
    }

    private static void uploadFromCamera(Activity page) throws Exception {
        uploadFromCamera(page, jpeg());
    }

    /** The camera app writes the photo (null: writes none) and answers OK. */
    private static void uploadFromCamera(Activity page, byte[] photoBytes) throws Exception {
        sources(page);
        // The negative button starts the camera; the positive button starts the gallery chooser.
        ShadowActivity.IntentForResult camera = picker(page, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // the camera app writes the photo where EXTRA_OUTPUT points
        File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The parent folder is created so the write succeeds. With null, the file is removed so
        // none exists.
        photo.getParentFile().mkdirs();
        if (photoBytes != null) Files.write(photo.toPath(), photoBytes);
        else photo.delete();
        // The result carries no data, as a camera that wrote to EXTRA_OUTPUT answers.
        shadowOf(page).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    private static List<String> uploadFromGallery(Activity page) throws Exception {
        // A real JPEG in the cache dir, so the gallery path points at a readable file.
        File picture = new File(Host.app().getCacheDir(), "receipt.jpg");
        Files.write(picture.toPath(), jpeg());
        return uploadFromGallery(page, picture.getAbsolutePath());
    }

    /** The gallery's picture has this file path (null: none). */
    private static List<String> uploadFromGallery(Activity page, String path) throws Exception {
        // Registers the media authority, so the result URI below resolves through Gallery.
        ShadowContentResolver.registerProviderInternal("media", new Gallery(path));
        List<String> asked = sources(page);
        ShadowActivity.IntentForResult chooser = picker(page, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(page).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        return asked;
    }

    /** The done dialog shows. */
    private static void done() {
        // The done message starts with the upload-complete text.
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && message().startsWith("上載收據完成了")));
    }

    private static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 8x8 black JPEG made with the host JVM's ImageIO.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** The phone's picture store: whatever picture is asked for is the one file given. */
    public static class Gallery extends ContentProvider {
        /**
         * Returned for every query. It may be null.
         */
        private final String path;

        public Gallery(String path) {
            this.path = path;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One value per row, so this fits a projection of one column. The same path comes back
            // whatever the uri or selection.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * Writes are not supported; nothing is changed or counted.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
