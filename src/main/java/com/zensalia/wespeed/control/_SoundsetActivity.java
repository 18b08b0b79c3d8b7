/*
 * Settings screen for speech output that restores a master sound switch, two prompt switches that
 * exclude each other, a 0–100 volume slider and a voice language from PrefsHelper, and writes each
 * change straight back under the same keys. The shared media service from FloatingButtonService
 * reports whether text-to-speech setup failed and is told to reapply the volume after each slider
 * move. onCreate restores the stored state, then checkTtsData either creates a local TextToSpeech
 * bound to the Google engine or shows an install hint. That local engine backs the language
 * popup's availability check and the test utterance, and it is released in onDestroy.
 */
package com.zensalia.wespeed.control;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zensalia.wespeed.R;
import com.zensalia.wespeed.model.FloatingButtonService;
import com.zensalia.wespeed.util.SoundUtil;
import com.cyteLin.notify.PrefsHelper;
import com.cyteLin.notify.ToastHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

/**
 * One onCheckedChanged serves all three switches and tells them apart by view id, so a switch
 * added to this listener needs its own case there.
 */
public class _SoundsetActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    private AudioManager audioManager = null;
    private Switch voiceNotiSwitch = null;
    private boolean voicePromptOpen = false;
    private int defaultVolume = 100;
    /**
     * Slider value in the range 0..100 loaded from "sound_volume" in onCreate, falling back to
     * defaultVolume.
     */
    private int savedVolume = defaultVolume;
    /**
     * Holds one of the stored keys "Cantonese", "Mandarin" or "Englishuk"; onCreate maps it to a
     * display label.
     */
    private String voiceLanguage ="Cantonese";//預設為港人選項

    private SeekBar volumeBar;
    private TextView volumeText;
    private LinearLayout voiceLanguageLayout;
    private LinearLayout ttsLayout,customLayout;
    private ImageView volumeIcon, voiceIcon,ttsIcon;
    private TextView voiceText,voiceCustomButton,ttsHintText;// 內建引是否安裝hint
    private TextToSpeech tts;
    private Switch soundOnOffSwitch,hintSoundSwitch;
    private boolean warnOpen;  //  提示音開啟
    private PopupWindow languagePopup;

    /**
     * The popup offers only these labels, and each must match a string compared in selectLanguage
     * to be saved.
     */
    private String[] languageNames = new String [] {"廣東話","普通話"};

    /**
     * Fraction of full volume derived from the slider, e.g. progress 65 gives 0.65; here it is
     * only written to the log.
     */
    private float volumeLevel = 0.0f;
    private float lastVolumeLevel = 0.0f;
    private float  peakVolumeLevel = 0.0f;

    // progress 0..100 -> 0.0..1.0
    private void setVolumeLevel(float value) {
        volumeLevel = value / 100.0f;
    }




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout._activity_soundset2);

        audioManager  = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        savedVolume  = PrefsHelper.getInt(     this, "sound_volume", defaultVolume);

        volumeBar = (SeekBar) findViewById(R.id.activity_soundset_volumebar);
        volumeBar.setOnSeekBarChangeListener(volumeChangeListener);
        volumeText = (TextView) findViewById(R.id.activity_soundset_volumebartext);
        volumeText.setText(String.valueOf(savedVolume));
        // The listener is attached before setProgress, so restoring the slider runs
        // onProgressChanged whenever the progress changes, rewriting sound_volume with the same
        // value and asking the media service to reapply it.
        volumeBar.setProgress(savedVolume);

        voiceLanguageLayout = (LinearLayout) findViewById(R.id.activity_soundset_voicelanguage);
        voiceLanguageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)  {
                // The language list opens only when the media service has not flagged a
                // text-to-speech setup failure.
                if (!FloatingButtonService.getMediaService().isinitTexttoSpeechFailure()) // 尚未安裝認證引擎不允許聲音選實名單 enable/disable choices
                    showLanguagePopup(v, getLanguageNames());
            }
        });

        voiceLanguage = PrefsHelper.getString(    this, "voice_language", "Cantonese");
        voiceText = (TextView) findViewById(R.id.activity_soundset_voicetv);
        // A missing or unrecognised stored key falls back to the Cantonese label, which the test
        // voice and popup logic read back in place of the stored key.
        if (Objects.equals(voiceLanguage, "Cantonese")) {
            voiceText.setText("廣東話");
        } else if (Objects.equals(voiceLanguage, "Mandarin")) {
            voiceText.setText("普通話");
        } else if (Objects.equals(voiceLanguage, "Englishuk")) {
            voiceText.setText("English(UK)");
        } else {
            voiceText.setText("廣東話");
        }

        voiceIcon = (ImageView) findViewById(R.id.activity_soundset_voiceiv);
        voiceIcon.setColorFilter(getResources().getColor(R.color.white));

        ttsIcon = (ImageView) findViewById(R.id.activity_soundset_ttsicon);
        ttsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speakTestVoice();
            }
        });//end of onClickTts

        ttsHintText = (TextView) findViewById(R.id.activity_soundset_ttshint1);
        ImageButton backButton = (ImageButton) findViewById(R.id.activity_soundset_backbtn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

         soundOnOffSwitch = (Switch) findViewById(R.id.activity_soundset_soundonoffswitch);
         // Sound is on until turned off, as MediaService reads it.
         boolean soundOpenState = PrefsHelper.isEnabled(this, "speech_sound_open");
         soundOnOffSwitch.setChecked(soundOpenState);
         // Both flags are read before any prompt switch is restored, so they keep the stored
         // values even if the restore steps below rewrite the preferences.
         warnOpen  = PrefsHelper.getBoolean( this, "warn_open");
         voicePromptOpen  = PrefsHelper.getBoolean( this, "voice_prompt_open");

        // Attached only after the restore above, so restoring this switch does not fire
        // the listener.
        soundOnOffSwitch.setOnCheckedChangeListener(this);

        hintSoundSwitch = (Switch) findViewById(R.id.activity_soundset_hintsoundswitch);
        // Unlike the master switch, this listener is attached before initSwitch restores the
        // state, so that restore can run onCheckedChanged and apply the exclusion between the two
        // prompt switches.
        hintSoundSwitch.setOnCheckedChangeListener(this);

        voiceNotiSwitch = (Switch) findViewById(R.id.activity_soundset_voicenotiswitch);
        voiceNotiSwitch.setOnCheckedChangeListener(this);

        voiceCustomButton = (TextView) findViewById(R.id.activity_soundset_voiceCustombtn);

        customLayout = (LinearLayout) findViewById(R.id.activity_soundset_line5);
        customLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), _soundCustomActivity.class);
                startActivity(intent);
            }
        });

        ttsLayout = (LinearLayout) findViewById(R.id.activity_soundset_ttslay);
        ttsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        volumeIcon = (ImageView) findViewById(R.id.activity_soundset_volumeicon);
        volumeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.e("checkfunc","intent tts");

                // Plays a sample road report through SoundUtil, only when the media service's
                // isEnable check with 2 passes.
                if (FloatingButtonService.getMediaService().isEnable(2)) {
                    String title       = "報告";
                    String content =  "前方科技大道西有道路封閉(臨時)";
                    SoundUtil.playReportPrelude(_SoundsetActivity.this,title,content);
                }


            }
        });

        // Must run after voiceText and ttsHintText are looked up, since both are written when
        // setup has failed.
        checkTtsData();

        initSwitch(hintSoundSwitch,"warn_open");  //提示音
        initSwitch(voiceNotiSwitch,"voice_prompt_open" );//聲音提示

        // With sound off, both prompt switches are unchecked and locked; otherwise the voice
        // prompt wins when both flags were stored as on, and the hint switch is unchecked.
        if (!soundOpenState) {
            disableSwitches();
        } else {
            enableSwitches();
            // 聲音
            if (voicePromptOpen) {
                enableSwitch(voiceNotiSwitch);
                hintSoundSwitch.setChecked(false);
            } else if (warnOpen) {
                enableSwitch(hintSoundSwitch);
                voiceNotiSwitch.setChecked(false);
            }
        }

    }//end of onCreate

    /**
     * Picks the locale from the label on screen rather than the stored key, defaulting to yue-HKG
     * when no label matches.
     */
    private void speakTestVoice() {
        Locale currentLocale = new Locale("yue", "HKG");
        if (voiceText.getText().toString().equals("廣東話"))  {
            currentLocale = new Locale("yue","HKG");
        } else if (voiceText.getText().toString().equals("普通話")) {
            currentLocale = Locale.CHINA;
        } else if (voiceText.getText().toString().equals("English(UK)"))  {
            currentLocale = Locale.UK;
        }

        // Stored volume 40 becomes 40 / 100 = 0.4, passed to the engine as the string "0.4" on the
        // music stream.
        float volume = PrefsHelper.getInt(  this, "sound_volume", 100);
        float floatVolume = volume / 100; // 0.0 -> 1.0
        HashMap<String, String> hashTtsParams = new HashMap<String, String>();
        hashTtsParams.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(floatVolume));
        hashTtsParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));

        // Nothing is spoken when the local engine was never created or was cleared after a failed
        // init.
        if (tts != null) {
            // Only an exact language-and-country match counts; any other result shows a toast
            // saying the voice data is not downloaded.
            if (tts.isLanguageAvailable(currentLocale)!= TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                String warning = "你尚未下載"+   voiceText.getText() + "的語音文件";
                ToastHelper.show(this,warning);
            } else {
                tts.setLanguage(currentLocale);
                    // QUEUE_ADD appends, so repeated taps play the test phrase once per tap rather
                    // than cutting the previous one off.
                    tts.speak((voiceText.getText().toString().equals("English(UK)"))
                            ? "V SPEED VOICE TEST"
                            : "V SPEED 語音測試"
                        , TextToSpeech.QUEUE_ADD
                        , hashTtsParams);
            }
        }
    }//end of voice speak

    /**
     * Reuses the media service's failure flag to decide whether a Google engine can be bound here
     * or only the install hint shown.
     */
    private void checkTtsData() {
        // 是否手機文字轉語音設定內已設置Google系統為預設語音系統
        Log.e("tts","check tts data");
        if (!FloatingButtonService.getMediaService().isinitTexttoSpeechFailure()) {
            initTts();
        } else {
            showTtsEngineHint();
            voiceText.setTextColor(Color.RED);
        }
    }

    private void enableSwitches() {
        enableSwitch(hintSoundSwitch);
        enableSwitch(voiceNotiSwitch);
    }

    private void enableSwitch(Switch switchButton) {
        switchButton.setFocusable(true);
        switchButton.setClickable(true);
    }

    private void disableSwitches() {
        disableSwitch(hintSoundSwitch);
        disableSwitch(voiceNotiSwitch);
    }

    /**
     * Unchecking fires onCheckedChanged, so disabling also writes false to that switch's
     * preference key.
     */
    private void disableSwitch(Switch switchButton) {
        switchButton.setChecked(false);
        switchButton.setFocusable(false);
        switchButton.setClickable(false);
    }




    /**
     * Builds a modal popup listing the given labels; picking one saves it and either closes the
     * popup or shows a tappable download hint inside it.
     */
    private void showLanguagePopup(View view ,   final String[] languageNames) {

        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            View PopupView = inflater.inflate(R.layout._voicelanguagelist_view, null, false);

            LinearLayout languageName_lay = (LinearLayout)PopupView.findViewById(R.id.languagesel_lay);

            final TextView languageText = (TextView)PopupView.findViewById(R.id.languagehint);
            Button languageConf_btn = (Button)PopupView.findViewById(R.id.languagesel_confirm);
            Button languageCancel_btn = (Button)PopupView.findViewById(R.id.languagesel_cancel);

            final ListView storeListView = (ListView) PopupView.findViewById (R.id.language_sellistview);
            // The last argument makes the popup focusable, so it takes input until dismissed.
            languagePopup = new PopupWindow(PopupView,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,true);

            String[] cfgFiles =  languageNames;
            Log.i("CustomeVoice" ,"SetMp3list list : " + cfgFiles.toString());

            // getView sets each row's text from the labels array, the same strings the adapter was
            // built with.
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(_SoundsetActivity.this, android.R.layout.simple_list_item_1,cfgFiles )  {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView tv = (TextView) super.getView(position, convertView, parent);
                    tv.setText(languageNames[position]);
                    return tv;
                }
            };

            storeListView.setAdapter(adapter);
            storeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,long id)  {
                    String item = adapter.getItem(position).trim();

                    // selectLanguage has already saved the choice and updated the label by the
                    // time it returns.
                    if (selectLanguage( item)) {
                        languagePopup.dismiss();
                        languageText.setText("");
                        languageText.setOnClickListener(null );
                    } else {

                        // When the voice data is not available the saved choice is reset to
                        // Cantonese, so the screen and preferences never keep an unplayable
                        // language.
                        PrefsHelper.putString( getApplicationContext(),"voice_language", "Cantonese");
                        voiceText.setText("廣東話");

                        languageText.setText("你尚未下載"+ item+"的語音文件。" + "\n" + "點擊下轉語音包");
                        // Tapping the hint opens the system screen for installing text-to-speech
                        // data.
                        languageText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent installIntent = new Intent();
                                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                                startActivity(installIntent);
                            }
                        });
                    }
                }
            } );

            languagePopup.setTouchable(true);
            // Returning false lets every touch go through to the popup's own views.
            languagePopup.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });

            languageConf_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    languagePopup.dismiss();

                }
            });

            languageCancel_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    languagePopup.dismiss();
                }

            });

            languagePopup.showAtLocation(view , Gravity.CENTER, 0, 0);
        } catch (Exception e) {
            Log.i("popimg" ," setPe ERROR : " + e.toString()) ;
        }
    }




    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("ttsresult","onActivityResult  requestCode=" + requestCode + " resultCode="+ resultCode);
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int vid =  buttonView.getId();
        switch (vid) {
            case R.id.activity_soundset_soundonoffswitch:
                PrefsHelper.putBoolean( this,"speech_sound_open", isChecked);
                if (isChecked) {
                    enableSwitches();
                    // Turning sound on with neither prompt stored as on checks the voice prompt,
                    // which in turn writes voice_prompt_open and unchecks the hint switch.
                    if (!PrefsHelper.getBoolean(getApplicationContext(), "warn_open")&&
                            !PrefsHelper.getBoolean(getApplicationContext(), "voice_prompt_open")) {
                        voiceNotiSwitch.setChecked(true);
                    }
                } else {
                    // The nested calls from unchecking each prompt find both flags off and uncheck
                    // the master switch, which is already off, so the listener does not run again.
                    disableSwitches();
                }
            break;

            case R.id.activity_soundset_hintsoundswitch://warn open
                    PrefsHelper.putBoolean( this,"warn_open", isChecked);
                    Log.e("soundSet","isCheck : " + isChecked );
                    if (isChecked) {
                        voiceNotiSwitch.setChecked(false);
                    }
                   // Leaving both prompts off turns the master switch off, which runs the first
                   // case and locks both prompts.
                   if (!PrefsHelper.getBoolean( getApplicationContext(),  "warn_open")&&
                       !PrefsHelper.getBoolean( getApplicationContext(),  "voice_prompt_open") )  {
                    soundOnOffSwitch.setChecked(false);
                   }
            break;

            case R.id.activity_soundset_voicenotiswitch: //voice open
                    PrefsHelper.putBoolean( this,"voice_prompt_open", isChecked);
                    if (isChecked) {
                        hintSoundSwitch.setChecked(false);
                    }
                    if (!PrefsHelper.getBoolean( getApplicationContext(),  "warn_open")&&
                        !PrefsHelper.getBoolean( getApplicationContext(),  "voice_prompt_open"))  {
                     // Same rule as the hint switch: at least one prompt must stay on while sound
                     // is enabled.
                     soundOnOffSwitch.setChecked(false);
                    }
            break;

        }
    }

     /**
      * Saves the key and label for a known item, then reports whether the local engine has exact
      * data for its locale; any other item saves nothing and is checked against yue-HKG.
      */
     private Boolean selectLanguage(   String item) {
        boolean value = false;
        Locale currentLocale =  new Locale("yue","HKG");

        if (item.equals("廣東話")) {
            PrefsHelper.putString( getApplicationContext(),"voice_language", "Cantonese");
            voiceText.setText(item);;
        } else if (item.equals("普通話")) {
                currentLocale = Locale.CHINA;
                PrefsHelper.putString( getApplicationContext(),"voice_language", "Mandarin");
                voiceText.setText(item);;
            } else if (item.equals("English(UK)")) {
                currentLocale = Locale.UK;
                PrefsHelper.putString( getApplicationContext(),"voice_language", "Englishuk");
                voiceText.setText(item);
        }

        // With no local engine the result is false, so the caller resets to Cantonese and shows
        // the download hint.
        if (tts!= null)
          value = tts.isLanguageAvailable(currentLocale) == TextToSpeech.LANG_COUNTRY_AVAILABLE
                  ? true
                  : false;
        return value;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closing an open popup here stops it from outliving the activity window it is attached
        // to.
        if (languagePopup != null && languagePopup.isShowing()) {
            languagePopup.dismiss();
        }

        // stop then shutdown releases the engine; clearing the field keeps later callbacks from
        // using it.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }

    }

    private String[] getLanguageNames() {
        return languageNames;
    }


    /**
     * Sets the switch from the stored flag (false when absent) and returns that flag; the change
     * can run onCheckedChanged.
     */
    private boolean initSwitch(Switch switchButton, String key) {
            boolean saved = PrefsHelper.getBoolean( this,key);

            switchButton.setChecked(saved);
            return saved;
    }


    /**
     * Each progress change, from the user or from setProgress in onCreate, updates the label,
     * saves the value and reapplies the volume at once.
     */
    SeekBar.OnSeekBarChangeListener  volumeChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            volumeText.setText(String.valueOf(progress));
            setVolumeLevel( (float) progress );
            Log.e("VolumeSetting","STREAM.MUSIC : " + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + ", MAX VOLUME : " + audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            Log.e("VolumeSetting","WESPEED volume : "       +  volumeLevel);
            PrefsHelper.putInt( _SoundsetActivity.this,"sound_volume", progress);

            // The media service is told after the preference is written, so it can pick up the new
            // value.
            FloatingButtonService.getMediaService().setVolume();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {


        }
    };





    // TTS object
    private void initTts()  {
        // Binds to the Google engine by package name; onInit arrives later, so the hint text shows
        // the outcome only after the engine reports.
        tts = new TextToSpeech(this,new TextToSpeech.OnInitListener() {
        @Override
        public void onInit(int status) {
            Log.d("WSMedia_tts","onInit status : " + status);
            if (status == TextToSpeech.SUCCESS) {
                ttsHintText.setText("你已設定成功Google語音系統\n點擊語音設定圖像測試聲音");
            } else {
                // Clearing the engine on failure makes speakTestVoice do nothing and
                // selectLanguage return false.
                setTtsEngine(null);
                ttsHintText.setText("Google語音設定失敗，點擊前往語音設定頁面");
                Log.e("WSMedia_tts","Status : " + status + "oninit failed");
            }
            }
        },"com.google.android.tts")
        ;
    }

    /**
     * Replaces the engine field and returns the same value.
     */
    private TextToSpeech setTtsEngine(TextToSpeech engine) {
        this.tts = engine;
        return engine;
    }

    /**
     * Marks the hint red and makes it open the system screen for installing text-to-speech data; a
     * failure to start that screen is ignored.
     */
    private void showTtsEngineHint() {
        ttsHintText.setText("你尚未安裝Google語音引擎\n請檢查手機文字轉語音設定內是否已設定Google為語音引擎");
        ttsHintText.setTextColor(Color.RED);
        ttsHintText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent installIntent = new Intent();
                    installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    startActivity(installIntent);
                } catch (Exception e) {
                }
            }
        });
    }

}
