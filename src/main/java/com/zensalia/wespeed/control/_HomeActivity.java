/*
 * Shows the member's name and one button per screen, and wires every listed button to one click
 * handler that opens the matching screen. onResume rereads the stored customer and the
 * developer-mode flag each time the menu shows. Logging out clears the member through ApiClient,
 * opens the login screen and returns RESULT_LOGOUT before finishing.
 */
package com.zensalia.wespeed.control;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyteLin.notify.ActivityContext;
import com.cyteLin.notify.ApiClient;
import com.cyteLin.notify.PrefsHelper;
import com.zensalia.wespeed.R;
import com.zensalia.wespeed.model.Customer;

/**
 * Menu screen opened for request 650 by Main2Activity and _MainActivity. It holds one entry per
 * screen that no other screen starts, and log out. Logging out sets result 654, on which the
 * caller finishes, so going back from the login screen does not return to a main screen.
 */
public class _HomeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Callers compare their results against this value; _MainActivity keeps its own copy, 654,
     * which must stay equal to it.
     */
    public static final int RESULT_LOGOUT = 654;

    /**
     * Every id must exist in _activity_home: onCreate calls findViewById on each one, and a
     * missing id gives null there.
     */
    private static final int[] BUTTONS = {
            R.id._activity_home_backbtn, R.id._activity_home_userinfobtn, R.id._activity_home_customerbtn, R.id._activity_home_syssetbtn,
            R.id._activity_home_soundsetbtn, R.id._activity_home_speechbtn, R.id._activity_home_interactivebtn, R.id._activity_home_noticebtn,
            R.id._activity_home_vipbtn, R.id._activity_home_paymentbtn, R.id._activity_home_contactbtn, R.id._activity_home_tutorialbtn,
            R.id._activity_home_disclaimerbtn, R.id._activity_home_trafficrulebtn, R.id._activity_home_aboutbtn, R.id._activity_home_adminbtn, R.id._activity_home_logoutbtn};

    /**
     * Kept in a field so that the dialog's own buttons and onDestroy can dismiss it.
     */
    public AlertDialog logoutDialog;
    public TextView nameText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout._activity_home);
        nameText = findViewById(R.id._activity_home_nametext);
        for (int id : BUTTONS) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The name can change on the profile screen, so it is read again each time.
        Customer customer = new ApiClient(new ActivityContext(this)).getCustomer();
        String name = customer.getName();
        // Id 0 means no member is stored and shows the not-logged-in label. A member with a null
        // or empty name gets the generic member label.
        nameText.setText(customer.getId() == 0 ? "未登入" : (name == null || name.isEmpty() ? "會員" : name));
        // The map admin tool is for developer mode, turned on from the contact screen.
        findViewById(R.id._activity_home_adminbtn).setVisibility(
                PrefsHelper.getBoolean(this, "dev_mode", false) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id._activity_home_backbtn:
                // Finishing without setResult returns RESULT_CANCELED, so the caller stays open.
                finish();
                break;
            case R.id._activity_home_userinfobtn:
                navigateTo(_Userinfo1Activity.class);
                break;
            case R.id._activity_home_customerbtn:
                navigateTo(CustomerDetailActivity.class);
                break;
            case R.id._activity_home_syssetbtn:
                navigateTo(_SyssetActivity.class);
                break;
            case R.id._activity_home_soundsetbtn:
                navigateTo(_SoundsetActivity.class);
                break;
            case R.id._activity_home_speechbtn:
                navigateTo(SpeechSettingActivity.class);
                break;
            case R.id._activity_home_interactivebtn:
                navigateTo(InteractiveActivity.class);
                break;
            case R.id._activity_home_noticebtn:
                navigateTo(NoticeActivity.class);
                break;
            case R.id._activity_home_vipbtn:
                navigateTo(VipPayActivity.class);
                break;
            case R.id._activity_home_paymentbtn:
                navigateTo(_PaymentHistoryActivity.class);
                break;
            case R.id._activity_home_contactbtn:
                navigateTo(_ContactusActivity.class);
                break;
            case R.id._activity_home_tutorialbtn:
                navigateTo(TutorialPage.class);
                break;
            case R.id._activity_home_disclaimerbtn:
                navigateTo(DisclaimerActivity.class);
                break;
            case R.id._activity_home_trafficrulebtn:
                navigateTo(TraffAboutActivity.class);
                break;
            case R.id._activity_home_aboutbtn:
                navigateTo(AboutActivity.class);
                break;
            // Reachable only while dev_mode is on, because onResume hides the button otherwise.
            case R.id._activity_home_adminbtn:
                navigateTo(_AdminActivity.class);
                break;
            case R.id._activity_home_logoutbtn:
                showLogoutDialog();
                break;
        }
    }

    /** Confirms, then forgets the member locally, opens the login screen and closes the caller. */
    public final void showLogoutDialog() {
        // showWarnDialog returns the dialog, and it is stored before show is called. Both
        // listeners read the field, so it must be set before either button can be pressed.
        logoutDialog = showWarnDialog(R.string.login_out_tip, R.string.dialog_ok, R.string.dialog_cancel,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Dismissed first so the dialog does not outlive the activity that is
                        // finished below.
                        logoutDialog.dismiss();
                        new ApiClient(new ActivityContext(_HomeActivity.this)).logout();
                        startActivity(new Intent(_HomeActivity.this, _LoginActivity.class));
                        // setResult must come before finish to reach the caller, which finishes
                        // itself on this code.
                        setResult(RESULT_LOGOUT);
                        finish();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancel only closes the dialog; nothing is cleared.
                        logoutDialog.dismiss();
                    }
                });
        logoutDialog.show();
    }

    @Override
    public void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed here.
        if (logoutDialog != null && logoutDialog.isShowing()) {
            logoutDialog.dismiss();
        }
        super.onDestroy();
    }
}
