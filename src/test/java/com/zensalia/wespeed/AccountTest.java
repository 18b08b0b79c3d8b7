/*
 * Drives the account screens end to end under Robolectric against the test server reached through
 * Host.server(). The assertions read back that server's SMS outbox, request log and issued access
 * tokens. Every test makes fresh phone numbers from SEQ, so members created by earlier tests never
 * collide. Members a test only needs to exist are made by member(), which registers and validates
 * them straight over HTTP through call(). The screens under test are chained with open() and
 * start(), which check that the last screen started the expected class and build that class from
 * the very intent it sent. The @Before hook signs the package first, because the SMS hash checked
 * in the sign-up test is computed from that signature.
 */
package com.zensalia.wespeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cyteLin.notify.ActivityContext;
import com.cyteLin.notify.ApiClient;
import com.cyteLin.notify.AppSignatureHelper;
import com.cyteLin.notify.PrefsHelper;
import com.cyteLin.notify.UserLevelInfo;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.zensalia.wespeed.control.BaseActivity;
import com.zensalia.wespeed.control.ForgetPwdActivity;
import com.zensalia.wespeed.control.LoginActivity;
import com.zensalia.wespeed.control.Main2Activity;
import com.zensalia.wespeed.control.ResultActivity;
import com.zensalia.wespeed.control.WelcomeActivity;
import com.zensalia.wespeed.control._AboutActivity;
import com.zensalia.wespeed.control._Foregetpw3Activity;
import com.zensalia.wespeed.control._Forgetpw1Activity;
import com.zensalia.wespeed.control._Forgetpw2Activity;
import com.zensalia.wespeed.control._HomeActivity;
import com.zensalia.wespeed.control._LoginActivity;
import com.zensalia.wespeed.control._MainActivity;
import com.zensalia.wespeed.control._SignupActivity;
import com.zensalia.wespeed.control._SignupVerifyActivity;
import com.zensalia.wespeed.model.Customer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Account: privacy policy, sign up with an SMS code, log in (phone, Facebook, auto-login),
 * forgot password, the older login and reset screens, log out.
 */
@RunWith(AppTestRunner.class)
public class AccountTest {

    /**
     * Seeded with (nanoTime % 900) * 1000, a multiple of 1000 up to 899000, so separate runs
     * likely start in different blocks; a seed of 123000 makes the first newPhone() return
     * 63123001.
     */
    private static final AtomicInteger SEQ = new AtomicInteger((int) (System.nanoTime() % 900) * 1000);

    @Before
    public void signedPackage() {
        // The phone: the app's package is signed, and the SMS app hash is made from it.
        shadowOf(Host.app().getPackageManager()).getInternalMutablePackageInfo(Host.app().getPackageName())
                .signatures = new Signature[]{new Signature("3082025d308201c6a00302010202")};
    }

    // ---- jobs ----------------------------------------------------------------------------------

    @Test
    public void firstLoginShowsThePrivacyPolicyWhichIsAcceptedAtItsEnd() {
        // Prefs start without read_privacy_policy here, so this login screen opens the policy
        // screen that start() picks up.
        _LoginActivity login = Robolectric.buildActivity(_LoginActivity.class).setup().get();
        _AboutActivity policy = start(_AboutActivity.class, login);
        // Tapping exit before the text has been scrolled to its end neither closes the policy nor
        // records acceptance.
        Host.tap(policy.exitButton);
        assertFalse(policy.isFinishing());
        assertFalse(PrefsHelper.getBoolean(policy, "read_privacy_policy", false));

        // Scrolling to the bottom of policyText sets policyScrolledToEnd; the wait lets that flag
        // catch up before exit is tried again.
        policy.scrollView.scrollTo(0, policy.policyText.getBottom());
        assertTrue(Host.waitFor(() -> policy.policyScrolledToEnd));
        Host.tap(policy.exitButton);
        assertTrue(policy.isFinishing());
        assertTrue(PrefsHelper.getBoolean(policy, "read_privacy_policy", false));
        // With the pref now true, a second login screen starts nothing.
        _LoginActivity again = Robolectric.buildActivity(_LoginActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void signsUpAndTheSmsCodeArrivesThroughTheRetriever() {
        String phone = newPhone();
        _SignupVerifyActivity verify = signUp(phone);
        // The SMS must end with the app hash on its own last line, and AppSignatureHelper derives
        // that hash from the signature set in @Before.
        String sms = lastSms(phone);
        assertTrue(sms, sms.endsWith("\n" + new AppSignatureHelper(verify).getAppSignatures().get(0)));

        // Delivers the SMS to the screen's receiver the way the SMS Retriever broadcast does, with
        // a success status.
        Host.app().sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, sms));
        // Confirms the dialog that reports the code read from the SMS; the next screen is waited
        // for only after that.
        confirmDialog("己偵測你的驗證碼為");
        assertEquals(_MainActivity.class.getName(), Host.waitForStarted(verify).getComponent().getClassName());
        Customer stored = store().getCustomer();
        assertEquals(phone, stored.getTel());
        assertEquals("陳大文", stored.getName());
        assertNotNull(stored.getAccess_token());
        // The token in the stored customer and the one in pref access_token both equal the token
        // the server issued for this phone.
        assertEquals(Host.server().accessToken(phone), stored.getAccess_token());
        assertEquals(Host.server().accessToken(phone), PrefsHelper.getString(verify, "access_token", null));
    }

    @Test
    public void logsInWithPhoneAndPasswordAndStoresTheMember() throws Exception {
        String phone = member("李小龍");
        // A VIP expiry on the server makes the login store the VIP prefs checked below; the date
        // comes back with 23:59:59 appended.
        Host.server().setVip(phone, "2099-12-31");
        _LoginActivity login = loginScreen();
        assertEquals(Main2Activity.class.getName(), logIn(login, phone, "pw" + phone).getComponent().getClassName());
        assertTrue(login.isFinishing());

        Customer stored = store().getCustomer();
        assertEquals(phone, stored.getTel());
        assertEquals("李小龍", stored.getName());
        // The password is not kept: the stored customer holds an empty string.
        assertEquals("", stored.getPassword());
        assertEquals(Host.server().accessToken(phone), PrefsHelper.getString(login, "access_token", null));
        assertEquals("1", PrefsHelper.getString(login, "is_vip", null));
        assertEquals("2099-12-31 23:59:59", PrefsHelper.getString(login, "vip_expire_date", null));
        assertEquals(1, PrefsHelper.getInt(login, "func_theme2", 0));
        assertTrue(PrefsHelper.getString(login, "vip_list", "").contains("2099-12-31 23:59:59"));
        // The login also sends a login_success broadcast, which the shadow application records.
        assertTrue(shadowOf(Host.app()).getBroadcastIntents().stream().anyMatch(i -> "login_success".equals(i.getAction())));
    }

    @Test
    public void withAutoLoginStoredTheNextStartGoesStraightToTheMainScreen() throws Exception {
        String phone = member("自動登入");
        logIn(loginScreen(), phone, "pw" + phone);
        // The id is kept so it can be found in the settings request sent on the next start.
        long id = store().getCustomer().getId();
        // Marks the GPS notice read and grants the location permissions, so neither is pending
        // when the welcome screen starts.
        PrefsHelper.putBoolean(Host.app(), "read_gpsrequirement", true);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        // Starts from the launcher intent, as a fresh app start would.
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        assertEquals(Main2Activity.class.getName(), Host.waitForStarted(welcome).getComponent().getClassName());
        // Shows that auto-login used the stored member: the settings request carries its user_id.
        assertTrue(Host.server().requestLog().stream().anyMatch(r -> r.contains("android_latest_setting_v5") && r.contains("user_id=" + id)));
    }

    @Test
    public void logsInWithFacebook() {
        _LoginActivity login = loginScreen();
        // No phone or password is typed. The Facebook member gets the name Facebook用戶5678, and its
        // token is keyed by its member id as a string.
        Host.tap(login.findViewById(R.id.activity_login_fbsignupbtn));
        assertEquals(Main2Activity.class.getName(), Host.waitForStarted(login).getComponent().getClassName());
        Customer stored = store().getCustomer();
        assertEquals("Facebook用戶5678", stored.getName());
        assertEquals(Host.server().accessToken("" + stored.getId()), PrefsHelper.getString(login, "access_token", null));
    }

    @Test
    public void resetsAForgottenPasswordWithTheSmsCode() throws Exception {
        String phone = member("忘記密碼");
        _Forgetpw1Activity step1 = open(_Forgetpw1Activity.class, loginScreen(), R.id.activity_login_fpwbtn);
        type(step1, R.id.activity_forgetpw1_phone_input, phone);
        Host.tap(step1.findViewById(R.id.activity_forgetpw1_confirmbtn));
        _Forgetpw2Activity step2 = start(_Forgetpw2Activity.class, step1);
        // The latest SMS to this phone is the code sent by step 1, and this broadcast delivers it
        // to step 2.
        Host.app().sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, lastSms(phone)));
        confirmDialog("己偵測你的驗證碼為");
        _Foregetpw3Activity step3 = start(_Foregetpw3Activity.class, step2);
        type(step3, R.id.activity_forgetpw3_resetpw_input1, "new" + phone);
        type(step3, R.id.activity_forgetpw3_resetpw_input2, "new" + phone);
        Host.tap(step3.findViewById(R.id.activity_forgetpw3_confirmbtn));
        // A finished reset returns to the login screen.
        assertEquals(_LoginActivity.class.getName(), Host.waitForStarted(step3).getComponent().getClassName());

        _LoginActivity login = loginScreen();
        type(login, R.id.activity_login_phone_input, phone);
        // The old password is now refused with 密碼不正確; only then does the new one log in.
        type(login, R.id.activity_login_pw_input, "pw" + phone);
        Host.tap(login.findViewById(R.id.activity_login_loginbtn));
        assertTrue(Host.waitFor(() -> "密碼不正確".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(Main2Activity.class.getName(), logIn(login, phone, "new" + phone).getComponent().getClassName());
    }

    @Test
    public void afterAForcedLogoutTheOlderLoginScreenLogsIn() throws Exception {
        String phone = member("舊畫面");
        Host.server().setVip(phone, "2099-12-31");
        Main2Activity main = start(Main2Activity.class, logIn(loginScreen(), phone, "pw" + phone));
        // Forcing logout on the server makes the next request from the main screen get a logout
        // reply. prior is captured so the wait below accepts only a new dialog.
        Host.server().forceLogout(phone);
        AlertDialog prior = ShadowAlertDialog.getLatestAlertDialog();
        Host.tap(main.findViewById(R.id.activity_main_transfer));
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != prior));
        Host.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // Confirming that dialog clears the stored member, whose id falls back to 0.
        assertTrue(Host.waitFor(() -> store().getCustomer().getId() == 0));
        // The main screen then opens the older LoginActivity, which has its own field and button
        // ids.
        LoginActivity login = start(LoginActivity.class, main);

        type(login, R.id.activity_login_phone_et, phone);
        type(login, R.id.activity_login_password_et, "pw" + phone);
        Host.tap(login.findViewById(R.id.activity_login_login_btn));
        // This login shows a dialog mentioning VIP主題, which the test confirms before waiting for
        // Main2Activity.
        confirmDialog("VIP主題");
        assertEquals(Main2Activity.class.getName(), Host.waitForStarted(login).getComponent().getClassName());
        assertEquals(phone, store().getCustomer().getTel());
        assertEquals(Host.server().accessToken(phone), PrefsHelper.getString(login, "access_token", null));
        assertTrue(new UserLevelInfo(login).isVip());
    }

    @Test
    public void olderForgetPasswordScreenEndsOnTheResultScreen() throws Exception {
        String phone = member("舊重設");
        // Built directly, without the read_privacy_policy pref that loginScreen sets.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ForgetPwdActivity reset = open(ForgetPwdActivity.class, login, R.id.activity_login_forget_pwd_tv);
        type(reset, R.id.activity_forget_pwd_phone_et, phone);
        Host.tap(reset.findViewById(R.id.activity_forget_pwd_phone_btn));
        // reset.step advances as each server reply arrives: it becomes 1 after the phone is
        // accepted and 2 after the code.
        assertTrue(Host.waitFor(() -> reset.step == 1));
        // The code typed is the one the server recorded for this phone.
        type(reset, R.id.activity_forget_pwd_verify_et, Host.server().lastSmsCode(phone));
        Host.tap(reset.findViewById(R.id.activity_forget_pwd_verify_btn));
        assertTrue(Host.waitFor(() -> reset.step == 2));
        type(reset, R.id.activity_forget_pwd_new_et, "old" + phone);
        Host.tap(reset.findViewById(R.id.activity_forget_pwd_new_btn));
        type(reset, R.id.activity_forget_pwd_check_new_et, "old" + phone);
        Host.tap(reset.findViewById(R.id.activity_forget_pwd_check_new_btn));
        ResultActivity done = start(ResultActivity.class, reset);
        assertEquals("修改成功", ((TextView) done.findViewById(R.id.activity_result_title_tv)).getText().toString());
        // Checks the new password on the server itself: member_login_fv answers 1 in its reponse
        // field.
        assertEquals(1, call("member_login_fv", "tel", phone, "password", "old" + phone).getInt("reponse"));
    }

    @Test
    public void logOutFromTheMenuClearsTheMemberAndReturnsToLogin() throws Exception {
        String phone = member("登出");
        Host.server().setVip(phone, "2099-12-31");
        Main2Activity main = start(Main2Activity.class, logIn(loginScreen(), phone, "pw" + phone));
        _HomeActivity menu = open(_HomeActivity.class, main, R.id.activity_main_setting_iv);
        Host.tap(menu.findViewById(R.id._activity_home_logoutbtn));
        // Logout asks for confirmation in a dialog whose confirm control is the dialog_confirm_tv
        // view, not a standard dialog button.
        Host.tap(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_confirm_tv));

        assertEquals(0, store().getCustomer().getId());
        assertNull(PrefsHelper.getString(menu, "access_token", null));
        assertFalse(new UserLevelInfo(menu).isVip());
        assertEquals(_LoginActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        // The menu ends with RESULT_LOGOUT, and feeding that result to the main screen makes it
        // finish as well.
        assertEquals(_HomeActivity.RESULT_LOGOUT, shadowOf(menu).getResultCode());
        shadowOf(main).receiveResult(new Intent(main, _HomeActivity.class), _HomeActivity.RESULT_LOGOUT, null);
        assertTrue(main.isFinishing());
    }

    // ---- error paths ---------------------------------------------------------------------------

    @Test
    public void loginRefusesEmptyFieldsBeforeAnyRequestAndShowsTheServerError() throws Exception {
        String phone = member("錯誤");
        _LoginActivity login = loginScreen();
        // Comparing member_login_fv request counts before and after shows that the two empty-field
        // checks run locally, without contacting the server.
        long before = requests("member_login_fv");
        Host.tap(login.findViewById(R.id.activity_login_loginbtn));
        assertToast("請填寫電話號碼");
        type(login, R.id.activity_login_phone_input, phone);
        Host.tap(login.findViewById(R.id.activity_login_loginbtn));
        assertToast("請填寫密碼");
        assertEquals(before, requests("member_login_fv"));

        type(login, R.id.activity_login_pw_input, "wrong");
        Host.tap(login.findViewById(R.id.activity_login_loginbtn));
        assertToast("密碼不正確");
        // After the server's error, the progress dialog is dismissed and nothing is stored, and
        // the same screen can still log in afterwards.
        assertFalse(login.progressDialog.isShowing());
        assertEquals(0, store().getCustomer().getId());
        assertEquals(Main2Activity.class.getName(), logIn(login, phone, "pw" + phone).getComponent().getClassName());
    }

    @Test
    public void signupRefusesIncompleteFormsAndShowsTheServerError() throws Exception {
        String taken = member("已註冊");
        _SignupActivity signup = open(_SignupActivity.class, loginScreen(), R.id.activity_login_signupbtn);
        long before = requests("member_register");
        // Each row is phone, password, confirm, name and the expected toast; the blank-password
        // row shows that a single space counts as empty.
        String[][] cases = {
                {"", "pw", "pw", "名", "請填寫電話號碼"},
                {taken, " ", " ", "名", "請填寫密碼"},
                {taken, "pw", "pw2", "名", "輸入的密碼不一致"},
                {taken, "pw", "pw", "", "請填寫你的稱呼"}};
        ((CheckBox) signup.findViewById(R.id.activity_signup_useragreecheck)).setChecked(true);
        for (String[] c : cases) {
            fillSignup(signup, c[0], c[1], c[2], c[3]);
            Host.tap(signup.findViewById(R.id.activity_signup_confirmbtn));
            assertToast(c[4]);
        }
        // All fields are valid now, so unticking the agreement box is the only thing that stops
        // the form.
        fillSignup(signup, taken, "pw", "pw", "名");
        ((CheckBox) signup.findViewById(R.id.activity_signup_useragreecheck)).setChecked(false);
        Host.tap(signup.findViewById(R.id.activity_signup_confirmbtn));
        assertToast("請閱讀並同意WeSpeed章程及隱私政策聲明");
        // None of the refusals above sent a register request.
        assertEquals(before, requests("member_register"));

        ((CheckBox) signup.findViewById(R.id.activity_signup_useragreecheck)).setChecked(true);
        // With the box ticked, the request goes out and the server refuses the taken number; no
        // next screen starts.
        Host.tap(signup.findViewById(R.id.activity_signup_confirmbtn));
        assertToast("此電話號碼已被註冊");
        assertNull(shadowOf(signup).getNextStartedActivity());
    }

    @Test
    public void smsVerifyRefusesShortAndWrongCodesAndAcceptsTheResentOne() {
        String phone = newPhone();
        _SignupVerifyActivity verify = signUp(phone);
        // A three-digit code is refused locally, before any check on the server.
        type(verify, R.id.activity_SMSVerify_code_input, "123");
        Host.tap(verify.findViewById(R.id.activity_forgetpw2_confirmbtn));
        assertToast("請輸入正確驗證碼");
        String sent = Host.server().lastSmsCode(phone);
        // Picks a code sure to differ from the sent one: 0000, or 1111 when the sent code is 0000.
        type(verify, R.id.activity_SMSVerify_code_input, sent.equals("0000") ? "1111" : "0000");
        Host.tap(verify.findViewById(R.id.activity_forgetpw2_confirmbtn));
        assertToast("驗證碼不正確");

        // One resend adds exactly one SMS to the outbox and relabels the button; a second tap
        // right away is refused with a wait message.
        int sms = Host.server().smsOutbox().size();
        Host.tap(verify.findViewById(R.id.activity_SMSVerify_Resend));
        assertTrue(Host.waitFor(() -> "已重新發送".equals(verify.resendButton.getText().toString())));
        assertEquals(sms + 1, Host.server().smsOutbox().size());
        Host.tap(verify.findViewById(R.id.activity_SMSVerify_Resend));
        assertToast("已重新發送，請稍20秒後再嘗試");

        // The latest code is now the resent one, and it is accepted.
        type(verify, R.id.activity_SMSVerify_code_input, Host.server().lastSmsCode(phone));
        Host.tap(verify.findViewById(R.id.activity_forgetpw2_confirmbtn));
        assertEquals(_MainActivity.class.getName(), Host.waitForStarted(verify).getComponent().getClassName());
    }

    @Test
    public void forgotPasswordStepsShowTheirErrors() throws Exception {
        String phone = member("錯誤步驟");
        _Forgetpw1Activity step1 = open(_Forgetpw1Activity.class, loginScreen(), R.id.activity_login_fpwbtn);
        Host.tap(step1.findViewById(R.id.activity_forgetpw1_confirmbtn));
        assertToast("電話號碼不能為空");
        type(step1, R.id.activity_forgetpw1_phone_input, newPhone());
        Host.tap(step1.findViewById(R.id.activity_forgetpw1_confirmbtn));
        assertToast("此電話號碼尚未註冊");
        assertFalse(step1.progressDialog.isShowing());
        // The current server address is saved so it can be put back.
        String server = System.getProperty("wespeed.server");
        System.setProperty("wespeed.server", "http://127.0.0.1:1"); // no server answers
        // The address is restored in finally, so a failed assertion does not leave later tests
        // pointed at the unreachable port.
        try {
            Host.tap(step1.findViewById(R.id.activity_forgetpw1_confirmbtn));
            assertToast("網絡異常");
        } finally {
            System.setProperty("wespeed.server", server);
        }
        assertFalse(step1.progressDialog.isShowing());

        type(step1, R.id.activity_forgetpw1_phone_input, phone);
        Host.tap(step1.findViewById(R.id.activity_forgetpw1_confirmbtn));
        _Forgetpw2Activity step2 = start(_Forgetpw2Activity.class, step1);
        // Uses the same wrong-code choice as the sign-up test, so the code always differs from the
        // one sent.
        type(step2, R.id.activity_SMSVerify_code_input, Host.server().lastSmsCode(phone).equals("0000") ? "1111" : "0000");
        Host.tap(step2.findViewById(R.id.activity_forgetpw2_confirmbtn));
        assertToast("驗證碼不正確");
        assertFalse(step2.progressDialog.isShowing());

        type(step2, R.id.activity_SMSVerify_code_input, Host.server().lastSmsCode(phone));
        Host.tap(step2.findViewById(R.id.activity_forgetpw2_confirmbtn));
        _Foregetpw3Activity step3 = start(_Foregetpw3Activity.class, step2);
        // Mismatched new passwords keep step 3 open.
        type(step3, R.id.activity_forgetpw3_resetpw_input1, "a1");
        type(step3, R.id.activity_forgetpw3_resetpw_input2, "a2");
        Host.tap(step3.findViewById(R.id.activity_forgetpw3_confirmbtn));
        assertToast("輸入的密碼不一致，請重新確認");
        assertFalse(step3.isFinishing());
    }

    // ---- helpers -------------------------------------------------------------------------------

    private static String newPhone() {
        // Returns 63 followed by the counter modulo a million in six digits; after a million calls
        // the numbers repeat.
        return String.format("63%06d", SEQ.incrementAndGet() % 1_000_000);
    }

    /** A member registered and SMS-validated on the server; password "pw" + phone. */
    private static String member(String name) throws Exception {
        String phone = newPhone();
        // Registers over HTTP rather than through screens, so tests drive only the screens they
        // check; the reply JSON goes into the failure message.
        JSONObject r = call("member_register", "tel", phone, "name", name, "password", "pw" + phone, "confirm_password", "pw" + phone);
        assertEquals(r.toString(), 1, r.getInt("reponse"));
        // The validation call takes the phone as id, with the code the server has just sent.
        JSONObject v = call("member_sms_validate", "id", phone, "sms_code", Host.server().lastSmsCode(phone));
        assertEquals(v.toString(), 1, v.getInt("reponse"));
        return phone;
    }

    private static JSONObject call(String action, String... kv) throws Exception {
        // kv holds key, value pairs and must have even length, or kv[i + 1] runs out of bounds;
        // values are URL-encoded as UTF-8, keys are not.
        StringBuilder q = new StringBuilder(Host.server().baseUrl() + "/index.php?c=api&a=" + action);
        for (int i = 0; i < kv.length; i += 2) q.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        // Reads the whole reply, closes the stream through try-with-resources, and parses the
        // reply as one JSON object.
        try (InputStream in = new URL(q.toString()).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    private static long requests(String action) {
        // Counts log entries that contain a=action. The match is by substring, so an action whose
        // name starts another action's name counts both.
        return Host.server().requestLog().stream().filter(r -> r.contains("a=" + action)).count();
    }

    /** The text of the last SMS the server sent to a phone. */
    private static String lastSms(String phone) {
        // Outbox entries read "phone: text". Scanning from the end returns the newest one, and
        // phone.length() + 2 skips the phone, colon and space, so the entry 63123001: hi gives hi.
        List<String> outbox = Host.server().smsOutbox();
        for (int i = outbox.size() - 1; i >= 0; i--) {
            if (outbox.get(i).startsWith(phone + ": ")) return outbox.get(i).substring(phone.length() + 2);
        }
        throw new AssertionError("no SMS to " + phone);
    }

    private static ApiClient store() {
        // A new ApiClient over the application context reads back whatever the screens stored.
        return new ApiClient(new ActivityContext(Host.app()));
    }

    /** The login screen, policy already read. */
    private static _LoginActivity loginScreen() {
        // Setting the pref first keeps the policy screen from opening; the wait ensures
        // remoteService is bound before the screen is used.
        PrefsHelper.putBoolean(Host.app(), "read_privacy_policy", true);
        _LoginActivity login = Robolectric.buildActivity(_LoginActivity.class).setup().get();
        assertTrue(Host.waitFor(() -> login.remoteService != null));
        return login;
    }

    /** Logs in on the login screen; returns the main screen's intent. */
    private static Intent logIn(_LoginActivity login, String phone, String password) {
        type(login, R.id.activity_login_phone_input, phone);
        type(login, R.id.activity_login_pw_input, password);
        Host.tap(login.findViewById(R.id.activity_login_loginbtn));
        // The wait returns the intent the login screen starts once the server replies.
        return Host.waitForStarted(login);
    }

    /** Fills the sign-up form from the login screen and sends it; returns the SMS check screen. */
    private static _SignupVerifyActivity signUp(String phone) {
        _SignupActivity signup = open(_SignupActivity.class, loginScreen(), R.id.activity_login_signupbtn);
        fillSignup(signup, phone, "pw" + phone, "pw" + phone, "陳大文");
        ((CheckBox) signup.findViewById(R.id.activity_signup_useragreecheck)).setChecked(true);
        Host.tap(signup.findViewById(R.id.activity_signup_confirmbtn));
        return start(_SignupVerifyActivity.class, signup);
    }

    private static void fillSignup(Activity signup, String phone, String password, String confirm, String name) {
        type(signup, R.id.activity_signup_phone_input, phone);
        type(signup, R.id.activity_signup_pwinput, password);
        type(signup, R.id.activity_signup_pwconfirminput, confirm);
        type(signup, R.id.activity_signup_nicknameinput, name);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Waits because the toast appears only after an asynchronous reply; the failure message shows
     * the toast actually seen.
     */
    private static void assertToast(String text) {
        assertTrue("toast " + text + ", got " + ShadowToast.getTextOfLatestToast(),
                Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast())));
    }

    /** Confirms the dialog that shows the given message. */
    private static void confirmDialog(String message) {
        // Waits until the latest dialog is showing and holds the message, then taps its positive
        // button; an older dialog with other text does not satisfy the wait.
        assertTrue(message, Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(message)));
        Host.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static <T extends Activity> T open(Class<T> screen, Activity from, int button) {
        Host.tap(from.findViewById(button));
        return start(screen, from);
    }

    private static <T extends Activity> T start(Class<T> screen, Activity from) {
        // Takes the intent the given screen started, waiting until it exists.
        return start(screen, Host.waitForStarted(from));
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        assertNotNull(intent);
        // The intent must name the expected class. The activity is built from that same intent so
        // its extras reach it, and BaseActivity screens are held until remoteService is bound.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        if (activity instanceof BaseActivity) assertTrue(Host.waitFor(() -> ((BaseActivity) activity).remoteService != null));
        return activity;
    }
}
