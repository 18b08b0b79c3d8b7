/*
 * Lets the user pick, for eight sound categories, which bundled sound plays, and for the fixed and
 * flow categories also an audio file of their own. onCreate binds one row and label per category,
 * joins each category's name array to its raw resource ids in a map, and labels each row from the
 * name stored in preferences. Tapping a row sets currentType to that category's preference key and
 * opens a popup list. Picking an entry there stores the name, previews it and relabels the row,
 * while "自定" opens a system audio picker whose result is stored in onActivityResult. currentType
 * is the shared state that every later step reads, so it must be set before the popup or picker is
 * used.
 */
package com.zensalia.wespeed.control;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zensalia.wespeed.R;
import com.zensalia.wespeed.model.FloatingButtonService;
import com.zensalia.wespeed.util.SoundUtil;
import com.cyteLin.notify.PrefsHelper;
import com.cyteLin.notify.ImagePathResolver;
import com.cyteLin.notify.ToastHelper;
import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class _soundCustomActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Passed as one request, so read and write are asked for together even though only write is
     * checked.
     */
    public static String[] storagePermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    // 自定義
    public TextView prefixText, preflowText, fixText, flowText, reportText, alertText, prereportText, prealertText;
    public LinearLayout prefixLayout, preflowLayout, fixLayout, flowLayout, reportLayout, alertLayout, prereportLayout, prealertLayout;
    public ImageView backButton;
    public PopupWindow PopupWindow;
    /**
     * Each category has a name array, a parallel resource-id array and a map; the arrays line up
     * by index, and AddMap joins them in onCreate so an item click can turn a chosen name back
     * into a raw resource id.
     */
    public HashMap<String, Integer> prefixMap = new HashMap<String, Integer>();
    public String[] prefixList = SoundUtil.intervalPreludeNames;
    public int[] prefixMP3ID = SoundUtil.intervalPreludeResIds;
    public HashMap<String, Integer> preflowMap = new HashMap<String, Integer>();
    public String[] preflowList = SoundUtil.flowPreludeNames;
    public int[] preflowMP3ID = SoundUtil.flowPreludeResIds;
    public HashMap<String, Integer> fixMap = new HashMap<String, Integer>();
    public String[] fixList = SoundUtil.fixedNames;
    public int[] fixMP3ID = SoundUtil.fixedResIds;
    public HashMap<String, Integer> flowMap = new HashMap<String, Integer>();
    public String[] flowList = SoundUtil.flowNames;
    public int[] flowMP3ID = SoundUtil.flowResIds;
    public HashMap<String, Integer> alertMap = new HashMap<String, Integer>();
    /**
     * Index 0 of this list is "預設" and maps to R.raw.tz59, the same resource the item click plays
     * when "預設" is picked for the alert category.
     */
    public String[] alertList = new String[]{"預設", "tz99warn", "alert04"};
    public int[] alertMP3ID = new int[]{R.raw.tz59, R.raw.tz99warn, R.raw.alert04};
    public HashMap<String, Integer> prealertMap = new HashMap<String, Integer>();
    /**
     * Here "預設" maps to R.raw.tz64, matching the resource the item click plays for "預設" in the
     * prealert category.
     */
    public String[] prealertList = new String[]{"預設", "tz99", "alert02", "alert03"};
    public int[] prealertMP3ID = new int[]{R.raw.tz64, R.raw.tz99, R.raw.alert02, R.raw.alert03};
    public HashMap<String, Integer> prereportMap = new HashMap<String, Integer>();
    public String[] prereportList = SoundUtil.reportPreludeNames;
    public int[] prereportMP3ID = SoundUtil.reportPreludeResIds;
    public HashMap<String, Integer> reportMap = new HashMap<String, Integer>();
    public String[] reportList = SoundUtil.reportNames;
    public int[] reportMP3ID = SoundUtil.reportResIds;

    /**
     * Holds the preference key of the category being edited; it also chooses the lookup map in the
     * item click and the label in setVelocityText, and builds the "custom_<key>_id" name cleared
     * on a failed pick.
     */
    public String currentType = "prefixed_velocity";


    //★ variable：that are used for multiple methods
    public String prefixVelocity, preflowVelocity, fixVelocity, flowVelocity, alertVelocity, prealertVelocity, prereportVelocity, reportVelocity;
    /**
     * previewPlayer plays bundled resources and uriPlayer plays picked files; releasePlayers frees
     * both before any new preview starts, so at most one of them plays.
     */
    public MediaPlayer previewPlayer = null;
    public MediaPlayer uriPlayer = null;
    /**
     * Length in whole seconds of the last picked file, reset to -1 at the start of each playUri
     * call.
     */
    public int duration = 0;
    /**
     * Result of the last playUri call from onActivityResult, which is true whenever playUri
     * finishes without throwing.
     */
    public boolean setSucceeded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setContentView must run before the findViewById calls below, and the rows must be bound
        // before GetCustomSound writes their labels.
        super.onCreate(savedInstanceState);
        setContentView(R.layout._activity_soundcustom);

        // Only prompts when write access is missing; the request is asynchronous, so onCreate
        // carries on without waiting for the answer.
        requestStoragePermission(this);

        prefixLayout = (LinearLayout) findViewById(R.id.activity_soundcustom_prefix_sellayout);
        prefixLayout.setOnClickListener(this);
        preflowLayout = (LinearLayout) findViewById(R.id.activity_soundcustom_preflow_sellayout);
        preflowLayout.setOnClickListener(this);
        fixLayout = (LinearLayout) findViewById(R.id.activity_soundcustom_fix_sellayout);
        fixLayout.setOnClickListener(this);
        flowLayout = (LinearLayout) findViewById(R.id.activity_soundcustom_flow_sellayout);
        flowLayout.setOnClickListener(this);
        prealertLayout = (LinearLayout) findViewById(R.id.activity_soundcustom_valert_sellayout);
        prealertLayout.setOnClickListener(this);
        alertLayout = (LinearLayout) findViewById(R.id.activity_soundcustom_malert_sellayout);
        alertLayout.setOnClickListener(this);
        prereportLayout = (LinearLayout) findViewById(R.id.activity_soundcustom_prereport_sellayout);
        prereportLayout.setOnClickListener(this);
        reportLayout = (LinearLayout) findViewById(R.id.activity_soundcustom_report_sellayout);
        reportLayout.setOnClickListener(this);

        prefixText = (TextView) findViewById(R.id.activity_soundcustom_prefix_seltext);
        preflowText = (TextView) findViewById(R.id.activity_soundcustom_preflow_seltext);
        fixText = (TextView) findViewById(R.id.activity_soundcustom_fix_seltext);
        flowText = (TextView) findViewById(R.id.activity_soundcustom_flow_seltext);
        prealertText = (TextView) findViewById(R.id.activity_soundcustom_valert_seltext);
        alertText = (TextView) findViewById(R.id.activity_soundcustom_malert_seltext);
        prereportText = (TextView) findViewById(R.id.activity_soundcustom_prereport_seltext);
        reportText = (TextView) findViewById(R.id.activity_soundcustom_report_seltext);

        backButton = (ImageView) findViewById(R.id.activity_soundcustom_backbtn);
        backButton.setOnClickListener(this);

        //★ 自定義 - 將陣列帶入hashmap
        AddMap(prefixMap, prefixList, prefixMP3ID);
        AddMap(fixMap, fixList, fixMP3ID);
        AddMap(preflowMap, preflowList, preflowMP3ID);
        AddMap(flowMap, flowList, flowMP3ID);
        AddMap(alertMap, alertList, alertMP3ID);
        AddMap(prealertMap, prealertList, prealertMP3ID);
        AddMap(prereportMap, prereportList, prereportMP3ID);
        AddMap(reportMap, reportList, reportMP3ID);

        // Runs last because it needs every label TextView already bound.
        GetCustomSound();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismissing here keeps the popup's window from outliving the activity it was shown over.
        if (PopupWindow != null && PopupWindow.isShowing())
            PopupWindow.dismiss();
    }

    /**
     * Checks only WRITE_EXTERNAL_STORAGE; when it is not granted, both entries of
     * storagePermissions are requested with request code 1.
     */
    public static void requestStoragePermission(Activity activity) {
        // Check if we have write permission
        int writePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    storagePermissions,
                    1
            );
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any preview when the screen is left, then gives back the audio focus that onResume
        // asks for, so focus is held only while this screen is in front.
        releasePlayers();
        FloatingButtonService.getMediaService().releaseFocus();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Pairs with releaseFocus in onPause.
        FloatingButtonService.getMediaService().requestAbsFocus();
    }

    /**
     * Puts stringArray[i] to intArray[i] for each index. A repeated name keeps the id of its last
     * occurrence. If intArray is shorter, the index exception is caught and logged after the
     * earlier pairs are stored; extra ids in a longer intArray are ignored.
     */
    public final void AddMap(HashMap<String, Integer> map, String[] stringArray, int[] intArray) {
        try {
            for (int i = 0; i < stringArray.length; i++) {
                map.put(stringArray[i], intArray[i]);
                Log.e("CustomVoice", "addedMap - key(name): " + stringArray[i] + " value(resID): " + intArray[i]);
            }
        } catch (Exception ex) {
            Log.i("CustomeVoice", "addMap fail : " + ex.toString());
        }
    }

    /**
     * Reads each category's stored name with "預設" as the fallback, and turns it into a row label
     * through getPosition. For example, a stored name found at index 3 of its array becomes the
     * ringtone prefix followed by "3", "預設" stays "預設", and a name not in the array gives null.
     */
    public final void GetCustomSound() {
        prefixVelocity = PrefsHelper.getString(this, "prefixed_velocity", "預設");
        preflowVelocity = PrefsHelper.getString(this, "preflow_velocity", "預設");
        fixVelocity = PrefsHelper.getString(this, "fixed_velocity", "預設");
        flowVelocity = PrefsHelper.getString(this, "flow_velocity", "預設");
        alertVelocity = PrefsHelper.getString(this, "alert_velocity", "預設");
        prealertVelocity = PrefsHelper.getString(this, "prealert_velocity", "預設");
        prereportVelocity = PrefsHelper.getString(this, "prereport_velocity", "預設");
        reportVelocity = PrefsHelper.getString(this, "report_velocity", "預設");

        //★ 取得目前紀錄音量的名稱
        prefixText.setText(getPosition(prefixVelocity, prefixList));
        preflowText.setText(getPosition(preflowVelocity, preflowList));
        fixText.setText(getPosition(fixVelocity, fixList));
        flowText.setText(getPosition(flowVelocity, flowList));
        prealertText.setText(getPosition(prealertVelocity, prealertList));
        alertText.setText(getPosition(alertVelocity, alertList));
        prereportText.setText(getPosition(prereportVelocity, prereportList));
        reportText.setText(getPosition(reportVelocity, reportList));

        Log.i("CustomVoice", "prefixed : " + prefixVelocity + " preflow : " + preflowVelocity + " fixed : " + fixVelocity + " flow : " + flowVelocity + "preReport : " + prereportVelocity + " report : " + reportVelocity);
    }

    @Override
    public void onClick(View v) {
        // Each row sets currentType and passes the same key to setMp3list as AdapterType, so both
        // the popup labels and the later storage use one category.
        switch (v.getId()) {
            case R.id.activity_soundcustom_backbtn:
                finish();
                break;

            //★ 自定義
            case R.id.activity_soundcustom_prefix_sellayout:
                currentType = "prefixed_velocity";
                setMp3list(v, prefixList, "prefixed_velocity");
                break;
            case R.id.activity_soundcustom_preflow_sellayout:
                currentType = "preflow_velocity";
                setMp3list(v, preflowList, "preflow_velocity");
                break;
            case R.id.activity_soundcustom_fix_sellayout:
                currentType = "fixed_velocity";
                setMp3list(v, fixList, "fixed_velocity");
                break;
            case R.id.activity_soundcustom_flow_sellayout:
                currentType = "flow_velocity";
                setMp3list(v, flowList, "flow_velocity");
                break;
            case R.id.activity_soundcustom_valert_sellayout:
                currentType = "prealert_velocity";
                setMp3list(v, prealertList, "prealert_velocity");
                break;
            case R.id.activity_soundcustom_malert_sellayout:
                currentType = "alert_velocity";
                setMp3list(v, alertList, "alert_velocity");
                break;
            case R.id.activity_soundcustom_prereport_sellayout:
                currentType = "prereport_velocity";
                setMp3list(v, prereportList, "prereport_velocity");
                break;
            case R.id.activity_soundcustom_report_sellayout:
                currentType = "report_velocity";
                setMp3list(v, reportList, "report_velocity");
                break;
            default:
                break;
        }

    }

    /**
     * Builds a new popup for one category each time a row is tapped and replaces the PopupWindow
     * field with it. The adapter holds the real names from List, so getItem returns a name, but
     * getView replaces each shown text with a label based on its position. Any exception while
     * building or showing is logged and the popup is not shown.
     */
    public final void setMp3list(View view, String[] List, String AdapterType) {
        try {
            View popupView = LayoutInflater.from(this).inflate(R.layout._soundcustomlist_view, null, false);

            //★ 元件宣告
            LinearLayout mp3Lay = (LinearLayout) popupView.findViewById(R.id.mp3sel_lay);
            Button mp3Confirm = (Button) popupView.findViewById(R.id.mp3sel_confirm);
            Button mp3Cancel = (Button) popupView.findViewById(R.id.mp3sel_cancel);
            ListView mp3ListView = (ListView) popupView.findViewById(R.id.mp3_sellistview);

            // The last argument makes the popup focusable, so it takes key and touch input while
            // it is open.
            PopupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);

            Log.i("CustomeVoice", "SetMp3list list : " + List.toString());

/**
 * set words to listView
 * if string = "自定" ,then should lead to file picker
 *
 */
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, List) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView textView = (TextView) view.findViewById(android.R.id.text1);
                    // Sets each row's text width to 2000 pixels, so the wrap-content popup is
                    // sized by this width rather than by the length of the labels.
                    textView.setWidth(2000);
                    // Example for a list of five: position 0 shows "預設"; position 4 shows "自定" for
                    // fixed or flow, and the ringtone prefix plus "4" for any other category;
                    // positions 1 to 3 show the prefix plus their number.
                    if (position == 0)
                        textView.setText("預設");
                    else if (position == (List.length - 1)) {
                        if (AdapterType.equals("fixed_velocity") || AdapterType.equals("flow_velocity")) {
                            textView.setText("自定");
                        } else {
                            textView.setText("\u9234\u8072" + position);
                        }
                    } else
                        textView.setText("\u9234\u8072" + position);
                    Log.e("ringset", " list length : " + List.length);
                    return view;
                }
            };

            mp3ListView.setAdapter(adapter);
            // Handles a pick in one of three ways: "預設" stores "預設" and plays the category's
            // built-in default; "自定" only opens the picker, and the preference is written later if
            // a file is accepted; any other name is stored, looked up in the map for currentType
            // and played.
            mp3ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Returns the real array entry at this position, not the label drawn by
                    // getView, so stored values are names such as those in alertList.
                    String item = adapter.getItem(position).trim();
                    Integer mp3ID = null;
                    boolean leading = true;

                    //★★★ 設定預設鈴聲
                    if (item.equals("預設")) {
                        leading = false;
                        PrefsHelper.putString(_soundCustomActivity.this, getVelocityType(_soundCustomActivity.this), "預設");
                        if (getVelocityType(_soundCustomActivity.this).equals("prefixed_velocity")) {
                            playResourceOf(_soundCustomActivity.this, R.raw.prelude_fixed_velocity);
                            updateItemText(_soundCustomActivity.this, item, 98);
                        }
                        if (getVelocityType(_soundCustomActivity.this).equals("preflow_velocity")) {
                            playResourceOf(_soundCustomActivity.this, R.raw.prelude_flow_velocity);
                            updateItemText(_soundCustomActivity.this, item, 98);
                        }
                        if (getVelocityType(_soundCustomActivity.this).equals("fixed_velocity")) {
                            playResourceOf(_soundCustomActivity.this, R.raw.fixed_velocity);
                            updateItemText(_soundCustomActivity.this, item, 98);
                        }
                        if (getVelocityType(_soundCustomActivity.this).equals("flow_velocity")) {
                            playResourceOf(_soundCustomActivity.this, R.raw.flow_velocity);
                            updateItemText(_soundCustomActivity.this, item, 98);
                        }
                        if (getVelocityType(_soundCustomActivity.this).equals("prealert_velocity")) {
                            playResourceOf(_soundCustomActivity.this, R.raw.tz64);
                            updateItemText(_soundCustomActivity.this, item, 98);
                        }
                        if (getVelocityType(_soundCustomActivity.this).equals("alert_velocity")) {
                            playResourceOf(_soundCustomActivity.this, R.raw.tz59);
                            updateItemText(_soundCustomActivity.this, item, 98);
                        }
                        if (getVelocityType(_soundCustomActivity.this).equals("prereport_velocity")) {
                            playResourceOf(_soundCustomActivity.this, R.raw.rv03);
                            updateItemText(_soundCustomActivity.this, item, 98);
                        }
                        if (getVelocityType(_soundCustomActivity.this).equals("report_velocity")) {
                            playResourceOf(_soundCustomActivity.this, R.raw.rv01);
                            updateItemText(_soundCustomActivity.this, item, 98);
                        }
                        //  自定鈴聲來源
                    } else if (item.equals("自定")) {
                        leading = false;
                        openAudioPicker();
                    }
                    if (leading) {
                        // Stores the real name under the current category's key, so GetCustomSound
                        // can find it again in the same array next time.
                        PrefsHelper.putString(_soundCustomActivity.this, getVelocityType(_soundCustomActivity.this), item);
                        switch (getVelocityType(_soundCustomActivity.this)) {
                            case "prefixed_velocity":
                                // Names come from the same array the map was built from, so the
                                // lookup returns an id as long as AddMap stored every pair.
                                mp3ID = prefixMap.get(item);
                                break;
                            case "preflow_velocity":
                                mp3ID = preflowMap.get(item);
                                break;
                            case "fixed_velocity":
                                mp3ID = fixMap.get(item);
                                break;
                            case "flow_velocity":
                                mp3ID = flowMap.get(item);
                                break;
                            case "alert_velocity":
                                mp3ID = alertMap.get(item);
                                break;
                            case "prealert_velocity":
                                mp3ID = prealertMap.get(item);
                                break;
                            case "prereport_velocity":
                                mp3ID = prereportMap.get(item);
                                break;
                            case "report_velocity":
                                mp3ID = reportMap.get(item);
                                break;
                        }
                        Log.e("playmp3Check", "mp3id : " + mp3ID);
                        playResourceOf(_soundCustomActivity.this, mp3ID);
                        // Passing the list position makes the row label read the ringtone prefix
                        // plus that number, the same as the popup row that was tapped.
                        updateItemText(_soundCustomActivity.this, item, position);
                    }

                    Log.i("CustomVoice", "item : " + item);
                    Log.i("CustomVoice", "mp3ID : " + mp3ID);

                    //★ print chose mp3 ID
                    Log.i("CustomVoice", "Cur " + getVelocityType(_soundCustomActivity.this) + " : " + PrefsHelper.getString(_soundCustomActivity.this, getVelocityType(_soundCustomActivity.this), "預設"));
                }
            });

            PopupWindow.setTouchable(true);
            // Runs for every touch in the popup before it reaches the list or buttons. Returning
            // false lets the touch go on, so a tap first stops the running preview and then the
            // item click starts the new one.
            PopupWindow.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    stopPlaybackOf(_soundCustomActivity.this);

                    return false;
                }
            });

            // Confirm and cancel do the same thing: the choice was already stored when the item
            // was tapped, so cancel does not undo it.
            mp3Confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    stopPlaybackOf(_soundCustomActivity.this);

                    PopupWindow.dismiss();
                }
            });

            mp3Cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    stopPlaybackOf(_soundCustomActivity.this);

                    PopupWindow.dismiss();
                }
            });

            // Centred in the window that holds the tapped row, with no offset.
            PopupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);

        } catch (Exception ex) {
            Log.i("popimg", " setPe ERROR : " + ex.toString());
        }

    }

    /**
     * These static getters return the activity's own map objects, not copies, so any change made
     * through them shows up in later item-click lookups.
     */
    public static HashMap getPrefixMap(_soundCustomActivity activity) {
        return activity.prefixMap;
    }

    public static HashMap getPreflowMap(_soundCustomActivity activity) {
        return activity.preflowMap;
    }

    public static HashMap getFixMap(_soundCustomActivity activity) {
        return activity.fixMap;
    }

    public static HashMap getFlowMap(_soundCustomActivity activity) {
        return activity.flowMap;
    }

    public static HashMap getPrealertMap(_soundCustomActivity activity) {
        return activity.prealertMap;
    }

    public static HashMap getAlertMap(_soundCustomActivity activity) {
        return activity.alertMap;
    }

    public static HashMap getPrereportMap(_soundCustomActivity activity) {
        return activity.prereportMap;
    }

    public static HashMap getReportMap(_soundCustomActivity activity) {
        return activity.reportMap;
    }

    /**
     * Static helpers that take the activity and forward to its instance members; the anonymous
     * listeners above reach the activity through them.
     */
    public static String getVelocityType(_soundCustomActivity activity) {
        return activity.currentType;
    }

    public static void playResourceOf(_soundCustomActivity activity, int resourceId) {
        activity.playRawResource(resourceId);
    }

    public static void updateItemText(_soundCustomActivity activity, String text, int position) {
        activity.setVelocityText(text, position);
    }

    public static void stopPlaybackOf(_soundCustomActivity activity) {
        activity.releasePlayers();
    }

    public static void launchAudioPicker(_soundCustomActivity activity) {
        activity.openAudioPicker();
    }

    /**
     * Releases both players first so previews never overlap; MediaPlayer.create returns a player
     * that is already prepared, so start can follow directly.
     */
    public final void playRawResource(int resourceId) {
        releasePlayers();

        previewPlayer = MediaPlayer.create(this, resourceId);
        previewPlayer.start();
    }

    /**
     * Plays a picked file and, unless type is "fix", stores it through onFileChosen once its
     * length is known. The length is whole seconds plus one: 2500 ms gives 2500 / 1000 = 2 in
     * integer division, then 3. Any getDuration of zero or more therefore gives at least 1 and
     * passes the check below. Returns true whenever nothing throws; exceptions reach the caller's
     * catch in onActivityResult.
     */
    public final boolean playUri(final Uri uri, final String type) {
        releasePlayers();

        duration = -1;
        uriPlayer = MediaPlayer.create(this, uri);
        MediaPlayer.OnPreparedListener prepared = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // "fix" only previews the file without storing it
                if (!type.equals("fix")) {
                    duration = Math.round(mp.getDuration() / 1000) + 1;

                    if (duration > 0) {
                        if (type.equals("flow_velocity")) {
                            // Resolves the content Uri to a file path, which onFileChosen stores
                            // as the category's custom sound.
                            onFileChosen(getApplicationContext(), ImagePathResolver.getPath(getApplicationContext(), uri), "flow_velocity");
                        }
                        if (type.equals("fixed_velocity")) {
                            onFileChosen(getApplicationContext(), ImagePathResolver.getPath(getApplicationContext(), uri), "fixed_velocity");
                        }
                    }
                }
            }
        };
        // create() returns a player that is already prepared, so the listener is run here.
        prepared.onPrepared(uriPlayer);

        // Returning false from onError makes MediaPlayer go on to call the completion listener.
        uriPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e("setcus", "onError : " + what + ", extra : " + extra);

                return false;
            }
        });

        uriPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

            }
        });

        uriPlayer.start();

        Log.e("setcus", "getDuration : " + duration + ", uri : " + uri);

        return true;
    }

    /**
     * Each player is paused, reset and released in that order, then set to null so a second call
     * finds nothing to free. It is called from onPause, before every new preview and from each
     * popup touch and button.
     */
    public final void releasePlayers() {
        if (previewPlayer != null) {
            previewPlayer.pause();
            previewPlayer.reset();
            previewPlayer.release();
            previewPlayer = null;
        }

        if (uriPlayer != null) {
            uriPlayer.pause();
            uriPlayer.reset();
            uriPlayer.release();
            uriPlayer = null;
        }
    }

    /**
     * Scans the name array for value and returns a row label, not an index. Example: value equal
     * to entry 2 gives the ringtone prefix plus "2", and "預設" or "自定" give themselves when they
     * are in the array. If several entries match, the last one wins; if none match, the result is
     * null.
     */
    public final String getPosition(String value, String[] hashmap) {
        Log.e("getPosition", "value = " + value + ", hashmap size : " + hashmap.length);

        String position = null;
        for (int i = 0; i < hashmap.length; i++) {
            Log.e("getPosition", " loop : " + i + ", hashmapitem : " + hashmap[i] + ", value : " + value);
            if (value.equals(hashmap[i])) {
                if (value.equals("預設")) {
                    position = "預設";
                } else {
                    if (value.equals("自定"))
                        position = "自定";
                    else
                        position = "\u9234\u8072" + String.valueOf(i);
                }
            }
        }
        return position;
    }

    public final void setVelocityText(String text, int position) {
        Log.e("ringset", " item : " + text + " posit : " + position);
        // A position of 98 or 99 keeps text; any other number becomes the ringtone prefix plus
        // that number.
        String velocityText = text;
        TextView dayText = null;

        // 98 and 99 keep the given text, any other position shows a numbered ringtone
        if (position != 99 && position != 98)
            velocityText = "\u9234\u8072" + position;

        // Chooses the label from currentType, so it must already hold the category of the row that
        // opened the popup or picker.
        if (currentType.equals("prefixed_velocity"))
            dayText = prefixText;
        else if (currentType.equals("preflow_velocity"))
            dayText = preflowText;
        else if (currentType.equals("fixed_velocity"))
            dayText = fixText;
        else if (currentType.equals("flow_velocity"))
            dayText = flowText;
        else if (currentType.equals("prealert_velocity"))
            dayText = prealertText;
        else if (currentType.equals("alert_velocity"))
            dayText = alertText;
        else if (currentType.equals("prereport_velocity"))
            dayText = prereportText;
        else if (currentType.equals("report_velocity"))
            dayText = reportText;
        else {
            // An unknown key changes no label and only shows a toast.
            ToastHelper.show(this, "發生錯誤");
            return;
        }

        dayText.setText(velocityText);
    }

    /**
     * Asks any app that can supply audio content for a file. setFlags replaces all flags with
     * NO_HISTORY, and request code 999 is the one onActivityResult checks for.
     */
    public final void openAudioPicker() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/*");
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        startActivityForResult(intent, 999);
    }

    /**
     * Stores filePath under "custom_<type>_id", hands it to SoundUtil.loadCustomAudio2, then marks
     * the current category as "自定" and labels its row. type picks the path key while currentType
     * picks the choice key; both hold the same value on the paths shown, because the type passed
     * in comes from currentType. Exceptions are only logged, so nothing is rolled back.
     */
    public void onFileChosen(Context context, String filePath, String type) {
        try {
            Log.e("setcus", "filepath : " + filePath + " ,type : " + type);

            if (type.equals("fixed_velocity")) {
                PrefsHelper.putString(context, "custom_fixed_velocity_id", filePath);
                SoundUtil.loadCustomAudio2(getApplicationContext(), filePath, "fixed_velocity");

                PrefsHelper.putString(this, currentType, "自定");
                // 99 keeps the text "自定" as the label.
                setVelocityText("自定", 99);  //★ 99-> customed string
            }

            if (type.equals("flow_velocity")) {
                PrefsHelper.putString(context, "custom_flow_velocity_id", filePath);
                SoundUtil.loadCustomAudio2(getApplicationContext(), filePath, "flow_velocity");

                PrefsHelper.putString(this, currentType, "自定");
                setVelocityText("自定", 99);
            }
        } catch (Exception ex) {
            Log.e("setcus_error", "error : " + ex.toString());
        }
    }

    /**
     * Acts only on a successful result of request 999 that carries a Uri. On Android 10 (Q) and
     * later, the file is played in place and its resolved path is stored through playUri and
     * onFileChosen; below that, it is copied to external storage first. Both paths then mark the
     * category as "自定".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 999 && data.getData() != null) {
                try {
                    Log.i("setcus", "data : " + data.getData().getPath() + " &AdapterType : " + currentType.toString());
                    PrefsHelper.getString(this, "custom_fixed_velocity_id", null);

                    // Resolved before either branch, so a Uri that cannot be resolved lands in the
                    // catch even on the copy path.
                    final String getPath = ImagePathResolver.getPath(getApplicationContext(), data.getData());
                    if (currentType.equals("flow_velocity")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            Uri getUri = data.getData();
                            setSucceeded = playUri(getUri, "flow_velocity");
                            if (setSucceeded) {
                                // Repeats the writes onFileChosen already made inside playUri,
                                // giving the same stored value and label.
                                PrefsHelper.putString(this, currentType, "自定");
                                setVelocityText("自定", 99);
                            }
                            Log.e("setcus", "file path : " + getPath);
                        } else {
                            if (copyUriToStorage(this, data.getData(), "flow_velocity")) {

                                PrefsHelper.putString(this, currentType, "自定");
                                setVelocityText("自定", 99);
                            }
                        }
                    }
                    if (currentType.equals("fixed_velocity")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            Uri getUri = data.getData();
                            Log.e("setcus", "file path : " + ImagePathResolver.getPath(getApplicationContext(), data.getData()));
                            setSucceeded = playUri(getUri, "fixed_velocity");
                            if (setSucceeded) {
                                PrefsHelper.putString(this, currentType, "自定");
                                setVelocityText("自定", 99);
                            }

                        } else {
                            if (copyUriToStorage(this, data.getData(), "fixed_velocity")) {
                                PrefsHelper.putString(this, currentType, "自定");
                                setVelocityText("自定", 99);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any failure in either branch shows this toast and clears the stored path of
                    // the sound being set.
                    ToastHelper.show(getApplicationContext(), "設定失敗，不支授檔案格式");
                    // For example, currentType "fixed_velocity" clears "custom_fixed_velocity_id",
                    // the same key onFileChosen and copyUriToStorage write.
                    PrefsHelper.putString(this, "custom_" + currentType + "_id", null);
                    Log.e("error_setcus", "[soundCustomActivity]onActivityResult setCustomAudio failed : " + ex.toString());
                }
            }
        }

        // Called for every result, including ones this activity does not handle.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Previews the picked file without storing it, copies its content into a folder named
     * WeSpeedAudio under external storage, and stores that copy's path. Each category has one
     * fixed file name, so a new pick overwrites the last copy. A type other than the two shown
     * creates the folder, copies nothing and still returns true; any exception gives false.
     */
    public boolean copyUriToStorage(Context context, Uri srcUri, String type) {
        try {
            // The "fix" type makes playUri only play the file, leaving storage to the steps below.
            playUri(srcUri, "fix");

            InputStream inputStream = context.getContentResolver().openInputStream(srcUri);

            if (Environment.getExternalStorageDirectory() == null) {
                Log.d("setcus", "" + "Failed to get root");
            }

            //★ create new directory
            File saveDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "WeSpeedAudio");
            Log.d("setcus", "saveDirectory : " + saveDirectory.getAbsolutePath());

            if (!saveDirectory.exists()) {
                Log.d("setcus", "Creating. . . " + saveDirectory.getAbsolutePath());
                // mkdirs also creates any missing parent folders; its result is not checked.
                saveDirectory.mkdirs();
            }

            if (type.equals("fixed_velocity")) {
                File fixedFile = new File(saveDirectory.getAbsolutePath(), "CustomFixedRing.mp3");
                copyStream(inputStream, fixedFile);
                String fixedPath = fixedFile.getAbsolutePath();
                Log.i("setcus", "fixedpath : " + fixedPath);

                // The stored path points at the copy, not at the picked source.
                PrefsHelper.putString(this, "custom_fixed_velocity_id", fixedPath);
                SoundUtil.loadCustomAudio2(this, fixedFile.getAbsolutePath(), "fixed_velocity");
            }

            if (type.equals("flow_velocity")) {
                File flowFile = new File(saveDirectory.getAbsolutePath(), "CustomFlowRing.mp3");
                copyStream(inputStream, flowFile);
                String flowPath = flowFile.getAbsolutePath();
                Log.i("setcus", "flowpath : " + flowPath);

                PrefsHelper.putString(this, "custom_flow_velocity_id", flowPath);
                SoundUtil.loadCustomAudio2(this, flowFile.getAbsolutePath(), "flow_velocity");
            }

            return true;
        } catch (Exception e) {
            Log.e("setcus", "Exception occurred " + e.getMessage());
            return false;
        }
    }

    /**
     * Copies the whole stream into targetFile, 150000 bytes per read, until read returns -1. The
     * output is opened with append false, so any older content is replaced, and try-with-resources
     * closes it even when a read or write throws; the source stream is not closed here and stays
     * with the caller.
     */
    public static void copyStream(InputStream source, File targetFile) throws IOException {
        try (FileOutputStream outStream = new FileOutputStream(targetFile, false)) {
            final byte[] buffer = new byte[150000];
            int len;
            while ((len = source.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
        }
    }
}
