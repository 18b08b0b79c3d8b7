/*
 * Shows three speech toggles and keeps each in step with a boolean preference: a master sound
 * switch and two options stored under "warn_open" and "voice_prompt_open". onCreate attaches the
 * listeners and then restores each toggle from its key; if sound is off, it unchecks and locks
 * both options. onCheckedChanged writes every change back, keeps the two options mutually
 * exclusive, and lets the master switch lock or unlock them.
 */
package com.zensalia.wespeed.control;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zensalia.wespeed.R;
import com.cyteLin.notify.PrefsHelper;

public class SpeechSettingActivity extends Activity implements CompoundButton.OnCheckedChangeListener {
    //語音設定頁面
    public ToggleButton soundToggle, warnToggle,voicePromptToggle;
    public LinearLayout warnLayout,voicePromptLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speech_setting);
        TextView titleText = (TextView) findViewById(R.id.layout_common_title_tv);
        titleText.setText("語音設置");

        soundToggle = (ToggleButton) findViewById(R.id.activity_speech_setting_sound_tb);
        warnToggle = (ToggleButton) findViewById(R.id.activity_speech_setting_warn_tb);
        voicePromptToggle = (ToggleButton)findViewById(R.id.activity_speech_setting_voice_prompt_tb);
        warnLayout = (LinearLayout) findViewById(R.id.activity_speech_setting_warn);
        voicePromptLayout = (LinearLayout)findViewById(R.id.activity_speech_setting_voice_prompt);


        // Listeners are attached before restoring, so each restore that changes a toggle runs
        // onCheckedChanged and writes its key back. If both option keys were stored true,
        // restoring voice prompt last unchecks warn and stores warn_open as false.
        soundToggle.setOnCheckedChangeListener(this);
        warnToggle.setOnCheckedChangeListener(this);
        voicePromptToggle.setOnCheckedChangeListener(this);

        // Sound is on until turned off, as MediaService reads it.
        boolean soundOpen = PrefsHelper.isEnabled(this, "speech_sound_open");
        soundToggle.setChecked(soundOpen);
        restoreToggle(warnToggle, "warn_open");
        restoreToggle(voicePromptToggle, "voice_prompt_open");

        // Unchecking the options here fires their listeners as well, so any stored option key
        // becomes false whenever sound is off.
        if (!soundOpen) {
            disableVoiceOptions();
        }

    }

    /**
     * Reads the key through PrefsHelper and applies it to the toggle. onCreate does not use the
     * returned state.
     */
    public final boolean restoreToggle(ToggleButton toggleButton,String propertyKey) {
        boolean openState = PrefsHelper.getBoolean(this, propertyKey);
        toggleButton.setChecked(openState);
        return openState;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Dispatches on the view id. Checking one option unchecks the other, and that second
        // callback stores false under the other option's key.
        switch (buttonView.getId()) {
            case R.id.activity_speech_setting_sound_tb:
                PrefsHelper.putBoolean(this, "speech_sound_open", isChecked);
                if (isChecked) {
                    enableVoiceOptions();
                }else {
                    // Turning sound off unchecks both options through disableToggle, so their
                    // earlier states are overwritten with false.
                    disableVoiceOptions();
                }
                break;
            case R.id.activity_speech_setting_warn_tb:
                PrefsHelper.putBoolean(this,"warn_open",isChecked);
                if(isChecked)
                    voicePromptToggle.setChecked(false);
                break;
            case R.id.activity_speech_setting_voice_prompt_tb:
                PrefsHelper.putBoolean(this,"voice_prompt_open",isChecked);
                if(isChecked)
                    warnToggle.setChecked(false);
                break;
        }
    }

    public final void disableVoiceOptions() {
        disableToggle(warnToggle);
        disableToggle(voicePromptToggle);
        applyBarBackground(false);
    }

    public final void enableVoiceOptions() {
        enableToggle(warnToggle);
        enableToggle(voicePromptToggle);
        applyBarBackground(true);
    }

    /**
     * Unchecks before locking. A programmatic setChecked still works on an unclickable toggle, so
     * enableToggle can restore clickability but not the previous checked state.
     */
    public final void disableToggle(ToggleButton toggleButton) {
        toggleButton.setChecked(false);
        toggleButton.setFocusable(false);
        toggleButton.setClickable(false);
    }

    public final void enableToggle(ToggleButton toggleButton) {
        toggleButton.setFocusable(true);
        toggleButton.setClickable(true);
    }

    public final void applyBarBackground(boolean enable) {
        // Both option rows share one background: black_bar when enabled, write_bar when disabled.
        int selectResId = enable ? R.drawable.black_bar : R.drawable.write_bar;
        warnLayout.setBackgroundResource(selectResId);
        voicePromptLayout.setBackgroundResource(selectResId);
    }
}
