/*
 * Shows two switches for notification settings and keeps each one in step with a boolean
 * preference. onCreate makes this activity the listener for both switches, then loads their saved
 * state through initSwitch. onCheckedChanged maps the switch's view id to its preference key and
 * writes the new value. A second settings row is hidden when the theme preference is "old".
 */
package com.zensalia.wespeed.control;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import com.zensalia.wespeed.R;
import com.cyteLin.notify.PrefsHelper;

public class _NotificationActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener{

    public LinearLayout line2Layout;

    //View
    public ImageButton backButton;
    public Switch replySwitch,reportSwitch;

    //load a switch state from preferences
    public final boolean initSwitch(Switch s, String settings_item, Boolean default_check) {
        boolean isCheck = PrefsHelper.getBoolean(this, settings_item, default_check);
        s.setChecked(isCheck);
        Log.i("sysCheck", settings_item + " : " + isCheck);
        return isCheck;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        String key = null;
        // Only the two known switch ids have keys. Any other view leaves key null, and nothing is
        // written.
        switch(buttonView.getId()){
            case R.id.activity_notiset_reportnotiswitch:{
                key = "hitpoint_noti";
                break;
            }
            case R.id.activity_notiset_replynotiswitch:{
                key = "reply_notif";
                break;
            }
        }
        if(key == null){
            return;
        }
        PrefsHelper.putBoolean(this, key, isChecked);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout._activity_notificationsetting);

        replySwitch = findViewById(R.id.activity_notiset_replynotiswitch);
        // The listeners are set before initSwitch runs, so setting the loaded state can call
        // onCheckedChanged, which writes back the value just read.
        replySwitch.setOnCheckedChangeListener(this);
        reportSwitch = findViewById(R.id.activity_notiset_reportnotiswitch);
        reportSwitch.setOnCheckedChangeListener(this);

        line2Layout = findViewById(R.id.activity_notiset_line2);
        // The theme defaults to "amap" when unset; only the value "old" hides the row.
        String theme = PrefsHelper.getString(this, "theme","amap");

        if(theme.equals("old")){
            line2Layout.setVisibility(View.GONE);
        }
        //view process
        backButton =  findViewById(R.id.activity_notiset_backbtn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        initSwitch(replySwitch, "reply_notif", true);//loadSwitchCheck
        initSwitch(reportSwitch, "hitpoint_noti", true);//loadSwitchCheck
    }

}
