/*
 * Loads and plays alert sounds and speaks text for the app through static state shared by every
 * caller: one SoundPool, one TextToSpeech engine, one Handler, and name-to-sample-id maps.
 * initSoundPool must run first. loadSoundResources fills the maps from the paired name and
 * resource arrays, then loads the custom files from pref paths, and it sets loadCompleted when the
 * last expected sample reports success. The play methods turn a category name plus the user's
 * prefs into a sample id and fall back to a default entry, and playReportPrelude schedules speech
 * 1500 ms after its prelude. stopAll, releaseSoundPool and shutdownTts undo this state.
 */
package com.zensalia.wespeed.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.cyteLin.notify.PrefsHelper;
import com.zensalia.wespeed.R;
import com.zensalia.wespeed.model.FloatingButtonService;

import java.util.HashMap;
import java.util.Locale;

/**
 * A utility class for loading & playing sound.
 */
public class SoundUtil extends FloatingButtonService {

    /**
     * Null until initSoundPool and again after releaseSoundPool; every load and play method
     * dereferences it.
     */
    public static SoundPool soundPool;

    public static TextToSpeech tts;
    /**
     * Written by the initTts listener: true when the engine reports any status other than SUCCESS.
     */
    public static boolean ttsInitFailed = false;
    public static Handler handler;
    /**
     * Holds only the most recently scheduled speech runnable; stopAll and onDestroy pass it to
     * removeCallbacks to cancel that one.
     */
    public static Runnable pendingSpeech;

    /* Cache of <name, id> mapping for retrieving sound ID */
    public static HashMap<String, Integer> intervalPreludeMap; // interval
    public static HashMap<String, Integer> flowPreludeMap;     // movement
    public static HashMap<String, Integer> fixedMap;           // interval
    public static HashMap<String, Integer> flowMap;            // movement
    public static HashMap<String, Integer> speedMap;           // intelligent - speed
    public static HashMap<String, Integer> policeMap;          // police
    public static HashMap<String, Integer> reportPreludeMap;
    public static HashMap<String, Integer> reportMap;
    /**
     * Number of samples expected in the pool. The completion listener treats the sample id equal
     * to this count as the last load.
     */
    public static int soundCount = 0;
    public static boolean loadCompleted = false;

    /**
     * Each names array pairs index by index with the resIds array below it, and loadSoundMap reads
     * resIds[i] for every names[i], so each pair must have equal lengths. Here it is 4 and 4.
     */
    public static String[] intervalPreludeNames   = {"預設", "tz34", "tz14", "tz22"}; // 間距測速
    public static int[]    intervalPreludeResIds   = {R.raw.prelude_fixed_velocity, R.raw.tz34, R.raw.tz14, R.raw.tz22};

    /**
     * The "自定" entry loads ring_one, but getSoundResource never looks up "自定" in fixedMap. When
     * the pref holds that value it reads the custom sample id from prefs instead.
     */
    public static String[] fixedNames   = {"預設", "tz16", "tz17", "tz55", "自定"}; // 間距測速
    public static int[]    fixedResIds   = {R.raw.fixed_velocity, R.raw.tz16, R.raw.tz17, R.raw.tz55, R.raw.ring_one};

    public static String[] flowPreludeNames   = {"預設", "tz09", "tz86"}; // 流動測速
    public static int[]    flowPreludeResIds   = {R.raw.prelude_flow_velocity, R.raw.tz09, R.raw.tz86};

    public static String[] flowNames   = {"預設", "tz65", "tz69", "tz104", "自定"}; // 流動測速
    public static int[]    flowResIds   = {R.raw.flow_velocity, R.raw.tz65, R.raw.tz69, R.raw.tz104, R.raw.ring_one};

    public static String[] reportNames   = {"預設", "rv02"}; // 報告
    public static int[]    reportResIds   = {R.raw.rv01, R.raw.rv02};

    public static String[] reportPreludeNames   = {"預設", "rv04"}; // 報告
    public static int[]    reportPreludeResIds   = {R.raw.rv03, R.raw.rv04};

    /**
     * 18 names pair with 18 ids; the space_* keys reuse the fixed_* resources, which are loaded
     * again as separate samples and counted in soundCount.
     */
    public static String[] speedNames = new String[]{"flow_speedone", "flow_speedtwo", "flow_speedthree", "flow_speedfour", "flow_speedfive", "flow_speedsix",
                                                      "fixed_speedone", "fixed_speedtwo", "fixed_speedthree", "fixed_speedfour", "fixed_speedfive", "fixed_speedsix",
                                                      "space_speedone", "space_speedtwo", "space_speedthree", "space_speedfour", "space_speedfive", "space_speedsix"};
    public static int[]    speedResIds = new int[]{R.raw.flow_50, R.raw.flow_70, R.raw.flow_80, R.raw.flow_100, R.raw.flow_110, R.raw.flow_30,
                                                    R.raw.fixed_50, R.raw.fixed_70, R.raw.fixed_80, R.raw.fixed_100, R.raw.fixed_110, R.raw.fixed_30,
                                                    R.raw.fixed_50, R.raw.fixed_70, R.raw.fixed_80, R.raw.fixed_100, R.raw.fixed_110, R.raw.fixed_30};

    /**
     * Keys chosen by the prealert_velocity and alert_velocity prefs; the play methods substitute
     * tz64 or tz59 when those prefs hold "預設".
     */
    public static String[] policeNames   = {"tz99", "tz99warn", "alert02", "alert03", "alert04", "tz64", "tz59"}; // 警方 speed
    public static int[]    policeResIds  = {R.raw.tz99, R.raw.tz99warn, R.raw.alert02, R.raw.alert03, R.raw.alert04, R.raw.tz64, R.raw.tz59};

    //取得儲存在Resources中的SoundPool資源
    public static Integer getSoundResource(Context context, String sdkName) {
        // Picks the warning sample for a category. "流動測速" reads flow_velocity. "固定測速", "交通燈號測速"
        // and "間距測速" all read fixed_velocity. "報告" reads report_velocity, and any other name
        // returns null. For example, flow_velocity = "tz65" returns flowMap.get("tz65"), and a key
        // not in the map also gives null.
        Context mainContext = context;
        Integer audioID = null;
        if (sdkName.equals("流動測速")) {
            // The custom id is the int loadCustomAudio2 stored; it reads 0 if no custom file was
            // ever loaded, and 0 is turned into null below.
            if (PrefsHelper.getString(mainContext, "flow_velocity", "預設").equals("自定")) {
                audioID = PrefsHelper.getInt(mainContext, "custom_flow_velocity", 0);
            } else {
                audioID = flowMap.get(PrefsHelper.getString(mainContext, "flow_velocity", "預設"));
            }
        } else if (sdkName.equals("固定測速") || sdkName.equals("交通燈號測速") || sdkName.equals("間距測速")) {
            if (PrefsHelper.getString(mainContext, "fixed_velocity", "預設").equals("自定")) {
                audioID = PrefsHelper.getInt(mainContext, "custom_fixed_velocity", 0);
            } else {
                audioID = fixedMap.get(PrefsHelper.getString(mainContext, "fixed_velocity", "預設"));
            }
        } else if (sdkName.equals("報告")) {
            // The report category has no custom option, so only map keys apply.
            audioID = reportMap.get(PrefsHelper.getString(mainContext, "report_velocity", "預設"));
        }
        // Sample id 0 is a custom file the pool could not load: it plays nothing, so the caller's
        // default is used instead.
        if (audioID != null && audioID == 0) audioID = null;
        return audioID;
    }


    //取得儲存在Resources中的前導 SoundPool 資源
    public static Integer getSpeedPreludeId(Context context, String sdkName) {
        // Picks the prelude sample for a category. The two fixed kinds and "間距測速" share
        // prefixed_velocity and intervalPreludeMap. An unknown name returns null at once, and
        // playReportPrelude then uses intervalPreludeMap's "預設" entry.
        Context mainContext = context;
        Integer soundID = null;

        if (sdkName.equals("流動測速")) {
            soundID = flowPreludeMap.get(PrefsHelper.getString(mainContext, "preflow_velocity", "預設"));

        } else if (sdkName.equals("固定測速") ||
                   sdkName.equals("交通燈號測速")) {

            Log.e("debug_soundutil","PREFIXVELOCITY : "+PrefsHelper.getString(mainContext, "prefixed_velocity", "預設"));
            soundID = intervalPreludeMap.get(PrefsHelper.getString(mainContext, "prefixed_velocity", "預設"));

        } else if (sdkName.equals("間距測速")) {
            soundID = intervalPreludeMap.get(PrefsHelper.getString(mainContext, "prefixed_velocity", "預設"));

        } else if (sdkName.equals("報告")) {
            soundID = reportPreludeMap.get(PrefsHelper.getString(mainContext, "prereport_velocity", "預設"));

        }else {
            Log.e("PlaysoundCheck", " hit return null");
            return null;
        }
        return soundID;
    }

    /**
     * Loads all sound resources and custom audios into the SoundPool.
     */
    public static void loadSoundResources(Context context) {

        Log.i("PlaysoundCheck", " Adding SoundFileResource . . .");

        // Fresh maps on every call, so ids from an earlier load are dropped. soundPool must
        // already exist, or the first load call throws a NullPointerException.
        intervalPreludeMap = new HashMap<String, Integer>();
        flowPreludeMap = new HashMap<String, Integer>();
        fixedMap = new HashMap<String, Integer>();
        flowMap = new HashMap<String, Integer>();
        reportPreludeMap = new HashMap<String, Integer>();
        reportMap = new HashMap<String, Integer>();
        speedMap = new HashMap<String, Integer>();
        policeMap = new HashMap<String, Integer>();

        // The target count is set before any load starts, so it is in place when completion
        // callbacks begin arriving.
        countSounds(context);
        //Play Sound Map
        loadSoundMap(context, intervalPreludeMap, intervalPreludeNames, intervalPreludeResIds);
        loadSoundMap(context, flowPreludeMap,     flowPreludeNames,     flowPreludeResIds);
        loadSoundMap(context, fixedMap,           fixedNames,           fixedResIds);
        loadSoundMap(context, flowMap,            flowNames,            flowResIds);
        loadSoundMap(context, speedMap,           speedNames,           speedResIds);
        loadSoundMap(context, policeMap,          policeNames,          policeResIds);
        loadSoundMap(context, reportPreludeMap,   reportPreludeNames,   reportPreludeResIds);
        loadSoundMap(context, reportMap,          reportNames,          reportResIds);

        // Custom files load after all built-in samples: 4+3+5+5+18+7+2+2 = 46 built-in loads, then
        // up to two custom ones.
        loadCustomAudios(context);
    }


    public static void loadSoundMap(Context context, HashMap hashMap, String[] names, int[] resIds) {

        // Each load returns the pool's sample id, which is stored under the matching name; all
        // built-in sounds use priority 1.
        for (int i = 0; i < names.length; i++) {
            Log.e("PlaysoundCheck", "Load Map -  name : " + names[i] + " resource : " + resIds[i]);
            hashMap.put(names[i], soundPool.load(context, resIds[i], 1));
            Log.e("PlaysoundCheck", "get Map -  name : " + names[i] + " key : " + hashMap.get(names[i]));
        }

        // The pool keeps a single listener, so each call replaces the previous one; the listener
        // set by the last loadSoundMap call stays active.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleID, int status) {
                Log.e("PlaysoundCheck", "SoundPool : " + soundPool + ", sampleID : " + sampleID + ", status : " + status + ", loadCompleted : " + loadCompleted);
                Log.e("setcus", "SoundPool : " + soundPool + ", sampleID : " + sampleID + ", status : " + status + ", loadCompleted : " + loadCompleted);
                // Only the completion whose id equals soundCount and whose status is 0 (success)
                // sets the flag. For example, with 46 built-ins and one custom file, soundCount is
                // 47, so sample 47 finishing flips loadCompleted.
                if (sampleID == soundCount) {
                    if (status == 0) {
                        loadCompleted = true;
                        Log.e("PlaysoundCheck", "loadCompleted : " + loadCompleted);
                    }
                }
            }
        });
    }


    /**
     * To count total audios
     */
    public static void countSounds(Context context) {
        Context thisContext = context;
        // Sums the array lengths, giving 46 for the arrays above.
        soundCount = intervalPreludeResIds.length + flowPreludeResIds.length + fixedResIds.length + flowResIds.length
                + reportResIds.length + reportPreludeResIds.length + speedResIds.length + policeResIds.length;

        //Check if a custom audio file exists or not
        String customFixedVelocityId = PrefsHelper.getString(thisContext, "custom_fixed_velocity_id",null);
        String customFlowVelocityId  = PrefsHelper.getString(thisContext, "custom_flow_velocity_id",null);

        //Custom audios are loaded as well, so they are counted too (one the pool cannot open is
        //taken off again in loadCustomAudio2)
        if (customFixedVelocityId != null) soundCount++;
        if (customFlowVelocityId  != null) soundCount++;

        Log.e("PlaysoundCheck", "Total soundAmount : " + soundCount);
    }

    public static void initSoundPool() {
        Log.i("PlaysoundCheck", " init Sound Pool . . .");
        // Created only when null, so repeated calls are harmless. The pool mixes at most 5 streams
        // on the music stream, the same stream speakText uses.
        if (soundPool == null) {
            soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 5);
        }
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one; delayed speech later runs there.
        if(handler==null) {
            handler = new Handler();
        }
    }


    public static void releaseSoundPool() {
        Log.i("PlaysoundCheck", " Release Sound Pool . . .");
        if (soundPool != null) {
            // Active streams are paused before release, and the static fields are nulled. Play
            // methods must not run again until initSoundPool and loadSoundResources have rebuilt
            // everything; handler and tts are left as they are.
            soundPool.autoPause();
            soundPool.release();
            soundPool = null;
        }

        if (intervalPreludeMap != null) {
            intervalPreludeMap.clear();
            intervalPreludeMap = null;
        }
        if (flowPreludeMap != null) {
            flowPreludeMap.clear();
            flowPreludeMap = null;
        }
        if (fixedMap != null) {
            fixedMap.clear();
            fixedMap = null;
        }

        if (flowMap != null) {
            flowMap.clear();
            flowMap = null;
        }

        if (speedMap != null) {
            speedMap.clear();
            speedMap = null;
        }

        if (policeMap != null) {
            policeMap.clear();
            policeMap = null;
        }

        if (reportPreludeMap != null) {
            reportPreludeMap.clear();
            reportPreludeMap = null;
        }

        if (reportMap != null) {
            reportMap.clear();
            reportMap = null;
        }
    }

    /*=============Text-to-Speech========================================*/
    public static void initTts(Context context) {
        // Creates the engine only when none exists. It uses the engine package named below instead
        // of the system default.
        if (tts==null) {
            // The engine initializes asynchronously, so early speak calls may not be voiced. The
            // listener records a failed init in ttsInitFailed.
            tts = new TextToSpeech(context,
                    new TextToSpeech.OnInitListener() {
                        @Override
                        public void onInit(int status) {
                            ttsInitFailed = status != TextToSpeech.SUCCESS;
                        }
                    },
                    "com.google.android.tts"
            );
        }
    }

    public static void shutdownTts(){
        try {
            if (tts != null) {
                // Any utterance is stopped before shutdown, and the field is nulled so initTts or
                // speakText can build a new engine.
                if (tts.isSpeaking()) {
                    tts.stop();
                }
                tts.shutdown();
                tts = null;
            }
        } catch (Exception e) {
            Log.e("error_Sound", " shutdownSpeaker failed : " + e.toString());
        }
    }

    public static void speakText(Context context, String speekText) {
        try {
            Log.i("SoundUtil","[texttoSpeech]");
            BluetoothAdapter ba     = BluetoothAdapter.getDefaultAdapter();
            boolean      isBlutoothEnabled = true;
            // The 0–100 volume pref becomes a 0.0–1.0 engine parameter; for example, 80 becomes
            // "0.8".
            int          volume =  PrefsHelper.getInt(context, "sound_volume", 100);

            HashMap<String, String> params = new HashMap<String, String>();
            params.put(TextToSpeech.Engine.KEY_PARAM_STREAM,String.valueOf(AudioManager.STREAM_MUSIC));
            params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME,String.valueOf(((float) volume/100)));

            isBlutoothEnabled = (ba != null) ? ba.isEnabled() : false;

            // An engine created here has an empty init listener and is used straight away, so its
            // first utterance can arrive before initialization has finished.
            if(tts==null) {
                tts = new TextToSpeech(context,
                        new TextToSpeech.OnInitListener() {
                            @Override
                            public void onInit(int status) {}
                        },
                        "com.google.android.tts"
                );
            }

            Locale locale = speechLocale(context);
            tts.setLanguage(locale);
            // QUEUE_ADD appends to any speech already queued instead of cutting it off.
            tts.speak(speekText, TextToSpeech.QUEUE_ADD, params);
        } catch (Exception e) {
            Log.e("error_Sound", "[SoundUtil] texttoSpeech failed : " + e.toString());
        }
    }

    /**
     * Locale for pref voice_language as _SoundsetActivity stores it: "Cantonese" (the default),
     * "Mandarin" or "Englishuk".
     */
    public static Locale speechLocale(Context context) {
        // Any value other than the two checked falls through to the Cantonese locale, language
        // "yue" and country "HKG".
        String language = PrefsHelper.getString(context, "voice_language", "Cantonese");
        if (language.equals("Mandarin")) return Locale.CHINA;
        if (language.equals("Englishuk")) return Locale.UK;
        return new Locale("yue", "HKG");
    }

    /* Stops all sound at once: scheduled and current speech and every SoundPool stream */
    public static void stopAll() {
        // Cancels speech that is still waiting on the handler, stops the engine, and pauses every
        // pool stream.
        if (handler != null && pendingSpeech != null) handler.removeCallbacks(pendingSpeech);
        if (tts != null) tts.stop();
        if (soundPool != null) soundPool.autoPause();
    }

    public static boolean isSpeaking() {
        if (tts != null) {
            return tts.isSpeaking();
        }
        else return false;
    }

    public static void loadCustomAudios(Context context) {
        Context thisContext = context;

        // Despite the _id names, these prefs hold file paths passed to SoundPool.load. The same
        // two null checks appear in countSounds, so the counted and loaded custom files match.
        String fixedVelocityIdPath = PrefsHelper.getString(thisContext,"custom_fixed_velocity_id", null);
        String flowVelocityIdPath  = PrefsHelper.getString(thisContext,"custom_flow_velocity_id" , null);
        Log.e("setcus", "fixedpath : " + fixedVelocityIdPath);
        Log.e("setcus", "flowpath : " + flowVelocityIdPath);

        if (fixedVelocityIdPath != null) {
            Log.e("setcus", "loadCustAudio fixed");
            loadCustomAudio2(thisContext, fixedVelocityIdPath, "fixed_velocity");
        }

        if (flowVelocityIdPath != null) {
            Log.e("setcus", "loadCUstAudio flow");
            loadCustomAudio2(thisContext, flowVelocityIdPath, "flow_velocity");
        }
    }

    public static void loadCustomAudio2(Context context, String path, String type) {
        try {
            Log.e("setcus", "flowpath : " + path);
            Log.e("setcus", "Type : " + type);

            if (type.equals("fixed_velocity")) {
                // load returns 0 when the file cannot be opened. The decrement keeps soundCount
                // equal to the samples that will actually report completion, and the stored id,
                // even 0, is what getSoundResource reads for "自定".
                int audioid = soundPool.load(path,0);
                Log.e("setcus","audioid : " + audioid);
                // A file the pool cannot open gets no sample id (load returns 0).
                if (audioid == 0) soundCount--;
                PrefsHelper.putInt(context, "custom_fixed_velocity", audioid);
            }

            // A type other than the two checked stores nothing; an exception such as a null
            // soundPool is only logged, and the count is left unchanged.
            if (type.equals("flow_velocity")) {
                int audioid = soundPool.load(path,0);
                Log.e("setcus","audioid : " + audioid);
                if (audioid == 0) soundCount--;
                PrefsHelper.putInt(context, "custom_flow_velocity", audioid);
            }

        } catch (Exception e) {
            Log.e("setcus", "[SoundUtil]loadCustomAudio() failed : " + e.toString());
        }
    }

    /* Plays the prelude sound, then speaks the text after a delay */
    public static void playReportPrelude(Context context, String sdkName, String speekText) {
        Context mContext = context;
        // Volume pref 0–100 scaled to 0.0–1.0; for example, 100 gives 1.0 on both channels.
        int volumeInt = PrefsHelper.getInt(mContext, "sound_volume", 100);
        float volume =  (float)volumeInt/100;
        Integer soundPreludeResource;
        Log.i("PlaysoundCheck", "playReportPreludeSoundContext");
        Log.i("PlaysoundCheck", "Context activity = " + context);
        Log.i("PlaysoundCheck", "name = " + sdkName);
        Log.i("PlaysoundCheck", "speekText = " + speekText);
        Log.e("PlayersoundCheck", "volume : " + volume);

        // "police" uses prealert_velocity against policeMap with tz64 as its default; every other
        // name goes through getSpeedPreludeId.
        if (sdkName.equals("police")) {

            Log.i("PlaysoundCheck-police", " resource : police");
            String alertVelocity = PrefsHelper.getString(context, "prealert_velocity", "預設");
            if (alertVelocity.equals("預設")) {
                alertVelocity = "tz64";
            }
            soundPreludeResource = policeMap.get(alertVelocity);
        } else {
            Log.i("PlaysoundCheck-police", " resource : normal");
            soundPreludeResource = getSpeedPreludeId(context, sdkName);
        }

        Log.i("PlaysoundCheck", "resource = " + soundPreludeResource);

        // Null covers both an unknown category and a pref key missing from its map.
        if (soundPreludeResource == null) {
            soundPreludeResource = intervalPreludeMap.get("預設");
        }

        soundPool.setVolume(soundPreludeResource, volume, volume);
        // Priority 0, no loop, normal rate.
        soundPool.play(soundPreludeResource,volume,volume,0,0,(float)1.0);

        //Play Sound and TTS
        try {
            // The engine starts now, so it has the 1500 ms delay below to finish initializing
            // before speakText runs.
            initTts(context);
            pendingSpeech = new Runnable() {
                @Override
                public void run() {
                    Log.i("PlaysoundCheck", "TexttoSpeech : " + speekText);
                    speakText(mContext, speekText);
                }
            };
            // The 1500 ms delay lets the prelude sound play before speech starts; the runnable
            // runs on the handler's thread.
            handler.postDelayed(pendingSpeech, 1500);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("PlaysoundCheck", "找不到语音提示文件");
        }
    }

    /* Play SoundPool resource */
    public static void playWarnSound(Context context, String sdkName) {
        int volumeInt = PrefsHelper.getInt(context, "sound_volume", 100);
        float volume =  (float)volumeInt/100;
        Integer soundSongResource;
        Log.i("PlaysoundCheck", "playWarnSound-String name : " + sdkName);
        // "police" uses alert_velocity with tz59 standing in for "預設"; other names use
        // getSoundResource.
        if (sdkName.equals("police")) {
            Log.i("PlaysoundCheck-police", " resource : police");
            String alertVelocity = PrefsHelper.getString(context, "alert_velocity", "預設");
            if (alertVelocity.equals("預設")) {
                alertVelocity = "tz59";
            }
            soundSongResource = policeMap.get(alertVelocity);
        } else {
            Log.i("PlaysoundCheck-police", " resource : normal");
            soundSongResource = getSoundResource(context, sdkName);
        }

        // Catches unknown categories, missing keys and unloadable custom files, which
        // getSoundResource returns as null.
        if (soundSongResource == null) {
            soundSongResource = fixedMap.get("預設");
        }

        Log.i("PlaysoundCheck", "Song-Resource = " + soundSongResource);
        soundPool.setVolume(soundSongResource, volume, volume);
        soundPool.play(soundSongResource,volume,volume,0,0,(float)1.0);
    }

    /* Play SoundPool resource */
    public static void playWarnSoundFallback(Context context, String sdkName) {
        // Same as playWarnSound but without the police branch, so "police" gets null from
        // getSoundResource and plays fixedMap's "預設" entry.
        int volumeInt = PrefsHelper.getInt(context, "sound_volume", 100);
        float volume =  (float)volumeInt/100;
        Integer soundSongResource;
        Log.i("PlaysoundCheck", "playWarnSound-String name : " + sdkName);
        Log.i("PlaysoundCheck", "getSoundFileResource(name) : " + getSoundResource(context, sdkName));
        soundSongResource = getSoundResource(context, sdkName);

        if (soundSongResource == null) {
            soundSongResource = fixedMap.get("預設");
        }

        Log.i("PlaysoundCheck", "Song-Resource = " + soundSongResource);
        soundPool.setVolume(soundSongResource, volume, volume);
        soundPool.play(soundSongResource,volume,volume,0,0,(float)1.0);
    }

    public AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };

    @Override
    public void onDestroy() {

        // Cancels only the pending speech runnable; the pool and the TTS engine stay alive for
        // other users of the static state.
        if(handler!=null && pendingSpeech!=null) {
            try {
                handler.removeCallbacks(pendingSpeech);
            } catch (Exception e) {
                Log.e("debug_soundutil","removeCallback failed : " + e.toString());
            }
        }
        super.onDestroy();
    }
}
