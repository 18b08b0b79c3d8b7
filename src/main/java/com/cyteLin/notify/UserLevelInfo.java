/*
 * Answers what the stored member may do by reading preferences afresh on every call. VIP status
 * comes from the latest expiry in the stored vip_list, feature rights from integer func_* flags,
 * and the login from the ApiClient.KEY entry. Nothing is cached, so each answer follows whatever
 * the last server reply stored. The launch methods send every caller to the main screen of the
 * stored theme and clear the task.
 */
package com.cyteLin.notify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zensalia.wespeed.control.Main2Activity;
import com.zensalia.wespeed.control._AmapMainActivity;
import com.zensalia.wespeed.control._LoginActivity;
import com.zensalia.wespeed.control._MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The member's level and what it allows, read from what the server last sent: "vip_list" (the
 * member's VIP periods, each {"level_name", "expire_date": "yyyy-MM-dd HH:mm:ss"}), the
 * feature flags "func_*" (1 = allowed) and "users_level_name".
 */
public class UserLevelInfo {

    /**
     * Used for every preference read; promptLogin also starts the login screen from it.
     */
    public final Context context;

    public UserLevelInfo(Context context) throws JSONException {
        this.context = context;
    }

    /** The latest expiry among the VIP periods stored now (a renewal counts at once), or null. */
    public Date vipExpiry() {
        JSONArray vipList;
        try {
            // A missing list reads as "[]", which gives no periods and so a null expiry. A stored
            // string that is not a JSON array also gives null.
            vipList = new JSONArray(PrefsHelper.getString(context, "vip_list", "[]"));
        } catch (JSONException e) {
            return null;
        }
        Date latest = null;
        // Parsed in the device's default time zone; Locale.US keeps the digit parsing fixed
        // whatever the device language.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        for (int i = 0; i < vipList.length(); i++) {
            JSONObject period = vipList.optJSONObject(i);
            // Entries that are not objects are skipped. A missing or malformed expire_date makes
            // parse throw, so that period is skipped too.
            if (period == null) continue;
            try {
                Date d = format.parse(period.optString("expire_date"));
                if (latest == null || d.after(latest)) latest = d;
            } catch (ParseException ignored) {
            }
        }
        return latest;
    }

    public boolean isExpired() {
        Date expiry = vipExpiry();
        // No expiry counts as expired, and so does an expiry equal to the current instant, since
        // after is strict.
        return expiry == null || !expiry.after(new Date());
    }

    public boolean isVip() {
        return !isExpired();
    }

    public boolean isPremium() {
        return isVip();
    }

    public boolean hasVipLevel() {
        return isVip();
    }

    public boolean isFreeUser() {
        return !isVip();
    }

    public boolean isLoggedIn() {
        return PrefsHelper.getString(context, ApiClient.KEY, null) != null;
    }

    public boolean isMember() {
        return isLoggedIn();
    }

    private boolean allows(String flag) {
        // Only the exact value 1 allows. A missing flag reads 0, and any other number, such as 2,
        // denies.
        return PrefsHelper.getInt(context, flag, 0) == 1;
    }

    public boolean hasGoogleTheme() {
        return allows("func_theme1");
    }

    public boolean hasClassicVipTheme() {
        return allows("func_theme2");
    }

    public boolean hasAmapTheme() {
        return allows("func_theme3");
    }

    public boolean hasClassicTheme() {
        return allows("func_theme4");
    }

    public boolean hasVipSkin() {
        // Needs both an unexpired VIP period and the func_theme2 flag.
        return isVip() && hasClassicVipTheme();
    }

    public boolean canUseTrafficTransfer() {
        return allows("func_traffic_broadcast");
    }

    public boolean canUseSpeedPhoto() {
        return allows("func_speed_broadcast");
    }

    public boolean hasBroadcastAccess() {
        return canUseTrafficTransfer() || canUseSpeedPhoto();
    }

    public String getLevelName() {
        return PrefsHelper.getString(context, "users_level_name", "");
    }

    public CharSequence getMemberType() {
        return getLevelName();
    }

    /** Opens the main screen of the stored theme and closes the calling screen. */
    public void launchMain(Activity activity) {
        String theme = PrefsHelper.getString(activity, "theme", "old");
        // Only "google" and "amap" pick their own screens; the default "old" and any other stored
        // value open Main2Activity.
        Class<?> main = "google".equals(theme) ? _MainActivity.class
                : "amap".equals(theme) ? _AmapMainActivity.class : Main2Activity.class;
        // NEW_TASK with CLEAR_TASK empties the back stack, so back from the main screen does not
        // return to the calling screen.
        activity.startActivity(new Intent(activity, main).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        activity.finish();
    }

    /** Continues the stored member's session. */
    public void autoLogin(Activity activity) {
        launchMain(activity);
    }

    public void onLoginSuccess(Activity activity) {
        launchMain(activity);
    }

    public void handleBack(Activity activity) {
        launchMain(activity);
    }

    public void promptLogin() {
        // NEW_TASK lets this start even when context is not an activity.
        context.startActivity(new Intent(context, _LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Tells the member until when VIP lasts (no dialog: it may get the application context). */
    public void showPrompt(Context context) {
        // Shows the stored vip_expire_date string as it stands, or empty text when it is absent.
        ToastHelper.show(context, "VIP有效期至 " + PrefsHelper.getString(context, "vip_expire_date", ""));
    }
}
