/*
 * Settings screen that shows stored preferences on a set of switches and writes each toggle back
 * through PrefsHelper. onCreate binds the views, registers the activity as the listener for every
 * switch, loads each switch from its preference key, and hides rows based on VIP and member status
 * from UserLevelInfo and on the stored theme. onCheckedChanged is the single write path: most
 * switches store a boolean under their key, while the navigation-map switch opens a chooser dialog
 * that either stores a map name string or turns the switch back off. Two rows open the theme and
 * notification screens. The back button either finishes, or relaunches the main activity when the
 * dark-theme preference changed outside daytime hours.
 */
package com.zensalia.wespeed.control;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zensalia.wespeed.R;
import com.cyteLin.notify.PrefsHelper;
import com.cyteLin.notify.ToastHelper;
import com.cyteLin.notify.UserLevelInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * 系統設置中心
 * */
public class _SyssetActivity extends AppCompatActivity implements Switch.OnCheckedChangeListener {

    /**
     * Rows of the settings list. onCreate hides some of them by VIP status, membership and stored
     * theme, and line6 and line0 open other screens.
     */
    public LinearLayout line1, line10, line6, line5, line7, line8, line9, line4, line3, line0;

    public UserLevelInfo mUserLevelInfo;
    public Switch mobileNotiSwitch, fixedNotiSwitch, autoTrafficSwitch, autoBroadcastSwitch,
            resetNavMapSwitch, autoReportVoiceSwitch, nightThemeSwitch, trafficEnableSwitch,
            menuFixSwitch, spaceNotiSwitch;
    public TextView switchText5, switchText6;

    public AlertDialog mAlertDialog;
    public boolean darkThemeEnabled = false;

    /**
     * Package names that isPackageInstalled checks before a map choice is stored.
     */
    public static String AMAP_PACKAGE = "com.autonavi.minimap";
    public static String GOOGLE_MAP_PACKAGE = "com.google.android.apps.maps";

    /**
     * Scans every installed package, requesting no extra info flags, and stops at the first exact
     * name match. Returns false when nothing matches or the list is empty.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean installed = false;
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        for (int i = 0; i < packages.size(); i++) {
            PackageInfo packageInfo = packages.get(i);
            if (packageInfo.packageName.equals(packageName)) {
                installed = true;
                break;
            }
        }
        return installed;
    }

    /**
     * Reached only when the nav-map switch is turned on. Picking an installed map stores its name
     * under nav_map. Picking a missing map unchecks the switch again, and that uncheck runs
     * onCheckedChanged, which writes "null" back to nav_map.
     */
    public final void showMapChooser() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("請選擇導航地圖")
                .setItems(R.array.map_array, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position of the selected item
                        Log.i("pathMapAlbert", "dialog : " + dialog + " which : " + which);
                        // Index order is tied to the entries of R.array.map_array: 0 checks
                        // GOOGLE_MAP_PACKAGE and 1 checks AMAP_PACKAGE. Any other index stores
                        // nothing and leaves the switch on.
                        switch (which) {
                            case 0:
                                if (isPackageInstalled(_SyssetActivity.this, GOOGLE_MAP_PACKAGE)) {
                                    PrefsHelper.putString(_SyssetActivity.this, "nav_map", "GOOGLE_MAP");
                                } else {
                                    ToastHelper.show(_SyssetActivity.this, "你尚未安裝Google Map");
                                    getResetNavMapSwitch(_SyssetActivity.this).setChecked(false);
                                }
                                break;
                            case 1:
                                if (isPackageInstalled(_SyssetActivity.this, AMAP_PACKAGE)) {
                                    PrefsHelper.putString(_SyssetActivity.this, "nav_map", "GAODE_MAP");
                                } else {
                                    ToastHelper.show(_SyssetActivity.this, "你尚未安裝高德地圖");
                                    getResetNavMapSwitch(_SyssetActivity.this).setChecked(false);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
        // Kept in a field so onDestroy can dismiss it if the activity goes away while it is
        // showing.
        mAlertDialog = builder1.create();
        mAlertDialog.show();

        // Setup OnCancelListener to handle the dialog cancel event
        mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Back or an outside touch cancels the dialog. The listener is registered after
                // show(), which still works because a cancel needs a later user action. The
                // uncheck goes through onCheckedChanged and resets nav_map to "null".
                ToastHelper.show(_SyssetActivity.this, "已取消");
                getResetNavMapSwitch(_SyssetActivity.this).setChecked(false);
            }
        });
    }

    /**
     * Reads the boolean at prefKey and sets the switch to it. If a listener is already attached
     * and the state changes, onCheckedChanged fires and writes the same value back, so a missing
     * key ends up stored with its default.
     */
    public final boolean syncBooleanSwitch(Switch switchComponent, String prefKey, Boolean defaultValue) {
        boolean status = PrefsHelper.getBoolean(this, prefKey, defaultValue);
        switchComponent.setChecked(status);
        Log.i("sysCheck", prefKey + " : " + status);
        return status;
    }

    /**
     * The nav-map setting is a string in which the literal "null" means no map is chosen. Any
     * other stored value, such as GOOGLE_MAP, shows the switch as on.
     */
    public final boolean syncStringSwitch(Switch switchComponent, String prefKey, String defaultValue) {
        String status = PrefsHelper.getString(this, prefKey, defaultValue);
        switchComponent.setChecked(!status.equals("null"));
        return !status.equals("null");
    }

    /**
     * Static accessor that lets the dialog listeners in showMapChooser reach the switch.
     */
    public static Switch getResetNavMapSwitch(_SyssetActivity activity) {
        return activity.resetNavMapSwitch;
    }

    /**
     * Maps the view id to its preference key and stores isChecked. The nav-map switch is handled
     * separately because it stores a string, and unlisted ids return without writing. Example:
     * turning off the fixed-notification switch stores fixed_open = false.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        String mode = null;

        switch (buttonView.getId()) {
            case R.id.activity_sysset_mobilenotiswitch:
                mode = "moving_open";
                break;
            case R.id.activity_sysset_fixednotiswitch:
                mode = "fixed_open";
                break;
            case R.id.activity_sysset_spacenotiswitch:
                mode = "spacing_open";
                break;
            case R.id.activity_sysset_auto_traffic_tb:
                mode = "auto_traffic";
                break;
            case R.id.activity_sysset_auto_boardcast_tb:
                mode = "auto_boardcast";
                break;
            case R.id.activity_sysset_reset_navmap:
                // Turning the switch on only opens the chooser, and the preference changes once a
                // map is picked. Turning it off, whether by the user or by the chooser's own
                // uncheck, resets nav_map to the "null" marker.
                if (isChecked) {
                    showMapChooser();
                } else {
                    PrefsHelper.putString(_SyssetActivity.this, "nav_map", "null");
                }
                return;
            case R.id.activity_sysset_nighttheme_autotb:
                mode = "googlemap_darktheme";
                break;
            case R.id.activity_sysset_auto_reportvoice_tb:
                mode = "report_voice";
                break;
            case R.id.activity_sysset_trafficenable_btn:
                mode = "traff_enable";
                break;
            case R.id.activity_sysset_menufix_btn:
                mode = "menu_animation";
                break;
            default:
                return;
        }

        PrefsHelper.putBoolean(this, mode, isChecked);
    }

    public static boolean isDarkThemeEnabled(_SyssetActivity activity) {
        return activity.darkThemeEnabled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout._activity_sysset);

        // A JSONException from UserLevelInfo is rethrown unchecked, so the activity fails to start
        // instead of running without level info.
        try {
            mUserLevelInfo = new UserLevelInfo(this);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // Snapshot of the dark-theme preference on entry. The back button compares it with the
        // current value to see whether it changed on this screen. Its default is the switch's,
        // which the switch stores when it is set below.
        darkThemeEnabled = PrefsHelper.getBoolean(this, "googlemap_darktheme", true);

        //sysset_Theme
        line6 = findViewById(R.id.activity_sysset_line6);
        line6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(_SyssetActivity.this, _SyssetThemeActivity.class);
                startActivity(intent);
            }
        });

        line0 = findViewById(R.id.activity_sysset_line0);
        line0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(_SyssetActivity.this, _NotificationActivity.class);
                startActivity(intent);
            }
        });

        //switches
        //mobileNoti
        mobileNotiSwitch = findViewById(R.id.activity_sysset_mobilenotiswitch);
        mobileNotiSwitch.setOnCheckedChangeListener(this);
        //fixedNoti
        fixedNotiSwitch = findViewById(R.id.activity_sysset_fixednotiswitch);
        fixedNotiSwitch.setOnCheckedChangeListener(this);
        //spaceNoti
        spaceNotiSwitch = findViewById(R.id.activity_sysset_spacenotiswitch);
        spaceNotiSwitch.setOnCheckedChangeListener(this);
        //autoTraffic
        autoTrafficSwitch = findViewById(R.id.activity_sysset_auto_traffic_tb);
        autoTrafficSwitch.setOnCheckedChangeListener(this);
        //autoBroadcast
        autoBroadcastSwitch = findViewById(R.id.activity_sysset_auto_boardcast_tb);
        autoBroadcastSwitch.setOnCheckedChangeListener(this);
        // resetNavMap
        resetNavMapSwitch = findViewById(R.id.activity_sysset_reset_navmap);
        // Synced before its listener is attached, so restoring a stored map choice does not open
        // the chooser dialog.
        syncStringSwitch(resetNavMapSwitch, "nav_map", "null");
        resetNavMapSwitch.setOnCheckedChangeListener(this);
        //nightTheme
        nightThemeSwitch = findViewById(R.id.activity_sysset_nighttheme_autotb);
        nightThemeSwitch.setOnCheckedChangeListener(this);
        // autoReportVoiceSwitch
        autoReportVoiceSwitch = findViewById(R.id.activity_sysset_auto_reportvoice_tb);
        autoReportVoiceSwitch.setOnCheckedChangeListener(this);
        //trafficSwitch
        trafficEnableSwitch = findViewById(R.id.activity_sysset_trafficenable_btn);
        trafficEnableSwitch.setOnCheckedChangeListener(this);
        //menuFixSwitch
        menuFixSwitch = findViewById(R.id.activity_sysset_menufix_btn);
        menuFixSwitch.setOnCheckedChangeListener(this);

        //line layer declare
        line1 = findViewById(R.id.activity_sysset_line1);
        line3 = findViewById(R.id.activity_sysset_line3);
        line4 = findViewById(R.id.activity_sysset_line4);
        line5 = findViewById(R.id.activity_sysset_line5);
        line7 = findViewById(R.id.activity_sysset_line7);
        line8 = findViewById(R.id.activity_sysset_line8);
        line9 = findViewById(R.id.activity_sysset_line9);
        line10 = findViewById(R.id.activity_sysset_line10);

        //switchText declare
        switchText5 = findViewById(R.id.activity_sysset_switchtext5);
        switchText6 = findViewById(R.id.activity_sysset_switchtext6);

        // Sync Function
        syncBooleanSwitch(mobileNotiSwitch, "moving_open", true);
        syncBooleanSwitch(fixedNotiSwitch, "fixed_open", true);
        syncBooleanSwitch(autoTrafficSwitch, "auto_traffic", true);
        syncBooleanSwitch(autoBroadcastSwitch, "auto_boardcast", true);
        syncBooleanSwitch(autoReportVoiceSwitch, "report_voice", true);
        syncBooleanSwitch(nightThemeSwitch, "googlemap_darktheme", true);
        syncBooleanSwitch(trafficEnableSwitch, "traff_enable", true);
        syncBooleanSwitch(menuFixSwitch, "menu_animation", true);
        syncBooleanSwitch(spaceNotiSwitch, "spacing_open", true);

        Log.i("sysCheck", "vip_skin");
        Log.i("sysCheck", "theme");
        Log.i("sysCheck", "moving_open");
        Log.i("sysCheck", "fixed_open");
        Log.i("sysCheck", "auto_traffic");
        Log.i("sysCheck", "auto_boardcast");
        Log.i("sysCheck", "report_voice");

        //vip event
        PrefsHelper.getString(this, "is_vip", "");
        // VIP users lose line1 and line7. line7 is also hidden below for the old themes, so either
        // condition removes it.
        if (mUserLevelInfo.isVip()){
            line1.setVisibility(View.GONE);
            line7.setVisibility(View.GONE);
        }

        //member event
        if (!mUserLevelInfo.isMember()){
            // Non-members lose both auto switches with their labels and rows. Their stored
            // preference values are left unchanged.
            autoTrafficSwitch.setVisibility(View.GONE);
            autoBroadcastSwitch.setVisibility(View.GONE);
            switchText5.setVisibility(View.GONE);
            switchText6.setVisibility(View.GONE);
            line3.setVisibility(View.GONE);
            line4.setVisibility(View.GONE);
        }

        // A missing theme counts as amap here, which hides line5 only. The old and oldvip themes
        // hide five rows, including line5.
        String theme = PrefsHelper.getString(this, "theme", "amap");
        if (theme.equals("old") || theme.equals("oldvip")) {
            line5.setVisibility(View.GONE);
            line7.setVisibility(View.GONE);
            line8.setVisibility(View.GONE);
            line9.setVisibility(View.GONE);
            line10.setVisibility(View.GONE);
        }
        if (theme.equals("amap")){
            line5.setVisibility(View.GONE);
        }
        //back
        ImageButton backBtn = findViewById(R.id.activity_sysset_backbtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hour of day from the device clock, 0-23. Hours 7 through 17 inclusive count as
                // daytime.
                SimpleDateFormat mdFormat = new SimpleDateFormat("HH", Locale.getDefault());
                String strHour = mdFormat.format(new Date());
                Integer intHour = Integer.parseInt(strHour);

                Boolean isDaytime = intHour >= 7 && intHour <= 17;

                // Example: a user who changed the dark-theme switch and leaves at 20:00 gets the
                // main activity relaunched. At 10:00, or with no change, the screen just finishes.
                if ((isDarkThemeEnabled(_SyssetActivity.this) != PrefsHelper.getBoolean(_SyssetActivity.this, "googlemap_darktheme", false)) && !isDaytime) {
                    Intent intent = new Intent();
                    intent.setClass(_SyssetActivity.this, _MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    startActivity(intent);
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Dismisses the map chooser if it is still open, so its window is not left attached to a
     * destroyed activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }
}
